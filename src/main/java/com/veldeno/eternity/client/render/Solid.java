/*
 * Writes simple shaded geometry for props into the shared tessellator's buffer. begin must come
 * first: it opens a quad batch and resets the colour to white. box, boxAt, face and tube then
 * append vertices, and end draws them all at once. The texture scale, the colour and the buffer
 * are static and shared, so only one batch can be open at a time. A colour lasts until the next
 * color or begin. quad and vertex multiply that colour by a shade taken from each normal, and
 * curve supplies points for tube.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyTessellator;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL11;

/**
 * Batched solid geometry for the hand-built props: boxes, textured faces and tubes, written as
 * quads into the shared tessellator between begin and end. Faces are shaded by their direction
 * (top brightest, bottom darkest) on top of the current colour, as lighting is off for these
 * props, and boxes and tubes take their texture coordinates from position times the scale given
 * to begin.
 */
@OnlyIn(Dist.CLIENT)
final class Solid {

    /**
     * Read by box and tube only; face uses its texture coordinates as given.
     */
    private static double texScale = 1.0;
    /**
     * Reset to white by every begin.
     */
    private static float red = 1.0F, green = 1.0F, blue = 1.0F;

    private Solid() {
    }

    /** Opens a batch; texScale is texture repeats per block on boxes and tubes. */
    static void begin(double texScale) {
        Solid.texScale = texScale;
        red = green = blue = 1.0F;
        // Geometry calls made before this, or after end, write into a buffer that hasn't been
        // begun.
        LegacyTessellator.getInstance().getBuffer().begin(GL11.GL_QUADS, LegacyFormat.POSITION_TEX_COLOR_NORMAL);
    }

    /** Colour of the geometry that follows, until the next call. */
    static void color(float r, float g, float b) {
        red = r;
        green = g;
        blue = b;
    }

    /** Draws the batch. */
    static void end() {
        LegacyTessellator.getInstance().draw();
    }

    /** An axis-aligned box between two corners. */
    static void box(double x0, double y0, double z0, double x1, double y1, double z1) {
        // Texture coordinates are position times s, so boxes placed side by side tile the texture
        // without a seam. With s at 16, the top of a box from x 0 to 0.5 spans u 0 to 8.
        double s = texScale;
        // +Y, -Y
        quad(x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0, 1, 0, x0 * s, z0 * s, x1 * s, z1 * s);
        // The bottom face runs v from z1 to z0, the reverse of the top, so it reads the right way
        // round from below.
        quad(x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, 0, -1, 0, x0 * s, z1 * s, x1 * s, z0 * s);
        // +Z, -Z
        quad(x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1, 0, 0, 1, x0 * s, -y1 * s, x1 * s, -y0 * s);
        // Each side face runs u toward the viewer's right seen from outside: +x on +Z, −x here, −z
        // on +X and +z on −X. Textures therefore never show mirrored.
        quad(x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0, 0, 0, -1, -x1 * s, -y1 * s, -x0 * s, -y0 * s);
        // +X, -X
        quad(x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0, 1, 0, 0, -z1 * s, -y1 * s, -z0 * s, -y0 * s);
        quad(x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1, -1, 0, 0, z0 * s, -y1 * s, z1 * s, -y0 * s);
    }

    /** A box of size w, h, d centred on (cx, cy, cz). */
    static void boxAt(double cx, double cy, double cz, double w, double h, double d) {
        // boxAt(0, 1, 0, 2, 2, 2) becomes box(−1, 0, −1, 1, 2, 1).
        box(cx - w / 2, cy - h / 2, cz - d / 2, cx + w / 2, cy + h / 2, cz + d / 2);
    }

    /**
     * A parallelogram from origin along edgeU and edgeV, facing (nx, ny, nz), showing the part of
     * the texture from (u0, v0) spanning uSpan by vSpan. The texture's top edge lies along
     * origin + edgeV.
     */
    static void face(double[] origin, double[] edgeU, double[] edgeV, int nx, int ny, int nz, int u0, int v0,
                     float uSpan, float vSpan) {
        double ax = origin[0], ay = origin[1], az = origin[2];
        double bx = ax + edgeU[0], by = ay + edgeU[1], bz = az + edgeU[2];
        double cx = bx + edgeV[0], cy = by + edgeV[1], cz = bz + edgeV[2];
        double dx = ax + edgeV[0], dy = ay + edgeV[1], dz = az + edgeV[2];
        // Corners go in as origin + edgeV, origin, origin + edgeU, then both edges, so quad lays
        // (u0, v0) at origin + edgeV and (u1, v1) at origin + edgeU.
        quad(dx, dy, dz, ax, ay, az, bx, by, bz, cx, cy, cz, nx, ny, nz, u0, v0, u0 + uSpan, v0 + vSpan);
    }

