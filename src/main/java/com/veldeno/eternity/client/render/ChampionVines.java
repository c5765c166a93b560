/*
 * Draws the thorned vines that bind a champion entity as untextured, vertex-coloured tube meshes,
 * and only in three of its states. render turns the state tick count into a growth fraction, a
 * tightness or a time since snapping. It builds the vine spines in model space with vines and
 * wound, and maps them to world space through a Frame turned by the interpolated body yaw. tube
 * sweeps a six-sided ring along each spine and adds thorns and leaves, while shards reuses tube
 * for the sagging stub and the flung pieces of a torn vine. render sets the GL state once around
 * the whole batch, and each tube call opens and draws its own two tessellator batches.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.entity.EntityChampion;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.opengl.GL11;

/**
 * Thorned vines binding the champion, drawn as faceted tubes.
 *
 *   SNARED - the vines grow in along their length.
 *   STRAIN - the wraps tighten with the heave.
 *   TEAR   - the wraps tighten, then snap into falling shards that
 *            shrink away.
 */
final class ChampionVines
{
    /**
     * RGB bases; each is multiplied by the shade factor per vertex, so the stored values are the
     * fully lit colours.
     */
    private static final float[] DARK  = { 0.12f, 0.17f, 0.09f };
    private static final float[] STEM  = { 0.22f, 0.31f, 0.14f };
    private static final float[] RIDGE = { 0.33f, 0.45f, 0.20f };
    private static final float[] THORN = { 0.82f, 0.79f, 0.64f };
    private static final float[] LEAF  = { 0.20f, 0.36f, 0.13f };

    /** Pose units to blocks. */
    private static final float UNIT = 0.1f;

    /** Sides per tube section. */
    private static final int RING = 6;

    private ChampionVines() {}

    static void render(EntityChampion c, double x, double y, double z, float partial)
    {
        EntityChampion.State state = c.getState();

        if (state != EntityChampion.State.SNARED
                && state != EntityChampion.State.STRAIN
                && state != EntityChampion.State.TEAR)
            return;

        // Ticks spent in the current state plus the partial tick, so the animation advances
        // smoothly between game ticks.
        float t = c.clientStateTicks + partial;

        float grow = 1f;
        float tight = 0f;
        // Negative means the vines are intact; zero or more counts ticks since the snap and
        // switches drawing to shards.
        float snapped = -1f;

        if (state == EntityChampion.State.SNARED)
        {
            // Fraction of each spine to draw; its input t / 22 reaches 1 at 22 ticks.
            grow = ModelChampion.smooth(t / 22f);
        }
        else if (state == EntityChampion.State.STRAIN)
        {
            tight = ModelChampion.heave(t);
        }
        else if (t < 16f)
        {
            // Tear: the wraps pull tighter before they snap
            tight = 0.6f + 0.6f * ModelChampion.smooth(t / 16f);
        }
        else
        {
            // The snap comes 16 ticks into TEAR; with the return below, shards are drawn from tick
            // 16 through tick 50.
            snapped = t - 16f;
            if (snapped > 34f) return; // gone: GL state never touched
        }

        // Body yaw interpolated from the previous tick's value, with the difference wrapped to
        // -180..180 degrees so crossing the wrap point does not swing the vines the long way
        // round.
        float yaw = (float) Math.toRadians(c.f_19859_
                + Mth.m_14177_(c.m_146908_() - c.f_19859_) * partial);
        // Model +z maps to fwd and +x to right; at yaw 0, fwd is (0, 0, 1) and right is (-1, 0,
        // 0).
        Vec3 fwd = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
        Vec3 right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        Frame f = new Frame(new Vec3(x, y, z), right, fwd);

        float[] pose = c.poseLast;
        // Body drop from pose slot 3, in blocks; it lowers the wrap axes but not the ground roots.
        float drop = pose[3] * UNIT;
        // The floor of 0.25 keeps the vines visible in darkness.
        float light = Mth.m_14036_(c.m_213856_(), 0.25f, 1f);

        LegacyGL.pushMatrix();
        // Texturing and lighting are off because colour comes only from the per-vertex shade. Cull
        // is off so faces show whatever their winding, and smooth shading blends the plate colours
        // between vertices.
        LegacyGL.disableTexture2D();
        LegacyGL.disableLighting();
        LegacyGL.disableCull();
        LegacyGL.disableBlend();
        LegacyGL.enableDepth();
        LegacyGL.depthMask(true);
        LegacyGL.shadeModel(7425); // GL_SMOOTH

        // Seeded from the entity id and rebuilt each frame. shards therefore draws the same random
        // speeds in the same order every frame, and each fragment follows one steady path.
        Random rand = new Random(c.m_19879_() * 31L);

        for (Vine v : vines(pose, drop, tight))
        {
            List<Vec3> pts = v.points;

            if (snapped >= 0f)
            {
                shards(f, pts, v.thick, snapped, light, rand);
            }
            else
            {
                // Keeps at least two points, the minimum tube draws; a 44-point vine at grow 0.5
                // shows 22 points.
                int shown = Math.max(2, Math.round(pts.size() * grow));
                tube(f, pts.subList(0, shown), v.thick, light, 1f, rand);
            }
        }

        LegacyGL.shadeModel(7424); // GL_FLAT
        LegacyGL.enableCull();
        LegacyGL.enableLighting();
        LegacyGL.enableTexture2D();
        LegacyGL.popMatrix();
    }

