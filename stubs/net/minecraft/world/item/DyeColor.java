// Stand-in for Minecraft 1.20.1 (the host): the sixteen dye colours with their ids and names.
package net.minecraft.world.item;

import javax.annotation.Nullable;

/**
 * Carries no colour values, unlike the game's dyes, which also hold diffuse, text and firework
 * colours.
 */
public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    public int m_41060_() { return ordinal(); }

    public String m_41065_() { return name().toLowerCase(java.util.Locale.ROOT); }

    public static DyeColor m_41053_(int id) { return id < 0 || id >= values().length ? WHITE : values()[id]; }

    @Nullable
    public static DyeColor m_41057_(String name, @Nullable DyeColor fallback) {
        for (DyeColor c : values()) if (c.m_41065_().equals(name)) return c;
        return fallback;
    }

    @Override
    public String toString() { return m_41065_(); }
}
