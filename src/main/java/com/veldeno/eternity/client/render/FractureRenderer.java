/*
 * Draws each sky fracture in six layered passes: a glow strip on both sides of the centreline, the
 * broken shards filled through Cosmic.draw, sparks, dark drifting debris, shard outlines and two
 * crack passes. renderAll sets the shared GL state once for all fractures and restores it
 * afterwards. render then switches between additive and normal alpha blending from pass to pass.
 * Every vertex comes from SkyFracture.direction in the fracture's (u, v) coordinates, scaled out
 * to 1.2 times RiftRenderer.farPlane(). Growth drives what shows: shards break, sparks appear and
 * cracks lengthen as it rises.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.SkyFracture;
import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.Collection;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

/**
 * Renders each active sky fracture: a violet glow along the fissure, the broken
 * shards with their drifting debris and glowing outlines, sparks inside the
 * fissure's envelope and glowing cracks.
 */
@OnlyIn(Dist.CLIENT)
public final class FractureRenderer {

    private FractureRenderer() {}

    public static void renderAll(Collection<SkyFracture> fractures,
            float partialTicks, float spread, float time) {
        if (fractures.isEmpty()) {
            return;
        }
        // All geometry sits at this radius. The spark, edge and crack widths below are fractions
        // of it, so they keep the same proportion to the fracture at any distance.
        double dist = RiftRenderer.farPlane() * 1.2D;

        LegacyGL.pushMatrix();
        LegacyGL.disableFog();
        LegacyGL.disableCull();
        LegacyGL.disableLighting();
        LegacyGL.enableBlend();
        // Depth writes stay off for every pass, so later translucent layers are never rejected by
        // the depth of earlier ones.
        LegacyGL.depthMask(false);

        for (SkyFracture f : fractures) {
            // Growth is sampled per fracture with partialTicks. The spread value reaches render as
            // its azimuth argument.
            render(f, dist, f.growth(partialTicks), spread, time);
        }

        // Restore the render state
        LegacyGL.depthMask(true);
        // render leaves additive blending set, so the usual alpha blend function is put back
        // before blending is turned off.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.disableBlend();
        LegacyGL.enableTexture2D();
        LegacyGL.enableCull();
        LegacyGL.enableLighting();
        LegacyGL.popMatrix();
    }

    private static void render(SkyFracture f, double dist, float growth,
            float azimuth, float time) {
        // A fracture that has barely started draws nothing and changes no GL state.
        if (growth <= 0.001f) {
            return;
        }
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();

        additive();
        LegacyGL.shadeModel(GL11.GL_SMOOTH);

        // 1) Soft violet glow on both sides of the centreline, fading outward
        int bins = 24; // bins along the fissure, full length (tapered by the envelope)
        // Each strip pairs an outer vertex at 2.4 times the envelope, with alpha 0, and a centre
        // vertex with alpha 0.28 * growth. Smooth shading blends the two into a fade. With bins =
        // 24 there are 25 pairs per strip.
        buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
        for (int i = 0; i <= bins; i++) {
            // This steps u from -halfLength to +halfLength. For example, with halfLength 12 the
            // step is 1, so i = 0 gives -12 and i = 24 gives 12.
            float u = -f.halfLength + 2.0f * f.halfLength * i / bins;
            float half = f.envelope(u) * 2.4f;
            put(buffer, f, u, -half, azimuth, dist)
                    .color(0.35f, 0.12f, 0.7f, 0.0f).endVertex();
            put(buffer, f, u, 0.0D, azimuth, dist)
                    .color(0.45f, 0.2f, 0.9f, 0.28f * growth).endVertex();
        }
        tessellator.draw();
        buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
        for (int i = 0; i <= bins; i++) {
            float u = -f.halfLength + 2.0f * f.halfLength * i / bins;
            float half = f.envelope(u) * 2.4f;
            put(buffer, f, u, 0.0D, azimuth, dist)
                    .color(0.45f, 0.2f, 0.9f, 0.28f * growth).endVertex();
            put(buffer, f, u, half, azimuth, dist)
                    .color(0.35f, 0.12f, 0.7f, 0.0f).endVertex();
        }
        tessellator.draw();

        // Flat shading is restored here because the later passes give all vertices of a primitive
        // the same colour.
        LegacyGL.shadeModel(GL11.GL_FLAT);

        // 2) Broken shards, slightly enlarged, filled with the cosmic effect
        Cosmic.draw(() -> {
            // Only shards whose breakAt is below growth are filled, each swelled by 4% about its
            // centre (cu, cv). The POSITION format carries no colour, so quad emits positions
            // only.
            buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION);
            for (SkyFracture.Shard s : f.shards) {
                if (s.breakAt < growth) {
                    quad(buffer, f, s.u, s.v, 1.04f, s.cu, s.cv, azimuth, dist);
                }
            }
            tessellator.draw();
        }, 12, 1.0f, 1.9f, 0.55f, 0.6f, 1.0f, false);
        // Additive state is set again before the sparks rather than relying on it surviving the
        // Cosmic pass.
        additive();

