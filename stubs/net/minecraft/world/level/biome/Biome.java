// Stand-in for Minecraft 1.20.1 (the host): a biome (Biome); the mod only passes biomes by holder and key, written from the mod's callers.
package net.minecraft.world.level.biome;

public class Biome {
}
