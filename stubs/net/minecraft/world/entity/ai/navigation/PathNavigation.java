// Stand-in for Minecraft 1.20.1 (the host): a plain PathNavigation: it keeps the target it is asked to move to and each tick
// steers the mob straight toward it with its move control (no path finding), until the mob arrives.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * m_26519_ always returns true, and m_26570_ gives the target point rather than a Path. The game's
 * can fail to find a path and then returns false.
 */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    // Where the mob is going, in place of the game's path (Path belongs to the level stand-in); null when done.
    @Nullable private Vec3 target;
    private double speed;
    private boolean canFloat;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** Asked to move to a point: the mob goes straight there, so there always is a way. */
    public boolean m_26519_(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speed = speed;
        return true;
    }

    /** To where the entity stands now, as the game's path to it is made once. */
    public boolean m_5624_(Entity target, double speed) { return m_26519_(target.m_20185_(), target.m_20186_(), target.m_20189_(), speed); }

    @Nullable
    public Object m_26570_() { return target; }

    public boolean m_26571_() { return target == null; }

    public void m_26573_() { this.target = null; }

    public void m_7008_(boolean canFloat) { this.canFloat = canFloat; }

    // Each tick: within the game's reach of its waypoint the mob has arrived; else its move control is sent on toward it.
    public void m_7638_() {
        if (target == null) return;
        double reach = mob.m_20205_() > 0.75F ? mob.m_20205_() / 2.0 : 0.75 - mob.m_20205_() / 2.0;
        double dx = target.f_82479_ - mob.m_20185_(), dz = target.f_82481_ - mob.m_20189_();
        if (dx * dx + dz * dz < reach * reach && Math.abs(target.f_82480_ - mob.m_20186_()) < 1.0) {
            this.target = null;
            return;
        }
        mob.m_21566_().m_6849_(target.f_82479_, target.f_82480_, target.f_82481_, speed);
    }
}
