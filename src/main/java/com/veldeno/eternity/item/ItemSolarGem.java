/*
 * Defines a single-stack gem that can be worn on the head. The Equipable methods name the head
 * slot and the sound played when it is put on. The glint is always turned off, and the tooltip
 * gives fixed lore in gold followed by usage hints in gray.
 */
package com.veldeno.eternity.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Solar Gem - a fire-resistant, head-equipable gem.
 */
public class ItemSolarGem extends Item implements Equipable {

    public ItemSolarGem() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }

    /**
     * An empty stack returns false before the item type is tested, so callers can pass raw slot
     * contents without checking emptiness first.
     */
    public static boolean is(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() instanceof ItemSolarGem;
    }

    /**
     * Reporting HEAD is what lets the game equip the gem in the head slot, which the tooltip tells
     * the player to do.
     */
    @Override
    public EquipmentSlot m_40402_() {
        return EquipmentSlot.HEAD;
    }

    @Override
    public SoundEvent m_150681_() {
        return SoundEvents.f_144243_;
    }

    /** Never shows the enchantment glint. */
    @Override
    public boolean m_5812_(ItemStack stack) {
        return false;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip,
                        TooltipFlag flag) {
        tooltip.add(Component.m_237113_("Set in a synthezoid's brow, it powers").m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237113_("the body without end, and its light burns gold.").m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237113_("It makes the body New Vision.").m_130940_(ChatFormatting.GOLD));
        // These two lines are instructions, so they use gray to set them apart from the gold lore
        // above.
        tooltip.add(Component.m_237113_("Wear it on your head while in a synthezoid,").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("or set it in the Regeneration Cradle.").m_130940_(ChatFormatting.GRAY));
    }
}
