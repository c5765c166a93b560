// Stand-in for Minecraft 1.20.1 (the host): a zombie, which goes for its target with a plain melee attack.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() {
        // The game uses ZombieAttackGoal plus wander and targeting goals here.
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0, false));
    }

    // undead, as in Minecraft
    @Override public MobType m_6336_() { return MobType.f_21641_; }
}
