package com.veldeno.eternity.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Ore dictionary keys -> item tags.
 *
 * Old-style ore keys ("ingotVibranium", "oreAdamantium") are translated to the
 * matching Forge item tags ("forge:ingots/vibranium").
 */
public final class OreNames {

    private OreNames() {}

    /**
     * The item tag an ore key stands for: "ingotVibranium" ->
     * {@code forge:ingots/vibranium}.
     */
    public static TagKey<Item> tag(String ore) {
        // Always in the forge namespace, e.g. "oreAdamantium" -> forge:ores/adamantium.
        return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("forge", path(ore)));
    }

    /** Whether {@code stack} carries the item tag that {@code ore} names. */
    public static boolean has(ItemStack stack, String ore) {
        return !stack.m_41619_() && stack.m_204117_(tag(ore));
    }

    /** Every item carrying the tag an ore key names. */
    public static List<ItemStack> ores(String ore) {
        List<ItemStack> out = new ArrayList<>();
        // An unknown or unbound tag yields an empty list.
        for (Holder<Item> holder : BuiltInRegistries.f_257033_.m_206058_(tag(ore))) out.add(new ItemStack(holder.m_203334_()));
        return out;
    }

    /**
     * Known key prefix -> tag folder. A key with no known prefix keeps its name,
     * snake_cased, under forge:.
     */
    private static String path(String ore) {
        String[][] table = {
                {"ingot", "ingots"}, {"block", "storage_blocks"}, {"gem", "gems"}, {"plate", "plates"},
                {"dust", "dusts"}, {"nugget", "nuggets"}, {"dye", "dyes"}, {"ore", "ores"},
                {"gear", "gears"}, {"rod", "rods"}
        };
        for (String[] row : table) {
            // The prefix must be followed by an uppercase letter, so "oreAdamantium" matches "ore"
            // but "orechid" does not. Rows are tried in order and the first match wins.
            if (ore.startsWith(row[0]) && ore.length() > row[0].length() && Character.isUpperCase(ore.charAt(row[0].length()))) {
                return row[1] + "/" + snake(ore.substring(row[0].length()));
            }
        }
        // e.g. "VibraniumBlock" -> forge:vibranium_block.
        return snake(ore);
    }

    /** "VibraniumBlock" -> "vibranium_block". Non-camel input is just lowercased. */
    private static String snake(String camel) {
        // An underscore goes only between a lowercase letter or digit and an uppercase letter, so
        // "ABC" becomes "abc". Locale.ROOT keeps the lowercasing independent of the system locale.
        return camel.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }
}
