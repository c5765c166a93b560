package com.veldeno.eternity.block;

import com.veldeno.eternity.story.StoryDirector;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A door of the Sovereign craft. Using it with the main hand is handed to {@link StoryDirector#sovereignDoor}; the block
 * itself only carries a {@code lit} state, which gives off light when set.
 */
public class BlockSovereignDoor extends SovereignBlock
{
    public static final BooleanProperty LIT = BooleanProperty.m_61465_("lit");

    public BlockSovereignDoor()
    {
        // Light is 9 when lit and 0 when dark. The default state is dark.
        super(properties(SoundType.f_56743_).m_60953_(state -> state.m_61143_(LIT) ? 9 : 0));
        m_49959_(f_49792_.m_61090_().m_61124_(LIT, false));
    }

    /** This door's state, lit or dark. */
    public BlockState of(boolean lit)
    {
        return m_49966_().m_61124_(LIT, lit);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(LIT);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level world, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit)
    {
        // Only the server reports, and only for the main hand. The client and the off hand return
        // the same result without a story call.
        if(!world.f_46443_ && hand == InteractionHand.MAIN_HAND)
            StoryDirector.INSTANCE.sovereignDoor(player, pos);

        return InteractionResult.m_19078_(world.f_46443_);
    }
}
