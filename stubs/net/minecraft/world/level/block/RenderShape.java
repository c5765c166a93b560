// Stand-in for Minecraft 1.20.1 (the host): how a block is drawn (RenderShape), written from the mod's callers.
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL }
