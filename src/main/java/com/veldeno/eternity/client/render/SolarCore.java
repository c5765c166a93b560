/*
 * Draws a small faceted gold gem on a model part and, when powered, an animated glow around it.
 * render places the pose on model.f_102808_ and scales it by 1/16. It then draws the solid body
 * with gem() and, above a small power threshold, glow layers with light() and spill() into one
 * shared glow buffer. The geometry is fixed once at class load: a chamfered triangle, inset and
 * outset copies of it, one apex point and their centre. The gold() and colour() ramps turn
 * brightness into packed ARGB colours.
 */
package com.veldeno.eternity.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public final class SolarCore {

    /**
     * Every glow vertex written by facet and fade samples this texture at UV (0.5, 0.5).
     */
    private static final ResourceLocation WHITE =
            new ResourceLocation("eternity", "textures/models/synth_glasses.png");

    /**
     * Depth planes: the side walls run from SKIN to RIM, the rim band lies flat at RIM, and the
     * facets climb from RIM to the apex at TABLE.
     */
    private static final float SKIN = -4.0f;
    private static final float RIM = -4.24f;
    private static final float TABLE = -4.50f;

    /**
     * Chamfering the three-corner triangle yields six points, two per corner. For example, corner
     * (-1.1, -7.25) becomes (0.0..)-ward and (-0.99, -7.25). So OUT[2i] and OUT[2i+1] bound the
     * cut at corner i, and OUT[2i+1] to OUT[2i+2] is a long edge.
     */
    private static final float[][] OUT = soften(new float[][]{{-1.1f, -7.25f}, {1.1f, -7.25f}, {0.0f, -5.48f}}, 0.11f);
    /**
     * A positive inset moves each edge inward by that distance and a negative one moves it
     * outward. IN is 0.15 inside, FOOT is 0.10 outside and HALO is 0.85 outside. TOP repeats one
     * apex point six times.
     */
    private static final float[][] IN = inset(OUT, 0.15f);
    private static final float[][] TOP = apex(OUT);
    private static final float[][] FOOT = inset(OUT, -0.10f);
    private static final float[][] HALO = inset(OUT, -0.85f);

    /**
     * Mean of the six OUT points. It is the reference for the glow's heart, the sweep band, the
     * rays and the fans.
     */
    private static final float CX, CY;

    static {
        float x = 0, y = 0;
        for (float[] p : OUT) {
            x += p[0];
            y += p[1];
        }
        CX = x / OUT.length;
        CY = y / OUT.length;
    }

    /**
     * Each glow facet is cut into SPLIT x SPLIT cells, so the per-vertex brightness can resolve
     * the heart and the moving band. That is 25 quads per facet and 150 for six facets.
     */
    private static final int SPLIT = 5;

    /**
     * Ramp stops for colour() with no alpha byte; colour() forces alpha to 0xFF.
     */
    private static final int DEEP = 0x8A3A00;
    private static final int GOLD = 0xFFA61C;
    private static final int SUN = 0xFFF0B8;

    private SolarCore() {
    }

    public static void render(ModelSynthezoid model, PoseStack pose, MultiBufferSource buffers,
                              int light, float time, float power, float flash) {
        pose.m_85836_();
        model.f_102808_.m_104299_(pose);
        pose.m_85841_(0.0625f, 0.0625f, 0.0625f);

        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();

        // Only the solid gem uses the caller's light; the glow vertices use the fixed value
        // 15728880.
        gem(buffers.m_6299_(RenderType.m_110458_(WHITE)), m, n, light);

        // Negative power counts as zero, while flash is added unchanged. The glow is skipped
        // unless their sum exceeds 0.01.
        float p = Math.max(0, power);
        if (p + flash > 0.01f) {
            VertexConsumer glow = buffers.m_6299_(EternityRenderTypes.glow(WHITE));
            light(glow, m, n, time, p, flash);
            // The spill brightness is capped at 1.2, so a strong flash cannot blow out the halo
            // and rays.
            spill(glow, m, n, time, Math.min(1.2f, p + flash));
        }
        pose.m_85849_();
    }

    /**
     * For each of the six edges, this emits a side wall from FOOT to OUT and a rim band from OUT
     * to IN, then a facet from IN up to the apex.
     */
    static void gem(VertexConsumer vc, Matrix4f m, Matrix3f n, int light) {
        int k = OUT.length;

        for (int a = 0; a < k; a++) {
            int b = (a + 1) % k;
            float[] f0 = FOOT[a], f1 = FOOT[b];
            float[] o0 = OUT[a], o1 = OUT[b];
            float[] i0 = IN[a], i1 = IN[b];

            // For the bottom long edge OUT[1] to OUT[2], the normal is (0, -1), so up = 1 and the
            // wall gets gold(0.60).
            float up = facingUp(o0, o1);
            quad(vc, m, n,
                    f0[0], f0[1], SKIN, f1[0], f1[1], SKIN,
                    o1[0], o1[1], RIM, o0[0], o0[1], RIM,
                    gold(0.25f + 0.35f * up), light);

            quad(vc, m, n,
                    o0[0], o0[1], RIM, o1[0], o1[1], RIM,
                    i1[0], i1[1], RIM, i0[0], i0[1], RIM,
                    gold(0.62f + 0.10f * up), light);
        }

        // Because every TOP entry is the same point, each facet quad has a zero-length top edge
        // and draws as a triangle.
        for (int a = 0; a < k; a++) {
            int b = (a + 1) % k;
            float[] i0 = IN[a], i1 = IN[b];
            float[] t0 = TOP[a], t1 = TOP[b];
            float tone = facetTone(i0, i1);
            quad(vc, m, n,
                    i0[0], i0[1], RIM, i1[0], i1[1], RIM,
                    t1[0], t1[1], TABLE, t0[0], t0[1], TABLE,
                    gold(tone), light);
        }
    }

    /**
     * The tone is 0.5 + 0.40*up + 0.12*left, passed through m_14036_ with bounds 0.12 and 1.0
     * before gold().
     */
    private static float facetTone(float[] a, float[] b) {
        float up = facingUp(a, b);
        float left = facingLeft(a, b);
        return Mth.m_14036_(0.5f + 0.40f * up + 0.12f * left, 0.12f, 1.0f);
    }

    /**
     * With the winding of OUT, normal() points away from the shape, so -ny is 1 on the bottom long
     * edge.
     */
    private static float facingUp(float[] a, float[] b) {
        float[] nn = normal(a, b);
        return -nn[1];
    }

    private static float facingLeft(float[] a, float[] b) {
        float[] nn = normal(a, b);
        return -nn[0];
    }

    static void light(VertexConsumer vc, Matrix4f m, Matrix3f n, float time, float power, float flash) {
        float beat = (time % 80f) / 80f;
        // beat repeats every 80 ticks. pulse climbs linearly to 1 over the first 12% of the cycle,
        // then decays; at the end of the cycle it is exp(-4.4), about 0.012.
        float pulse = beat < 0.12f ? beat / 0.12f : (float) Math.exp(-(beat - 0.12f) * 5.0f);

        // sweep moves from -1.6 to 2.6 over each 120-tick cycle, carrying the bright band across
        // the gem.
        float sweep = ((time % 120f) / 120f) * 4.2f - 1.6f;

        int k = OUT.length;
        for (int a = 0; a < k; a++) {
            int b = (a + 1) % k;
            // The glow facets sit 0.004 beyond RIM and TABLE, so they do not share a plane with
            // the solid facets.
            facet(vc, m, n, IN[a], IN[b], TOP[b], TOP[a], -4.244f, -4.504f, power, flash, pulse, sweep);
        }

        // A glint shows for the first 16% of every 150-tick window, which is 24 ticks.
        float g = (time % 150f) / 150f;
        if (g < 0.16f) {
            // Each window moves the glint to the next of the three chamfer cuts, taken at the
            // midpoint of OUT[2c] and OUT[2c+1].
            int corner = (int) (time / 150f) % 3;
            float[] c = {(OUT[2 * corner][0] + OUT[2 * corner + 1][0]) * 0.5f,
                         (OUT[2 * corner][1] + OUT[2 * corner + 1][1]) * 0.5f};
            float s = Mth.m_14031_((g / 0.16f) * (float) Math.PI) * power;
            int col = colour(1.6f * s);
            float len = 0.95f * s;
            float w = 0.07f * s;
            float z = -4.55f;
            // Four tapered arms in -y, +y, -x and +x. Each is 2w wide at the centre and 0.2w at
            // its tip, a distance len away, and fades to black.
            fade(vc, m, n, c[0] - w, c[1], z, c[0] + w, c[1], z, col, c[0] + w * 0.1f, c[1] - len, z, c[0] - w * 0.1f, c[1] - len, z, 0);
            fade(vc, m, n, c[0] + w, c[1], z, c[0] - w, c[1], z, col, c[0] - w * 0.1f, c[1] + len, z, c[0] + w * 0.1f, c[1] + len, z, 0);
            fade(vc, m, n, c[0], c[1] + w, z, c[0], c[1] - w, z, col, c[0] - len, c[1] - w * 0.1f, z, c[0] - len, c[1] + w * 0.1f, z, 0);
            fade(vc, m, n, c[0], c[1] - w, z, c[0], c[1] + w, z, col, c[0] + len, c[1] + w * 0.1f, z, c[0] + len, c[1] - w * 0.1f, z, 0);
        }
    }

    /**
     * The cell grid is filled with at(), with s running from a to b and t from edge a-b to edge
     * d-c. Depth follows only t, from zFoot to zTop.
     */
    private static void facet(VertexConsumer vc, Matrix4f m, Matrix3f n, float[] a, float[] b,
                              float[] c, float[] d, float zFoot, float zTop,
                              float power, float flash, float pulse, float sweep) {
        int full = 15728880;

        for (int i = 0; i < SPLIT; i++) {
            float s0 = i / (float) SPLIT, s1 = (i + 1) / (float) SPLIT;
            for (int j = 0; j < SPLIT; j++) {
                float t0 = j / (float) SPLIT, t1 = (j + 1) / (float) SPLIT;

                float[][] pts = {
                        at(a, b, c, d, s0, t0), at(a, b, c, d, s1, t0),
                        at(a, b, c, d, s1, t1), at(a, b, c, d, s0, t1)
                };
                float[] zs = {Mth.m_14179_(t0, zFoot, zTop), Mth.m_14179_(t0, zFoot, zTop),
                              Mth.m_14179_(t1, zFoot, zTop), Mth.m_14179_(t1, zFoot, zTop)};

                for (int v = 0; v < 4; v++) {
                    float x = pts[v][0], y = pts[v][1];
                    // heart is 1 at the centre and falls to 0 on an ellipse with radii 1.1 and
                    // 0.85.
                    float dx = (x - CX) / 1.1f, dy = (y - CY) / 0.85f;
                    float heart = Math.max(0, 1 - (dx * dx + dy * dy));
                    float band = (x - CX) * 0.55f + (y - CY) * 0.85f - sweep;
                    // At the centre with power 1, pulse 1, no band and no flash: 0.10 + 0.22 +
                    // 0.40 = 0.72, which lands in the DEEP-to-GOLD part of colour().
                    float bright = (0.10f + 0.22f * heart + 0.40f * heart * pulse) * power
                            + 0.75f * (float) Math.exp(-(band * band) / 0.03f) * power
                            + flash * 1.6f;

                    GlassesRender.vertex(vc, m, n, x, y, zs[v], 0.5f, 0.5f,
                            colour(bright), full, 0, 0, -1);
                }
            }
        }
    }

    /**
     * Bilinear blend: first along a-b and d-c by s, then between those two points by t.
     */
    private static float[] at(float[] a, float[] b, float[] c, float[] d, float s, float t) {
        float fx = Mth.m_14179_(s, a[0], b[0]), fy = Mth.m_14179_(s, a[1], b[1]);
        float tx = Mth.m_14179_(s, d[0], c[0]), ty = Mth.m_14179_(s, d[1], c[1]);
        return new float[]{Mth.m_14179_(t, fx, tx), Mth.m_14179_(t, fy, ty)};
    }

    /**
     * Three glow layers: a fading ring from FOOT out to HALO, twelve rotating rays, and two
     * enlarged fans behind the gem.
     */
    static void spill(VertexConsumer vc, Matrix4f m, Matrix3f n, float time, float power) {
        int k = OUT.length;
        int halo = colour(0.20f * power);
        for (int a = 0; a < k; a++) {
            int b = (a + 1) % k;
            float[] o0 = FOOT[a], o1 = FOOT[b];
            float[] h0 = HALO[a], h1 = HALO[b];
            fade(vc, m, n, o0[0], o0[1], -4.03f, o1[0], o1[1], -4.03f,
                    halo, h1[0], h1[1], -4.03f, h0[0], h0[1], -4.03f, 0);
        }

        int rays = 12;
        float turn = time * 0.006f;
        for (int r = 0; r < rays; r++) {
            float ang = turn + 6.2831853f * r / rays;
            // breathe stays within 0.10..1.00. Even rays have base length 1.60 and odd rays 1.15,
            // scaled by 0.8..1.0.
            float breathe = 0.55f + 0.45f * Mth.m_14031_(time * 0.05f + r * 2.1f);
            float len = (r % 2 == 0 ? 1.60f : 1.15f) * (0.8f + 0.2f * breathe);
            float half = 0.09f;
            float ca = Mth.m_14089_(ang), sa = Mth.m_14031_(ang);
            float bx = CX + ca * 0.6f, by = CY + sa * 0.6f;
            float ex = CX + ca * len, ey = CY + sa * len;
            int col = colour(0.26f * power * breathe);
            float z = -4.02f;
            // Passing the tip point twice turns the quad into a triangle that starts 2*half wide,
            // 0.6 from the centre.
            fade(vc, m, n,
                    bx - sa * half, by + ca * half, z,
                    bx + sa * half, by - ca * half, z,
                    col, ex, ey, z, ex, ey, z, 0);
        }

        // Each row is {depth, scale of OUT about the centre, centre brightness}. The centre colour
        // is colour(0.48p) for the first fan and colour(0.24p) for the second.
        float[][] layers = {{-4.85f, 1.25f, 0.16f}, {-5.35f, 1.55f, 0.08f}};
        for (float[] layer : layers) {
            int centre = colour(layer[2] * power * 3.0f);
            for (int a = 0; a < k; a++) {
                int b = (a + 1) % k;
                float ax = CX + (OUT[a][0] - CX) * layer[1];
                float ay = CY + (OUT[a][1] - CY) * layer[1];
                float bx = CX + (OUT[b][0] - CX) * layer[1];
                float by = CY + (OUT[b][1] - CY) * layer[1];
                fade(vc, m, n, CX, CY, layer[0], CX, CY, layer[0],
                        centre, bx, by, layer[0], ax, ay, layer[0], 0);
            }
        }
    }

    /**
     * Every output entry is the polygon's mean point shifted +0.12 in y.
     */
    private static float[][] apex(float[][] poly) {
        float x = 0, y = 0;
        for (float[] p : poly) {
            x += p[0];
            y += p[1];
        }
        float[][] out = new float[poly.length][];
        for (int i = 0; i < poly.length; i++) {
            out[i] = new float[]{x / poly.length, y / poly.length + 0.12f};
        }
        return out;
    }

    /**
     * Each corner is replaced by two points, cut units along its two edges, which doubles the
     * point count.
     */
    private static float[][] soften(float[][] poly, float cut) {
        int k = poly.length;
        float[][] out = new float[k * 2][];
        for (int i = 0; i < k; i++) {
            float[] p = poly[(i + k - 1) % k], c = poly[i], q = poly[(i + 1) % k];
            out[2 * i] = toward(c, p, cut);
            out[2 * i + 1] = toward(c, q, cut);
        }
        return out;
    }

    private static float[] toward(float[] from, float[] to, float by) {
        float dx = to[0] - from[0], dy = to[1] - from[1];
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        return new float[]{from[0] + dx / len * by, from[1] + dy / len * by};
    }

    private static float[][] inset(float[][] poly, float r) {
        int k = poly.length;
        float[][] out = new float[k][];
        for (int i = 0; i < k; i++) {
            float[] p = poly[(i + k - 1) % k], c = poly[i], q = poly[(i + 1) % k];
            float[] n1 = normal(p, c), n2 = normal(c, q);
            // Dividing by 1 + n1·n2 makes each adjacent edge move exactly r. For a right-angled
            // corner, d = 1 and the corner moves by r*(n1+n2).
            float d = 1 + n1[0] * n2[0] + n1[1] * n2[1];
            out[i] = new float[]{c[0] - r * (n1[0] + n2[0]) / d, c[1] - r * (n1[1] + n2[1]) / d};
        }
        return out;
    }

    /**
     * Unit vector (dy, -dx)/len. A zero-length edge divides by zero.
     */
    private static float[] normal(float[] a, float[] b) {
        float dx = b[0] - a[0], dy = b[1] - a[1];
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        return new float[]{dy / len, -dx / len};
    }

    /**
     * The normal is the cross product of the diagonals C-A and D-B. The 1e-6 keeps the degenerate
     * apex facets from dividing by zero.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, Matrix3f n,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             int colour, int light) {
        float ux = cx - ax, uy = cy - ay, uz = cz - az;
        float vx = dx - bx, vy = dy - by, vz = dz - bz;
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz) + 1e-6f;
        // The normal is flipped whenever it leans toward +z, so every solid face reports a normal
        // facing -z.
        if (nz / len > 0) {
            nx = -nx;
            ny = -ny;
            nz = -nz;
        }
        GlassesRender.quad(vc, m, n, ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz,
                nx / len, ny / len, nz / len, colour, light);
    }

    /**
     * Writes quad ABCD with normal -z and then again in reverse with normal +z, so it shows from
     * both sides. A and B take from; C and D take to with alpha set to 0xFF. Every caller passes
     * 0, so the far edge is opaque black.
     */
    private static void fade(VertexConsumer vc, Matrix4f m, Matrix3f n,
                             float ax, float ay, float az, float bx, float by, float bz, int from,
                             float cx, float cy, float cz, float dx, float dy, float dz, int to) {
        int full = 15728880;
        GlassesRender.vertex(vc, m, n, ax, ay, az, 0.5f, 0.5f, from, full, 0, 0, -1);
        GlassesRender.vertex(vc, m, n, bx, by, bz, 0.5f, 0.5f, from, full, 0, 0, -1);
        GlassesRender.vertex(vc, m, n, cx, cy, cz, 0.5f, 0.5f, to | 0xFF000000, full, 0, 0, -1);
        GlassesRender.vertex(vc, m, n, dx, dy, dz, 0.5f, 0.5f, to | 0xFF000000, full, 0, 0, -1);
        GlassesRender.vertex(vc, m, n, dx, dy, dz, 0.5f, 0.5f, to | 0xFF000000, full, 0, 0, 1);
        GlassesRender.vertex(vc, m, n, cx, cy, cz, 0.5f, 0.5f, to | 0xFF000000, full, 0, 0, 1);
        GlassesRender.vertex(vc, m, n, bx, by, bz, 0.5f, 0.5f, from, full, 0, 0, 1);
        GlassesRender.vertex(vc, m, n, ax, ay, az, 0.5f, 0.5f, from, full, 0, 0, 1);
    }

    private static int gold(float t) {
        t = Mth.m_14036_(t, 0.0f, 1.0f);
        // Two segments: dark bronze to mid gold over t 0..0.5, then mid gold to pale gold over
        // 0.5..1.
        return t < 0.5f ? mix(0xFF6E4208, 0xFFD69A2A, t / 0.5f) : mix(0xFFD69A2A, 0xFFFFE9A6, (t - 0.5f) / 0.5f);
    }

    private static int colour(float bright) {
        bright = Mth.m_14036_(bright, 0.0f, 2.0f);
        int c;
        // Example: bright 0.85 gives t = 0.5 between DEEP and GOLD, which yields 0xFFC4700E after
        // truncation.
        if (bright <= 0.6f) c = mix(0x000000, DEEP, bright / 0.6f);
        else if (bright <= 1.1f) c = mix(DEEP, GOLD, (bright - 0.6f) / 0.5f);
        else c = mix(GOLD, SUN, (bright - 1.1f) / 0.9f);
        return 0xFF000000 | c;
    }

    private static int mix(int a, int b, float t) {
        t = Mth.m_14036_(t, 0.0f, 1.0f);
        // >>> keeps the alpha byte from sign-extending. Each channel is interpolated separately
        // and truncated to int.
        int al = (int) Mth.m_14179_(t, a >>> 24, b >>> 24);
        int r = (int) Mth.m_14179_(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.m_14179_(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.m_14179_(t, a & 0xFF, b & 0xFF);
        return (al << 24) | (r << 16) | (g << 8) | bl;
    }
}
