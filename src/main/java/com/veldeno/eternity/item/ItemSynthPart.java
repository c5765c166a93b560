/*
 * Defines a reusable plain item whose rarity and tooltip text are fixed at construction. Each
 * tooltip call adds every stored line, in the order given, in gray.
 */
package com.veldeno.eternity.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A simple component item with a fixed rarity and fixed gray tooltip lines.
 */
public class ItemSynthPart extends Item {
    private final String[] lines;

    public ItemSynthPart(Rarity rarity, String... lines) {
        super(new Item.Properties().m_41497_(rarity));
        // The varargs array is kept as the tooltip source. With no lines passed, the loop below
        // adds nothing.
        this.lines = lines;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip,
                        TooltipFlag flag) {
        for (String line : lines) {
            tooltip.add(Component.m_237113_(line).m_130940_(ChatFormatting.GRAY));
        }
    }
}
