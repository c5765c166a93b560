/*
 * Places a facing block whose use and removal go through its TileSynthTerminal. A server-side
 * click opens the terminal's screen with the block position written into the extra data. Breaking
 * or replacing it with another block drops the terminal's inventory before super runs. Its
 * collision shape is a NORTH template turned in quarter steps to the state's facing.
 */
package com.veldeno.eternity.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

/** Opens the screen of its {@link TileSynthTerminal} and drops the terminal's inventory when broken. */
public class BlockSynthTerminal extends HorizontalDirectionalBlock implements EntityBlock
{
    /** Facing NORTH footprint; rotated per facing. */
    private static final VoxelShape SHAPE = Shapes.m_83110_(
            Block.m_49796_(0, 0, 2, 16, 9, 16),
            Block.m_49796_(1, 9, 10, 15, 16, 14));

    public BlockSynthTerminal()
    {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283818_)
                .m_60913_(4.0f, 600.0f)
                .m_60918_(SoundType.f_56725_)
                .m_60955_()
                .m_60999_()
                .m_60953_(s -> 7));

        // NORTH is the default because SHAPE is drawn for NORTH and rotate() returns it unchanged.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(f_54117_);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context)
    {
        return this.m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit)
    {
        // The screen opens only on the server, for a ServerPlayer, when the entity at pos is a
        // TileSynthTerminal.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer
                && level.m_7702_(pos) instanceof TileSynthTerminal terminal)
        {
            // The block position travels with the open request, so the menu side can locate this
            // terminal.
            NetworkHooks.openScreen(serverPlayer, terminal, buf -> buf.m_130064_(pos));
        }

        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving)
    {
        // A same-block state change keeps the inventory; items drop before super, while the entity
        // is still at pos.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof TileSynthTerminal terminal)
            Containers.m_19002_(level, pos, terminal.getInventory());

        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context)
    {
        return rotate(state.m_61143_(f_54117_));
    }

    private static VoxelShape rotate(Direction facing)
    {
        if (facing == Direction.NORTH)
            return SHAPE;

        VoxelShape[] out = { Shapes.m_83040_() };
        // The quarter-turn count is taken mod 4, with +4 keeping the difference non-negative.
        int turns = (facing.m_122416_() - Direction.NORTH.m_122416_() + 4) % 4;

        // Each box of SHAPE is turned separately and unioned into out, an array because the lambda
        // cannot reassign a local.
        SHAPE.m_83286_((x0, y0, z0, x1, y1, z1) ->
        {
            double ax0 = x0, az0 = z0, ax1 = x1, az1 = z1;
            for (int i = 0; i < turns; i++)
            {
                // One quarter turn maps (x, z) to (1 - z, x) in 0..1 units, swapping which corner
                // is low: box x 0..1, z 0.125..1 becomes x 0..0.875, z 0..1.
                double nx0 = 1 - az1, nz0 = ax0, nx1 = 1 - az0, nz1 = ax1;
                ax0 = nx0; az0 = nz0; ax1 = nx1; az1 = nz1;
            }
            out[0] = Shapes.m_83110_(out[0], Shapes.m_83048_(ax0, y0, az0, ax1, y1, az1));
        });

        return out[0];
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state)
    {
        return new TileSynthTerminal(pos, state);
    }
}
