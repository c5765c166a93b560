/*
 * Generates and draws procedural scenery around the camera. The horizontal plane is split into
 * square cells of CELL units. cell() fills each cell with tentacles, floating picture windows and
 * eye clusters, using a generator seeded only by the cell's coordinates, and caches the result in
 * a shared static map, so a cell rebuilt later gets the same content. renderWorld sets GL state,
 * draws the abyss, walks the cells within RANGE of the camera's cell, filters each item through
 * lively, then draws the seam effects and, when near, the hub vortex, and finally restores state.
 * Eyes and warts replay display lists compiled on first use.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.world.Nexus;
import com.mojang.blaze3d.platform.GlStateManager;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

/**
 * The Nexus scenery around the camera: tentacles, floating windows, clusters
 * of eyes and the vortex at the hub.
 */
@OnlyIn(Dist.CLIENT)
public final class NexusRenderer {
    /**
     * No instances; every member is static and the cache and display-list ids are shared
     * process-wide.
     */
    private NexusRenderer() { }

    /** Scenery is generated per 96 m cell of nexus. */
    private static final int CELL = 96;
    /**
     * With RANGE 2 the loop in renderWorld visits a 5 by 5 block, 25 cells per frame.
     */
    private static final int RANGE = 2;         //cells around the camera's cell on each side

    /**
     * Reference direction passed to m_82537_ when building ring axes, and the eye's fallback look
     * direction.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * Fixed direction that shade and the tentacle highlight test compare normals against.
     */
    private static final Vec3 LIGHT = new Vec3(0.3, 0.8, 0.5).m_82541_();

    //window picture types
    private static final int SWAMP = 0;
    private static final int FIRE = 1;
    private static final int MOLECULES = 2;
    private static final int STARS = 3;
    private static final int WAVES = 4;
    /**
     * cell() picks types with nextInt(6), giving 0 to 5; window() sends type 5 to bigEye through
     * its default branch.
     */
    private static final int EYE = 5;

    /**
     * base sits at height -10 inside the cell, height is 100 to 160, and phase in [0, 10) drives
     * both the sway and the direction the tip hooks.
     */
    private static final class Tentacle {
        Vec3 base;
        double height;
        double phase;
    }

    /**
     * w is 9 to 16 wide, h is 1.2 to 1.6 times w; spin is added to yaw per unit of time in
     * window().
     */
    private static final class Window {
        Vec3 centre;
        double w, h;
        double yaw, spin, phase;
        int type;           //swamp, fire, molecules, stars, waves, gaze
    }

    /** One floating eyeball of a cluster. */
    private static final class Eyeball {
        /**
         * centre is the cluster centre moved by up to 8 either way on the first and third axes and
         * 6 on the second; radius is 1.5 to 4.
         */
        Vec3 centre;
        double radius;
        double phase;
    }

    /**
     * Filled once inside cell() and only read afterwards by renderWorld.
     */
    private static final class Cell {
        final List<Tentacle> tentacles = new ArrayList<>();
        final List<Window> windows = new ArrayList<>();
        final List<Eyeball> eyes = new ArrayList<>();
    }

    /**
     * Shared by every frame; its size is bounded only by the clear in cell().
     */
    private static final Map<Long, Cell> CELLS = new HashMap<>();

    /**
     * Key puts cx in the upper 32 bits and the low 32 bits of cz in the lower half, so every
     * coordinate pair gets its own key; (1, -1) gives 0x1_FFFFFFFF.
     */
    private static Cell cell(int cx, int cz) {
        long key = ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
        Cell cell = CELLS.get(key);
        if (cell != null) return cell;
        // Past 256 entries the whole map is dropped rather than evicting single cells; cells still
        // in view are rebuilt identically because generation depends only on the seed.
        if (CELLS.size() > 256) CELLS.clear();
        cell = new Cell();

        // Content depends on the exact order of every random draw below; adding, removing or
        // reordering a draw changes all later content in that cell.
        Random random = new Random(cx * 341873128712L + cz * 132897987541L + 99L);
        boolean hub = (cx == 0 && cz == 0);

        // For the hub the && skips nextFloat entirely, so the hub's later draws come from a
        // different point in its sequence than other cells.
        if (!hub && random.nextFloat() < 0.4f) {
            Tentacle t = new Tentacle();
            // nextInt(64) yields 0 to 63, keeping the base 16 units from the cell edges: in cell 0
            // the first coordinate runs from 16 to 79.
            t.base = new Vec3(cx * CELL + 16 + random.nextInt(CELL - 32),
                    -10,
                    cz * CELL + 16 + random.nextInt(CELL - 32));
            t.height = 100 + random.nextDouble() * 60;
            t.phase = random.nextDouble() * 10;
            cell.tentacles.add(t);
        }

        // Zero, one or two windows per cell.
        int windows = random.nextInt(3);
        for (int i = 0; i < windows; i++) {
            Window w = new Window();
            // Height is 30 to 219.
            w.centre = new Vec3(cx * CELL + random.nextInt(CELL),
                    30 + random.nextInt(190),
                    cz * CELL + random.nextInt(CELL));
            w.w = 9 + random.nextDouble() * 7;
            w.h = w.w * (1.2 + random.nextDouble() * 0.4);
            w.yaw = random.nextDouble() * Math.PI * 2;
            // Spin lies in [-0.003, 0.003), so a window turns slowly in either direction.
            w.spin = (random.nextDouble() - 0.5) * 0.006;
            w.phase = random.nextDouble() * 100;
            // Picks one of the six picture types.
            w.type = random.nextInt(6);
            cell.windows.add(w);
        }

        //even the hub keeps its eyes
        if (random.nextFloat() < 0.55f) {
            Vec3 centre = new Vec3(cx * CELL + random.nextInt(CELL),
                    30 + random.nextInt(190),
                    cz * CELL + random.nextInt(CELL));
            // Three to six eyeballs per cluster.
            int count = 3 + random.nextInt(4);
            for (int i = 0; i < count; i++) {
                Eyeball e = new Eyeball();
                e.radius = 1.5 + random.nextDouble() * 2.5;
                e.centre = centre.m_82520_((random.nextDouble() - 0.5) * 16, (random.nextDouble() - 0.5) * 12, (random.nextDouble() - 0.5) * 16);
                e.phase = random.nextDouble() * 10;
                cell.eyes.add(e);
            }
        }

        // Cached only after generation completes, so a cell is never seen half filled.
        CELLS.put(key, cell);
        return cell;
    }

    //colours
    private static final float[] CLAW = {0.95f, 0.9f, 0.74f};

    /**
     * Display-list ids, -1 until eye() and tentacle() compile them on first use; from then on
     * every frame replays the same lists.
     */
    private static int eyeList = -1;
    private static int wartList = -1;

    /**
     * All of the artwork around the camera: the distant abyss, tentacles,
     * eyes and windows in the nearby cells, the seam effects and the hub vortex.
     */
    public static void renderWorld(Vec3 camera, float time) {
        // Everything enabled or disabled below is undone explicitly at the end, paired with the
        // popMatrix there; a return added in between would leave the state changed.
        LegacyGL.pushMatrix();
        LegacyGL.disableFog();
        LegacyGL.disableLighting();
        LegacyGL.disableTexture2D();
        LegacyGL.disableCull();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.shadeModel(7424);
        // Fixed lightmap coordinates of 240 on both axes for every draw in this pass.
        LegacyGL.setLightmapTextureCoords(33986, 240.0f, 240.0f);

        NexusAbyss.render(camera, time);

        // floorDiv rounds negative positions down: a coordinate of -1 falls in cell -1, not 0.
        int ccx = Math.floorDiv((int) Math.floor(camera.f_82479_), CELL);
        int ccz = Math.floorDiv((int) Math.floor(camera.f_82481_), CELL);
        // Cells are fetched or generated here on demand, so moving into a new area populates the
        // cache lazily.
        for (int cx = ccx - RANGE; cx <= ccx + RANGE; cx++) {
            for (int cz = ccz - RANGE; cz <= ccz + RANGE; cz++) {
                Cell cell = cell(cx, cz);
                for (Tentacle t : cell.tentacles)
                    if (lively(t.base)) tentacle(t, camera, time);
                for (Eyeball e : cell.eyes) {
                    // Eyes bob up and down by up to 1.5 at their own phase; look is taken from the
                    // bobbing position.
                    Vec3 at = e.centre.m_82520_(0, Math.sin(time * 0.02 + e.phase) * 1.5, 0);
                    Vec3 look = camera.m_82546_(at);
                    // Eyes are skipped beyond the 22500 threshold on m_82556_ of look or at spots
                    // lively rejects; a near-zero look, with the camera inside the eye, falls back
                    // to UP so a direction is still defined.
                    if (look.m_82556_() < 22500 && lively(e.centre))
                        eye(at.m_82546_(camera), e.radius, look.m_82556_() < 1e-4 ? UP : look.m_82541_());
                }
                for (Window w : cell.windows)
                    if (lively(w.centre)) window(w, camera, time);
            }
        }

        // Seam and convergence effects draw after all cells, under the same state.
        InBetweenerFx.seam(camera, time);
        InBetweenerFx.convergence(camera, time);

        //the radiant vortex at the hub of the nexus
        Vec3 vortex = new Vec3(0.5, 127.5, 0.5);
        // Vortex sits at a fixed point near the origin and is drawn only when m_82554_ to the
        // camera is under 400.
        if (vortex.m_82554_(camera) < 400) vortex(vortex.m_82546_(camera), time);

        // Restores what the top set; depthMask is forced back on in case a draw above left it off.
        LegacyGL.shadeModel(7424);
        LegacyGL.depthMask(true);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.disableBlend();
        LegacyGL.enableTexture2D();
        LegacyGL.enableCull();
        LegacyGL.enableLighting();
        LegacyGL.popMatrix();
    }

    /** Scenery shows where the nexus is far from neutral; in between only a sparse quarter of spots do. */
    private static boolean lively(Vec3 at) {
        // Below 0.15 every spot shows; from 0.15 up to 0.6 a spot shows only when the integer part
        // of x*7 + z*13 is a multiple of 4; at 0.6 or above nothing shows. Example: x 1, z 1 gives
        // 20, and 20 & 3 is 0, so it shows.
        float neutral = Nexus.neutrality(at.f_82479_, at.f_82481_);
        return neutral < 0.15f || (neutral < 0.6f && (((int) (at.f_82479_ * 7 + at.f_82481_ * 13)) & 3) == 0);
    }

