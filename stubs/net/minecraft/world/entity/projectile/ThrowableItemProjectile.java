// Stand-in for Minecraft 1.20.1 (the host): a thrown projectile that shows an item (its item kept).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class ThrowableItemProjectile extends Projectile {
    private ItemStack item = ItemStack.f_41583_;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    /**
     * Always empty here; the game falls back to the default item.
     */
    public ItemStack m_7846_() { return item; }

    @Override
    protected void m_8097_() {
    }
}
