/*
 * A thorn hedge block whose DEAD flag switches its map colour, sound, break speed, collision and
 * pathing between a living and a dead form. A living husk broken by a server player reports its
 * position to StoryDirector.INSTANCE once the removal succeeds. A dead husk resting on another
 * husk may remove itself on a random tick.
 */
package com.veldeno.eternity.block;

import com.veldeno.eternity.story.StoryDirector;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A thorn hedge block. Breaking a living one reports the breach to the story director.
 *
 * <p>A dead husk has no collision, breaks at once, can be pathed through and, when it
 * stands on another husk, crumbles away over time.
 */
public class BlockThornHusk extends Block
{
    /**
     * False means living; the constructor makes living the default.
     */
    public static final BooleanProperty DEAD = BooleanProperty.m_61465_("dead");

    /**
     * Inset by 1/16 on four sides and the top, so the living hedge is slightly thinner than a full
     * cube.
     */
    private static final VoxelShape SHAPE = m_49796_(1, 0, 1, 15, 15, 15);

    public BlockThornHusk()
    {
        // The map colour follows DEAD per state, so one block shows two colours.
        super(BlockBehaviour.Properties.m_284310_()
                .m_284495_(s -> s.m_61143_(DEAD) ? MapColor.f_283748_ : MapColor.f_283828_)
                .m_60913_(0.4f, 1.0f)
                .m_60918_(SoundType.f_56744_)
                .m_60955_()
                .m_60977_()
                .m_222994_());

        this.m_49959_(this.f_49792_.m_61090_().m_61124_(DEAD, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(DEAD);
    }

    /** Dead husks sound different from living ones. */
    @Override
    public SoundType getSoundType(BlockState state, LevelReader world, BlockPos pos, @Nullable Entity entity)
    {
        return state.m_61143_(DEAD) ? SoundType.f_56740_ : SoundType.f_56744_;
    }

    @Override
    public float m_5880_(BlockState state, Player player, BlockGetter world, BlockPos pos)
    {
        // Dead husks return 1.0 outright; living ones use the inherited calculation.
        return state.m_61143_(DEAD) ? 1.0F : super.m_5880_(state, player, world, pos);
    }

    @Override
    public int m_7753_(BlockState state, BlockGetter world, BlockPos pos)
    {
        return 2;
    }

    /** Faces between two identical husks are not drawn. */
    @Override
    public boolean m_6104_(BlockState state, BlockState next, Direction side)
    {
        // This is a reference comparison, so a living husk beside a dead one still draws their
        // shared face, since their states differ.
        return next == state || super.m_6104_(state, next, side);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context)
    {
        // Living husks use SHAPE; dead ones use Shapes.m_83040_().
        return state.m_61143_(DEAD) ? Shapes.m_83040_() : SHAPE;
    }

    /** Only a dead husk can be pathed through. */
    @Override
    public boolean m_7357_(BlockState state, BlockGetter world, BlockPos pos, PathComputationType type)
    {
        return state.m_61143_(DEAD);
    }

    /** A dead husk standing on another husk crumbles on one random tick in three. */
    @Override
    public void m_213898_(BlockState state, ServerLevel world, BlockPos pos, RandomSource random)
    {
        // The block below may be a living or a dead husk, and pos must lie above
        // world.m_141937_().
        if (state.m_61143_(DEAD) && pos.m_123342_() > world.m_141937_()
                && world.m_8055_(pos.m_7495_()).m_60734_() == this
                && random.m_188503_(3) == 0)
        {
            world.m_46961_(pos, false);
        }
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level world, BlockPos pos, Player player, boolean willHarvest, FluidState fluid)
    {
        // The report fires only when super returns true, and it checks the state passed in from
        // before the break, so only living husks count.
        boolean removed = super.onDestroyedByPlayer(state, world, pos, player, willHarvest, fluid);

        if (removed && !world.f_46443_ && !state.m_61143_(DEAD) && player instanceof ServerPlayer serverPlayer)
            StoryDirector.INSTANCE.hedgeShattered(serverPlayer, pos);

        return removed;
    }

    /** Pick-block gives nothing. */
    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, BlockGetter world, BlockPos pos, Player player)
    {
        return ItemStack.f_41583_;
    }
}
