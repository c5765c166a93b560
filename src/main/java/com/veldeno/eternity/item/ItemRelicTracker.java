/*
 * Defines a single-stack tracker item. Its tooltip always shows one purple italic line. It adds a
 * second gray line, built from a translation key, only when the client-side RelicTrackerAngle
 * reports a target name.
 */
package com.veldeno.eternity.item;

import com.veldeno.eternity.client.RelicTrackerAngle;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Relic Tracker. Its tooltip names the target currently known to
 * {@link com.veldeno.eternity.client.RelicTrackerAngle}.
 */
public class ItemRelicTracker extends Item {

    public ItemRelicTracker() {
        super(new Item.Properties().m_41487_(1));
    }

    /**
     * Rarity comes from this per-stack override rather than from the item properties, so every
     * stack reports EPIC whatever data it carries.
     */
    @Override
    public Rarity m_41460_(ItemStack stack) {
        return Rarity.EPIC;
    }

    /**
     * The tooltip reads RelicTrackerAngle from the client package, so this method is limited to
     * the client side.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip,
                        TooltipFlag flag) {
        tooltip.add(Component.m_237113_("It always knows where they are.").m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        /* Name the target only once one is known. */
        String who = RelicTrackerAngle.targetName();
        // A null name means no target is known yet, so the translated line is left out rather than
        // filled with a blank.
        if (who != null) {
            tooltip.add(Component.m_237110_("item.eternity.relic_tracker.drawn", Component.m_237113_(who).m_130940_(ChatFormatting.AQUA)).m_130940_(ChatFormatting.GRAY));
        }
    }
}
