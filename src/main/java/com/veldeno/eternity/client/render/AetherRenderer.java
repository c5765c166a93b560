package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyDynamicTexture;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.FloatBuffer;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * The Aether's geometry: a stone column collared by bronzework, with engraved
 * corner pillars, four glowing seams cut around its middle that bleed light
 * onto the stone, and motes drifting off the seams. Legacy GL.
 */
@OnlyIn(Dist.CLIENT)
public final class AetherRenderer {

    private AetherRenderer() {}

    // ---- proportions ----------------------------------------------------------------

    /** Half-extent of the stone column. */
    private static final double W = 0.245;
    private static final double BASE = 0.12;
    private static final double TOP = 1.02;
    /** The four open seams: y centre, half-height. */
    private static final double SLIT = 0.570, SLIT_H = 0.032;
    /** Top of the bronze cap. */
    private static final double CAP = 1.17;
    /** Top of the A-frame handle. */
    private static final double HANDLE = 1.46;

    private static final float[] BRONZE = {0.50f, 0.40f, 0.24f};
    private static final float[] RED = {0.95f, 0.08f, 0.06f};
    private static final float[] DEEP = {0.40f, 0.00f, 0.03f};

    private static final int WISPS = 9;

    private static LegacyDynamicTexture bronze;
    private static LegacyDynamicTexture engraved;
    private static LegacyDynamicTexture stone;
    private static LegacyDynamicTexture flow;

    private static final FloatBuffer MODELVIEW = BufferUtils.createFloatBuffer(16);
    /**
     * readView() writes these on each draw and sprite() reads them. They are shared statics, so
     * only one draw may run at a time.
     */
    private static float rx, ry, rz, ux, uy, uz;

    // ---- entry point ----------------------------------------------------------------

