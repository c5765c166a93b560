// Stand-in for Minecraft 1.20.1 (the host): a dimension's noise settings for generation (RandomState); the stand-in has no noise, written from the mod's callers.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    private final long seed;
    private final Climate.Sampler sampler = new Climate.Sampler();

    /**
     * Unlike the game's, the seed builds no noise.
     */
    public RandomState(long seed) { this.seed = seed; }

    public Climate.Sampler m_224579_() { return sampler; }
}
