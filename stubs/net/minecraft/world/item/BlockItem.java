// Stand-in for Minecraft 1.20.1 (the host): the item of a block; used on a block's face it places its block.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        Block.ITEM_BY_BLOCK.put(block, this);
    }

    // Placing: the block's state for this placement (refused when null or when it can't stand there) is set, takes the
    // stack's BlockStateTag values, and is told who placed it; a player not building freely uses one of the stack.
    @Override
    public InteractionResult m_6225_(UseOnContext use) {
        BlockPlaceContext context = new BlockPlaceContext(use);
        if (!context.m_7059_()) return InteractionResult.FAIL;
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockState state = block.m_5573_(context);
        if (state == null || !state.m_60710_(level, pos) || !level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
        Player player = context.m_43723_();
        ItemStack stack = context.m_43722_();
        BlockState placed = level.m_8055_(pos);
        if (placed.m_60713_(block)) {
            placed = withTagValues(level, pos, placed, stack.m_41737_("BlockStateTag"));
            block.m_6402_(level, pos, placed, player, stack);
        }
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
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
