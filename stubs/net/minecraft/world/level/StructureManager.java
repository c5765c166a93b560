// Stand-in for Minecraft 1.20.1 (the host): a level's structures as generation sees them (StructureManager); the stand-in places none, written from the mod's callers.
package net.minecraft.world.level;

public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) { this.level = level; }
}
