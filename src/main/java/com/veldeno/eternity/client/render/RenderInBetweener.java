/*
 * Renders the InBetweener entity as a textured biped whose drawing depends on its state and on the
 * static echo mode in ghost. When ghost is negative, doRender draws the normal model and then,
 * while ADRIFT, adds a camera-facing additive glow. applyRotations tumbles the ADRIFT body, lays
 * the FALLEN or ABSORBING body flat, and shrinks it while absorbing. renderModel overlays the
 * drained texture in proportion to getDrain(). The GemGlow layer adds pulsing discs at the head.
 * Every one of these extra passes turns off blending, depth or lighting state and sets it back
 * before returning, so later draws see the usual defaults.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyLayerRenderer;
import com.veldeno.eternity.client.gl.LegacyRenderLiving;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.entity.EntityInBetweener;
import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL11;

@OnlyIn(Dist.CLIENT)
public class RenderInBetweener extends LegacyRenderLiving<EntityInBetweener>
{
    private static final ResourceLocation SKIN = new ResourceLocation("eternity", "textures/entity/inbetweener.png");
    private static final ResourceLocation DRAINED = new ResourceLocation("eternity", "textures/entity/inbetweener_drained.png");

    /** Echo mode: negative renders normally, 0 draws an additive white echo, anything else a dark translucent one. */
    public static int ghost = -1;
    /**
     * Alpha of the echo silhouette in both echo modes.
     */
    public static float ghostAlpha = 0.5f;

    /**
     * Created on the first drawStanding call and reused afterwards. It is kept apart from the
     * renderer's own mainModel, so posing it does not touch entity rendering.
     */
    private static ModelInBetweener standing;

    public RenderInBetweener(EntityRendererProvider.Context manager)
    {
        super(manager, new ModelInBetweener(), 0.3f);
        this.addLayer(new GemGlow());
    }

    public static void drawStanding(float time)
    {
        // The arm angles are mirrored, with the left arm at the negated offset of the right, so
        // both arms swing out and in together from the same time value.
        if (standing == null) standing = new ModelInBetweener();

        LegacyGL.enableTexture2D();
        LegacyGL.color(1f, 1f, 1f, 1f);
        LegacyGL.bindTexture(SKIN);

        /* gentle idle breathing motion */
        standing.bipedRightArm.rotateAngleZ = 0.08f + Mth.m_14031_(time * 0.05f) * 0.03f;
        standing.bipedLeftArm.rotateAngleZ = -0.08f - Mth.m_14031_(time * 0.05f) * 0.03f;

        standing.bipedHead.render(1f);
        standing.bipedBody.render(1f);
        standing.bipedRightArm.render(1f);
        standing.bipedLeftArm.render(1f);
        standing.bipedRightLeg.render(1f);
        standing.bipedLeftLeg.render(1f);
    }

    @Override
    public void doRender(EntityInBetweener entity, double x, double y, double z, float entityYaw, float partialTicks)
    {
        // The entity is drawn first, so the glow is blended over the finished body rather than
        // hidden behind it.
        super.doRender(entity, x, y, z, entityYaw, partialTicks);
        if (entity.getState() == EntityInBetweener.State.ADRIFT && RenderInBetweener.ghost < 0)
        {
            // Here, time comes from f_19797_ plus the partial tick. With 0.7 + 0.3 *
            // Mth.m_14031_(time * 0.045), the pulse ranges from 0.4 to 1.0 whenever that call
            // returns values between -1 and 1.
            float time = entity.f_19797_ + partialTicks;
            float pulse = 0.7f + 0.3f * Mth.m_14031_(time * 0.045f);

            LegacyGL.pushMatrix();
            // Raises the glow centre 0.9 above the entity origin, the same pivot height
            // applyRotations uses for the tumble. The two rotations then turn the disc to face the
            // camera using playerViewY and playerViewX.
            LegacyGL.translate(x, y + 0.9, z);
            LegacyGL.rotate(-this.renderManager.playerViewY, 0f, 1f, 0f);
            LegacyGL.rotate(this.renderManager.playerViewX, 1f, 0f, 0f);

            LegacyGL.disableTexture2D();
            LegacyGL.disableLighting();
            LegacyGL.disableCull();
            LegacyGL.disableFog();
            LegacyGL.enableBlend();
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            // Depth writes are off, so this additive glow does not block anything drawn after it.
            // Fog is off, so the glow stays bright at a distance.
            LegacyGL.depthMask(false);
            LegacyGL.shadeModel(GL11.GL_SMOOTH);
            LegacyGL.setLightmapTextureCoords(33986, 240f, 240f);

            /* camera-facing glow whose outer halo grows with distance */
            double distance = Math.sqrt(x * x + y * y + z * z);
            float reach = (float) Mth.m_14008_(distance / 40.0, 1.0, 4.0);
            glow(1.8f * reach, 0.85f, 0.86f, 0.90f, 0.22f * pulse);    /* cool outer halo */
            glow(0.7f, 1f, 1f, 1f, 0.35f * pulse);        /* white core */

            // Puts back flat shading, depth writes, standard alpha blending, fog, culling,
            // lighting and texturing. The blend function is reset before blending is disabled so
            // that the next user of blending starts from normal alpha.
            LegacyGL.shadeModel(GL11.GL_FLAT);
            LegacyGL.depthMask(true);
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            LegacyGL.disableBlend();
            LegacyGL.enableFog();
            LegacyGL.enableCull();
            LegacyGL.enableLighting();
            LegacyGL.enableTexture2D();
            LegacyGL.popMatrix();
        }
    }

    /** Filled camera-facing glow disc, bright at the centre, transparent at the rim. */
    private static void glow(float radius, float r, float g, float b, float alpha)
    {
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        buffer.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
        buffer.pos(0, 0, 0).color(r, g, b, alpha).endVertex();
        for (int i = 0; i <= 24; i++)
        {
            double a = Math.PI * 2 * i / 24.0;
            buffer.pos(Math.cos(a) * radius, Math.sin(a) * radius, 0).color(r, g, b, 0f).endVertex();
        }
        tessellator.draw();
    }

    @Override
    protected ResourceLocation getEntityTexture(EntityInBetweener entity)
    {
        return SKIN;
    }

    @Override
    protected void applyRotations(EntityInBetweener entity, float ageInTicks, float rotationYaw, float partialTicks)
    {
        // Translating up by 0.9, rotating, then translating back makes the tumble pivot around a
        // point 0.9 above the feet. Returning early skips the default facing rotation in super.
        if (entity.getState() == EntityInBetweener.State.ADRIFT)
        {
            /* slow tumbling drift */
            LegacyGL.translate(0f, 0.9f, 0f);
            LegacyGL.rotate(ageInTicks * 0.15f, 0f, 1f, 0f);
            LegacyGL.rotate(70f + 18f * Mth.m_14031_(ageInTicks * 0.01f), 1f, 0f, 0f);
            LegacyGL.rotate(22f * Mth.m_14031_(ageInTicks * 0.0071f), 0f, 0f, 1f);
            LegacyGL.translate(0f, -0.9f, 0f);
            return;
        }

        boolean absorbing = entity.getState() == EntityInBetweener.State.ABSORBING;
        if (entity.getState() == EntityInBetweener.State.FALLEN || absorbing)
        {
            /* fallen or absorbed: laid flat on its back */
            float t = absorbing ? 1f : Mth.m_14036_((entity.clientStateTicks + partialTicks) / 12f, 0f, 1f);
            t *= t; // ease-in
            if (absorbing)
            {
                /* shrink to nothing over the absorption */
                float p = Mth.m_14036_((entity.clientStateTicks + partialTicks) / 100f, 0f, 1f);
                // Here, s = 1 - p². At 50 ticks, p is 0.5 and s is 0.75. When p reaches 1, s is 0
                // and the body has vanished. The scale comes before the rotations, so the
                // shrinking happens around the entity origin.
                float s = 1f - p * p;
                LegacyGL.scale(s, s, s);
            }
            LegacyGL.rotate(180f - rotationYaw, 0f, 1f, 0f);
            /* lift the body while tipping it over */
            LegacyGL.translate(0f, 0.13f * t, 0f);
            LegacyGL.rotate(90f * t, 1f, 0f, 0f);
            return;
        }
        super.applyRotations(entity, ageInTicks, rotationYaw, partialTicks);
    }

    @Override
    protected void renderModel(EntityInBetweener entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, float scaleFactor)
    {
        // Echo mode returns before the normal draw, so the textured model and the drained overlay
        // are both skipped.
        if (RenderInBetweener.ghost >= 0)
        {
            /* echo mode: untextured silhouette only */
            this.echo(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scaleFactor);
            return;
        }

        super.renderModel(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scaleFactor);

        /* blend the drained texture over the model by the drain amount */
        float drain = entity.getDrain();
        // When drain is at 0.01 or below, the second pass is skipped completely.
        if (drain > 0.01f && !entity.m_20145_())
        {
            this.bindTexture(DRAINED);
            LegacyGL.enableBlend();
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            // The second pass redraws the same geometry at the same depth, so LEQUAL lets it pass
            // the depth test where LESS would reject it. Its alpha is drain, so a drain of 0.5
            // shows the drained texture at half strength over the normal skin.
            LegacyGL.depthFunc(GL11.GL_LEQUAL);
            LegacyGL.color(1f, 1f, 1f, drain);
            this.mainModel.render(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scaleFactor);
            // Resets the colour to opaque white, so the drain alpha does not tint the draws that
            // follow.
            LegacyGL.color(1f, 1f, 1f, 1f);
            LegacyGL.disableBlend();
        }
    }

    private void echo(EntityInBetweener entity, float limbSwing, float limbSwingAmount,
                      float ageInTicks, float netHeadYaw, float headPitch, float scale)
    {
        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.disableLighting();
        LegacyGL.depthMask(false);
        // A ghost of 0 adds white light with additive blending. Any positive value darkens what is
        // behind the model with standard alpha blending. In both cases texturing, lighting and
        // depth writes are off, so only a flat silhouette shows.
        if (RenderInBetweener.ghost == 0)
        {
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            LegacyGL.color(1f, 1f, 1f, RenderInBetweener.ghostAlpha);
        }
        else
        {
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            LegacyGL.color(0f, 0f, 0f, RenderInBetweener.ghostAlpha);
        }
        this.mainModel.render(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale);
        LegacyGL.color(1f, 1f, 1f, 1f);
        LegacyGL.depthMask(true);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.disableBlend();
        LegacyGL.enableLighting();
        LegacyGL.enableTexture2D();
    }

    /**
     * Adds two additive, pulsing discs fixed to the model's head for entities with a gem. It does
     * nothing in echo mode.
     */
    private class GemGlow implements LegacyLayerRenderer<EntityInBetweener>
    {
        @Override
        public void doRenderLayer(EntityInBetweener entity, float limbSwing, float limbSwingAmount,
                                  float partialTicks, float ageInTicks, float netHeadYaw, float headPitch, float scale)
        {
            if (!entity.hasGem() || RenderInBetweener.ghost >= 0) return;

            float pulse = 0.75f + 0.25f * Mth.m_14031_(ageInTicks * 0.15f);
            LegacyGL.pushMatrix();
            ((ModelInBetweener) RenderInBetweener.this.mainModel).bipedHead.postRender(scale);
            LegacyGL.translate(0f, -6f * scale, -5.2f * scale);

            LegacyGL.disableTexture2D();
            LegacyGL.disableLighting();
            LegacyGL.disableCull();
            LegacyGL.enableBlend();
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            LegacyGL.depthMask(false);
            LegacyGL.shadeModel(GL11.GL_SMOOTH);
            LegacyGL.setLightmapTextureCoords(33986, 240f, 240f);

            // Draws a small, bright, pale core first and then a wider, dimmer orange halo. Both
            // alphas follow the same pulse, which is 0.5 to 1.0 when Mth.m_14031_ returns values
            // between -1 and 1.
            disc(0.10f, 1f, 0.85f, 0.55f, 0.9f * pulse);
            disc(0.32f, 1f, 0.5f, 0.1f, 0.45f * pulse);

            LegacyGL.shadeModel(GL11.GL_FLAT);
            LegacyGL.depthMask(true);
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            LegacyGL.disableBlend();
            LegacyGL.enableCull();
            LegacyGL.enableLighting();
            LegacyGL.enableTexture2D();
            LegacyGL.popMatrix();
        }

        /**
         * Uses the same fan as glow but with 16 segments, giving 17 rim vertices. That is enough
         * for the smaller radii drawn here.
         */
        private void disc(float radius, float r, float g, float b, float alpha)
        {
            LegacyTessellator tessellator = LegacyTessellator.getInstance();
            LegacyBuffer buffer = tessellator.getBuffer();
            buffer.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
            buffer.pos(0, 0, 0).color(r, g, b, alpha).endVertex();
            for (int i = 0; i <= 16; i++)
            {
                double a = Math.PI * 2 * i / 16.0;
                buffer.pos(Math.cos(a) * radius, Math.sin(a) * radius, 0).color(r, g, b, 0f).endVertex();
            }
            tessellator.draw();
        }

        @Override
        public boolean shouldCombineTextures()
        {
            // Returns false, so this layer is not combined with the entity's textures.
            return false;
        }
    }
}
