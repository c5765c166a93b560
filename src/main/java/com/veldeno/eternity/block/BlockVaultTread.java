/*
 * Defines a block that returns one fixed shape and answers true to both m_7923_ and m_7420_ for
 * every state.
 */
package com.veldeno.eternity.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockVaultTread extends SovereignBlock {

    /**
     * Built once and shared by all calls; unlike the brazier's shape it starts at 0 and 16, and
     * its fifth argument is 8 rather than 15.
     */
    private static final VoxelShape BOX = m_49796_(0, 0, 0, 16, 8, 16);

    public BlockVaultTread() {
        // Passes only a sound type, with no further property calls chained, unlike the brazier's
        // constructor.
        super(properties(SoundType.f_56742_));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return BOX;
    }

    @Override
    public boolean m_7923_(BlockState state) {
        return true;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter world, BlockPos pos) {
        return true;
    }
}
