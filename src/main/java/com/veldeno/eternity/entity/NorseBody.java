/*
 * Keeps the per-entity animation state of a Norse figure: pose-change bookkeeping plus
 * spring-damped offsets for cloak, skirt, hem, sleeve, braid and beard. changed() is called on a
 * pose switch and tick() once per game tick. tick() smooths the entity's horizontal motion and
 * body-yaw change into forward, side and turn signals, which set a goal for each spring. Each
 * spring keeps a value, a spin (velocity) and a prev copy, so a renderer can blend between prev
 * and current values. Lying poses zero the cloak and skirt goals.
 */
package com.veldeno.eternity.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shared body state and cloth, hair and beard physics for the Norse figures, stepped once per tick.
 */
public final class NorseBody {
    /**
     * Segment counts that size the matching arrays; each loop in tick walks exactly this many
     * segments.
     */
    public static final int CLOAK = 3, BRAID = 3, BEARD = 2;

    /** An entity that carries a NorseBody and reports its pose and look. */
    public interface Figure {
        NorsePose pose();
        int look();
        NorseBody body();
    }

    /** Pose values as they were at the last change, and as last rendered. */
    public final float[] poseFrom = new float[64];
    /**
     * changed() copies the whole of poseLast into poseFrom, so both arrays must keep the same
     * length.
     */
    public final float[] poseLast = new float[64];
    /**
     * Ticks since the last changed() call: reset to 0 there and raised first thing in tick, so it
     * reads 1 on the first tick after a change.
     */
    public int stateTicks;
    /** The pose currently shown; previous is the one before it. */
    public NorsePose seen = NorsePose.STAND;
    public NorsePose previous = NorsePose.STAND;

    public final float[] cloak = new float[CLOAK];
    public final float[] prevCloak = new float[CLOAK];
    public final float[] cloakSpin = new float[CLOAK];
    public final float[] braid = new float[BRAID];
    public final float[] prevBraid = new float[BRAID];
    public final float[] braidSpin = new float[BRAID];
    public final float[] beard = new float[BEARD];
    public final float[] prevBeard = new float[BEARD];
    public final float[] beardSpin = new float[BEARD];
    public float sway, prevSway, skirt, prevSkirt, skirtSpin, hem, prevHem, hemSpin, sleeve, prevSleeve, sleeveSpin;

    public float turn, prevTurn;

    /**
     * Smoothed per-tick horizontal displacement; each tick closes half the gap, so a sudden 0.2
     * step reads 0.1, then 0.15, then 0.175.
     */
    private double velX, velZ;
    /**
     * NaN marks that no yaw has been seen yet, so the first tick gives zero turn instead of a jump
     * from 0.
     */
    private float lastYaw = Float.NaN;

    /**
     * Order matters: previous must take seen before seen is overwritten, and poseFrom freezes the
     * last rendered values to blend from.
     */
    public void changed(NorsePose to) {
        stateTicks = 0;
        System.arraycopy(poseLast, 0, poseFrom, 0, poseLast.length);
        previous = seen;
        seen = to;
    }

