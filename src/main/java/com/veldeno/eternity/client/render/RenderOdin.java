/*
 * Renders the Odin entity as an enlarged living model and then adds extra passes on top of it.
 * First comes a full-bright glow texture whose opacity follows a pose-based power value. When that
 * power is above 0.3, two slightly larger tinted copies are also drawn with front faces culled.
 * doRender stores the partial tick in a field so that renderModel can compute power. A layer
 * attaches the gauntlet item to the model's left hand.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyLayerRenderer;
import com.veldeno.eternity.client.gl.LegacyRenderHelper;
import com.veldeno.eternity.client.gl.LegacyRenderLiving;
import com.veldeno.eternity.entity.EntityOdin;
import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class RenderOdin extends LegacyRenderLiving<EntityOdin>
{
    private static final ResourceLocation SKIN = new ResourceLocation("eternity", "textures/entity/odin.png");
    private static final ResourceLocation GLOW = new ResourceLocation("eternity", "textures/entity/odin_glow.png");
    private static final float[] GOLD = {1.0F, 0.82F, 0.4F};
    private static final float[] PALE = {1.0F, 0.96F, 0.8F};
    /**
     * Written by doRender before the superclass render runs, so renderModel can read it even
     * though it gets no partial-tick parameter.
     */
    private float partial;

    public RenderOdin(EntityRendererProvider.Context manager)
    {
        super(manager, new ModelOdin(), 1.3F);
        this.addLayer(new Carried());
    }

    @Override
    protected ResourceLocation getEntityTexture(EntityOdin entity)
    {
        return SKIN;
    }

    private ModelOdin model()
    {
        return (ModelOdin) this.mainModel;
    }

    @Override
    protected void preRenderCallback(EntityOdin entity, float partialTicks)
    {
        LegacyGL.scale(1.15F, 1.15F, 1.15F);
    }

    @Override
    protected void applyRotations(EntityOdin entity, float ageInTicks, float rotationYaw, float partialTicks)
    {
        LegacyGL.rotate(180.0F - rotationYaw, 0.0F, 1.0F, 0.0F);
    }

    @Override
    public void doRender(EntityOdin entity, double x, double y, double z, float entityYaw, float partialTicks)
    {
        this.partial = partialTicks;
        super.doRender(entity, x, y, z, entityYaw, partialTicks);
    }

    @Override
    protected boolean canRenderName(EntityOdin entity)
    {
        return false;
    }

    /** How bright Odin glows, depending on the pose he is in. */
    private static float power(EntityOdin entity, float pt)
    {
        // Pose-relative time is the entity's pose tick count plus the partial tick, so the ramps
        // move smoothly between ticks.
        float t = entity.clientPoseTicks + pt;
        switch (entity.pose())
        {
        case CALL:
            return 0.35F + 0.65F * Mth.m_14036_(t / 26.0F, 0.0F, 1.0F);
        case SLAM:
            // SLAM holds at 1.0 for 9 ticks, jumps to 1.4 and then decays back toward 1.0; at t =
            // 13 it is 1 + 0.4 × e^-1 ≈ 1.15.
            return t < 9.0F ? 1.0F : 1.0F + 0.4F * (float) Math.exp(-(t - 9.0F) * 0.25F);
        case DESCEND:
        case REAR:
            return 0.45F;
        case CHARGE:
            return 0.35F;
        default:
            return 0.12F;
        }
    }

    @Override
    protected void renderModel(EntityOdin entity, float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch, float scaleFactor)
    {
        super.renderModel(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scaleFactor);
        if (entity.m_20145_()) return;

        // Restored at the end of the method; the early return above comes before any state change.
        GlSnapshot before = GlSnapshot.take();
        LegacyGL.enableBlend();
        LegacyGL.depthFunc(515);
        LegacyGL.disableLighting();
        LegacyGL.depthMask(false);

        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.setLightmapTextureCoords(33986, 240.0F, 240.0F);
        this.bindTexture(GLOW);
        float power = power(entity, this.partial);
        // Glow opacity is 0.75 + 0.4 × power, capped at 1: idle power 0.12 gives about 0.80, and
        // any power of 0.625 or more gives full opacity.
        LegacyGL.color(1.0F, 1.0F, 1.0F, Math.min(1.0F, 0.75F + 0.4F * power));
        this.model().renderPose(scaleFactor);

        // Culling front faces leaves only the back faces of each enlarged copy, so it shows around
        // the model's outline.
        if (power > 0.3F)
        {
            this.bindTexture(SKIN);
            LegacyGL.enableCull();
            LegacyGL.cullFace(LegacyGL.CullFace.FRONT);
            // Power 1.0 gives 0.78, so the inner shell's alpha is about 0.25; the SLAM peak of 1.4
            // gives 1.22, which the colour call caps at 1.2.
            float aura = (power - 0.3F) / 0.9F;
            float[] alphas = {0.32F, 0.16F};
            float[][] colours = {PALE, GOLD};
            for (int i = 0; i < alphas.length; i++)
            {
                // Scale is about 1.035 for the inner shell and 1.085 for the outer, each wobbling
                // ±0.01 out of phase; the translates around scale make it grow about a point 0.4
                // units up.
                float s = 1.035F + i * 0.05F + 0.01F * Mth.m_14031_(ageInTicks * 0.6F + i * 2.0F);
                LegacyGL.pushMatrix();
                LegacyGL.translate(0.0F, 0.4F, 0.0F);
                LegacyGL.scale(s, s, s);
                LegacyGL.translate(0.0F, -0.4F, 0.0F);
                LegacyGL.color(colours[i][0], colours[i][1], colours[i][2], alphas[i] * Math.min(1.2F, aura));
                this.model().renderPose(scaleFactor);
                LegacyGL.popMatrix();
            }
        }
        before.restore();
    }

    /** Renders the gauntlet in Odin's left hand. */
    private class Carried implements LegacyLayerRenderer<EntityOdin>
    {
        @Override
        public void doRenderLayer(EntityOdin entity, float limbSwing, float limbSwingAmount, float partialTicks,
                float ageInTicks, float netHeadYaw, float headPitch, float scale)
        {
            ItemStack gauntlet = entity.gauntlet();
            // The return comes before pushMatrix, so the push and pop stay paired.
            if (gauntlet.m_41619_()) return;

            LegacyGL.pushMatrix();
            LegacyGL.enableRescaleNormal();
            RenderOdin.this.model().toLeftHand(scale);
            LegacyGL.rotate(-90.0F, 1.0F, 0.0F, 0.0F);
            LegacyGL.rotate(180.0F, 0.0F, 1.0F, 0.0F);
            LegacyGL.translate(-0.0625F, 0.0625F, -0.0625F);
            LegacyGL.scale(1.25F, 1.25F, 1.25F);
            LegacyRenderHelper.renderItem(gauntlet, ItemDisplayContext.THIRD_PERSON_LEFT_HAND);
            LegacyGL.disableRescaleNormal();
            LegacyGL.popMatrix();
        }

        @Override
        public boolean shouldCombineTextures()
        {
            return false;
        }
    }
}
