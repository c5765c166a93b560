// Stand-in for Minecraft 1.20.1 (the host): frost walker: freezing water under a walker does nothing (no fluids in the stand-in).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class FrostWalkerEnchantment extends Enchantment {
    public FrostWalkerEnchantment() { super(EnchantmentCategory.ARMOR); }

    public static void m_45018_(LivingEntity walker, Level level, BlockPos pos, int enchantLevel) {
    }
}
