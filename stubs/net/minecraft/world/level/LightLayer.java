// Stand-in for Minecraft 1.20.1 (the host): the two kinds of light (LightLayer), written from the mod's callers.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
