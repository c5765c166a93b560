// Stand-in for Minecraft 1.20.1 (the host): a plant that sits on soil (BushBlock), a plain block with its state properties, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BushBlock extends Block {

    public BushBlock(BlockBehaviour.Properties properties) { super(properties); }

    /**
     * Accepts any block below as soil, where Minecraft's bush accepts only dirt-tagged blocks and
     * farmland.
     */
    protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) { return true; }
    @Override public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return m_6266_(level.m_8055_(pos.m_7495_()), level, pos.m_7495_()); }
}