    /** Draw the Aether at {@code foot}; {@code age} is animation ticks. */
    public static void draw(Vec3 foot, Level world, BlockPos light, float age) {
        // Captured before any state is touched and restored as the very last step, so every state
        // change below sits between the two.
        GlSnapshot before = GlSnapshot.take();
        ensureTextures();
        // breathe runs 0..1 with a period of about 140 ticks. flicker stays within 0.70..1.00.
        float breathe = 0.5F + 0.5F * Mth.m_14031_(age * 0.045F);
        float flicker = 0.85F + 0.1F * Mth.m_14031_(age * 0.31F)
                + 0.05F * Mth.m_14031_(age * 0.77F);

        LegacyGL.pushMatrix();
        LegacyGL.translate(foot.f_82479_, foot.f_82480_, foot.f_82481_);
        // Must run after translate and before any sprite(). The first two rows of the modelview's
        // rotation part are the camera's right and up axes in local space, and the motes billboard
        // against them.
        readView();
        LegacyGL.disableLighting();
        LegacyGL.enableTexture2D();
        LegacyGL.enableDepth();
        LegacyGL.depthMask(true);
        LegacyGL.disableBlend();
        LegacyGL.enableAlpha();
        // With culling off, face winding in Solid and side() does not decide what shows.
        LegacyGL.disableCull();
        LegacyGL.shadeModel(GL11.GL_SMOOTH);
        LegacyGL.color(1f, 1f, 1f, 1f);

        // Block light is floored at 6 so the column never goes fully dark.
        int sky = world.m_45517_(LightLayer.SKY, light);
        int block = Math.max(6, world.m_45517_(LightLayer.BLOCK, light));
        // Lightmap coordinates are the light level × 16: level 15 gives 240, and the floor of 6
        // gives at least 96.
        LegacyGL.setLightmapTextureCoords(GL13.GL_TEXTURE2, block * 16f, sky * 16f);

        // The monolith itself: dark geode stone, catching whatever light falls.
        LegacyGL.bindTexture(stone.getGlTextureId());
        Solid.begin(2.2);
        Solid.color(1f, 1f, 1f);
        // The 0.01 inset lets the bands and seam layers, all placed from W, stand proud of the
        // stone.
        Solid.box(-W + 0.01, BASE, -W + 0.01, W - 0.01, TOP, W - 0.01);
        Solid.end();

        // The bronzework: plinth, bands, cap, A-frame handle, rivets.
        LegacyGL.bindTexture(bronze.getGlTextureId());
        Solid.begin(3.0);
        Solid.color(BRONZE[0], BRONZE[1], BRONZE[2]);
        bronzework();
        Solid.end();

        // The engraved corner pillars.
        LegacyGL.bindTexture(engraved.getGlTextureId());
        Solid.begin(1.0);
        Solid.color(BRONZE[0] * 1.05f, BRONZE[1] * 1.02f, BRONZE[2] * 0.95f);
        pillars();
        Solid.end();
        // 240 is full brightness. It is set only after the solids, so the emitted layers ignore
        // world light.
        LegacyGL.setLightmapTextureCoords(GL13.GL_TEXTURE2, 240f, 240f);

        // ---- emitted: the seams and the bleeding rims ----
        LegacyGL.enableBlend();
        // Alpha test is off so the faint fringes of the blended layers are not cut away. Depth
        // writes are off so the layers do not hide one another, while the solids drawn first still
        // hide them through the depth test.
        LegacyGL.disableAlpha();
        LegacyGL.depthMask(false);
        LegacyGL.disableTexture2D();

        // The dark depth behind each seam, alpha-blended.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        slits(0, SLIT_H, DEEP, 1f, 0.002);

        // Two additive layers of scrolling flow texture at different speeds and scales.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.enableTexture2D();
        LegacyGL.bindTexture(flow.getGlTextureId());
        flowing(age * 0.0021f, age * 0.0007f, 1.0f, RED, 0.95f * flicker);
        // This second layer is 1.7× the scale and scrolls the opposite way in u.
        flowing(-age * 0.0013f, age * 0.0011f, 1.7f, new float[]{1.0f, 0.35f, 0.2f}, 0.5f * flicker);
        LegacyGL.disableTexture2D();
        // The core thread of fire along each seam.
        slits(0, 0.0096, new float[]{1.0f, 0.55f, 0.45f}, 0.55f * flicker, 0.004);

        // The oozing rims: alpha-graded ribbons bleeding off each seam.
        bleed(0.15 + 0.04 * breathe, 0.34f + 0.14f * breathe);
        // Popped before the glows because they take world positions built from foot. The motes
        // translate again below.
        LegacyGL.popMatrix();

        // Glows at seam height: one around the column, one per face.
        WarlockFx.glow(foot.m_82520_(0, SLIT, 0), 1.1 + 0.2 * breathe, RED, (0.10f + 0.06f * breathe) * flicker);
        for (int i = 0; i < 4; i++) {
            double a = i * Math.PI / 2;
            // Each glow sits 0.285 (W + 0.04) out from the axis, one per face at 90° steps.
            WarlockFx.glow(foot.m_82520_(Math.cos(a) * (W + 0.04), SLIT, Math.sin(a) * (W + 0.04)), 0.30, RED, 0.16f * flicker);
        }

        // ---- the motes that drift off the seams ----
        LegacyGL.pushMatrix();
        LegacyGL.translate(foot.f_82479_, foot.f_82480_, foot.f_82481_);
        LegacyGL.enableTexture2D();
        LegacyGL.bindTexture(ProcTex.wisp().getGlTextureId());
        wisps(age);
        LegacyGL.popMatrix();

        before.restore();
    }

    // ---- the bronzework ---------------------------------------------------------------

    /** Plinth, relief bands, cap and the A-frame handle. */
    private static void bronzework() {
        // Plinth and the step above it.
        Solid.box(-W - 0.085, 0.00, -W - 0.085, W + 0.085, BASE * 0.5, W + 0.085);
        Solid.box(-W - 0.060, BASE * 0.5, -W - 0.060, W + 0.060, BASE, W + 0.060);
        // 0.03 and 0.09 are the mid-heights of the plinth (0..0.06) and of the step (0.06..0.12).
        rivets(W + 0.085, BASE * 0.25, 6);
        rivets(W + 0.060, BASE * 0.75, 5);
        // Raised bands at the bottom and top of the stone.
        frame(BASE, BASE + 0.035, 0.012);
        frame(TOP - 0.035, TOP, 0.012);
        // The two relief bands flanking the seams.
        frame(SLIT - 0.052, SLIT - 0.032, 0.008);
        frame(SLIT + 0.032, SLIT + 0.052, 0.008);
        // The capping step, the wide cap plate and its top.
        Solid.box(-W - 0.060, TOP, -W - 0.060, W + 0.060, TOP + 0.050, W + 0.060);
        Solid.box(-W - 0.085, TOP + 0.050, -W - 0.085, W + 0.085, CAP - 0.040, W + 0.085);
        Solid.box(-W - 0.015, CAP - 0.040, -W - 0.015, W + 0.015, CAP, W + 0.015);
        // 1.1 is the middle of the cap plate, which runs 1.07..1.13.
        rivets(W + 0.085, 1.1, 6);
        // The A-frame: two posts joined by a plate at the top.
        Solid.box(-0.23, CAP, -0.030, -0.17, 1.43, 0.030);   // left post
        Solid.box(0.17, CAP, -0.030, 0.23, 1.43, 0.030);     // right post
        Solid.box(-0.25, HANDLE - 0.070, -0.035, 0.25, HANDLE, 0.035);  // apex plate
        Solid.box(0.15, 1.29, -0.045, 0.25, 1.3499999999999999, 0.045); // throat
        Solid.box(-0.25, CAP, -0.05, -0.15, CAP + 0.035, 0.05);   // left foot collar
        Solid.box(0.15, CAP, -0.05, 0.25, CAP + 0.035, 0.05);     // right foot collar
    }

