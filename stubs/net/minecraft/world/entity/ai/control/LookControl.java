// Stand-in for Minecraft 1.20.1 (the host): a plain LookControl: it keeps where the mob wants to look; turning does nothing.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * Aims at the eye height of any entity. The game aims mid-box for non-living ones.
 */
public class LookControl {
    protected final Mob mob;
    private double wantedX, wantedY, wantedZ;
    private float yMaxRotSpeed, xMaxRotAngle;

    public LookControl(Mob mob) { this.mob = mob; }

    public void m_24960_(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        this.wantedX = entity.m_20185_();
        this.wantedY = entity.m_20188_();
        this.wantedZ = entity.m_20189_();
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
    }
}
