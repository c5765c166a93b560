// Stand-in for Minecraft 1.20.1 (the host): an explosion (Explosion); the stand-in's explosions only keep where and how strong they were, written from the mod's callers.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

public class Explosion {
    private final Level level;
    @Nullable private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final boolean fire;

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, boolean fire) {
        this.level = level; this.source = source; this.x = x; this.y = y; this.z = z; this.radius = radius; this.fire = fire;
    }
}
