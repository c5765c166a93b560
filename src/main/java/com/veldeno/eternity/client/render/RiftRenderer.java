package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.Rift;
import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

/**
 * Draws rifts as camera-facing openings: a soft halo, growing fractures, a
 * cosmic-filled opening and glowing edges. Rifts beyond the far-plane shell
 * are folded back onto it, keeping their direction.
 */
@OnlyIn(Dist.CLIENT)
public final class RiftRenderer {

    /** Far plane distance in blocks. */
    public static double farPlane() {
        // viewDistance is in chunks; one chunk = 16 blocks.
        return Minecraft.m_91087_().f_91066_.m_193772_() * 16.0;
    }

    private RiftRenderer() {}

    /**
     * Folds {@code (dx, dy, dz)} onto a shell at {@code 1.15 * far plane},
     * sized relative to the rift diameter. Returns
     * {@code [x, y, z, distanceScale]}.
     */
    public static double[] project(double dx, double dy, double dz, double diameter) {
        double far = farPlane() * 1.15;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d <= far) {
            return new double[]{ dx, dy, dz, 1.0 };
        }

        // r is below 1 here because d exceeds far. Example: a view distance of 12 chunks gives a
        // far plane of 192 and a shell at 220.8. A rift at d 441.6 gets r 0.5. With a diameter of
        // 100 the floor is 220.8 * 0.05 / 100 = 0.11, so the scale stays 0.5.
        double r = far / d;
        // Never shrink the rift below 5% of the shell radius.
        double size = Math.max(r, far * 0.05 / diameter);
        return new double[]{ dx * r, dy * r, dz * r, size };
    }

    /** Renders all visible rifts. */
    public static void renderAll(Collection<Rift> rifts, Vec3 view, float partialTick) {
        // Returning before pushMatrix leaves GL state untouched when there is nothing to draw.
        if (rifts.isEmpty()) {
            return;
        }

        LegacyGL.pushMatrix();

        // No fog, culling or lighting for the rift pass.
        LegacyGL.disableFog();
        LegacyGL.disableCull();
        LegacyGL.disableLighting();

        for (Rift rift : rifts) {
            float open = rift.openness(partialTick);
            // The comparison is negated so that a NaN openness is skipped as well.
            if (!(open > 0.001F)) {
                continue;
            }

            // Rifts seen through the world skip the depth test.
            if (rift.seenThroughWorld()) {
                LegacyGL.disableDepth();
            }

            render(rift, view, open, partialTick);
            // Depth is re-enabled after every rift so a see-through rift does not leave it off for
            // the next one.
            LegacyGL.enableDepth();
        }

        LegacyGL.enableCull();
        LegacyGL.enableLighting();
        LegacyGL.popMatrix();
    }

    private static void render(Rift rift, Vec3 view, float open, float partialTick) {
        double[] proj = project(
                rift.x - view.f_82479_, rift.y - view.f_82480_, rift.z - view.f_82481_,
                rift.height);

        // Half height of the rift, scaled by the projection.
        double h = rift.height * 0.5 * proj[3];

        // Billboard basis: horizontal right axis perpendicular to the view
        // direction, falling back to +x when directly above or below.
        double hx = proj[0];
        double hz = proj[2];
        double len = Math.sqrt(hx * hx + hz * hz);
        // (-hz, hx) / len is the horizontal unit vector at right angles to the camera-to-rift
        // direction.
        double rx = len < 0.0001 ? 1.0 : -hz / len;
        double rz = len < 0.0001 ? 0.0 : hx / len;
        // Both axes are scaled by h, so plane units are half-heights and v = ±1 reaches the top
        // and bottom.
        Plane plane = new Plane(
                proj[0], proj[1], proj[2],
                rx * h, rz * h, h);

        // Minimum line width in plane units, so lines stay visible at distance.
        double dist = Math.sqrt(proj[0] * proj[0] + proj[1] * proj[1] + proj[2] * proj[2]);
        // e turns a width proportional to distance into half-height units. At distance 100 with h
        // 5, e is 0.024.
        double e = dist * 0.0012 / h;

        // When f_91074_ is null the clock is partialTick alone, so the flicker still runs.
        float time = (Minecraft.m_91087_().f_91074_ == null ? 0
                : Minecraft.m_91087_().f_91074_.f_19797_) + partialTick;
        // Slow flicker, offset per rift.
        float flicker = 0.78F + 0.22F * Mth.m_14031_(time * 0.9F + rift.id)
                * Mth.m_14031_(time * 0.37F + rift.id * 3);
        // True only when the scale is below 1, and then the smaller count is passed to
        // Cosmic.draw.
        boolean far = proj[3] < 1.0;

        LegacyTessellator tess = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tess.getBuffer();

        additive();
        LegacyGL.shadeModel(GL11.GL_SMOOTH);

        // Soft radial halo behind the opening.
        buffer.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
        // centre has 49 entries, one per strip row, and index 24 is the middle row at v = 0. Rim
        // vertices have alpha 0, so the fan fades outward.
        plane.vertex(buffer, rift.centre[24], 0).color(0.5F, 0.2F, 1.0F, 0.28F * open * flicker).endVertex();
        for (int i = 0; i <= 32; i++) {
            double ang = 2.0 * Math.PI * i / 32.0;
            plane.vertex(buffer, Math.cos(ang) * 0.45, Math.sin(ang) * 1.1)
                    .color(0.2F, 0.0F, 0.5F, 0.0F).endVertex();
        }
        tess.draw();

        // Fractures: a wide violet glow, then a thin bright core.
        drawFractures(rift, plane, open, flicker, Math.max(0.012, e * 4.0), 0.55F, 0.25F, 1.0F, 0.30F);
        drawFractures(rift, plane, open, flicker, Math.max(0.0028, e), 1.0F, 0.93F, 1.0F, 0.95F);

        LegacyGL.shadeModel(GL11.GL_FLAT);

        // The opening itself: a strip along the rift's centre line and
        // half-widths, filled by the cosmic pass.
        double normalMinimum = e * 1.5;
        Cosmic.draw(() -> {
            buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION);
            for (int i = 0; i <= 48; i++) {
                // The strip spans v * open, so at open 0.5 it covers -0.5..0.5.
                double v = -1.0 + 2.0 * i / 48.0;
                double w = Math.max(normalMinimum, rift.half[i] * open);
                plane.vertex(buffer, rift.centre[i] - w, v * open).endVertex();
                plane.vertex(buffer, rift.centre[i] + w, v * open).endVertex();
            }
            tess.draw();
        }, far ? 7 : 14, 1.0F, 1.7F, 1.0F, 0.75F, 1.0F, false);

        // Additive state is set again for the edges instead of relying on what the cosmic pass
        // leaves set.
        additive();
        LegacyGL.shadeModel(GL11.GL_SMOOTH);

        // Each side: a wide violet glow, then a thin bright rim.
        for (int side = -1; side <= 1; side += 2) {
            drawEdge(rift, plane, open, side, Math.max(0.035, e * 6.0), normalMinimum, 0.50F, 0.15F, 1.0F, 0.50F * flicker);
            drawEdge(rift, plane, open, side, Math.max(0.008, e * 1.5), normalMinimum, 1.0F, 0.95F, 1.0F, 1.0F);
        }

        // Restore default blend, depth and texture state.
        LegacyGL.shadeModel(GL11.GL_FLAT);
        LegacyGL.depthMask(true);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.disableBlend();
        LegacyGL.enableTexture2D();
    }

    private static void additive() {
        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.depthMask(false);
    }

    /** Glowing band along one side of the opening, fading outward. */
    private static void drawEdge(Rift rift, Plane plane, float open, int side,
                                 double near, double edge, float r, float g, float b, float alpha) {
        LegacyBuffer buffer = LegacyTessellator.getInstance().getBuffer();
        buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
        for (int i = 0; i <= 48; i++) {
            double v = -1.0 + 2.0 * i / 48.0;
            double av = v * open;
            double rim = rift.centre[i] + side * Math.max(edge, rift.half[i] * open);
            // Alpha is full at av = 0 and halves toward the ends, e.g. 0.5 at av = ±1. The max
            // keeps the square root real if av passes ±1.
            float profile = 0.5F + 0.5F * (float) Math.sqrt(Math.max(0, 1 - av * av));
            float a = alpha * profile;
            plane.vertex(buffer, rim, av).color(r, g, b, a * open).endVertex();
            // The outer vertex has alpha 0, so the band fades out over the width near.
            plane.vertex(buffer, rim + side * near, av).color(r * 0.4F, g * 0.1F, b, 0.0F).endVertex();
        }
        LegacyTessellator.getInstance().draw();
    }

    /** Grows each fracture polyline from its start as the rift opens. */
    private static void drawFractures(Rift rift, Plane plane, float open, float flicker,
                                      double width, float r, float g, float b, float alpha) {
        LegacyBuffer buffer = LegacyTessellator.getInstance().getBuffer();
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        for (int f = 0; f < rift.fractures.size(); f++) {
            float[] vertices = rift.fractures.get(f);
            float delay = rift.fractureDelay.get(f);
            // Growth starts once open passes the fracture's delay. Delay 0.4 with open 0.7 gives
            // progress 0.5.
            float progress = Mth.m_14036_((open - delay) / (1.0F - delay), 0.0F, 1.0F);
            // A trailing odd value in vertices is ignored, and fewer than two points draw nothing.
            int points = vertices.length / 2;
            // Measured in segments. 5 points at progress 0.5 give 2.0, so segments 0 and 1 draw in
            // full. At 2.3, segment 2 draws 30% of its length.
            float visible = progress * (points - 1);
            for (int s = 0; s < points - 1 && s < visible; s++) {
                float span = Math.min(1.0F, visible - s);
                double u0 = vertices[s * 2];
                double v0 = vertices[s * 2 + 1];
                double u1 = u0 + (vertices[(s + 1) * 2] - u0) * span;
                double v1 = v0 + (vertices[(s + 1) * 2 + 1] - v0) * span;
                double du = u1 - u0;
                double dv = v1 - v0;
                double length = Math.sqrt(du * du + dv * dv);
                // Zero-length pieces are skipped because their normal would divide by zero.
                if (length < 1.0E-6) {
                    continue;
                }

                // One quad per segment, width and alpha tapering toward the end.
                double fatten0 = 1.0 - (double) s / points;
                double fatten1 = 1.0 - (double) (s + 1) / points;
                double nu0 = -dv / length * width * fatten0;
                double nv0 = du / length * width * fatten0;
                double nu1 = -dv / length * width * fatten1;
                double nv1 = du / length * width * fatten1;
                float a0 = alpha * flicker * (float) fatten0;
                float a1 = alpha * flicker * (float) fatten1;
                plane.vertex(buffer, u0 - nu0, v0 - nv0).color(r, g, b, a0).endVertex();
                plane.vertex(buffer, u0 + nu0, v0 + nv0).color(r, g, b, a0).endVertex();
                plane.vertex(buffer, u1 + nu1, v1 + nv1).color(r, g, b, a1).endVertex();
                plane.vertex(buffer, u1 - nu1, v1 - nv1).color(r, g, b, a1).endVertex();
            }
        }
        LegacyTessellator.getInstance().draw();
    }

    /** Maps (u, v) on the rift's billboard to camera-relative positions. */
    private static final class Plane {
        final double cx, cy, cz;
        final double rx, rz;
        final double up;

        Plane(double cx, double cy, double cz, double rx, double rz, double up) {
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.rx = rx;
            this.rz = rz;
            this.up = up;
        }

        /**
         * u runs along the horizontal right axis and v along world up. render has already scaled
         * both by the half-height.
         */
        LegacyBuffer vertex(LegacyBuffer buffer, double u, double v) {
            return buffer.pos(cx + rx * u, cy + up * v, cz + rz * u);
        }
    }
}
