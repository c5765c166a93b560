/*
 * Draws the Tribunal model in a seated or reaching pose, plus a tunnel effect, using
 * fixed-function GL calls. seated and looming each push a matrix, move to the given relative
 * position, scale, draw the one shared model and pop, then leave lighting enabled. wormhole builds
 * a frame of three vectors from the look direction and UP. It draws the tunnel walls through
 * Cosmic, then rings, streaks and end caps with additive blending, and finally restores the GL
 * state it changed. Every tunnel vertex comes from point, which places it by depth, angle and
 * radius in that frame.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

/**
 * Renders the Tribunal seated, the Tribunal looming and reaching, and the
 * closing wormhole.
 */
@OnlyIn(Dist.CLIENT)
public final class TribunalRenderer {

    /** Model scale of the seated Tribunal. */
    public static final float THRONE_SCALE = 1.5f;
    /** Model scale of the looming Tribunal. */
    public static final float LOOM_SCALE = 1.1f;
    /** Eye height of the drawn seated Tribunal. */
    public static final float LOOM_EYE = 41.5f;

    /**
     * One model instance is shared by both poses, so each draw call passes its own pose, reach and
     * eye values.
     */
    private static final ModelTribunal MODEL = new ModelTribunal();
    /**
     * Reference axis combined with the look direction to get the tunnel's side vector.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private TribunalRenderer() {
    }

    /** Draws the seated Tribunal at {@code rel}, passing {@code eyes} on to the model. */
    public static void seated(Vec3 rel, float eyes, float time) {
        LegacyGL.pushMatrix();
        LegacyGL.disableFog();
        LegacyGL.translate(rel.f_82479_, rel.f_82480_, rel.f_82481_);
        // Scaling by (s, -s, -s) equals a 180° turn about x plus a uniform scale, so the model is
        // flipped upright without mirroring it.
        LegacyGL.scale(THRONE_SCALE, -THRONE_SCALE, -THRONE_SCALE);
        MODEL.draw(ModelTribunal.Pose.SEATED, 0f, eyes, time);
        LegacyGL.popMatrix();
        // Runs after the pop, so lighting ends up enabled whatever it was before the call.
        LegacyGL.enableLighting();
    }

    /**
     * Draws the reaching Tribunal at {@code rel}, turned by {@code yaw}. The
     * depth buffer is cleared first so the figure draws over the world.
     */
    public static void looming(Vec3 rel, float yaw, float reach, float time) {
        LegacyGL.pushMatrix();
        LegacyGL.disableFog();
        LegacyGL.clear(GL11.GL_DEPTH_BUFFER_BIT);
        LegacyGL.translate(rel.f_82479_, rel.f_82480_, rel.f_82481_);
        LegacyGL.rotate(yaw, 0, 1, 0);
        LegacyGL.scale(LOOM_SCALE, -LOOM_SCALE, -LOOM_SCALE);
        MODEL.draw(ModelTribunal.Pose.REACH, reach, 1f, time);
        LegacyGL.popMatrix();
        LegacyGL.enableLighting();
    }

