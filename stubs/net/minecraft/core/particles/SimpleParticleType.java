// Stand-in for Minecraft 1.20.1 (the host): a particle without options, its own type (SimpleParticleType), written from the mod's callers.
package net.minecraft.core.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.network.FriendlyByteBuf;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    private static final ParticleOptions.Deserializer<SimpleParticleType> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override public SimpleParticleType m_5739_(ParticleType<SimpleParticleType> type, StringReader reader) { return (SimpleParticleType) type; }
        @Override public SimpleParticleType m_6507_(ParticleType<SimpleParticleType> type, FriendlyByteBuf buf) { return (SimpleParticleType) type; }
    };
    private final Codec<SimpleParticleType> codec = new Codec<>() {
        @Override public <T> DataResult<Pair<SimpleParticleType, T>> decode(DynamicOps<T> ops, T input) { return DataResult.success(Pair.of(SimpleParticleType.this, input)); }
        @Override public <T> DataResult<T> encode(SimpleParticleType value, DynamicOps<T> ops, T prefix) { return DataResult.success(prefix); }
    };

    public SimpleParticleType(boolean overrideLimiter) { super(overrideLimiter, DESERIALIZER); }

    @Override public SimpleParticleType m_6012_() { return this; }
    @Override public Codec<SimpleParticleType> m_7652_() { return codec; }
    @Override public void m_7711_(FriendlyByteBuf buf) {}
    /**
     * Gives the default Object string here, unlike Minecraft, which writes the particle type's
     * registry id.
     */
    @Override public String m_5942_() { return String.valueOf(this); }
}
