/*
 * Draws the In-Betweener's client-side effects with immediate-mode buffers. The central piece is a
 * glass bubble: a seam that moves with time splits it into a warm half with gold webbing and a
 * cold, violet-tinted half, and cracks, frost, a tap ring, motes and a dark inner shell can be
 * layered on it, driven by a Look. Unit-sphere geometry (icosphere facets, a latitude/longitude
 * grid, and seeded crack and frost paths) is built once in the static initialiser, then scaled and
 * offset on each call, so every frame shows the same shapes. Every batch runs a begin/draw pair on
 * the one shared LegacyTessellator buffer, so a batch must be drawn before the next begins.
 * Blending is chosen per batch: additive for light strokes, alpha blending for dark ones. The
 * nested FxRenderer.Fx subclasses are timed effects whose render methods take camera-relative
 * positions and derive their fades from age, lifetime or progress.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.mojang.blaze3d.platform.GlStateManager.DestFactor;
import com.mojang.blaze3d.platform.GlStateManager.SourceFactor;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

/**
 * Render effects for the In-Betweener: the glass bubble, the world seam,
 * the convergence streams and the fight effects.
 */
@OnlyIn(Dist.CLIENT)
public final class InBetweenerFx
{
    /**
     * Only static members and nested effect types are used; the class itself is never
     * instantiated.
     */
    private InBetweenerFx()
    {
    }

    /**
     * A fixed light direction used by glass() for its specular glint. It is normalised once so
     * that its dot product with a unit reflection vector is a cosine.
     */
    private static final Vec3 LIGHT = new Vec3(0.3, 0.8, 0.5).m_82541_();

    /**
     * ORDER_FROM and CHAOS_FROM mirror each other: x and z are negated and y is shared.
     */
    public static final Vec3 ORDER_FROM = new Vec3(560.0, 170.0, -120.0);
    public static final Vec3 CHAOS_FROM = new Vec3(-560.0, 170.0, 120.0);

    /** Beam origins relative to the arrival centre. */
    public static final Vec3 ORDER_AT = new Vec3(240.0, 130.0, -50.0);
    /**
     * Arrival adds ORDER_AT and CHAOS_AT to its centre. Because they mirror each other in x and z,
     * the two beams start symmetrically on either side of the centre, 130 above it.
     */
    public static final Vec3 CHAOS_AT = new Vec3(-240.0, 130.0, 50.0);

    // ---- geometry, built once ----------------------------------------------

    private static final List<Vec3[]> FACETS = new ArrayList<>();
    private static final int RINGS = 30;
    private static final int SEGMENTS = 56;
    /**
     * The grid has RINGS + 1 by SEGMENTS + 1 points, running from the +y pole to the -y pole.
     * Column SEGMENTS has azimuth 2π and repeats column 0, so the cell loops can always read j + 1
     * without wrapping the index. The first and last rows each collapse to a pole.
     */
    private static final Vec3[][] GRID = new Vec3[RINGS + 1][SEGMENTS + 1];

    /**
     * CRACKS holds 18 paths of 9 points and FROST holds 40 paths of 14 points, all unit vectors.
     * Both come from the single seeded Random in the static block, so the crack paths are drawn
     * first and any change to their count or length shifts every frost path.
     */
    private static final Vec3[][] CRACKS = new Vec3[18][];
    private static final Vec3[][] FROST = new Vec3[40][];

    /**
     * The static block builds all shared unit-sphere geometry once. Later calls only scale and
     * offset it, so no drawing method allocates these shapes per frame.
     */
    static
    {
        // --- subdivided icosahedron -----------------------------------------
        final double p = (1.0 + Math.sqrt(5.0)) / 2.0;
        // These are the 12 icosahedron corners built from the golden ratio p. Each has length
        // sqrt(1 + p²) and is normalised onto the unit sphere when the base faces are built.
        final Vec3[] v =
        {
            new Vec3(-1, p, 0), new Vec3(1, p, 0), new Vec3(-1, -p, 0), new Vec3(1, -p, 0),
            new Vec3(0, -1, p), new Vec3(0, 1, p), new Vec3(0, -1, -p), new Vec3(0, 1, -p),
            new Vec3(p, 0, -1), new Vec3(p, 0, 1), new Vec3(-p, 0, -1), new Vec3(-p, 0, 1)
        };
        // Each row of f names three corners of v, one of the 20 triangular faces.
        final int[][] f =
        {
            {0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11},
            {1, 5, 9}, {5, 11, 4}, {11, 10, 2}, {10, 7, 6}, {7, 1, 8},
            {3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9},
            {4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1}
        };

        List<Vec3[]> faces = new ArrayList<>();
        for(final int[] face : f)
            faces.add(new Vec3[] {v[face[0]].m_82541_(), v[face[1]].m_82541_(),
                v[face[2]].m_82541_()});

        // Two levels of midpoint subdivision.
        for(int level = 0; level < 2; level++)
        {
            // Each level replaces every triangle with four, so the 20 faces become 80 and then
            // 320.
            final List<Vec3[]> next = new ArrayList<>();

            for(final Vec3[] t : faces)
            {
                // Two unit corners are summed and rescaled to length 1, which pushes each edge
                // midpoint out onto the sphere rather than leaving it on the flat face.
                final Vec3 ab = t[0].m_82549_(t[1]).m_82541_();
                final Vec3 bc = t[1].m_82549_(t[2]).m_82541_();
                final Vec3 ca = t[2].m_82549_(t[0]).m_82541_();

                // Each corner triangle keeps the parent's winding order (corner, next midpoint,
                // previous midpoint), and the centre triangle follows the same turn. This keeps
                // all 320 facets consistently oriented.
                next.add(new Vec3[] {t[0], ab, ca});
                next.add(new Vec3[] {t[1], bc, ab});
                next.add(new Vec3[] {t[2], ca, bc});
                next.add(new Vec3[] {ab, bc, ca});
            }

            faces = next;
        }

        // sphere() draws exactly these 320 facets, scaled by its radius.
        FACETS.addAll(faces);

        // --- grid ------------------------------------------------------------

        for(int i = 0; i <= RINGS; i++)
            for(int j = 0; j <= SEGMENTS; j++)
                GRID[i][j] = unit(Math.PI * i / RINGS, Math.PI * 2.0 * j / SEGMENTS);

        // --- cracks: deterministic jagged lines lying flat on the sphere -----

        final Random random = new Random(1977L);

        // Each crack is a random walk over the sphere. It starts at a random direction and takes 8
        // steps, each turning the heading a little.
        for(int i = 0; i < CRACKS.length; i++)
        {
            Vec3 at = randomUnit(random);
            // The cross product with a random direction is perpendicular to the start point, so
            // the first heading is tangent to the sphere there.
            Vec3 heading = at.m_82537_(randomUnit(random)).m_82541_();
            final Vec3[] path = new Vec3[9];
            path[0] = at;

            for(int s = 1; s < path.length; s++)
            {
                // Each step nudges the heading by a random vector scaled to 0.6 and renormalises
                // it, which makes the line jagged but keeps it broadly going one way.
                heading = heading.m_82549_(randomUnit(random).m_82490_(0.6)).m_82541_();
                // This removes the heading's component along the current unit point, so it stays
                // tangent. Without it, the next step would leave the surface and the
                // renormalisation would shorten the visible stride.
                heading = heading.m_82546_(at.m_82490_(heading.m_82526_(at))).m_82541_();
                // The step length is 0.09 to 0.16 along the tangent, after which the point is
                // pushed back onto the unit sphere. Eight steps cover about 0.72 to 1.28 of arc.
                path[s] = at = at.m_82549_(heading.m_82490_(0.09 + random.nextDouble() * 0.07)).m_82541_();
            }

            CRACKS[i] = path;
        }

        // --- frost: branchy traces over the sphere ---------------------------

        for(int i = 0; i < FROST.length; i++)
        {
            // Frost paths follow the same scheme as cracks but are longer and finer: 13 steps of
            // 0.04 to 0.07 each.
            final Vec3[] path = new Vec3[14];
            Vec3 at = randomUnit(random);
            path[0] = at;
            Vec3 heading = at.m_82537_(randomUnit(random)).m_82541_();

            // At s = 3, 6, 9 and 12 the random nudge is scaled by 1.4 instead of 0.25, which
            // produces a sharp kink in an otherwise gently curving trace.
            for(int s = 1; s < path.length; s++)
            {
                // A hard turn now and then, so it branches like a crack.
                heading = heading.m_82549_(randomUnit(random)
                    .m_82490_(s % 3 == 0 ? 1.4 : 0.25)).m_82541_();
                heading = heading.m_82546_(at.m_82490_(heading.m_82526_(at))).m_82541_();
                path[s] = at = at.m_82549_(heading.m_82490_(0.04 + random.nextDouble() * 0.03)).m_82541_();
            }

            FROST[i] = path;
        }
    }

    /**
     * This is rejection sampling. It draws points in the cube [-1, 1)³ and keeps only those inside
     * the unit ball, so the normalised directions are uniform over the sphere rather than bunched
     * toward the cube's corners. About 52% of tries succeed, and each try consumes three doubles
     * from the generator.
     */
    private static Vec3 randomUnit(final Random random)
    {
        while(true)
        {
            final double x = random.nextDouble() * 2.0 - 1.0;
            final double y = random.nextDouble() * 2.0 - 1.0;
            final double z = random.nextDouble() * 2.0 - 1.0;
            final double len = x * x + y * y + z * z;

            // The value tested is the squared length. The lower bound of 0.001 rejects points near
            // the origin, where normalising would magnify tiny rounding.
            if(len <= 1.0 && len >= 0.001)
                return new Vec3(x, y, z).m_82541_();
        }
    }

    /** Extra state that changes how the bubble is drawn. */
    public static final class Look
    {
        /** Frost lines grown over the glass, 0 to 1. */
        public float frost;
        /** A dark shell filling the bubble; also hides the motes. */
        public float dim;
        /** Starfield inside the glass. */
        public float stars;
        /**
         * ripple is the amplitude of the travelling wobble in surface(). At 1 the radius varies by
         * up to ±4.5%.
         */
        public float ripple;
        /**
         * thin drives two effects around toward: an outward bulge in surface(), and brightening
         * plus transparency in glass().
         */
        public float thin = 0.0F;
        /**
         * fakeCrack sets how much of the branching fake crack is drawn. It gives 7 × fakeCrack
         * segments per branch, truncated.
         */
        public float fakeCrack;
        /** &gt;= 0 while tapping: a ring sweeping out from the look point. */
        public float tap = -1.0F;
        /** Extra brightness of the glass. */
        public float bright;
        /**
         * surface() and glass() dot this vector directly, while fakeCrack() and tapRing()
         * normalise it first. A non-unit value therefore moves the 0.8 threshold of the thin-wall
         * falloff but not the crack or ring.
         */
        public Vec3 toward = new Vec3(0.0, 0.0, 1.0);
    }

    /**
     * Every call to the short bubble overload shares this one instance, so its fields must stay at
     * their defaults for plain bubbles to look plain.
     */
    private static final Look STILL = new Look();

    /**
     * Draws the bubble with every Look effect off.
     */
    public static void bubble(final Vec3 c, final double r, final float crack,
        final float power, final float time)
    {
        bubble(c, r, crack, power, time, STILL);
    }

    /**
     * The glass is drawn first, alpha-blended. After it come the additive lines (webbing, seam,
     * cracks), then frost, the fake crack and the tap ring, then the motes, and last the dim
     * shell. Each later layer sits at a slightly larger or smaller radius than the glass so that
     * it lies just outside or just inside it.
     */
    public static void bubble(final Vec3 c, final double r, final float crack,
        final float power, final float time, final Look look)
    {
        // A radius under 0.05 draws nothing at all, not even the starfield.
        if(r < 0.05)
            return;

        // The flicker starts only once crack exceeds 0.5. At crack = 1 it swings between 0.65 and
        // 1.35 with time.
        final float flicker = crack > 0.5F
            ? 1.0F + 0.35F * crack * Mth.m_14031_(time * 1.9F) : 1.0F;
        // bright scales everything multiplied by flick. At bright = 1 and no flicker, flick is
        // 1.6, which is why several alphas later are clamped.
        final float flick = flicker * (1.0F + 0.6F * look.bright);

        final LegacyTessellator tessellator = LegacyTessellator.getInstance();
        final LegacyBuffer buffer = tessellator.getBuffer();
        // One Seam per frame, built from time, is passed to glass(), lattice() and seamLine(), so
        // the colour split, the webbing cut-off and the drawn seam line all follow the same curve.
        final Seam seam = new Seam(time);

        // Starfield inside the glass.
        if(look.stars > 0.01F)
        {
            // The starfield sits on a shell at 0.97 r, just inside the glass. It is drawn with the
            // same Look, so it ripples and bulges along with the glass.
            final double inner = r * 0.97;
            Cosmic.draw(() ->
            {
                shell(c, inner, time, look);
            }, 6, 0.85F * look.stars, 1.4F * look.stars, 0.85F, 0.8F, 1.0F, false);
            // FxRenderer.additiveState() follows the Cosmic pass here, as after every Cosmic.draw
            // in this class, before the colour batches continue.
            FxRenderer.additiveState();
        }

        // --- the glass itself --------------------------------------------------

        // Positions and colours are computed once per grid point.
        final float[][][] colour = new float[RINGS + 1][SEGMENTS + 1][];
        // Caching positions and colours means each of the 31 × 57 points is computed once,
        // although up to six triangle vertices share it.
        final Vec3[][] at = new Vec3[RINGS + 1][SEGMENTS + 1];

        for(int i = 0; i <= RINGS; i++)
            for(int j = 0; j <= SEGMENTS; j++)
            {
                final Vec3 n = GRID[i][j];
                final Vec3 p = surface(c, n, r, time, look);
                at[i][j] = p;
                colour[i][j] = glass(n, p, seam, time, look, flick);
            }

        // The glass is alpha-blended, unlike the lines drawn over it, so its pale colour can show
        // against a bright background.
        LegacyGL.blendFunc(SourceFactor.SRC_ALPHA, DestFactor.ONE_MINUS_SRC_ALPHA);
        buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);

