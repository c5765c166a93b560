/*
 * Defines a block with one fixed shape and a constant true answer to m_7420_, whatever the state
 * or position.
 */
package com.veldeno.eternity.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Brazier that gives off full light.
 */
public class BlockVaultBrazier extends SovereignBlock {

    /**
     * Built once at class load and returned unchanged by m_5940_ for every state, position and
     * context.
     */
    private static final VoxelShape BOX = m_49796_(1, 0, 1, 15, 15, 15);

    public BlockVaultBrazier() {
        // The lambda ignores its state argument and returns 15, so every state of this block gets
        // the same value.
        super(properties(SoundType.f_56743_).m_60955_().m_60953_(state -> 15));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return BOX;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter world, BlockPos pos) {
        return true;
    }
}
