// Stand-in for Minecraft 1.20.1 (the host): bow item (only its type is looked at).
package net.minecraft.world.item;

public class BowItem extends Item {
    /**
     * Draws and shoots nothing, unlike the game's bow.
     */
    public BowItem(Properties properties) { super(properties); }
}
