// Stand-in for Minecraft 1.20.1 (the host): biome climate parameters (Climate); the stand-in has no noise, so its sampler is empty, written from the mod's callers.
package net.minecraft.world.level.biome;

/**
 * Sampler is empty here; the game's one samples climate noise.
 */
public class Climate {
    public static class Sampler {
    }
}
