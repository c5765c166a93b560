/*
 * Provides the craft's light panel, a block with one LIT state that sets its light level. It gives
 * light 15 when lit and 3 when dark, and it starts lit. of(boolean) gives either state to callers
 * that build or switch the lighting.
 */
package com.veldeno.eternity.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * The sovereign craft's lighting: full light when lit, a dim glow when not. Lit by default.
 */
public class BlockSovereignLight extends SovereignBlock
{
    public static final BooleanProperty LIT = BooleanProperty.m_61465_("lit");

    public BlockSovereignLight()
    {
        // The light function reads LIT from each state, so switching the state changes the emitted
        // light without any other call.
        super(properties(SoundType.f_56744_).m_60953_(state -> state.m_61143_(LIT) ? 15 : 3));
        // The default is lit, unlike the door, which starts dark.
        m_49959_(f_49792_.m_61090_().m_61124_(LIT, true));
    }

    public BlockState of(boolean lit)
    {
        return m_49966_().m_61124_(LIT, lit);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(LIT);
    }
}
