// Stand-in for Minecraft 1.20.1 (the host): the vanilla goal of flying about at random: now and then the mob sets off for a
// spot up to 8 blocks away (3 up or down) and goes on until its navigation is done.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;

/**
 * The spot is taken without looking at the blocks there, unlike the game's search.
 */
public class WaterAvoidingRandomFlyingGoal extends Goal {
    private final PathfinderMob mob;
    private final double speedModifier;

    public WaterAvoidingRandomFlyingGoal(PathfinderMob mob, double speed) {
        this.mob = mob;
        this.speedModifier = speed;
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() { return !mob.m_20160_() && mob.m_217043_().m_188503_(120) == 0; }

    @Override
    public boolean m_8045_() { return !mob.m_21573_().m_26571_() && !mob.m_20160_(); }

    @Override
    public void m_8056_() {
        RandomSource random = mob.m_217043_();
        mob.m_21573_().m_26519_(mob.m_20185_() + random.m_188503_(17) - 8, mob.m_20186_() + random.m_188503_(7) - 3,
                mob.m_20189_() + random.m_188503_(17) - 8, speedModifier);
    }
}