        // Each grid cell becomes two triangles sharing the diagonal from (i, j) to (i + 1, j + 1).
        // At the pole rows one triangle of each pair collapses to a line and adds nothing.
        for(int i = 0; i < RINGS; i++)
            for(int j = 0; j < SEGMENTS; j++)
            {
                vertex(buffer, at[i][j], colour[i][j]);
                vertex(buffer, at[i + 1][j], colour[i + 1][j]);
                vertex(buffer, at[i + 1][j + 1], colour[i + 1][j + 1]);

                vertex(buffer, at[i][j], colour[i][j]);
                vertex(buffer, at[i + 1][j + 1], colour[i + 1][j + 1]);
                vertex(buffer, at[i][j + 1], colour[i][j + 1]);
            }

        tessellator.draw();
        // Additive blending is restored for the webbing, seam and crack lines that follow.
        LegacyGL.blendFunc(SourceFactor.SRC_ALPHA, DestFactor.ONE);

        // --- the golden webbing, on the order side of the seam ----------------

        lattice(c, r * 1.002, seam, time, look, flick);

        // --- the seam ---------------------------------------------------------

        seamLine(c, r * 1.003, seam, time, look, flick);

        // --- cracks -------------------------------------------------------------

        if(crack > 0.01F)
        {
            // Crack lines are drawn 2.5 wide and in white. Since the blend is additive here, they
            // brighten whatever lies behind them.
            LegacyGL.glLineWidth(2.5F);
            buffer.begin(GL11.GL_LINES, LegacyFormat.POSITION_COLOR);

            final double cr = r * 1.004;

            for(int i = 0; i < CRACKS.length; i++)
            {
                // Crack i starts growing once crack passes i / 18 × 0.85. Crack 0 starts at 0 and
                // crack 17 at about 0.803.
                final float threshold = i / (float) CRACKS.length * 0.85F;
                // grown ramps from 0 to 1 over the next 0.15 of crack, so crack 17 is complete at
                // about 0.953. For example, crack = 0.5 and i = 9 give a threshold of 0.425 and
                // grown = 0.5.
                final float grown = Mth.m_14036_((crack - threshold) / 0.15F, 0.0F, 1.0F);
                // grown converts to whole segments out of 8. In the example, 0.5 × 8 gives 4
                // segments. Crack points are placed straight at radius cr and do not follow ripple
                // or bulge.
                final int segments = (int) (grown * (CRACKS[i].length - 1));

                for(int s = 0; s < segments; s++)
                {
                    final Vec3 a = CRACKS[i][s];
                    final Vec3 b = CRACKS[i][s + 1];

                    buffer.pos(c.f_82479_ + a.f_82479_ * cr, c.f_82480_ + a.f_82480_ * cr, c.f_82481_ + a.f_82481_ * cr)
                        .color(1.0F, 1.0F, 1.0F, 0.95F).endVertex();
                    buffer.pos(c.f_82479_ + b.f_82479_ * cr, c.f_82480_ + b.f_82480_ * cr, c.f_82481_ + b.f_82481_ * cr)
                        .color(1.0F, 1.0F, 1.0F, 0.95F).endVertex();
                }
            }

            tessellator.draw();
        }

        // The fake crack and the tap ring sit just outside the glass (1.004 and 1.006 r). Frost
        // sits just inside it (0.992 r).
        if(look.fakeCrack > 0.01F)
            fakeCrack(c, r * 1.004, look);

        if(look.frost > 0.01F)
            frost(c, r * 0.992, look.frost);

        if(look.tap >= 0.0F && look.tap <= 1.0F)
            tapRing(c, r * 1.006, look);

        // Cracks, the fake crack, frost and the tap ring each set their own line width, so it is
        // reset to 1 here before the motes.
        LegacyGL.glLineWidth(1.0F);

        // --- motes ---------------------------------------------------------------

        if(power > 0.01F && look.dim < 0.5F)
            motes(c, r, power * (1.0F - look.dim * 2.0F), time);

        // --- dim: a near-black shell just inside the glass ----------------------

