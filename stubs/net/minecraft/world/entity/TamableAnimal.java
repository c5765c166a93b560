// Stand-in for Minecraft 1.20.1 (the host): an Animal that can be tamed by an owner (owner and tame flag kept).
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/**
 * Nothing here sets the owner or tame flag, so they stay null and false.
 */
public abstract class TamableAnimal extends Animal implements OwnableEntity {
    @Nullable private UUID owner;
    private boolean tame;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean m_21824_() { return tame; }

    @Nullable
    @Override
    public UUID m_21805_() { return owner; }

}