    public void tick(LivingEntity entity) {
        stateTicks++;
        velX += ((entity.m_20185_() - entity.f_19854_) - velX) * 0.5;
        velZ += ((entity.m_20189_() - entity.f_19856_) - velZ) * 0.5;
        float yaw = (float) Math.toRadians(entity.f_20883_);
        // Rotates velocity into the body frame by body yaw; at yaw 0, fwd equals velZ and side
        // equals velX.
        double fwd = -velX * Mth.m_14031_(yaw) + velZ * Mth.m_14089_(yaw);
        double side = velX * Mth.m_14089_(yaw) + velZ * Mth.m_14031_(yaw);
        double speed = Math.sqrt(velX * velX + velZ * velZ);
        // Motion intensity from 0 to 1: a speed of 0.1 gives 0.3, and anything from 1/3 block per
        // tick upward gives 1.
        float d = (float) Math.min(1.0, speed * 3.0);
        float t = entity.f_19797_;
        boolean lying = seen.lying();

        prevTurn = turn;
        // Wrapping the difference into -180..180 keeps a turn across 360/0 from reading as a full
        // spin.
        float dYaw = Float.isNaN(lastYaw) ? 0 : Mth.m_14177_(entity.f_20883_ - lastYaw);
        lastYaw = entity.f_20883_;
        // Eases 25% per tick toward 0.05 per degree of yaw change, clamped to ±0.6; turning 10°
        // per tick aims at 0.5.
        turn += (Mth.m_14036_(dYaw * 0.05F, -0.6F, 0.6F) - turn) * 0.25F;

        // Cloak lift is 0.04 at rest and rises 2.4 per unit of forward motion, clamped to
        // 0.02..0.85; a forward value of 0.2 gives 0.52.
        float theta = lying ? 0
                : (float) Mth.m_14008_(0.04 + Math.max(0, fwd) * 2.4, 0.02, 0.85);
        prevSway = sway;
        sway += ((float) Mth.m_14008_(-side * 2.0, -0.3, 0.3) - turn * 0.6F
                + Mth.m_14031_(t * 0.031F) * 0.018F - sway) * 0.15F;

        // Segments below the first read prevCloak[i - 1], last tick's value of the segment above,
        // so the cloak lags one tick per link.
        System.arraycopy(cloak, 0, prevCloak, 0, CLOAK);
        for (int i = 0; i < CLOAK; i++) {
            // Phase shifts 1.1 per segment, so the wave runs down the cloak; amplitude grows with
            // d and by ×0.5, 0.9, 1.3 down the segments.
            float flutter = Mth.m_14031_(t * (0.21F + 0.3F * d) - i * 1.1F) * (0.01F + 0.07F * d)
                    * (0.5F + i * 0.4F);
            float goal = (i == 0 ? theta : prevCloak[i - 1] * 0.75F + theta * 0.25F) + flutter;
            // Damped spring: spin gains 25% of the gap, then keeps 60%, so the cloak settles
            // instead of ringing.
            cloakSpin[i] += (goal - cloak[i]) * 0.25F;
            cloakSpin[i] *= 0.6F;
            cloak[i] += cloakSpin[i];
            // The root never goes below 0; each lower segment stays within -0.3..+0.6 of this
            // tick's updated segment above.
            cloak[i] = i == 0 ? Math.max(0, cloak[i])
                    : cloak[i - 1] + Mth.m_14036_(cloak[i] - cloak[i - 1], -0.3F, 0.6F);
        }

        prevSkirt = skirt;
        float skirtGoal = lying ? 0
                : (float) Mth.m_14008_(Math.max(0, fwd) * 1.6, 0, 0.45);
        skirtSpin += (skirtGoal - skirt) * 0.2F;
        skirtSpin *= 0.65F;
        skirt += skirtSpin;

        prevHem = hem;
        hemSpin += (skirt * 0.8F + Mth.m_14031_(t * (0.2F + d * 0.3F)) * 0.02F * (0.3F + d) - hem) * 0.16F;
        hemSpin *= 0.7F;
        hem += hemSpin;

        prevSleeve = sleeve;
        sleeveSpin += ((float) Math.max(0, fwd) * 1.2F + Mth.m_14031_(t * 0.04F) * 0.02F - sleeve) * 0.2F;
        sleeveSpin *= 0.65F;
        sleeve += sleeveSpin;

        System.arraycopy(braid, 0, prevBraid, 0, BRAID);
        for (int i = 0; i < BRAID; i++) {
            // Each segment further down swings more: it trails forward motion and leans against
            // turn, with a small idle wobble.
            float goal = (float) Math.max(0, fwd) * 1.3F * (i + 1) - turn * 0.4F * (i + 1)
                    + Mth.m_14031_(t * 0.05F + i) * 0.025F;
            braidSpin[i] += (goal - braid[i]) * 0.28F;
            braidSpin[i] *= 0.62F;
            braid[i] += braidSpin[i];
        }
        System.arraycopy(beard, 0, prevBeard, 0, BEARD);
        for (int i = 0; i < BEARD; i++) {
            // The beard follows only forward motion: goals are 0.5 and 1.0 times fwd for its two
            // segments.
            float goal = (float) Math.max(0, fwd) * 0.5F * (i + 1);
            beardSpin[i] += (goal - beard[i]) * 0.3F;
            beardSpin[i] *= 0.6F;
            beard[i] += beardSpin[i];
        }
    }
}
