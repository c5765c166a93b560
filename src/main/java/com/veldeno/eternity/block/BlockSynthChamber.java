/*
 * Builds a 3×3×3 chamber out of 27 cells of this one block, each tagged with its X, Y, Z place in
 * the body, and gives a block entity only to the bottom-centre master cell. Placement checks the
 * whole box, then the server fills in the 26 other cells. Removing any cell for a different block
 * first releases the master's chamber when that cell is the master, then clears every cell still
 * matching its slot. A click on any cell finds the master's TileSynthChamber through master() and
 * branches on occupancy and the player's synth state.
 */
package com.veldeno.eternity.block;

import com.veldeno.eternity.entity.EntitySynthezoid;
import com.veldeno.eternity.entity.SynthPlayer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The chamber a synthezoid returns to: a 3×3×3 body whose master cell (bottom centre)
 * carries the one {@link TileSynthChamber}.
 */
public class BlockSynthChamber extends HorizontalDirectionalBlock implements EntityBlock
{
    /**
     * The cell's column offset inside the body, 0 to 2; X and Z map to offsets -1..1 around the
     * master, and Y to layers 0..2 above it.
     */
    public static final IntegerProperty X = IntegerProperty.m_61631_("x", 0, 2);
    public static final IntegerProperty Y = IntegerProperty.m_61631_("y", 0, 2);
    public static final IntegerProperty Z = IntegerProperty.m_61631_("z", 0, 2);

    /**
     * Bottom layer slab, 5/16 high; the top layer uses ROOF, the top 4/16.
     */
    private static final VoxelShape FLOOR = Block.m_49796_(0, 0, 0, 16, 5, 16);
    private static final VoxelShape ROOF = Block.m_49796_(0, 12, 0, 16, 16, 16);

