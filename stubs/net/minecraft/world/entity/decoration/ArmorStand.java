// Stand-in for Minecraft 1.20.1 (the host): an armour stand (equipment kept by LivingEntity).
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Rotations;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Keeps the game's default poses, but has no pose setters or synced pose data, and lacks the
 * game's own equipment lists.
 */
public class ArmorStand extends LivingEntity {
    private Rotations headPose = new Rotations(0.0F, 0.0F, 0.0F);
    private Rotations bodyPose = new Rotations(0.0F, 0.0F, 0.0F);
    private Rotations leftArmPose = new Rotations(-10.0F, 0.0F, -10.0F);
    private Rotations rightArmPose = new Rotations(-15.0F, 0.0F, 10.0F);
    private Rotations leftLegPose = new Rotations(-1.0F, 0.0F, -1.0F);
    private Rotations rightLegPose = new Rotations(1.0F, 0.0F, 1.0F);

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.f_20529_, level);
        m_6034_(x, y, z);
    }

    public Rotations m_31680_() { return headPose; }

    public Rotations m_31685_() { return bodyPose; }

    public Rotations m_31688_() { return leftArmPose; }

    public Rotations m_31689_() { return rightArmPose; }

    public Rotations m_31691_() { return leftLegPose; }

    public Rotations m_31694_() { return rightLegPose; }
}
