// Stand-in for Minecraft 1.20.1 (the host): the world's generation options: its seed (WorldOptions), written from the mod's callers.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
    private final long seed;

    public WorldOptions(long seed) { this.seed = seed; }

    public long m_245499_() { return seed; }
}
