package com.veldeno.eternity.block;

import com.veldeno.eternity.story.Stones;
import com.veldeno.eternity.story.StoryDirector;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A standing Rune Stone marked with one of the Stones. The Stone it carries lives in its {@link TileRuneStone} and in the
 * item's NBT, so breaking and placing it keeps the mark; using it hands the Stone to the {@link StoryDirector}.
 *
 * <p>{@link #FRESH} is set on placement from {@link Stones#fresh} for the carried Stone. The shape is thin along the facing
 * axis and wide across it.</p>
 */
public class BlockRuneStone extends Block implements EntityBlock
{
    public static final BooleanProperty FRESH = BooleanProperty.m_61465_("fresh");

    /**
     * Sizes are in sixteenths of a block. NS spans 14 along x and 6 along z (5 to 11) at full
     * height, and EW is the same box turned a quarter.
     */
    private static final VoxelShape NS = m_49796_(1, 0, 5, 15, 16, 11);
    private static final VoxelShape EW = m_49796_(5, 0, 1, 11, 16, 15);

    public BlockRuneStone()
    {
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283947_).m_60913_(3F, 20F).m_60918_(SoundType.f_56742_).m_60999_().m_60955_());
        m_49959_(f_49792_.m_61090_().m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.NORTH).m_61124_(FRESH, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(HorizontalDirectionalBlock.f_54117_, FRESH);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context)
    {
        // Thin along the facing axis, wide across it.
        return state.m_61143_(HorizontalDirectionalBlock.f_54117_).m_122434_() == Direction.Axis.Z ? NS : EW;
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state)
    {
        return new TileRuneStone(pos, state);
    }

    /**
     * Which Stone a Rune Stone at {@code pos} holds, or 8 when there is no Rune Stone block entity there.
     */
    public static int stoneAt(BlockGetter world, BlockPos pos)
    {
        BlockEntity te = world.m_7702_(pos);
        // 8 is the fallback Stone shared with stoneOf and the drop, so the three must agree.
        return te instanceof TileRuneStone rune ? rune.stone : 8;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level world, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit)
    {
        // Use is called once per hand; only react to the main hand.
        if(hand != InteractionHand.MAIN_HAND)
            return InteractionResult.m_19078_(world.f_46443_);

        // Only the server hands the Stone to the story. A missing block entity passes 8 along.
        if(!world.f_46443_ && player instanceof ServerPlayer serverPlayer)
            StoryDirector.INSTANCE.readStone(serverPlayer, pos, stoneAt(world, pos));

        return InteractionResult.m_19078_(world.f_46443_);
    }

    /** A Rune Stone item stack carrying the given Stone. */
    public static ItemStack stack(int stone)
    {
        ItemStack stack = new ItemStack(EternityBlocks.RUNE_STONE_ITEM.get());

        CompoundTag nbt = new CompoundTag();
        // The "Stone" key must match the one stoneOf reads, or stacks lose their mark.
        nbt.m_128405_("Stone", stone);
        stack.m_41751_(nbt);

        return stack;
    }

    /** The Stone an item stack carries, or 8 when it carries none. */
    public static int stoneOf(ItemStack stack)
    {
        // A stack with no tag, or a tag without "Stone", reads as 8. stack(8) then writes 8
        // explicitly, so the value survives being broken and placed again.
        return stack.m_41782_() && stack.m_41783_().m_128441_("Stone") ? stack.m_41783_().m_128451_("Stone") : 8;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context)
    {
        // FRESH comes from the held stack here, before the block entity is stamped. m_6402_ reads
        // the same stack afterwards, so the two agree. A player looking north places a stone
        // facing south, toward them.
        ItemStack held = context.m_43722_();

        // Face the player who places it.
        return m_49966_()
                .m_61124_(HorizontalDirectionalBlock.f_54117_, context.m_8125_().m_122424_())
                .m_61124_(FRESH, Stones.fresh(stoneOf(held)));
    }

    @Override
    public void m_6402_(Level world, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack)
    {
        // Stamp the block entity with the Stone the item carried.
        if(world.m_7702_(pos) instanceof TileRuneStone rune)
        {
            // If no Rune Stone block entity is at pos, nothing is stamped.
            rune.stone = stoneOf(stack);
            // The block entity is flagged as changed so the new Stone is saved.
            rune.m_6596_();
        }
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params)
    {
        // A Rune Stone broken drops as a Rune Stone carrying the same Stone.
        BlockEntity te = params.m_287159_(LootContextParams.f_81462_);

        // The block entity may be absent from the loot context, and the drop then carries 8.
        return List.of(stack(te instanceof TileRuneStone rune ? rune.stone : 8));
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, BlockGetter world, BlockPos pos, Player player)
    {
        // Pick-block reads the block entity, not the state, so the copy keeps the Stone.
        return stack(stoneAt(world, pos));
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter world, List<Component> tooltip, TooltipFlag flag)
    {
        // Name the Stone this item carries.
        tooltip.add(Component.m_237113_(Stones.whose(stoneOf(stack))).m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
}
