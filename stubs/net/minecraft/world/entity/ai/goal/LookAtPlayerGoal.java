// Stand-in for Minecraft 1.20.1 (the host): the vanilla goal of looking at a nearby entity of a class (it holds the look; turning does nothing).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Runs whenever the mob has no target. The game needs a chance roll and an entity in range.
 */
public class LookAtPlayerGoal extends Goal {
    private final Mob mob;
    private final Class<? extends LivingEntity> lookAtType;
    private final float lookDistance;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAt, float distance) {
        this.mob = mob;
        this.lookAtType = lookAt;
        this.lookDistance = distance;
        m_7021_(EnumSet.of(Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() { return mob.m_5448_() == null; }
}
