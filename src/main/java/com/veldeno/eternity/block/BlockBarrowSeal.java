/*
 * Defines an indestructible seal block whose col and row properties, each 0 to 2, place it within
 * a group of connected seals. getActualState derives both from which neighbouring positions hold
 * this same block. m_7417_ and m_6807_ both call it, so a seal is laid out again when it is placed
 * and whenever a neighbour changes. Using a seal with the main hand passes the server player and
 * the position to StoryDirector.INSTANCE.touchSeal, and the LIT property only drives the light
 * level.
 */
package com.veldeno.eternity.block;

import com.veldeno.eternity.story.StoryDirector;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** A Barrow Seal block. Connected seal blocks work out their column and row
 * from their neighbours; touching one reports to the story director. */
public class BlockBarrowSeal extends Block {

    /**
     * LIT only feeds the light lambda in the constructor, which yields 6 for lit states and 0
     * otherwise; nothing in this class sets it to true.
     */
    public static final BooleanProperty LIT = BooleanProperty.m_61465_("lit");
    /**
     * COL and ROW both range 0 to 2, and getActualState is the only code here that writes them.
     */
    public static final IntegerProperty COL = IntegerProperty.m_61631_("col", 0, 2);
    public static final IntegerProperty ROW = IntegerProperty.m_61631_("row", 0, 2);

    public BlockBarrowSeal() {
        super(Properties.m_284310_()
                .m_284180_(MapColor.f_283947_)
                .m_60913_(-1, 6000000)
                .m_60918_(SoundType.f_56742_)
                .m_222994_()
                .m_60953_(state -> state.m_61143_(LIT) ? 6 : 0));
        // The default state is unlit with col 1 and row 1; getActualState replaces col and row
        // once the block sits in a world.
        m_49959_(((this.f_49792_.m_61090_()).m_61124_(LIT, false))
                .m_61124_(COL, 1).m_61124_(ROW, 1));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be registered here, or setting them on a state fails.
        builder.m_61104_(LIT, COL, ROW);
    }

    /** Works out column and row from the neighbouring seal blocks. */
    public BlockState getActualState(BlockState state, BlockGetter world, BlockPos pos) {
        // xAxis is true when either neighbour on one horizontal axis is a seal. zAxis is only
        // tested when xAxis is false, so a seal with neighbours on both axes is laid out along the
        // x axis.
        boolean xAxis = world.m_8055_(pos.m_122029_()).m_60734_() == this
                || world.m_8055_(pos.m_122024_()).m_60734_() == this;
        boolean zAxis = !xAxis && (world.m_8055_(pos.m_122012_()).m_60734_() == this
                || world.m_8055_(pos.m_122019_()).m_60734_() == this);

        // With no horizontal seal neighbour col stays 1. Otherwise neg checks the WEST or NORTH
        // side and pos2 the opposite side: no seal on the first side gives 0, a seal there but
        // none opposite gives 2, and seals on both give 1. For example, a seal with a seal only to
        // its west gets col 2.
        int col = 1;
        if (xAxis || zAxis) {
            Direction first = xAxis ? Direction.WEST : Direction.NORTH;
            boolean neg = world.m_8055_(pos.m_121945_(first)).m_60734_() == this;
            boolean pos2 = world.m_8055_(pos.m_121945_(first.m_122424_())).m_60734_() == this;
            col = !neg ? 0 : (!pos2 ? 2 : 1);
        }

        boolean below = world.m_8055_(pos.m_7495_()).m_60734_() == this;
        boolean above = world.m_8055_(pos.m_7494_()).m_60734_() == this;
        // Row follows the same rule vertically: nothing below gives 2, a seal below but none above
        // gives 0, and seals on both sides give 1. A lone seal therefore ends up with col 1 and
        // row 2.
        int row = !below ? 2 : (!above ? 0 : 1);

        return state.m_61124_(COL, col).m_61124_(ROW, row);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction facing, BlockState facingState,
                              LevelAccessor world, BlockPos pos, BlockPos facingPos) {
        // facing and facingState are ignored, because the whole layout is recomputed from the
        // world on every neighbour change.
        return getActualState(state, world, pos);
    }

    @Override
    public void m_6807_(BlockState state, Level world, BlockPos pos, BlockState oldState,
                        boolean moved) {
        BlockState real = getActualState(state, world, pos);
        // The reference comparison works because block states are shared instances. The set only
        // happens when col or row differ, and flag 2 sends the corrected state to clients.
        if (real != state) {
            world.m_7731_(pos, real, 2);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level world, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Only the main hand reports the touch, so one click is not reported twice. It also runs
        // only when world.f_46443_ is false and the player is a ServerPlayer.
        if (hand == InteractionHand.MAIN_HAND && !world.f_46443_ && player instanceof ServerPlayer sp) {
            StoryDirector.INSTANCE.touchSeal(sp, pos);
        }
        // The result depends only on world.f_46443_, not on whether touchSeal ran.
        return InteractionResult.m_19078_(world.f_46443_);
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter world, BlockPos pos, Entity entity) {
        // Together with the empty onBlockExploded and the false drop check below, this means
        // entities and explosions can neither remove the seal nor make it drop anything.
        return false;
    }

    @Override
    public void onBlockExploded(BlockState state, Level world, BlockPos pos, Explosion explosion) {
        // Explosions leave the seal intact.
    }

    @Override
    public boolean canDropFromExplosion(BlockState state, BlockGetter world, BlockPos pos, Explosion explosion) {
        return false;
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult hit, BlockGetter world,
                                       BlockPos pos, Player player) {
        // Pick-block yields an empty stack.
        return ItemStack.f_41583_;
    }
}
