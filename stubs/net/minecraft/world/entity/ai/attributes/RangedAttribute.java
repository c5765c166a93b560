// Stand-in for Minecraft 1.20.1 (the host): an Attribute whose values are clamped between a minimum and a maximum.
package net.minecraft.world.entity.ai.attributes;

/**
 * Unlike the game's constructor, this one doesn't reject a minimum above the maximum or a default
 * outside them.
 */
public class RangedAttribute extends Attribute {
    private final double f_22308_; // the minimum
    private final double f_22309_; // the maximum (the mod raises it by reflection under this name)

    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) {
        super(descriptionId, defaultValue);
        this.f_22308_ = min;
        this.f_22309_ = max;
    }

    public double m_147362_() { return f_22309_; }

    @Override
    public double m_6740_(double value) { return Double.isNaN(value) ? f_22308_ : Math.max(f_22308_, Math.min(f_22309_, value)); }
}
