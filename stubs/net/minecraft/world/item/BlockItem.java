// Stand-in for Minecraft 1.20.1 (the host): the item of a block; used on a block's face it places its block, unless a living body
// stands in its way or Forge's EntityPlaceEvent is canceled.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        Block.ITEM_BY_BLOCK.put(block, this);
    }

    // Placing: the block's state for this placement (refused when null, when it can't stand there or a body is in its way) is
    // set, takes the stack's BlockStateTag values, and is told who placed it. On the server Forge's EntityPlaceEvent follows;
    // canceled, the block that was there is put back and the stack kept. A player not building freely uses one of the stack.
    @Override
    public InteractionResult m_6225_(UseOnContext use) {
        BlockPlaceContext context = new BlockPlaceContext(use);
        if (!context.m_7059_()) return InteractionResult.FAIL;
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockState state = block.m_5573_(context);
        BlockState was = level.m_8055_(pos);
        if (state == null || !m_40610_(context, state) || !level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
        Player player = context.m_43723_();
        ItemStack stack = context.m_43722_();
        BlockState placed = level.m_8055_(pos);
        if (placed.m_60713_(block)) {
            placed = withTagValues(level, pos, placed, stack.m_41737_("BlockStateTag"));
            // The stack's BlockEntityTag is not applied and no place sound plays, unlike the
            // game's BlockItem.
            block.m_6402_(level, pos, placed, player, stack);
        }
        if (!level.f_46443_ && MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, placed, level.m_8055_(use.m_8083_()), player))) {
            // Only this position is put back, while Forge restores every block snapshot the
            // placement captured.
            level.m_7731_(pos, was, 3);
            return InteractionResult.FAIL;
        }
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    // canPlace, as the game's: the block can stand there and its collision shape holds no living body (isUnobstructed).
    protected boolean m_40610_(BlockPlaceContext context, BlockState state) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        // Only living bodies count here; the game's isUnobstructed also counts other entities that
        // block building, such as boats and minecarts.
        for (AABB box : state.m_60812_(level, pos).m_83216_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).boxes())
            if (!level.m_6443_(LivingEntity.class, box, e -> !e.m_213877_()).isEmpty()) return false;
        return state.m_60710_(level, pos);
    }

    private static BlockState withTagValues(Level level, BlockPos pos, BlockState state, CompoundTag tag) {
        if (tag == null) return state;
        BlockState next = state;
        for (Property<?> p : state.m_60734_().m_49965_().m_61092_())
            if (tag.m_128441_(p.getName())) next = with(next, p, tag.m_128461_(p.getName()));
        if (next != state) level.m_7731_(pos, next, 2);
        return next;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> p, String value) {
        return p.parse(value).map(v -> state.m_61124_(p, v)).orElse(state);
    }
}
