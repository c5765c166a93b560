package com.veldeno.eternity.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/** The vault gate: lets skylight through, and faces between adjacent gate blocks are not drawn. */
public class BlockVaultGate extends SovereignBlock
{
    public BlockVaultGate()
    {
        super(properties(SoundType.f_56743_).m_60955_());
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter world, BlockPos pos)
    {
        // This is true for every state, so skylight always passes through.
        return true;
    }

    @Override
    public boolean m_6104_(BlockState state, BlockState next, Direction side)
    {
        // Any state of this block counts, so joins between gate blocks stay hidden.
        return next.m_60713_(this) || super.m_6104_(state, next, side);
    }
}
