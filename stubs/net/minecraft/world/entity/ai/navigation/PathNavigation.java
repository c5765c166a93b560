// Stand-in for Minecraft 1.20.1 (the host): a plain PathNavigation: it keeps the target it is asked to move to; path finding does nothing.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    // The path being followed; path finding does nothing, so there never is one (Path belongs to the level stand-in).
    @Nullable private Object path;
    private boolean canFloat;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** Asked to move to a point; with no path finding there is no path, so this gives false. */
    public boolean m_26519_(double x, double y, double z, double speed) { return false; }

    public boolean m_5624_(Entity target, double speed) { return false; }

    @Nullable
    public Object m_26570_() { return path; }

    public boolean m_26571_() { return path == null; }

    public void m_26573_() { this.path = null; }

    public void m_7008_(boolean canFloat) { this.canFloat = canFloat; }
}
