package com.veldeno.eternity.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Sovereign's glazing: a see-through block that lets skylight pass and joins seamlessly with neighbouring glass.
 */
public class BlockSovereignGlass extends SovereignBlock
{
    public BlockSovereignGlass()
    {
        super(properties(SoundType.f_56744_).m_60955_().m_60960_((state, world, pos) -> false).m_60971_((state, world, pos) -> false));
    }

    // Lets skylight through.
    @Override
    public boolean m_7420_(BlockState state, BlockGetter world, BlockPos pos)
    {
        return true;
    }

    // Faces between two glass blocks are hidden so panes join seamlessly.
    @Override
    public boolean m_6104_(BlockState state, BlockState adjacent, Direction side)
    {
        // Only this exact block hides the shared face. Other see-through blocks next to it still
        // show it.
        return adjacent.m_60713_(this) || super.m_6104_(state, adjacent, side);
    }
}
