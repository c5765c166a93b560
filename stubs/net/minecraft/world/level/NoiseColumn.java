// Stand-in for Minecraft 1.20.1 (the host): one column of block states from a generator (NoiseColumn), written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.world.level.block.state.BlockState;

public final class NoiseColumn {
    private final int minY;
    private final BlockState[] column;

    public NoiseColumn(int minY, BlockState[] column) { this.minY = minY; this.column = column; }
}
