// Stand-in for Minecraft 1.20.1 (the host): a pillager.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Pillager extends Monster {
    private boolean chargingCrossbow;

    public Pillager(EntityType<? extends Pillager> type, Level level) {
        super(type, level);
    }

    /**
     * A plain field here, unlike the game, which writes synced entity data.
     */
    public void m_6136_(boolean charging) { this.chargingCrossbow = charging; }
}
