// Stand-in for Minecraft 1.20.1 (the host): a particle with its options (ParticleOptions), written from the mod's callers.
package net.minecraft.core.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.FriendlyByteBuf;

public interface ParticleOptions {
    ParticleType<?> m_6012_();
    void m_7711_(FriendlyByteBuf buf);
    String m_5942_();

    interface Deserializer<T extends ParticleOptions> {
        T m_5739_(ParticleType<T> type, StringReader reader) throws CommandSyntaxException;
        T m_6507_(ParticleType<T> type, FriendlyByteBuf buf);
    }
}
