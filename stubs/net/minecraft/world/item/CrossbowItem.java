// Stand-in for Minecraft 1.20.1 (the host): crossbow item (only its type is looked at).
package net.minecraft.world.item;

public class CrossbowItem extends Item {
    /**
     * Loads and shoots nothing, unlike the game's crossbow.
     */
    public CrossbowItem(Properties properties) { super(properties); }
}
