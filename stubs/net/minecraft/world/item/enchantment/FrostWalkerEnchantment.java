// Stand-in for Minecraft 1.20.1 (the host): frost walker: still water under a walker on the ground freezes.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public class FrostWalkerEnchantment extends Enchantment {
    public FrostWalkerEnchantment() { super(EnchantmentCategory.ARMOR); }

    // Still water one below the walker, within 2 + level blocks (16 at most) and with air above it, becomes frosted ice
    // (which doesn't melt in the stand-in, as it has no scheduled ticks).
    public static void m_45018_(LivingEntity walker, Level level, BlockPos pos, int enchantLevel) {
        if (!walker.m_20096_()) return;
        int r = Math.min(16, 2 + enchantLevel);
        for (BlockPos p : BlockPos.m_121940_(pos.m_7918_(-r, -1, -r), pos.m_7918_(r, -1, r))) {
            // Skips the game's checks that no entity blocks the spot and that no Forge place event
            // cancels it.
            if (Vec3.m_82512_(p).m_82557_(walker.m_20182_()) < r * r && level.m_46859_(p.m_7494_()) && level.m_8055_(p) == Blocks.f_49990_.m_49966_())
                level.m_46597_(p, Blocks.f_50449_.m_49966_());
        }
    }
}
