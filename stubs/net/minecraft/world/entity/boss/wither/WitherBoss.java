// Stand-in for Minecraft 1.20.1 (the host): the wither.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.monster.Monster;

public class WitherBoss extends Monster {
    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
    }

    // undead, as in Minecraft
    @Override public MobType m_6336_() { return MobType.f_21641_; }
}
