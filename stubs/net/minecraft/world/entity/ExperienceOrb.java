// Stand-in for Minecraft 1.20.1 (the host): an experience orb (its value kept).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's orb, it saves only Value, not Age, Health or Count.
 */
public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.f_20570_, level);
        m_6034_(x, y, z);
        this.value = value;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) { this.value = tag.m_128451_("Value"); }

    @Override
    protected void m_7380_(CompoundTag tag) { tag.m_128405_("Value", value); }
}