    public BlockSynthChamber()
    {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283811_)
                .m_60913_(6.0f, 1200.0f)
                .m_60918_(SoundType.f_56725_)
                .m_60955_()
                .m_60971_((s, l, p) -> false)
                .m_60999_()
                .m_60953_(s -> 7)
                .m_278166_(PushReaction.BLOCK)
                .m_60960_((s, l, p) -> false));

        // The default state is the master cell (1,0,1) facing NORTH, and m_5573_ builds on it, so
        // the block placed by hand is always the master.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(X, 1).m_61124_(Y, 0).m_61124_(Z, 1));
    }

    /**
     * Facing, X, Y and Z must all be registered here, or the values set in the constructor and in
     * m_6402_ would not belong to this block's states.
     */
    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(f_54117_, X, Y, Z);
    }

    /** A cell is the master (core block) only at (1,0,1), the bottom centre of its body. */
    public static boolean isMaster(BlockState state)
    {
        return state.m_61143_(X) == 1 && state.m_61143_(Y) == 0 && state.m_61143_(Z) == 1;
    }

    /** The master block of the body containing any cell. */
    public static BlockPos master(BlockPos pos, BlockState state)
    {
        // Example: the cell at x=2, y=1, z=0 shifts by (1-2, -1, 1-0) = (-1, -1, +1), which lands
        // on the bottom-centre cell.
        return pos.m_7918_(1 - state.m_61143_(X), -state.m_61143_(Y), 1 - state.m_61143_(Z));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context)
    {
        BlockPos centre = context.m_8083_();
        Level level = context.m_43725_();

        // The body spans centre y to y+2, so with a bound of 100, y=98 gives 100 >= 100 and is
        // refused, while y=97 passes.
        if (centre.m_123342_() + 2 >= level.m_151558_())
            return null;

        // Every one of the 27 positions from (-1,0,-1) to (1,2,1) must pass both checks; a single
        // failure yields null for the whole body.
        for (BlockPos p : BlockPos.m_121940_(centre.m_7918_(-1, 0, -1), centre.m_7918_(1, 2, 1)))
        {
            BlockState there = level.m_8055_(p);
            if (!there.m_60629_(context) || !level.m_6857_().m_61937_(p))
                return null;
        }

        return this.m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack)
    {
        super.m_6402_(level, pos, state, placer, stack);

        // The other cells are written on the server only.
        if (level.f_46443_)
            return;

        for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) for (int z = 0; z < 3; z++)
        {
            // (1,0,1) maps to pos itself, which already holds the master placed by the caller.
            if (x == 1 && y == 0 && z == 1)
                continue;

            // Offsets (x-1, y, z-1) put each cell at its slot, and each cell's state carries that
            // slot, so master() can later find the bottom centre from any of them.
            level.m_7731_(pos.m_7918_(x - 1, y, z - 1), state.m_61124_(X, x).m_61124_(Y, y).m_61124_(Z, z), 3);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving)
    {
        // Changing only the state of the same block, such as its facing, leaves the body standing.
        if (state.m_60713_(newState.m_60734_()))
        {
            super.m_6810_(state, level, pos, newState, moving);
            return;
        }

        // The release runs before super, while the master's block entity is still looked up at
        // pos.
        if (isMaster(state) && level.m_7702_(pos) instanceof TileSynthChamber chamber)
            chamber.release(null);

        super.m_6810_(state, level, pos, newState, moving);

        if (level.f_46443_)
            return;

        // The loop works from the master, so breaking any cell clears the whole body.
        BlockPos master = master(pos, state);

        for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) for (int z = 0; z < 3; z++)
        {
            BlockPos p = master.m_7918_(x - 1, y, z - 1);
            BlockState there = level.m_8055_(p);

            // 35: notify neighbours and clients, drop nothing
            if (there.m_60713_(this) && there.m_61143_(X) == x && there.m_61143_(Y) == y && there.m_61143_(Z) == z)
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 35);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit)
    {
        // Only the main hand acts; the off-hand call is passed on.
        if (hand != InteractionHand.MAIN_HAND)
            return InteractionResult.PASS;

        // Any cell resolves to the master's TileSynthChamber; on the client, for non-server
        // players or without that entity, nothing changes.
        if (level.f_46443_ || !(player instanceof ServerPlayer serverPlayer)
                || !(level.m_7702_(master(pos, state)) instanceof TileSynthChamber chamber))
            return InteractionResult.m_19078_(level.f_46443_);

        if (chamber.occupied())
        {
            // Owner identity is compared by UUID against chamber.sleeperOwner().
            if (!serverPlayer.m_20148_().equals(chamber.sleeperOwner()))
                serverPlayer.m_5661_(Component.m_237113_("It doesn't answer to you.").m_130940_(ChatFormatting.RED), true);
            else
                chamber.release(serverPlayer);
        }
        else if (SynthPlayer.inSynth(serverPlayer))
        {
            chamber.openDoor();
            serverPlayer.m_5661_(Component.m_237113_("Step in to charge.").m_130940_(ChatFormatting.AQUA), true);
        }
        else
            sendNearest(serverPlayer, chamber);

        // All three server branches consume the click, even when only a message is sent.
        return InteractionResult.CONSUME;
    }

    /** Sends the nearest of the player's own synthezoids that is not offline, within 64 blocks, to this chamber. */
    private static void sendNearest(ServerPlayer player, TileSynthChamber chamber)
    {
        EntitySynthezoid best = null;
        // Distances are squared, so the start value admits only synths strictly closer than 64
        // blocks; a synth 10 blocks away gives 100 < 4096.
        double bestD = 64.0 * 64.0;

        // The search box is around the player, while the distance is measured to chamber.inside(),
        // so a synth must be near both.
        for (EntitySynthezoid synth : player.m_9236_().m_6443_(EntitySynthezoid.class,
                player.m_20191_().m_82400_(64.0),
                s -> player.m_20148_().equals(s.getOwnerId()) && !s.isOffline()))
        {
            double d = synth.m_20238_(chamber.inside());
            if (d < bestD) { bestD = d; best = synth; }
        }

        if (best == null)
            player.m_5661_(Component.m_237113_("None of your synthezoids is near enough to send.").m_130940_(ChatFormatting.RED), true);
        else if (best.sendToChamber(chamber.m_58899_()))
            player.m_5661_(best.m_5446_().m_6881_().m_130940_(ChatFormatting.AQUA)
                    .m_7220_(Component.m_237113_(" is going to its chamber.").m_130940_(ChatFormatting.GRAY)), true);
        else
            player.m_5661_(Component.m_237113_("It can't go now.").m_130940_(ChatFormatting.RED), true);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context)
    {
        VoxelShape shape = this.m_5939_(state, level, pos, context);
        // Any cell whose m_5939_ shape passes m_83281_ gets a 4-pixel centre cube instead.
        return shape.m_83281_() ? Block.m_49796_(6, 6, 6, 10, 10, 10) : shape;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context)
    {
        int x = state.m_61143_(X), y = state.m_61143_(Y), z = state.m_61143_(Z);
        Direction front = state.m_61143_(f_54117_);

        // The middle layer starts from Shapes.m_83040_() and gains only a column below.
        VoxelShape shape = y == 0 ? FLOOR : (y == 2 ? ROOF : Shapes.m_83040_());

        // The door cell is the edge cell whose offset (x-1, z-1) equals the facing's step, such as
        // (1,0,0) for NORTH, so its column stays open on every layer.
        boolean door = (x - 1) == front.m_122429_() && (z - 1) == front.m_122431_();

        if ((x != 1 || z != 1) && !door)
        {
            // Columns sit on the outer half: x=0 gives 0..8, x=2 gives 8..16, x=1 spans 0..16;
            // cell (0,z=2) gets the outer corner quarter, x 0..8 and z 8..16.
            double x0 = x == 0 ? 0 : (x == 2 ? 8 : 0), x1 = x == 0 ? 8 : (x == 2 ? 16 : 16);
            double z0 = z == 0 ? 0 : (z == 2 ? 8 : 0), z1 = z == 0 ? 8 : (z == 2 ? 16 : 16);
            shape = Shapes.m_83110_(shape, Block.m_49796_(x0, 0, z0, x1, 16, z1));
        }

        return shape;
    }

    @Override
    public RenderShape m_7514_(BlockState state)
    {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state)
    {
        // Only the master holds a TileSynthChamber; the other cells have none and reach it through
        // master().
        return isMaster(state) ? new TileSynthChamber(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type)
    {
        // The level is not consulted, so tick() is attached wherever the type matches
        // TILE_SYNTH_CHAMBER.
        return type == EternityBlocks.TILE_SYNTH_CHAMBER.get() ? (l, p, s, blockEntity) -> ((TileSynthChamber) blockEntity).tick() : null;
    }
}