    // ============ GEOMETRY ============

    /** One swept stem: spine points in model space + base radius. */
    private static final class Vine
    {
        final List<Vec3> points;
        final double thick;

        Vine(List<Vec3> points, double thick)
        {
            this.points = points;
            this.thick = thick;
        }
    }

    private static List<Vine> vines(float[] pose, float drop, float tight)
    {
        // Seven vines, five around the body and one per arm; their order fixes which random values
        // each piece gets in shards.
        List<Vine> out = new ArrayList<>();

        // Wraps around the body, rooted in the ground; tighter squeezes the radius
        double squeeze = 1.0 - 0.12 * tight;
        // Each call gives root, helix axis start and end, radius, turns, phase and thickness. At
        // tight 1 the squeeze cuts every radius by 12 percent, so 0.27 becomes about 0.238.
        out.add(wound(new Vec3(-0.75, 0.05, 1.15), new Vec3(-0.27, 0.12, 0),
                new Vec3(-0.27, 1.15 - drop, 0), 0.27 * squeeze, 2.3, 0.4, 0.085));
        out.add(wound(new Vec3(0.80, 0.05, 1.10), new Vec3(0.27, 0.10, 0),
                new Vec3(0.27, 1.10 - drop, 0), 0.27 * squeeze, 2.3, 2.2, 0.085));
        out.add(wound(new Vec3(0.10, 1.30, 1.20), new Vec3(0, 1.20 - drop, 0),
                new Vec3(0, 1.75 - drop, 0), 0.60 * squeeze, 1.6, 1.1, 0.10));
        out.add(wound(new Vec3(0.90, 0.0, -0.50), new Vec3(0, 1.05 - drop, 0),
                new Vec3(0, 1.55 - drop, 0), 0.62 * squeeze, 1.2, 3.6, 0.08));
        out.add(wound(new Vec3(-0.90, 0.0, -0.70), new Vec3(0, 1.95 - drop, 0),
                new Vec3(0, 2.35 - drop, 0), 0.66 * squeeze, 1.25, 5.1, 0.09));

        // One wrap per arm, following the current arm direction from the shoulder
        for (int side = -1; side <= 1; side += 2)
        {
            // Right arm pitch = -pose[18], left = pose[14]
            float a = side > 0 ? -pose[18] : pose[14];
            double reach = 1.15;
            // The shoulder sits 0.82 blocks to each side, at height 2.36 minus the drop.
            Vec3 shoulder = new Vec3(side * 8.2 * UNIT, 2.36 - drop, 0);
            // Arm pitch a swings the direction within the side plane: a = 0 points straight down
            // (0, -1, 0), and the side factor mirrors x for the left arm.
            Vec3 along = new Vec3(side * Mth.m_14031_(a), -Mth.m_14089_(a), 0);
            Vec3 from = shoulder.m_82549_(along.m_82490_(0.12 * reach));
            // The helix covers 0.12 to 0.95 of a 1.15 reach, about 0.14 to 1.09 blocks from the
            // shoulder.
            Vec3 to = shoulder.m_82549_(along.m_82490_(0.95 * reach));
            out.add(wound(new Vec3(side * 1.35, 2.10, 1.05), from, to,
                    0.24 * squeeze, 2.7, side > 0 ? 0.6 : 2.9, 0.075));
        }

        return out;
    }

