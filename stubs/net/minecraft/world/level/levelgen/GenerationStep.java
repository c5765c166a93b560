// Stand-in for Minecraft 1.20.1 (the host): the stages of generation (GenerationStep), written from the mod's callers.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    public enum Carving { AIR, LIQUID }
}
