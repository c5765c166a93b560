// Stand-in for Minecraft 1.20.1 (the host): gives the biome at quart coordinates (BiomeResolver), written from the mod's callers.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler);
}
