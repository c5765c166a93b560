// Stand-in for Minecraft 1.20.1 (the host): item rarities.
package net.minecraft.world.item;

/**
 * Carries no text colour, unlike the game's rarities, which each hold one.
 */
public enum Rarity {
    COMMON, UNCOMMON, RARE, EPIC
}
