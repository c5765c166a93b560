// Stand-in for Minecraft 1.20.1 (the host): the settings of a kind of dimension (DimensionType), kept as values, written from the mod's callers.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;
import net.minecraft.resources.ResourceLocation;

public record DimensionType(OptionalLong f_63854_, boolean f_223549_, boolean f_63856_, boolean f_63857_, boolean f_63858_,
        int minY, int height, int f_63865_, ResourceLocation f_63837_) {
    /** timeOfDay: the sun's angle for a day time (vanilla's curve, or the fixed time) */
    public float m_63904_(long dayTime) {
        double d = ((double) f_63854_.orElse(dayTime) / 24000.0D - 0.25D) % 1.0D;
        if (d < 0) d += 1;
        double e = 0.5D - Math.cos(d * Math.PI) / 2.0D;
        return (float) (d * 2.0D + e) / 3.0F;
    }
}