    /** Draws one eyeball at c with radius r, turned to look along look. */
    public static void eye(Vec3 c, double r, Vec3 look) {
        // The eyeball is compiled once looking along +z; every call only orients and scales it, so
        // the list never changes.
        if (eyeList < 0) eyeList = compile(() -> eyeGeometry(new Vec3(0, 0, 1)));

        LegacyGL.pushMatrix();
        LegacyGL.translate(c.f_82479_, c.f_82480_, c.f_82481_);
        // Yaw from atan2 of the first and third components turns +z toward the look's horizontal
        // heading; the pitch uses asin of the second component, bounded to -1 and 1 through
        // Mth.m_14008_ because asin only accepts that range.
        LegacyGL.rotate((float) Math.toDegrees(Math.atan2(look.f_82479_, look.f_82481_)), 0.0f, 1.0f, 0.0f);
        LegacyGL.rotate((float) -Math.toDegrees(Math.asin(Mth.m_14008_(look.f_82480_, -1.0, 1.0))), 1.0f, 0.0f, 0.0f);
        LegacyGL.scale(r, r, r);
        // The unit-radius list is scaled by r through the matrix.
        outsideOnly(() -> LegacyGL.callList(eyeList));
        LegacyGL.popMatrix();
    }

    /**
     * Colours each facet by how closely its normal agrees with look: a white glint spot first,
     * then a dark pupil, two iris rings, a pinker rear and white elsewhere. The tests run from
     * strictest to loosest, so moving the 0.860 test above 0.955 would swallow the pupil.
     */
    private static void eyeGeometry(Vec3 look) {
        // Glint direction is offset upward and sideways from look, placing the highlight off
        // centre.
        Vec3 glint = look.m_82549_(UP.m_82490_(0.22)).m_82549_(new Vec3(0.2, 0, 0)).m_82541_();

        sphereGeometry(Vec3.f_82478_, 1.0, 18, 14, n -> {
            double facing = n.m_82526_(look);
            if (n.m_82526_(glint) > 0.993) return new float[]{1, 1, 1};
            if (facing > 0.955) return new float[]{0.04f, 0.03f, 0.10f};
            if (facing > 0.860) return new float[]{0.30f, 0.55f, 1.0f};
            if (facing > 0.820) return new float[]{0.12f, 0.25f, 0.7f};
            // Facets facing away from look past -0.35 get the rear tint.
            if (facing < -0.35) return new float[]{0.96f, 0.78f, 0.86f};
            return new float[]{0.97f, 0.95f, 1.0f};
        });
    }

    private static void tentacle(Tentacle t, Vec3 camera, float time) {
        // Tentacles whose midpoint is more than 240 away by m_82554_ are skipped.
        if (t.base.m_82520_(0, t.height * 0.5, 0).m_82554_(camera) > 240) return;

        // Spine of 21 points from base to tip, each already offset by the camera.
        int n = 20;
        Vec3[] spine = new Vec3[n + 1];
        for (int i = 0; i <= n; i++) {
            double s = i / (double) n;
            // Sway advances with time; phase staggers tentacles so they don't move in step.
            double sway = time * 0.016 + t.phase;
            double x = Math.sin(s * 2.6 + sway) * s * 18;
            double z = Math.cos(s * 2.1 + sway * 1.3) * s * 14;
            //the last quarter hooks outward and droops
            double hook = Math.max(0.0, (s - 0.75) * 4);
            // hook is 0 up to s = 0.75 and rises to 1 at the tip; squared, it moves the tip 16
            // sideways in the direction phase sets and 10 down. At s = 0.875 hook is 0.5, giving 4
            // sideways and 2.5 down.
            x += hook * hook * 16 * Math.cos(t.phase);
            z += hook * hook * 16 * Math.sin(t.phase);
            spine[i] = t.base.m_82520_(x, s * t.height - hook * hook * 10, z).m_82546_(camera);
        }

        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();

        //the flesh: a swept tube with mottled patches
        int sides = 8;
        // Eight sides per ring; the whole tube is one QUADS batch.
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        Vec3[] previous = null;
        for (int i = 0; i <= n; i++) {
            double s = i / (double) n;
            // Radius tapers from 6.1 at the base (s 0) to 0.7 at the tip (s 1).
            double radius = 5.4 * Math.pow(1 - s, 0.85) + 0.7;
            // Forward difference along the spine, backward at the last point where there is no
            // next point.
            Vec3 tangent = (i < n ? spine[i + 1].m_82546_(spine[i]) : spine[i].m_82546_(spine[i - 1])).m_82541_();
            // The reference switches to (1, 0, 0) when the tangent's second component exceeds 0.9
            // in magnitude, so it is never nearly parallel to the tangent.
            Vec3 u = tangent.m_82537_(Math.abs(tangent.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : UP).m_82541_();
            Vec3 v = tangent.m_82537_(u).m_82541_();

            // sides + 1 points, the last at the same angle as the first, so quad j can use ring[j
            // + 1] without wrapping.
            Vec3[] ring = new Vec3[sides + 1];
            for (int j = 0; j <= sides; j++) {
                double a = Math.PI * 2 * j / (double) sides;
                ring[j] = spine[i].m_82549_(u.m_82490_(Math.cos(a) * radius)).m_82549_(v.m_82490_(Math.sin(a) * radius));
            }
            // The first ring only becomes previous; quads start at the second ring, giving 20
            // bands of 8 quads.
            if (previous != null) {
                for (int j = 0; j < sides; j++) {
                    // Normal from the spine point to the quad's midpoint on the rings.
                    Vec3 normal = previous[j].m_82549_(ring[j + 1]).m_82490_(0.5).m_82546_(spine[i]).m_82541_();
                    float shade = shade(normal);
                    // Every fifth value of i*7 + j*3 gets the darker mottled colour.
                    boolean mottle = ((i * 7 + j * 3) % 5) == 0;
                    float r = mottle ? 0.42f : 0.6f, g = mottle ? 0.52f : 0.72f, b = mottle ? 0.1f : 0.16f;
                    // The highlight overrides the mottle for faces turned strongly toward LIGHT.
                    if (normal.m_82526_(LIGHT) > 0.75) {
                        r = 0.82f;
                        g = 0.88f;
                        b = 0.32f;
                    }
                    quad(buffer, previous[j], previous[j + 1], ring[j + 1], ring[j],
                            r * shade, g * shade, b * shade, 1.0f);
                }
            }
            previous = ring;
        }
        tessellator.draw();

        //warts spiralling along the body
        if (wartList < 0) wartList = compile(() -> sphereGeometry(Vec3.f_82478_, 1.0, 8, 6, normal -> new float[]{0.7f, 0.75f, 0.25f}));
        // i runs 2, 4, … 16, giving eight warts; angle i*1.7 places them in a spiral around the
        // body.
        for (int i = 2; i < n - 2; i += 2) {
            double s = i / (double) n;
            double radius = 5.4 * Math.pow(1 - s, 0.85) + 0.7;
            // Forward tangent only; i stays below n - 2, so spine[i + 1] always exists.
            Vec3 tangent = spine[i + 1].m_82546_(spine[i]).m_82541_();
            Vec3 u = tangent.m_82537_(Math.abs(tangent.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : UP).m_82541_();
            Vec3 v = tangent.m_82537_(u).m_82541_();
            double a = i * 1.7;
            Vec3 at = spine[i].m_82549_(u.m_82490_(Math.cos(a) * radius)).m_82549_(v.m_82490_(Math.sin(a) * radius));

            LegacyGL.pushMatrix();
            LegacyGL.translate(at.f_82479_, at.f_82480_, at.f_82481_);
            // Wart size follows the local body radius: 0.28 of it.
            LegacyGL.scale(radius * 0.28, radius * 0.28, radius * 0.28);
            outsideOnly(() -> LegacyGL.callList(wartList));
            LegacyGL.popMatrix();
        }

        //the tip: four claws
        Vec3 tip = spine[n];
        Vec3 dir = spine[n].m_82546_(spine[n - 1]).m_82541_();
        Vec3 u = dir.m_82537_(Math.abs(dir.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : UP).m_82541_();
        Vec3 v = dir.m_82537_(u).m_82541_();
        // Claws open and close between 0.2 and 0.5 of spread.
        double flex = 0.35 + 0.15 * Math.sin(time * 0.05 + t.phase);
        for (int k = 0; k < 4; k++) {
            // Four claws a quarter turn apart, rotated by 0.4 radians.
            double a = Math.PI * 2 * k / 4.0 + 0.4;
            Vec3 out = u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a)));
            Vec3 clawDir = dir.m_82549_(out.m_82490_(flex)).m_82541_();
            // Each claw starts 0.6 out from the tip and is a cone of length 8 and base radius
            // 0.55.
            cone(tip.m_82549_(out.m_82490_(0.6)), clawDir, 8.0, 0.55, CLAW);
        }
    }