    /**
     * A vine sagging from root to the start of a helix, then the helix
     * around the axis a0 to a1 with the given radius, turns and phase.
     */
    private static Vine wound(Vec3 root, Vec3 a0, Vec3 a1,
                              double radius, double turns, double phase, double thick)
    {
        List<Vec3> pts = new ArrayList<>();
        // The axis is left unnormalised so the helix advances its full length while u runs from 0
        // to 1.
        Vec3 axis = a1.m_82546_(a0);
        Vec3 dir = axis.m_82541_();
        // The helper switches to z when the axis is nearly vertical, which keeps the cross product
        // away from zero; e1 and e2 then form a unit basis perpendicular to the axis.
        Vec3 helper = Math.abs(dir.f_82480_) > 0.9 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
        Vec3 e1 = dir.m_82537_(helper).m_82541_();
        Vec3 e2 = dir.m_82537_(e1).m_82541_();
        // start equals the helix point at i = 0, so the curve joins the helix without a gap.
        Vec3 start = a0.m_82549_(e1.m_82490_(Math.cos(phase) * radius))
                .m_82549_(e2.m_82490_(Math.sin(phase) * radius));
        // The control point is the midpoint of root and start lowered by 0.25, which makes the
        // join sag.
        Vec3 mid = root.m_82549_(start).m_82490_(0.5).m_82520_(0, -0.25, 0);

        // Quadratic curve from the root to the helix start
        for (int i = 0; i < 10; i++)
        {
            // u stops at 0.9 so the curve's end is not duplicated by the helix's first point;
            // these ten points are the stub that shards keeps.
            double u = i / 10.0;
            pts.add(root.m_82490_((1 - u) * (1 - u))
                    .m_82549_(mid.m_82490_(2 * u * (1 - u)))
                    .m_82549_(start.m_82490_(u * u)));
        }

        // About 14 samples per turn: 2.3 turns gives ceil(32.2) = 33 steps, so 34 helix points and
        // 44 points with the curve.
        int n = (int) Math.ceil(turns * 14);

        for (int i = 0; i <= n; i++)
        {
            double u = (double) i / n;
            double ang = phase + u * turns * Math.PI * 2;
            pts.add(a0.m_82549_(axis.m_82490_(u))
                    .m_82549_(e1.m_82490_(Math.cos(ang) * radius))
                    .m_82549_(e2.m_82490_(Math.sin(ang) * radius)));
        }

        return new Vine(pts, thick);
    }

    // ============ TUBE MESH ============

    /** Orientation frame: model-space points -> world, yaw-rotated at base. */
    private static final class Frame
    {
        final Vec3 base, right, fwd;

        Frame(Vec3 base, Vec3 right, Vec3 fwd)
        {
            this.base = base;
            this.right = right;
            this.fwd = fwd;
        }

        /**
         * x goes along right, y straight up and z along fwd from base; y is never rotated because
         * the frame only yaws.
         */
        Vec3 world(Vec3 p)
        {
            return base.m_82549_(right.m_82490_(p.f_82479_)).m_82520_(0, p.f_82480_, 0)
                    .m_82549_(fwd.m_82490_(p.f_82481_));
        }
    }

