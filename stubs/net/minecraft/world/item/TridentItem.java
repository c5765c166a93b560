// Stand-in for Minecraft 1.20.1 (the host): trident item (only its type is looked at).
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Properties properties) { super(properties); }
}
