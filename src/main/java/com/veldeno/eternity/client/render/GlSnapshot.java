package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Captures the legacy fog, lighting, cull, texture, blend and alpha toggles, the cull face and the
 * lightmap coordinates, so they can be put back exactly as they were.
 */
@OnlyIn(Dist.CLIENT)
public final class GlSnapshot {

    /**
     * Only these toggles, the cull face and the lightmap coordinates are captured; depth, blend
     * function and shade model are reset to defaults rather than restored.
     */
    private final boolean fog, lighting, cull, texture, blend, alpha;
    private final int cullFace;
    private final float lightX, lightY;

    private GlSnapshot() {
        fog = LegacyGL.isFogEnabled();
        lighting = LegacyGL.isLightingEnabled();
        cull = LegacyGL.isCullEnabled();
        texture = LegacyGL.isTextureEnabled();
        blend = LegacyGL.isBlendEnabled();
        alpha = LegacyGL.isAlphaEnabled();
        cullFace = LegacyGL.getCullFace();
        // Read from the values LegacyGL last recorded.
        lightX = LegacyGL.lastBrightnessX;
        lightY = LegacyGL.lastBrightnessY;
    }

    /** Capture the current GL state. */
    public static GlSnapshot take() { return new GlSnapshot(); }

    /**
     * Restore what {@link #take} captured, and reset depth mask, blend function, shade model and
     * colour to their defaults.
     */
    public void restore() {
        set(fog, LegacyGL::enableFog, LegacyGL::disableFog);
        set(lighting, LegacyGL::enableLighting, LegacyGL::disableLighting);
        set(cull, LegacyGL::enableCull, LegacyGL::disableCull);
        set(texture, LegacyGL::enableTexture2D, LegacyGL::disableTexture2D);
        set(blend, LegacyGL::enableBlend, LegacyGL::disableBlend);
        set(alpha, LegacyGL::enableAlpha, LegacyGL::disableAlpha);

        // Any stored value other than these two restores BACK.
        LegacyGL.cullFace(cullFace == 1028 ? LegacyGL.CullFace.FRONT :
                cullFace == 1032 ? LegacyGL.CullFace.FRONT_AND_BACK : LegacyGL.CullFace.BACK);
        // These four are fixed defaults, not captured values.
        LegacyGL.depthMask(true);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.shadeModel(7424);
        LegacyGL.color(1F, 1F, 1F, 1F);

        // put the lightmap UV back where it was
        LegacyGL.setLightmapTextureCoords(33986, lightX, lightY);
    }

    /**
     * Always calls exactly one of the two, so a toggle that was already set is applied again.
     */
    private static void set(boolean on, Runnable enable, Runnable disable) {
        if (on) enable.run(); else disable.run();
    }
}