    /** n points along the quadratic curve from a to c, pulled toward b. */
    static double[][] curve(double[] a, double[] b, double[] c, int n) {
        // An n of 0 gives an empty array, and a negative n throws NegativeArraySizeException.
        double[][] points = new double[n][3];

        for (int i = 0; i < n; i++) {
            // t runs from 0 to 1 in equal steps; an n of 1 gives the single point a.
            double t = n > 1 ? (double) i / (n - 1) : 0.0;
            // These are quadratic Bézier weights, which sum to 1. With n = 3 the middle point is
            // 0.25a + 0.5b + 0.25c, so the curve passes through a and c but only bends toward b.
            double ka = (1 - t) * (1 - t), kb = 2 * (1 - t) * t, kc = t * t;

            for (int k = 0; k < 3; k++) {
                points[i][k] = ka * a[k] + kb * b[k] + kc * c[k];
            }
        }

        return points;
    }

    /** A round tube of the given radius through the points, closed at both ends. */
    static void tube(double[][] pts, double radius, int sides) {
        int n = pts.length;

        // Fewer than two points or three sides writes no vertices at all.
        if (n < 2 || sides < 3) {
            return;
        }

        double[][][] rings = new double[n][sides][];
        double[][][] normals = new double[n][sides][];
        double[] along = new double[n];

        for (int i = 0; i < n; i++) {
            // The tangent at each point runs from its neighbour before to its neighbour after.
            double[] from = pts[Math.max(0, i - 1)], to = pts[Math.min(n - 1, i + 1)];
            // At the two ends the difference uses the end point itself. Two equal neighbours give
            // a zero vector, which normalize turns into +Y.
            double[] t = normalize(new double[]{to[0] - from[0], to[1] - from[1], to[2] - from[2]});
            // The reference is +X instead of +Y when the tangent is within about 26° of vertical
            // (|t.y| ≥ 0.9), so the cross product below never shrinks toward zero.
            double[] ref = Math.abs(t[1]) < 0.9 ? new double[]{0, 1, 0} : new double[]{1, 0, 0};
            double[] u = normalize(cross(t, ref));
            // t and u are unit length and at right angles, so w is unit too, and together u and w
            // span the ring's plane.
            double[] w = cross(t, u);

            if (i > 0) {
                double[] p = pts[i - 1];
                // along is the running length of the path, used as the texture's u: points at 0, 1
                // and 3 along a line give 0, 1 and 3.
                along[i] = along[i - 1] + Math.sqrt(sq(pts[i][0] - p[0]) + sq(pts[i][1] - p[1]) + sq(pts[i][2] - p[2]));
            }

            for (int k = 0; k < sides; k++) {
                // The same angles on every ring line the sides up. Each normal points straight out
                // from the centre line, so the shading runs smoothly round the tube.
                double a = Math.PI * 2 * k / sides;
                double[] nrm = {u[0] * Math.cos(a) + w[0] * Math.sin(a), u[1] * Math.cos(a) + w[1] * Math.sin(a),
                        u[2] * Math.cos(a) + w[2] * Math.sin(a)};
                normals[i][k] = nrm;
                rings[i][k] = new double[]{pts[i][0] + nrm[0] * radius, pts[i][1] + nrm[1] * radius,
                        pts[i][2] + nrm[2] * radius};
            }
        }

        LegacyBuffer buffer = LegacyTessellator.getInstance().getBuffer();
        double s = texScale;

        for (int i = 0; i + 1 < n; i++) {
            for (int k = 0; k < sides; k++) {
                // k1 wraps the last side back to ring vertex 0, but v1 for that side is 1.0, so
                // the texture round the tube spans the full 0 to 1 with its seam at k 0.
                int k1 = (k + 1) % sides;
                double v0 = (double) k / sides, v1 = (double) (k + 1) / sides;
                vertex(buffer, rings[i][k], along[i] * s, v0, normals[i][k]);
                vertex(buffer, rings[i + 1][k], along[i + 1] * s, v0, normals[i + 1][k]);
                vertex(buffer, rings[i + 1][k1], along[i + 1] * s, v1, normals[i + 1][k1]);
                vertex(buffer, rings[i][k1], along[i] * s, v1, normals[i][k1]);
            }
        }

        // Each end is closed by a fan of triangles, written as quads with the centre twice.
        for (int end = 0; end < 2; end++) {
            int i = end == 0 ? 0 : n - 1;
            double[] c = pts[i];
            double[] other = pts[end == 0 ? 1 : n - 2];
            // The cap normal points from the neighbouring point out through the end.
            double[] out = normalize(new double[]{c[0] - other[0], c[1] - other[1], c[2] - other[2]});

            for (int k = 0; k < sides; k++) {
                int k1 = (k + 1) % sides;
                vertex(buffer, c, 0.5, 0.5, out);
                vertex(buffer, c, 0.5, 0.5, out);
                // The two ring corners are swapped between the ends because the caps face opposite
                // ways; this way both caps wind the same way seen from outside.
                vertex(buffer, rings[i][end == 0 ? k1 : k], 0.0, 0.0, out);
                vertex(buffer, rings[i][end == 0 ? k : k1], 1.0, 0.0, out);
            }
        }
    }

