// Stand-in for Minecraft 1.20.1 (the host): enchantment lookups; stacks carry no enchantments in the stand-in, so bonuses are 0.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    public static float m_44833_(ItemStack stack, MobType type) { return 0.0F; }
}
