// Stand-in for Minecraft 1.20.1 (the host): the kind of path a mob asks about (PathComputationType), written from the mod's callers.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType { LAND, WATER, AIR }
