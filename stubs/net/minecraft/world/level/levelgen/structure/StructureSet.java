// Stand-in for Minecraft 1.20.1 (the host): a set of structures placed together (StructureSet), written from the mod's callers.
package net.minecraft.world.level.levelgen.structure;

public class StructureSet {
}
