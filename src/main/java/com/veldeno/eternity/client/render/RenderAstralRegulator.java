package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyRender;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.entity.EntityAstralRegulator;
import com.mojang.blaze3d.platform.GlStateManager;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL11;

/**
 * The world Astral Regulator: a spinning orb that swells with progress, plus a billboarded glow halo behind it drawn as
 * per-vertex colored triangle fans.
 */
@OnlyIn(Dist.CLIENT)
public class RenderAstralRegulator extends LegacyRender<EntityAstralRegulator> {

    public RenderAstralRegulator(EntityRendererProvider.Context manager) {
        super(manager);
        this.shadowSize = 0.0F;
    }

    @Override
    public void doRender(EntityAstralRegulator entity, double x, double y, double z, float entityYaw, float partialTicks) {
        float time = entity.f_19797_ + partialTicks;
        float progress = entity.getProgress();
        // Progress 0 gives swell 1.0, 0.5 gives 1.4, and 1 gives 1.8.
        float swell = 1.0F + progress * 0.8F;

        LegacyGL.pushMatrix();
        LegacyGL.translate(x, y + 0.3D, z);

        // The orb, spinning faster as progress grows, with a gentle pitch wobble
        LegacyGL.pushMatrix();
        // Spin is 2 degrees per tick at progress 0 and 12 at progress 1.
        LegacyGL.rotate(time * (2.0F + progress * 10.0F), 0.0F, 1.0F, 0.0F);
        LegacyGL.rotate(15.0F + Mth.m_14031_(time * 0.05F) * 10.0F, 1.0F, 0.0F, 0.0F);
        OrbRenderer.draw(0.5F * swell, time, progress);
        LegacyGL.popMatrix();

        // Halo: billboard face-on to the viewer, then draw it at the origin
        LegacyGL.rotate(-renderManager.playerViewY, 0.0F, 1.0F, 0.0F);
        LegacyGL.rotate(renderManager.playerViewX, 1.0F, 0.0F, 0.0F);

        LegacyGL.disableTexture2D();
        LegacyGL.disableLighting();
        LegacyGL.disableFog();
        LegacyGL.enableBlend();
        // Blending is additive, so the halos' draw order doesn't matter and the alpha-0 rim adds
        // nothing.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Depth writes are off so the translucent halo doesn't hide anything drawn after it. They
        // are restored further down.
        LegacyGL.depthMask(false);
        // Smooth shading interpolates the fan from its center color out to the transparent rim.
        // Flat shading would give each triangle a single color.
        LegacyGL.shadeModel(GL11.GL_SMOOTH);

        float flicker = 0.8F + 0.2F * Mth.m_14031_(time * 0.9F);
        halo(1.2F + progress * 7.0F, 0.85F, 0.95F, 1.0F, (0.35F + progress * 0.45F) * flicker); // outer bloom
        halo(0.6F + progress * 2.0F, 1.0F, 1.0F, 1.0F, (0.5F + progress * 0.5F) * flicker);    // white core

        // State is put back in reverse order, ending with the usual alpha blend function and
        // texturing on.
        LegacyGL.shadeModel(GL11.GL_FLAT);
        LegacyGL.depthMask(true);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.disableBlend();
        LegacyGL.enableFog();
        LegacyGL.enableLighting();
        LegacyGL.enableTexture2D();
        LegacyGL.popMatrix();
    }

    /** A circle that fades from the given color at the center to transparent at the rim, as a triangle fan in the XY plane. */
    private static void halo(float radius, float r, float g, float b, float alpha) {
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        buffer.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
        buffer.pos(0.0D, 0.0D, 0.0D).color(r, g, b, alpha).endVertex();
        final int segments = 32;
        // With <= the rim vertex at 2π repeats the first one, closing the fan: 1 center + 33 rim
        // vertices.
        for (int i = 0; i <= segments; i++) {
            double angle = (Math.PI * 2.0D) * i / segments;
            buffer.pos(Math.cos(angle) * radius, Math.sin(angle) * radius, 0.0D)
                .color(r * 0.6F, g * 0.4F, b, 0.0F).endVertex();
        }
        tessellator.draw();
    }

    @Override
    @Nullable
    protected ResourceLocation getEntityTexture(EntityAstralRegulator entity) {
        // No texture is needed here. The halo is drawn with texturing disabled.
        return null;
    }

}
