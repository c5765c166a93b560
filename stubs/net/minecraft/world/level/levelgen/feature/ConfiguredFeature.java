// Stand-in for Minecraft 1.20.1 (the host): a feature with its settings (ConfiguredFeature); the stand-in's are vanilla's trees,
// each placed as a plain tree (a trunk of its log with leaves around the top), written from the mod's callers.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class ConfiguredFeature<FC, F> {
    private final BlockState trunk;
    private final BlockState leaves;
    private final int height;

    public ConfiguredFeature(BlockState trunk, BlockState leaves, int height) {
        this.trunk = trunk;
        this.leaves = leaves;
        this.height = height;
    }

    // A tree grows on dirt or grass where its trunk has room: two wide layers of leaves below the top, two narrow ones above.
    public boolean m_224953_(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        BlockState ground = level.m_8055_(pos.m_7495_());
        if (!ground.m_60713_(Blocks.f_50440_) && !ground.m_60713_(Blocks.f_50493_)) return false;
        for (int y = 0; y < height; y++) if (!level.m_46859_(pos.m_6630_(y))) return false;
        for (int y = height - 2; y <= height + 1; y++) {
            int r = y < height ? 2 : 1;
            for (int x = -r; x <= r; x++)
                for (int z = -r; z <= r; z++) {
                    BlockPos at = pos.m_7918_(x, y, z);
                    if ((Math.abs(x) < r || Math.abs(z) < r) && level.m_46859_(at)) level.m_7731_(at, leaves, 2);
                }
        }
        for (int y = 0; y < height; y++) level.m_7731_(pos.m_6630_(y), trunk, 2);
        level.m_7731_(pos.m_7495_(), Blocks.f_50493_.m_49966_(), 2);
        return true;
    }
}