    /** Rivet studs along a horizontal band at height {@code y}, on all four faces. */
    private static void rivets(double half, double y, int each) {
        double s = 0.012;
        for (int i = 0; i < each; i++) {
            // Studs sit at cell centres along the band. Example: half 0.33 with 6 studs gives t =
            // -0.275, -0.165, … 0.275. An each of 0 draws none.
            double t = -half + 2 * half * (i + 0.5) / each;
            Solid.boxAt(t, y, half + s * 0.5, s * 2, s * 2, s * 1.2);
            Solid.boxAt(t, y, -half - s * 0.5, s * 2, s * 2, s * 1.2);
            Solid.boxAt(half + s * 0.5, y, t, s * 1.2, s * 2, s * 2);
            Solid.boxAt(-half - s * 0.5, y, t, s * 1.2, s * 2, s * 2);
        }
    }

    /** A relief band: a bronze ring standing off the stone on every face. */
    private static void frame(double y0, double y1, double out) {
        double e = W + out;
        // 0.225 is W - 0.020, so each slab reaches 0.01 into the inset stone, whose face is at W -
        // 0.010. Changing W means changing this too.
        Solid.box(-e, y0, 0.225, e, y1, e);
        Solid.box(-e, y0, -e, e, y1, -0.225);
        Solid.box(0.225, y0, -W, e, y1, W);
        Solid.box(-e, y0, -W, -0.225, y1, W);
    }

