// Stand-in for Minecraft 1.20.1 (the host): an item used on a block's face (UseOnContext): level, player, hand, stack and the hit.
package net.minecraft.world.item.context;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {
    private final Level level;
    @Nullable private final Player player;
    private final InteractionHand hand;
    private final ItemStack itemStack;
    private final BlockHitResult hitResult;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hit) { this(player.m_9236_(), player, hand, player.m_21120_(hand), hit); }

    protected UseOnContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this.level = level;
        this.player = player;
        this.hand = hand;
        this.itemStack = stack;
        this.hitResult = hit;
    }

    /** The block clicked. */
    public BlockPos m_8083_() { return hitResult.m_82425_(); }

    /** The face clicked. */
    public Direction m_43719_() { return hitResult.m_82434_(); }

    protected final BlockHitResult m_43718_() { return hitResult; }

    /** The horizontal direction the player faces (north with no player). */
    public Direction m_8125_() { return player == null ? Direction.NORTH : player.m_6350_(); }

    @Nullable public Player m_43723_() { return player; }

    public InteractionHand m_43724_() { return hand; }

    public Level m_43725_() { return level; }

    public ItemStack m_43722_() { return itemStack; }
}