    /**
     * The closing wormhole: a shader-lined tunnel along {@code look} with
     * rolling rings, star-streaks and a cap at each end.
     *
     * @param look     direction of the tunnel
     * @param strength fade envelope
     * @param time     animation time
     */
    public static void wormhole(Vec3 look, float strength, float time) {
        Vec3 f = look.m_82541_();
        Vec3 r = f.m_82537_(UP);
        // When the value tested is below 1e-6, the side vector falls back to the x axis instead of
        // being derived from the near-zero result.
        r = r.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : r.m_82541_();
        Vec3 u = r.m_82537_(f).m_82541_();

        LegacyGL.pushMatrix();
        LegacyGL.disableDepth();
        LegacyGL.disableFog();
        LegacyGL.disableLighting();
        LegacyGL.disableCull();
        LegacyGL.disableAlpha();
        LegacyGL.shadeModel(GL11.GL_SMOOTH);

        // Tunnel walls drawn through the cosmic shader.
        final Vec3 ff = f;
        // r is reassigned above, so the lambda cannot capture it directly; final copies are taken
        // for all three axes.
        final Vec3 fr = r;
        final Vec3 fu = u;
        Cosmic.draw(() -> tube(ff, fr, fu, -40, 150, 7), 12,
                strength, 2.2f * strength, 0.9f, 0.6f, 1f, false);

        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        // The destination factor ONE makes every later layer add light onto the tunnel walls
        // instead of covering them.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.depthMask(false);

        // Warp rings rolling down the tunnel toward the viewer, fading with distance.
        for (int i = 0; i < 36; i++) {
            // Each of the 36 rings sits 4 units apart and moves 3.5 units per time unit, wrapping
            // into [-6, 138). For example, i=2 and time=10 give 8-35=-27, then 117, so d=111 and
            // nearFade=1-111/144≈0.23.
            float d = (((i * 4f - time * 3.5f) % 144f) + 144f) % 144f - 6f;
            // hue cycles through 0, 0.5 and 1, so colours run from (0.6, 0.75, 1) to (1, 0.45, 1).
            float hue = (i % 3) / 2f;
            float nearFade = 1f - Math.max(0f, d) / 144f;
            ring(f, r, u, d, 6.3 + 0.5 * Mth.m_14031_(i + time * 0.1f), 0.7,
                    0.6f + 0.4f * hue, 0.45f + 0.3f * (1f - hue), 1f,
                    0.55f * strength * nearFade);
        }

        // Star-streaks along the inner walls.
        streaks(f, r, u, strength, time);

        // Bright cap at the far end, dim cap behind the viewer.
        cap(f.m_82490_(150), r, u, 22, 1f, 0.95f, 1f, strength);
        // Sits at -40 along the tunnel, the same depth where the tube begins.
        cap(f.m_82490_(-40), r, u, 14, 0.35f, 0.15f, 0.6f, 0.6f * strength);

        // Restores the states changed above and resets the blend function to the standard alpha
        // blend, leaving lighting enabled at the end.
        LegacyGL.shadeModel(GL11.GL_FLAT);
        LegacyGL.depthMask(true);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.disableBlend();
        LegacyGL.enableAlpha();
        LegacyGL.enableTexture2D();
        LegacyGL.enableCull();
        LegacyGL.enableDepth();
        LegacyGL.enableLighting();
        LegacyGL.popMatrix();
    }

    /**
     * Builds the tunnel as 10 slices from z0 to z1, each with 24 quads around the circle, giving
     * 240 position-only quads.
     */
    private static void tube(Vec3 f, Vec3 r, Vec3 u, double z0, double z1, double radius) {
        LegacyTessellator tes = LegacyTessellator.getInstance();
        LegacyBuffer buf = tes.getBuffer();
        int sides = 24;
        int steps = 10;
        buf.begin(GL11.GL_QUADS, LegacyFormat.POSITION);
        for (int j = 0; j < steps; j++) {
            double za = z0 + (z1 - z0) * j / steps;
            double zb = z0 + (z1 - z0) * (j + 1) / steps;
            for (int i = 0; i < sides; i++) {
                double a = 2 * Math.PI * i / sides;
                double b = 2 * Math.PI * (i + 1) / sides;
                put(buf, point(f, r, u, za, a, radius));
                put(buf, point(f, r, u, za, b, radius));
                put(buf, point(f, r, u, zb, b, radius));
                put(buf, point(f, r, u, zb, a, radius));
            }
        }
        tes.draw();
    }

