/*
 * Pairs each of six infinity stones with a chat color and a GauntletStone, and converts between
 * the two in both directions.
 */
package com.veldeno.eternity.lib.lucraft.infinity;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.Item;
import net.pugmeowla.infinity.gauntlet.GauntletStone;

public enum EnumInfinityStone {

    SPACE(ChatFormatting.AQUA, GauntletStone.SPACE),
    SOUL(ChatFormatting.GOLD, GauntletStone.SOUL),
    REALITY(ChatFormatting.RED, GauntletStone.REALITY),
    TIME(ChatFormatting.GREEN, GauntletStone.TIME),
    POWER(ChatFormatting.LIGHT_PURPLE, GauntletStone.POWER),
    MIND(ChatFormatting.YELLOW, GauntletStone.MIND);

    protected final ChatFormatting textColor;
    private final GauntletStone stone;

    EnumInfinityStone(ChatFormatting color, GauntletStone stone) {
        this.textColor = color;
        this.stone = stone;
    }

    public ChatFormatting getTextColor() {
        return textColor;
    }

    public GauntletStone toGauntletStone() {
        return stone;
    }

    /**
     * Delegates to the paired GauntletStone, so the item is whatever its item() returns.
     */
    public Item getItem() {
        return stone.item();
    }

    /**
     * Scans all six constants and compares by identity; it returns null when no constant's stone
     * matches, so callers must handle that.
     */
    public static EnumInfinityStone fromGauntletStone(GauntletStone stone) {
        for (EnumInfinityStone infinityStone : values()) {
            if (infinityStone.stone == stone)
                return infinityStone;
        }
        return null;
    }

}
