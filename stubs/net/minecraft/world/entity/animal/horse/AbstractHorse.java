// Stand-in for Minecraft 1.20.1 (the host): a horse-like animal (tame flag kept).
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/**
 * Nothing sets tame, so m_30614_ is always false here.
 */
public abstract class AbstractHorse extends Animal {
    private boolean tame;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    public boolean m_30614_() { return tame; }

}
