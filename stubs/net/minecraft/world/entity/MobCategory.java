// Stand-in for Minecraft 1.20.1 (the host): a plain type written from the mod's callers, not the real one.
package net.minecraft.world.entity;

/**
 * Lacks the game's water, axolotl and underground categories.
 */
public enum MobCategory {
    MONSTER, CREATURE, AMBIENT, MISC
}