    /** Vertical engraved pillars at the four corners. */
    private static void pillars() {
        double p = 0.055;
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                double cx = sx * W, cz = sz * W;
                // Outward faces carry the full engraving, inward faces only a sliver of it.
                double x0 = cx - p, x1 = cx + p, z0 = cz - p, z1 = cz + p, h = 0.90;
                if (sz > 0) {
                    Solid.face(new double[]{x0, BASE, z1}, new double[]{2 * p, 0, 0}, new double[]{0, h, 0},
                            0, 0, 1, 0, 0, 1f, 1f);
                    Solid.face(new double[]{x1, BASE, z0}, new double[]{-2 * p, 0, 0}, new double[]{0, h, 0},
                            0, 0, -1, 0, 0, 0.08f, 0.08f);
                } else {
                    Solid.face(new double[]{x1, BASE, z0}, new double[]{-2 * p, 0, 0}, new double[]{0, h, 0},
                            0, 0, -1, 0, 0, 1f, 1f);
                    Solid.face(new double[]{x0, BASE, z1}, new double[]{2 * p, 0, 0}, new double[]{0, h, 0},
                            0, 0, 1, 0, 0, 0.08f, 0.08f);
                }
                if (sx > 0) {
                    Solid.face(new double[]{x1, BASE, z1}, new double[]{0, 0, -2 * p}, new double[]{0, h, 0},
                            1, 0, 0, 0, 0, 1f, 1f);
                    Solid.face(new double[]{x0, BASE, z0}, new double[]{0, 0, 2 * p}, new double[]{0, h, 0},
                            -1, 0, 0, 0, 0, 0.08f, 0.08f);
                } else {
                    Solid.face(new double[]{x0, BASE, z0}, new double[]{0, 0, 2 * p}, new double[]{0, h, 0},
                            -1, 0, 0, 0, 0, 1f, 1f);
                    Solid.face(new double[]{x1, BASE, z1}, new double[]{0, 0, -2 * p}, new double[]{0, h, 0},
                            1, 0, 0, 0, 0, 0.08f, 0.08f);
                }
            }
        }
    }

    // ---- the seams: slivers hugging the four side faces ---------------------

    /** Draw the seam band on all four side faces, offset {@code yOff} from the seam centre and {@code out} past the face. */
    private static void slits(double yOff, double half, float[] col, float alpha, double out) {
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        // Each run of four vertices makes one quad, so side() must return
        // exactly four corners in winding order.
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        // The stone face sits at W - 0.010, so out is the lift off the stone. The layers stand
        // 0.002 (deep), 0.003 (flow), 0.004 (core) and 0.001 (bleed) out, so no two coplanar quads
        // z-fight.
        double e = W - 0.010 + out, l = W - 0.045, y0 = SLIT + yOff - half, y1 = SLIT + yOff + half;
        for (int f = 0; f < 4; f++) {
            double[][] q = side(f, e, l, y0, y1);
            for (double[] v : q) buffer.pos(v[0], v[1], v[2]).color(col[0], col[1], col[2], alpha).endVertex();
        }
        tessellator.draw();
    }

    /** Scrolling flow texture across the seams. */
    private static void flowing(float du, float dv, float scale, float[] col, float alpha) {
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_TEX_COLOR);
        double e = W - 0.007, l = W - 0.045;
        for (int f = 0; f < 4; f++) {
            double[][] q = side(f, e, l, SLIT - SLIT_H, SLIT + SLIT_H);
            // Each face takes the next half-tile of u, so the flow runs on round the column.
            // Example: at scale 1, face 2 spans u 1.0..1.5 before scrolling.
            float u0 = f * 0.5f * scale + du, u1 = u0 + 0.5f * scale, v0 = dv, v1 = dv + 0.12f * scale;
            float[][] uv = {{u0, v1}, {u1, v1}, {u1, v0}, {u0, v0}};
            for (int i = 0; i < 4; i++) {
                buffer.pos(q[i][0], q[i][1], q[i][2]).tex(uv[i][0], uv[i][1]).color(col[0], col[1], col[2], alpha).endVertex();
            }
        }
        tessellator.draw();
    }

    /**
     * The seeping rims: each seam grows a fader above and below, at full
     * {@code alpha} on the seam and clear {@code reach} away.
     */
    private static void bleed(double reach, float alpha) {
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        double e = W - 0.009, l = 0.195;
        for (int dir = -1; dir <= 1; dir += 2) {
            for (int f = 0; f < 4; f++) {
                double[][] q = side(f, e, l, SLIT, SLIT + dir * reach);
                for (int i = 0; i < 4; i++) {
                    // side() puts the y0 edge in corners 0 and 1 and the y1 edge in corners 2 and
                    // 3, so i >= 2 is the far edge: opaque on the seam, clear at reach. With dir =
                    // -1 the far edge lies below the seam.
                    boolean far = i >= 2;
                    buffer.pos(q[i][0], q[i][1], q[i][2]).color(RED[0], RED[1], RED[2], far ? 0f : alpha).endVertex();
                }
            }
        }
        tessellator.draw();
    }

    /** The four corners of a band on side {@code f}, {@code e} out from the centre, half-length {@code l}. */
    private static double[][] side(int f, double e, double l, double y0, double y1) {
        switch (f) {
            case 0: return new double[][]{{-l, y0, e}, {l, y0, e}, {l, y1, e}, {-l, y1, e}};
            case 1: return new double[][]{{l, y0, -e}, {-l, y0, -e}, {-l, y1, -e}, {l, y1, -e}};
            case 2: return new double[][]{{e, y0, l}, {e, y0, -l}, {e, y1, -l}, {e, y1, l}};
            default: return new double[][]{{-e, y0, -l}, {-e, y0, l}, {-e, y1, l}, {-e, y1, -l}};
        }
    }

    // ---- the drifting blood-motes ------------------------------------------------------

    /** Motes born at the seams, riding brief arcs up and out, then gone. */
    private static void wisps(float age) {
        for (int i = 0; i < WISPS; i++) {
            // Fixed per-index seed, so a wisp's lifespan and phase are the same every frame.
            Random seed = new Random(i * 5003L + 29L);
            float life = 90f + seed.nextFloat() * 90f;
            float clock = age + seed.nextFloat() * life;
            // Each wisp loops on its own life of 90 to 180 ticks, shifted by a random fraction of
            // it. cycle counts finished lives and t is the 0..1 progress. Example: life 120 and
            // clock 300 give cycle 2, t 0.5. With age ≥ 0 the cast floors, so t stays in [0, 1).
            int cycle = (int) (clock / life);
            float t = (clock - cycle * life) / life;
            // Reseeding from the index and the cycle gives each life a new face and spot without
            // stored state, and the same age always draws the same motes.
            Random rand = new Random(i * 86243L + cycle * 1299709L);

            int face = rand.nextInt(4);
            double along = (rand.nextDouble() * 2 - 1) * (W - 0.06);
            // A mote starts 0.02 off the face (0.265) and drifts 0.35 further out, rising 0.45 by
            // t = 1. curl grows with t, so motes leave the seam straight.
            double out = W + 0.02 + 0.35 * t;
            double curl = Math.sin(t * 5 + i) * 0.12 * t;
            double y = SLIT + 0.45 * t * t + (rand.nextDouble() - 0.5) * 0.02;
            double x = face == 0 ? along + curl : face == 1 ? along + curl : face == 2 ? out : -out;
            double z = face == 0 ? out : face == 1 ? -out : face == 2 ? along + curl : along + curl;
            // The fade is zero at birth and at death, and the (1 - t/2) term weights it toward the
            // early arc.
            float fade = Mth.m_14031_(3.1415927F * t) * (1f - t * 0.5f);
            // Bright red at birth, darkening as it rises.
            float r = RED[0] - 0.45f * t, g = RED[1] * (1f - t), bl = 0.05f;
            sprite((float) x, (float) y, (float) z, 0.12f + 0.32f * t, rand.nextFloat() * 6.28f + t * 2f, r, g, bl, 0.30f * fade);
        }
    }

    private static void sprite(float x, float y, float z, float size, float angle, float r, float g, float b, float alpha) {
        // a is the camera's right and b its up, both turned by angle and scaled to half the size.
        // Corners at ±a ±b form a square size wide that faces the camera.
        float cos = Mth.m_14089_(angle) * size / 2, sin = Mth.m_14031_(angle) * size / 2;
        float ax = rx * cos + ux * sin, ay = ry * cos + uy * sin, az = rz * cos + uz * sin;
        float bx = ux * cos - rx * sin, by = uy * cos - ry * sin, bz = uz * cos - rz * sin;
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_TEX_COLOR);
        buffer.pos(x - ax - bx, y - ay - by, z - az - bz).tex(0, 0).color(r, g, b, alpha).endVertex();
        buffer.pos(x + ax - bx, y + ay - by, z + az - bz).tex(1, 0).color(r, g, b, alpha).endVertex();
        buffer.pos(x + ax + bx, y + ay + by, z + az + bz).tex(1, 1).color(r, g, b, alpha).endVertex();
        buffer.pos(x - ax + bx, y - ay + by, z - az + bz).tex(0, 1).color(r, g, b, alpha).endVertex();
        tessellator.draw();
    }

    /**
     * Normalising divides out any scale in the modelview, so sprite sizes stay in blocks.
     */
    private static void readView() {
        LegacyGL.getFloat(GL11.GL_MODELVIEW_MATRIX, MODELVIEW);
        float[] right = {MODELVIEW.get(0), MODELVIEW.get(4), MODELVIEW.get(8)};
        float[] up = {MODELVIEW.get(1), MODELVIEW.get(5), MODELVIEW.get(9)};
        float lr = Mth.m_14116_(right[0] * right[0] + right[1] * right[1] + right[2] * right[2]);
        float lu = Mth.m_14116_(up[0] * up[0] + up[1] * up[1] + up[2] * up[2]);
        rx = right[0] / lr; ry = right[1] / lr; rz = right[2] / lr;
        ux = up[0] / lu; uy = up[1] / lu; uz = up[2] / lu;
    }

    // ---- textures ----------------------------------------------------------------------

    private static void ensureTextures() {
        // bronze doubles as the flag for all four textures, which are built together on the first
        // draw.
        if (bronze != null) return;

        bronze = ProcTex.texture(64, (u, v) -> {
            float f = ProcTex.fbm(u * 4, v * 4, 4, 4, 81) * 0.5f + 0.5f;
            float patina = ProcTex.smooth((ProcTex.fbm(u * 3 + 7, v * 3, 3, 3, 83) - 0.25f) / 0.4f) * 0.35f;
            float g = 0.6f + 0.4f * f;
            return ProcTex.argb(1f, g * (1f - patina * 0.4f), g * (1f - patina * 0.1f), g * (1f - patina * 0.3f));
        });

        engraved = ProcTex.texture(64, 256, AetherRenderer::engravedPixel);

        stone = ProcTex.texture(128, (u, v) -> {
            float[] c = ProcTex.cells(u * 7, v * 7, 7, 91);
            float[] fine = ProcTex.cells(u * 19, v * 19, 19, 93);
            float facet = 0.07f + 0.11f * c[2] + 0.04f * fine[2];
            // The edge term is 0.16 where the two cell values are equal and fades to 0 once they
            // differ by 0.05. The fine cells add up to 0.05 the same way.
            float edge = Mth.m_14036_(1f - (c[1] - c[0]) / 0.05f, 0f, 1f) * 0.16f
                    + Mth.m_14036_(1f - (fine[1] - fine[0]) / 0.06f, 0f, 1f) * 0.05f;
            float n = ProcTex.fbm(u * 8, v * 8, 8, 3, 95) * 0.03f;
            float g = facet + edge + n;
            return ProcTex.argb(1f, g * 0.95f, g * 0.97f, g * 1.08f);
        });

        flow = ProcTex.texture(128, (u, v) -> {
            float x = u * 4, y = v * 4;
            float wx = x + 1.4f * ProcTex.fbm(x, y, 4, 3, 101);
            float wy = y + 1.4f * ProcTex.fbm(x + 3.1f, y + 1.7f, 4, 3, 103);
            float f = ProcTex.fbm(wx, wy, 4, 4, 107);
            float ridge = 1f - Math.abs(f);
            // The argument is 0 at ridge 0.45 and 1 at ridge 0.95, so only the crests of the
            // warped noise light up.
            float c = ProcTex.smooth((ridge - 0.45f) / 0.5f);
            return ProcTex.argb(1f, c, c, c);
        });
    }

    /** The engraved pillar's plate: thin incised glyph paths. */
    private static int engravedPixel(float u, float v) {
        float x = (u - 0.5f) * 2f; // −1..1 across the pillar
        float cut = 0f;
        // The two guide grooves down the pillar.
        cut = Math.max(cut, groove(Math.abs(Math.abs(x) - 0.78f), 0.06f));
        // Rune cartouches stacked down the face of the pillar.
        float cell = v * 5f;
        int k = (int) cell;
        // v × 5 stacks five cartouches. y spans ±1.635 within each cell, so the border groove at
        // |y| = 1.55 sits just inside the cell's edge.
        float y = (cell - k - 0.5f) * 3.27f;
        cut = Math.max(cut, groove(Math.abs(Math.abs(y) - 1.55f), 0.06f));
        float r = Mth.m_14116_(x * x + y * y);
        // Down the five cells the motifs run 0, 1, 2, 0, 1.
        switch (k % 3) {
            case 0: // the cross in a ring
                cut = Math.max(cut, groove(Math.abs(r - 0.55f), 0.07f));
                cut = Math.max(cut, groove(Math.abs(r - 0.28f), 0.06f));
                if (r < 0.55f) cut = Math.max(cut, groove(Math.min(Math.abs(x), Math.abs(y)), 0.05f));
                break;
            case 1: // the twin hollows
                cut = Math.max(cut, groove(Math.abs(Mth.m_14116_(x * x + (y - 0.35f) * (y - 0.35f)) - 0.38f), 0.06f));
                cut = Math.max(cut, groove(Math.abs(Mth.m_14116_(x * x + (y + 0.35f) * (y + 0.35f)) - 0.38f), 0.06f));
                break;
            default: // the diamond with a centre dot
                cut = Math.max(cut, groove(Math.abs(Math.abs(x) + Math.abs(y) * 0.6f - 0.55f), 0.06f));
                cut = Math.max(cut, r < 0.14f ? 0.6f : 0f);
                break;
        }
        // Tarnished, weathered relief — darker where it is cut.
        float f = ProcTex.fbm(u * 2, v * 8, 2, 3, 111) * 0.5f + 0.5f;
        // A full cut darkens the relief to a quarter of its brightness.
        float g = (0.72f + 0.28f * f) * (1f - 0.75f * cut);
        return ProcTex.argb(1f, g, g * 0.98f, g * 0.92f);
    }

    /**
     * The result is 1 within width of the path and falls linearly to 0 over the next 0.04.
     * Example: width 0.06 and d 0.08 give 0.5.
     */
    private static float groove(float d, float width) {
        return Mth.m_14036_(1f - (d - width) / 0.04f, 0f, 1f);
    }
}