        if(look.dim > 0.01F)
        {
            // The shell at 0.985 r is inside the glass but outside the motes, which reach at most
            // 0.85 r. Because it is drawn after them, it darkens them wherever it lies in front.
            // The motes themselves are dropped entirely once dim reaches 0.5, and at dim = 0.25
            // their count is halved.
            final double inner = r * 0.985;
            LegacyGL.blendFunc(SourceFactor.SRC_ALPHA, DestFactor.ONE_MINUS_SRC_ALPHA);
            // shell() emits position-only vertices, so the near-black colour is set here
            // beforehand and reset to white afterwards.
            LegacyGL.color(0.01F, 0.01F, 0.015F, 0.93F * look.dim);
            shell(c, inner, time, look);
            LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
            LegacyGL.blendFunc(SourceFactor.SRC_ALPHA, DestFactor.ONE);
        }
    }

    /**
     * Emits one glass vertex from a cached position and a colour array laid out as r, g, b, a.
     */
    private static void vertex(final LegacyBuffer buffer, final Vec3 p,
        final float[] rgba)
    {
        buffer.pos(p.f_82479_, p.f_82480_, p.f_82481_).color(rgba[0], rgba[1],
            rgba[2], rgba[3]).endVertex();
    }

    /** The seam between the order and chaos halves, for one frame. */
    private static final class Seam
    {
        final Vec3 axis;
        final Vec3 u;
        final Vec3 w;
        final float time;

        /**
         * The seam is a closed curve around an axis that leans 0.30 to 0.60 rad from +y and slowly
         * turns about y as time grows.
         */
        Seam(final float time)
        {
            this.time = time;

            final double tilt = 0.45 + 0.15 * Math.sin(time * 0.0021);
            final double turn = time * 0.0035;
            axis = new Vec3(Math.sin(tilt) * Math.cos(turn), Math.cos(tilt),
                Math.sin(tilt) * Math.sin(turn));

            // u = axis × z and w = axis × u form an orthonormal basis of the seam's plane. The
            // axis's y component is cos(tilt) ≥ cos(0.6) ≈ 0.83, so the axis is never parallel to
            // z and u never degenerates.
            final Vec3 side = axis.m_82537_(new Vec3(0.0, 0.0, 1.0));
            u = side.m_82541_();
            w = axis.m_82537_(u).m_82541_();
        }

        /** The seam's course: a slow two-frequency wander off the great circle. */
        double waver(final double angle)
        {
            // The wander shifts the seam along the axis by at most 0.13 + 0.05 = 0.18, with 3 and
            // 7 bumps around the circle, each drifting at its own rate.
            return 0.13 * Math.sin(angle * 3.0 + time * 0.017)
                + 0.05 * Math.sin(angle * 7.0 - time * 0.031);
        }

        /**
         * Returns a signed offset from the seam: positive on the order side (toward axis),
         * negative on the chaos side, and near zero on the seam line.
         */
        double side(final Vec3 unit)
        {
            // The point's angle around the axis is read in the u/w basis, so the wander subtracted
            // here is the same wander that at() adds at that angle.
            final double angle = Math.atan2(unit.m_82526_(w), unit.m_82526_(u));
            return unit.m_82526_(axis) - waver(angle);
        }

        /**
         * Returns the seam point at an angle around the axis: the circle in the u/w plane lifted
         * by waver along the axis, then normalised. Normalising shrinks the lift slightly, so the
         * point lies close to, not exactly on, the zero of side().
         */
        Vec3 at(final double angle)
        {
            return u.m_82490_(Math.cos(angle)).m_82549_(w.m_82490_(Math.sin(angle)))
                .m_82549_(axis.m_82490_(waver(angle))).m_82541_();
        }
    }

    /** Colour and alpha of the glass at one grid point. */
    private static float[] glass(final Vec3 n, final Vec3 p, final Seam seam,
        final float time, final Look look, final float flick)
    {
        // The direction from the origin to p is treated as the view ray. This reads the origin as
        // the eye, so it assumes c is given relative to the camera.
        final Vec3 view = p.m_82541_();
        final double dot = n.m_82526_(view);
        // rim is 0 where the surface faces the eye head-on and 1 at a grazing angle. Squaring it
        // confines the fresnel term to the outline.
        final double rim = 1.0 - Math.abs(dot);
        final double fresnel = rim * rim;
        // This mirrors the view ray about the normal: view − 2(n·view) n.
        final Vec3 reflect = view.m_82546_(n.m_82490_(2.0 * dot));
        // Raising the cosine to the 40th power keeps the glint tight. A cosine of 0.95 already
        // falls to about 0.13.
        final double glint = Math.pow(Math.max(0.0, reflect.m_82526_(LIGHT)), 40.0);

        final double side = seam.side(n);
        // edge is a narrow Gaussian around the seam. At side = 0.05 it is exp(−0.0025 / 0.0035) ≈
        // 0.49.
        final double edge = Math.exp(-(side * side) / 0.0035);
        // order and chaos ramp from 0 to 1 over a side distance of 0.25, and at most one of them
        // is nonzero. For example, side = 0.1 gives order 0.4 and chaos 0.
        final float order = (float) Mth.m_14008_(side / 0.25, 0.0, 1.0);
        final float chaos = (float) Mth.m_14008_(-side / 0.25, 0.0, 1.0);

        // churn is a product of two warped sines in [−1, 1] that drifts with time. It feeds the
        // violet tint and the alpha on the chaos half.
        final double churn = Math.sin(n.f_82479_ * 4.1 + time * 0.021
            + 2.0 * Math.sin(n.f_82480_ * 3.3 - time * 0.013))
            * Math.sin(n.f_82481_ * 3.7 - time * 0.017
            + 2.0 * Math.sin(n.f_82479_ * 2.9 + time * 0.011));
        final float violet = (float) (0.5 + 0.5 * churn);
        // film makes bands along y, bent by x + z. It tints and thickens the rim like an oil film.
        final double film = 0.5 + 0.5 * Math.sin(n.f_82480_ * 16.0
            + 3.0 * Math.sin(n.f_82479_ * 2.0 + n.f_82481_ * 2.0) + time * 0.03);

        // The base colour is a pale blue-grey that order and chaos then push apart.
        float red = 0.82F;
        float green = 0.84F;
        float blue = 0.88F;

        // Order drags it warm, Chaos cold-and-violet.
        red += order * (1.0F - red) * 0.9F - chaos * (0.30F + 0.15F * (1.0F - violet));
        // At full order the colour reaches about (0.98, 0.78, 0.48). At full chaos with violet = 1
        // it reaches (0.52, 0.49, 1.05), which the final clamp limits to 1.
        green += -order * 0.06F - chaos * (0.25F + 0.10F * violet);
        blue += -order * 0.40F + chaos * (0.12F + 0.05F * violet);

        // An oil-film shimmer on the rim.
        final float filmTint = (float) (film * 0.25 * fresnel);
        // filmTint is film × 0.25 × fresnel, so it is at most 0.25 and only appears near the rim.
        red += filmTint;
        green += filmTint;
        blue += filmTint;

        // Thinned wall: around the look direction the glass brightens and turns more transparent.
        final float facing = (float) Math.max(0.0, (n.m_82526_(look.toward) - 0.8) / 0.2)
            * look.thin;

        // The strongest of glint, seam edge and thin-wall facing pulls the colour toward white by
        // that fraction. On the seam itself, edge = 1 gives a lift of 0.85.
        final float light = (float) Math.max(Math.max(glint, edge * 0.85), facing);
        red += (1.0F - red) * light;
        green += (1.0F - green) * light;
        blue += (1.0F - blue) * light;

        // Alpha starts at 0.02 and gains terms from rim, film, chaos churn, seam edge and glint.
        // The seam and glint terms dominate, so the glass is nearly clear face-on except along the
        // seam.
        double alpha = 0.020 + 0.30 * fresnel + 0.05 * film * fresnel
            + 0.10 * chaos * Math.abs(churn) * (0.4 + fresnel)
            + 0.45 * edge * (0.35 + fresnel) + 0.60 * glint;
        // Up to 60% of the alpha is removed where the wall faces toward, which makes the thinned
        // patch more transparent. flick can push alpha above 1, hence the clamp to 0.9 below.
        alpha *= flick * (1.0F - 0.6F * facing);

        return new float[] {Mth.m_14036_(red, 0.0F, 1.0F), Mth.m_14036_(green, 0.0F, 1.0F),
            Mth.m_14036_(blue, 0.0F, 1.0F), (float) Mth.m_14008_(alpha, 0.0, 0.90)};
    }

    /**
     * The webbing has 11 latitude circles (the poles are skipped) of 72 segments and 24 meridians
     * of 36 segments, all turned by spin. Everything is drawn in one GL_LINES batch, and
     * latticeSegment() only appends vertices.
     */
    private static void lattice(final Vec3 c, final double r, final Seam seam,
        final float time, final Look look, final float flick)
    {
        final LegacyTessellator tessellator = LegacyTessellator.getInstance();
        final LegacyBuffer buffer = tessellator.getBuffer();
        // spin turns the whole web about y by 0.0012 rad per unit of time, independently of the
        // seam's own turn.
        final double spin = time * 0.0012;

        LegacyGL.glLineWidth(1.0F);
        buffer.begin(GL11.GL_LINES, LegacyFormat.POSITION_COLOR);

        final int steps = 72;

        for(int k = 1; k < 12; k++)
        {
            final double lat = Math.PI * k / 12.0;

            for(int s = 0; s < steps; s++)
                latticeSegment(buffer, c, r, seam, time, look, flick,
                    unit(lat, spin + Math.PI * 2.0 * s / steps),
                    unit(lat, spin + Math.PI * 2.0 * (s + 1) / steps));
        }

        for(int k = 0; k < 24; k++)
        {
            final double lon = spin + Math.PI * 2.0 * k / 24.0;

            for(int s = 0; s < steps / 2; s++)
                latticeSegment(buffer, c, r, seam, time, look, flick,
                    unit(Math.PI * s / (steps / 2.0), lon),
                    unit(Math.PI * (s + 1) / (steps / 2.0), lon));
        }

        tessellator.draw();
    }

    /**
     * Adds one web segment, but only on the order side of the seam and placed through surface() so
     * it follows ripple and bulge. It must be called between the caller's begin and draw.
     */
    private static void latticeSegment(final LegacyBuffer buffer, final Vec3 c,
        final double r, final Seam seam, final float time, final Look look,
        final float flick, final Vec3 a, final Vec3 b)
    {
        // The segment's midpoint alone decides its side, so a segment is kept or dropped as a
        // whole and never cut at the seam.
        final Vec3 mid = a.m_82549_(b).m_82541_();
        final double side = seam.side(mid);

        // Segments with side ≤ 0.02 are dropped, which leaves a thin clear gap on the order side
        // next to the seam.
        if(side <= 0.02)
            return;

        final Vec3 pa = surface(c, a, r, time, look);
        final Vec3 pb = surface(c, b, r, time, look);

        // Fresnel again: the web brightens towards the rim like the glass.
        final Vec3 view = pa.m_82541_();
        final double rim = 1.0 - Math.abs(mid.m_82526_(view));
        // Alpha fades in over side 0.02 to 0.17, so at side = 0.095 the web is half strength. The
        // rim term adds up to 0.30 toward the outline.
        final float alpha = (float) ((0.05 + 0.30 * rim * rim)
            * Mth.m_14008_((side - 0.02) / 0.15, 0.0, 1.0)) * flick;

        buffer.pos(pa.f_82479_, pa.f_82480_, pa.f_82481_).color(1.0F, 0.80F, 0.38F, alpha).endVertex();
        buffer.pos(pb.f_82479_, pb.f_82480_, pb.f_82481_).color(1.0F, 0.80F, 0.38F, alpha).endVertex();
    }

    /**
     * Draws the seam as two closed loops of 120 points: first a wide, faint halo (width 5, alpha
     * 0.12), then a thin, bright core (width 1.6, alpha 0.70).
     */
    private static void seamLine(final Vec3 c, final double r, final Seam seam,
        final float time, final Look look, final float flick)
    {
        final LegacyTessellator tessellator = LegacyTessellator.getInstance();
        final LegacyBuffer buffer = tessellator.getBuffer();

        for(int pass = 0; pass < 2; pass++)
        {
            LegacyGL.glLineWidth(pass == 0 ? 5.0F : 1.6F);
            buffer.begin(GL11.GL_LINE_LOOP, LegacyFormat.POSITION_COLOR);

            for(int s = 0; s < 120; s++)
            {
                final double angle = Math.PI * 2.0 * s / 120.0;
                // Seam points go through surface(), so the line stays on the rippling, bulging
                // glass.
                final Vec3 p = surface(c, seam.at(angle), r, time, look);
                // pulse runs from 0.5 to 1.0, with five crests travelling around the loop as time
                // advances.
                final float pulse = 0.75F + 0.25F * Mth.m_14031_((float) (angle * 5.0) - time * 0.05F);
                final float alpha = (pass == 0 ? 0.12F : 0.70F) * pulse * flick;

                // Alpha is clamped at 1 because flick can reach 1.35 × 1.6 ≈ 2.16.
                buffer.pos(p.f_82479_, p.f_82480_, p.f_82481_).color(0.94F, 0.94F, 0.96F, Math.min(1.0F, alpha)).endVertex();
            }

            tessellator.draw();
        }

        LegacyGL.glLineWidth(1.0F);
    }

    /**
     * Converts a polar angle measured from +y and an azimuth in the x/z plane into a unit vector.
     * Polar 0 gives (0, 1, 0); polar π/2 with azimuth 0 gives (1, 0, 0).
     */
    private static Vec3 unit(final double polar, final double azimuth)
    {
        final double s = Math.sin(polar);
        return new Vec3(s * Math.cos(azimuth), Math.cos(polar), s * Math.sin(azimuth));
    }

    /**
     * The whole surface is computed from the unit direction; everything
     * else samples this, so the glass, the webbing and the seam agree
     * about where the bubble is.
     */
    private static Vec3 surface(final Vec3 c, final Vec3 unit, final double r,
        final float time, final Look look)
    {
        // scale multiplies r. Ripple and bulge add to it independently, and with both off the
        // point lies exactly at radius r.
        double scale = 1.0;

        // The ripple is a wave travelling over x and y. At ripple = 1 the radius varies by ±4.5%.
        if(look.ripple > 0.01F)
            scale += 0.045 * look.ripple * Math.sin(time * 0.9 + unit.f_82480_ * 7.0
                + unit.f_82479_ * 3.0);

        // Thinned wall: the glass bulges outwards around the look direction.
        if(look.thin > 0.01F)
        {
            // toward is 0 until the unit direction is within about 37° of look.toward (a dot
            // product of 0.8), then rises linearly to 1 when they coincide.
            final double toward = Math.max(0.0, (unit.m_82526_(look.toward) - 0.8) / 0.2);
            // The bulge grows with the square of toward, so its edge eases in. At a dot product of
            // 0.9 and thin = 1 it adds 0.08 × 0.25 = 0.02.
            scale += 0.08 * look.thin * toward * toward;
        }

        return c.m_82549_(unit.m_82490_(r * scale));
    }

    /**
     * Draws an untextured closed shell on the same grid and through the same surface(), so it
     * matches the glass shape. Unlike the glass, it recomputes positions per cell. The caller
     * supplies the blend and colour, or wraps it in a Cosmic pass.
     */
    private static void shell(final Vec3 c, final double r, final float time,
        final Look look)
    {
        final LegacyTessellator tessellator = LegacyTessellator.getInstance();
        final LegacyBuffer buffer = tessellator.getBuffer();

        buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION);

        for(int i = 0; i < RINGS; i++)
            for(int j = 0; j < SEGMENTS; j++)
            {
                final Vec3 a = surface(c, GRID[i][j], r, time, look);
                final Vec3 b = surface(c, GRID[i + 1][j], r, time, look);
                final Vec3 d = surface(c, GRID[i + 1][j + 1], r, time, look);
                final Vec3 e = surface(c, GRID[i][j + 1], r, time, look);

                buffer.pos(a.f_82479_, a.f_82480_, a.f_82481_).endVertex();
                buffer.pos(b.f_82479_, b.f_82480_, b.f_82481_).endVertex();
                buffer.pos(d.f_82479_, d.f_82480_, d.f_82481_).endVertex();
                buffer.pos(a.f_82479_, a.f_82480_, a.f_82481_).endVertex();
                buffer.pos(d.f_82479_, d.f_82480_, d.f_82481_).endVertex();
                buffer.pos(e.f_82479_, e.f_82480_, e.f_82481_).endVertex();
            }

        tessellator.draw();
    }

    // ---- frost ------------------------------------------------------------------

    private static void frost(final Vec3 c, final double r, final float amount)
    {
        // Frost uses two passes. Even-indexed paths are drawn white and additive; odd-indexed
        // paths are drawn near-black and alpha-blended over them. Each path is therefore drawn
        // exactly once.
        final LegacyTessellator tessellator = LegacyTessellator.getInstance();
        final LegacyBuffer buffer = tessellator.getBuffer();

        // Two passes: white lines added, dark lines blended over.
        for(int pass = 0; pass < 2; pass++)
        {
            final boolean white = pass == 0;
            LegacyGL.blendFunc(SourceFactor.SRC_ALPHA,
                white ? DestFactor.ONE : DestFactor.ONE_MINUS_SRC_ALPHA);
            LegacyGL.glLineWidth(white ? 1.6F : 2.0F);
            buffer.begin(GL11.GL_LINES, LegacyFormat.POSITION_COLOR);

            final float v = white ? 1.0F : 0.02F;

            for(int i = pass; i < FROST.length; i += 2)
            {
                // amount sets how far along each path the frost has grown: at 1 all 13 segments
                // show, and at 0.5 the first 6.
                final int segments = (int) (amount * (FROST[i].length - 1));

                for(int s = 0; s < segments; s++)
                {
                    final Vec3 a = FROST[i][s];
                    final Vec3 b = FROST[i][s + 1];
                    // Alpha falls along the path, from 0.85 at the start to about 0.49 at the last
                    // segment (0.85 × (1 − 12 / 14 × 0.5)), so each trace thins toward its tip.
                    final float alpha = 0.85F * (1.0F - s / (float) FROST[i].length * 0.5F);

                    buffer.pos(c.f_82479_ + a.f_82479_ * r, c.f_82480_ + a.f_82480_ * r,
                        c.f_82481_ + a.f_82481_ * r).color(v, v, v, alpha).endVertex();
                    buffer.pos(c.f_82479_ + b.f_82479_ * r, c.f_82480_ + b.f_82480_ * r,
                        c.f_82481_ + b.f_82481_ * r).color(v, v, v, alpha).endVertex();
                }
            }

            tessellator.draw();
        }

        // The second pass leaves alpha blending set, so additive blending is restored for the
        // layers that follow.
        LegacyGL.blendFunc(SourceFactor.SRC_ALPHA, DestFactor.ONE);
    }

    // ---- the fake crack: branches spreading from the look point ----------------

    private static void fakeCrack(final Vec3 c, final double r, final Look look)
    {
        // Builds a tangent basis around the look point: side = at × +y and up = side × at. When at
        // is almost vertical the cross product is near zero, so side falls back to +x.
        final Vec3 at = look.toward.m_82541_();
        Vec3 side = at.m_82537_(new Vec3(0.0, 1.0, 0.0));
        side = side.m_82556_() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : side.m_82541_();
        final Vec3 up = side.m_82537_(at).m_82541_();

        final LegacyTessellator tessellator = LegacyTessellator.getInstance();
        final LegacyBuffer buffer = tessellator.getBuffer();

        LegacyGL.glLineWidth(2.5F);
        buffer.begin(GL11.GL_LINES, LegacyFormat.POSITION_COLOR);

        // A fixed seed gives the same six branches every frame, so raising fakeCrack only
        // lengthens them.
        final Random random = new Random(42L);
        // This is the number of segments drawn per branch. For example, fakeCrack = 0.5 gives
        // (int) 3.5 = 3.
        final int steps = (int) (7.0F * look.fakeCrack);

        for(int branch = 0; branch < 6; branch++)
        {
            Vec3 p = at;
            final double a = random.nextDouble() * Math.PI * 2.0;
            Vec3 heading = side.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));

            // All 7 steps are computed even when fewer are drawn. This keeps the random draws per
            // branch constant, so each branch's early segments, and the later branches, do not
            // change shape as fakeCrack grows.
            for(int s = 0; s < 7; s++)
            {
                heading = heading.m_82549_(new Vec3(random.nextDouble() - 0.5,
                    random.nextDouble() - 0.5, random.nextDouble() - 0.5).m_82490_(0.7));
                // The jittered heading is made tangent at p again before each 0.05 step, and the
                // new point is pushed back onto the sphere.
                heading = heading.m_82546_(p.m_82490_(heading.m_82526_(p))).m_82541_();
                final Vec3 q = p.m_82549_(heading.m_82490_(0.05)).m_82541_();

                if(s < steps)
                {
                    buffer.pos(c.f_82479_ + p.f_82479_ * r, c.f_82480_ + p.f_82480_ * r,
                        c.f_82481_ + p.f_82481_ * r).color(1.0F, 1.0F, 1.0F, 0.95F).endVertex();
                    buffer.pos(c.f_82479_ + q.f_82479_ * r, c.f_82480_ + q.f_82480_ * r,
                        c.f_82481_ + q.f_82481_ * r).color(1.0F, 1.0F, 1.0F, 0.95F).endVertex();
                }

                p = q;
            }
        }

        tessellator.draw();
    }

    // ---- the tap: a ring sweeping out over the sphere from the look point -------

    private static void tapRing(final Vec3 c, final double r, final Look look)
    {
        // Uses the same tangent basis as fakeCrack(), including the +x fallback for a vertical
        // look direction.
        final Vec3 at = look.toward.m_82541_();
        Vec3 side = at.m_82537_(new Vec3(0.0, 1.0, 0.0));
        side = side.m_82556_() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : side.m_82541_();
        final Vec3 up = side.m_82537_(at).m_82541_();

        // The ring grows to 180 degrees and dies at the far side.
        final double angle = look.tap * Math.PI;
        // The ring spans an angle of tap × π from the look point. At tap = 0.5 it is the great
        // circle 90° away, with alpha 0.45; at tap = 1 it shrinks to the far pole with alpha 0.
        final float alpha = 0.9F * (1.0F - look.tap);

        final LegacyTessellator tessellator = LegacyTessellator.getInstance();
        final LegacyBuffer buffer = tessellator.getBuffer();

        LegacyGL.glLineWidth(3.0F);
        buffer.begin(GL11.GL_LINE_LOOP, LegacyFormat.POSITION_COLOR);

        final int segments = 48;

        for(int i = 0; i < segments; i++)
        {
            final double a = Math.PI * 2.0 * i / segments;
            final Vec3 around = side.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));
            // Each ring point is cos(angle) along at plus sin(angle) along a direction in the
            // side/up plane, so it lies on the unit sphere at the same angular distance from at.
            final Vec3 p = at.m_82490_(Math.cos(angle)).m_82549_(around.m_82490_(Math.sin(angle)));

            buffer.pos(c.f_82479_ + p.f_82479_ * r, c.f_82480_ + p.f_82480_ * r,
                c.f_82481_ + p.f_82481_ * r).color(0.95F, 0.97F, 1.0F, alpha).endVertex();
        }

        tessellator.draw();
    }

    // ---- motes ------------------------------------------------------------------

    private static void motes(final Vec3 c, final double r, final float power,
        final float time)
    {
        final LegacyTessellator tessellator = LegacyTessellator.getInstance();
        final LegacyBuffer buffer = tessellator.getBuffer();

        // power up to 1 gives up to 64 motes. Indices are split by parity between the two passes.
        final int count = (int) (64.0F * power);
        LegacyGL.glPointSize(4.0F);

        // White points add, dark ones blend over; each needs its own batch.
        for(int pass = 0; pass < 2; pass++)
        {
            final boolean warm = pass == 0;

            if(warm)
                LegacyGL.blendFunc(SourceFactor.SRC_ALPHA, DestFactor.ONE);
            else
                LegacyGL.blendFunc(SourceFactor.SRC_ALPHA, DestFactor.ONE_MINUS_SRC_ALPHA);

            buffer.begin(GL11.GL_POINTS, LegacyFormat.POSITION_COLOR);

            // Within a pass every index has the same parity. The even-indexed white motes
            // therefore all circle one way and the odd-indexed dark motes the other way.
            for(int i = pass; i < count; i += 2)
            {
                // A fixed hash per index gives each mote a radius that stays the same from frame
                // to frame.
                final float h = hash(i + 101);
                // i % 3 sets the speed to 1, 2 or 3 times the base rate. The i × 2.4 offset
                // spreads the motes around the circle.
                final double theta = time * 0.025 * (1.0 + i % 3) * (i % 2 == 0 ? 1.0 : -1.0)
                    + i * 2.4;
                // The latitude swings within ±1.1 rad, and the offset + i puts each mote at its
                // own phase.
                final double phi = Math.sin(time * 0.017 + i) * 1.1;
                // Motes orbit between 0.3 r and 0.85 r, and the vertical span is squashed to 0.8.
                // This keeps them clear of the dim shell at 0.985 r.
                final double radius = r * (0.3 + 0.55 * h);

                final double x = Math.cos(phi) * Math.cos(theta) * radius;
                final double y = Math.sin(phi) * radius * 0.8;
                final double z = Math.cos(phi) * Math.sin(theta) * radius;

                final float v = warm ? 1.0F : 0.02F;
                buffer.pos(c.f_82479_ + x, c.f_82480_ + y, c.f_82481_ + z)
                    .color(v, v, v, warm ? 0.85F : 0.9F).endVertex();
            }

            tessellator.draw();
        }

        LegacyGL.glPointSize(1.0F);
        LegacyGL.blendFunc(SourceFactor.SRC_ALPHA, DestFactor.ONE);
    }

    /**
     * Mixes the index with fixed multiply and xor-shift steps, then maps 16 bits of the result
     * onto 0 to 1 inclusive. The same index always gives the same value.
     */
    private static float hash(final int i)
    {
        int h = i * 739982445 ^ 0x297A2D39;
        h ^= h >>> 15;
        h *= 1540483477;
        return (h >>> 8 & 0xFFFF) / 65535.0F;
    }

    // ---- the world-scale seam -----------------------------------------------------

    /**
     * A faint grey vertical sheet standing at a fixed point, facing the
     * camera, fading in with distance and widening slightly further away.
     */
    public static void seam(final Vec3 camera, final float time)
    {
        // The sheet's foot is a fixed world point at y = 0, expressed relative to the camera. Only
        // the horizontal distance below decides its fade and width.
        final Vec3 base = new Vec3(512.5, 0.0, -511.5).m_82546_(camera);
        final double dist = Math.sqrt(base.f_82479_ * base.f_82479_
            + base.f_82481_ * base.f_82481_);
        // The sheet is invisible within 40 blocks and reaches full strength at 160, then pulses
        // between 0.26 and 0.34. At a distance of 100 it is about half strength.
        float alpha = (float) Mth.m_14008_((dist - 40.0) / 120.0, 0.0, 1.0)
            * (0.30F + 0.04F * Mth.m_14031_(time * 0.02F));
        // This early return also guarantees a distance above 40, so the side vector below never
        // comes from a zero-length direction.
        if(alpha <= 0.01F)
            return;

        // Perpendicular to the horizontal direction towards the camera.
        final Vec3 side = new Vec3(-base.f_82481_, 0.0, base.f_82479_).m_82541_();
        // The half-width grows with distance so the sheet stays visible far away. At 1000 blocks
        // it is 8.
        final double width = 4.0 + dist * 0.004;

        final LegacyTessellator tessellator = LegacyTessellator.getInstance();
        final LegacyBuffer buffer = tessellator.getBuffer();
        LegacyGL.blendFunc(SourceFactor.SRC_ALPHA,
            DestFactor.ONE_MINUS_SRC_ALPHA);

        // Two quads, one to each side of the centre line, are opaque along the centre and fade to
        // zero at the edges. They are 420 tall.
        for(int half = -1; half <= 1; half += 2)
        {
            final Vec3 edge = side.m_82490_(width * half);
            buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
            buffer.pos(base.f_82479_, base.f_82480_, base.f_82481_)
                .color(0.6F, 0.6F, 0.62F, alpha).endVertex();
            buffer.pos(base.f_82479_ + edge.f_82479_, base.f_82480_,
                base.f_82481_ + edge.f_82481_).color(0.6F, 0.6F, 0.62F, 0.0F).endVertex();
            buffer.pos(base.f_82479_ + edge.f_82479_, base.f_82480_ + 420.0,
                base.f_82481_ + edge.f_82481_).color(0.6F, 0.6F, 0.62F, 0.0F).endVertex();
            buffer.pos(base.f_82479_, base.f_82480_ + 420.0, base.f_82481_)
                .color(0.6F, 0.6F, 0.62F, alpha).endVertex();
            tessellator.draw();
        }
    }

    // ---- the convergence: two streams flowing into one point -------------------

    /**
     * A gold stream from the east and a blue one from the west, both
     * running down into the meeting point; skipped when the camera is far away.
     */
    public static void convergence(final Vec3 camera, final float time)
    {
        final Vec3 meet = new Vec3(512.5, 167.0, -511.5);

        // Only the horizontal distance counts. Beyond 1400 blocks both streams are skipped.
        final double dist = Math.sqrt(Math.pow(camera.f_82479_ - meet.f_82479_, 2.0)
            + Math.pow(camera.f_82481_ - meet.f_82481_, 2.0));
        if(dist > 1400.0)
            return;

        LegacyGL.blendFunc(SourceFactor.SRC_ALPHA, DestFactor.ONE);

        // Each stream starts 720 to one side in x, 160 in z and 220 above the meeting point. The
        // two starting points mirror each other in x and z.
        stream(meet.m_82520_(720.0, 220.0, -160.0), meet, 1.0F, 0.8F, 0.3F, camera, time);
        stream(meet.m_82520_(-720.0, 220.0, 160.0), meet, 0.45F, 0.75F, 1.0F, camera, time);
    }

    /**
     * One stream: a ribbon along a wavy line from its source to the
     * meeting point, narrowing and greying as it arrives.
     */
    private static void stream(final Vec3 from, final Vec3 to, final float r,
        final float g, final float b, final Vec3 camera, final float time)
    {
        // Draws one stream as two triangle strips of 33 cross-sections each: one from the left
        // edge to the centre line and one from the centre line to the right edge. Alpha is highest
        // on the centre line and zero at both edges.
        final LegacyTessellator tessellator = LegacyTessellator.getInstance();
        final LegacyBuffer buffer = tessellator.getBuffer();
        final int segments = 32;

        buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);

        for(int i = 0; i <= segments; i++)
        {
            // s runs from 0 at the source to 1 at the meeting point.
            final double s = i / (double) segments;
            // The line waves up and down, calming towards the end.
            final Vec3 at = from.m_82549_(to.m_82546_(from).m_82490_(s))
                .m_82520_(0.0, Math.sin(s * 9.0 + time * 0.01) * 6.0 * (1.0 - s), 0.0);
            // Vertices are emitted relative to the camera, while the wave and the path are
            // computed in world space.
            final Vec3 rel = at.m_82546_(camera);
            // Width across the direction, so it is a ribbon, not a thread.
            final Vec3 dir = to.m_82546_(from).m_82541_();
            // The side is perpendicular to both the flow and the line of sight, so the ribbon
            // turns to face the camera.
            final Vec3 side = dir.m_82537_(rel).m_82541_();
            // The half-width narrows from 19.5 at the source to 1.5 at the meeting point.
            final double width = 18.0 * (1.0 - s) + 1.5;
            // Towards the end the colour washes out to grey.
            final float grey = (float) Math.min(1.0, s * 1.25);
            final float cr = r + (0.62F - r) * grey;
            final float cg = g + (0.62F - g) * grey;
            final float cb = b + (0.64F - b) * grey;
            // Fades in at the start and out near the end.
            final float alpha = (float) (0.32 * Math.min(1.0, (1.0 - s) * 6.0)
                * Math.min(1.0, s * 8.0 + 0.3));

            buffer.pos(rel.f_82479_ - side.f_82479_ * width,
                rel.f_82480_ - side.f_82480_ * width, rel.f_82481_ - side.f_82481_ * width)
                .color(cr, cg, cb, 0.0F).endVertex();
            buffer.pos(rel.f_82479_, rel.f_82480_, rel.f_82481_)
                .color(cr, cg, cb, alpha).endVertex();
        }

        tessellator.draw();

        // The other half of the ribbon.
        buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
        // The second strip recomputes the same centre line. Its vertex order (centre, then edge)
        // is the reverse of the first strip's (edge, then centre), so both halves wind the same
        // way.
        for(int i = 0; i <= segments; i++)
        {
            final double s = i / (double) segments;
            final Vec3 at = from.m_82549_(to.m_82546_(from).m_82490_(s))
                .m_82520_(0.0, Math.sin(s * 9.0 + time * 0.01) * 6.0 * (1.0 - s), 0.0);
            final Vec3 rel = at.m_82546_(camera);
            final Vec3 dir = to.m_82546_(from).m_82541_();
            final Vec3 side = dir.m_82537_(rel).m_82541_();
            final double width = 18.0 * (1.0 - s) + 1.5;
            final float grey = (float) Math.min(1.0, s * 1.25);
            final float cr = r + (0.62F - r) * grey;
            final float cg = g + (0.62F - g) * grey;
            final float cb = b + (0.64F - b) * grey;
            final float alpha = (float) (0.32 * Math.min(1.0, (1.0 - s) * 6.0)
                * Math.min(1.0, s * 8.0 + 0.3));

            buffer.pos(rel.f_82479_, rel.f_82480_, rel.f_82481_).color(cr, cg, cb, alpha).endVertex();
            buffer.pos(rel.f_82479_ + side.f_82479_ * width,
                rel.f_82480_ + side.f_82480_ * width, rel.f_82481_ + side.f_82481_ * width)
                .color(cr, cg, cb, 0.0F).endVertex();
        }
        tessellator.draw();
    }

    // ---- the arrival: two beams meeting, then a sphere growing from the point --

    /**
     * A white beam from the order corner and a black one from the chaos
     * corner reach the centre; then a sphere, half white and half black,
     * grows out of it and the whole thing fades.
     */
    public static class Arrival extends FxRenderer.Fx
    {
        /**
         * The effect runs as three phases of p: the beams extend over 0 to 0.25, the sphere grows
         * over 0.25 to 0.6, and everything fades over 0.6 to 1.
         */
        private final Vec3 centre;
        private final double radius;

        public Arrival(final Vec3 centre, final double radius)
        {
            super(120);
            this.centre = centre;
            this.radius = radius;
        }

        @Override
        void render(final Vec3 camera, final float partialTicks)
        {
            final float p = progress(partialTicks);
            // All positions are made camera-relative once per frame. The beams start at the centre
            // plus ORDER_AT or CHAOS_AT.
            final Vec3 c = centre.m_82546_(camera);
            final Vec3 order = centre.m_82549_(ORDER_AT).m_82546_(camera);
            final Vec3 chaos = centre.m_82549_(CHAOS_AT).m_82546_(camera);

            // The beams reach the centre in the first quarter.
            final float lance = Mth.m_14036_(p / 0.25F, 0.0F, 1.0F);
            final float fade = 1.0F - Mth.m_14036_((p - 0.6F) / 0.4F, 0.0F, 1.0F);
            // Each beam's tip moves from its origin to the centre as lance goes from 0 to 1.
            beam(order, order.m_82549_(c.m_82546_(order).m_82490_(lance)), 6.0, true, fade);
            beam(chaos, chaos.m_82549_(c.m_82546_(chaos).m_82490_(lance)), 6.0, false, fade);

            // Then the sphere grows out of the meeting point.
            final float spark = Mth.m_14036_((p - 0.25F) / 0.35F, 0.0F, 1.0F);
            if(spark > 0.0F)
            {
                // The radius eases out cubically: spark = 0.5 already gives 1 − 0.5³ = 0.875 of
                // the full radius.
                final double r = radius * (1.0 - Math.pow(1.0 - spark, 3.0));
                hemisphere(c, r, true, 0.55F * fade);
                hemisphere(c, r, false, 0.6F * fade);
            }

            // The dark hemisphere leaves alpha blending set, so the shared additive state is
            // restored before other effects draw.
            FxRenderer.additiveState();
        }

        /**
         * Draws a flat beam facing the camera: two strips with full alpha along the line from
         * `from` to `to` and zero alpha at ±width to the side.
         */
        private static void beam(final Vec3 from, final Vec3 to, final double width,
            final boolean warm, final float alpha)
        {
            final Vec3 dir = to.m_82546_(from);
            // Skips a zero-length beam, such as at p = 0 when lance is 0, because its side vector
            // could not be normalised.
            if(dir.m_82556_() < 1.0E-4)
                return;

            final Vec3 mid = from.m_82549_(to).m_82490_(0.5);
            // Crossing the direction with the camera-relative midpoint gives a side that is
            // perpendicular to the line of sight, so the beam shows its full width.
            Vec3 side = dir.m_82537_(mid).m_82541_().m_82490_(width);

            // White adds, black blends over; one blend per batch.
            if(warm)
                LegacyGL.blendFunc(SourceFactor.SRC_ALPHA, DestFactor.ONE);
            else
                LegacyGL.blendFunc(SourceFactor.SRC_ALPHA, DestFactor.ONE_MINUS_SRC_ALPHA);
            final float v = warm ? 1.0F : 0.0F;

            // Two strips, bright along the centre line and fading to the edges.
            final LegacyTessellator tessellator = LegacyTessellator.getInstance();
            final LegacyBuffer buffer = tessellator.getBuffer();
            buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
            buffer.pos(from.f_82479_ - side.f_82479_, from.f_82480_ - side.f_82480_,
                from.f_82481_ - side.f_82481_).color(v, v, v, 0.0F).endVertex();
            buffer.pos(from.f_82479_, from.f_82480_, from.f_82481_)
                .color(v, v, v, alpha).endVertex();
            buffer.pos(to.f_82479_ - side.f_82479_, to.f_82480_ - side.f_82480_,
                to.f_82481_ - side.f_82481_).color(v, v, v, 0.0F).endVertex();
            buffer.pos(to.f_82479_, to.f_82480_, to.f_82481_)
                .color(v, v, v, alpha).endVertex();
            tessellator.draw();

            buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
            buffer.pos(from.f_82479_, from.f_82480_, from.f_82481_)
                .color(v, v, v, alpha).endVertex();
            buffer.pos(from.f_82479_ + side.f_82479_, from.f_82480_ + side.f_82480_,
                from.f_82481_ + side.f_82481_).color(v, v, v, 0.0F).endVertex();
            buffer.pos(to.f_82479_, to.f_82480_, to.f_82481_)
                .color(v, v, v, alpha).endVertex();
            buffer.pos(to.f_82479_ + side.f_82479_, to.f_82480_ + side.f_82480_,
                to.f_82481_ + side.f_82481_).color(v, v, v, 0.0F).endVertex();
            tessellator.draw();
        }

        /** One half of the sphere: white and additive, or black and blended. */
        private static void hemisphere(final Vec3 c, final double r,
            final boolean warm, final float alpha)
        {
            // Draws half a UV sphere in 12 by 12 quads. The white half covers x ≥ 0 around the
            // centre (phi from −π/2 to π/2), and the dark half is shifted by π to cover x ≤ 0, so
            // it lines up with the order and chaos beam origins.
            if(warm)
                LegacyGL.blendFunc(SourceFactor.SRC_ALPHA, DestFactor.ONE);
            else
                LegacyGL.blendFunc(SourceFactor.SRC_ALPHA, DestFactor.ONE_MINUS_SRC_ALPHA);

            final float v = warm ? 1.0F : 0.0F;
            final LegacyTessellator tessellator = LegacyTessellator.getInstance();
            final LegacyBuffer buffer = tessellator.getBuffer();

            final int rings = 12;
            final int segments = 12;

            buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);

            for(int i = 0; i < rings; i++)
            {
                // theta is latitude from −π/2 (bottom) to π/2 (top), so each half covers the full
                // height of the sphere.
                final double t0 = Math.PI * i / rings - Math.PI / 2.0;
                final double t1 = Math.PI * (i + 1) / rings - Math.PI / 2.0;

                for(int j = 0; j < segments; j++)
                {
                    final double p0 = Math.PI * j / segments - Math.PI / 2.0
                        + (warm ? 0.0 : Math.PI);
                    final double p1 = Math.PI * (j + 1) / segments - Math.PI / 2.0
                        + (warm ? 0.0 : Math.PI);

                    vertex(buffer, c, r, t0, p0, v, alpha);
                    vertex(buffer, c, r, t0, p1, v, alpha);
                    vertex(buffer, c, r, t1, p1, v, alpha);
                    vertex(buffer, c, r, t1, p0, v, alpha);
                }
            }

            tessellator.draw();
        }

        /**
         * Places a vertex at latitude theta and longitude phi, with y = r sin(theta).
         */
        private static void vertex(final LegacyBuffer buffer, final Vec3 c, final double r,
            final double theta, final double phi, final float v, final float alpha)
        {
            final double cos = Math.cos(theta);
            buffer.pos(c.f_82479_ + r * cos * Math.cos(phi),
                c.f_82480_ + r * Math.sin(theta),
                c.f_82481_ + r * cos * Math.sin(phi)).color(v, v, v, alpha).endVertex();
        }
    }

    /** A double gold ring with spinning marks, following an entity. */
    public static class EdictRing extends FxRenderer.Fx
    {
        private final Entity on;

        public EdictRing(final Entity on, final int ticks)
        {
            super(ticks);
            this.on = on;
        }

        @Override
        void render(final Vec3 camera, final float partialTicks)
        {
            // The fade rises over the first 10 ticks and falls over the last 15. For example, age
            // 5 gives 0.5, as does 7.5 ticks left.
            final float fade = Math.min(1.0F, (lifetime - age - partialTicks) / 15.0F)
                * Math.min(1.0F, (age + partialTicks) / 10.0F);
            // Blends between the entity's two stored positions by partialTicks so the ring follows
            // it smoothly, and lifts it 0.05 to sit just above the floor.
            final Vec3 c = new Vec3(
                on.f_19790_ + (on.m_20185_() - on.f_19790_) * partialTicks,
                on.f_19791_ + (on.m_20186_() - on.f_19791_) * partialTicks + 0.05,
                on.f_19792_ + (on.m_20189_() - on.f_19792_) * partialTicks).m_82546_(camera);

            // Two flat bands at radii 1.6 and 1.15. The marks below fill the space between them.
            ring(c, 1.6, 1.0F, 0.85F, 0.35F, 0.70F * fade);
            ring(c, 1.15, 1.0F, 0.85F, 0.35F, 0.40F * fade);

            final LegacyTessellator tessellator = LegacyTessellator.getInstance();
            final LegacyBuffer buffer = tessellator.getBuffer();
            LegacyGL.glLineWidth(1.5F);
            buffer.begin(GL11.GL_LINES, LegacyFormat.POSITION_COLOR);
            // Marks spinning slowly between the two rings.
            final double spin = (age + partialTicks) * 0.02;
            // There are 12 marks, 30° apart. Each is a radial stroke from 1.22 to 1.52 plus a
            // short cross stroke at radius 1.37 spanning ±0.12 rad.
            for(int i = 0; i < 12; i++)
            {
                final double a = spin + i * Math.PI / 6.0;
                final double r0 = 1.22, r1 = 1.52;
                final Vec3 p0 = c.m_82520_(Math.cos(a) * r0, 0, Math.sin(a) * r0);
                final Vec3 p1 = c.m_82520_(Math.cos(a) * r1, 0, Math.sin(a) * r1);
                buffer.pos(p0.f_82479_, p0.f_82480_, p0.f_82481_).color(1.0F, 0.9F, 0.5F, 0.9F * fade).endVertex();
                buffer.pos(p1.f_82479_, p1.f_82480_, p1.f_82481_).color(1.0F, 0.9F, 0.5F, 0.9F * fade).endVertex();
                // and a crossing stroke
                final Vec3 q0 = c.m_82520_(Math.cos(a + 0.12) * 1.37, 0, Math.sin(a + 0.12) * 1.37);
                final Vec3 q1 = c.m_82520_(Math.cos(a - 0.12) * 1.37, 0, Math.sin(a - 0.12) * 1.37);
                buffer.pos(q0.f_82479_, q0.f_82480_, q0.f_82481_).color(1.0F, 0.9F, 0.5F, 0.9F * fade).endVertex();
                buffer.pos(q1.f_82479_, q1.f_82480_, q1.f_82481_).color(1.0F, 0.9F, 0.5F, 0.9F * fade).endVertex();
            }
            tessellator.draw();
            LegacyGL.glLineWidth(1.0F);
        }
    }

    /** Two dice falling and landing, then showing the tens and units digits of faces. */
    public static class Dice extends FxRenderer.Fx
    {
        private final Vec3 at;
        /**
         * faces is split into two digits, tens for the first die and units for the second; fall is
         * how many ticks the dice take to land.
         */
        private final int faces;
        private final int fall;

        public Dice(final Vec3 at, final int faces, final int fall)
        {
            // The effect lasts fall + 50 ticks, leaving 50 ticks after landing for the pips, the
            // last 15 of which fade.
            super(fall + 50);
            this.at = at;
            this.faces = faces;
            this.fall = fall;
        }

        @Override
        void render(final Vec3 camera, final float partialTicks)
        {
            final float t = age + partialTicks;
            // Tumbling down until landed, then the pips on top.
            final float landed = net.minecraft.util.Mth.m_14036_(t / fall, 0.0F, 1.0F);
            final float fade = Math.min(1.0F, (lifetime - t) / 15.0F);

            for(int k = 0; k < 2; k++)
            {
                // For example, faces = 47 gives 4 and 7. pips() shows the 7 as six, and a value of
                // 100 or more gives a first digit above 9, which also shows as six.
                final int face = (k == 0 ? faces / 10 : faces % 10);
                final double size = 1.6;
                // The drop falls from 18 to 0, quickly at the end. At landed = 0.5 the die is
                // still 13.5 up.
                final double drop = 18.0 * (1.0 - landed * landed);
                // The two dice sit 1.4 to either side in x and 0.6 apart in z. The centre is
                // raised by the half-size so that the unrotated cube's base rests on at.
                final Vec3 c = this.at.m_82520_(k == 0 ? -1.4 : 1.4,
                    size + drop, k == 0 ? 0.6 : -0.6).m_82546_(camera);

                // spin falls from 12 + k to k as the die lands, so the second die ends turned by 1
                // rad.
                final double spin = (1.0 - landed) * 12.0 + k;
                // An effectively final copy of c for the lambda passed to Cosmic.draw.
                final Vec3 centre = c;
                Cosmic.draw(() -> cube(centre, size, spin), 5, 0.9F * fade,
                    1.3F * fade, 0.60F, 0.80F, 1.0F, false);
                FxRenderer.additiveState();
                cubeEdges(centre, size, spin, 0.55F, 0.85F, 1.0F, 0.8F * fade);

                // The pips, on the top face, only once it has landed.
                if(landed >= 1.0F)
                    pips(c.m_82520_(0, size + 0.02, 0), size, face, fade);
            }
        }

        /** A cube corner, rotated by the spin. */
        private static net.minecraft.world.phys.Vec3 corner(final Vec3 c, final double s,
            final double spin, final int x, final int y, final int z)
        {
            // The corner is scaled to ±s, turned about y by spin, then about x by 0.7 × spin, and
            // placed at the centre.
            final double cx = x * s, cy = y * s, cz = z * s;
            final double cos = Math.cos(spin), sin = Math.sin(spin);
            final double rx = cx * cos - cz * sin;
            final double rz = cx * sin + cz * cos;
            final double ry = cy * Math.cos(spin * 0.7) - rz * Math.sin(spin * 0.7);
            final double rz2 = cy * Math.sin(spin * 0.7) + rz * Math.cos(spin * 0.7);
            return c.m_82520_(rx, ry, rz2);
        }

        /** The six faces as quads. */
        private static final int[][] FACES = {
            {-1,-1,-1, 1,-1,-1, 1, 1,-1, -1, 1,-1},
            {-1,-1, 1, -1, 1, 1, 1, 1, 1, 1,-1, 1},
            {-1,-1,-1, -1, 1,-1, -1, 1, 1, -1,-1, 1},
            { 1,-1,-1, 1,-1, 1, 1, 1, 1, 1, 1,-1},
            {-1,-1,-1, -1,-1, 1, 1,-1, 1, 1,-1,-1},
            {-1, 1,-1, 1, 1,-1, 1, 1, 1, -1, 1, 1}};

        /** The die body: one cube, six quads, position only. */
        private static void cube(final Vec3 c, final double s, final double spin)
        {
            final LegacyTessellator tessellator = LegacyTessellator.getInstance();
            final LegacyBuffer buffer = tessellator.getBuffer();
            buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION);
            // Each FACES row holds four corners as x, y, z sign triples, giving six quads of four
            // vertices each.
            for(final int[] f : FACES)
                for(int v = 0; v < 4; v++)
                {
                    final Vec3 p = corner(c, s, spin, f[v * 3], f[v * 3 + 1], f[v * 3 + 2]);
                    buffer.pos(p.f_82479_, p.f_82480_, p.f_82481_).endVertex();
                }
            tessellator.draw();
        }

        /** The edges, lit. */
        private static void cubeEdges(final Vec3 c, final double s, final double spin,
            final float r, final float g, final float b, final float a)
        {
            final LegacyTessellator tessellator = LegacyTessellator.getInstance();
            final LegacyBuffer buffer = tessellator.getBuffer();
            LegacyGL.glLineWidth(2.0F);
            // Each face is drawn as its own closed loop, so every cube edge is drawn twice, once
            // for each face that shares it.
            for(final int[] f : FACES)
            {
                // Each face's perimeter as a line loop.
                buffer.begin(GL11.GL_LINE_LOOP, LegacyFormat.POSITION_COLOR);
                for(int v = 0; v < 4; v++)
                {
                    final Vec3 p = corner(c, s, spin, f[v * 3], f[v * 3 + 1], f[v * 3 + 2]);
                    buffer.pos(p.f_82479_, p.f_82480_, p.f_82481_).color(r, g, b, a).endVertex();
                }
                tessellator.draw();
            }
            LegacyGL.glLineWidth(1.0F);
        }

        private static void pips(final Vec3 top, final double s, final int face,
            final float fade)
        {
            // Pip layouts on a 3x3 grid; zero shows none, above six shows six.
            final int[][] layout = {new int[0], {4}, {0, 8}, {0, 4, 8}, {0, 2, 6, 8},
                {0, 2, 4, 6, 8}, {0, 2, 3, 5, 6, 8}};
            // face is clamped to 0..6 before indexing. Zero shows no pips.
            for(final int cell : layout[Math.max(0, Math.min(6, face))])
            {
                // Cells are numbered row-major on a 3 by 3 grid with spacing 0.55 s. Cell 4 is the
                // centre; cell 8 is at (+0.88, +0.88) for s = 1.6.
                final double x = (cell % 3 - 1) * s * 0.55;
                final double z = (cell / 3 - 1) * s * 0.55;
                disc(top.m_82520_(x, 0, z), s * 0.16, 1.0F, 1.0F, 1.0F, 0.95F * fade);
            }
        }

        private static void disc(final Vec3 c, final double r, final float red,
            final float g, final float b, final float a)
        {
            final LegacyTessellator tessellator = LegacyTessellator.getInstance();
            final LegacyBuffer buffer = tessellator.getBuffer();
            // The fan's centre has full alpha and its 13 rim points have 60%. The last rim point
            // repeats the first to close the disc.
            buffer.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
            buffer.pos(c.f_82479_, c.f_82480_, c.f_82481_).color(red, g, b, a).endVertex();
            for(int i = 0; i <= 12; i++)
            {
                final double ang = Math.PI * 2.0 * i / 12.0;
                buffer.pos(c.f_82479_ + Math.cos(ang) * r, c.f_82480_,
                    c.f_82481_ + Math.sin(ang) * r).color(red, g, b, a * 0.6F).endVertex();
            }
            tessellator.draw();
        }
    }

    /**
     * Draws a flat band in the x/z plane, transparent at 0.88 of the radius and at full alpha on
     * the outer edge, which gives it a soft inner rim. Its 41 vertex pairs close the loop, since
     * the last pair repeats the first.
     */
    private static void ring(final Vec3 c, final double radius, final float r,
        final float g, final float b, final float alpha)
    {
        final LegacyTessellator tessellator = LegacyTessellator.getInstance();
        final LegacyBuffer buffer = tessellator.getBuffer();
        buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);

        final int steps = 40;

        for(int i = 0; i <= steps; i++)
        {
            final double a = Math.PI * 2.0 * i / steps;
            final double cos = Math.cos(a);
            final double sin = Math.sin(a);

            buffer.pos(c.f_82479_ + cos * radius * 0.88, c.f_82480_, c.f_82481_ + sin * radius * 0.88)
                .color(r, g, b, 0.0F).endVertex();
            buffer.pos(c.f_82479_ + cos * radius, c.f_82480_, c.f_82481_ + sin * radius)
                .color(r, g, b, alpha).endVertex();
        }

        tessellator.draw();
    }

    /**
     * Draws a position-only flat disc for use inside Cosmic.draw. Its angles run negative, so the
     * fan winds opposite to the Dice disc.
     */
    private static void disc(final Vec3 c, final double radius)
    {
        final LegacyTessellator tessellator = LegacyTessellator.getInstance();
        final LegacyBuffer buffer = tessellator.getBuffer();
        buffer.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION);
        buffer.pos(c.f_82479_, c.f_82480_, c.f_82481_).endVertex();

        final int steps = 24;

        for(int i = 0; i <= steps; i++)
        {
            final double a = -Math.PI * 2.0 * i / steps;
            buffer.pos(c.f_82479_ + Math.cos(a) * radius, c.f_82480_, c.f_82481_ + Math.sin(a) * radius).endVertex();
        }

        tessellator.draw();
    }

    /**
     * Draws the 320 precomputed facets scaled by radius, position only, for use inside
     * Cosmic.draw.
     */
    private static void sphere(final Vec3 c, final double radius)
    {
        final LegacyTessellator tessellator = LegacyTessellator.getInstance();
        final LegacyBuffer buffer = tessellator.getBuffer();
        buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION);

        for(final Vec3[] t : FACETS)
            for(final Vec3 corner : t)
                buffer.pos(c.f_82479_ + corner.f_82479_ * radius,
                    c.f_82480_ + corner.f_82480_ * radius,
                    c.f_82481_ + corner.f_82481_ * radius).endVertex();

        tessellator.draw();
    }

    // ---- the two blows ----------------------------------------------------------

    /** Order's strike: a gold shaft rising from the ground and a ring spreading out. */
    public static class OrderBolt extends FxRenderer.Fx
    {
        private final Vec3 at;

        public OrderBolt(final Vec3 at, final int ticks)
        {
            super(ticks);
            this.at = at;
        }

        @Override
        void render(final Vec3 camera, final float partialTicks)
        {
            // Everything fades linearly over the effect's life, while the ground ring grows from
            // 1.2 to 3.7.
            final float fade = 1.0F - progress(partialTicks);
            final Vec3 c = at.m_82546_(camera);

            // A wide faint shaft, then a narrow bright one.
            final LegacyTessellator tessellator = LegacyTessellator.getInstance();
            final LegacyBuffer buffer = tessellator.getBuffer();

            // Pass 0 is a wide, faint shaft (half-width 0.9, alpha 0.4); pass 1 is a narrow,
            // full-alpha shaft (half-width 0.25).
            for(int k = 0; k < 2; k++)
            {
                final double w = k == 0 ? 0.9 : 0.25;
                final float a = (k == 0 ? 0.4F : 1.0F) * fade;

                buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
                // Each shaft is two crossed vertical quads, one along x and one along z, 60 tall
                // and fading to zero at the top.
                for(int s = 0; s < 2; s++)
                {
                    final double dx = s == 0 ? w : 0.0;
                    final double dz = s == 0 ? 0.0 : w;
                    buffer.pos(c.f_82479_ - dx, c.f_82480_, c.f_82481_ - dz).color(1.0F, 0.85F, 0.35F, a).endVertex();
                    buffer.pos(c.f_82479_ + dx, c.f_82480_, c.f_82481_ + dz).color(1.0F, 0.85F, 0.35F, a).endVertex();
                    buffer.pos(c.f_82479_ + dx, c.f_82480_ + 60, c.f_82481_ + dz).color(1.0F, 0.95F, 0.7F, 0.0F).endVertex();
                    buffer.pos(c.f_82479_ - dx, c.f_82480_ + 60, c.f_82481_ - dz).color(1.0F, 0.95F, 0.7F, 0.0F).endVertex();
                }
                tessellator.draw();
            }

            // The strike point: a spreading ring.
            ring(c.m_82520_(0, 0.06, 0), 1.2 + progress(partialTicks) * 2.5,
                1.0F, 0.85F, 0.35F, 0.9F * fade);
        }
    }

    /** Chaos's blow: a warning zone, then a burst. */
    public static class ChaosBurst extends FxRenderer.Fx
    {
        private final Vec3 centre;
        private final double radius;
        private final int warning;

        public ChaosBurst(final Vec3 centre, final double radius, final int warning)
        {
            // The effect lasts for the warning period plus a fixed 14-tick burst.
            super(warning + 14);
            this.centre = centre;
            this.radius = radius;
            this.warning = warning;
        }

        @Override
        void render(final Vec3 camera, final float partialTicks)
        {
            final float t = age + partialTicks;
            // Everything sits 0.08 above the centre to avoid the floor.
            final Vec3 c = centre.m_82546_(camera).m_82520_(0, 0.08, 0);

            // During the warning the method returns early, so the burst never overlaps the warning
            // zone.
            if(t < warning)
            {
                // The zone, brightening and flickering faster towards the blow.
                final float p = t / warning;
                // The flicker speeds up as the blow nears, from a rate of 0.6 at the start to 2.6
                // at the end, while the ring's alpha rises from 0.3 toward 0.8.
                final float flicker = 0.5F + 0.5F * Mth.m_14031_(t * (0.6F + 2.0F * p));
                ring(c, radius, 0.55F, 0.85F, 1.0F, (0.3F + 0.5F * p) * flicker);
                // The disc under the ring grows from nothing to the full radius over the warning.
                final Vec3 at = c; final double r = radius * p;
                Cosmic.draw(() -> disc(at, r), 4, 0.8F * p, 1.2F, 0.60F, 0.80F, 1.0F, false);
                FxRenderer.additiveState();
                return;
            }

            // The burst: a rising, expanding sphere and ring.
            final float burst = (t - warning) / 14.0F;
            // Over the 14 ticks the burst sphere rises by half the radius and its ring doubles in
            // radius, while both fade to nothing.
            final Vec3 at = c.m_82520_(0, radius * 0.5 * burst, 0);
            final double r = radius * (1.0 + burst);
            Cosmic.draw(() -> sphere(at, r * 0.6), 5,
                0.7F * (1.0F - burst), 1.5F * (1.0F - burst), 0.60F, 0.80F, 1.0F, false);
            FxRenderer.additiveState();
            ring(c, r, 0.7F, 0.9F, 1.0F, 0.8F * (1.0F - burst));
        }
    }

    /** Streaks running from one point to another, tinted. */
    public static class ChaosMaw extends FxRenderer.Fx
    {
        private final Vec3 from;
        private final Vec3 to;
        private final long seed;
        private float red = 0.5F;
        private float green = 0.75F;
        private float blue = 1.0F;

        public ChaosMaw(final Vec3 from, final Vec3 to, final long seed, final int ticks)
        {
            super(ticks);
            this.from = from;
            this.to = to;
            this.seed = seed;
        }

        /**
         * Replaces the default pale-blue tint and returns this instance so the call can be
         * chained.
         */
        public ChaosMaw tint(final float r, final float g, final float b)
        {
            red = r;
            green = g;
            blue = b;
            return this;
        }

        @Override
        void render(final Vec3 camera, final float partialTicks)
        {
            final float fade = 1.0F - progress(partialTicks);
            // A fresh generator with the same seed each frame gives each streak the same start
            // offset every time, so the streaks slide instead of jumping about.
            final Random random = new Random(seed);
            final Vec3 a = from.m_82546_(camera);
            final Vec3 b = to.m_82546_(camera);

            final LegacyTessellator tessellator = LegacyTessellator.getInstance();
            final LegacyBuffer buffer = tessellator.getBuffer();
            LegacyGL.glLineWidth(2.0F);
            buffer.begin(GL11.GL_LINES, LegacyFormat.POSITION_COLOR);

            for(int i = 0; i < 10; i++)
            {
                // The offset, up to ±1.25 per axis, shifts only the start point. All ten streaks
                // therefore converge on b.
                final Vec3 off = new Vec3(random.nextDouble() - 0.5, random.nextDouble() - 0.5,
                    random.nextDouble() - 0.5).m_82490_(2.5);
                // Each streak is a short piece of its line, sliding along it.
                final double s0 = (progress(partialTicks) + i / 10.0) % 1.0;
                final Vec3 p0 = a.m_82549_(off).m_82549_(b.m_82546_(a.m_82549_(off)).m_82490_(s0));
                // The head is clamped at b, so a streak shortens as it arrives before wrapping
                // back.
                final Vec3 p1 = a.m_82549_(off).m_82549_(b.m_82546_(a.m_82549_(off))
                    .m_82490_(Math.min(1.0, s0 + 0.15)));

                // The tail is transparent and the head brighter and more opaque, so each streak
                // points toward b.
                buffer.pos(p0.f_82479_, p0.f_82480_, p0.f_82481_).color(red, green, blue, 0.0F).endVertex();
                buffer.pos(p1.f_82479_, p1.f_82480_, p1.f_82481_)
                    .color(Math.min(1.0F, red + 0.25F), Math.min(1.0F, green + 0.15F), blue, 0.8F * fade)
                    .endVertex();
            }

            tessellator.draw();
            LegacyGL.glLineWidth(1.0F);
        }
    }

    /** A short blue flash with a ring at both ends of a jump. */
    public static class ChaosFlash extends FxRenderer.Fx
    {
        private final Vec3 from;
        private final Vec3 to;

        public ChaosFlash(final Vec3 from, final Vec3 to, final int ticks)
        {
            super(ticks);
            this.from = from;
            this.to = to;
        }

        @Override
        void render(final Vec3 camera, final float partialTicks)
        {
            final float fade = 1.0F - progress(partialTicks);

            // The same flash is drawn at both ends of the jump.
            for(final Vec3 at : new Vec3[] {from, to})
            {
                final Vec3 c = at.m_82546_(camera);
                final LegacyTessellator tessellator = LegacyTessellator.getInstance();
                final LegacyBuffer buffer = tessellator.getBuffer();

                // Two crossed vertical quads, fading upwards.
                buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
                // Two crossed vertical quads, 1.8 wide and 3 high, fade toward the top. Below them
                // a ring grows from 1.5 to 3.5.
                for(int k = 0; k < 2; k++)
                {
                    final double dx = k == 0 ? 0.9 : 0.0;
                    final double dz = k == 0 ? 0.0 : 0.9;
                    buffer.pos(c.f_82479_ - dx, c.f_82480_, c.f_82481_ - dz)
                        .color(0.55F, 0.85F, 1.0F, 0.8F * fade).endVertex();
                    buffer.pos(c.f_82479_ + dx, c.f_82480_, c.f_82481_ + dz)
                        .color(0.55F, 0.85F, 1.0F, 0.8F * fade).endVertex();
                    buffer.pos(c.f_82479_ + dx, c.f_82480_ + 3.0, c.f_82481_ + dz)
                        .color(0.55F, 0.85F, 1.0F, 0.0F).endVertex();
                    buffer.pos(c.f_82479_ - dx, c.f_82480_ + 3.0, c.f_82481_ - dz)
                        .color(0.55F, 0.85F, 1.0F, 0.0F).endVertex();
                }
                tessellator.draw();

                ring(c.m_82520_(0, 0.1, 0), 1.5 + 2.0 * progress(partialTicks), 0.55F, 0.85F, 1.0F,
                    0.7F * fade);
            }
        }
    }

    // ---- further effects ----------------------------------------------------------

    /** A falling star: a streak from one point to another, and a ring where it lands. */
    public static class ChaosStar extends FxRenderer.Fx
    {
        private final net.minecraft.world.phys.Vec3 from;
        private final net.minecraft.world.phys.Vec3 to;

        public ChaosStar(final net.minecraft.world.phys.Vec3 from,
            final net.minecraft.world.phys.Vec3 to, final int ticks)
        {
            super(ticks);
            this.from = from;
            this.to = to;
        }

        @Override
        void render(final net.minecraft.world.phys.Vec3 camera, final float partialTicks)
        {
            final float p = progress(partialTicks);
            // The head moves from the start to the end with p.
            final net.minecraft.world.phys.Vec3 head = from.m_82549_(to.m_82546_(from).m_82490_(p)).m_82546_(camera);
            // The tail trails 0.35 of the path behind the head but never passes behind the start
            // point, so the streak grows out of `from` before reaching full length.
            final net.minecraft.world.phys.Vec3 tail = from.m_82549_(to.m_82546_(from)
                .m_82490_(Math.max(0, p - 0.35F))).m_82546_(camera);
            // The streak, cold white, fading behind the head.
            final LegacyTessellator tessellator = LegacyTessellator.getInstance();
            final LegacyBuffer buffer = tessellator.getBuffer();
            LegacyGL.glLineWidth(4.0F);
            buffer.begin(GL11.GL_LINES, LegacyFormat.POSITION_COLOR);
            buffer.pos(tail.f_82479_, tail.f_82480_, tail.f_82481_).color(0.5F, 0.75F, 1.0F, 0.0F).endVertex();
            buffer.pos(head.f_82479_, head.f_82480_, head.f_82481_).color(0.85F, 0.95F, 1.0F, 1.0F).endVertex();
            tessellator.draw();
            LegacyGL.glLineWidth(1.0F);
            final net.minecraft.world.phys.Vec3 at = head;
            Cosmic.draw(() -> sphere(at, 0.7), 4, 1.0F, 1.5F, 0.6F, 0.8F, 1.0F, false);
            // The landing ring appears once p exceeds 0.6, and its alpha rises to 0.8 at p = 1.
            FxRenderer.additiveState();
            // A ring where it lands.
            if(p > 0.6F)
                ring(to.m_82546_(camera).m_82520_(0, 0.06, 0), 2.6, 0.55F, 0.85F, 1.0F, (p - 0.6F) * 2.0F);
        }
    }

    /** A pulsing sphere with a ring beneath it. */
    public static class Wanderer extends FxRenderer.Fx
    {
        private final Vec3 at;
        private final double radius;

        public Wanderer(final Vec3 at, final double radius, final int ticks)
        {
            super(ticks);
            this.at = at;
            this.radius = radius;
        }

        @Override
        void render(final Vec3 camera, final float partialTicks)
        {
            final Vec3 c = at.m_82546_(camera);
            // The radius pulses between 0.8 and 1.0 of the base radius.
            final double r = radius * (0.9 + 0.1 * Math.sin((age + partialTicks) * 1.3));
            Cosmic.draw(() -> sphere(c, r), 5, 1.0F, 1.5F, 0.6F, 0.8F, 1.0F, false);
            FxRenderer.additiveState();
            // The ring sits 0.75 below the centre at 1.2 times the current radius, so it pulses
            // along with the sphere.
            ring(c.m_82520_(0, -0.75, 0), r * 1.2, 0.55F, 0.85F, 1.0F, 0.5F);
        }
    }

    /** A flat cosmic band between two points, edged with blue lines. */
    public static class ChaosBeam extends FxRenderer.Fx
    {
        private final Vec3 from;
        private final Vec3 to;

        public ChaosBeam(final Vec3 from, final Vec3 to, final int ticks)
        {
            super(ticks);
            this.from = from;
            this.to = to;
        }

        @Override
        void render(final Vec3 camera, final float partialTicks)
        {
            final Vec3 a = from.m_82546_(camera);
            final Vec3 b = to.m_82546_(camera);
            final Vec3 dir = b.m_82546_(a);
            // A zero-length beam is skipped, because its side vector could not be normalised.
            if(dir.m_82556_() < 1.0E-4)
                return;

            // Across the beam, as seen from the camera.
            final Vec3 side = dir.m_82537_(a.m_82549_(b).m_82490_(0.5)).m_82541_().m_82490_(0.9);
            // The band is 1.8 wide (half-width 0.9), turned across the line of sight. The two edge
            // lines below share that same side vector, so they run exactly along the band's edges.
            Cosmic.draw(() ->
            {
                final LegacyTessellator bandTessellator = LegacyTessellator.getInstance();
                final LegacyBuffer bandBuffer = bandTessellator.getBuffer();
                bandBuffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION);
                bandBuffer.pos(a.f_82479_ - side.f_82479_, a.f_82480_ - side.f_82480_, a.f_82481_ - side.f_82481_).endVertex();
                bandBuffer.pos(a.f_82479_ + side.f_82479_, a.f_82480_ + side.f_82480_, a.f_82481_ + side.f_82481_).endVertex();
                bandBuffer.pos(b.f_82479_ + side.f_82479_, b.f_82480_ + side.f_82480_, b.f_82481_ + side.f_82481_).endVertex();
                bandBuffer.pos(b.f_82479_ - side.f_82479_, b.f_82480_ - side.f_82480_, b.f_82481_ - side.f_82481_).endVertex();
                bandTessellator.draw();
            }, 5, 0.9F, 1.5F, 0.6F, 0.8F, 1.0F, false);
            FxRenderer.additiveState();

            final LegacyTessellator tessellator = LegacyTessellator.getInstance();
            final LegacyBuffer buffer = tessellator.getBuffer();
            LegacyGL.glLineWidth(2.0F);
            buffer.begin(GL11.GL_LINES, LegacyFormat.POSITION_COLOR);
            buffer.pos(a.f_82479_ + side.f_82479_, a.f_82480_ + side.f_82480_, a.f_82481_ + side.f_82481_)
                .color(0.55F, 0.85F, 1.0F, 0.8F).endVertex();
            buffer.pos(b.f_82479_ + side.f_82479_, b.f_82480_ + side.f_82480_, b.f_82481_ + side.f_82481_)
                .color(0.55F, 0.85F, 1.0F, 0.8F).endVertex();
            buffer.pos(a.f_82479_ - side.f_82479_, a.f_82480_ - side.f_82480_, a.f_82481_ - side.f_82481_)
                .color(0.55F, 0.85F, 1.0F, 0.8F).endVertex();
            buffer.pos(b.f_82479_ - side.f_82479_, b.f_82480_ - side.f_82480_, b.f_82481_ - side.f_82481_)
                .color(0.55F, 0.85F, 1.0F, 0.8F).endVertex();
            tessellator.draw();
            LegacyGL.glLineWidth(1.0F);
        }
    }

    /** A 5x5 grid of floor tiles; lit ones glow, or rise as walls while erupting. */
    public static class Tiles extends FxRenderer.Fx
    {
        private final Vec3 centre;
        private final double size;
        /**
         * lit is a bit mask of the 25 tiles, with bit i × 5 + j for column i and row j. For
         * example, lit = 1 lights only the tile at i = 0, j = 0.
         */
        private final int lit;
        private final boolean erupting;

        public Tiles(final Vec3 centre, final double size, final int lit,
            final int ticks, final boolean erupting)
        {
            super(ticks);
            this.centre = centre;
            this.size = size;
            this.lit = lit;
            this.erupting = erupting;
        }

        @Override
        void render(final Vec3 camera, final float partialTicks)
        {
            final float p = progress(partialTicks);
            final Vec3 c = centre.m_82546_(camera).m_82520_(0, 0.05, 0);

            final LegacyTessellator tessellator = LegacyTessellator.getInstance();
            final LegacyBuffer buffer = tessellator.getBuffer();

            buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);

            for(int i = 0; i < 5; i++)
                for(int j = 0; j < 5; j++)
                {
                    // One bit of lit per tile.
                    final boolean on = (lit >> (i * 5 + j) & 1) != 0;
                    // The grid spans ±2.5 sizes around the centre. Each tile is inset by 0.1 on
                    // every side, leaving a 0.2 gap between neighbours.
                    final double x0 = c.f_82479_ + (i - 2.5) * size + 0.1;
                    final double z0 = c.f_82481_ + (j - 2.5) * size + 0.1;
                    final double x1 = x0 + size - 0.2;
                    final double z1 = z0 + size - 0.2;

                    final float a;
                    // While erupting, unlit tiles are skipped and lit ones fade out. Otherwise lit
                    // tiles brighten from 0.25 to 0.8 with a pulse that speeds up over time, and
                    // unlit tiles stay at 0.08.
                    if(erupting)
                    {
                        if(!on)
                            continue;
                        a = 0.9F * (1.0F - p);
                    }
                    else
                        a = on ? (0.25F + 0.55F * p) * (0.75F + 0.25F * Mth.m_14031_((age + partialTicks) * (0.4F + p))) : 0.08F;

                    buffer.pos(x0, c.f_82480_, z0).color(1.0F, 0.82F, 0.3F, a).endVertex();
                    buffer.pos(x0, c.f_82480_, z1).color(1.0F, 0.82F, 0.3F, a).endVertex();
                    buffer.pos(x1, c.f_82480_, z1).color(1.0F, 0.82F, 0.3F, a).endVertex();
                    buffer.pos(x1, c.f_82480_, z0).color(1.0F, 0.82F, 0.3F, a).endVertex();

                    if(erupting)
                    {
                        // The walls rise to 6 with an ease-out, reaching 87.5% of that height by
                        // halfway. They go into the same GL_QUADS batch as the tile quads.
                        final double h = 6.0 * (1.0 - Math.pow(1.0 - p, 3.0));

                        wall(buffer, x0, z0, x1, z0, c.f_82480_, h, a);
                        wall(buffer, x1, z0, x1, z1, c.f_82480_, h, a);
                        wall(buffer, x1, z1, x0, z1, c.f_82480_, h, a);
                        wall(buffer, x0, z1, x0, z0, c.f_82480_, h, a);
                    }
                }

            tessellator.draw();

            // The grid lines.
            LegacyGL.glLineWidth(1.5F);
            buffer.begin(GL11.GL_LINES, LegacyFormat.POSITION_COLOR);
            final float la = erupting ? 0.5F * (1.0F - p) : 0.5F;

            // Six lines in each direction mark the 5 by 5 grid's outer edges and the lines between
            // tiles.
            for(int k = 0; k <= 5; k++)
            {
                final double o = (k - 2.5) * size;
                buffer.pos(c.f_82479_ + o, c.f_82480_, c.f_82481_ - 2.5 * size).color(1.0F, 0.90F, 0.55F, la).endVertex();
                buffer.pos(c.f_82479_ + o, c.f_82480_, c.f_82481_ + 2.5 * size).color(1.0F, 0.90F, 0.55F, la).endVertex();
                buffer.pos(c.f_82479_ - 2.5 * size, c.f_82480_, c.f_82481_ + o).color(1.0F, 0.90F, 0.55F, la).endVertex();
                buffer.pos(c.f_82479_ + 2.5 * size, c.f_82480_, c.f_82481_ + o).color(1.0F, 0.90F, 0.55F, la).endVertex();
            }

            tessellator.draw();
            LegacyGL.glLineWidth(1.0F);
        }

        /**
         * Adds one vertical quad on the edge (x0, z0)–(x1, z1), opaque at the floor and
         * transparent at height h. It must be called within a GL_QUADS batch.
         */
        private static void wall(final LegacyBuffer buffer, final double x0, final double z0,
            final double x1, final double z1, final double y, final double h, final float a)
        {
            buffer.pos(x0, y, z0).color(1.0F, 0.85F, 0.35F, a).endVertex();
            buffer.pos(x1, y, z1).color(1.0F, 0.85F, 0.35F, a).endVertex();
            buffer.pos(x1, y + h, z1).color(1.0F, 0.95F, 0.7F, 0.0F).endVertex();
            buffer.pos(x0, y + h, z0).color(1.0F, 0.95F, 0.7F, 0.0F).endVertex();
        }
    }

    /** A gold line on the floor between two points: a fading beam, or a pulsing line with moving chevrons. */
    public static class AlignLine extends FxRenderer.Fx
    {
        private final net.minecraft.world.phys.Vec3 from;
        private final net.minecraft.world.phys.Vec3 to;
        private final boolean beam;

        public AlignLine(final net.minecraft.world.phys.Vec3 from,
            final net.minecraft.world.phys.Vec3 to, final int ticks, final boolean beam)
        {
            super(ticks);
            this.from = from;
            this.to = to;
            this.beam = beam;
        }

        @Override
        void render(final net.minecraft.world.phys.Vec3 camera, final float partialTicks)
        {
            final float p = progress(partialTicks);
            final net.minecraft.world.phys.Vec3 a = from.m_82546_(camera).m_82520_(0, 0.06, 0);
            final net.minecraft.world.phys.Vec3 b = to.m_82546_(camera).m_82520_(0, 0.06, 0);
            final net.minecraft.world.phys.Vec3 dir = b.m_82546_(a).m_82541_();
            // side is dir turned 90° in the horizontal plane. Its length matches dir's horizontal
            // length, so it is unit length only when the two points are level.
            final net.minecraft.world.phys.Vec3 side = new net.minecraft.world.phys.Vec3(-dir.f_82481_, 0, dir.f_82479_);

            final LegacyTessellator tessellator = LegacyTessellator.getInstance();
            final LegacyBuffer buffer = tessellator.getBuffer();

            // A beam is wide and fades out; otherwise a thin pulsing line.
            final double width = beam ? 1.8 * (1.0 - p * 0.5) : 0.35;
            // A beam widens to 1.8 and fades to nothing over its life. A plain line stays at 0.35
            // wide and pulses between alpha 0.3 and 0.9.
            final float alpha = beam ? 0.9F * (1.0F - p) : (0.6F + 0.3F * Mth.m_14031_((age + partialTicks) * 0.5F));

            buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
            buffer.pos(a.f_82479_ - side.f_82479_ * width, a.f_82480_, a.f_82481_ - side.f_82481_ * width).color(1.0F, 0.85F, 0.35F, alpha).endVertex();
            buffer.pos(a.f_82479_ + side.f_82479_ * width, a.f_82480_, a.f_82481_ + side.f_82481_ * width).color(1.0F, 0.85F, 0.35F, alpha).endVertex();
            buffer.pos(b.f_82479_ + side.f_82479_ * width, b.f_82480_, b.f_82481_ + side.f_82481_ * width).color(1.0F, 0.85F, 0.35F, alpha).endVertex();
            buffer.pos(b.f_82479_ - side.f_82479_ * width, b.f_82480_, b.f_82481_ - side.f_82481_ * width).color(1.0F, 0.85F, 0.35F, alpha).endVertex();
            // A vertical sheet along the beam, fading upwards.
            if(beam)
            {
                // The vertical sheet goes into the same GL_QUADS batch, 4 high and fading upward.
                buffer.pos(a.f_82479_, a.f_82480_, a.f_82481_).color(1.0F, 0.9F, 0.5F, alpha).endVertex();
                buffer.pos(b.f_82479_, b.f_82480_, b.f_82481_).color(1.0F, 0.9F, 0.5F, alpha).endVertex();
                buffer.pos(b.f_82479_, b.f_82480_ + 4, b.f_82481_).color(1.0F, 0.95F, 0.7F, 0).endVertex();
                buffer.pos(a.f_82479_, a.f_82480_ + 4, a.f_82481_).color(1.0F, 0.95F, 0.7F, 0).endVertex();
            }
            tessellator.draw();

            if(!beam)
            {
                // Chevrons on both sides, sliding in towards the line.
                LegacyGL.glLineWidth(2.0F);
                buffer.begin(GL11.GL_LINES, LegacyFormat.POSITION_COLOR);
                final double length = b.m_82546_(a).m_82553_();
                // shift cycles from 0 to 1 about every 6.7 ticks, driving the chevrons inward.
                final double shift = ((age + partialTicks) * 0.15) % 1.0;
                // There is one chevron pair every 4 units along the line, starting 2 units in.
                for(double s = 2.0; s < length; s += 4.0)
                {
                    final net.minecraft.world.phys.Vec3 on = a.m_82549_(dir.m_82490_(s));
                    for(int k = -1; k <= 1; k += 2)
                    {
                        // Each chevron's back moves from 4 to 1 side units out. Its tip lies 0.8
                        // nearer the line, so the chevron points at the line and slides toward it.
                        final double off = (4.0 - shift * 3.0) * k;
                        final net.minecraft.world.phys.Vec3 tip = on.m_82549_(side.m_82490_(off - 0.8 * k));
                        final net.minecraft.world.phys.Vec3 l = on.m_82549_(side.m_82490_(off)).m_82549_(dir.m_82490_(-0.6));
                        final net.minecraft.world.phys.Vec3 r = on.m_82549_(side.m_82490_(off)).m_82549_(dir.m_82490_(0.6));
                        buffer.pos(l.f_82479_, l.f_82480_, l.f_82481_).color(1.0F, 0.85F, 0.4F, 0.5F).endVertex();
                        buffer.pos(tip.f_82479_, tip.f_82480_, tip.f_82481_).color(1.0F, 0.85F, 0.4F, 0.5F).endVertex();
                        buffer.pos(tip.f_82479_, tip.f_82480_, tip.f_82481_).color(1.0F, 0.85F, 0.4F, 0.5F).endVertex();
                        buffer.pos(r.f_82479_, r.f_82480_, r.f_82481_).color(1.0F, 0.85F, 0.4F, 0.5F).endVertex();
                    }
                }
                tessellator.draw();
                LegacyGL.glLineWidth(1.0F);
            }
        }
    }

    /** Two rings, one white and one dark, growing and tilting in opposite directions. */
    public static class ParadoxRings extends FxRenderer.Fx
    {
        private final net.minecraft.world.phys.Vec3 at;
        private final double radius;

        public ParadoxRings(final net.minecraft.world.phys.Vec3 at, final double radius, final int ticks)
        {
            super(ticks);
            this.at = at;
            this.radius = radius;
        }

        @Override
        void render(final net.minecraft.world.phys.Vec3 camera, final float partialTicks)
        {
            final float p = progress(partialTicks);
            final float fade = 1.0F - p;
            // The rings are centred 1 above the given point.
            final net.minecraft.world.phys.Vec3 c = at.m_82546_(camera).m_82520_(0, 1.0, 0);
            final double spin = (age + partialTicks) * 0.15;
            final LegacyTessellator tessellator = LegacyTessellator.getInstance();
            final LegacyBuffer buffer = tessellator.getBuffer();
            // The white ring adds, the dark one blends over.
            for(int k = 0; k < 2; k++)
            {
                final boolean white = k == 0;
                LegacyGL.blendFunc(SourceFactor.SRC_ALPHA,
                    white ? DestFactor.ONE : DestFactor.ONE_MINUS_SRC_ALPHA);
                LegacyGL.glLineWidth(3.0F);
                final float v = white ? 1.0F : 0.02F;
                // The white ring tilts with spin; the dark ring tilts against it and is offset by
                // a quarter turn, so the two never coincide.
                final double tilt = spin * (white ? 1.0 : -1.0) + k * Math.PI / 2.0;
                // Both rings grow from 0.6 to 1.0 of the radius as p advances.
                final double r = radius * (0.6 + 0.4 * p);
                buffer.begin(GL11.GL_LINE_LOOP, LegacyFormat.POSITION_COLOR);
                for(int i = 0; i < 40; i++)
                {
                    final double a = Math.PI * 2.0 * i / 40.0;
                    final double x = Math.cos(a) * r;
                    // Each ring lies in the plane spanned by x and (0, cos tilt, sin tilt), so
                    // tilt rotates it about the x axis.
                    final double y = Math.sin(a) * r * Math.cos(tilt);
                    final double z = Math.sin(a) * r * Math.sin(tilt);
                    buffer.pos(c.f_82479_ + x, c.f_82480_ + y, c.f_82481_ + z)
                        .color(v, v, v, 0.9F * fade).endVertex();
                }
                tessellator.draw();
            }
            LegacyGL.glLineWidth(1.0F);
            // The dark pass leaves alpha blending set, so the shared additive state is restored.
            FxRenderer.additiveState();
        }
    }

    /** Glass shards thrown outwards from a sphere, tumbling and falling. */
    public static class Shards extends FxRenderer.Fx
    {
        /**
         * Parallel per-shard arrays share one index. e1 and e2 are a perpendicular unit pair
         * spanning each shard's plane.
         */
        private final double[][] pos;
        private final double[][] vel;
        private final double[][] e1;
        private final double[][] e2;
        private final double[] angle;
        private final double[] spin;
        private final double[] size;

        public Shards(final net.minecraft.world.phys.Vec3 centre, final double radius,
            final long seed)
        {
            super(100);
            final java.util.Random random = new java.util.Random(seed);
            // 180 shards start on the sphere's surface.
            final int n = 180;
            pos = new double[n][];
            vel = new double[n][];
            e1 = new double[n][];
            e2 = new double[n][];
            angle = new double[n];
            spin = new double[n];
            size = new double[n];
            for(int i = 0; i < n; i++)
            {
                final net.minecraft.world.phys.Vec3 dir = randomUnit(random);
                final net.minecraft.world.phys.Vec3 at = centre.m_82549_(dir.m_82490_(radius));
                // Speed is 0.2 to 0.7 outward, plus 0.1 upward.
                final double speed = 0.2 + random.nextDouble() * 0.5;
                final net.minecraft.world.phys.Vec3 a = randomUnit(random);
                // e2 is e1 crossed with a random direction, so it is perpendicular to e1 and the
                // two span the shard's plane.
                final net.minecraft.world.phys.Vec3 b = a.m_82537_(randomUnit(random)).m_82541_();
                pos[i] = new double[] {at.f_82479_, at.f_82480_, at.f_82481_};
                // Outward, with a touch of up.
                vel[i] = new double[] {dir.f_82479_ * speed, dir.f_82480_ * speed + 0.1,
                    dir.f_82481_ * speed};
                e1[i] = new double[] {a.f_82479_, a.f_82480_, a.f_82481_};
                e2[i] = new double[] {b.f_82479_, b.f_82480_, b.f_82481_};
                angle[i] = random.nextDouble() * Math.PI * 2;
                // Each shard turns up to ±0.3 rad per tick, and its size ranges from 0.25 to 0.95.
                spin[i] = (random.nextDouble() - 0.5) * 0.6;
                size[i] = 0.25 + random.nextDouble() * 0.7;
            }
        }

        @Override
        void tick()
        {
            // Each tick moves every shard by its current velocity before damping it by 2.5%, then
            // applies a little gravity. Swapping these steps would change the trajectories.
            for(int i = 0; i < pos.length; i++)
            {
                for(int k = 0; k < 3; k++)
                {
                    pos[i][k] += vel[i][k];
                    vel[i][k] *= 0.975;
                }
                vel[i][1] -= 0.01; // a little gravity
                angle[i] += spin[i];
            }
        }

        @Override
        void render(final net.minecraft.world.phys.Vec3 camera, final float partialTicks)
        {
            final float fade = 1.0F - progress(partialTicks);
            final LegacyTessellator tessellator = LegacyTessellator.getInstance();
            final LegacyBuffer buffer = tessellator.getBuffer();
            // One flat triangle per shard, in its own plane.
            buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);
            for(int i = 0; i < pos.length; i++)
            {
                // The position is extrapolated by partialTicks from the current velocity, since no
                // previous positions are kept to interpolate from.
                final double px = pos[i][0] + vel[i][0] * partialTicks - camera.f_82479_;
                final double py = pos[i][1] + vel[i][1] * partialTicks - camera.f_82480_;
                final double pz = pos[i][2] + vel[i][2] * partialTicks - camera.f_82481_;
                final double a = angle[i] + spin[i] * partialTicks;
                // Three corners in the shard's plane, turning with its angle; the glint follows the turn.
                final float glint = 0.5F + 0.5F * Mth.m_14031_((float) a * 3.0F);
                for(int k = 0; k < 3; k++)
                {
                    // The three corners are 2.1 rad apart at radii of 1, 0.75 and 0.55 of the
                    // size, which gives each shard an uneven triangular outline.
                    final double t = a + k * 2.1;
                    final double s = size[i] * (k == 0 ? 1.0 : (k == 1 ? 0.75 : 0.55));
                    final double cx = Math.cos(t) * s;
                    final double sx = Math.sin(t) * s;
                    buffer.pos(px + e1[i][0] * cx + e2[i][0] * sx,
                        py + e1[i][1] * cx + e2[i][1] * sx,
                        pz + e1[i][2] * cx + e2[i][2] * sx)
                        .color(0.85F + 0.15F * glint, 0.92F, 1.0F,
                            (0.35F + 0.5F * glint) * fade)
                        .endVertex();
                }
            }
            tessellator.draw();
        }
    }
}
