// Stand-in for Minecraft 1.20.1 (the host): a particle showing an item (ItemParticleOption), written from the mod's callers.
package net.minecraft.core.particles;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack stack;

    /**
     * Accepts an empty stack here, while the game's throws for one.
     */
    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) { this.type = type; this.stack = stack; }

    @Override public ParticleType<ItemParticleOption> m_6012_() { return type; }
    @Override public void m_7711_(FriendlyByteBuf buf) { buf.m_130055_(stack); }
    @Override public String m_5942_() { return type + " " + stack; }
}