    /**
     * One quad, corners in order, with the texture rectangle (u0, v0)-(u1, v1) laid from the first
     * corner (u0, v0) round to the fourth (u1, v0).
     */
    private static void quad(double ax, double ay, double az, double bx, double by, double bz, double cx, double cy,
                             double cz, double dx, double dy, double dz, int nx, int ny, int nz, double u0, double v0,
                             double u1, double v1) {
        LegacyBuffer buffer = LegacyTessellator.getInstance().getBuffer();
        // The shade depends only on the normal. A −Z face gets 0.8, so a colour of (1, 0.5, 0) is
        // written as (0.8, 0.4, 0).
        float shade = shade(nx, ny, nz);
        buffer.pos(ax, ay, az).tex(u0, v0).color(red * shade, green * shade, blue * shade, 1.0F).normal(nx, ny, nz).endVertex();
        buffer.pos(bx, by, bz).tex(u0, v1).color(red * shade, green * shade, blue * shade, 1.0F).normal(nx, ny, nz).endVertex();
        buffer.pos(cx, cy, cz).tex(u1, v1).color(red * shade, green * shade, blue * shade, 1.0F).normal(nx, ny, nz).endVertex();
        buffer.pos(dx, dy, dz).tex(u1, v0).color(red * shade, green * shade, blue * shade, 1.0F).normal(nx, ny, nz).endVertex();
    }

    private static void vertex(LegacyBuffer buffer, double[] p, double u, double v, double[] n) {
        float shade = shade(n[0], n[1], n[2]);
        buffer.pos(p[0], p[1], p[2]).tex(u, v).color(red * shade, green * shade, blue * shade, 1.0F)
                .normal((float) n[0], (float) n[1], (float) n[2]).endVertex();
    }

    /** Block-style shading: up 1.0, down 0.5, north-south 0.8, east-west 0.6, mixed by direction. */
    private static float shade(double nx, double ny, double nz) {
        double len = nx * nx + ny * ny + nz * nz;

        if (len <= 0.0) {
            return 1.0F;
        }

        // Squared components weight the per-axis shades, and dividing by the squared length
        // accepts unnormalised normals. (1, 1, 0) gives (0.6 + 1.0) / 2 = 0.8.
        return (float) ((nx * nx * 0.6 + ny * ny * (ny > 0 ? 1.0 : 0.5) + nz * nz * 0.8) / len);
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double[] normalize(double[] v) {
        double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // A vector shorter than 1e-9 becomes +Y rather than being divided by almost nothing.
        return len < 1.0e-9 ? new double[]{0, 1, 0} : new double[]{v[0] / len, v[1] / len, v[2] / len};
    }

    private static double sq(double x) {
        return x * x;
    }
}