    private static void window(Window w, Vec3 camera, float time) {
        // Windows bob by up to 2 and are skipped beyond 170 by m_82553_.
        Vec3 at = w.centre.m_82520_(0, Math.sin(time * 0.02 + w.phase) * 2, 0).m_82546_(camera);
        if (at.m_82553_() > 170) return;

        double yaw = w.yaw + time * w.spin;
        // right lies in the horizontal plane at the current yaw; up is tilted toward right by
        // 0.15*sin(phase), fixed per window.
        Vec3 right = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        Vec3 up = new Vec3(0, 1, 0).m_82549_(right.m_82490_(0.15 * Math.sin(w.phase))).m_82541_();
        Vec3 normal = right.m_82537_(up).m_82541_();

        Panel p = new Panel(at, right, up, normal);
        double hw = w.w / 2, hh = w.h / 2;
        // Layers are stacked along the normal: dark border at -0.03, frame at 0, pictures from
        // 0.03 upward, each later detail a little further out so it draws in front.
        p.rect(-hw - 0.6, -hh - 0.6, hw + 0.6, hh + 0.6, -0.03, 0.02f, 0.01f, 0.04f);
        p.rect(-hw - 0.4, -hh - 0.4, hw + 0.4, hh + 0.4, 0.0, 0.98f, 0.94f, 0.84f);

        // Per-window time offset so windows of the same type don't animate in step.
        float t = time + (float) w.phase * 20;
        switch (w.type) {
            case SWAMP:
                swamp(p, hw, hh, t);
                break;
            case FIRE:
                fire(p, hw, hh, t);
                break;
            case MOLECULES:
                molecules(p, hw, hh, t);
                break;
            case STARS:
                // After Cosmic.draw, texture and blend are set back to what the other pictures and
                // later draws use.
                Cosmic.draw(() -> p.plain(-hw, -hh, hw, hh, 0.03), 6, 1.0f, 1.6f, 1.0f, 0.7f, 1.0f, true);
                LegacyGL.disableTexture2D();
                LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                break;
            case WAVES:
                waves(p, hw, hh, t);
                break;
            default:
                bigEye(p, hw, hh, t);
                break;
        }
    }