    private static void tube(Frame f, List<Vec3> local, double thick,
                             float light, float alpha, Random rand)
    {
        int n = local.size();
        if (n < 2) return;

        Vec3[] p = new Vec3[n];
        for (int i = 0; i < n; i++)
            p[i] = f.world(local.get(i));

        Vec3[][] ring = new Vec3[n][];
        Vec3[][] normal = new Vec3[n][];
        Vec3 last = null;

        for (int i = 0; i < n; i++)
        {
            // Parallel transport: the frame slides along the curve with
            // minimal rotation, so section plates never flip
            Vec3 tan = p[Math.min(n - 1, i + 1)].m_82546_(p[Math.max(0, i - 1)]).m_82541_();
            // tan is taken between the neighbouring points, one-sided at the ends. The first
            // section seeds side from a reference axis crossed with tan, and later sections reuse
            // the previous normal.
            Vec3 side = last != null ? last
                    : tan.m_82537_(Math.abs(tan.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0));
            // Removing the tangent component keeps nrm perpendicular to tan, so nrm, bin and tan
            // form an orthonormal frame.
            Vec3 nrm = side.m_82546_(tan.m_82490_(side.m_82526_(tan))).m_82541_();
            Vec3 bin = tan.m_82537_(nrm).m_82541_();
            last = nrm;

            // Taper to the tip, swell at the root, slight ripple along the length
            double taper = Math.min(1.0, (n - 1 - i) / 5.0)
                    * (1.0 + 0.30 * Math.max(0, 1.0 - i / 6.0));
            // Taper falls to zero over the last five sections, and the root swells to 1.3 at i =
            // 0, easing to 1 by i = 6. The 0.15 floor keeps the tip from collapsing. For thick
            // 0.085 at i = 0, r = 0.085 × 1.3 × 0.92 ≈ 0.102.
            double r = thick * Math.max(0.15, taper) * (0.92 + 0.08 * Math.sin(i * 1.7));

            ring[i] = new Vec3[RING];
            normal[i] = new Vec3[RING];

            for (int k = 0; k < RING; k++)
            {
                double a = Math.PI * 2 * k / RING;
                // Unit direction of plate k, 60 degrees from its neighbours, used both as the
                // vertex offset and as its shading normal.
                Vec3 d = nrm.m_82490_(Math.cos(a)).m_82549_(bin.m_82490_(Math.sin(a)));
                normal[i][k] = d;
                ring[i][k] = p[i].m_82549_(d.m_82490_(r));
            }
        }

        LegacyTessellator tes = LegacyTessellator.getInstance();
        LegacyBuffer buf = tes.getBuffer();

        // One quad per ring side between sections i and i + 1.
        buf.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);

        for (int i = 0; i < n - 1; i++)
        {
            for (int k = 0; k < RING; k++)
            {
                // Wraps plate 5 back to plate 0 to close the tube.
                int k2 = (k + 1) % RING;
                // Each vertex is coloured by its own plate, so under smooth shading a quad that
                // spans two plates blends their colours.
                vertex(buf, ring[i][k], normal[i][k], k, light, alpha);
                vertex(buf, ring[i + 1][k], normal[i + 1][k], k, light, alpha);
                vertex(buf, ring[i + 1][k2], normal[i + 1][k2], k2, light, alpha);
                vertex(buf, ring[i][k2], normal[i][k2], k2, light, alpha);
            }
        }

        // The quad batch must be drawn before the triangle batch can begin on the same buffer.
        tes.draw();

