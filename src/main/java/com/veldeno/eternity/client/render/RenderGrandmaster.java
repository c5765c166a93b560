/*
 * Draws the Grandmaster model scaled up, then overlays effects that depend on its state: cards
 * flowing between the hands in SHUFFLE, a converging card storm in ARRIVE, cards blown off in
 * FADE, and golden threads from the fingertip to the entity's focus in CONDUCT. doRender stores
 * the partial tick and the inverse of the current modelview, then runs the base render.
 * renderModel draws the skin, glow and crack layers and calls locate, which stores hand and
 * fingertip positions in fields. The effect pass after the base render reads those fields, so they
 * carry state from renderModel to doRender. GL state is snapshotted and restored around both
 * overlay passes.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyRenderLiving;
import com.veldeno.eternity.entity.EntityGrandmaster;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.Random;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

@OnlyIn(Dist.CLIENT)
public class RenderGrandmaster extends LegacyRenderLiving<EntityGrandmaster> {

    private static final ResourceLocation SKIN = new ResourceLocation("eternity", "textures/entity/grandmaster.png");
    private static final ResourceLocation GLOW = new ResourceLocation("eternity", "textures/entity/grandmaster_glow.png");
    private static final ResourceLocation CRACKS = new ResourceLocation("eternity", "textures/entity/grandmaster_cracks.png");
    public static final float SCALE = 1.12F;
    /**
     * When true, doRender returns right after the model and draws no cards or threads; being
     * static, it affects every instance.
     */
    public static boolean portrait;
    /**
     * Inverse of the modelview taken at the start of doRender; point multiplies it by a bone's
     * modelview to express that bone in the same camera-relative frame as the x, y, z offsets
     * passed to doRender.
     */
    private final Matrix4f view = new Matrix4f();
    /**
     * renderModel gets no partial tick in its parameters, so doRender stores it here for the FADE
     * timing.
     */
    private float partial;

    /**
     * Stays the zero vector until locate first runs.
     */
    private Vec3 handR = Vec3.f_82478_;
    private Vec3 handL = Vec3.f_82478_;
    private Vec3 fingertip = Vec3.f_82478_;

    public RenderGrandmaster(EntityRendererProvider.Context manager) {
        super(manager, new ModelGrandmaster(), 0.5F);
    }

    @Override
    protected ResourceLocation getEntityTexture(EntityGrandmaster entity) {
        return SKIN;
    }

    private ModelGrandmaster model() {
        return (ModelGrandmaster) mainModel;
    }

    @Override
    protected void preRenderCallback(EntityGrandmaster entity, float partialTickTime) {
        LegacyGL.scale(SCALE, SCALE, SCALE);
    }

    @Override
    public void doRender(EntityGrandmaster entity, double x, double y, double z,
                         float entityYaw, float partialTicks) {
        partial = partialTicks;
        // Taken before super.doRender, so point measures bones against this modelview rather than
        // one with entity transforms applied.
        view.set(LegacyGL.fullModelview()).invert();

        super.doRender(entity, x, y, z, entityYaw, partialTicks);

        if (portrait) {
            return;
        }

        // Lighting, cull, blend and texture changes made below are undone by restore at the end.
        GlSnapshot before = GlSnapshot.take();
        LegacyGL.pushMatrix();
        LegacyGL.disableLighting();
        LegacyGL.disableCull();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.enableTexture2D();
        int light = LegacyGL.contextLight();
        // 33986 is the lightmap texture unit (GL_TEXTURE2)
        LegacyGL.setLightmapTextureCoords(33986, light % 0x10000, light / 0x10000);

        // Adds the partial tick so the effects move smoothly between ticks.
        float t = entity.clientStateTicks + partialTicks;
        Vec3 at = new Vec3(x, y, z);

        // All three card effects share one Cards batch; CONDUCT is drawn after end because its
        // threads are untextured.
        Cards.bind();
        Cards.begin();
        switch (entity.getState()) {
            case SHUFFLE:
                waterfall(t);
                break;
            case ARRIVE:
                storm(entity, at, t);
                break;
            case FADE:
                blowAway(entity, at, t);
                break;
            default:
                break;
        }
        Cards.end();

        if (entity.getState() == EntityGrandmaster.State.CONDUCT) {
            threads(entity, t);
        }

        LegacyGL.popMatrix();
        before.restore();
    }

    @Override
    protected void renderModel(EntityGrandmaster entity, float limbSwing, float limbSwingAmount,
                               float ageInTicks, float netHeadYaw, float headPitch, float scaleFactor) {
        // In FADE the body stays opaque for 10 ticks, then fades as the smooth argument goes from
        // 0 at tick 10 to 1 at tick 70.
        float fade = entity.getState() == EntityGrandmaster.State.FADE
                ? 1.0F - ModelGrandmaster.smooth((entity.clientStateTicks + partial - 10.0F) / 60.0F)
                : 1.0F;
        // Even when nothing is drawn, locate still runs so the hand and fingertip positions stay
        // current.
        if (fade <= 0.01F) {
            locate(scaleFactor);
            return;
        }

        // A partial fade draws the skin directly with an alpha colour instead of using the normal
        // path, then resets the colour.
        if (fade < 1.0F) {
            LegacyGL.enableBlend();
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            LegacyGL.color(1.0F, 1.0F, 1.0F, fade);
            bindTexture(SKIN);
            mainModel.render(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scaleFactor);
            LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
        } else {
            super.renderModel(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scaleFactor);
        }

        locate(scaleFactor);

        // Both overlay layers blend additively, skip depth writes and use LEQUAL so they pass at
        // the same depth as the skin below them.
        GlSnapshot before = GlSnapshot.take();
        LegacyGL.enableBlend();
        LegacyGL.disableLighting();
        LegacyGL.depthMask(false);
        LegacyGL.depthFunc(GL11.GL_LEQUAL);

        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Full-bright lightmap coordinates keep the glow independent of world light.
        LegacyGL.setLightmapTextureCoords(33986, 240.0F, 240.0F);
        bindTexture(GLOW);
        // Once broken exceeds 0.3, the product of the two sines makes the glow flicker between 0.4
        // and 1.0.
        float flicker = entity.getBroken() > 0.3F
                ? 0.7F + 0.3F * Mth.m_14031_(ageInTicks * 1.7F) * Mth.m_14031_(ageInTicks * 0.23F)
                : 1.0F;
        LegacyGL.color(1.0F, 1.0F, 1.0F, fade * flicker);
        model().renderPose(scaleFactor);

        float broken = entity.getBroken();
        // Cracks are forced to full strength in FALL, LIE and FADE.
        if (entity.getState() == EntityGrandmaster.State.FALL
                || entity.getState() == EntityGrandmaster.State.LIE
                || entity.getState() == EntityGrandmaster.State.FADE) {
            broken = 1.0F;
        }
        if (broken > 0.02F) {
            bindTexture(CRACKS);
            float pulse = 0.65F + 0.35F * Mth.m_14031_(ageInTicks * 0.5F);
            // Alpha is capped at 0.85; with broken 1.0, min(0.85, 1.1) gives 0.85, which is then
            // scaled by a pulse of 0.3 to 1.0 and by fade.
            LegacyGL.color(1.0F, 1.0F, 1.0F, Math.min(0.85F, broken * 1.1F) * pulse * fade);
            model().renderPose(scaleFactor);
        }

        before.restore();
    }

    private void locate(float scale) {
        // Each point call pushes and pops the matrix, so one bone's transform does not carry into
        // the next.
        handR = point(() -> model().toHand(true, scale));
        handL = point(() -> model().toHand(false, scale));
        fingertip = point(() -> model().toFingertip(true, scale));
    }

    private Vec3 point(Runnable transform) {
        LegacyGL.pushMatrix();
        transform.run();
        Matrix4f m = LegacyGL.fullModelview();
        LegacyGL.popMatrix();
        // view is copied first because JOML mul changes its receiver; transforming the origin
        // gives the bone's position.
        Vector4f p = new Matrix4f(view).mul(m).transform(new Vector4f(0.0F, 0.0F, 0.0F, 1.0F));
        return new Vec3(p.x, p.y, p.z);
    }

    private void waterfall(float t) {
        // Fades in over the first 8 ticks and out over 6 ticks starting at t = 38.
        float in = ModelGrandmaster.smooth(t / 8.0F)
                * (1.0F - ModelGrandmaster.smooth((t - 46.0F + 8.0F) / 6.0F));
        if (in <= 0.02F) {
            return;
        }
        Vec3 from = handR, to = handL;
        Vec3 span = to.m_82546_(from);
        int count = 13;
        for (int i = 0; i < count; i++) {
            // Each card's progress f runs from 0 to 1, offset by i/13, and advances 0.075 per
            // tick, so a crossing takes about 13.3 ticks along an arc up to 0.28 high.
            float f = (t * 0.075F + (float) i / count) % 1.0F;
            Vec3 c = from.m_82549_(span.m_82490_(f)).m_82520_(0.0, Math.sin(Math.PI * f) * 0.28, 0.0);
            Vec3[] axes = Cards.spun(span, Math.PI * f * 1.2 + 0.3);
            // Cards fade at both ends of the path: at f = 0.05, alpha is in × 0.4.
            float alpha = in * Math.min(1.0F, Math.min(f, 1.0F - f) * 8.0F);
            Cards.card(c, axes[0], axes[1], Cards.face(i), alpha, 0.85);
        }
        Vec3[] flat = Cards.spun(span, Math.PI / 2.0);
        // Four flat cards 0.04 apart form a small deck at each hand.
        for (int k = 0; k < 4; k++) {
            Cards.card(from.m_82520_(0.0, -0.04 * k, 0.0), flat[0], flat[1], 0, in, 0.85);
            Cards.card(to.m_82520_(0.0, -0.04 * k, 0.0), flat[0], flat[1], 0, in, 0.85);
        }
    }

    private void storm(EntityGrandmaster entity, Vec3 at, float t) {
        // The storm lasts 30 ticks; the card alpha fades out between t = 22 and t = 30.
        if (t > 30.0F) {
            return;
        }
        float close = ModelGrandmaster.smooth(t / 26.0F);
        // Seeding with the entity id repeats the same random sequence every frame, so each card
        // keeps its path; changing the order of nextDouble calls reshuffles the cards. The radius
        // shrinks from 1.4–3.8 to 0.2 as close goes to 1.
        Random r = new Random(entity.m_19879_() * 31L);
        for (int i = 0; i < 70; i++) {
            double a = r.nextDouble() * Math.PI * 2 + t * (0.25 + r.nextDouble() * 0.2);
            double radius = (1.2 + r.nextDouble() * 2.4) * (1.0 - close) + 0.2;
            double h = r.nextDouble() * 2.6 + Math.sin(t * 0.3 + i) * 0.2;
            Vec3 c = at.m_82520_(Math.cos(a) * radius, h * (1.0 - close * 0.4) + 0.2, Math.sin(a) * radius);
            Vec3[] axes = Cards.tumbling(i * 7919L, t * 3.0F);
            Cards.card(c, axes[0], axes[1], Cards.face(i),
                    1.0F - ModelGrandmaster.smooth((t - 22.0F) / 8.0F), 1.0);
        }
    }

    private void blowAway(EntityGrandmaster entity, Vec3 at, float t) {
        // Seeded the same way each frame; card i appears at tick 4 + 0.75i, so the last of the 90
        // cards starts at 70.75.
        Random r = new Random(entity.m_19879_() * 977L);
        float yaw = (float) Math.toRadians(entity.m_146908_());
        // Wind is the facing direction turned by 1.2 radians.
        Vec3 wind = new Vec3(-Mth.m_14031_(yaw + 1.2F), 0.0, Mth.m_14089_(yaw + 1.2F));
        for (int i = 0; i < 90; i++) {
            float start = 4.0F + i * 0.75F;
            float age = t - start;
            if (age < 0.0F) {
                continue;
            }
            double along = (r.nextDouble() - 0.5) * 2.2;
            Vec3 origin = at.m_82520_(-Mth.m_14031_(yaw) * along + (r.nextDouble() - 0.5) * 0.5,
                    0.2 + r.nextDouble() * 0.35,
                    Mth.m_14089_(yaw) * along + (r.nextDouble() - 0.5) * 0.5);
            // The rise speeds up over time: at age 20 it is 0.7 + 0.36 = 1.06.
            double rise = age * 0.035 + age * age * 0.0009;
            Vec3 c = origin.m_82549_(wind.m_82490_(age * 0.05 + r.nextDouble() * 0.02 * age))
                    .m_82520_(0.0, rise, 0.0)
                    .m_82520_(Math.sin(age * 0.2 + i) * 0.15, 0.0, Math.cos(age * 0.17 + i) * 0.15);
            // Each card fades in over 4 ticks and fades out over 25 ticks from age 30.
            float alpha = Math.min(1.0F, age / 4.0F) * (1.0F - ModelGrandmaster.smooth((age - 30.0F) / 25.0F));
            if (alpha <= 0.01F) {
                continue;
            }
            Vec3[] axes = Cards.tumbling(i * 104729L, age * 2.0F);
            Cards.card(c, axes[0], axes[1], Cards.face(i), alpha, 0.9);
        }
    }

    private void threads(EntityGrandmaster entity, float t) {
        // The threads fade in over 5 ticks starting at t = 3.
        float in = ModelGrandmaster.smooth((t - 3.0F) / 5.0F);
        if (in <= 0.02F) {
            return;
        }
        Vec3 focus = entity.getFocus();
        // The focus is made camera-relative to match fingertip.
        Vec3 to = new Vec3(focus.f_82479_ - renderManager.viewerPosX,
                focus.f_82480_ - renderManager.viewerPosY,
                focus.f_82481_ - renderManager.viewerPosZ);
        Vec3 from = fingertip;
        // No threads are drawn when the focus is more than 40 blocks from the fingertip.
        if (to.m_82554_(from) > 40.0) {
            return;
        }

        LegacyGL.disableTexture2D();
        WarlockFx.additive();
        LegacyGL.setLightmapTextureCoords(33986, 240.0F, 240.0F);

        Vec3[] basis = WarlockFx.basis(to.m_82546_(from).m_82541_());
        // Five threads of 18 segments each; sin(πf) pins both ends, and thread k's sideways
        // amplitude grows by 0.15 per thread.
        for (int k = 0; k < 5; k++) {
            Vec3 last = from;
            int steps = 18;
            for (int s = 1; s <= steps; s++) {
                double f = (double) s / steps;
                double wobble = Math.sin(f * Math.PI) * 0.22;
                double phase = t * 0.35 + k * 1.3 + f * 6.0;
                Vec3 p = from.m_82549_(to.m_82546_(from).m_82490_(f))
                        .m_82549_(basis[0].m_82490_(Math.cos(phase) * wobble * (0.4 + k * 0.15)))
                        .m_82549_(basis[1].m_82490_(Math.sin(phase * 1.3) * wobble * (0.4 + k * 0.15)));
                WarlockFx.strip(last, p, 0.025, WarlockFx.GOLD, 0.55F * in);
                last = p;
            }
        }

        WarlockFx.glow(from, 0.25, WarlockFx.WHITE, 0.8F * in);
        WarlockFx.glow(from, 0.6, WarlockFx.GOLD, 0.35F * in);
        WarlockFx.glow(to, 1.4, WarlockFx.GOLD, 0.25F * in);
        // Texturing is turned back on here; the snapshot restores everything else.
        LegacyGL.enableTexture2D();
    }

}