    /**
     * Gradient background, seven drifting blobs, then a swaying dark column with a round top and
     * two red spots.
     */
    private static void swamp(Panel p, double hw, double hh, float t) {
        p.gradient(-hw, -hh, hw, hh, 0.03, new float[]{0.12f, 0.30f, 0.05f}, new float[]{0.78f, 0.92f, 0.22f});
        for (int i = 0; i < 7; i++) {
            double u = Math.sin(t * 0.010 + i * 2.1) * hw * 0.6;
            double v = Math.cos(t * 0.013 + i * 1.7) * hh * 0.6;
            p.circle(u, v, hw * 0.16, 0.04, new float[]{0.30f, 0.55f, 0.10f}, new float[]{0.45f, 0.70f, 0.15f});
        }
        double sx = -hw * 0.1 + Math.sin(t * 0.004) * hw * 0.2;
        p.rect(sx - hw * 0.18, -hh, sx + hw * 0.18, hh * 0.15, 0.05, 0.16f, 0.20f, 0.06f);
        p.circle(sx, hh * 0.25, hw * 0.24, 0.05, new float[]{0.20f, 0.24f, 0.08f}, new float[]{0.16f, 0.20f, 0.06f});
        p.circle(sx - hw * 0.08, hh * 0.27, hw * 0.04, 0.06, new float[]{1.0f, 0.20f, 0.15f}, new float[]{0.80f, 0.05f, 0.05f});
        p.circle(sx + hw * 0.08, hh * 0.27, hw * 0.04, 0.06, new float[]{1.0f, 0.20f, 0.15f}, new float[]{0.80f, 0.05f, 0.05f});
    }

    /**
     * Each of nine flames has an outer orange triangle and an inner yellow one reaching 0.6 of its
     * height.
     */
    private static void fire(Panel p, double hw, double hh, float t) {
        p.gradient(-hw, -hh, hw, hh, 0.03, new float[]{0.95f, 0.30f, 0.05f}, new float[]{0.30f, 0.02f, 0.05f});
        for (int i = 0; i < 9; i++) {
            // Flames are evenly spaced centres: i = 4 gives u = -hw + 4.5*2hw/9 = 0, the middle.
            double u = -hw + (i + 0.5) * hw * 2 / 9;
            double height = hh * (0.9 + 0.4 * Math.sin(t * 0.025 + i * 1.3));
            p.triangle(u - hw * 0.14, -hh, u + hw * 0.14, -hh, u + Math.sin(t * 0.02 + i) * hw * 0.05, -hh + height, 0.04, 1.0f, 0.55f, 0.05f);
            p.triangle(u - hw * 0.07, -hh, u + hw * 0.07, -hh, u, -hh + height * 0.6, 0.05, 1.0f, 0.92f, 0.30f);
        }
    }

    private static void molecules(Panel p, double hw, double hh, float t) {
        p.rect(-hw, -hh, hw, hh, 0.03, 0.05f, 0.08f, 0.30f);
        // Nine drifting nodes; each is joined to the next and the third-next, with modulo wrapping
        // the last back to the start.
        int n = 9;
        double[][] nodes = new double[n][];
        for (int i = 0; i < n; i++) {
            nodes[i] = new double[]{
                    Math.sin(t * 0.008 + i * 2.4) * hw * 0.75,
                    Math.cos(t * 0.006 + i * 1.9) * hh * 0.75};
        }
        for (int i = 0; i < n; i++) {
            p.line(nodes[i][0], nodes[i][1], nodes[(i + 1) % n][0], nodes[(i + 1) % n][1], 0.18, 0.04, 0.4f, 0.75f, 1.0f);
            p.line(nodes[i][0], nodes[i][1], nodes[(i + 3) % n][0], nodes[(i + 3) % n][1], 0.12, 0.04, 0.3f, 0.5f, 0.9f);
        }
        for (double[] node : nodes) p.circle(node[0], node[1], hw * 0.09, 0.05, new float[]{0.85f, 0.97f, 1.0f}, new float[]{0.3f, 0.65f, 1.0f});
    }

    private static void waves(Panel p, double hw, double hh, float t) {
        p.rect(-hw, -hh, hw, hh, 0.03, 0.03f, 0.01f, 0.06f);
        float[][] colours = {
                {1.0f, 0.20f, 0.75f}, {0.20f, 0.90f, 1.0f}, {1.0f, 0.90f, 0.20f},
                {1.0f, 0.50f, 0.10f}, {0.50f, 1.0f, 0.30f}, {0.70f, 0.30f, 1.0f}
        };
        // band is 2hh/9; band bases rise by 1.1 bands each. The sixth band's base is -hh + 7
        // bands, and its top with thickness and amplitude reaches about 0.76hh, inside the panel.
        double band = hh * 2 / 9;
        for (int k = 0; k < colours.length; k++) {
            double base = -hh + band * (1.5 + k * 1.1);
            p.wave(-hw, hw, base, band * 0.55, hh * 0.08, t * 0.012 + k, 0.04, colours[k]);
        }
    }

    private static void bigEye(Panel p, double hw, double hh, float t) {
        p.rect(-hw, -hh, hw, hh, 0.03, 0.95f, 0.5f, 0.75f);
        // A 5-unit cycle: from 4.8 to 5.0 open falls from 1 to 0 at 4.9 and rises back to 1, a
        // blink.
        double cycle = (t * 0.02) % 5;
        double open = cycle > 4.8 ? Math.abs(cycle - 4.9) * 10 : 1.0;
        double rx = hw * 0.8, ry = hh * 0.45 * open;
        p.ellipse(0, 0, rx, ry, 0.04, new float[]{1, 1, 1}, new float[]{0.92f, 0.88f, 0.95f});
        // Iris, pupil and glint are hidden while the lid is mostly closed; their heights are
        // capped by ry so they shrink with it.
        if (open > 0.3) {
            double look = Math.sin(t * 0.01) * hw * 0.25;
            p.ellipse(look, 0, hw * 0.30, Math.min(hw * 0.30, ry * 0.9), 0.05, new float[]{0.35f, 0.6f, 1.0f}, new float[]{0.15f, 0.3f, 0.8f});
            p.ellipse(look, 0, hw * 0.14, Math.min(hw * 0.14, ry * 0.5), 0.06, new float[]{0.03f, 0.02f, 0.08f}, new float[]{0.03f, 0.02f, 0.08f});
            p.circle(look + hw * 0.08, ry * 0.25, hw * 0.05, 0.07, new float[]{1, 1, 1}, new float[]{1, 1, 1});
        }
    }

