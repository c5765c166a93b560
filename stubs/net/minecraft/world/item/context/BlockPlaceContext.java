// Stand-in for Minecraft 1.20.1 (the host): where and how a block is being placed: level, player, stack, position and facing.
package net.minecraft.world.item.context;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class BlockPlaceContext {
    private final Level level;
    @Nullable private final Player player;
    private final ItemStack itemStack;
    private final BlockPos pos;
    private final Direction horizontalFacing;

    public BlockPlaceContext(Level level, @Nullable Player player, ItemStack stack, BlockPos pos, Direction horizontalFacing) {
        this.level = level;
        this.player = player;
        this.itemStack = stack;
        this.pos = pos;
        this.horizontalFacing = horizontalFacing;
    }

    public BlockPos m_8083_() { return pos; }

    /** The horizontal direction the placer faces. */
    public Direction m_8125_() { return horizontalFacing; }

    public Level m_43725_() { return level; }

    public ItemStack m_43722_() { return itemStack; }
}
