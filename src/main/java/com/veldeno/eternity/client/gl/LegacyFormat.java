/*
 * Describes which vertex attributes a legacy buffer carries, using four flags. The only instances
 * are the constants below, and canMerge compares them by reference rather than by flags.
 */
package com.veldeno.eternity.client.gl;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class LegacyFormat {

    public static final LegacyFormat
            POSITION = new LegacyFormat(false, false, false, false),
            POSITION_COLOR = new LegacyFormat(true, false, false, false),
            POSITION_TEX = new LegacyFormat(false, true, false, false),
            POSITION_NORMAL = new LegacyFormat(false, false, false, true),
            POSITION_TEX_COLOR = new LegacyFormat(true, true, false, false),
            POSITION_TEX_NORMAL = new LegacyFormat(false, true, false, true),
            POSITION_TEX_LMAP_COLOR = new LegacyFormat(true, true, true, false),
            POSITION_TEX_COLOR_NORMAL = new LegacyFormat(true, true, false, true);

    /**
     * The same object as POSITION_TEX_NORMAL, so buffers using either one may merge.
     */
    public static final LegacyFormat OLDMODEL_POSITION_TEX_NORMAL = POSITION_TEX_NORMAL;
    /**
     * These are fresh instances with the same flags as POSITION_TEX_LMAP_COLOR or
     * POSITION_TEX_COLOR_NORMAL. Because they are separate objects, buffers using them never merge
     * with buffers using those.
     */
    public static final LegacyFormat PARTICLE_POSITION_TEX_COLOR_LMAP = new LegacyFormat(true, true, true, false);
    public static final LegacyFormat BLOCK = new LegacyFormat(true, true, true, false);
    public static final LegacyFormat ITEM = new LegacyFormat(true, true, false, true);

    public final boolean hasColor, hasTex, hasLight, hasNormal;

    /**
     * The argument order is color, tex, light, normal, which differs from the order in the
     * constant names.
     */
    private LegacyFormat(boolean color, boolean tex, boolean light, boolean normal) {
        this.hasColor = color;
        this.hasTex = tex;
        this.hasLight = light;
        this.hasNormal = normal;
    }
}
