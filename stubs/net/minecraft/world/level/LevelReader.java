// Stand-in for Minecraft 1.20.1 (the host): a readable level (LevelReader), written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    DimensionType m_6042_();
    RegistryAccess m_9598_();
    boolean m_5776_();
    BlockPos m_5452_(Heightmap.Types type, BlockPos pos);

    default boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }
    /**
     * Every position counts as loaded here, unlike Minecraft, which checks the chunk.
     */
    default boolean m_46749_(BlockPos pos) { return true; }
    default int m_5736_() { return 63; }
    // No lighting: the sky is seen where no solid block stands above.
    default boolean m_45527_(BlockPos pos) { return m_5452_(Heightmap.Types.MOTION_BLOCKING, pos).m_123342_() <= pos.m_123342_(); }
    default int m_45517_(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY && m_45527_(pos) ? 15 : 0; }
}
