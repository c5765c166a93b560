package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyDynamicTexture;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyItemRenderer;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.item.ItemCasket;
import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.FloatBuffer;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Draws the casket item: an iron frame, frosted glass panes that glow with charge, an opening lid,
 * and in the world a halo, glints and mist. Per-frame state lives in fields, so one draw runs at a
 * time and one instance serves every stack.
 */
@OnlyIn(Dist.CLIENT)
public class CasketRenderer extends LegacyItemRenderer {

    public static final CasketRenderer INSTANCE = new CasketRenderer();

    // Outer footprint and body heights: body walls run from Y0 to YS, lid walls from YS to Y1.
    static final double X = 0.47, Z = 0.27;
    static final double Y0 = 0.05, YS = 0.315, Y1 = 0.55;

    // Lid hinge: seam of the base rim at the back (-Z) face.
    private static final double HINGE_Y = 0.335, HINGE_Z = -0.29000000000000004;

    private static final int MIST = 12, GLINTS = 16;

    private static final float[] IRON = {0.27f, 0.28f, 0.32f};
    private static final float[] DEEP = {0.03f, 0.11f, 0.50f};

    /**
     * Shared scratch buffers that readView() refills on each draw.
     */
    private static final FloatBuffer MODELVIEW = BufferUtils.createFloatBuffer(16);
    private static final FloatBuffer PROJECTION = BufferUtils.createFloatBuffer(16);

    // Procedural textures, built on first draw and reused.
    private static LegacyDynamicTexture glass, iron;

    // Per-frame camera state.
    private float rx, ry, rz, ux, uy, uz;
    private boolean mirrored, inWorld;

    // Per-frame shape state, meaningful only between the start of draw() and its end.
    private float pulse, charge;

    private float time;

    private static final int NOISE_SIZE = 64;

    @Override
    public void renderByItem(ItemStack stack, float partialTicks) {
        // The modulo and the division by 50 keep t below 72000, which holds float precision.
        float t = Util.m_137550_() % 3600000L / 50.0F;

        // Center the casket in the item's block space and scale it down.
        LegacyGL.pushMatrix();
        LegacyGL.translate(0.5f, 0.21f, 0.5f);
        LegacyGL.scale(0.72f, 0.72f, 0.72f);
        draw(t, gathered(stack, partialTicks));
        LegacyGL.popMatrix();
    }

    /**
     * The charge the held casket shows this frame: the holder's gather meter when this very stack
     * is the one being used, zero otherwise.
     */
    public static float gathered(ItemStack stack, float partialTicks) {
        Minecraft mc = Minecraft.m_91087_();

        // No level is loaded, so nothing is charging.
        if (mc.f_91073_ == null) return 0.0F;

        for (Player player : mc.f_91073_.m_6907_()) {
            // Reference comparison, so only this exact stack instance counts, not an equal copy.
            if (player.m_6117_() && player.m_21211_() == stack) {
                return ItemCasket.gathered(player, partialTicks);
            }
        }

        return 0.0F;
    }

