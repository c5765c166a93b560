/*
 * Draws the entity in two parts: the model with extra overlay passes, and a set of camera-relative
 * effects drawn after it. doRender stores partialTicks in partial and hands off to the base class.
 * renderModel adds gold, glow and aura passes over the same pose, and the Fists layer adds bursts
 * at the hands. Unless the m_20145_ check or the static portrait flag stops it, doRender then
 * draws afterimages, switches to additive blending, and draws the trail, corona, stone, orb and
 * cocoon effects. doRender, renderModel and Fists each take a GlSnapshot before changing GL state
 * and restore it before returning.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyLayerRenderer;
import com.veldeno.eternity.client.gl.LegacyRenderLiving;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.entity.EntityAdamWarlock;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.Random;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

@OnlyIn(Dist.CLIENT)
public class RenderAdamWarlock extends LegacyRenderLiving<EntityAdamWarlock> {

    /**
     * SKIN is the base texture. GOLDEN is reused for the gold overlay, the aura shells and the
     * afterimages, and GLOW for the fullbright pass in renderModel.
     */
    private static final ResourceLocation SKIN = new ResourceLocation("eternity", "textures/entity/adam_warlock.png");
    private static final ResourceLocation GOLDEN = new ResourceLocation("eternity", "textures/entity/adam_warlock_gold.png");
    private static final ResourceLocation GLOW = new ResourceLocation("eternity", "textures/entity/adam_warlock_glow.png");

    // Body CENTRE above the model origin -- the rotation pivot in model space.
    private static final float CENTRE = 1.00f;
    /** Cap on how many stored trail points we expand into ribbon quads. */
    private static final int TRAIL_POINTS = 11;

    // Violet palette used by the stone effects.
    static final float[] STONE = {0.70f, 0.18f, 1f};
    static final float[] STONE_HOT = {0.95f, 0.55f, 1f};
    static final float[] STONE_DEEP = {0.42f, 0.04f, 0.8f};

    /** When true this renderer is drawing the GUI portrait -- the world-space
     *  effects are skipped. */
    public static boolean portrait;

    /**
     * The model passed here is what model() later casts back, so it must stay a ModelAdamWarlock;
     * the Fists layer is registered once per renderer.
     */
    public RenderAdamWarlock(EntityRendererProvider.Context manager) {
        super(manager, new ModelAdamWarlock(), 0.45f);
        addLayer(new Fists());
    }

    @Override
    protected ResourceLocation getEntityTexture(EntityAdamWarlock entity) {
        return SKIN;
    }

    /**
     * The cast holds only while the model handed to super in the constructor is a
     * ModelAdamWarlock.
     */
    private ModelAdamWarlock model() {
        return (ModelAdamWarlock) mainModel;
    }

    /**
     * Pitch and roll are applied between two opposite translations by CENTRE, so the body tilts
     * about a point 1.0 above the feet rather than about the feet; yaw is applied first about the
     * origin.
     */
    @Override
    protected void applyRotations(EntityAdamWarlock entity, float ageInTicks, float rotationYaw, float partialTicks) {
        LegacyGL.rotate(180.0f - rotationYaw, 0.0f, 1.0f, 0.0f);
        // Linear interpolation between the previous and current tick, e.g. prev 10, current 20,
        // partialTicks 0.5 gives 15.
        float pitch = entity.prevBodyPitch + (entity.bodyPitch - entity.prevBodyPitch) * partialTicks;
        float roll = entity.prevBodyRoll + (entity.bodyRoll - entity.prevBodyRoll) * partialTicks;
        LegacyGL.translate(0.0f, CENTRE, 0.0f);
        LegacyGL.rotate(-pitch, 1.0f, 0.0f, 0.0f);
        LegacyGL.rotate(roll, 0.0f, 0.0f, 1.0f);
        LegacyGL.translate(0.0f, -CENTRE, 0.0f);
    }

    @Override
    public void doRender(EntityAdamWarlock entity, double x, double y, double z, float entityYaw, float partialTicks) {
        // Stored before super.doRender because renderModel and corona have no partialTicks
        // parameter and read this field instead.
        this.partial = partialTicks;
        super.doRender(entity, x, y, z, entityYaw, partialTicks);

        if (entity.m_20145_() || portrait) {
            return;
        }
        float power = entity.prevPower + (entity.power - entity.prevPower) * partialTicks;
        // base is built with the same prev-plus-delta interpolation as the pitch; subtracting base
        // from a stored trail point and adding at moves it into the frame of the render position
        // at.
        Vec3 base = new Vec3(
                entity.f_19790_ + (entity.m_20185_() - entity.f_19790_) * partialTicks,
                entity.f_19791_ + (entity.m_20186_() - entity.f_19791_) * partialTicks,
                entity.f_19792_ + (entity.m_20189_() - entity.f_19792_) * partialTicks);
        Vec3 at = new Vec3(x, y, z);

        // The snapshot is restored after popMatrix, so every state change made by the effect
        // methods below is undone together.
        GlSnapshot before = GlSnapshot.take();
        LegacyGL.pushMatrix();
        LegacyGL.disableLighting();
        LegacyGL.disableFog();
        LegacyGL.disableCull();
        LegacyGL.shadeModel(GL11.GL_SMOOTH);
        // Full lightmap coordinates keep the effects unaffected by world light.
        LegacyGL.setLightmapTextureCoords(GL13.GL_TEXTURE2, 240.0f, 240.0f);

        // Afterimages set their own blend, texture and depth-mask state, so they run before the
        // switch to additive blending.
        afterimages(entity, at, base, partialTicks);
        // Everything after the afterimages is drawn additively.
        WarlockFx.additive();
        trail(entity, at, base, partialTicks);
        corona(entity, at, power);
        if (entity.wearsStone()) {
            stone(entity, at, partialTicks);
        }
        if (entity.getState() == EntityAdamWarlock.State.BEAM) {
            orb(entity, at, partialTicks);
        }
        if (entity.getState() == EntityAdamWarlock.State.COCOON) {
            cocoon(entity, at, partialTicks);
        }

        LegacyGL.popMatrix();
        before.restore();
    }

    @Override
    protected void renderModel(EntityAdamWarlock entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                               float netHeadYaw, float headPitch, float scaleFactor) {
        super.renderModel(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scaleFactor);
        if (entity.m_20145_()) {
            return;
        }
        // Uses the partial field set in doRender, so the blend is consistent with the world
        // effects drawn in the same frame.
        float power = entity.prevPower + (entity.power - entity.prevPower) * partial;
        // The smooth input is 0 at power 0.42 and 1 at power 0.92, so below 0.42 the gold pass is
        // mostly skipped by the 0.01 threshold.
        float gold = ModelAdamWarlock.smooth((power - 0.42f) / 0.5f);
        GlSnapshot before = GlSnapshot.take();

        LegacyGL.enableBlend();
        // LEQUAL lets the repeated passes of the identical pose pass the depth test at exactly the
        // depth already written by the base pass.
        LegacyGL.depthFunc(GL11.GL_LEQUAL);

        // The gold skin fades in as power builds.
        if (gold > 0.01f) {
            bindTexture(GOLDEN);
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            LegacyGL.color(1, 1, 1, gold);
            model().renderPose(scaleFactor);
        }

        // Fullbright glow pass -- full strength with the stone, otherwise it
        // scales with power but never fully vanishes.
        LegacyGL.disableLighting();
        LegacyGL.depthMask(false);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.setLightmapTextureCoords(GL13.GL_TEXTURE2, 240.0f, 240.0f);
        bindTexture(GLOW);
        boolean stone = entity.wearsStone();
        // Without the stone, alpha is 0.3 + 0.7 × power capped at 1: power 0 gives 0.3, power 0.5
        // gives 0.65, power 1 or more gives 1.
        LegacyGL.color(1, 1, 1, stone ? 1.0f : 0.3f + 0.7f * Math.min(1.0f, power));
        model().renderPose(scaleFactor);

        // Aura -- layered, slightly enlarged copies of the model, drawn from the
        // inside; the stone adds a fourth shell in violet.
        float aura = ModelAdamWarlock.smooth((power - 0.25f) / 0.60f) * Math.min(1.25f, power);
        if (aura > 0.01f) {
            bindTexture(GOLDEN);
            LegacyGL.enableCull();
            // Culling front faces leaves only the back faces of each enlarged copy, so the shells
            // read as a halo around the body instead of covering it.
            LegacyGL.cullFace(LegacyGL.CullFace.FRONT);
            // alphas and colours are parallel arrays; the loop runs over alphas.length, so colours
            // needs at least as many rows (4 with the stone, 3 without).
            float[] alphas = stone ? new float[]{0.70f, 0.60f, 0.50f, 0.32f}
                    : new float[]{0.75f, 0.40f, 0.18f};
            float[][] colours = stone ? new float[][]{
                            {1.00f, 0.85f, 0.60f}, {0.95f, 0.40f, 0.90f},
                            STONE, STONE_DEEP}
                    : new float[][]{
                            {1.00f, 0.92f, 0.60f}, {1.00f, 0.72f, 0.28f}, {1.00f, 0.45f, 0.10f}};
            for (int i = 0; i < alphas.length; i++) {
                // Base scales step 1.05, 1.125, 1.2, 1.275 with the stone or 1.05, 1.11, 1.17
                // without; the wobble term has amplitude 0.012 × (1 + i), so outer shells wobble
                // more, and the i × 2.1 phase keeps them out of step.
                float s = 1.05f + i * (stone ? 0.075f : 0.06f) + 0.012f * Mth.m_14031_(ageInTicks * 0.9f + i * 2.1f) * (1 + i);
                LegacyGL.pushMatrix();
                // Scaling happens about a point 0.50100005 along y rather than the origin, so the
                // shells grow around that point of the model.
                LegacyGL.translate(0.0f, 0.50100005f, 0.0f);
                LegacyGL.scale(s, s, s);
                LegacyGL.translate(0.0f, -0.50100005f, 0.0f);
                LegacyGL.color(colours[i][0], colours[i][1], colours[i][2], alphas[i] * aura);
                model().renderPose(scaleFactor);
                LegacyGL.popMatrix();
            }
        }
        before.restore();
    }

    // ------------------------------------------------------------------
    // Motion afterimages -- stored trail poses drawn as faded gold copies
    // ------------------------------------------------------------------

    private void afterimages(EntityAdamWarlock entity, Vec3 at, Vec3 base, float partialTicks) {
        // Needs at least three stored points; the same threshold gates trail, so the two effects
        // appear together.
        if (entity.trailCount < 3) {
            return;
        }
        LegacyGL.enableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.depthMask(false);
        LegacyGL.enableCull();
        bindTexture(GOLDEN);

        // Only odd slots 1, 3, 5 and 7 are drawn, and only those below trailCount: with trailCount
        // 3 just slot 1 is drawn, with 8 or more all four.
        for (int k = 1; k <= 7 && k < entity.trailCount; k += 2) {
            double[] h = entity.trail[k];
            // Each stored entry is read as x, y, z at indices 0 to 2, then the angles for the yaw,
            // pitch and roll rotations at 3 to 5, and heat at 6.
            float heat = (float) h[6];
            if (heat < 0.05f) {
                continue;
            }
            // where adds CENTRE so the camera fade is measured from the body centre, while the
            // translate below uses the feet position because the rotations add CENTRE themselves.
            Vec3 where = new Vec3(at.f_82479_ + h[0] - base.f_82479_, at.f_82480_ + h[1] - base.f_82480_ + CENTRE,
                    at.f_82481_ + h[2] - base.f_82481_);
            // The falloff factor is 1 for slot 1, 0.75 for 3, 0.5 for 5 and 0.25 for 7; at full
            // heat the nearest copy peaks at alpha 0.38 before nearFade.
            float alpha = heat * 0.38f * (1.0f - (k - 1) / 8.0f) * nearFade(where);
            if (alpha < 0.01f) {
                continue;
            }
            LegacyGL.pushMatrix();
            LegacyGL.translate(at.f_82479_ + h[0] - base.f_82479_, at.f_82480_ + h[1] - base.f_82480_,
                    at.f_82481_ + h[2] - base.f_82481_);
            // Repeats the rotation order of applyRotations with the stored angles, so each copy
            // holds the pose the body had when the point was stored.
            LegacyGL.rotate(180.0f - (float) h[3], 0.0f, 1.0f, 0.0f);
            LegacyGL.translate(0.0f, CENTRE, 0.0f);
            LegacyGL.rotate(-(float) h[4], 1.0f, 0.0f, 0.0f);
            LegacyGL.rotate((float) h[5], 0.0f, 0.0f, 1.0f);
            LegacyGL.translate(0.0f, -CENTRE, 0.0f);
            // The flip and the 1.501 drop bring the model's own coordinates into this frame before
            // renderPose draws at 0.0625 scale.
            LegacyGL.scale(-1.0f, -1.0f, 1.0f);
            LegacyGL.translate(0.0f, -1.501f, 0.0f);
            LegacyGL.color(1.0f, 0.72f, 0.30f, alpha);
            model().renderPose(0.0625f);
            LegacyGL.popMatrix();
        }
        // Resets the colour so the white default is in place for the passes that follow.
        LegacyGL.color(1, 1, 1, 1);
        LegacyGL.disableCull();
    }

    // ------------------------------------------------------------------
    // Motion trail -- layered ribbon through the stored trail points
    // ------------------------------------------------------------------

    private void trail(EntityAdamWarlock entity, Vec3 at, Vec3 base, float partialTicks) {
        int count = entity.trailCount;
        if (count < 3) {
            return;
        }

        // Gather the stored points in render space, with the current position
        // as the head of the line.
        int n = Math.min(count, TRAIL_POINTS);
        Vec3[] points = new Vec3[n];
        float[] heat = new float[n];
        // The head uses the current render position instead of trail[0]'s coordinates, so the
        // ribbon stays attached to the body; only trail[0]'s heat is used.
        points[0] = at.m_82520_(0, CENTRE, 0);
        heat[0] = (float) entity.trail[0][6];
        for (int i = 1; i < n; i++) {
            double[] h = entity.trail[i];
            points[i] = new Vec3(at.f_82479_ + h[0] - base.f_82479_, at.f_82480_ + h[1] - base.f_82480_ + CENTRE,
                    at.f_82481_ + h[2] - base.f_82481_);
            heat[i] = (float) h[6];
        }

        // Three layered ribbons -- a wide amber edge, a gold body and a thin
        // white core -- fading toward the tail.
        Vec3 last = null;
        float lastFade = 0;
        double lastWidth = 0;
        int steps = 3;
        // Each of the n − 1 segments gets 3 sub-steps. The outer control points are clamped to the
        // array ends, so the first and last segments repeat an endpoint.
        for (int i = 0; i < n - 1; i++) {
            Vec3 p0 = points[Math.max(0, i - 1)];
            Vec3 p1 = points[i];
            Vec3 p2 = points[i + 1];
            Vec3 p3 = points[Math.min(n - 1, i + 2)];
            for (int s = 0; s <= steps; s++) {
                // After the first segment, s = 0 is the same point as the previous segment's s =
                // 3, so it is skipped to avoid a zero-length strip.
                if (i > 0 && s == 0) {
                    continue;
                }
                float f = s / (float) steps;
                Vec3 p = catmull(p0, p1, p2, p3, f);
                // along runs from 0 at the head to 1 at the tail. With n = 11, point i = 5, f = 0
                // gives 0.5, so the fade factor is 0.25 × h × nearFade and the width is 0.42 ×
                // 0.65 = 0.273 at heat 2/3 or more.
                float along = (i + f) / (n - 1);
                float h = heat[i] + (heat[i + 1] - heat[i]) * f;
                // Fades toward the tail and near the camera.
                float fade = h * (1.0f - along) * (1.0f - along) * nearFade(p);
                double width = 0.42 * (1.0 - along * 0.7) * Math.min(1.0f, h * 1.5f);
                // A strip is drawn when either end is visible, so a ribbon still fades in from a
                // hidden end. The first sample only seeds last, lastFade and lastWidth.
                if (last != null && (fade > 0.01f || lastFade > 0.01f)) {
                    // Widths are 1.7×, 1× and 0.28× with alpha factors 0.28, 0.5 and 0.75, so the
                    // narrowest layer is the brightest.
                    WarlockFx.strip(last, p, lastWidth * 1.7, width * 1.7, WarlockFx.AMBER, WarlockFx.EMBER,
                            lastFade * 0.28f, fade * 0.28f);
                    WarlockFx.strip(last, p, lastWidth, width, WarlockFx.GOLD, WarlockFx.AMBER,
                            lastFade * 0.5f, fade * 0.5f);
                    WarlockFx.strip(last, p, lastWidth * 0.28, width * 0.28, WarlockFx.WHITE, WarlockFx.GOLD,
                            lastFade * 0.75f, fade * 0.75f);
                }
                last = p;
                lastFade = fade;
                lastWidth = width;
            }
        }
    }

    /** Fades out within a few blocks of the camera. */
    private static float nearFade(Vec3 relative) {
        return (float) Mth.m_14008_((relative.m_82553_() - 1.0) / 3.0, 0.0, 1.0);
    }

    /** Catmull-Rom interpolation through p1 and p2. */
    private static Vec3 catmull(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, float t) {
        float t2 = t * t;
        float t3 = t2 * t;
        // Standard Catmull-Rom polynomial. At t = 0 it returns p1 and at t = 1 it returns p2, so
        // consecutive segments meet exactly at the stored points.
        return p1.m_82490_(2.0)
                .m_82549_(p2.m_82546_(p0).m_82490_(t))
                .m_82549_(p0.m_82490_(2.0).m_82546_(p1.m_82490_(5.0)).m_82549_(p2.m_82490_(4.0)).m_82546_(p3).m_82490_(t2))
                .m_82549_(p1.m_82490_(3.0).m_82546_(p0).m_82546_(p2.m_82490_(3.0)).m_82549_(p3).m_82490_(t3))
                .m_82490_(0.5);
    }

    // ------------------------------------------------------------------
    // Body corona -- glow and flame bursts behind the body
    // ------------------------------------------------------------------

    private float partial;

    private void corona(EntityAdamWarlock entity, Vec3 at, float power) {
        // The smooth input is 0 at power 0.3 and 1 at power 1.0, and the min caps the multiplier
        // at 1.3.
        float strength = ModelAdamWarlock.smooth((power - 0.30f) / 0.7f) * Math.min(1.3f, power);
        if (strength < 0.02f || entity.getState() == EntityAdamWarlock.State.COCOON) {
            return; // too weak, or sealed in the cocoon
        }
        Vec3 c = at.m_82520_(0, CENTRE, 0);
        // Pushed away from the camera so it sits behind the body.
        Vec3 behind = c.m_82549_(c.m_82541_().m_82490_(0.7));
        // Glow radius grows from 1.3 at strength 0 to 1.8 at strength 1. The amber glow's radius
        // and alpha both scale directly with strength.
        WarlockFx.glow(behind, 1.3 + 0.5 * strength, WarlockFx.GOLD, 0.16f * strength);
        WarlockFx.glow(behind, 2.2 * strength, WarlockFx.AMBER, 0.07f * strength);
        if (entity.isStreaking()) {
            return;
        }
        float time = entity.f_19797_ + partial;
        long flicker = entity.f_19797_ / 2;
        // Flame bursts only appear at high strength.
        float flames = ModelAdamWarlock.smooth((strength - 0.55f) / 0.4f);
        // The two stars get different seeds and opposite spin rates (0.02 and −0.03), so their
        // rays never line up.
        WarlockFx.star(behind, 0.45, 1.05 + 0.45 * strength, 18,
                flicker * 7919L + entity.m_19879_(), time * 0.02f, WarlockFx.AMBER,
                0.28f * flames);
        WarlockFx.star(behind, 0.40, 0.85 + 0.30 * strength, 12,
                flicker * 104729L, -time * 0.03f, WarlockFx.GOLD, 0.22f * flames);
    }

    // ------------------------------------------------------------------
    // Stone -- violet glow at the brow, field and arcs around the body
    // ------------------------------------------------------------------

    private void stone(EntityAdamWarlock entity, Vec3 at, float partialTicks) {
        float time = entity.f_19797_ + partialTicks;
        float tattoo = 0.5f + 0.5f * Mth.m_14031_(time * 0.35f);

        // The stone at his brow.
        Vec3 brow = at.m_82549_(bodyPoint(entity, 1.86, 0.30, partialTicks));
        // near is computed once at the brow and applied to all three brow layers so they fade
        // together near the camera.
        float near = WarlockFx.nearFade(brow.m_82553_());
        WarlockFx.glow(brow, 0.16 + 0.05 * tattoo, STONE_HOT, 0.90f * near);
        WarlockFx.glow(brow, 0.42 + 0.14 * tattoo, STONE, 0.45f * near);
        // A star flare through the stone.
        WarlockFx.star(brow, 0.03, 0.32 + 0.18 * tattoo, 8,
                (long) (entity.f_19797_ / 2) * 31L, time * 0.05f, STONE, 0.55f * near);

        // The field and arcs are skipped while streaking.
        if (entity.isStreaking()) {
            return;
        }

        // A wide violet field behind the body, away from the camera.
        Vec3 c = at.m_82520_(0, CENTRE, 0);
        Vec3 field = c.m_82549_(c.m_82541_().m_82490_(0.8));
        WarlockFx.glow(field, 2.4 + 0.8 * tattoo, STONE_DEEP, 0.12f + 0.06f * tattoo);

        // Violet arcs off the body -- reseeded every two ticks so they hold
        // briefly instead of strobing.
        Random rand = new Random(entity.f_19797_ / 2 * 7919L + entity.m_19879_());
        // Two to four arcs.
        int arcs = 2 + rand.nextInt(3);
        for (int i = 0; i < arcs; i++) {
            // Starts lie within ±0.3 horizontally and 0.30 to 1.90 above the feet; the outward
            // vector is scaled by 0.9 to 2.1.
            Vec3 from = at.m_82520_((rand.nextDouble() - 0.5) * 0.6, 0.30 + rand.nextDouble() * 1.6,
                    (rand.nextDouble() - 0.5) * 0.6);
            Vec3 out = new Vec3(rand.nextGaussian(), rand.nextGaussian() * 0.6, rand.nextGaussian())
                    .m_82541_().m_82490_(0.9 + rand.nextDouble() * 1.2);
            spark(from, from.m_82549_(out), rand, 0.035, 0.90f * WarlockFx.nearFade(from.m_82553_()));
        }
        // Occasional discharge toward the ground.
        if (rand.nextInt(6) == 0) {
            Vec3 from = at.m_82520_(0, 0.4 + rand.nextDouble(), 0);
            spark(from, at.m_82520_(rand.nextGaussian() * 1.5, -1.2 - rand.nextDouble() * 2.0, rand.nextGaussian() * 1.5),
                    rand, 0.05, 0.80f);
        }
    }

    /** A point up and ahead of the feet in model space, turned by the body's
     *  roll, pitch and yaw into render space. */
    private static Vec3 bodyPoint(EntityAdamWarlock entity, double up, double ahead, float partialTicks) {
        // Pitch is negated to match the rotate(-pitch) in applyRotations.
        float pitch = (float) Math.toRadians(-(entity.prevBodyPitch
                + (entity.bodyPitch - entity.prevBodyPitch) * partialTicks));
        float roll = (float) Math.toRadians(entity.prevBodyRoll
                + (entity.bodyRoll - entity.prevBodyRoll) * partialTicks);
        float yaw = (float) Math.toRadians(180.0f
                - (entity.f_19859_ + Mth.m_14177_(entity.m_146908_() - entity.f_19859_) * partialTicks));
        // The point starts relative to the pivot at CENTRE. Ahead maps to negative z because yaw
        // below is applied as 180 − yaw.
        double x = 0, y = up - CENTRE, z = -ahead;
        // roll, pitch, then yaw -- the renderer's stack applied to one point
        double x1 = x * Math.cos(roll) - y * Math.sin(roll);
        double y1 = x * Math.sin(roll) + y * Math.cos(roll);
        double y2 = y1 * Math.cos(pitch) - z * Math.sin(pitch);
        double z2 = y1 * Math.sin(pitch) + z * Math.cos(pitch);
        // Move back from the pivot to the feet.
        y2 = y2 + CENTRE;
        return new Vec3(x1 * Math.cos(yaw) + z2 * Math.sin(yaw), y2,
                -x1 * Math.sin(yaw) + z2 * Math.cos(yaw));
    }

    /** A jagged bolt between two points, jittered by rand and drawn as three
     *  layered strips per segment. */
    private static void spark(Vec3 a, Vec3 b, Random rand, double width, float alpha) {
        if (alpha <= 0.01f) {
            return;
        }
        Vec3 d = b.m_82546_(a);
        double len = d.m_82553_();
        if (len < 1.0e-3) {
            return;
        }
        // side holds two vectors from WarlockFx.basis, built from the unit direction; the jitter
        // is applied along them.
        Vec3[] side = WarlockFx.basis(d.m_82490_(1.0 / len));
        // Segment count is three per block of length with a minimum of three: length 2.1 gives 6,
        // length 0.9 gives 3.
        int steps = Math.max(3, (int) (len * 3.0));
        Vec3 last = a;
        for (int s = 1; s <= steps; s++) {
            double f = (double) s / steps;
            // Snap back to the true endpoint at the end so forks never detach.
            double jag = s == steps ? 0 : Math.sin(f * Math.PI) * len * 0.16;
            // Each step consumes two Gaussians from the caller's generator, so a longer bolt also
            // shifts every later arc drawn from the same seed.
            Vec3 next = a.m_82549_(d.m_82490_(f)).m_82549_(side[0].m_82490_(rand.nextGaussian() * jag))
                    .m_82549_(side[1].m_82490_(rand.nextGaussian() * jag));
            // Alpha tapers to 0.4 of its start at the far end.
            float fade = alpha * (float) (1.0 - f * 0.6);
            WarlockFx.strip(last, next, width * 4.0, STONE_DEEP, 0.60f * fade);
            WarlockFx.strip(last, next, width * 2.0, STONE, 0.70f * fade);
            WarlockFx.strip(last, next, width * 0.7, STONE_HOT, fade);
            last = next;
        }
    }

    // ------------------------------------------------------------------
    // Beam orb -- a gold sphere that charges, then is aimed along the look
    // ------------------------------------------------------------------

    private void orb(EntityAdamWarlock entity, Vec3 at, float partialTicks) {
        float t = entity.clientStateTicks + partialTicks;
        int charge = 26;
        // Grows over the first 26 ticks. The closing input stays negative until t = 66 and reaches
        // 1 at t = 72, giving a six-tick shut after a 40-tick hold.
        float grow = t < charge
                ? ModelAdamWarlock.smooth(t / charge)
                : 1.0f - ModelAdamWarlock.smooth((t - charge - 40.0f) / 6.0f); // snips shut fast
        if (grow <= 0.01f) {
            return;
        }

        float yaw = (float) Math.toRadians(entity.f_19859_ + Mth.m_14177_(entity.m_146908_() - entity.f_19859_) * partialTicks);
        float pitch = (float) Math.toRadians(entity.f_19860_ + (entity.m_146909_() - entity.f_19860_) * partialTicks);
        // Held level while charging; aimed with the pitch afterwards.
        Vec3 look = new Vec3(
                -Mth.m_14031_(yaw) * Mth.m_14089_(t < charge ? 0 : pitch),
                -Mth.m_14031_(t < charge ? 0 : pitch),
                Mth.m_14089_(yaw) * Mth.m_14089_(t < charge ? 0 : pitch));
        // The orb sits 1.30 above the feet, 0.5 ahead while charging and 0.95 ahead once aimed.
        Vec3 c = at.m_82520_(0, CENTRE + 0.30, 0).m_82549_(look.m_82490_(t < charge ? 0.5 : 0.95));
        float flicker = 0.85f + 0.15f * Mth.m_14031_(t * 2.7f);
        // At grow 1 and flicker 1, r is 0.30, giving glow radii 0.78, 0.48 and 0.30.
        double r = (0.08 + 0.22 * grow) * flicker;
        // Layered glow -- amber outside, gold, then a white core.
        WarlockFx.glow(c, r * 2.6, WarlockFx.AMBER, 0.30f * grow);
        WarlockFx.glow(c, r * 1.6, WarlockFx.GOLD, 0.60f * grow);
        WarlockFx.glow(c, r, WarlockFx.WHITE, grow);
        // Tendrils lashing out across the sphere, re-seeded every tick so
        // they crackle instead of hanging still.
        Random rand = new Random(entity.f_19797_ * 31L);
        // Four tendrils of four segments each. Segment ends lie at 1.4r, 2.0r, 2.6r and 3.2r from
        // the centre, plus Gaussian jitter scaled by 0.08, and each starts from the centre.
        for (int i = 0; i < 4; i++) {
            Vec3 d = new Vec3(rand.nextGaussian(), rand.nextGaussian(), rand.nextGaussian()).m_82541_();
            Vec3 last = c;
            for (int s = 1; s <= 4; s++) {
                Vec3 next = c.m_82549_(d.m_82490_(r * (0.8 + s * 0.6)))
                        .m_82520_(rand.nextGaussian() * 0.08, rand.nextGaussian() * 0.08, rand.nextGaussian() * 0.08);
                WarlockFx.strip(last, next, 0.04, WarlockFx.WHITE, 0.80f * grow);
                last = next;
            }
        }
    }

    // ------------------------------------------------------------------
    // The cocoon -- threads woven into a shell that cracks as its
    // integrity falls
    // ------------------------------------------------------------------

    private void cocoon(EntityAdamWarlock entity, Vec3 at, float partialTicks) {
        float t = entity.clientStateTicks + partialTicks;
        // The weave input runs 0 to 1 over t = 4 to 22 and the shell's over t = 16 to 30, so the
        // threads are nearly done when the shell starts.
        float threads = ModelAdamWarlock.smooth((t - 4.0f) / 18.0f);   // weaving
        float shell = ModelAdamWarlock.smooth((t - 16.0f) / 14.0f);    // hardening
        float integrity = entity.getCocoon();                          // cracks
        float yaw = (float) Math.toRadians(entity.m_146908_());
        // The shell centre sits 1.2 above the feet and 0.15 along the yaw direction.
        Vec3 c = at.m_82520_(-Mth.m_14031_(yaw) * 0.15, CENTRE + 0.2, Mth.m_14089_(yaw) * 0.15);
        double rx = 1.0, ry = 1.35;

        // Woven threads -- seven spirals winding over the ellipsoid, growing
        // longer as the weave progresses.
        for (int k = 0; k < 7; k++) {
            Vec3 last = null;
            int steps = 28;
            // The loop bound scales with threads. At threads 0.5 each spiral stops at s = 14,
            // covering the lower half of the ellipsoid.
            for (int s = 0; s <= steps * threads; s++) {
                float f = s / (float) steps;
                double y = (f * 2.0 - 1.0) * ry;
                // Horizontal radius of the ellipsoid at height y, times 1.04 so the threads sit
                // just outside the fill (1.0), the rim (1.01) and the cracks (1.03).
                double ring = Math.sqrt(Math.max(0, 1.0 - (y * y) / (ry * ry))) * rx * 1.04;
                // Each spiral makes 2.5 turns. The seven are spaced 2π/7 apart, and t × 0.02
                // rotates the set slowly.
                double a = f * Math.PI * 5.0 + k * Math.PI * 2 / 7 + t * 0.02;
                Vec3 p = c.m_82520_(Math.cos(a) * ring, y, Math.sin(a) * ring);
                if (last != null) {
                    // Thread alpha drops from 0.70 to 0.28 as the shell hardens.
                    WarlockFx.strip(last, p, 0.05, WarlockFx.WHITE, 0.70f * (1.0f - shell * 0.6f));
                }
                last = p;
            }
        }
        if (shell <= 0.01f) {
            return;
        }

        // Negative values are cut to 0, and the tenth power pushes anything below 1 toward 0, so
        // the beat is a brief throb near the peak; 0.9 becomes about 0.35.
        float beat = (float) Math.pow(Math.max(0.0f, Mth.m_14031_(t * (float) Math.PI * 2 / 24.0f)), 10.0);
        // Shell -- a translucent amber fill, then an additive gold rim pass.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        ellipsoid(c, rx, ry, t, new float[]{0.85f, 0.50f, 0.12f}, 0.45f * shell, false);
        // The rim switches back to SRC_ALPHA/ONE, and the glow and crack strips after it are drawn
        // under that setting.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        ellipsoid(c, rx * 1.01, ry * 1.01, t, WarlockFx.GOLD, (0.50f + 0.50f * beat) * shell, true);

        // Gold glow inside the shell, pulsing with the beat.
        WarlockFx.glow(c, 2.4 + beat * 0.8, WarlockFx.GOLD, (0.25f + 0.30f * beat) * shell);

        // Cracks -- white strands raking the surface as integrity falls.
        int cracks = (int) ((1.0f - integrity) * 14.0f);
        // The seed depends only on the entity and not on time, so the first k cracks are identical
        // every frame, and falling integrity adds new cracks without moving old ones.
        Random rand = new Random(entity.m_19879_() * 977L);
        for (int k = 0; k < cracks; k++) {
            double theta = rand.nextDouble() * Math.PI * 2;
            // Cracks start within ±1.2 radians of the equator and wander by random steps over five
            // points, giving four strips each.
            double phi = (rand.nextDouble() - 0.5) * 2.4;
            Vec3 last = null;
            for (int s = 0; s < 5; s++) {
                theta += (rand.nextDouble() - 0.5) * 0.5;
                phi += (rand.nextDouble() - 0.5) * 0.45;
                Vec3 p = c.m_82520_(Math.cos(theta) * Math.cos(phi) * rx * 1.03,
                        Math.sin(phi) * ry * 1.03,
                        Math.sin(theta) * Math.cos(phi) * rx * 1.03);
                if (last != null) {
                    WarlockFx.strip(last, p, 0.06, WarlockFx.WHITE, 0.95f * shell);
                }
                last = p;
            }
        }
    }

    /** A latitude-longitude ellipsoid. Plain mode fills it evenly; rim mode
     *  fades the faces that point at the camera and adds moving bands. */
    private static void ellipsoid(Vec3 c, double rx, double ry, float t, float[] col, float alpha, boolean rim) {
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        // 14 × 20 cells give 280 quads of 1120 vertices in one begin/draw.
        int stacks = 14, slices = 20;
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        for (int i = 0; i < stacks; i++) {
            for (int j = 0; j < slices; j++) {
                // The corner order walks each cell's four corners in turn, so the quad does not
                // self-intersect.
                for (int[] corner : new int[][]{{0, 0}, {0, 1}, {1, 1}, {1, 0}}) {
                    double phi = Math.PI * (i + corner[0]) / stacks - Math.PI / 2;
                    double theta = Math.PI * 2 * (j + corner[1]) / slices;
                    double nx = Math.cos(phi) * Math.cos(theta);
                    double ny = Math.sin(phi);
                    double nz = Math.cos(phi) * Math.sin(theta);
                    Vec3 p = c.m_82520_(nx * rx, ny * ry, nz * rx);
                    float a = alpha;
                    if (rim) {
                        // The normal of an ellipsoid divides each axis by its radius, which
                        // differs from the point direction when rx ≠ ry.
                        Vec3 n = new Vec3(nx / rx, ny / ry, nz / rx).m_82541_();
                        double facing = Math.abs(n.m_82526_(p.m_82541_()));
                        float band = 0.75f + 0.25f * Mth.m_14031_((float) (ny * 9.0) - t * 0.15f);
                        // (1 − facing)^1.6 drives faces seen head-on toward 0 and keeps edge-on
                        // faces bright: facing 0.5 gives about 0.33 before the band factor.
                        a = alpha * (float) Math.pow(1.0 - facing, 1.6) * band;
                    }
                    buffer.pos(p.f_82479_, p.f_82480_, p.f_82481_).color(col[0], col[1], col[2], a).endVertex();
                }
            }
        }
        tessellator.draw();
    }

    // ------------------------------------------------------------------
    // Power fists -- additive starbursts at each hand
    // ------------------------------------------------------------------

    private class Fists implements LegacyLayerRenderer<EntityAdamWarlock> {
        @Override
        public void doRenderLayer(EntityAdamWarlock entity, float limbSwing, float limbSwingAmount, float partialTicks,
                                   float ageInTicks, float netHeadYaw, float headPitch, float scale) {
            // Per-hand burst strength, chosen by state.
            float t = entity.clientStateTicks + partialTicks;
            float right, left;
            // Strength 1 is a full burst. Values up to 1.2 appear in FLARE and KNEEL and only
            // enlarge and brighten the stars further.
            switch (entity.getState()) {
                // Right ramps over the first 10 ticks while left holds a dim 0.2.
                case WINDUP -> { right = ModelAdamWarlock.smooth(t / 10.0f); left = 0.2f; }
                case FLYBY, ARRIVE -> { right = entity.isStreaking() ? 1.0f : 0.2f; left = 0.0f; }
                case DIVE -> { right = left = 1.0f; }
                case RISE -> {
                    // Right held until tick 16, then dark until both fade in together.
                    right = t < 16 ? 0.8f : ModelAdamWarlock.smooth((t - 28.0f + 6) / 5.0f);
                    left = Math.max(0f, ModelAdamWarlock.smooth((t - 28.0f + 6) / 5.0f));
                }
                case COMBO -> { right = left = 0.45f; }
                case VOLLEY -> { right = left = 0.6f + 0.4f * Mth.m_14031_(t * 0.6f); }
                // Fades out over t = 25 to 45.
                case EMERGE -> { right = left = 1.0f - ModelAdamWarlock.smooth((t - 25.0f) / 20.0f); }
                // Rises linearly and hits the 1.2 cap at t = 31.2.
                case FLARE -> { right = left = Math.min(1.2f, t / 26.0f); }
                case CAUGHT -> { right = 1.0f; left = 0.3f; }
                // Input runs 0 to 1 over t = 50 to 110, scaled to end at 1.2.
                case KNEEL -> { right = left = ModelAdamWarlock.smooth((t - 50.0f) / 60.0f) * 1.2f; }
                // No fists while downed or held.
                case DOWNED, HELD -> { right = left = 0f; }
                // Any state without its own case falls here: a faint 0.25 when evolved, otherwise
                // nothing.
                default -> { right = left = entity.isEvolved() ? 0.25f : 0f; }
            }
            // Threshold 0.02 matches the per-hand skip below, so nothing is set up when neither
            // hand will draw.
            if (right <= 0.02f && left <= 0.02f) {
                return;
            }
            GlSnapshot before = GlSnapshot.take();
            LegacyGL.disableTexture2D();
            LegacyGL.disableLighting();
            LegacyGL.enableBlend();
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            LegacyGL.depthMask(false);
            LegacyGL.disableCull();
            LegacyGL.shadeModel(GL11.GL_SMOOTH);
            LegacyGL.setLightmapTextureCoords(GL13.GL_TEXTURE2, 240.0f, 240.0f);

            float flicker = 0.85f + 0.15f * Mth.m_14031_(ageInTicks * 2.1f);
            for (int side = 0; side < 2; side++) {
                float strength = side == 0 ? right : left;
                if (strength <= 0.02f) {
                    continue;
                }
                LegacyGL.pushMatrix();
                // toFist moves the matrix to the chosen hand (true for right), so the stars below
                // are drawn about the local origin.
                model().toFist(side == 0, scale);
                // A hot white core inside a wider gold burst, both growing with strength.
                star(0.12f + 0.14f * strength * flicker, WarlockFx.WHITE, 0.85f * strength);
                star(0.30f + 0.25f * strength * flicker, WarlockFx.GOLD, 0.35f * strength);
                LegacyGL.popMatrix();
            }
            before.restore();
        }

        /**
         * Three triangle fans in the XY, XZ and YZ planes, each drawn with its own begin and draw.
         */
        private void star(float radius, float[] col, float alpha) {
            LegacyTessellator tessellator = LegacyTessellator.getInstance();
            LegacyBuffer buffer = tessellator.getBuffer();
            for (int axis = 0; axis < 3; axis++) {
                buffer.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
                // The centre vertex carries the full alpha and the rim vertices alpha 0, so smooth
                // shading fades each fan radially.
                buffer.pos(0, 0, 0).color(col[0], col[1], col[2], alpha).endVertex();
                // Seventeen rim vertices (i = 0 to 16) repeat the starting angle at 2π, closing
                // the fan.
                for (int i = 0; i <= 16; i++) {
                    double a = Math.PI * 2 * i / 16.0;
                    double u = Math.cos(a) * radius;
                    double v = Math.sin(a) * radius;
                    if (axis == 0) {
                        buffer.pos(u, v, 0).color(col[0], col[1], col[2], 0.0f).endVertex();
                    } else if (axis == 1) {
                        buffer.pos(u, 0, v).color(col[0], col[1], col[2], 0.0f).endVertex();
                    } else {
                        buffer.pos(0, u, v).color(col[0], col[1], col[2], 0.0f).endVertex();
                    }
                }
                tessellator.draw();
            }
        }

        /**
         * Returns false, so this layer is not treated as one that combines textures.
         */
        @Override
        public boolean shouldCombineTextures() {
            return false;
        }
    }
}
