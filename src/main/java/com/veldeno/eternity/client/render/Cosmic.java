/*
 * Fills whatever geometry the caller draws with a layered starfield by running that same geometry
 * several times under different GL state. The first, optional pass is a dark untextured backdrop.
 * Each later pass uses additive blending and a screen-space texture matrix that scrolls with
 * wall-clock time. geometry.run is called more than once, so it must leave the colour, texture and
 * blend state set here untouched. The snapshot taken on entry is restored at the end.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * The cosmic fill: whatever geometry the caller draws is filled with a drifting, layered
 * starfield projected from the screen, in the manner of the end portal. The geometry runs once
 * for the dark base and once per layer, so it must draw plain positions and set no colour.
 */
@OnlyIn(Dist.CLIENT)
public final class Cosmic {

    private static final ResourceLocation NEBULA = new ResourceLocation("textures/environment/end_sky.png");
    private static final ResourceLocation STARS = new ResourceLocation("textures/entity/end_portal.png");

    private Cosmic() {
    }

    /**
     * @param geometry draws the surface to fill
     * @param layers   how many star layers, each deeper, slower and dimmer than the last
     * @param base     opacity of the near-black backdrop drawn first; 0 lays the stars over what
     *                 is already drawn there
     * @param bright   brightness of the nebula and stars together
     * @param r        tint of the nebula and stars
     * @param solid    whether the backdrop writes depth, so the surface hides what lies behind it
     */
    public static void draw(Runnable geometry, int layers, float base, float bright, float r, float g, float b,
                            boolean solid) {
        GlSnapshot before = GlSnapshot.take();
        LegacyGL.disableLighting();
        LegacyGL.disableFog();
        LegacyGL.disableAlpha();
        LegacyGL.enableBlend();
        LegacyGL.setLightmapTextureCoords(33986, 240.0F, 240.0F);

        if (base > 0.0F) {
            LegacyGL.disableTexture2D();
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            // With solid false the backdrop writes no depth, so geometry drawn later behind the
            // surface still shows.
            LegacyGL.depthMask(solid);
            // The backdrop is the tint cut to a few percent, so r, g and b of 1 give (0.02, 0.015,
            // 0.04); a base above 1 is clamped to opaque.
            LegacyGL.color(0.02F * r, 0.015F * g, 0.04F * b, Math.min(1.0F, base));
            geometry.run();
        }

        // The layers add light on top and never write depth.
        LegacyGL.depthMask(false);
        LegacyGL.enableTexture2D();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        // The clock is wrapped at one hour before it becomes seconds, so the drift jumps back once
        // an hour and time stays small enough for float precision.
        float time = Util.m_137550_() % 3_600_000L / 1000.0F;
        float aspect = aspect();
        // layers includes the nebula: 1 draws the nebula alone, and 4 draws it plus three star
        // sheets.
        int count = Math.max(1, layers);

        for (int i = 0; i < count; i++) {
            // Layer 0 is the nebula; the others are star sheets, each turned, scaled and moving at
            // its own rate, so they slide against each other like depth.
            float depth = (float) (i + 1);
            // For depth 1 this scrolls (2 + 1/1.5) × 0.0125, about 0.033 texture units a second,
            // and scales by (4.5 − 0.25) × 0.5 = 2.125; the x scale by aspect cancels the window's
            // stretch.
            Matrix4f texture = new Matrix4f()
                    .translate(17.0F / depth, (2.0F + depth / 1.5F) * time * 0.0125F, 0.0F)
                    .rotateZ((float) Math.toRadians((depth * depth * 4321.0F + depth * 9.0F) * 2.0F))
                    .scale((4.5F - depth / 4.0F) * 0.5F)
                    .scale(aspect, 1.0F, 1.0F);
            LegacyGL.enableScreenTexture(texture);
            LegacyGL.bindTexture(i == 0 ? NEBULA : STARS);

            float shade;
            float alpha;

            if (i == 0) {
                shade = 1.0F;
                alpha = Math.min(1.0F, 0.3F * bright);
            } else {
                // Nearer layers are brighter; the sum over the layers stays near bright.
                shade = 1.0F - 0.5F * (i - 1) / count;
                // With count 4 and bright 1, the three sheets get alpha 0.5, 0.4375 and 0.375.
                alpha = Math.min(1.0F, bright * 2.0F / count * shade);
            }

            // Every third sheet leans toward white, so the stars are not all one hue.
            float white = i > 0 && i % 3 == 0 ? 0.45F : 0.0F;
            LegacyGL.color(r + (1.0F - r) * white, g + (1.0F - g) * white, b + (1.0F - b) * white, alpha);
            geometry.run();
        }

        LegacyGL.disableScreenTexture();
        before.restore();
    }

    /** Width over height of the window, so the stars stay round. */
    private static float aspect() {
        int width = Minecraft.m_91087_().m_91268_().m_85445_();
        int height = Minecraft.m_91087_().m_91268_().m_85446_();
        // A height of 0 falls back to 1 instead of dividing by zero.
        return height > 0 ? (float) width / height : 1.0F;
    }
}
