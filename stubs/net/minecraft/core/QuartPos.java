// Stand-in for Minecraft 1.20.1 (the host): biome cell coordinates, a quarter of block ones (QuartPos), written from the mod's callers.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {}

    public static int m_175400_(int block) { return block >> 2; }
}