    //The radiant vortex: a cosmic disc with five spinning spiral arms and a rainbow halo.
    private static void vortex(Vec3 c, float time) {
        // Disc lies in the plane of the first two axes at the centre's third coordinate.
        double r = 7;

        //the disc itself, drawn through the cosmic shader
        Cosmic.draw(() -> {
            LegacyTessellator tessellator = LegacyTessellator.getInstance();
            LegacyBuffer buffer = tessellator.getBuffer();
            buffer.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION);
            buffer.pos(c.f_82479_, c.f_82480_, c.f_82481_).endVertex();
            for (int i = 0; i <= 48; i++) {
                double a = Math.PI * 2 * i / 48;
                buffer.pos(c.f_82479_ + Math.cos(a) * r, c.f_82480_ + Math.sin(a) * r, c.f_82481_).endVertex();
            }
            tessellator.draw();
        }, 8, 1.0f, 2.0f, 1.0f, 0.6f, 1.0f, true);

        // Glow layers use additive blending with depth writes off; both are restored at the end of
        // the method.
        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.depthMask(false);
        LegacyGL.shadeModel(7425);

        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();

        //the spinning disc: five spiral arms
        for (int arm = 0; arm < 5; arm++) {
            // Arm hues are a fifth of the wheel apart and drift slowly with time.
            float[] colour = hue(arm / 5.0f + time * 0.0005f, 0.8f, 1.0f);
            buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
            for (int i = 0; i <= 40; i++) {
                double s = i / 40.0;
                // Each arm winds 5 radians from centre to rim and the whole set rotates with time.
                double a = arm * Math.PI * 2 / 5 + s * 5.0 - time * 0.015;
                double width = 0.3 + s * 0.9;
                // Strip edges sit width either side of the arm line; inner vertices gain opacity
                // toward the rim, outer ones are fully transparent, so each arm fades sideways.
                double in = r * s - width, out = r * s + width;
                // Arms sit 0.08 in front of the disc along the third axis.
                buffer.pos(c.f_82479_ + Math.cos(a) * in, c.f_82480_ + Math.sin(a) * in, c.f_82481_ + 0.08)
                        .color(colour[0], colour[1], colour[2], 0.9f * (float) s).endVertex();
                buffer.pos(c.f_82479_ + Math.cos(a) * out, c.f_82480_ + Math.sin(a) * out, c.f_82481_ + 0.08)
                        .color(colour[0], colour[1], colour[2], 0.0f).endVertex();
            }
            tessellator.draw();
        }

        //a rainbow halo fading out from the rim
        buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
        // Halo ring from radius r to r + 3, 65 vertex pairs with hue going once around the circle.
        for (int i = 0; i <= 64; i++) {
            double a = Math.PI * 2 * i / 64;
            float[] colour = hue((float) (a / (Math.PI * 2)) + time * 0.001f, 0.9f, 1.0f);
            buffer.pos(c.f_82479_ + Math.cos(a) * r, c.f_82480_ + Math.sin(a) * r, c.f_82481_).color(colour[0], colour[1], colour[2], 0.9f).endVertex();
            buffer.pos(c.f_82479_ + Math.cos(a) * (r + 3), c.f_82480_ + Math.sin(a) * (r + 3), c.f_82481_).color(colour[0], colour[1], colour[2], 0.0f).endVertex();
        }
        tessellator.draw();

        LegacyGL.depthMask(true);
        LegacyGL.shadeModel(7424);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Gives the RGB colour for one facet from its unit normal; sphereGeometry calls it once per
     * quad.
     */
    @FunctionalInterface
    public interface Shader {
        float[] at(Vec3 normal);
    }

    /** Draws a shaded sphere through {@link #outsideOnly}. */
    public static void sphere(Vec3 c, double r, int slices, int stacks, Shader shader) {
        outsideOnly(() -> sphereGeometry(c, r, slices, stacks, shader));
    }

    /**
     * Culls front faces while draw runs, then resets the cull face to BACK and disables culling
     * regardless of the state on entry, matching renderWorld's setup.
     */
    public static void outsideOnly(Runnable draw) {
        LegacyGL.enableCull();
        LegacyGL.cullFace(LegacyGL.CullFace.FRONT);
        draw.run();
        LegacyGL.cullFace(LegacyGL.CullFace.BACK);
        LegacyGL.disableCull();
    }

    /** Compiles static geometry once into a display list for cheap replay. */
    public static int compile(Runnable draw) {
        // Records whatever draw issues into a new display list and returns its id; draw runs only
        // once here, so anything time-dependent inside it is frozen.
        int list = LegacyGL.glGenLists(1);
        LegacyGL.glNewList(list, 4864);
        draw.run();
        LegacyGL.glEndList();
        return list;
    }

    /**
     * Builds stacks bands from theta -π/2 to +π/2, each split into slices quads; each quad gets a
     * single colour from shader at its centre direction, times shade, so facets look flat. 18 by
     * 14 gives 252 quads.
     */
    public static void sphereGeometry(Vec3 c, double r, int slices, int stacks, Shader shader) {
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);