        // 3) Sparks within the envelope, revealed outward from the centreline as the fracture grows
        double starR = dist * 0.0035D;
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        for (float[] st : f.sparks) {
            float env = f.envelope(st[0]);
            // Each spark is (u, v, phase, size). Its threshold grows with distance from the
            // centreline: v = 0 gives 0.3, and |v| equal to the envelope gives 0.9. The max guard
            // keeps a zero envelope from dividing by zero.
            float reveal = 0.3f + 0.6f * Math.abs(st[1]) / Math.max(1.0e-4f, env);
            if (growth < reveal) {
                continue;
            }
            // st[2] offsets each spark's phase, so the sparks do not twinkle together.
            float tw = 0.5f + 0.5f * Mth.m_14031_(time * 0.15f + st[2] * 40.0f);
            Vec3 dir = f.direction(st[0], st[1], azimuth).m_82490_(dist);
            billboard(buffer, dir, starR * st[3], 0.85f, 0.8f, 1.0f, 0.9f * tw);
        }
        tessellator.draw();

        // 4) Dark copies of freshly broken shards drifting away and fading
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // Debris uses normal alpha blending, so its dark colour darkens what lies behind instead
        // of adding light. Additive blending returns at the next additive() call.
        buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);
        for (SkyFracture.Shard sh : f.shards) {
            // Debris lasts for 0.35 of growth after a break. For example, breakAt 0.4 and growth
            // 0.575 give t = 0.5 and alpha 0.45. The strict bounds leave out the exact break
            // moment and the end of the window.
            float t = (growth - sh.breakAt) / 0.35f;
            if (t > 0.0f && t < 1.0f) {
                debris(buffer, f, sh, t, azimuth, dist, 0.11f, 0.04f, 0.2f, 0.9f * (1.0f - t));
            }

        }
        tessellator.draw();
        additive();

        // 5) Glowing shard outlines, flaring the instant a shard breaks
        double edge = dist * 0.0011D;
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        for (SkyFracture.Shard sh : f.shards) {
            float since = growth - sh.breakAt;
            // Each shard's edges twinkle at their own phase
            float flicker = 0.75f + 0.25f * Mth.m_14031_(time * 0.6f + sh.cu * 90.0f);
            if (since > 0.0f) { // broken: thick bright outline that settles down
                // Example: since = 0 gives flare 1, a width of 3 * edge and alpha 1 * flicker.
                // Once since reaches 0.2, flare is 0, giving width edge and alpha 0.35 * flicker.
                float flare = 1.0f - Mth.m_14036_(since / 0.2f, 0.0f, 1.0f);
                outline(buffer, f, sh.u, sh.v, 0.0f, 0.0f, 0.0f, 1.0f, azimuth, dist, edge * (1.0f + 2.0f * flare),
                        0.70f, 0.55f, 1.0f, (0.35f + 0.65f * flare) * flicker);
                // This uses the same drift and the same 0.35 window as the debris, so the second
                // outline moves with its dark copy.
                float t = since / 0.35f; // the outline also drifts away with the debris and fades
                if (t < 1.0f) {
                    float[] tr = drift(f, sh, t);
                    outline(buffer, f, sh.u, sh.v, tr[0], tr[1], tr[2], tr[3], azimuth, dist,
                            edge, 0.60f, 0.35f, 1.0f, 0.7f * (1.0f - t));
                }
            } else if (since > -0.06f) { // about to break: faint thin outline
                // Example: since = -0.03 gives pre = 0.5. At -0.06 the outline is invisible.
                float pre = 1.0f + since / 0.06f; // ramps 0->1 just before the break
                outline(buffer, f, sh.u, sh.v, 0.0f, 0.0f, 0.0f, 1.0f,
                        azimuth, dist, edge * 0.7f, 0.8f, 0.65f, 1.0f, 0.6f * pre * flicker);
            }
        }
        tessellator.draw();

        // 6) Cracks: a wide dim violet pass, then a thin bright core
        drawCracks(f, growth, azimuth, dist, dist * 0.0055D, 0.55f, 0.3f, 1.0f, 0.3f, time); //wider dimmer violet vein
        drawCracks(f, growth, azimuth, dist, dist * 0.0012D, 0.95f, 0.9f, 1.0f, 0.95f, time); //thinner bright core

    }

    /* ---------------- shard drift kinematics -------------------------------- */

    /**
     * Offset of a broken shard at drift progress {@code t} (eased in).
     * Returns { offset in v, offset in u, rotation (rad), scale }.
     */
    private static float[] drift(SkyFracture f, SkyFracture.Shard s, float t) {
        // Example: t = 0.5 gives e = 0.25, so the shard has moved a quarter of its full offset and
        // its scale is 0.98.
        float e = t * t; //ease-in
        // The order is v offset first, then u offset. Callers index tr on that basis.
        return new float[] { s.push * e * f.halfWidth * 1.6f, s.slide * e * f.halfWidth, s.spin * e, 1.0f - 0.08f * e };

    }

    private static void debris(LegacyBuffer b, SkyFracture f, SkyFracture.Shard s, float t,
            float azimuth, double dist, float r, float g, float bl, float a) {
        // The four corners are moved and then emitted as triangles 0-1-2 and 0-2-3, which matches
        // the GL_TRIANGLES batch begun by the caller.
        float[] tr = drift(f, s, t);
        Vec3[] m = new Vec3[4];
        for (int k = 0; k < 4; k++) {
            m[k] = moved(f, s, k, tr, azimuth, dist);
        }
        int[] ord = { 0, 1, 2, 0, 2, 3 };
        for (int k : ord) {
            b.pos(m[k].f_82479_, m[k].f_82480_, m[k].f_82481_).color(r, g, bl, a).endVertex();
        }
    }

    private static Vec3 moved(SkyFracture f, SkyFracture.Shard s, int k, float[] tr,
            float azimuth, double dist) {
        // Corner offsets from (cu, cv) are rotated by tr[2] and shifted by tr[1] in u and tr[0] in
        // v. The radius is then scaled by tr[3], so a drifting shard also shrinks toward the
        // viewer.
        float dx = s.u[k] - s.cu, dv = s.v[k] - s.cv;
        float cs = Mth.m_14089_(tr[2]), sn = Mth.m_14031_(tr[2]);
        float u = s.cu + tr[1] + dx * cs - dv * sn;
        float v = s.cv + tr[0] + dx * sn + dv * cs;
        return f.direction(u, v, azimuth).m_82490_(dist * tr[3]);
    }

    /** One tile in envelope coordinates, optionally drifted first, as light strips. */
    private static void outline(LegacyBuffer b, SkyFracture f, float[] us, float[] vs,
            float dU, float dV, float rot, float scale, float azimuth, double dist, double half,
            float r, float g, float bl, float a) {
        // The centre is the average of the four corners, not the shard's stored cu/cv. dU is added
        // to v and dV to u, which lines up with callers passing tr[0] and tr[1] in drift's order.
        float cu = (us[0] + us[1] + us[2] + us[3]) / 4f, cv = (vs[0] + vs[1] + vs[2] + vs[3]) / 4f;
        float c = Mth.m_14089_(rot), sn = Mth.m_14031_(rot);
        Vec3[] p = new Vec3[4];
        for (int k = 0; k < 4; k++) {
            float dx = us[k] - cu, dv = vs[k] - cv;
            float u = cu + dV + dx * c - dv * sn;
            float v = cv + dU + dx * sn + dv * c;
            p[k] = f.direction(u, v, azimuth).m_82490_(dist * scale);
        }
        // Four segments close the loop through (k + 1) % 4. Alpha is the same at both ends of each
        // segment.
        for (int k = 0; k < 4; k++) {
            segment(b, p[k], p[(k + 1) % 4], half, r, g, bl, a, a);
        }
    }

    /* ---------------- cracks (zigzag glowing lines) ------------------------- */

    private static void drawCracks(SkyFracture f, float growth, float azimuth, double dist,
            double halfWidth, float r, float g, float bl, float maxAlpha, float time) {
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);

        // cracks and crackDelay are parallel lists indexed by c. Each crack is a flat array of
        // interleaved u, v pairs.
        for (int c = 0; c < f.cracks.size(); c++) {
            float[] line = f.cracks.get(c);
            float delay = f.crackDelay.get(c);
            // Example: delay 0.2, growth 0.6 and 5 points give local = 0.5 and upTo = 2, so
            // segments 0 and 1 draw in full. At growth 0.65, upTo is 2.25, so segment 2 also
            // draws, at a quarter of its length.
            float local = Mth.m_14036_((growth - delay) / (1.0f - delay), 0.0f, 1.0f);
            int pts = line.length / 2;
            float upTo = local * (pts - 1);
            // Veins flicker independently
            float veinFlicker = 0.7f + 0.3f * Mth.m_14031_(time * 0.5f + c * 1.9f);
            for (int s = 0; s < pts - 1; s++) {
                if (s >= upTo) {
                    break;
                }
                float tEnd = Math.min(1.0f, upTo - s);
                float su = line[s * 2];

                float sv = line[s * 2 + 1];
                float eu = su + (line[(s + 1) * 2] - su) * tEnd;
                float ev = sv + (line[(s + 1) * 2 + 1] - sv) * tEnd;
                Vec3 p0 = f.direction(su, sv, azimuth).m_82490_(dist);
                Vec3 p1 = f.direction(eu, ev, azimuth).m_82490_(dist);
                // Thicker at the origin and tapering toward the crack's end
                float taper0 = 1.0f - (float) s / pts;
                float taper1 = 1.0f - (float) (s + 1) / pts;
                segment(buffer, p0, p1, halfWidth * taper0,
                        r, g, bl, maxAlpha * veinFlicker * taper0,
                        maxAlpha * veinFlicker * taper1);
            }
        }
        tessellator.draw();
    }

    /* ---------------- render state + geometry helpers ------------------------- */

    private static void additive() {
        // SRC_ALPHA with ONE adds alpha-weighted colour onto what is already drawn. Texturing is
        // off because none of these formats carry texture coordinates.
        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.depthMask(false);

    }

    private static LegacyBuffer put(LegacyBuffer b, SkyFracture f, double u, double v,
            float azimuth, double dist) {
        // The buffer is returned so callers can chain the colour and endVertex.
        Vec3 p = f.direction(u, v, azimuth).m_82490_(dist);
        return b.pos(p.f_82479_, p.f_82480_, p.f_82481_);
    }

    /** Emits a quad (as two triangles) in envelope coordinates, scaled about a centre. */
    private static void quad(LegacyBuffer buffer, SkyFracture f, float[] us, float[] vs,
            float swell, float cu, float cv, float azimuth, double dist) {
        // Example: with swell 1.04, a corner 1 unit from the centre lands 1.04 units away.
        int[] ord = { 0, 1, 2, 0, 2, 3 };
        for (int k : ord) {
            double u = cu + (us[k] - cu) * swell;
            double v = cv + (vs[k] - cv) * swell;
            Vec3 p = f.direction(u, v, azimuth).m_82490_(dist);
            buffer.pos(p.f_82479_, p.f_82480_, p.f_82481_).endVertex();
        }
    }

    /** Quad of the given width from {@code a} to {@code b}, alpha going from alphaA to alphaB. */
    private static void segment(LegacyBuffer buffer, Vec3 a, Vec3 b, double width,
            float r, float g, float bl, float alphaA, float alphaB) {
        Vec3 d = b.m_82546_(a);
        // When the segment has no length or runs along the line of sight, this product is near
        // zero and the method emits nothing. The next quad in the batch is then still whole.
        Vec3 perp = d.m_82537_(a); // perpendicular to the segment and the line of sight
        if (perp.m_82556_() < 1.0e-10D) {
            return;
        }
        // Half the width is applied on each side, so the quad spans the full width.
        perp = perp.m_82541_().m_82490_(width / 2.0D);
        buffer.pos(a.f_82479_ - perp.f_82479_, a.f_82480_ - perp.f_82480_, a.f_82481_ - perp.f_82481_)
                .color(r, g, bl, alphaA).endVertex();
        buffer.pos(a.f_82479_ + perp.f_82479_, a.f_82480_ + perp.f_82480_, a.f_82481_ + perp.f_82481_)
                .color(r, g, bl, alphaA).endVertex();
        buffer.pos(b.f_82479_ + perp.f_82479_, b.f_82480_ + perp.f_82480_, b.f_82481_ + perp.f_82481_)
                .color(r, g, bl, alphaB).endVertex();
        buffer.pos(b.f_82479_ - perp.f_82479_, b.f_82480_ - perp.f_82480_, b.f_82481_ - perp.f_82481_)
                .color(r, g, bl, alphaB).endVertex();
    }

    /** Small camera-facing quad (billboard) centred on {@code at}. */
    private static void billboard(LegacyBuffer buffer, Vec3 at, double size,
            float r, float g, float bl, float a) {
        Vec3 normal = at.m_82541_();
        Vec3 not = new Vec3(0.0D, 1.0D, 0.0D);
        // Near the straight up or down view this product vanishes, so the x axis is used instead.
        Vec3 right = normal.m_82537_(not); //n x WORLD_UP
        right = right.m_82556_() < 1.0e-6D ? new Vec3(1.0D, 0.0D, 0.0D) : right.m_82541_();
        // right and up both lie across the view direction, so the quad faces the viewer. Each is
        // scaled by size, so the quad spans 2 * size per side.
        Vec3 up = right.m_82537_(normal).m_82541_();
        right = right.m_82490_(size);
        up = up.m_82490_(size);
        buffer.pos(at.f_82479_ - right.f_82479_ - up.f_82479_, at.f_82480_ - right.f_82480_ - up.f_82480_,
                at.f_82481_ - right.f_82481_ - up.f_82481_).color(r, g, bl, a).endVertex();
        buffer.pos(at.f_82479_ + right.f_82479_ - up.f_82479_, at.f_82480_ + right.f_82480_ - up.f_82480_,
                at.f_82481_ + right.f_82481_ - up.f_82481_).color(r, g, bl, a).endVertex();
        buffer.pos(at.f_82479_ + right.f_82479_ + up.f_82479_, at.f_82480_ + right.f_82480_ + up.f_82480_,
                at.f_82481_ + right.f_82481_ + up.f_82481_).color(r, g, bl, a).endVertex();
        buffer.pos(at.f_82479_ - right.f_82479_ + up.f_82479_, at.f_82480_ - right.f_82480_ + up.f_82480_,
                at.f_82481_ - right.f_82481_ + up.f_82481_).color(r, g, bl, a).endVertex();
    }
}
