/*
 * Defines the Destroyer's paint schemes as enum constants. Each one carries a save key, a display
 * title and description, a four-colour swatch, a glow flag and a bill of ArmorUpgrade.Cost lines
 * built with the same ore and item factories the upgrades use. bit() turns a skin into one flag of
 * an int set, and of() maps a stored index back to a skin. Declaration order matters, because both
 * the bits and the indices come from ordinal().
 */
package com.veldeno.eternity.entity;

import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/**
 * The Destroyer's paint schemes. Every skin but the default is bought with materials.
 */
public enum ArmorSkin {

    /**
     * GUNMETAL passes no costs, so its costs array is empty. ArmorUpgrade.affordable then returns
     * true and pay takes nothing, which is what makes this the free default.
     */
    GUNMETAL("gunmetal", "Uru Gunmetal", "The Destroyer as Odin's smiths made it: dark banded Uru.",
            new int[] { 0x121317, 0x2B2E35, 0x666C76, 0xA8AEB7 }, false),

    GOLD("gold", "Asgardian Gold", "Gilded like the palace itself, every band catching the light.",
            new int[] { 0x4A3010, 0x9A6C24, 0xE8BC58, 0xFFF0B0 }, false,
            ArmorUpgrade.ore("blockGold", 2), ArmorUpgrade.ore("dyeYellow", 8)),

    BURNISHED("burnished", "Burnished Steel", "Polished bright and pale, the dark ground out of every band.",
            new int[] { 0x3D4149, 0x767C86, 0xC4C9D0, 0xF0F3F6 }, false,
            ArmorUpgrade.ore("ingotIron", 24), ArmorUpgrade.ore("dyeWhite", 8), ArmorUpgrade.ore("dyeLightGray", 8)),

    ROYAL("royal", "Royal Guard", "Deep Asgardian blue, its bands, crown and spikes picked out in gold.",
            new int[] { 0x0A1230, 0x26397E, 0xC49434, 0xFFF0B0 }, false,
            ArmorUpgrade.ore("ingotGold", 12), ArmorUpgrade.ore("dyeBlue", 12), ArmorUpgrade.ore("dyeCyan", 4)),

    FROST("frost", "Jotunheim Frost", "Rimed in the ice of the Frost Giants, pale blue to white.",
            new int[] { 0x2C4058, 0x5F8298, 0xB4D0DE, 0xEAF6FC }, false,
            ArmorUpgrade.item(Blocks.f_50354_, 8), ArmorUpgrade.ore("dyeLightBlue", 8), ArmorUpgrade.ore("dyeWhite", 8)),

    /**
     * MUSPEL and CELESTIAL are the only skins with glows set to true.
     */
    MUSPEL("muspel", "Muspelheim", "Burnt black, split with molten cracks that glow with its furnace.",
            new int[] { 0x0B0807, 0x241A15, 0xA8380C, 0xFFA040 }, true,
            ArmorUpgrade.item(Blocks.f_50450_, 8), ArmorUpgrade.ore("dyeBlack", 8), ArmorUpgrade.ore("dyeRed", 4),
            ArmorUpgrade.item(Items.f_42593_, 8)),

    BIFROST("bifrost", "Bifrost", "Every band painted in the colours of the Rainbow Bridge.",
            new int[] { 0xE04040, 0xF0C040, 0x40C070, 0x6060F0 }, false,
            ArmorUpgrade.ore("dyeRed", 4), ArmorUpgrade.ore("dyeOrange", 4), ArmorUpgrade.ore("dyeYellow", 4),
            ArmorUpgrade.ore("dyeLime", 4), ArmorUpgrade.ore("dyeLightBlue", 4), ArmorUpgrade.ore("dyePurple", 4),
            ArmorUpgrade.ore("dustGlowstone", 8)),

    CELESTIAL("celestial", "Celestial", "The violet of the space between the realms, scattered with golden stars.",
            new int[] { 0x140B22, 0x3C2160, 0x8058B0, 0xFFE39A }, true,
            ArmorUpgrade.ore("dyePurple", 12), ArmorUpgrade.ore("dyeBlack", 8), ArmorUpgrade.ore("nuggetGold", 16),
            ArmorUpgrade.item(Items.f_42584_, 4)),

    WARPAINT("warpaint", "Warpaint", "Its dark Uru daubed with crimson war-stripes, chipped where it has fought.",
            new int[] { 0x121317, 0x41454E, 0x961C18, 0xE05040 }, false,
            ArmorUpgrade.ore("dyeRed", 12), ArmorUpgrade.ore("dyeBlack", 6), ArmorUpgrade.item(Items.f_42500_, 4));

    public final String key, title, description;
    /** Colour ramp, darkest to brightest. */
    public final int[] swatch;
    /** Whether the skin glows. */
    public final boolean glows;
    public final ArmorUpgrade.Cost[] costs;

    /**
     * The swatch array is kept as passed, four colours ordered darkest to brightest. costs is the
     * varargs array, empty when no costs are given.
     */
    ArmorSkin(String key, String title, String description, int[] swatch, boolean glows, ArmorUpgrade.Cost... costs) {
        this.key = key;
        this.title = title;
        this.description = description;
        this.swatch = swatch;
        this.glows = glows;
        this.costs = costs;
    }

    /** This skin's bit in a set of skins. */
    public int bit() {
        // Bits follow declaration order: GUNMETAL is 1 and WARPAINT (ordinal 8) is 256. A set of
        // skins fits in one int, but inserting or reordering constants changes which skin each
        // stored bit means.
        return 1 << ordinal();
    }

    public static ArmorSkin of(int index) {
        ArmorSkin[] all = values();
        // Any index outside 0 to 8, such as -1 or 9, yields GUNMETAL instead of throwing, so a bad
        // stored index falls back to the default skin.
        return index >= 0 && index < all.length ? all[index] : GUNMETAL;
    }
}