    public void draw(float t, float gathered) {
        // Snapshot up front so the GL state is restored at the end.
        GlSnapshot before = GlSnapshot.take();

        ensureTextures();
        readView();

        time = t;
        relight(t);
        // charge must be set before pulse and lidAngle(), which both read it.
        charge = gathered;

        // The charge factor is 1 with no charge and 2.4 at charge 1; the stronger pulse pushes
        // more of the additive pass past the 0.8 hot threshold.
        pulse = (0.85f + 0.10f * Mth.m_14031_(t * 0.07f) + 0.05f * Mth.m_14031_(t * 0.23f))
                * (1.0f + 1.4f * charge);
        float lid = lidAngle(t);

        LegacyGL.disableLighting();
        LegacyGL.enableTexture2D();
        LegacyGL.enableDepth();
        LegacyGL.shadeModel(GL11.GL_SMOOTH);

        // Saved before the full-light override below, so the caller's lightmap can be put back at
        // the end.
        float lightX = LegacyGL.lastBrightnessX;
        float lightY = LegacyGL.lastBrightnessY;

        LegacyGL.disableBlend();
        LegacyGL.enableAlpha();
        LegacyGL.disableCull();
        LegacyGL.depthMask(true);
        LegacyGL.color(1, 1, 1, 1);

        LegacyGL.bindTexture(iron.getGlTextureId());

        Solid.begin(2.0);
        Solid.color(IRON[0], IRON[1], IRON[2]);
        bodyFrame();
        Solid.end();

        LegacyGL.pushMatrix();
        hinge(lid);

        Solid.begin(2.0);
        Solid.color(IRON[0], IRON[1], IRON[2]);
        lidFrame();
        Solid.end();

        LegacyGL.popMatrix();

        // Glass reads at full light; its own pulse lives in the vertex colors. The first pass is
        // alpha-blended (deep glass), the second additive so the hotspots bloom.
        LegacyGL.setLightmapTextureCoords(GL13.GL_TEXTURE2, 240, 240);
        LegacyGL.enableBlend();
        LegacyGL.disableAlpha();
        // Glass writes no depth, so it never hides the later glass, glow or effects. The iron,
        // drawn first with depth writes, still hides whatever lies behind it.
        LegacyGL.depthMask(false);
        LegacyGL.enableCull();
        cullNear(false);

        // Drawn before the glass so the panes blend over the interior glow, and only once the lid
        // is past half a degree.
        if (lid > 0.5f) inside(lid);

        LegacyGL.bindTexture(glass.getGlTextureId());

        for (int pass = 0; pass < 2; pass++) {
            if (pass == 0) {
                LegacyGL.blendFunc(
                        GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
                );
            } else {
                LegacyGL.blendFunc(
                        GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE
                );
            }

            bodyGlass(pass);
            // Lid glass takes the same hinge swing as the lid frame, so the panes stay seated in
            // it.
            LegacyGL.pushMatrix();
            hinge(lid);
            lidGlass(pass);
            LegacyGL.popMatrix();
        }

        LegacyGL.disableTexture2D();
        LegacyGL.blendFunc(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE
        );

        LegacyGL.pushMatrix();
        hinge(lid);
        claspEyes();
        LegacyGL.popMatrix();

        // Billboards and rays may face either way, so culling is off for them.
        LegacyGL.disableCull();
        LegacyGL.enableTexture2D();

        if (lid > 0.5f) rays(lid);
        // Halo, glints and mist are drawn only in perspective views.
        if (inWorld) {
            LegacyGL.bindTexture(ProcTex.glow().getGlTextureId());
            // Halo size is 1.25 at charge 0 and 2.85 at charge 1. The pulse is capped at 1.6 in
            // the alpha.
            billboard(
                    0, 0.3f, 0, 1.25f + 1.6f * charge,
                    0, 0.3f, 0.6f, 1.0f,
                    (0.10f + 0.25f * charge) * Math.min(pulse, 1.6f)
            );
            glints();
            LegacyGL.bindTexture(ProcTex.wisp().getGlTextureId());
            mist();
        }

        // Puts back the lightmap saved before the full-light override, ahead of the snapshot
        // restore.
        LegacyGL.setLightmapTextureCoords(GL13.GL_TEXTURE2, lightX, lightY);

        before.restore();
    }

    // The lid eases open while charging, with a rattle that mounts with the charge.
    private float lidAngle(float t) {
        // Uncharged, the lid is exactly shut with no rattle, and hinge() then skips its transform.
        if (charge <= 0.0f) return 0.0f;

        float open = ProcTex.smooth(charge * 1.4f) * 34.0f;
        float rattle = (Mth.m_14031_(t * 2.9f) * 0.6f + Mth.m_14031_(t * 4.7f) * 0.4f)
                * (1.5f + 3.0f * charge);

        // The min() fades the rattle in over the first quarter of charge, so charge 0.1 keeps 40%
        // of it. The max() keeps the rattle from swinging the lid below shut.
        return Math.max(0.0f, open + rattle * Math.min(1.0f, charge * 4.0f));
    }

    /**
     * Swings to {@code degrees} of opening around the back seam. Must be nested inside a push and
     * unwound by its pop.
     */
    private static void hinge(float degrees) {
        // A closed lid needs no transform, so the matrix is left as it is.
        if (degrees <= 0.0f) return;

        // Translate, rotate, translate back: a turn about the X-parallel axis through the seam.
        // The negative angle lifts the front (+Z) edge.
        LegacyGL.translate(0.0, HINGE_Y, HINGE_Z);
        LegacyGL.rotate(-degrees, 1, 0, 0);
        LegacyGL.translate(0.0, -HINGE_Y, -HINGE_Z);
    }

    // The body as solids: an iron plinth, corner posts whose feet curl into claws, and rims
    // framing the glass panes.
    private static void bodyFrame() {
        Solid.box(-0.52, 0.0, -0.32, 0.52, 0.03, 0.32);
        Solid.box(-0.5, 0.03, -0.30000000000000004, 0.5, 0.062, 0.30000000000000004);

        rim(0.05, 0.08, 0.022);
        // The upper body rim ends at YS, where the lid's lower rim begins.
        rim(0.293, 0.315, 0.026);

        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                double x = sx * X, z = sz * Z;
                // 0.1825 and 0.265 are the midpoint and span of Y0..YS (0.05..0.315).
                Solid.boxAt(x, 0.1825, z, 0.07, 0.265, 0.07);
                Solid.boxAt(x, 0.28, z, 0.1, 0.08, 0.1);
                Solid.boxAt(x + sx * 0.012, 0.22999999999999998, z + sz * 0.012, 0.07, 0.03, 0.07);
                Solid.boxAt(x, 0.07, z, 0.09, 0.05, 0.09);

                // Talon: the leg arcs out along the face and curls down, its tip turned inward.
                double[][] claw = Solid.curve(new double[]{x + sx * 0.035, 0.245, z - sz * 0.01},
                        new double[]{x + sx * 0.16, 0.1533, z - sz * 0.04},
                        new double[]{x + sx * 0.03, 0.060000000000000005, z - sz * 0.11}, 9);
                Solid.tube(claw, 0.021, 6);
            }

