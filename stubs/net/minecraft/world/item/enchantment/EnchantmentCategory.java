// Stand-in for Minecraft 1.20.1 (the host): the kinds of item an enchantment applies to.
package net.minecraft.world.item.enchantment;

/**
 * Four of the game's categories, with no test of which items each fits.
 */
public enum EnchantmentCategory {
    ARMOR, WEAPON, DIGGER, BOW
}