    private static void ring(Vec3 f, Vec3 r, Vec3 u, double z, double radius, double thickness,
                             float cr, float cg, float cb, float alpha) {
        LegacyTessellator tes = LegacyTessellator.getInstance();
        LegacyBuffer buf = tes.getBuffer();
        int segs = 32;
        buf.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
        // The loop runs to segs inclusive, so the 33rd vertex pair repeats angle 0 and closes the
        // strip.
        for (int i = 0; i <= segs; i++) {
            double a = 2 * Math.PI * i / segs;
            Vec3 inner = point(f, r, u, z, a, radius - thickness);
            Vec3 outer = point(f, r, u, z, a, radius);
            // Inner vertices get alpha 0 and outer ones the given alpha, so each ring fades inward
            // over its thickness.
            buf.pos(inner.f_82479_, inner.f_82480_, inner.f_82481_).color(cr, cg, cb, 0f).endVertex();
            buf.pos(outer.f_82479_, outer.f_82480_, outer.f_82481_).color(cr, cg, cb, alpha).endVertex();
        }
        tes.draw();
    }

    private static void streaks(Vec3 f, Vec3 r, Vec3 u, float strength, float time) {
        LegacyTessellator tes = LegacyTessellator.getInstance();
        LegacyBuffer buf = tes.getBuffer();
        LegacyGL.glLineWidth(2f);
        buf.begin(GL11.GL_LINES, LegacyFormat.POSITION_COLOR);
        for (int i = 0; i < 60; i++) {
            // Each of the 60 streaks keeps its own angle slot, and the whole set slowly turns as
            // time grows.
            double a = 2 * Math.PI * i / 60 + time * 0.015;
            // Depth wraps into [-10, 140). For example, i=1 and time=20 give 37-120=-83, then 67,
            // so the tail is at 57 and the head at 71.
            float z = (((i * 37f - time * 6f) % 150f) + 150f) % 150f - 10f;
            // Radii of 5.2 to 6.4 keep the streaks inside the tube radius of 7.
            double rad = 5.2 + (i % 4) * 0.4;
            Vec3 tail = point(f, r, u, z, a, rad);
            Vec3 head = point(f, r, u, z + 14, a, rad);
            buf.pos(tail.f_82479_, tail.f_82480_, tail.f_82481_).color(1f, 1f, 1f, 0.8f * strength).endVertex();
            // The head fades to alpha 0, so each streak tapers away toward the far end.
            buf.pos(head.f_82479_, head.f_82480_, head.f_82481_).color(0.6f, 0.5f, 1f, 0f).endVertex();
        }
        tes.draw();
        // Resets the line width to 1 so later line drawing is not widened.
        LegacyGL.glLineWidth(1f);
    }

    private static void cap(Vec3 c, Vec3 r, Vec3 u, double radius, float cr, float cg, float cb, float alpha) {
        LegacyTessellator tes = LegacyTessellator.getInstance();
        LegacyBuffer buf = tes.getBuffer();
        int segs = 32;
        buf.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
        // The centre vertex carries the full alpha and the rim vertices alpha 0, so the cap reads
        // as a radial glow.
        buf.pos(c.f_82479_, c.f_82480_, c.f_82481_).color(cr, cg, cb, alpha).endVertex();
        for (int i = 0; i <= segs; i++) {
            double a = 2 * Math.PI * i / segs;
            Vec3 p = c.m_82549_(r.m_82490_(Math.cos(a) * radius)).m_82549_(u.m_82490_(Math.sin(a) * radius));
            buf.pos(p.f_82479_, p.f_82480_, p.f_82481_).color(cr, cg, cb, 0f).endVertex();
        }
        tes.draw();
    }

    private static Vec3 point(Vec3 f, Vec3 r, Vec3 u, double z, double a, double radius) {
        // Combines f scaled by z with r scaled by cos(a)·radius and u scaled by sin(a)·radius, the
        // same placement rule cap uses around its centre.
        return f.m_82490_(z).m_82549_(r.m_82490_(Math.cos(a) * radius)).m_82549_(u.m_82490_(Math.sin(a) * radius));
    }

    private static void put(LegacyBuffer buf, Vec3 v) {
        buf.pos(v.f_82479_, v.f_82480_, v.f_82481_).endVertex();
    }
}
