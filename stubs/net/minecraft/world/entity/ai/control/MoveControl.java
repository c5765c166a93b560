// Stand-in for Minecraft 1.20.1 (the host): a plain MoveControl: it keeps the wanted position and speed; each tick it was
// given one, it turns the mob toward it and sets its walking motion there (the mob's movement speed times the speed asked
// for), and the tick after the last it stops the walk. Off the ground under gravity or leaving it (thrown, jumping or falling)
// a walker keeps its motion, as the game's gives it next to no hold in the air.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Sets the mob's velocity directly and never jumps. The game's sets its forward speed for travel
 * to use, and jumps toward a higher wanted spot.
 */
public class MoveControl {
    protected final Mob mob;
    private double wantedX, wantedY, wantedZ, speedModifier;
    private boolean wanted;
    private boolean walking;

    public MoveControl(Mob mob) { this.mob = mob; }

    public void m_6849_(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.wanted = true;
    }

    public void m_8126_() {
        Vec3 motion = mob.m_20184_();
        if (!wanted) {
            if (walking) mob.m_20334_(0, climb(0, 0, motion.f_82480_), 0);
            this.walking = false;
            return;
        }
        this.wanted = false;
        if (adrift()) return;
        double dx = wantedX - mob.m_20185_(), dz = wantedZ - mob.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        double speed = speedModifier * mob.m_21133_(Attributes.f_22279_);
        if (distance >= 1.0E-4) {
            float yRot = (float) (Mth.m_14136_(dz, dx) * 180.0 / Math.PI) - 90.0F;
            mob.m_146922_(yRot);
            mob.m_5618_(yRot);
        }
        double across = distance < 1.0E-4 ? 0 : Math.min(distance, speed) / distance;
        mob.m_20334_(dx * across, climb(wantedY - mob.m_20186_(), speed, motion.f_82480_), dz * across);
        this.walking = true;
    }

    /** Whether the mob is off the ground under gravity or going up from it, where it can't steer. */
    protected boolean adrift() { return !mob.m_20068_() && (!mob.m_20096_() || mob.m_20184_().f_82480_ > 0); }

    /** The motion up or down toward a wanted height so far off: a walker's own (gravity's) is kept. */
    protected double climb(double dy, double speed, double motionY) { return motionY; }
}
