package com.veldeno.eternity.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A fracture on the inside of the celestial sphere, anchored to a direction on the sky. The crack lines are grown as
 * jagged random walks that fork into branches and reveal in a cascade; the area inside the fracture is split into a
 * jittered grid of shards that break loose as the fracture grows, with sparks escaping the opening.
 */
@OnlyIn(Dist.CLIENT)
public class SkyFracture {

    /** Ticks for the fracture to fully develop. */
    public static final int GROW_TICKS = 1400;

    /** A broken shard segment: its quad corners projected on the fracture plane plus when it detaches. */
    public static final class Shard {
        public final float[] u = new float[4];
        public final float[] v = new float[4];
        public final float cu, cv;           // centroid
        public final float breakAt;          // 0..1 growth knob where it lets go
        public final float push;             // outward push along the break axis
        public final float spin, slide;      // spin speed, lateral drift

        Shard(float[] su, float[] sv, float breakAt, float push, float spin, float slide) {
            System.arraycopy(su, 0, u, 0, 4);
            System.arraycopy(sv, 0, v, 0, 4);
            cu = (su[0] + su[1] + su[2] + su[3]) / 4f;
            cv = (sv[0] + sv[1] + sv[2] + sv[3]) / 4f;
            this.breakAt = breakAt;
            this.push = push;
            this.spin = spin;
            this.slide = slide;
        }
    }

    public final int id;                           // identifier of this fracture
    public final Vec3 centre;                      // unit vector on the sky where it's anchored
    public final Vec3 along;                       // unit, fracture direction (u)
    public final Vec3 across;                      // unit, across the fracture (v)
    public final float halfLength;                 // angular radians
    public final float halfWidth;                  // angular radians

    public final List<Shard> shards = new ArrayList<>();
    /** Each crack is a polyline of (u, v) points, plus a per-crack growth delay so the cracks reveal in a cascade. */
    public final List<float[]> cracks = new ArrayList<>();
    public final List<Float> crackDelay = new ArrayList<>();
    /** Sparks escaping the opening: (u, v, phase, rate). */
    public final List<float[]> sparks = new ArrayList<>();

    public int age;

    public SkyFracture(int id, Vec3 from, float lengthDeg, long seed) {
        this.id = id;
        Random rnd = new Random(seed);

        this.centre = from.m_82541_();
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 a = centre.m_82537_(up);
        // If a is nearly zero, a fixed axis is used so along and across stay defined.
        if (a.m_82556_() < 1E-4) a = new Vec3(1, 0, 0);
        a = a.m_82541_();
        Vec3 b = a.m_82537_(centre).m_82541_();
        double ang = (rnd.nextDouble() - 0.5D) * 1.4D;
        this.along = a.m_82490_(Math.cos(ang)).m_82549_(b.m_82490_(Math.sin(ang))).m_82541_();
        this.across = along.m_82537_(centre).m_82541_();

        this.halfLength = (float) Math.toRadians(lengthDeg) / 2F;
        // halfWidth is 16–26% of halfLength. For example, 60° gives halfLength ≈ 0.524 and
        // halfWidth ≈ 0.084–0.136.
        this.halfWidth = halfLength * (0.16f + rnd.nextFloat() * 0.10f);

        buildShards(rnd, halfLength, halfWidth);
        buildCracks(rnd, halfLength, halfWidth);

        // sparks escaping the opening, scattered inside the envelope
        for (int i = 0; i < 70; i++) {
            float su = (rnd.nextFloat() * 2 - 1) * halfLength * 0.9f;
            float env = envelope(su, halfLength, halfWidth);
            float sv = (rnd.nextFloat() * 2 - 1) * env * 0.8f;
            // Each spark stores phase 0..1 and rate 0.5..1.5.
            sparks.add(new float[]{ su, sv, rnd.nextFloat(), 0.5f + rnd.nextFloat() });
        }
    }

    /* ---- envelope ---- */

    /** Half-width of the fracture at angular position u: sharp at the ends, full in the middle. */
    private static float envelope(float u, float halfLength, float halfWidth) {
        float t = Math.abs(u) / halfLength;

        // When |u| > halfLength, t exceeds 1 and the clamp makes the width 0.
        return halfWidth * (float) Math.pow(Math.max(0f, 1f - t * t), 0.6);
    }

    /* ---- shards: a jittered grid of quads inside the envelope ---- */

