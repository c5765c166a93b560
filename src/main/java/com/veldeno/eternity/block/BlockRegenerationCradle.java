/*
 * Defines a two-block cradle that is placed like a bed. Placement checks for room for a head one
 * step along the player's facing, and m_6402_ then adds that HEAD half beside the FOOT. Only the
 * FOOT half gets a TileRegenerationCradle block entity, a ticker, a rendered model and dropped
 * contents. The invisible HEAD redirects its use to the foot through foot(). Each half keeps
 * itself only while its partner in the toOther direction is still this block with the other PART,
 * so losing either half clears the other.
 */
package com.veldeno.eternity.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

/** A two-block, bed-like cradle. Only the foot part holds the block entity;
 * using either part opens the screen of the foot. */
public class BlockRegenerationCradle extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Reuses the bed part property, so HEAD and FOOT are its only values.
     */
    public static final EnumProperty<BedPart> PART = BlockStateProperties.f_61391_;

    /**
     * Covers the full block footprint at 11 units tall and is used for both halves.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 11, 16);

    public BlockRegenerationCradle() {
        super(Properties.m_284310_()
                .m_284180_(MapColor.f_283818_)
                .m_60913_(8.0F, 1200.0F)
                .m_60918_(SoundType.f_56725_)
                .m_60955_()
                .m_60999_()
                .m_60953_(state -> 5)
                .m_278166_(PushReaction.BLOCK));
        m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(PART, BedPart.FOOT));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, PART);
    }

    /** Direction towards the other part, whichever part this is. */
    public static Direction toOther(BlockState state) {
        // FACING always points from foot to head: the foot looks along it and the head looks
        // against it. For example, a cradle facing NORTH has its head one block north of the foot,
        // and the head's toOther is the opposite of NORTH.
        Direction facing = state.m_61143_(f_54117_);
        return state.m_61143_(PART) == BedPart.FOOT ? facing : facing.m_122424_();
    }

    /** Position of the foot part, which holds the block entity, from either part. */
    public static BlockPos foot(BlockPos accessed, BlockState state) {
        // From the head this steps one block along toOther; from the foot it returns the same
        // position.
        return state.m_61143_(PART) == BedPart.FOOT
                ? accessed : accessed.m_121945_(toOther(state));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        Direction facing = context.m_8125_();
        BlockPos head = context.m_8083_().m_121945_(facing);
        Level world = context.m_43725_();
        // Placement needs the head position to pass both checks, and returning null rejects the
        // placement.
        if (world.m_8055_(head).m_60629_(context)
                && world.m_6857_().m_61937_(head)) {
            // The placed block is always the FOOT; the head is added afterwards in m_6402_.
            return m_49966_().m_61124_(f_54117_, facing).m_61124_(PART, BedPart.FOOT);
        }
        return null;
    }

    @Override
    public void m_6402_(Level world, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                        ItemStack stack) {
        super.m_6402_(world, pos, state, placer, stack);
        // Only the server adds the head, using flag 3. m_60701_ on the foot is called only after
        // the head is set, so it sees its partner in place.
        if (!world.f_46443_) {
            BlockPos head = pos.m_121945_(state.m_61143_(f_54117_));
            world.m_7731_(head, state.m_61124_(PART, BedPart.HEAD), 3);
            state.m_60701_(world, pos, 3);
        }
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction facing, BlockState facingState,
                              LevelAccessor world, BlockPos pos, BlockPos facingPos) {
        // Only a change toward the partner matters. The half survives while that neighbour is this
        // block with the opposite PART, and otherwise becomes the default state of
        // Blocks.f_50016_; other directions go to super.
        if (facing == toOther(state)) {
            return (facingState.m_60713_(this)
                    && facingState.m_61143_(PART) != state.m_61143_(PART))
                    ? state : Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, facing, facingState, world, pos, facingPos);
    }

    @Override
    public void m_5707_(Level world, BlockPos pos, BlockState state, Player player) {
        // This applies when the player's m_7500_() is true and the FOOT is being broken. The HEAD
        // is cleared first with flag 35, and level event 2001 fires with its state id; breaking
        // the head triggers nothing extra here.
        if (!world.f_46443_ && player.m_7500_() && state.m_61143_(PART) == BedPart.FOOT) {
            BlockPos head = pos.m_121945_(toOther(state));
            BlockState headState = world.m_8055_(head);
            if (headState.m_60713_(this) && headState.m_61143_(PART) == BedPart.HEAD) {
                world.m_7731_(head, Blocks.f_50016_.m_49966_(), 35);
                world.m_5898_(player, 2001, head, Block.m_49956_(headState));
            }
        }
        super.m_5707_(world, pos, state, player);
    }

    @Override
    public void m_6810_(BlockState state, Level world, BlockPos pos, BlockState newState, boolean moved) {
        // Contents drop only when the block itself changes, not when just its state changes. Only
        // the foot holds a TileRegenerationCradle, so contentsOnBreak drops once per cradle,
        // before super runs.
        if (!state.m_60713_(newState.m_60734_())
                && world.m_7702_(pos) instanceof TileRegenerationCradle cradle) {
            Containers.m_19002_(world, pos, cradle.contentsOnBreak());
        }
        super.m_6810_(state, world, pos, newState, moved);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level world, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Clicks on either half resolve to the foot.
        BlockPos accessPos = foot(pos, state);
        if (!world.f_46443_ && player instanceof ServerPlayer sp
                && world.m_7702_(accessPos) instanceof TileRegenerationCradle cradle) {
            // accessPos is written into the extra-data buffer so the client can locate the foot's
            // block entity for the screen.
            NetworkHooks.openScreen(sp, cradle, buf -> buf.m_130064_(accessPos));
        }
        // This result is returned whatever happened, including when no block entity was found.
        return InteractionResult.m_19078_(world.f_46443_);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Only the foot renders, through its block entity; the head draws nothing itself.
        return state.m_61143_(PART) == BedPart.FOOT
                ? RenderShape.ENTITYBLOCK_ANIMATED : RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // The head gets no block entity, so all container state lives at the foot.
        return state.m_61143_(PART) == BedPart.FOOT
                ? new TileRegenerationCradle(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level world, BlockState state,
                                                                  BlockEntityType<T> type) {
        // A ticker is offered only when the type is the cradle's registered type, which keeps the
        // cast to TileRegenerationCradle valid.
        return type == EternityBlocks.TILE_REGENERATION_CRADLE.get()
                ? (tickWorld, tickPos, tickState, t) -> ((TileRegenerationCradle) t).tick() : null;
    }
}
