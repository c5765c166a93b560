/*
 * A shield item that, while its use is held, plays the blocking pose and reports the standard
 * shield tool actions, so the game's own shield handling covers blocking, wear and axe disabling.
 * Using it starts use on the given hand and returns a holder built from the stack in that hand; a
 * very long use duration means only releasing the key ends it.
 */
package com.veldeno.eternity.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;

/**
 * The Einherjar's shield: held up with use, it blocks like a shield and wears with each blow.
 * Armory throws back an attacker that strikes it from the front.
 */
public class ItemEinherjarShield extends Item {

    public ItemEinherjarShield() {
        // Durability makes it a stack of one; it holds 1200 points, as the spear does.
        super(new Item.Properties().m_41503_(1200));
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        // BLOCK is what makes the holder count as blocking while it is in use.
        return UseAnim.BLOCK;
    }

    /**
     * 72000 ticks is an hour at 20 ticks a second, so in practice the raise never runs out on its
     * own.
     */
    @Override
    public int m_8105_(ItemStack stack) {
        // Raised until released.
        return 72000;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        // Starting use on this hand is what lets the BLOCK animation and the long duration above
        // take effect.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public boolean canPerformAction(ItemStack stack, ToolAction action) {
        // The shield actions let blocked blows wear it down and let axes disable it.
        return ToolActions.DEFAULT_SHIELD_ACTIONS.contains(action);
    }
}
