package com.veldeno.eternity.client.render;

import com.veldeno.eternity.entity.EntitySynthezoid;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The faceted core worn on the synthezoid's head: a stepped metal bezel around a crystal face
 * split into facets by dark seams, which glows with the given power.
 *
 * <p>Everything is built in head-local pixel units (scaled by 1/16). The metal has no texels;
 * it is solid fills sampled from a white texture.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class SynthCore {
    /**
     * Shared by the solid and glow passes; fade() samples it only at (0.5, 0.5).
     */
    private static final ResourceLocation WHITE = new ResourceLocation("eternity", "textures/models/synth_glasses.png");

    // Head-local layout of the outline.
    private static final float TOP = -6.95F;   // y of the outline's top edge
    /**
     * Outline height: v = 0 maps to TOP and v = 1 to -4.65.
     */
    private static final float H = 2.3F;
    /**
     * Outline half-width: u = ±1 maps to x = ±1.6.
     */
    private static final float HW = 1.6F;
    private static final float SKIN = -4.0F;   // the head's front face
    private static final float RIM = -4.44F;   // the bezel's raised step
    /**
     * Depth of the crystal's flat bed. The ridge pulls the face toward RIM by up to RIDGE,
     * reaching -4.34 at the centre, still 0.10 short of RIM.
     */
    private static final float BED = -4.07F;
    private static final float RIDGE = 0.27F;  // how far the face swells at its centreline

    /** {u,v} with {@code u} in {@code [-1,1]} (left..right) and {@code v} in {@code [0,1]} (top..bottom). */
    private static final float[][] OUTLINE = {
            {-.66F, .00F}, {.66F, .00F}, {1.00F, .24F}, {.29F, .72F},
            {.29F, 1F}, {-.29F, 1F}, {-.29F, .72F}, {-1.00F, .24F},
    };

    /** Seam segments between the facets: {u1,v1,u2,v2} in outline space. */
    private static final float[][] SEAMS = {
            {-.66F, 0F, -.66F, .56F}, {.66F, 0F, .66F, .56F},
            {-.29F, 0F, -.29F, 1F}, {.29F, 0F, .29F, 1F},
            {-1.00F, .56F, 1.00F, .56F}, {0F, .24F, 0F, 1F},
            {-.40F, 0F, 0F, .44F}, {.40F, 0F, 0F, .44F},
            {-.29F, .08F, 0F, .24F}, {.29F, .08F, 0F, .24F}};

    // Cells of the face mesh across and down.
    private static final int NX = 32, NY = 24;

    /**
     * Seams are tested only at cell centres, 0.1 apart across, so a seam darkens a cell only where
     * it passes within this distance of that cell's centre.
     */
    private static final float SEAM = 0.045F;  // seam half-width

    /**
     * Ramp stops for colour(): black at 0, DEEP at 0.6, CYAN at 1.1 and white at 2.
     */
    private static final int DEEP = 0x1A8FD8;
    private static final int CYAN = 0x5EE6FF;

    private static final float[][] IN;       // the inner rim of the bezel ring
    private static final float[][] TOP_EDGE; // the outer edge of the bezel's top step
    private static final float[][] OUT;      // the bezel's outer edge
    /**
     * 0.95 beyond the inner rim, where the halo band fades out.
     */
    private static final float[][] HALO;
    /**
     * Face depth at grid vertices, (NX+1) × (NY+1) = 33 × 25, shared so neighbouring cells meet
     * edge to edge.
     */
    private static final float[][] Z = new float[NX + 1][NY + 1];

    static {
        // The offsets below are taken from IN, so it is filled first. For example, OUTLINE's (1,
        // 0.24) lands at (1.6, -6.398).
        IN = new float[OUTLINE.length][];
        for (int i = 0; i < OUTLINE.length; i++) {
            IN[i] = new float[] {OUTLINE[i][0] * HW, TOP + OUTLINE[i][1] * H};
        }
        // A positive r grows the ring, because OUTLINE runs so that each edge's normal() points
        // away from the shape.
        TOP_EDGE = offset(IN, 0.13F);
        OUT = offset(IN, 0.26F);
        HALO = offset(IN, 0.95F);
        // Surface height at every grid vertex.
        for (int i = 0; i <= NX; i++) {
            for (int j = 0; j <= NY; j++) {
                // This matches cell()'s x0 = -HW + 2·HW·i/NX, so Z[i][j] sits exactly on a cell
                // corner.
                Z[i][j] = surface(-1 + 2f * i / NX, (float) j / NY);
            }
        }
    }

    private SynthCore() {}

    /**
     * Renders the core on the model's head: the bezel and dark backing always, and the glowing
     * crystal and its light spill when there is power or a flash.
     */
    public static void render(ModelSynthezoid model, EntitySynthezoid.Variant variant, PoseStack pose, MultiBufferSource buffers, int light, float time, float power, float flash) {
        pose.m_85836_();
        model.f_102808_.m_104299_(pose);
        pose.m_85841_(1 / 16F, 1 / 16F, 1 / 16F);

        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();

        // Only VISION takes the gold set; every other variant takes the pale one. All three
        // colours keep alpha 0xFF.
        boolean gold = variant == EntitySynthezoid.Variant.VISION;
        int trim = gold ? 0xFFC79E48 : 0xFFD6DAE4;
        int sheen = gold ? 0xFFF2D68C : 0xFFFFFFFF;
        int deep = gold ? 0xFF7A561A : 0xFF868CA0;

        VertexConsumer solid = buffers.m_6299_(RenderType.m_110458_(WHITE));
        bezel(solid, m, n, light, trim, sheen, deep);
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                if (covers(i, j)) {
                    // The lift moves the backing 0.004 back along +z, behind the crystal cells
                    // drawn at lift 0, so the two layers don't share a depth.
                    cell(solid, m, n, i, j, 0.004F, 0xFF0A1824, light);
                }
            }
        }

        float breathe = 0.88F + 0.12F * Mth.m_14031_(time * 0.09F); // slow breathing pulse
        // Negative power counts as none. Flash is not clamped here.
        float p = Math.max(0F, power) * breathe;
        // Below 0.01 the glow buffer is not even requested.
        if (p + flash > 0.01F) {
            VertexConsumer glow = buffers.m_6299_(EternityRenderTypes.glow(WHITE));
            crystal(glow, m, n, time, p, flash);
            // The 1.2 cap keeps every spill colour in colour()'s black-to-DEEP leg: the wall peaks
            // at 0.42 × 1.2 = 0.504, below 0.6.
            spill(glow, m, n, Math.min(1.2F, p + flash));
        }
        pose.m_85849_();
    }

    /** The stepped bezel ring: top step, sloping face, ledge and inner shadow wall. */
    private static void bezel(VertexConsumer vc, Matrix4f m, Matrix3f n, int light, int trim, int sheen, int deep) {
        int k = IN.length;
        for (int a = 0; a < k; a++) {
            int b = (a + 1) % k;
            float[] i0 = IN[a], i1 = IN[b];
            float[] t0 = TOP_EDGE[a], t1 = TOP_EDGE[b];
            float[] o0 = OUT[a], o1 = OUT[b];

            // Shade each edge by its direction: one side lit, the other dark, the rest plain.
            float ex = i1[0] - i0[0], ey = i1[1] - i0[1];
            // An edge running toward +x gives -1 and takes deep, and an edge running toward -x
            // gives +1 and takes sheen. Near-vertical edges keep trim. E.g. (0.66, 0)→(1, 0.24):
            // ex = 0.544, ey = 0.552, up ≈ -0.70, so deep.
            float up = -ex / (float) Math.sqrt(ex * ex + ey * ey);
            int face = up > 0.3F ? sheen : up < -0.3F ? deep : trim;

            // The step top shades only halfway toward the edge's colour.
            quad(vc, m, n, i0[0], i0[1], RIM, i1[0], i1[1], RIM, t1[0], t1[1], RIM, t0[0], t0[1], RIM, trim == face ? trim : mix(trim, face, 0.5F), light); // step top
            // The depths step from RIM (-4.44) down the slope to -4.1, then to SKIN (-4.0). The
            // inner wall only reaches -4.05.
            quad(vc, m, n, t0[0], t0[1], RIM, t1[0], t1[1], RIM, o1[0], o1[1], -4.1F, o0[0], o0[1], -4.1F, face, light); // sloping face
            quad(vc, m, n, o0[0], o0[1], -4.1F, o1[0], o1[1], -4.1F, o1[0], o1[1], SKIN, o0[0], o0[1], SKIN, darker(face), light); // ledge
            quad(vc, m, n, i1[0], i1[1], RIM, i0[0], i0[1], RIM, i0[0], i0[1], -4.05F, i1[0], i1[1], -4.05F, darker(darker(deep)), light); // inner shadow
        }
    }

    /** The glowing face: per-cell brightness from facet shading, seams, flicker, veins and a sweep. */
    private static void crystal(VertexConsumer vc, Matrix4f m, Matrix3f n, float time, float power, float flash) {
        // This gives a cycle of 110 time units. The sweep runs from -0.9 to 2.5, while 0.55u + v
        // spans only -0.55 to 1.55, so the wipe enters from off the face and leaves a pause before
        // it repeats.
        float sweep = (time % 110F / 110F) * 3.4F - 0.9F; // a wipe travelling across the face
        for (int i = 0; i < NX; i++) {
            for (int j = 0; j < NY; j++) {
                if (!covers(i, j)) {
                    continue;
                }
                // Sampled at cell centres, so covered cells that straddle the outline still shade
                // as part of the face.
                float u = -1 + 2f * (i + .5F) / NX, v = (j + .5F) / NY;
                float x = u * HW, y = TOP + v * H;
                float bevel = ridge(u, v);

                float b;
                if (seam(x, y)) {
                    b = .30F + .15F * bevel;
                } else {
                    // Relief angle to the key light.
                    float dx = (Z[i + 1][j] + Z[i + 1][j + 1] - Z[i][j] - Z[i][j + 1]) / 0.2F;
                    float dy = (Z[i][j + 1] + Z[i + 1][j + 1] - Z[i][j] - Z[i + 1][j]) / (2 * H / NY);
                    float shade = (float) Math.sqrt(dx * dx + dy * dy + 1);
                    // This is the dot of the unit normal (-dx, -dy, 1) with a fixed light (0.45,
                    // 0.6, 0.66). A flat cell gives 0.66, so b = 0.73 + 0.7·bevel.
                    float facet = (dx * -0.45F + dy * -0.6F + 0.66F) / shade;
                    b = .40F + .5F * facet + .7F * bevel;

                    // Occasional flicker on individual cells.
                    int seed = i * 7349 + j * 9157;
                    float t = time * 0.12F + hash(seed) * 9;
                    if (hash(seed * 31 + (int) t) > 0.9F) {
                        b += .45F * Mth.m_14031_((t - (int) t) * (float) Math.PI);
                    }
                }

                // Vertical current climbing the face, fading toward the edges.
                float vein = Mth.m_14031_(v * 13 + time * 0.28F);
                // An even power is never negative, so the current only ever adds light.
                vein = vein * vein * vein * vein * vein * vein;
                // The current is zero for |u| ≥ 0.625 and scales from 0.4 at the top to 1.0 at the
                // bottom.
                b += .4F * vein * Math.max(0F, 1 - Math.abs(u) * 1.6F) * (0.4F + 0.6F * v);

                // Sweep of light: one moving Gaussian highlight across the face.
                float s = 0.55F * u + v - sweep;
                // The highlight falls to 1/e at |s| = √0.012 ≈ 0.11.
                b += 1.1F * (float) Math.exp(-s * s / 0.012F);

                // Flash lights even seams and unpowered cells. colour() clamps the result to [0,
                // 2].
                b = b * power + flash * 1.6F;
                cell(vc, m, n, i, j, 0, colour(b), LightTexture.FULL_BRIGHT);
            }
        }
    }

    /** Light spilling off the crystal: a glowing inner wall, a halo around the bezel and two bloom layers. */
    private static void spill(VertexConsumer vc, Matrix4f m, Matrix3f n, float power) {
        int k = IN.length;
        int wall = colour(0.42F * power);
        int halo = colour(0.17F * power);
        for (int a = 0; a < k; a++) {
            int b = (a + 1) % k;
            float[] i0 = IN[a], i1 = IN[b];
            float[] o0 = OUT[a], o1 = OUT[b];
            float[] h0 = HALO[a], h1 = HALO[b];
            // Pulled 0.012 toward the centre so the wall starts just inside the inner rim.
            float[] w0 = toward(i0, 0.012F), w1 = toward(i1, 0.012F);
            // The wall runs from the bed forward to -4.29, fading to 0, which fade() turns into
            // opaque black.
            fade(vc, m, n, w0[0], w0[1], BED, w1[0], w1[1], BED, wall, w1[0], w1[1], -4.29F, w0[0], w0[1], -4.29F, 0);
            // The halo lies flat at -4.03, just in front of SKIN, spreading from OUT out to HALO.
            fade(vc, m, n, o0[0], o0[1], -4.03F, o1[0], o1[1], -4.03F, halo, h1[0], h1[1], -4.03F, h0[0], h0[1], -4.03F, 0);
        }

        // Bloom layers in front of the face: {z, scale about the centre, strength}.
        float cx = 0, cy = -5.915F;
        // At the 1.2 cap the centres reach 0.576 and 0.288, still below DEEP's 0.6.
        float[][] layers = {{-4.75F, 1.12F, 0.16F}, {-5.2F, 1.32F, 0.08F}};
        for (float[] layer : layers) {
            int centre = colour(layer[2] * power * 3);
            for (int a = 0; a < k; a++) {
                int b = (a + 1) % k;
                float ax = cx + (IN[a][0] - cx) * layer[1], ay = cy + (IN[a][1] - cy) * layer[1];
                float bx = cx + (IN[b][0] - cx) * layer[1], by = cy + (IN[b][1] - cy) * layer[1];
                // a and b are both the centre, so each quad collapses to a triangle, giving a fan
                // out to the scaled outline.
                fade(vc, m, n, cx, cy, layer[0], cx, cy, layer[0], centre, bx, by, layer[0], ax, ay, layer[0], 0);
            }
        }
    }

    /** Whether the point lies within {@link #SEAM} of any seam segment. */
    private static boolean seam(float x, float y) {
        for (float[] s : SEAMS) {
            float ax = s[0] * HW, ay = TOP + s[1] * H;
            float bx = s[2] * HW, by = TOP + s[3] * H;
            float dx = bx - ax, dy = by - ay;
            // Projects the point onto the segment, clamped so anything past an end measures to
            // that end. Each SEAMS entry needs two distinct ends, or this divides by zero.
            float t = Mth.m_14036_(((x - ax) * dx + (y - ay) * dy) / (dx * dx + dy * dy), 0F, 1F);
            float ex = ax + dx * t - x, ey = ay + dy * t - y;
            // Squared distances avoid a square root.
            if (ex * ex + ey * ey < SEAM * SEAM) {
                return true;
            }
        }
        return false;
    }

    /**
     * How proud the face stands at a point: it swells toward the centreline and eases off
     * near the top and bottom edges.
     */
    private static float ridge(float u, float v) {
        // side is 1 on the centreline and 0 at or beyond the outline. rim reaches 1 once the point
        // is 0.12 in from the top or bottom.
        float side = Mth.m_14036_(1 - Math.abs(u) / halfWidth(v), 0F, 1F);
        float rim = Mth.m_14036_(Math.min(v, 1 - v) / 0.12F, 0F, 1F);
        // The 0.75 power lifts side near the edges, and the rim term eases in smoothly. E.g. u =
        // 0, v = 0.5 gives 1.
        return (float) Math.pow(side, 0.75) * rim * rim * (3 - 2 * rim);
    }

    /** The face's actual height at a point: the bed, drawn proud by the ridge. */
    private static float surface(float u, float v) {
        return BED - RIDGE * ridge(u, v);
    }

    /** Half-width of the outline at height {@code v}. */
    private static float halfWidth(float v) {
        // Must follow OUTLINE's right side: (0.66, 0), (1, 0.24), (0.29, 0.72), (0.29, 1). E.g. v
        // = 0.48 gives 1 − 0.71 · 0.5 = 0.645.
        if (v < .24F) {
            return .66F + .34F * Math.max(0F, v) / .24F; // widening from the top edge
        }
        if (v < .72F) {
            return 1 - .71F * (v - .24F) / .48F; // the flanks narrow inward
        }
        return .29F; // the straight lower stem
    }

    /** Whether the point lies within the outline. */
    private static boolean inside(float u, float v) {
        return v >= 0 && v <= 1 && Math.abs(u) <= halfWidth(v);
    }

    /**
     * A cell counts if any of its four corners is inside, so edge cells are drawn whole and the
     * mesh overruns the outline rather than leaving stepped gaps.
     */
    private static boolean covers(int i, int j) {
        for (int di = 0; di <= 1; di++) {
            for (int dj = 0; dj <= 1; dj++) {
                if (inside(-1 + 2f * (i + di) / NX, (float) (j + dj) / NY)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- shared geometry ---------------------------------------------------------

    private static float[][] offset(float[][] poly, float r) {
        int k = poly.length;
        float[][] out = new float[k][];
        for (int i = 0; i < k; i++) {
            float[] p = poly[(i + k - 1) % k], c = poly[i], q = poly[(i + 1) % k];
            float[] n1 = normal(p, c), n2 = normal(c, q);
            float d = 1 + n1[0] * n2[0] + n1[1] * n2[1];
            out[i] = new float[]{c[0] + r * (n1[0] + n2[0]) / d, c[1] + r * (n1[1] + n2[1]) / d};
        }
        return out;
    }

    /**
     * Returns (dy, -dx)/len. With y growing down the face, the top edge (toward +x) gives (0, -1).
     * Two equal points divide by zero.
     */
    private static float[] normal(float[] a, float[] b) {
        float dx = b[0] - a[0], dy = b[1] - a[1];
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        return new float[]{dy / len, -dx / len};
    }

    /**
     * Moves p a distance `by` toward (0, -5.915). A point at that centre would divide by zero.
     */
    private static float[] toward(float[] p, float by) {
        float cx = 0, cy = -5.915F;
        float dx = cx - p[0], dy = cy - p[1];
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        return new float[]{p[0] + dx / len * by, p[1] + dy / len * by};
    }

    // ---- rasterisation -----------------------------------------------------------

    private static void cell(VertexConsumer vc, Matrix4f m, Matrix3f n, int i, int j, float lift, int colour, int light) {
        float x0 = -HW + 2 * HW * i / NX, x1 = -HW + 2 * HW * (i + 1) / NX;
        float y0 = TOP + H * j / NY, y1 = TOP + H * (j + 1) / NY;
        GlassesRender.quad(vc, m, n,
                x0, y0, Z[i][j] + lift, x1, y0, Z[i + 1][j] + lift,
                x1, y1, Z[i + 1][j + 1] + lift, x0, y1, Z[i][j + 1] + lift, 0, 0, -1, colour, light);
    }

    /** A flat quad whose normal is turned to face the -z side. */
    private static void quad(VertexConsumer vc, Matrix4f m, Matrix3f n, float ax, float ay, float az,
                             float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz, int colour, int light) {
        // The normal is the cross product of the diagonals (c − a) × (d − b). Winding sets only
        // its sign, and the flip below overrides that.
        float ux = cx - ax, uy = cy - ay, uz = cz - az;
        float vx = dx - bx, vy = dy - by, vz = dz - bz;
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        // The 1e-6 keeps a collapsed quad from dividing by zero; such a quad gets a zero normal.
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz) + 1e-6F;
        if (nz / len > 0) {
            nx = -nx; ny = -ny; nz = -nz;
        }
        GlassesRender.quad(vc, m, n, ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz, nx / len, ny / len, nz / len, colour, light);
    }

    /**
     * A double-sided band coloured {@code from} along {@code (a)-(b)} and {@code to} along
     * {@code (c)-(d)}, fully bright, so it reads as bloom.
     */
    private static void fade(VertexConsumer vc, Matrix4f m, Matrix3f n, float ax, float ay, float az,
                             float bx, float by, float bz, int from, float cx, float cy, float cz, float dx, float dy, float dz, int to) {
        int full = LightTexture.FULL_BRIGHT;
        // Both windings are emitted, the second reversed with a +z normal, so the band shows from
        // either side. `to` is forced opaque while `from` keeps its own alpha.
        GlassesRender.vertex(vc, m, n, ax, ay, az, .5F, .5F, from, full, 0, 0, -1);
        GlassesRender.vertex(vc, m, n, bx, by, bz, .5F, .5F, from, full, 0, 0, -1);
        GlassesRender.vertex(vc, m, n, cx, cy, cz, .5F, .5F, to | 0xFF000000, full, 0, 0, -1);
        GlassesRender.vertex(vc, m, n, dx, dy, dz, .5F, .5F, to | 0xFF000000, full, 0, 0, -1);

        GlassesRender.vertex(vc, m, n, dx, dy, dz, .5F, .5F, to | 0xFF000000, full, 0, 0, 1);
        GlassesRender.vertex(vc, m, n, cx, cy, cz, .5F, .5F, to | 0xFF000000, full, 0, 0, 1);
        GlassesRender.vertex(vc, m, n, bx, by, bz, .5F, .5F, from, full, 0, 0, 1);
        GlassesRender.vertex(vc, m, n, ax, ay, az, .5F, .5F, from, full, 0, 0, 1);
    }

    private static int colour(float bright) {
        // Worked: 0.85 is halfway from DEEP to CYAN, and 2 or more is white. The alpha is always
        // 0xFF.
        bright = Mth.m_14036_(bright, 0, 2);
        int c;
        if (bright <= 0.6F) {
            c = mix(0x000000, DEEP & 0xFFFFFF, bright / 0.6F);
        } else if (bright <= 1.1F) {
            c = mix(DEEP & 0xFFFFFF, CYAN & 0xFFFFFF, (bright - 0.6F) / 0.5F);
        } else {
            c = mix(CYAN & 0xFFFFFF, 0xFFFFFF, (bright - 1.1F) / 0.9F);
        }
        return 0xFF000000 | c;
    }

    /**
     * Per-channel linear blend, truncated; the result keeps a's alpha.
     */
    private static int mix(int a, int b, float t) {
        t = Mth.m_14036_(t, 0, 1);
        int r = (int) Mth.m_14179_(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.m_14179_(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.m_14179_(t, a & 0xFF, b & 0xFF);
        return (a & 0xFF000000) | r << 16 | g << 8 | bl;
    }

    private static int darker(int argb) {
        return GlassesRender.darker(argb);
    }

    /**
     * Multiplications wrap on overflow. The low 24 bits over 2^24 give a value in [0, 1), at most
     * 0.99999994.
     */
    private static float hash(int x) {
        x ^= x >>> 16;
        x *= 0x7FEB352D;
        x ^= x >>> 15;
        x *= 0x846CA68B;
        x ^= x >>> 16;
        return (x & 0xFFFFFF) / 16777216f;
    }
}
