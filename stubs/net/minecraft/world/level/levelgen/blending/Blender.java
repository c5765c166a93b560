// Stand-in for Minecraft 1.20.1 (the host): blending of old and new terrain (Blender); the stand-in blends nothing, written from the mod's callers.
package net.minecraft.world.level.levelgen.blending;

public class Blender {
}