            Solid.boxAt(sx * 0.49, 0.085, 0.0, 0.05, 0.05, 0.16);
        }

        // Center mullions on the front and back faces.
        Solid.boxAt(0.0, 0.1825, 0.274, 0.018, 0.265, 0.012);
        Solid.boxAt(0.0, 0.1825, -0.274, 0.018, 0.265, 0.012);

        // Hinge barrels along the lid's seam.
        for (int sx = -1; sx <= 1; sx += 2)
            Solid.tube(new double[][]{{sx * 0.38, HINGE_Y, HINGE_Z}, {sx * 0.18, HINGE_Y, HINGE_Z}}, 0.022, 6);
    }

    // The lid as solids, built in the body's frame and swung by hinge().
    private static void lidFrame() {
        rim(0.315, 0.339, 0.03);
        rim(0.53, 0.562, 0.026);

        for (int sx = -1; sx <= 1; sx += 2)
            for (int sz = -1; sz <= 1; sz += 2) {
                double x = sx * X, z = sz * Z;
                // 0.4325 and 0.235 are the midpoint and span of YS..Y1.
                Solid.boxAt(x, 0.4325, z, 0.064, 0.23500000000000004, 0.064);
                Solid.boxAt(x, 0.56, z, 0.095, 0.05, 0.095);
                Solid.boxAt(x, 0.5950000000000001, z, 0.05, 0.025, 0.05);
            }

        // Center mullions on the front and back faces.
        Solid.boxAt(0.0, 0.4325, 0.274, 0.018, 0.23500000000000004, 0.012);
        Solid.boxAt(0.0, 0.4325, -0.274, 0.018, 0.23500000000000004, 0.012);

        // Clasp plate on the front, with its cap and side lugs.
        Solid.box(-0.14, 0.538, 0.14, 0.14, 0.6100000000000001, 0.315);
        Solid.box(-0.11, 0.6100000000000001, 0.17, 0.11, 0.63, 0.29000000000000004);
        Solid.box(-0.165, 0.555, 0.25, -0.14, 0.5950000000000001, 0.30500000000000005);
        Solid.box(0.14, 0.555, 0.25, 0.165, 0.5950000000000001, 0.30500000000000005);

        // Strap down from the clasp, and the hasp tongue reaching past the seam.
        Solid.box(-0.065, 0.335, 0.28, 0.065, 0.538, 0.312);
        // The tongue's bottom at 0.285 reaches below the seam at YS = 0.315.
        Solid.box(-0.03, 0.28500000000000003, 0.28500000000000003, 0.03, 0.335, 0.315);

        // Hinge leaf along the back.
        Solid.box(-0.16, 0.325, -0.30200000000000005, 0.16, 0.385, -0.27);
    }

    // One rim band: four cuboids at outset o that overlap at the corners.
    private static void rim(double y0, double y1, double o) {
        // Front and back bands begin at 0.26, 0.01 inside Z, so they overlap the pane edge.
        Solid.box(-X - o, y0, 0.26, X + o, y1, Z + o);
        Solid.box(-X - o, y0, -Z - o, X + o, y1, -0.26);
        // Side bands start 0.01 inside X and span only -Z..Z, while the front and back bands cover
        // the corners.
        Solid.box(0.45999999999999996, y0, -Z, X + o, y1, Z);
        Solid.box(-X - o, y0, -Z, -0.45999999999999996, y1, Z);
    }

    private void bodyGlass(int pass) {
        panes(pass, 0, 4);
    }

    private void lidGlass(int pass) {
        panes(pass, 4, PANES.length);
    }

    // Tessellates panes [from, to) as quads; in the hand only every other grid line is used.
    private void panes(int pass, int from, int to) {
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();

        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_TEX_COLOR);

        // In the hand every second grid line is skipped, giving 5 x 3 quads per pane instead of 10
        // x 6. NU and NV must stay even, or i + step would index past the grid.
        int step = inWorld ? 1 : 2;

        for (int p = from; p < to; p++) {
            Pane pane = PANES[p];

            for (int i = 0; i < Pane.NU; i += step)
                for (int j = 0; j < Pane.NV; j += step) {
                    vertex(buffer, pass, pane, i, j);
                    vertex(buffer, pass, pane, i + step, j);
                    vertex(buffer, pass, pane, i + step, j + step);
                    vertex(buffer, pass, pane, i, j + step);
                }
        }

        tessellator.draw();
    }

    private void vertex(LegacyBuffer buffer, int pass, Pane pane, int i, int j) {
        // Same layout as Pane: column i holds NV + 1 vertices, so (2, 3) is k = 2 * 7 + 3 = 17.
        int k = i * (Pane.NV + 1) + j;
        float light = pane.light[k] * pulse;

        if (pass == 0) {
            // Deep glass, paling where the light is strong.
            float l = Math.min(1.0f, light);
            buffer.pos(pane.x[k], pane.y[k], pane.z[k]).tex(pane.s[k], pane.t[k])
                    .color(DEEP[0] + 0.16f * l, DEEP[1] + 0.36f * l, DEEP[2] + 0.45f * l, 0.94f).endVertex();
        } else {
            // Additive glow: light past 0.8 burns toward white, the edges add their sheen.
            float hot = Mth.m_14036_(light - 0.8f, 0.0f, 1.0f);
            float sheen = pane.sheen[k];
            buffer.pos(pane.x[k], pane.y[k], pane.z[k]).tex(pane.s[k], pane.t[k])
                    .color(0.18f + 0.7f * hot + sheen, 0.5f + 0.45f * hot + sheen, 1.0f,
                            Math.min(1.0f, light * 0.5f + sheen)).endVertex();
        }
    }

    // Recomputes every pane vertex's light for time t (skipped when t is unchanged).
    private static void relight(float t) {
        // litAt starts as NaN, which equals nothing, so the first call always computes. The cache
        // is keyed on t alone because PANES is static and the stored light leaves out pulse.
        // vertex() multiplies pulse in at draw time, so casks with different charges share one
        // result.
        if (t == litAt) return;

        litAt = t;

        for (Pane pane : PANES)
            for (int k = 0; k < pane.x.length; k++) {
                float cloud = noise(pane.cu[k] + t * 0.012f, pane.cv[k] - t * 0.02f);
                pane.light[k] = pane.base[k] + 0.62f * cloud * cloud
                        + 0.22f * noise(pane.su[k] - t * 0.03f + 17.3f, pane.sv[k] + t * 0.017f + 5.1f);
            }
    }

    // Bilinear lookup into the tiling noise table, which repeats every 4 units.
    private static float noise(float u, float v) {
        // Sixteen table cells per unit (64 / 4). Masking with NOISE_SIZE - 1 wraps both corners
        // and needs NOISE_SIZE to be a power of two. It also wraps negative indices: -2 masks to
        // 62 and its neighbour -1 to 63.
        float fx = u * NOISE_SIZE / 4.0f, fy = v * NOISE_SIZE / 4.0f;
        int x0 = Mth.m_14143_(fx), y0 = Mth.m_14143_(fy);
        float ax = fx - x0, ay = fy - y0;

        int m = NOISE_SIZE - 1;
        int x1 = x0 + 1 & m, y1 = y0 + 1 & m;
        x0 &= m;
        y0 &= m;

        float a = NOISE[y0 * NOISE_SIZE + x0] + (NOISE[y0 * NOISE_SIZE + x1] - NOISE[y0 * NOISE_SIZE + x0]) * ax;
        float b = NOISE[y1 * NOISE_SIZE + x0] + (NOISE[y1 * NOISE_SIZE + x1] - NOISE[y1 * NOISE_SIZE + x0]) * ax;

        return a + (b - a) * ay;
    }

    // One glass pane: a grid spanning (u, v) from o, bulged along n by a sine hump.
    private static final class Pane {
        static final int NU = 10, NV = 6;

        final float[] x, y, z;
        final float[] s, t, sheen;
        final float[] base, cu, cv, su, sv;
        final float[] light;

        Pane(double[] o, double[] u, double[] v, double[] n, double hump, float v0, float v1) {
            // 11 x 7 = 77 vertices, since grid lines run 0..NU and 0..NV inclusive.
            int count = (NU + 1) * (NV + 1);

            x = new float[count]; y = new float[count]; z = new float[count];
            s = new float[count]; t = new float[count]; sheen = new float[count];
            base = new float[count]; cu = new float[count]; cv = new float[count];
            su = new float[count]; sv = new float[count];
            light = new float[count];

            for (int i = 0; i <= NU; i++)
                for (int j = 0; j <= NV; j++) {
                    int k = i * (NV + 1) + j;
                    double a = i / (double) NU, b = j / (double) NV;
                    // The hump is zero on all four edges (sin 0 = sin pi = 0), so each edge stays
                    // on the flat frame line and meets its neighbours. It peaks at hump in the
                    // middle.
                    double h = Math.sin(Math.PI * a) * Math.sin(Math.PI * b) * hump;

                    double px = o[0] + u[0] * a + v[0] * b + n[0] * h;
                    double py = o[1] + u[1] * a + v[1] * b + n[1] * h;
                    double pz = o[2] + u[2] * a + v[2] * b + n[2] * h;

                    x[k] = (float) px; y[k] = (float) py; z[k] = (float) pz;
                    s[k] = (float) a;
                    // Body panes take texture rows 0 to 0.53 and lid walls 0.53 to 1, so one frost
                    // pattern runs across the seam. The flip puts row v0 at b = 0.
                    t[k] = 1.0f - (v0 + (v1 - v0) * (float) b);

                    // Sheen rising toward the pane's edges.
                    float rim = (float) Math.max(Math.abs(a * 2.0 - 1.0), Math.abs(b * 2.0 - 1.0));
                    // rim is 0 at the center and 1 on the edges. Cubed, the sheen stays small
                    // inward: halfway out (rim 0.5) it is 0.0225, and on the edge it is 0.18.
                    sheen[k] = rim * rim * rim * 0.18f;

                    // Glow low in the body, and bright spots on the lower walls (by world
                    // position, so shared edges match across panes).
                    float low = (float) Math.exp(-Math.pow((py - Y0 - 0.02) / 0.20, 2.0));
                    float frost = (float) (Math.exp(-(Math.pow((Math.abs(px) - Z) / 0.17, 2.0)
                            + Math.pow((py - 0.1) / 0.12, 2.0))) * 0.55);
                    base[k] = 0.12f + 0.30f * low + frost;

                    // Noise coordinates for the drifting cloud and the finer shimmer.
                    cu[k] = (float) (px * 2.6 + pz * 1.3);
                    cv[k] = (float) (py * 3.2 - pz * 1.7);
                    su[k] = (float) (px * 5.1 - py * 1.1);
                    sv[k] = (float) (pz * 5.3 + py * 2.4);
                }
        }
    }

    // Tiling noise table sampled by noise().
    private static final float[] NOISE = new float[NOISE_SIZE * NOISE_SIZE];
    private static float litAt = Float.NaN;
    private static final Pane[] PANES;

    static {
        // Filled in the static block before any draw can call relight(). Each cell is 1/16 unit,
        // matching the 16 cells per unit in noise().
        for (int y = 0; y < NOISE_SIZE; y++)
            for (int x = 0; x < NOISE_SIZE; x++)
                NOISE[y * NOISE_SIZE + x] = ProcTex.fbm(x * 4.0f / NOISE_SIZE, y * 4.0f / NOISE_SIZE, 4, 3, 5) * 0.5f + 0.5f;

        PANES = new Pane[]{
                // Body walls.
                new Pane(new double[]{-X, Y0, Z}, new double[]{2 * X, 0, 0}, new double[]{0, 0.265, 0}, new double[]{0, 0, 1}, 0.026, 0.00f, 0.53f),
                new Pane(new double[]{X, Y0, -Z}, new double[]{-2 * X, 0, 0}, new double[]{0, 0.265, 0}, new double[]{0, 0, -1}, 0.026, 0.00f, 0.53f),
                new Pane(new double[]{X, Y0, Z}, new double[]{0, 0, -2 * Z}, new double[]{0, 0.265, 0}, new double[]{1, 0, 0}, 0.034, 0.00f, 0.53f),
                new Pane(new double[]{-X, Y0, -Z}, new double[]{0, 0, 2 * Z}, new double[]{0, 0.265, 0}, new double[]{-1, 0, 0}, 0.034, 0.00f, 0.53f),
                // Lid walls.
                new Pane(new double[]{-X, YS, Z}, new double[]{2 * X, 0, 0}, new double[]{0, Y1 - YS, 0}, new double[]{0, 0, 1}, 0.022, 0.53f, 1.00f),
                new Pane(new double[]{X, YS, -Z}, new double[]{-2 * X, 0, 0}, new double[]{0, Y1 - YS, 0}, new double[]{0, 0, -1}, 0.022, 0.53f, 1.00f),
                new Pane(new double[]{X, YS, Z}, new double[]{0, 0, -2 * Z}, new double[]{0, Y1 - YS, 0}, new double[]{1, 0, 0}, 0.030, 0.53f, 1.00f),
                new Pane(new double[]{-X, YS, -Z}, new double[]{0, 0, 2 * Z}, new double[]{0, Y1 - YS, 0}, new double[]{-1, 0, 0}, 0.030, 0.53f, 1.00f),
                // Lid top.
                new Pane(new double[]{-X, Y1, Z}, new double[]{2 * X, 0, 0}, new double[]{0, 0, -2 * Z}, new double[]{0, 1, 0}, 0.040, 0.00f, 1.00f)
        };
    }

    // Glow of the casket's interior past the lifted lid: a fan over the body's opening.
    private void inside(float lid) {
        float open = Mth.m_14036_(lid / 30.0f, 0, 1);

        // The fan is seen from above and below.
        LegacyGL.disableCull();
        LegacyGL.disableTexture2D();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();

        buffer.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
        // Just under YS, the seam height.
        buffer.pos(0, 0.305, 0)
                .color(1, 1, 1, 0.95f * open).endVertex();

        // 25 rim points, the last repeating the first, close the fan. Each point is scaled by X
        // and Z to the body's footprint.
        for (int i = 0; i <= 24; i++) {
            double a = Math.PI * 2 * i / 24.0;
            double px = Mth.m_14008_(Math.cos(a) * 1.5, -1.0, 1.0) * X;
            double pz = Mth.m_14008_(Math.sin(a) * 1.5, -1.0, 1.0) * Z;

            buffer.pos(px, 0.305, pz)
                    .color(0.45f, 0.8f, 1, 0.75f * open).endVertex();
        }

        tessellator.draw();

        LegacyGL.enableTexture2D();
        LegacyGL.enableCull();
    }

    private void rays(float lid) {
        float open = Mth.m_14036_(lid / 30.0f, 0, 1);

        LegacyGL.disableTexture2D();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();

        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);

        // Fixed seed, so the same 14 rays appear every frame and only the flicker moves with time.
        // The random draws per ray must stay in this order, or the layout changes.
        Random rand = new Random(31);
        // Reach is 0.22 in the hand with no charge, and 1.92 in the world at charge 1.
        float reach = (inWorld ? 1.6f : 0.55f) * (0.4f + 0.8f * charge);

        for (int i = 0; i < 14; i++) {
            double x = (rand.nextDouble() * 2.0 - 1.0) * X * 0.92;
            double lean = (rand.nextDouble() - 0.5) * 0.6;
            float flicker = 0.55f + 0.45f * Mth.m_14031_(time * (0.4f + rand.nextFloat() * 0.5f) + i * 2.1f);
            double len = reach * (0.5 + rand.nextDouble() * 0.7);
            double w = 0.025 + rand.nextDouble() * 0.05;

            double dy = 0.80, dz = 0.60;
            float a = 0.30f * open * flicker;

            buffer.pos(x - w, YS, Z * 0.90)
                    .color(0.7f, 0.9f, 1.0f, a)
                    .endVertex();
            buffer.pos(x + w, YS, Z * 0.90)
                    .color(0.7f, 0.9f, 1.0f, a)
                    .endVertex();
            // Far ends are three times wider, pushed up and forward, and fully transparent, so
            // each ray fades out.
            buffer.pos(x + w * 3 + lean * len, YS + dy * len, Z + dz * len)
                    .color(0.3f, 0.6f, 1.0f, 0.0f)
                    .endVertex();
            buffer.pos(x - w * 3 + lean * len, YS + dy * len, Z + dz * len)
                    .color(0.3f, 0.6f, 1.0f, 0.0f)
                    .endVertex();
        }

        tessellator.draw();

        LegacyGL.enableTexture2D();
    }

    // Twin glowing eyes on the clasp plate, brightening with the pulse.
    private void claspEyes() {
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();

        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);

        // Alpha is 0.9 at pulse 1 and capped at 1 from a pulse of about 1.29.
        float a = Math.min(1.0f, 0.55f + 0.35f * pulse);
        // z = 0.316 is just past the clasp plate's front face at 0.315, so the eyes sit in front
        // of it.
        double z = 0.316, y0 = 0.554, y1 = 0.5920000000000001;

        for (int sx = -1; sx <= 1; sx += 2) {
            double x0 = sx * 0.055 - 0.017, x1 = sx * 0.055 + 0.017;

            buffer.pos(x0, y0, z).color(0.55f, 0.85f, 1.0f, a).endVertex();
            buffer.pos(x1, y0, z).color(0.55f, 0.85f, 1.0f, a).endVertex();
            buffer.pos(x1, y1, z).color(0.30f, 0.60f, 1.0f, a * 0.8f).endVertex();
            buffer.pos(x0, y1, z).color(0.30f, 0.60f, 1.0f, a * 0.8f).endVertex();
        }

        tessellator.draw();
    }

    // Mist spilling from the lid's edge: billboarded wisps on deterministic lifecycles (no
    // stored state).
    private void mist() {
        for (int i = 0; i < MIST; i++) {
            // The first Random fixes each wisp's life (60 to 110) and phase offset. The second is
            // reseeded per cycle, so every life starts at a new place on the walls.
            Random seed = new Random(i * 7919L + 3);
            float life = 60.0f + seed.nextFloat() * 50.0f;
            float clock = time + seed.nextFloat() * life;
            int cycle = (int) (clock / life);
            float t = (clock - cycle * life) / life;

            Random rand = new Random(i * 104729L + cycle * 15485863L);
            // The value 0..4 picks one of four walls uniformly, and its fraction picks the place
            // along that wall. For example, side 2.25 is the +X wall at z = -0.5 Z.
            double side = rand.nextDouble() * 4.0;
            double px, pz, nx, nz;

            if (side < 1.0) {
                px = (side * 2 - 1) * X;
                pz = Z;
                nx = 0.0;
                nz = 1.0;
            } else if (side < 2.0) {
                px = ((side - 1.0) * 2 - 1) * X;
                pz = -Z;
                nx = 0.0;
                nz = -1.0;
            } else if (side < 3.0) {
                px = X;
                pz = ((side - 2.0) * 2 - 1) * Z;
                nx = 1.0;
                nz = 0.0;
            } else {
                px = -X;
                pz = ((side - 3.0) * 2 - 1) * Z;
                nx = -1.0;
                nz = 0.0;
            }

            // Decelerating drift away from the wall while sinking, fading in and out.
            double out = 0.05 + 0.25 * Math.sqrt(t);
            // Starts 0.03 above the lid top and sinks 0.80 over one life.
            double y = Y1 - 0.80 * t * t + 0.03;
            float fade = Mth.m_14031_((float) Math.PI * t);
            float size = 0.18f + 0.40f * t;

            billboard((float) (px + nx * out), (float) y, (float) (pz + nz * out),
                    size, rand.nextFloat() * 6.28f + t,
                    0.75f, 0.88f, 1.0f, 0.12f * fade * (1.0f + charge));
        }
    }

    // Occasional pale glints drifting outward around the casket.
    private void glints() {
        for (int i = 0; i < GLINTS; i++) {
            Random seed = new Random(i * 6151L + 11);
            float life = 40.0f + seed.nextFloat() * 50.0f;
            float clock = time + seed.nextFloat() * life;
            int cycle = (int) (clock / life);
            float t = (clock - cycle * life) / life;

            Random rand = new Random(i * 31337L + cycle * 7727L);
            double a = rand.nextDouble() * Math.PI * 2.0;
            double r = 0.45 + 0.35 * t;
            float x = (float) (Math.cos(a) * r * 1.2);
            float z = (float) (Math.sin(a) * r * 0.8);
            float y = (float) (0.10 + rand.nextDouble() * 0.5 + 0.15 * t);

            float wink = Math.max(0.0f, Mth.m_14031_(t * (float) Math.PI * 3 + i));
            billboard(x, y, z, 0.05f + 0.04f * wink, 0, 0.85f, 0.95f, 1.0f,
                    0.8f * wink * Mth.m_14031_((float) Math.PI * t));
        }
    }

    // Camera-facing quad with sides of {@code size}, rotated by {@code angle}.
    private void billboard(float x, float y, float z, float size, float angle,
                           float r, float g, float b, float alpha) {
        if (alpha <= 0.003f) return;

        float c = Mth.m_14089_(angle) * size / 2.0f, s = Mth.m_14031_(angle) * size / 2.0f;

        float ax = rx * c + ux * s, ay = ry * c + uy * s, az = rz * c + uz * s;
        float bx = ux * c - rx * s, by = uy * c - ry * s, bz = uz * c - rz * s;

        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();

        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_TEX_COLOR);
        buffer.pos(x - ax - bx, y - ay - by, z - az - bz).tex(0, 0).color(r, g, b, alpha).endVertex();
        buffer.pos(x + ax - bx, y + ay - by, z + az - bz).tex(1, 0).color(r, g, b, alpha).endVertex();
        buffer.pos(x + ax + bx, y + ay + by, z + az + bz).tex(1, 1).color(r, g, b, alpha).endVertex();
        buffer.pos(x - ax + bx, y - ay + by, z - az + bz).tex(0, 1).color(r, g, b, alpha).endVertex();
        tessellator.draw();
    }

    // Culls back faces (front faces when near), swapped when the modelview is mirrored since a
    // mirror reverses the winding.
    private void cullNear(boolean near) {
        // near XOR mirrored picks the face to cull.
        LegacyGL.cullFace(near != mirrored ? LegacyGL.CullFace.FRONT : LegacyGL.CullFace.BACK);
    }

    private void readView() {
        LegacyGL.getFloat(GL11.GL_MODELVIEW_MATRIX, MODELVIEW);
        LegacyGL.getFloat(GL11.GL_PROJECTION_MATRIX, PROJECTION);

        // A perspective projection has a nonzero m[11]; the orthographic GUI projection has 0.
        inWorld = PROJECTION.get(11) != 0.0f;

        // Rows of the column-major modelview's rotation part, giving the camera's right and up
        // axes in model space. They are normalized so the item scale does not change billboard
        // sizes.
        float[] right = unit(MODELVIEW.get(0), MODELVIEW.get(4), MODELVIEW.get(8));
        float[] up = unit(MODELVIEW.get(1), MODELVIEW.get(5), MODELVIEW.get(9));

        float ax = MODELVIEW.get(0), ay = MODELVIEW.get(1), az = MODELVIEW.get(2);
        float bx = MODELVIEW.get(4), by = MODELVIEW.get(5), bz = MODELVIEW.get(6);
        float cx = MODELVIEW.get(8), cy = MODELVIEW.get(9), cz = MODELVIEW.get(10);
        // Triple product (a x b) . c of the first three columns, which is the determinant of the
        // upper 3 x 3. A negative value means a mirror.
        mirrored = (ay * bz - az * by) * cx + (az * bx - ax * bz) * cy + (ax * by - ay * bx) * cz < 0.0f;

        rx = right[0]; ry = right[1]; rz = right[2];
        ux = up[0]; uy = up[1]; uz = up[2];
    }

    private static float[] unit(float x, float y, float z) {
        float len = Mth.m_14116_(x * x + y * y + z * z);

        // A degenerate axis falls back to +Y instead of dividing by zero.
        if (len < 1.0e-6f) return new float[]{0, 1, 0};
        return new float[]{x / len, y / len, z / len};
    }

    private static void ensureTextures() {
        // Both textures are built together, so checking glass also covers iron.
        if (glass != null) return;

        glass = ProcTex.texture(256, CasketRenderer::glassPixel);

        iron = ProcTex.texture(64, (u, v) -> {
            float grain = ProcTex.fbm(u * 4.0f, v * 4.0f, 4, 4, 41) * 0.5f + 0.5f;
            float[] punch = ProcTex.cells(u * 9.0f, v * 9.0f, 9, 43);
            // Texels where the first cell value is under 0.12 are darkened to 55%, forming the
            // rivets.
            float rivet = punch[0] < 0.12f ? 0.55f : 1.0f;
            float edge = ProcTex.smooth((grain - 0.62f) / 0.20f) * 0.35f;
            float g = (0.62f + 0.32f * grain + edge) * rivet;
            return ProcTex.argb(1.0f, g, g, g * 1.04f);
        });
    }

    // The frost pattern shared by all panes: a mirrored motif of nested arches, spokes, rings and
    // side arcs over cell lines, mottled frost and a border.
    private static int glassPixel(float u, float v) {
        // x spans -0.9 to 0.9 across the texture and y runs upward. Using |x| mirrors the motif
        // about the center.
        float x = (u - 0.5f) * 1.8f, y = 1.0f - v;
        float ax = Math.abs(x), line = 0.0f;

        // Center line.
        line = Math.max(line, stroke(ax, 0.007f));

        // Nested arches, pinched upward.
        float qy = y - 0.36f;
        float r = Mth.m_14116_(ax * ax + qy * qy);
        float theta = (float) Math.atan2(ax, qy);
        float[] sizes = {0.11f, 0.21f, 0.33f};

        for (float s : sizes) {
            // The exp term raises the arch radius near theta = 0 (straight up) by up to 62% of s,
            // pinching each arch upward.
            float rim = s * (0.82f + 0.62f * (float) Math.exp(-theta * theta / 0.05f) - 0.16f * Mth.m_14089_(theta));
            line = Math.max(line, stroke(Math.abs(r - rim), 0.0075f));
        }

        // Outside the arches: spokes and wavy rings.
        if (r > 0.3f) {
            float[] spokes = {0.62f, 1.15f, 1.7f, 2.3f, 2.85f};

            for (float a : spokes) {
                float d = theta - a;

                if (Mth.m_14089_(d) > 0.0f)
                    line = Math.max(line, stroke(r * Math.abs(Mth.m_14031_(d)), 0.006f));
            }

            float[] rings = {0.5f, 0.7f, 0.92f};

            for (float ring : rings) {
                float rr = ring * (1.0f + 0.07f * Mth.m_14089_(theta * 7.0f));
                line = Math.max(line, stroke(Math.abs(r - rr), 0.005f) * 0.9f);
            }
        }

        // Arcs around centers out at the sides: {center x, center y, radius}.
        float[][] arcs = {{1.02f, 1.08f, 0.52f}, {1.02f, 1.08f, 0.72f}, {1.05f, -0.12f, 0.46f}, {1.05f, -0.12f, 0.66f}};

        // Arc centers sit at |x| of 1.02 and more, beyond the 0.9 edge, so only the near part of
        // each circle shows.
        for (float[] a : arcs) {
            float dx = ax - a[0], dy = y - a[1];
            line = Math.max(line, stroke(Math.abs(Mth.m_14116_(dx * dx + dy * dy) - a[2]), 0.006f));
        }

        // Faint cell edges, and the border.
        float[] c = ProcTex.cells(ax * 4.0f, y * 3.5f, 64, 17);
        line = Math.max(line, stroke(c[1] - c[0], 0.02f) * 0.35f);

        // Distance to the nearest texture edge.
        float border = Math.min(Math.min(u, 1.0f - u), Math.min(v, 1.0f - v));
        line = Math.max(line, stroke(border, 0.014f));

        float mottle = ProcTex.fbm(u * 6.0f, v * 6.0f, 6, 4, 3) * 0.5f + 0.5f;
        float grain = ProcTex.hash((int) (u * 256), (int) (v * 256), 77);
        float sugar = grain > 0.90f ? 0.30f : grain > 0.75f ? 0.12f : 0.0f;
        float frost = Mth.m_14036_(0.50f + 0.38f * mottle + sugar, 0.0f, 1.0f);
        // Lines darken the color, while the alpha below rises from 0.86 toward 1 on them.
        float bright = frost * (1.0f - line);

        return ProcTex.argb(0.86f + 0.14f * line, bright, bright, bright);
    }

    // 1 within width of the line, fading to 0 over a further 0.006.
    private static float stroke(float d, float width) {
        return Mth.m_14036_(1.0f - (d - width) / 0.006f, 0.0f, 1.0f);
    }
}
