// Stand-in for Minecraft 1.20.1 (the host): biome lookups for generation (BiomeManager), written from the mod's callers.
package net.minecraft.world.level.biome;

public class BiomeManager {
}
