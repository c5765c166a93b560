// Stand-in for Minecraft 1.20.1's LightTexture: packed light values; the lightmap itself does nothing.
package net.minecraft.client.renderer;

import net.minecraft.world.level.dimension.DimensionType;

public class LightTexture {
    public static final int FULL_BRIGHT = 15728880;

    /** pack */
    public static int m_109885_(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    /** block */
    public static int m_109883_(int packed) {
        return packed >> 4 & 0xFFFF;
    }

    /** sky */
    public static int m_109894_(int packed) {
        return packed >> 20 & 0xFFFF;
    }

    /** getBrightness: the light curve at the dimension's ambient light (the stand-in's dimension types keep none: 0) */
    public static float m_234316_(DimensionType type, int level) {
        float f = level / 15.0F;
        // The type is never read; Minecraft lerps this value toward 1 by the type's ambient light.
        return f / (4.0F - 3.0F * f);
    }

    /** turnOnLightLayer */
    public void m_109896_() {
    }
}