        for (int i = 0; i < stacks; i++) {
            double theta0 = -Math.PI / 2 + Math.PI * i / stacks;
            double theta1 = -Math.PI / 2 + Math.PI * (i + 1) / stacks;
            for (int j = 0; j < slices; j++) {
                double phi0 = Math.PI * 2 * j / slices;
                double phi1 = Math.PI * 2 * (j + 1) / slices;

                Vec3 n = onSphere((theta0 + theta1) / 2, (phi0 + phi1) / 2);
                float[] colour = shader.at(n);
                float s = shade(n);

                quad(buffer,
                        c.m_82549_(onSphere(theta0, phi0).m_82490_(r)),
                        c.m_82549_(onSphere(theta0, phi1).m_82490_(r)),
                        c.m_82549_(onSphere(theta1, phi1).m_82490_(r)),
                        c.m_82549_(onSphere(theta1, phi0).m_82490_(r)),
                        colour[0] * s, colour[1] * s, colour[2] * s, 1.0f);
            }
        }
        tessellator.draw();
    }

    /**
     * Point on the unit sphere at latitude theta and longitude phi, with the second component as
     * height.
     */
    private static Vec3 onSphere(double theta, double phi) {
        double cos = Math.cos(theta);
        return new Vec3(cos * Math.cos(phi), Math.sin(theta), cos * Math.sin(phi));
    }

    /**
     * Six triangles from a base ring to the tip; base vertices are shaded by each side's outward
     * midpoint direction while the tip gets a fixed pale colour.
     */
    private static void cone(Vec3 base, Vec3 dir, double length, double radius, float[] colour) {
        Vec3 u = dir.m_82537_(Math.abs(dir.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : UP).m_82541_();
        Vec3 v = dir.m_82537_(u).m_82541_();
        Vec3 tip = base.m_82549_(dir.m_82490_(length));

        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);

        int sides = 6;
        for (int i = 0; i < sides; i++) {
            double a0 = Math.PI * 2 * i / sides, a1 = Math.PI * 2 * (i + 1) / sides;
            Vec3 p0 = base.m_82549_(u.m_82490_(Math.cos(a0) * radius)).m_82549_(v.m_82490_(Math.sin(a0) * radius));
            Vec3 p1 = base.m_82549_(u.m_82490_(Math.cos(a1) * radius)).m_82549_(v.m_82490_(Math.sin(a1) * radius));
            float s = shade(p0.m_82549_(p1).m_82490_(0.5).m_82546_(base).m_82541_());
            buffer.pos(p0.f_82479_, p0.f_82480_, p0.f_82481_).color(colour[0] * s, colour[1] * s, colour[2] * s, 1.0f).endVertex();
            buffer.pos(p1.f_82479_, p1.f_82480_, p1.f_82481_).color(colour[0] * s, colour[1] * s, colour[2] * s, 1.0f).endVertex();
            buffer.pos(tip.f_82479_, tip.f_82480_, tip.f_82481_).color(1.0f, 1.0f, 0.92f, 1.0f).endVertex();
        }
        tessellator.draw();
    }

    /**
     * Ranges from 0.55 for faces turned away from LIGHT to 1.0 facing it, so nothing goes fully
     * dark.
     */
    private static float shade(Vec3 normal) {
        return 0.55f + 0.45f * (float) Math.max(0, normal.m_82526_(LIGHT));
    }

    /**
     * Appends four vertices of one colour; the caller must already have begun a QUADS batch with
     * POSITION_COLOR.
     */
    private static void quad(LegacyBuffer buffer, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float r, float g, float blue, float alpha) {
        buffer.pos(a.f_82479_, a.f_82480_, a.f_82481_).color(r, g, blue, alpha).endVertex();
        buffer.pos(b.f_82479_, b.f_82480_, b.f_82481_).color(r, g, blue, alpha).endVertex();
        buffer.pos(c.f_82479_, c.f_82480_, c.f_82481_).color(r, g, blue, alpha).endVertex();
        buffer.pos(d.f_82479_, d.f_82480_, d.f_82481_).color(r, g, blue, alpha).endVertex();
    }

    /** HSB colour as RGB floats; the hue wraps around. */
    public static float[] hue(float h, float s, float b) {
        // Subtracting floor keeps the hue in [0, 1): 1.3 becomes 0.3 and -0.2 becomes 0.8.
        int rgb = Color.HSBtoRGB(h - (float) Math.floor(h), s, b);
        // Unpacks the packed int's three 8-bit channels; the top byte is ignored.
        return new float[]{((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f};
    }

    /** UV → world-space quads on a window plane. */
    private static final class Panel {
        /**
         * u moves along right, v along up, d along normal, all from origin.
         */
        final Vec3 origin, right, up, normal;

        Panel(Vec3 origin, Vec3 right, Vec3 up, Vec3 normal) {
            this.origin = origin;
            this.right = right;
            this.up = up;
            this.normal = normal;
        }

        Vec3 at(double u, double v, double d) {
            return origin.m_82549_(right.m_82490_(u)).m_82549_(up.m_82490_(v)).m_82549_(normal.m_82490_(d));
        }

        void put(LegacyBuffer buffer, double u, double v, double d, float r, float g, float b, float a) {
            Vec3 p = at(u, v, d);
            buffer.pos(p.f_82479_, p.f_82480_, p.f_82481_).color(r, g, b, a).endVertex();
        }

        /**
         * One opaque flat-coloured quad from corner (u0, v0) to (u1, v1).
         */
        void rect(double u0, double v0, double u1, double v1, double d, float r, float g, float b) {
            LegacyTessellator tessellator = LegacyTessellator.getInstance();
            LegacyBuffer buffer = tessellator.getBuffer();
            buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
            put(buffer, u0, v0, d, r, g, b, 1);
            put(buffer, u1, v0, d, r, g, b, 1);
            put(buffer, u1, v1, d, r, g, b, 1);
            put(buffer, u0, v1, d, r, g, b, 1);
            tessellator.draw();
        }

        /** A position-only quad for the cosmic shader. */
        void plain(double u0, double v0, double u1, double v1, double d) {
            // Vertices carry positions only; colour comes from whatever Cosmic.draw has set up.
            LegacyTessellator tessellator = LegacyTessellator.getInstance();
            LegacyBuffer buffer = tessellator.getBuffer();
            buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION);
            Vec3 a = at(u0, v0, d), b = at(u1, v0, d), c = at(u1, v1, d), e = at(u0, v1, d);
            buffer.pos(a.f_82479_, a.f_82480_, a.f_82481_).endVertex();
            buffer.pos(b.f_82479_, b.f_82480_, b.f_82481_).endVertex();
            buffer.pos(c.f_82479_, c.f_82480_, c.f_82481_).endVertex();
            buffer.pos(e.f_82479_, e.f_82480_, e.f_82481_).endVertex();
            tessellator.draw();
        }

        /**
         * bottom colour goes on v0's edge and top on v1's; the shade model is switched for the
         * blend and set back to the one renderWorld uses.
         */
        void gradient(double u0, double v0, double u1, double v1, double d, float[] bottom, float[] top) {
            LegacyGL.shadeModel(7425);
            LegacyTessellator tessellator = LegacyTessellator.getInstance();
            LegacyBuffer buffer = tessellator.getBuffer();
            buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
            put(buffer, u0, v0, d, bottom[0], bottom[1], bottom[2], 1);
            put(buffer, u1, v0, d, bottom[0], bottom[1], bottom[2], 1);
            put(buffer, u1, v1, d, top[0], top[1], top[2], 1);
            put(buffer, u0, v1, d, top[0], top[1], top[2], 1);
            tessellator.draw();
            LegacyGL.shadeModel(7424);
        }

        void circle(double u, double v, double radius, double d, float[] centre, float[] edge) {
            ellipse(u, v, radius, radius, d, centre, edge);
        }

        /**
         * Fan of a centre plus 25 rim points; the first and last rim points coincide so the shape
         * closes.
         */
        void ellipse(double u, double v, double rx, double ry, double d, float[] centre, float[] edge) {
            LegacyGL.shadeModel(7425);
            LegacyTessellator tessellator = LegacyTessellator.getInstance();
            LegacyBuffer buffer = tessellator.getBuffer();
            buffer.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
            put(buffer, u, v, d, centre[0], centre[1], centre[2], 1);
            for (int i = 0; i <= 24; i++) {
                double a = Math.PI * 2 * i / 24;
                put(buffer, u + Math.cos(a) * rx, v + Math.sin(a) * ry, d, edge[0], edge[1], edge[2], 1);
            }
            tessellator.draw();
            LegacyGL.shadeModel(7424);
        }

        /**
         * Flat-coloured triangle in panel coordinates.
         */
        void triangle(double u0, double v0, double u1, double v1, double u2, double v2, double d, float r, float g, float b) {
            LegacyTessellator tessellator = LegacyTessellator.getInstance();
            LegacyBuffer buffer = tessellator.getBuffer();
            buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);
            put(buffer, u0, v0, d, r, g, b, 1);
            put(buffer, u1, v1, d, r, g, b, 1);
            put(buffer, u2, v2, d, r, g, b, 1);
            tessellator.draw();
        }

        void line(double u0, double v0, double u1, double v1, double width, double d, float r, float g, float b) {
            double du = u1 - u0, dv = v1 - v0;
            double len = Math.sqrt(du * du + dv * dv);
            // Segments shorter than 1e-4 are skipped, avoiding division by a near-zero length.
            if (len < 1e-4) return;
            double nu = -dv / len * width, nv = du / len * width;
            LegacyTessellator tessellator = LegacyTessellator.getInstance();
            LegacyBuffer buffer = tessellator.getBuffer();
            buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
            put(buffer, u0 - nu, v0 - nv, d, r, g, b, 1);
            put(buffer, u1 - nu, v1 - nv, d, r, g, b, 1);
            put(buffer, u1 + nu, v1 + nv, d, r, g, b, 1);
            put(buffer, u0 + nu, v0 + nv, d, r, g, b, 1);
            tessellator.draw();
        }

        /**
         * 33 columns across, each a pair of vertices thickness apart, following a sine of
         * amplitude around base.
         */
        void wave(double u0, double u1, double base, double thickness, double amplitude, double phase, double d, float[] colour) {
            LegacyTessellator tessellator = LegacyTessellator.getInstance();
            LegacyBuffer buffer = tessellator.getBuffer();
            buffer.begin(GL11.GL_QUAD_STRIP, LegacyFormat.POSITION_COLOR);
            for (int i = 0; i <= 32; i++) {
                double u = u0 + (u1 - u0) * i / 32;
                double v = base + Math.sin(u * 0.6 + phase) * amplitude;
                put(buffer, u, v, d, colour[0], colour[1], colour[2], 1);
                put(buffer, u, v + thickness, d, colour[0], colour[1], colour[2], 1);
            }
            tessellator.draw();
        }
    }
}
