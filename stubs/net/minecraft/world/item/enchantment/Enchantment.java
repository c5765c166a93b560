// Stand-in for Minecraft 1.20.1 (the host): an enchantment (its category kept).
package net.minecraft.world.item.enchantment;

public abstract class Enchantment {
    public final EnchantmentCategory f_44672_;

    protected Enchantment(EnchantmentCategory category) { this.f_44672_ = category; }
}
