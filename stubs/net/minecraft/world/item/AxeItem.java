// Stand-in for Minecraft 1.20.1 (the host): axe item (only its type is looked at).
package net.minecraft.world.item;

public class AxeItem extends Item {
    /**
     * No tier, attack damage or log stripping, unlike the game's AxeItem.
     */
    public AxeItem(Properties properties) { super(properties); }
}