        // Thorns: small pyramids jutting off the bark, tips raked back
        // along the vine, and the odd leaf
        buf.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);

        // Starts at 2 and stops before n - 2 so that i + 1 always exists; every third section gets
        // a thorn.
        for (int i = 2; i < n - 2; i += 3)
        {
            // For i = 2, 5, 8 and 11 this gives plates 5, 2, 5 and 2, so thorns alternate between
            // opposite sides.
            int k = (i * 5 + 1) % RING;
            Vec3 out = normal[i][k];
            // The tip sits 0.11 out from the bark and 0.04 back against the vine's direction of
            // travel.
            Vec3 tip = ring[i][k].m_82549_(out.m_82490_(0.11))
                    .m_82549_(p[i + 1].m_82546_(p[i]).m_82541_().m_82490_(-0.04));

            Vec3 a = ring[i][k];
            Vec3 b = ring[i][(k + 1) % RING];
            Vec3 cc = ring[i + 1][k];
            float s = shade(out, light);
            // Three side faces over the triangle a, b, cc; the base is left open against the bark.
            for (Vec3[] tri : new Vec3[][] { { a, b, tip }, { b, cc, tip }, { cc, a, tip } })
                for (Vec3 v : tri)
                    buf.pos(v.f_82479_, v.f_82480_, v.f_82481_)
                            .color(THORN[0] * s, THORN[1] * s, THORN[2] * s, alpha).endVertex();

            // True for i = 5, 14, 23 and so on, so every third thorn gets a leaf.
            if (i % 9 == 5)
            {
                // Leaf: a two-facet blade on the opposite side from the thorn
                Vec3 along = p[i + 1].m_82546_(p[i]).m_82541_();
                Vec3 stalk = ring[i][(k + RING / 2) % RING];
                Vec3 spread = normal[i][(k + RING / 2) % RING];
                Vec3 leafTip = stalk.m_82549_(spread.m_82490_(0.26))
                        .m_82549_(along.m_82490_(0.10));
                // w is the blade's half-width, perpendicular to both the vine and the outward
                // direction; midL and midR split the blade into two triangles that form a diamond.
                Vec3 w = along.m_82537_(spread).m_82541_().m_82490_(0.08);
                Vec3 midL = stalk.m_82549_(leafTip).m_82490_(0.5).m_82549_(w);
                Vec3 midR = stalk.m_82549_(leafTip).m_82490_(0.5).m_82546_(w);
                float ls = shade(spread, light);
                for (Vec3[] tri : new Vec3[][] { { stalk, midL, leafTip }, { stalk, leafTip, midR } })
                    for (Vec3 v : tri)
                        buf.pos(v.f_82479_, v.f_82480_, v.f_82481_)
                                .color(LEAF[0] * ls, LEAF[1] * ls, LEAF[2] * ls, alpha).endVertex();
            }
        }

        tes.draw();
    }

    private static void vertex(LegacyBuffer buf, Vec3 at, Vec3 normal, int k,
                               float light, float alpha)
    {
        // Plate 0 is the light ridge, plate 3 the dark stripe
        float[] col = k == 0 ? RIDGE : k == 3 ? DARK : STEM;
        float s = shade(normal, light);
        buf.pos(at.f_82479_, at.f_82480_, at.f_82481_)
                .color(col[0] * s, col[1] * s, col[2] * s, alpha).endVertex();
    }

    /** Upfacing parts catch the light; everything keeps a dim floor. */
    private static float shade(Vec3 normal, float light)
    {
        // An up-facing normal (y = 1) gets full light, a sideways one 0.685 of it, and any y at or
        // below about -0.43 the floor of 0.55.
        return light * (0.55f + 0.45f * (float) Math.max(0, normal.f_82480_ * 0.7 + 0.3));
    }

    /** Torn vine: the rooted stub sags while the rest breaks into
     *  flung pieces, all shrinking away over time. */
    private static void shards(Frame f, List<Vec3> pts, double thick,
                               float s, float light, Random rand)
    {
        // Shrinking starts 12 ticks after the snap, and its input reaches 1 at 34 ticks, where
        // render stops drawing.
        float shrink = 1.0f - ModelChampion.smooth((s - 12f) / 22f);
        if (shrink <= 0.02f) return;

        // Rooted stub sags toward the ground
        List<Vec3> slack = new ArrayList<>();
        // Only the first ten points, the root curve from wound, form the stub.
        for (int i = 0; i < Math.min(10, pts.size()); i++)
        {
            Vec3 q = pts.get(i);
            // Sag grows with time and with distance from the root, so the root point stays fixed,
            // and it is capped at the point's height so nothing sinks below y = 0. At s = 10,
            // point 5 drops 0.6.
            double fall = Math.min(q.f_82480_, s * 0.12 * (i / 10.0));
            slack.add(q.m_82520_(0, -fall, 0));
        }
        tube(f, slack, thick * shrink, light, 1f, rand);

        // Fragments: six-point chunks flung outward and falling down
        for (int start = 10; start < pts.size() - 1; start += 5)
        {
            // Pieces start every 5 points but take 6, so neighbours share an end point; start <
            // size - 1 leaves each piece at least two points.
            List<Vec3> piece = pts.subList(start, Math.min(pts.size(), start + 6));
            Vec3 centre = piece.get(piece.size() / 2);

            // The outward direction is the horizontal offset of the piece centre from the model's
            // vertical axis, defaulting to forward when the centre sits on that axis.
            Vec3 out = new Vec3(centre.f_82479_, 0, centre.f_82481_);
            out = out.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : out.m_82541_();
            double speed = 0.16 + rand.nextDouble() * 0.14;
            double lift = 0.05 + rand.nextDouble() * 0.12;
            // A ballistic path: outward speed × s, plus a rise of lift × s less 0.012 × s². With
            // lift 0.1 at s = 20 the rise is 2 - 4.8 = -2.8 blocks.
            Vec3 move = out.m_82490_(speed * s).m_82520_(0, lift * s - 0.012 * s * s, 0);

            List<Vec3> flying = new ArrayList<>();
            for (Vec3 q : piece)
            {
                Vec3 moved = q.m_82549_(move);
                // Points are held at y 0.05 or above so the pieces come to rest on the ground
                // instead of passing under it.
                flying.add(new Vec3(moved.f_82479_, Math.max(0.05, moved.f_82480_), moved.f_82481_));
            }
            tube(f, flying, thick * shrink, light, 1f, rand);
        }
    }
}