    private void buildShards(Random rnd, float halfLength, float halfWidth) {
        int nu = 26, nv = 8;
        float du = (halfLength * 2) / nu, dv = (halfWidth * 2) / nv;
        float[][] cu = new float[nu + 1][nv + 1], cv = new float[nu + 1][nv + 1];

        for (int i = 0; i <= nu; i++) for (int j = 0; j <= nv; j++) {
            // Interior corners move up to ±0.45 cell, so neighbours stay at least 0.1 cell apart
            // and quads never fold. Border corners move only ±0.075 cell, which keeps the outline
            // near the rectangle.
            float jx = (i == 0 || i == nu || j == 0 || j == nv) ? 0.15f : 0.45f;
            cu[i][j] = -halfLength + i * du + (rnd.nextFloat() - 0.5f) * du * jx * 2;
            cv[i][j] = -halfWidth + j * dv + (rnd.nextFloat() - 0.5f) * dv * jx * 2;
        }

        for (int i = 0; i < nu; i++) for (int j = 0; j < nv; j++) {
            float[] qu = { cu[i][j], cu[i + 1][j], cu[i + 1][j + 1], cu[i][j + 1] };
            float[] qv = { cv[i][j], cv[i + 1][j], cv[i + 1][j + 1], cv[i][j + 1] };
            float mu = (qu[0] + qu[2]) / 2f, mv = (qv[0] + qv[2]) / 2f;
            // the envelope is jittered per quad; quads outside it are not part of the fracture
            float jag = 0.75f + rnd.nextFloat() * 0.5f;

            if (Math.abs(mv) > envelope(mu, halfLength, halfWidth) * jag) continue;

            // Inner shards let go first. The first term is at most 1 because kept quads satisfy
            // |mv| <= envelope*jag, so breakAt ranges 0..1.0. For example, mu = 0 and mv = 0 gives
            // 0 to 0.2, and a shard at the envelope edge with |mu| = halfLength/2 gives 0.675 to
            // 0.875. The floor keeps the ratio finite where the envelope is 0 and mv is exactly 0.
            float breakAt = 0.55f * Math.abs(mv) / Math.max(0.0001f, envelope(mu, halfLength, halfWidth) * jag)
                    + 0.25f * Math.abs(mu) / halfLength
                    + 0.2f * rnd.nextFloat();
            // Push points away from the axis on the shard's own side. signum(0) would give no
            // push, so an on-axis shard picks a random side instead.
            float push = Math.signum(mv == 0 ? rnd.nextFloat() - 0.5f : mv) * (0.4f + rnd.nextFloat());
            // Capping breakAt at 0.95 makes every shard detach before growth reaches 1.
            shards.add(new Shard(qu, qv, Math.min(0.95f, breakAt), push,
                    (rnd.nextFloat() - 0.5f) * 3.0f, (rnd.nextFloat() - 0.5f) * 0.6f));
        }
    }

    /* ---- cracks: jittered random walks ---- */

    private void buildCracks(Random rnd, float halfLength, float halfWidth) {
        int seeds = 14 + rnd.nextInt(8);
        for (int c = 0; c < seeds; c++) {
            float u = (rnd.nextFloat() * 2 - 1) * halfLength * 0.85f;
            float side = rnd.nextBoolean() ? 1 : -1;
            float v = side * envelope(u, halfLength, halfWidth) * 0.9f;
            // heading away from the fracture axis on its side, with jitter
            float ang = (float) Math.atan2(side * (0.6f + rnd.nextFloat()), (rnd.nextFloat() - 0.5f) * 1.6f);
            float delay = 0.15f + 0.5f * rnd.nextFloat();

            grow(rnd, u, v, ang, 8 + rnd.nextInt(8), halfWidth * (0.12f + rnd.nextFloat() * 0.12f), delay, 0);
        }
    }

    /** Walk from (u, v) at heading {@code ang}, recording the polyline; occasionally fork a branch. */
    private void grow(Random rnd, float u, float v, float ang, int steps, float step, float delay, int branchLevel) {
        float[] line = new float[(steps + 1) * 2];
        line[0] = u; line[1] = v;

        for (int s = 1; s <= steps; s++) {
            ang += (rnd.nextFloat() - 0.5f) * 1.1f;
            u += Mth.m_14089_(ang) * step;
            v += Mth.m_14031_(ang) * step;
            line[s * 2] = u; line[s * 2 + 1] = v;

            // Branching stops at level 2 and never forks on the first step. A branch's delay grows
            // by 0.03 per parent step, so it reveals after the point it forks from.
            if (branchLevel < 2 && s > 1 && rnd.nextFloat() < 0.25f) {
                grow(rnd, u, v, ang + (rnd.nextBoolean() ? 0.7f : -0.7f), 3 + rnd.nextInt(5), step * 0.75f, delay + s * 0.03f, branchLevel + 1);
            }
        }

        // Branch lines are added before their parent. cracks and crackDelay always grow together,
        // so their indices match.
        cracks.add(line);
        // Capping the delay at 0.9 lets every crack start before full growth.
        crackDelay.add(Math.min(0.9f, delay));
    }

    /* ---- live state ---- */

    /** Envelope half-width at u. */
    public float envelope(float u) {
        return envelope(u, halfLength, halfWidth);
    }

    public void tick() {
        age++;
    }

    /** 0→1 global growth knob, eased out so the opening comes on fast and settles. */
    public float growth(float partialTicks) {
        float t = Mth.m_14036_((age + partialTicks) / (float) GROW_TICKS, 0f, 1f);

        // For example, age 700 gives t = 0.5 and growth 0.75.
        return 1f - (1f - t) * (1f - t);
    }

    /** Sky direction for fracture coordinates (u, v), both scaled by {@code h}. */
    public Vec3 direction(double u, double v, double h) {
        // u = v = 0 maps to centre. u and v become angles after scaling by h.
        double cv = Math.cos(v * h);
        return centre.m_82490_(Math.cos(u * h) * cv).m_82549_(along.m_82490_(Math.sin(u * h) * cv)).m_82549_(across.m_82490_(Math.sin(v * h)));
    }
}
