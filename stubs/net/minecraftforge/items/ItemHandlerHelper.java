// Stand-in for Forge 1.20.1: a plain type written from the mod's callers, not the real one.
package net.minecraftforge.items;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ItemHandlerHelper {
    /** Puts the stack into the player's inventory; what does not fit is dropped at the player. */
    public static void giveItemToPlayer(Player player, ItemStack stack) {
        if (stack.m_41619_()) return;
        // Unlike Forge, no pickup sound is played.
        player.m_150109_().m_36054_(stack);
        if (!stack.m_41619_()) player.m_36176_(stack, false);
    }
}
