// Stand-in for Minecraft 1.20.1 (the host): the mob types (undefined, undead, ...).
package net.minecraft.world.entity;

/**
 * Holds two of the game's five mob types.
 */
public class MobType {
    public static final MobType f_21640_ = new MobType();
    public static final MobType f_21641_ = new MobType();
}
