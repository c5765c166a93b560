/*
 * Draws the champion boss: the base model is scaled by SCALE, and its pitch and roll pivot about
 * its body centre. Extra passes go on top with additive blending. doRender stores the partial
 * tick, then draws vines, afterimages from the entity's trail and a corona. renderModel lays vein,
 * stone and aura shells over the pose, and the Power layer adds star sprites at the brow and
 * fists. Rage and glow are blended from their prev fields in each pass, and each effect pass wraps
 * its GL changes in a GlSnapshot.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyLayerRenderer;
import com.veldeno.eternity.client.gl.LegacyRenderLiving;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.entity.EntityChampion;
import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

@OnlyIn(Dist.CLIENT)
public class RenderChampion extends LegacyRenderLiving<EntityChampion> {

    private static final ResourceLocation SKIN = new ResourceLocation("eternity", "textures/entity/champion.png");
    private static final ResourceLocation RAGE = new ResourceLocation("eternity", "textures/entity/champion_rage.png");
    private static final ResourceLocation STONE = new ResourceLocation("eternity", "textures/entity/champion_stone.png");

    static final float SCALE = 1.6F;
    /**
     * 24/15 = 1.6, the height used as the pivot for pitch and roll, as the afterimage lift and as
     * the corona's origin.
     */
    private static final float CENTRE = 24.0F / 15.0F;

    /** The partial tick time of the frame being rendered. */
    private float partial;

    public RenderChampion(EntityRendererProvider.Context manager) {
        super(manager, new ModelChampion(), 1.0F);
        addLayer(new Power());
    }

    @Override
    protected ResourceLocation getEntityTexture(EntityChampion entity) {
        return SKIN;
    }

    private ModelChampion model() {
        return (ModelChampion) mainModel;
    }

    @Override
    protected void preRenderCallback(EntityChampion entity, float partialTickTime) {
        LegacyGL.scale(SCALE, SCALE, SCALE);
    }

    /** Pitches and rolls about the body's centre rather than the feet. */
    @Override
    protected void applyRotations(EntityChampion entity, float ageInTicks, float rotationYaw, float partialTicks) {
        LegacyGL.rotate(180.0F - rotationYaw, 0.0F, 1.0F, 0.0F);

        // Linear blend between last and current tick: prevBodyPitch 10, bodyPitch 20 and
        // partialTicks 0.5 give 15.
        float pitch = entity.prevBodyPitch + (entity.bodyPitch - entity.prevBodyPitch) * partialTicks;
        float roll = entity.prevBodyRoll + (entity.bodyRoll - entity.prevBodyRoll) * partialTicks;

        // Up to CENTRE, rotate, then back down, so pitch and roll turn about the body centre; yaw
        // above still turns about the feet.
        LegacyGL.translate(0.0F, CENTRE, 0.0F);
        LegacyGL.rotate(-pitch, 1.0F, 0.0F, 0.0F);
        LegacyGL.rotate(roll, 0.0F, 0.0F, 1.0F);
        LegacyGL.translate(0.0F, -CENTRE, 0.0F);
    }

    @Override
    public void doRender(EntityChampion entity, double x, double y, double z, float entityYaw, float partialTicks) {
        // renderModel gets no partial tick argument and reads this field, so it must be set before
        // super.doRender.
        this.partial = partialTicks;
        super.doRender(entity, x, y, z, entityYaw, partialTicks);

        if (entity.m_20145_()) {
            return;
        }

        // The vines render whether or not the stone is worn.
        GlSnapshot vines = GlSnapshot.take();
        // Runs before the m_20145_ and wearsStone checks below would allow, so vines need only
        // m_20145_ to be false.
        ChampionVines.render(entity, x, y, z, partialTicks);
        vines.restore();

        if (!entity.wearsStone()) {
            return;
        }

        float rage = entity.prevShownRage + (entity.shownRage - entity.prevShownRage) * partialTicks;
        float glow = entity.prevGlow + (entity.glow - entity.prevGlow) * partialTicks;

        // Blends f_19790_..f_19792_ towards m_20185_(), m_20186_() and m_20189_(); afterimages
        // subtract this from trail points so each ghost sits relative to at.
        Vec3 base = new Vec3(entity.f_19790_ + (entity.m_20185_() - entity.f_19790_) * partialTicks,
                entity.f_19791_ + (entity.m_20186_() - entity.f_19791_) * partialTicks,
                entity.f_19792_ + (entity.m_20189_() - entity.f_19792_) * partialTicks);
        Vec3 at = new Vec3(x, y, z);

        GlSnapshot before = GlSnapshot.take();
        LegacyGL.pushMatrix();
        LegacyGL.disableLighting();
        LegacyGL.disableFog();
        LegacyGL.disableCull();
        LegacyGL.shadeModel(7425);
        LegacyGL.setLightmapTextureCoords(33986, 240.0F, 240.0F);

        // afterimages sets its own blend and cull state, so WarlockFx.additive() is only called
        // afterwards, for the corona.
        afterimages(entity, at, base);

        WarlockFx.additive();
        corona(entity, at, rage, glow);

        LegacyGL.popMatrix();
        // Restores everything the steps above changed, after the matrix pop.
        before.restore();
    }

    @Override
    protected void renderModel(EntityChampion entity, float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch, float scaleFactor) {
        // The overlays below reuse the pose the base pass just set, drawing it again with other
        // textures.
        super.renderModel(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scaleFactor);

        if (entity.m_20145_() || !entity.wearsStone()) {
            return;
        }

        float rage = entity.prevShownRage + (entity.shownRage - entity.prevShownRage) * partial;
        float glow = entity.prevGlow + (entity.glow - entity.prevGlow) * partial;

        // Depth writes are off so the overlays blend onto the model and each other without hiding
        // one another.
        GlSnapshot before = GlSnapshot.take();
        LegacyGL.enableBlend();
        LegacyGL.depthFunc(515);
        LegacyGL.disableLighting();
        LegacyGL.depthMask(false);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.setLightmapTextureCoords(33986, 240.0F, 240.0F);

        // Rage lets the veins through.
        float veins = ModelChampion.smooth((rage - 0.18F) / 0.6F);
        if (veins > 0.01F) {
            bindTexture(RAGE);
            // The rate factor grows with rage, from 0.2 at rage 0 to 0.5 at rage 1.
            float pulse = 0.8F + 0.2F * Mth.m_14031_(ageInTicks * (0.2F + 0.3F * rage));
            LegacyGL.color(1.0F, 1.0F, 1.0F, veins * pulse);
            model().renderPose(scaleFactor);
        }

        if (entity.wearsStone()) {
            bindTexture(STONE);
            // Alpha is 0.55 at glow 0 and reaches 1 at glow 1.
            LegacyGL.color(1.0F, 1.0F, 1.0F, Math.min(1.0F, 0.55F + 0.45F * glow));
            model().renderPose(scaleFactor);
        }

        // A rim of light around the body, drawn last, when enraged or glowing strongly.
        float aura = Math.max(ModelChampion.smooth((rage - 0.55F) / 0.4F),
                ModelChampion.smooth((glow - 1.0F) / 0.4F));
        if (aura > 0.01F) {
            bindTexture(SKIN);
            LegacyGL.enableCull();
            // With front faces culled, only the inner side of each enlarged shell shows, which
            // reads as a rim around the body.
            LegacyGL.cullFace(LegacyGL.CullFace.FRONT);

            // Three shells of light, staggered in size and phase.
            float[] alphas = {0.32F, 0.18F, 0.09F};
            float[][] colours = {ChampionFx.PALE, ChampionFx.MAGENTA, ChampionFx.VIOLET};
            for (int i = 0; i < alphas.length; i++) {
                float crackle = 0.85F + 0.15F * Mth.m_14031_(ageInTicks * 1.7F + i * 2.3F)
                        * Mth.m_14031_(ageInTicks * 0.53F + i);
                // Base sizes are 1.04, 1.09 and 1.14 for i = 0, 1, 2, and the wobble amplitude
                // grows with i.
                float s = 1.04F + i * 0.05F + 0.012F * Mth.m_14031_(ageInTicks * 0.9F + i * 2.1F) * (1 + i);
                LegacyGL.pushMatrix();
                // Scaling is done about height 0.50100005, so the shells grow outward from that
                // point rather than from the origin.
                LegacyGL.translate(0.0F, 0.50100005F, 0.0F);
                LegacyGL.scale(s, s, s);
                LegacyGL.translate(0.0F, -0.50100005F, 0.0F);
                LegacyGL.color(colours[i][0], colours[i][1], colours[i][2], alphas[i] * aura * crackle);
                model().renderPose(scaleFactor);
                LegacyGL.popMatrix();
            }
        }

        before.restore();
    }

    /**
     * Ghosted copies of recent poses from the trail, fading with age and heat.
     */
    private void afterimages(EntityChampion entity, Vec3 at, Vec3 base) {
        // Fewer than 3 entries leaves nothing to draw, since the loop only uses odd indices below
        // trailCount.
        if (entity.trailCount < 3) {
            return;
        }

        LegacyGL.enableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.depthMask(false);
        LegacyGL.enableCull();
        bindTexture(SKIN);

        // Uses entries 1, 3, 5 and 7; with trailCount 4 only k = 1 and 3 are drawn.
        for (int k = 1; k <= 7 && k < entity.trailCount; k += 2) {
            double[] h = entity.trail[k];
            // Each trail entry holds position in h[0..2], yaw in h[3], pitch in h[4] and heat in
            // h[5].
            float heat = (float) h[5];
            if (heat < 0.05F) {
                continue;
            }

            // Position is taken at body centre height only for the distance fade; the translate
            // below omits CENTRE.
            Vec3 where = new Vec3(at.f_82479_ + h[0] - base.f_82479_,
                    at.f_82480_ + h[1] - base.f_82480_ + CENTRE, at.f_82481_ + h[2] - base.f_82481_);

            // Afterimages close to the camera fade out.
            float alpha = heat * 0.32F * (1.0F - (k - 1) / 8.0F)
                    * (float) Mth.m_14008_((where.m_82553_() - 1.5D) / 3.0D, 0.0D, 1.0D);
            // Example: heat 1 and k = 3 with full distance factor give 0.32 × 0.75 = 0.24.
            if (alpha < 0.01F) {
                continue;
            }

            LegacyGL.pushMatrix();
            LegacyGL.translate(at.f_82479_ + h[0] - base.f_82479_, at.f_82480_ + h[1] - base.f_82480_,
                    at.f_82481_ + h[2] - base.f_82481_);
            // Rebuilds by hand the yaw, the pitch about CENTRE, the mirrored SCALE and a 1.501
            // drop, so renderPose at 0.0625 draws the stored pose at the trail point.
            LegacyGL.rotate(180.0F - (float) h[3], 0.0F, 1.0F, 0.0F);
            LegacyGL.translate(0.0F, CENTRE, 0.0F);
            LegacyGL.rotate(-(float) h[4], 1.0F, 0.0F, 0.0F);
            LegacyGL.translate(0.0F, -CENTRE, 0.0F);
            LegacyGL.scale(-SCALE, -SCALE, SCALE);
            LegacyGL.translate(0.0F, -1.501F, 0.0F);
            LegacyGL.color(ChampionFx.MAGENTA[0], ChampionFx.MAGENTA[1], ChampionFx.MAGENTA[2], alpha);
            model().renderPose(0.0625F);
            LegacyGL.popMatrix();
        }

        // Resets colour and cull so later passes are not tinted magenta or culled.
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
        LegacyGL.disableCull();
    }

    /** A corona of light behind the body, seen from the camera, when enraged or glowing strongly. */
    private void corona(EntityChampion entity, Vec3 at, float rage, float glow) {
        float strength = Math.max(ModelChampion.smooth((rage - 0.6F) / 0.4F),
                ModelChampion.smooth((glow - 1.1F) / 0.4F));
        // No corona while the state is DRIFT, whatever the strength.
        if (strength < 0.02F || entity.getState() == EntityChampion.State.DRIFT) {
            return;
        }

        Vec3 c = at.m_82520_(0.0D, CENTRE, 0.0D);
        // The 1.0E-4 test covers c sitting at the render origin, where f_82478_ is used in place
        // of the scaled c.
        Vec3 behind = c.m_82549_(c.m_82556_() < 1.0E-4D ? Vec3.f_82478_ : c.m_82541_().m_82490_(1.0D));

        float flicker = 0.75F + 0.25F * Mth.m_14031_((entity.f_19797_ + partial) * 1.3F);
        WarlockFx.glow(behind, 2.2D + 1.2D * strength, ChampionFx.MAGENTA, 0.12F * strength * flicker);
        WarlockFx.glow(behind, 3.6D * strength, ChampionFx.VIOLET, 0.06F * strength);
        // Integer division by 2 keeps the seed for two consecutive values of f_19797_, so the star
        // pattern changes every other step.
        long seed = entity.f_19797_ / 2 * 7919L + entity.m_19879_();
        WarlockFx.star(behind, 0.6D, 1.6D + 0.8D * strength, 16, seed, (entity.f_19797_ + partial) * 0.02F,
                ChampionFx.VIOLET, 0.22F * strength * flicker);
    }

    /**
     * Layer for the star sprites; it uses the outer renderer's model to move to brow and fist
     * positions.
     */
    private class Power implements LegacyLayerRenderer<EntityChampion> {

        @Override
        public void doRenderLayer(EntityChampion entity, float limbSwing, float limbSwingAmount, float partialTicks,
                float ageInTicks, float netHeadYaw, float headPitch, float scale) {
            float glow = entity.prevGlow + (entity.glow - entity.prevGlow) * partialTicks;
            float rage = entity.prevShownRage + (entity.shownRage - entity.prevShownRage) * partialTicks;
            // t counts state ticks scaled by the entity's tempo, so faster tempo runs the fist
            // curves sooner.
            float t = (entity.clientStateTicks + partialTicks) * entity.getTempo();

            // How brightly the fists glow in each state.
            float fists;
            // POUND ramps up over t 0–8 and down over t 22–30, HAMMER up over 0–6 and down over
            // 24–32, BREAKER up over 10–30, and IMPACT down over 0–60; other states glow at half
            // strength only as rage goes from 0.85 to 1.
            switch (entity.getState()) {
                case POUND:
                    fists = ModelChampion.smooth(t / 8.0F) * (1.0F - ModelChampion.smooth((t - 18.0F - 4.0F) / 8.0F));
                    break;
                case HAMMER:
                    fists = ModelChampion.smooth(t / 6.0F) * (1.0F - ModelChampion.smooth((t - 20.0F - 4.0F) / 8.0F));
                    break;
                case BREAKER:
                    fists = ModelChampion.smooth((t - 10.0F) / 20.0F);
                    break;
                case IMPACT:
                    fists = 1.0F - ModelChampion.smooth(t / 60.0F);
                    break;
                default:
                    fists = 0.5F * ModelChampion.smooth((rage - 0.85F) / 0.15F);
                    break;
            }
            boolean stone = entity.wearsStone();
            if (!stone) {
                return;
            }

            GlSnapshot before = GlSnapshot.take();
            // Stars are vertex-coloured fans, so texturing and lighting are off.
            LegacyGL.disableTexture2D();
            LegacyGL.disableLighting();
            LegacyGL.enableBlend();
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            LegacyGL.depthMask(false);
            LegacyGL.disableCull();
            LegacyGL.shadeModel(7425);
            LegacyGL.setLightmapTextureCoords(33986, 240.0F, 240.0F);

            float flicker = 0.85F + 0.15F * Mth.m_14031_(ageInTicks * 2.3F);

            // The brow star: a white core, a magenta head about it and a violet halo.
            if (stone) {
                LegacyGL.pushMatrix();
                RenderChampion.this.model().toBrow(scale);
                // Glow is capped at 1.8 so the brow star cannot grow without bound; at g = 1 and
                // flicker 1 the core radius is 0.055.
                float g = Math.min(1.8F, glow);
                star(0.025F + 0.03F * g * flicker, ChampionFx.WHITE, 0.85F);
                star(0.05F + 0.09F * g * flicker, ChampionFx.MAGENTA, 0.45F * Math.min(1.0F, 0.3F + g));
                star(0.12F + 0.22F * g * flicker, ChampionFx.VIOLET, 0.14F * g);
                LegacyGL.popMatrix();
            }

            // Side 0 and side 1 select the two fists; nothing is drawn when fists is 0.02 or less.
            for (int side = 0; side < 2 && fists > 0.02F; side++) {
                LegacyGL.pushMatrix();
                RenderChampion.this.model().toFist(side == 0, scale);
                // A pale core, then a magenta halo.
                star(0.10F + 0.12F * fists * flicker, ChampionFx.PALE, 0.8F * fists);
                star(0.30F + 0.30F * fists * flicker, ChampionFx.MAGENTA, 0.35F * fists);
                LegacyGL.popMatrix();
            }

            before.restore();
        }

        /** Three triangle fans in the three axis planes, opaque at the centre and fading to the rim. */
        private void star(float radius, float[] col, float alpha) {
            LegacyTessellator tessellator = LegacyTessellator.getInstance();
            LegacyBuffer buffer = tessellator.getBuffer();
            for (int axis = 0; axis < 3; axis++) {
                // Each plane is its own begin/draw pair: the centre vertex carries the alpha, and
                // the rim vertices are transparent.
                buffer.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
                buffer.pos(0.0D, 0.0D, 0.0D).color(col[0], col[1], col[2], alpha).endVertex();
                // i runs to 16 inclusive, so the last rim vertex repeats the first and closes the
                // fan.
                for (int i = 0; i <= 16; i++) {
                    double a = Math.PI * 2.0D * i / 16.0D;
                    double u = Math.cos(a) * radius;
                    double v = Math.sin(a) * radius;
                    if (axis == 0) {
                        buffer.pos(u, v, 0.0D).color(col[0], col[1], col[2], 0.0F).endVertex();
                    } else if (axis == 1) {
                        buffer.pos(u, 0.0D, v).color(col[0], col[1], col[2], 0.0F).endVertex();
                    } else {
                        buffer.pos(0.0D, u, v).color(col[0], col[1], col[2], 0.0F).endVertex();
                    }
                }
                tessellator.draw();
            }
        }

        @Override
        public boolean shouldCombineTextures() {
            return false;
        }
    }
}
