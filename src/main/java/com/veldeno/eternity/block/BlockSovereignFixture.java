package com.veldeno.eternity.block;

import com.veldeno.eternity.story.StoryDirector;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The furniture of the Sovereign craft. Each subclass picks which of {@link #FACING}, {@link #UPPER}, {@link #FLAG} and
 * {@link #PART} it carries; the light level depends on whether {@link #FLAG} is set.
 */
public abstract class BlockSovereignFixture extends SovereignBlock
{
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty UPPER = BooleanProperty.m_61465_("upper");
    public static final BooleanProperty FLAG = BooleanProperty.m_61465_("flag");
    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 2);

    private static final VoxelShape BOX = m_49796_(1, 0, 1, 15, 16, 15);

    BlockSovereignFixture(SoundType sound, int lightOff, int lightOn)
    {
        // Light is lightOn only where the state carries FLAG and it is set. Checking presence
        // first keeps Open and Console, which have no FLAG, from failing here. Those two always
        // use lightOff.
        super(properties(sound).m_60955_().m_60953_(state -> state.m_61138_(FLAG) && state.m_61143_(FLAG) ? lightOn : lightOff));

        // Build the default state over exactly the properties subclasses choose to carry.
        BlockState defaults = f_49792_.m_61090_();

        // Only the properties from props() are present. Any property not handled here keeps
        // whatever value the unset default state holds.
        for(Property<?> property : f_49792_.m_61092_())
            if(property == FACING)
                defaults = defaults.m_61124_(FACING, Direction.NORTH);
            else if(property == UPPER || property == FLAG)
                defaults = defaults.m_61124_((BooleanProperty) property, false);
            else if(property == PART)
                defaults = defaults.m_61124_(PART, 0);

        m_49959_(defaults);
    }

    /** A state at the given part (clamped to 0–2), with the flag set where this fixture carries one. */
    public BlockState part(int part, boolean on)
    {
        // Out-of-range parts are clamped, so part(5) gives 2 and part(-1) gives 0.
        BlockState state = m_49966_().m_61124_(PART, Math.max(0, Math.min(2, part)));
        return has(FLAG) ? state.m_61124_(FLAG, on) : state;
    }

    /**
     * The bottom block of a fixture given one of its blocks: {@link #PART} blocks down for stacked fixtures, one down for an
     * {@link #UPPER} half, otherwise the block itself.
     */
    public static BlockPos foot(BlockState state, BlockPos part)
    {
        // A segment at part 2 and y 66 has its foot at y 64.
        if(state.m_61138_(PART))
            return part.m_6625_(state.m_61143_(PART));

        // An upper half has its foot one block down. A lower half is its own foot.
        if(state.m_61138_(UPPER) && state.m_61143_(UPPER))
            return part.m_7495_();

        return part;
    }

    /**
     * This is called while the block is still being constructed, before subclass fields are set,
     * so it should return only static values.
     */
    protected abstract Property<?>[] props();

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(props());
    }

    private boolean has(Property<?> property)
    {
        return f_49792_.m_61092_().contains(property);
    }

    /** Build a state from whichever of facing, upper and flag this fixture carries; stacked fixtures build with {@link #part}. */
    public BlockState of(Direction facing, boolean upper, boolean on)
    {
        BlockState state = m_49966_();

        // FACING holds only horizontal directions, so UP or DOWN fall back to NORTH.
        if(has(FACING)) state = state.m_61124_(FACING, facing.m_122434_().m_122479_() ? facing : Direction.NORTH);
        // Properties this fixture lacks are skipped, so the matching arguments are ignored.
        if(has(UPPER)) state = state.m_61124_(UPPER, upper);
        if(has(FLAG)) state = state.m_61124_(FLAG, on);

        return state;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter world, BlockPos pos)
    {
        // As with the glass, skylight passes down through every fixture.
        return true;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context)
    {
        // Slightly inset from a full block on every side.
        return BOX;
    }

    /** A fixture with a facing and an upper half. */
    public static class Open extends BlockSovereignFixture
    {
        public Open()
        {
            super(SoundType.f_56742_, 0, 0);
        }

        @Override
        protected Property<?>[] props()
        {
            return new Property[]{FACING, UPPER};
        }
    }

    /** A fixture with an upper half and a flag. */
    public static class Sealed extends BlockSovereignFixture
    {
        public Sealed()
        {
            // Dimmer when flagged: 2 unflagged, 0 flagged.
            super(SoundType.f_56742_, 2, 0);
        }

        @Override
        protected Property<?>[] props()
        {
            return new Property[]{UPPER, FLAG};
        }
    }

    /** One segment of a stacked vat. */
    public static class Vat extends BlockSovereignFixture
    {
        public Vat()
        {
            // Light is 7 unflagged and 2 flagged.
            super(SoundType.f_56744_, 7, 2);
        }

        @Override
        protected Property<?>[] props()
        {
            return new Property[]{PART, FLAG};
        }
    }

    /** One segment of a stacked pod; using any segment reports the pod's bottom block to the story. */
    public static class Pod extends BlockSovereignFixture
    {
        public Pod()
        {
            // Brighter when flagged: 4 unflagged, 7 flagged.
            super(SoundType.f_56744_, 4, 7);
        }

        @Override
        protected Property<?>[] props()
        {
            return new Property[]{PART, FLAG};
        }

        @Override
        public InteractionResult m_6227_(BlockState state, Level world, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit)
        {
            // Any segment reports the foot, so using the top or middle of a pod gives the same
            // position as its bottom.
            if(!world.f_46443_ && hand == InteractionHand.MAIN_HAND)
                StoryDirector.INSTANCE.sovereignPod(player, foot(state, pos));

            return InteractionResult.m_19078_(world.f_46443_);
        }
    }

    /** A console; using it is handed to {@link StoryDirector#sovereignConsole}. */
    public static class Console extends BlockSovereignFixture
    {
        public Console()
        {
            // Console has no FLAG, so its light is always 6.
            super(SoundType.f_56743_, 6, 6);
        }

        @Override
        protected Property<?>[] props()
        {
            return new Property[]{FACING};
        }

        @Override
        public InteractionResult m_6227_(BlockState state, Level world, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit)
        {
            if(!world.f_46443_ && hand == InteractionHand.MAIN_HAND)
                StoryDirector.INSTANCE.sovereignConsole(player, pos);

            return InteractionResult.m_19078_(world.f_46443_);
        }
    }
}
