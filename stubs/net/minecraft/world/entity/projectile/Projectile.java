// Stand-in for Minecraft 1.20.1 (the host): a projectile (its owner kept).
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    @Nullable private UUID ownerUUID;
    @Nullable private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void m_5602_(@Nullable Entity owner) {
        this.cachedOwner = owner;
        this.ownerUUID = owner == null ? null : owner.m_20148_();
    }

    /**
     * Only the cached owner comes back, so after loading it is null even with a saved Owner; the
     * game looks the UUID up on the server.
     */
    @Nullable
    public Entity m_19749_() { return cachedOwner; }

    /** Launches along the shooter's rotation at the velocity (inaccuracy is ignored), adding the shooter's motion. */
    public void m_37251_(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        float rad = (float) Math.PI / 180F;
        double dx = -Math.sin(yRot * rad) * Math.cos(xRot * rad);
        double dy = -Math.sin((xRot + roll) * rad);
        double dz = Math.cos(yRot * rad) * Math.cos(xRot * rad);
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        Vec3 motion = shooter.m_20184_();
        m_20334_(dx / length * velocity + motion.f_82479_, dy / length * velocity + (shooter.m_20096_() ? 0.0 : motion.f_82480_),
                dz / length * velocity + motion.f_82481_);
        m_146922_(yRot);
        m_146926_(xRot);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) this.ownerUUID = tag.m_128342_("Owner");
    }
}
