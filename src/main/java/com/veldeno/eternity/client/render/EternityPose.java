/*
 * Computes a full pose into a float array of channel offsets for one behaviour state at a given
 * moment. animate clears the array and sends it to one state function, and most states first lay
 * down a base pose (drift or hunt). They then blend channels toward targets with set, weighted by
 * easing curves of the time since the state began. Arm and leg helpers address a limb as a base
 * index plus a fixed offset, so each limb is one contiguous block. Later blends start from
 * whatever earlier steps left, so the order of calls inside each state shapes the result.
 */
package com.veldeno.eternity.client.render;

import java.util.Arrays;

/** Poses the Eternity as per-channel offsets from its rest form, 44 channels in all:
 * body, head, arms, legs, crests, cloak, look and glow. */
public final class EternityPose {

    /**
     * Each arm takes eight consecutive channels from RA_X or LA_X, ordered X, Y, Z, elbow, wrist,
     * twist, curl, spread, and each leg takes five from RL_X or LL_X. Any array given to animate
     * needs at least N entries.
     */
    public static final int LEAN = 0, TWIST = 1, TILT = 2, DROP = 3;
    public static final int WAIST_X = 4, WAIST_Y = 5;
    public static final int CHEST_X = 6, CHEST_Y = 7, CHEST_Z = 8;
    public static final int NECK_X = 9, HEAD_X = 10, HEAD_Y = 11, HEAD_Z = 12;
    public static final int RA_X = 13, RA_Y = 14, RA_Z = 15, R_ELBOW = 16, R_WRIST = 17, R_TWIST = 18,
            R_CURL = 19, R_SPREAD = 20;
    public static final int LA_X = 21, LA_Y = 22, LA_Z = 23, L_ELBOW = 24, L_WRIST = 25, L_TWIST = 26,
            L_CURL = 27, L_SPREAD = 28;
    public static final int RL_X = 29, RL_Y = 30, RL_Z = 31, R_KNEE = 32, R_FOOT = 33;
    public static final int LL_X = 34, LL_Y = 35, LL_Z = 36, L_KNEE = 37, L_FOOT = 38;
    public static final int CRESTS = 39;
    public static final int CLOAK_OPEN = 40, CLOAK_LIFT = 41, LOOK = 42, GLOW = 43, N = 44;

    /**
     * State ids read by animate and blendTicks; DRIFT has no case in animate and is reached
     * through its default branch.
     */
    public static final int DRIFT = 0, EMERGE = 1, STARE = 2, HUNT = 3, DEPART = 4, DYING = 5;
    public static final int UNMAKE = 6, SINGULARITY = 7, LANCES = 8, STARFALL = 9, SHATTER = 10;

    /**
     * Offsets within a limb block, so RA_X + ELBOW = 16 = R_ELBOW and RL_X + KNEE = 32 = R_KNEE.
     * KNEE and FOOT reuse 3 and 4 because leg blocks are indexed apart from arm blocks.
     */
    private static final int X = 0, Y = 1, Z = 2, ELBOW = 3, WRIST = 4, TWIST_ = 5, CURL = 6, SPREAD = 7;
    private static final int KNEE = 3, FOOT = 4;

    private EternityPose() {}

    /**
     * trans is the time since the state began, checked against fixed thresholds such as 30 and
     * against fractions of dur. t drives the looping sines, and throwPhase shifts the throwing
     * arm's X target and half as much of HEAD_X.
     */
    public static void animate(int state, float trans, float dur, float t, float throwPhase, float[] p) {
        // Zeroing first makes any channel a state never writes read as its rest offset, for
        // example LOOK and WAIST_X in dying.
        Arrays.fill(p, 0F);
        switch (state) {
            case EMERGE -> emerge(p, trans, t);
            case STARE -> stare(p, trans, t);
            case HUNT -> hunt(p, t);
            case DEPART -> depart(p, trans, t);
            case DYING -> dying(p, trans, t);
            case UNMAKE -> unmake(p, trans, dur, t, throwPhase);
            case SINGULARITY -> singularity(p, trans, dur, t, throwPhase);
            case LANCES -> lances(p, trans, dur, t, throwPhase);
            case STARFALL -> starfall(p, trans, dur, t);
            case SHATTER -> shatter(p, trans, dur, t);
            // Covers DRIFT and any unrecognised id, so an out-of-range state still gets the idle
            // pose.
            default -> drift(p, t);
        }
    }

    /** Blend duration for a state, in ticks. */
    public static float blendTicks(int state) {
        return switch (state) {
            case EMERGE -> 2F;
            case UNMAKE, SHATTER -> 5F;
            case DYING -> 10F;
            case DRIFT, HUNT -> 16F;
            default -> 9F;
        };
    }

    /**
     * Idle pose and base layer for stare, emerge, depart, singularity, starfall and shatter. The
     * left limbs use the same sine rates with phase offsets, so the two sides never move in step.
     */
    private static void drift(float[] p, float t) {
        float breath = sin(t * 0.035F);
        p[DROP] = breath * 0.5F;
        p[LEAN] = 0.05F;
        p[CHEST_X] = 0.06F + breath * 0.025F;
        p[NECK_X] = 0.12F;
        p[HEAD_X] = -0.06F;
        p[HEAD_Z] = sin(t * 0.021F) * 0.06F;

        arm(p, RA_X, -0.06F + sin(t * 0.03F) * 0.05F, 0F,
            0.14F + sin(t * 0.027F) * 0.03F, -0.3F, 0.15F, 0.2F,
            0.4F + sin(t * 0.05F) * 0.12F, 0.06F + sin(t * 0.041F) * 0.04F);
        arm(p, LA_X, -0.1F + sin(t * 0.03F + 2.1F) * 0.05F, 0F,
            0.13F + sin(t * 0.027F + 1.0F) * 0.03F, -0.38F, 0.1F, 0.2F,
            0.5F + sin(t * 0.05F + 1.7F) * 0.12F, 0.05F + sin(t * 0.037F + 1.0F) * 0.04F);

        leg(p, RL_X, 0.06F + sin(t * 0.018F) * 0.04F, 0.04F, 0.04F, 0.22F, 0.6F);
        leg(p, LL_X, -0.16F + sin(t * 0.018F + 3.0F) * 0.04F, -0.02F, 0.04F, 0.5F, 0.7F);

        p[CLOAK_OPEN] = 0.15F;
        p[LOOK] = 1F;
        p[GLOW] = 0.55F;
    }

    private static void stare(float[] p, float trans, float t) {
        drift(p, t);
        // k rises from 0 to 1 over 30 of trans. At trans 15 k is 0.5, so DROP keeps 0.6 of the
        // breathing swing and HEAD_Z tilts to about 0.24.
        float k = smooth(trans / 30F);
        p[DROP] *= 1F - 0.8F * k;
        p[HEAD_X] = -0.06F + 0.1F * k;
        p[HEAD_Z] = 0.48F * k + sin(t * 1.9F) * 0.012F * k;
        p[LEAN] += 0.07F * k;
        // Only six of the eight arm channels are blended, so Y and twist keep their drift values.
        for (int o : new int[]{RA_X, LA_X}) {
            set(p, o + X, -0.32F, k);
            set(p, o + Z, 0.32F, k);
            set(p, o + ELBOW, -0.55F, k);
            set(p, o + WRIST, -0.25F, k);
            set(p, o + CURL, 0.12F, k);
            set(p, o + SPREAD, 0.32F, k);
        }
        p[CRESTS] = 0.55F * k;
        p[CLOAK_OPEN] += 0.25F * k;
        p[GLOW] = 0.55F + 0.45F * k;
        p[LOOK] = 1F;
    }

    private static void hunt(float[] p, float t) {
        float breath = sin(t * 0.05F);
        p[DROP] = breath * 0.4F;
        p[LEAN] = 0.3F;
        p[CHEST_X] = 0.12F;
        p[NECK_X] = 0.22F;
        p[HEAD_X] = -0.42F;
        float gr = sin(t * 0.06F), gl = sin(t * 0.06F + 2.4F);
        arm(p, RA_X, -0.75F + gr * 0.12F, 0.12F, 0.3F, -0.5F, -0.1F, 0.6F,
            0.3F + 0.45F * Math.max(0F, gr), 0.25F);
        arm(p, LA_X, -0.55F + gl * 0.12F, 0.1F, 0.32F, -0.6F, -0.1F, 0.6F,
            0.3F + 0.45F * Math.max(0F, gl), 0.25F);
        leg(p, RL_X, 0.35F + sin(t * 0.04F) * 0.06F, 0.03F, 0.05F, 0.55F, 0.85F);
        leg(p, LL_X, 0.18F + sin(t * 0.04F + 2F) * 0.06F, -0.02F, 0.05F, 0.4F, 0.8F);
        p[CLOAK_OPEN] = 0.35F;
        p[CRESTS] = 0.3F;
        p[LOOK] = 1F;
        p[GLOW] = 0.85F;
    }

    private static void emerge(float[] p, float trans, float t) {
        drift(p, t);
        // Fully folded until trans 10, released by trans 28. At trans 25 the input is 0.833,
        // smooth gives 0.926, and fold is about 0.074.
        float fold = 1F - smooth((trans - 10F) / 18F);
        set(p, LEAN, 0.45F, fold);
        set(p, WAIST_X, 0.55F, fold);
        set(p, CHEST_X, 0.3F, fold);
        set(p, NECK_X, 0.35F, fold);
        set(p, HEAD_X, 0.6F, fold);
        for (int o : new int[]{RA_X, LA_X}) {
            set(p, o + X, -1.2F, fold);
            set(p, o + Y, 0.95F, fold);
            set(p, o + Z, 0F, fold);
            set(p, o + ELBOW, -1.6F, fold);
            set(p, o + CURL, 0.9F, fold);
        }
        for (int o : new int[]{RL_X, LL_X}) {
            set(p, o + X, -1.45F, fold);
            set(p, o + KNEE, 2.2F, fold);
        }
        set(p, CLOAK_OPEN, -0.35F, fold);
        set(p, GLOW, 0.1F, fold);

        // outBack overshoots before it settles. At trans 25 the input is 0.5, giving 1.088, so the
        // arms briefly pass their open targets. The second factor fades the open pose between
        // trans 40 and 66, leaving drift once fold is also gone.
        float open = outBack(clamp((trans - 18F) / 14F)) * (1F - smooth((trans - 40F) / 26F));
        for (int o : new int[]{RA_X, LA_X}) {
            set(p, o + X, -0.55F, open);
            set(p, o + Y, 0F, open);
            set(p, o + Z, 1.45F, open);
            set(p, o + ELBOW, -0.15F, open);
            set(p, o + WRIST, -0.3F, open);
            set(p, o + CURL, 0F, open);
            set(p, o + SPREAD, 0.6F, open);
        }
        set(p, HEAD_X, -0.5F, open);
        set(p, CHEST_X, -0.22F, open);
        set(p, LEAN, -0.12F, open);
        set(p, CLOAK_OPEN, 1F, open);
        set(p, CLOAK_LIFT, 0.6F, open);
        set(p, CRESTS, 1F, open);
        set(p, GLOW, 1F, open);
        p[LOOK] = smooth((trans - 45F) / 20F);
    }

    private static void depart(float[] p, float trans, float t) {
        drift(p, t);
        float k = smooth(trans / 30F);
        set(p, LEAN, 0.22F, k);
        set(p, WAIST_X, 0.2F, k);
        set(p, HEAD_X, 0.5F, k);
        set(p, NECK_X, 0.3F, k);
        for (int o : new int[]{RA_X, LA_X}) {
            set(p, o + X, -1.0F, k);
            set(p, o + Y, 0.85F, k);
            set(p, o + Z, 0.05F, k);
            set(p, o + ELBOW, -1.7F, k);
            set(p, o + CURL, 0.8F, k);
        }
        for (int o : new int[]{RL_X, LL_X}) {
            set(p, o + X, -0.7F, k);
            set(p, o + KNEE, 1.4F, k);
        }
        set(p, CLOAK_OPEN, -0.4F, k);
        set(p, CRESTS, -0.25F, k);
        set(p, GLOW, 0.2F, k);
        // LOOK reaches 0 together with the rest of the curl at trans 30.
        p[LOOK] = 1F - k;
    }

    private static void dying(float[] p, float trans, float t) {
        // No base pose here, so every pose channel is written outright. jolt climbs from 0 to 1
        // (with overshoot) over the first 5 of trans, then fades between 12 and 42.
        float jolt = outBack(clamp(trans / 5F)) * (1F - smooth((trans - 12F) / 30F));
        // slump reaches 0.5 at trans 90 and 1 at trans 180, when DROP bottoms out at -2.
        float slump = smooth(trans / 180F);
        // The tremor amplitude grows from 0.02 to 0.08 as slump completes, and the jolt adds a
        // second sine while it lasts.
        float quiver = sin(t * 3.1F) * (0.02F + 0.06F * slump) + jolt * sin(t * 2.3F) * 0.12F;
        p[HEAD_X] = -0.4F * jolt - 0.75F * slump + quiver;
        p[HEAD_Z] = quiver * 1.5F;
        p[NECK_X] = -0.25F * slump;
        p[CHEST_X] = -0.3F * slump - 0.2F * jolt + quiver * 0.5F;
        p[LEAN] = -0.1F * slump;
        p[DROP] = -2F * slump;
        for (int o : new int[]{RA_X, LA_X}) {
            p[o + X] = -0.9F * jolt - 0.35F * slump + quiver;
            p[o + Z] = 0.7F * jolt + 1.4F * slump + quiver;
            p[o + ELBOW] = -0.6F * jolt - 0.1F * slump;
            p[o + WRIST] = -0.4F * slump;
            p[o + CURL] = 0.9F * jolt + 0.25F * slump + Math.abs(quiver) * 2F;
            p[o + SPREAD] = 0.6F * slump;
        }
        for (int o : new int[]{RL_X, LL_X}) {
            p[o + X] = -0.5F * jolt + 0.05F * slump + quiver * 0.5F;
            p[o + KNEE] = 0.9F * jolt + 0.08F * slump;
            p[o + FOOT] = 0.9F;
        }
        p[CLOAK_OPEN] = 0.4F * jolt + 1F * slump;
        p[CLOAK_LIFT] = 0.75F * slump;
        p[CRESTS] = 0.6F * jolt + 1.2F * slump;
        p[GLOW] = 1F;
    }

    private static void unmake(float[] p, float trans, float dur, float t, float throwPhase) {
        hunt(p, t);
        // Phases as fractions of dur. With dur 40, gather completes at 22, fling runs from 23.2 to
        // 26.2, and forge from 32.8 to 35.3.
        float gather = smooth(trans / (dur * 0.55F));
        float fling = outBack(clamp((trans - dur * 0.58F) / 3F));
        float forge = smooth((trans - dur * 0.82F) / 2.5F);
        // The shake is zero before gather starts and dies out as fling reaches 1.
        float shake = sin(t * 2.9F) * 0.04F * gather * (1F - fling);
        arm(p, RA_X, gather, 0.55F + shake, -0.1F, 0.65F, -1.25F, -0.4F, 0.4F, 0F, 0.6F);
        set(p, CHEST_Y, 0.45F, gather);
        set(p, LEAN, 0.15F, gather);
        set(p, HEAD_X, -0.3F, gather);
        // This blend starts from the gathered arm, not from hunt, so at fling 0 the gathered pose
        // stays untouched.
        arm(p, RA_X, fling, -1.45F + throwPhase, 0.18F, 0.05F, -0.04F, -0.45F, 0.6F, 0F, 0.65F);
        set(p, CHEST_Y, -0.4F, fling);
        set(p, LEAN, 0.42F, fling);
        set(p, HEAD_X, -0.55F + throwPhase * 0.5F, fling);
        // The left arm keeps hunt's pose until fling begins.
        arm(p, LA_X, fling, 0.45F, 0F, 0.45F, -0.3F, 0F, 0.3F, 0.3F, 0.4F);
        set(p, R_CURL, 1.35F, forge);
        set(p, R_SPREAD, 0F, forge);
        p[CLOAK_OPEN] += 0.3F * fling;
        p[GLOW] = 0.85F + 0.15F * gather;
    }

    private static void singularity(float[] p, float trans, float dur, float t, float throwPhase) {
        drift(p, t);
        float cradle = smooth(trans / 12F);
        // Load runs from trans 12 to dur - 8, and the blast eases over 4 from dur - 6. With dur
        // 60, load spans 12 to 52 and blast 54 to 58.
        float load = smooth((trans - 12F) / (dur - 20F));
        float blast = outBack(clamp((trans - dur + 6F) / 4F));
        float shake = sin(t * 3.3F) * 0.035F * load * (1F - blast);
        // sign 1 picks the right arm and -1 the left, and the shake is mirrored so the arms
        // tremble in opposite directions.
        for (int sign : new int[]{1, -1}) {
            int o = sign > 0 ? RA_X : LA_X;
            float s = sign > 0 ? shake : -shake;
            // The three weighted calls stack in order, so each phase blends from the one before
            // and the last nonzero weight dominates.
            arm(p, o, cradle, -1.2F + s, 0.62F, 0F, -0.95F, 0.1F, 0.1F, 0.6F, 0.05F);
            arm(p, o, load, -1.1F + s, 0.15F, 0.32F, -0.75F, 0.25F, 0.1F, 0.35F, 0.35F);
            arm(p, o, blast, -1.5F + throwPhase, 0.25F, 0.05F, -0.05F, -0.6F, 0.75F, 0F, 0.5F);
        }
        set(p, LEAN, -0.1F, cradle);
        set(p, CHEST_X, -0.08F, cradle);
        set(p, HEAD_X, 0.35F, cradle);
        set(p, LEAN, 0.2F, blast);
        set(p, HEAD_X, -0.1F + throwPhase * 0.5F, blast);
        for (int o : new int[]{RL_X, LL_X}) {
            set(p, o + X, -0.35F, load);
            set(p, o + KNEE, 0.8F, load);
        }
        p[CLOAK_OPEN] = 0.15F + 0.45F * load;
        p[CLOAK_LIFT] = 0.35F * load;
        p[CRESTS] = 0.65F * load;
        p[GLOW] = 0.7F + 0.3F * load;
        // LOOK dims to 0.4 once cradled and returns toward 1 as blast rises.
        p[LOOK] = 1F - 0.6F * cradle * (1F - blast);
    }

    private static void lances(float[] p, float trans, float dur, float t, float throwPhase) {
        hunt(p, t);
        float claim = smooth(trans / (dur * 0.45F));
        // With dur 40, claim completes at 18 and hurl runs from 24.8 to 28.8, overshooting on the
        // way.
        float hurl = outBack(clamp((trans - dur * 0.62F) / 4F));
        arm(p, RA_X, claim, -2.75F, 0.05F, 0.35F, -0.25F, -0.35F, 0.2F, 0.05F, 0.6F);
        arm(p, LA_X, claim, -0.25F, 0F, 0.75F, -0.3F, -0.3F, 0.3F, 0.1F, 0.45F);
        set(p, CHEST_X, -0.12F, claim);
        set(p, LEAN, 0.05F, claim);
        set(p, HEAD_X, -0.35F, claim);
        set(p, CHEST_Y, 0.2F, claim);
        arm(p, RA_X, hurl, -1.4F + throwPhase, 0.1F, 0.08F, -0.05F, -0.45F, 0.5F, 0F, 0.6F);
        set(p, LEAN, 0.28F, hurl);
        set(p, HEAD_X, -0.4F + throwPhase * 0.5F, hurl);
        set(p, CHEST_Y, -0.35F, hurl);
        p[CRESTS] = 0.3F + 0.4F * claim;
        // The max hands the extra opening from claim to hurl. With claim 1 and hurl 0.5 both terms
        // are 0.5, giving 0.5.
        p[CLOAK_OPEN] = 0.35F + 0.3F * Math.max(claim * (1F - hurl), hurl);
        p[GLOW] = 0.85F + 0.15F * claim;
    }

    private static void starfall(float[] p, float trans, float dur, float t) {
        drift(p, t);
        // raise completes at 0.62 dur, and cry runs from 0.72 dur to 0.94 dur.
        float raise = smooth(trans / (dur * 0.62F));
        float cry = smooth((trans - dur * 0.72F) / (dur * 0.22F));
        for (int o : new int[]{RA_X, LA_X}) {
            arm(p, o, raise, -2.55F, 0F, 0.6F, -0.18F, -0.4F, 0.3F, 0.05F, 0.6F);
            arm(p, o, cry, -0.75F, 0F, 1.2F, -0.12F, -0.35F, 0.3F, 0.05F, 0.65F);
        }
        set(p, HEAD_X, -0.6F, raise);
        set(p, NECK_X, -0.15F, raise);
        set(p, CHEST_X, -0.25F, raise);
        set(p, LEAN, -0.1F, raise);
        // Subtracting keeps drift's breathing on top of the descent.
        p[DROP] -= 2F * raise;
        for (int o : new int[]{RL_X, LL_X}) {
            set(p, o + X, 0.05F, raise);
            set(p, o + KNEE, 0.1F, raise);
            set(p, o + FOOT, 0.85F, raise);
        }
        set(p, HEAD_X, 0.15F, cry);
        set(p, CHEST_X, 0.05F, cry);
        set(p, LEAN, 0.12F, cry);
        p[CLOAK_OPEN] = 0.15F + 0.85F * raise;
        p[CLOAK_LIFT] = 0.55F * raise * (1F - 0.5F * cry);
        p[CRESTS] = 1F * raise;
        p[GLOW] = 0.7F + 0.3F * raise;
        // LOOK is 0 while fully raised and comes back to 1 as cry completes.
        p[LOOK] = 1F - raise * (1F - cry);
    }

    private static void shatter(float[] p, float trans, float dur, float t) {
        drift(p, t);
        float swell = smooth(trans / (dur * 0.47F));
        // rend reaches 1 within 3 of trans from 0.57 dur, starting fast: at half its span outCubic
        // gives 0.875.
        float rend = outCubic(clamp((trans - dur * 0.57F) / 3F));
        float shake = sin(t * 3.1F) * 0.03F * swell * (1F - rend);
        for (int o : new int[]{RA_X, LA_X}) {
            arm(p, o, swell, -2.85F + shake, 0.38F, 0.05F, -0.55F, 0.2F, 0F, 1.35F, 0F);
            arm(p, o, rend, -0.5F, 0.3F, 0.08F, -0.1F, 0.3F, 0F, 1.35F, 0F);
        }
        set(p, LEAN, -0.15F, swell);
        set(p, HEAD_X, -0.25F, swell);
        set(p, CHEST_X, -0.1F, swell);
        p[DROP] -= 3F * swell;
        leg(p, RL_X, swell, -0.75F, 0F, 0.05F, 1.25F, 0.7F);
        leg(p, LL_X, swell, -0.45F, 0F, 0.05F, 1.05F, 0.7F);
        set(p, LEAN, 0.45F, rend);
        set(p, WAIST_X, 0.25F, rend);
        set(p, CHEST_X, 0.2F, rend);
        set(p, HEAD_X, 0.15F, rend);
        // After both phases complete, DROP sits at drift's breath plus 2 (minus 3, then plus 5).
        p[DROP] += 5F * rend;
        leg(p, RL_X, rend, -0.35F, 0F, 0.08F, 0.9F, 0.7F);
        leg(p, LL_X, rend, 0.25F, 0F, 0.08F, 0.7F, 0.75F);
        // The lift follows rend and then fades over 8 of trans starting at 0.75 dur.
        p[CLOAK_LIFT] = 0.85F * rend * (1F - smooth((trans - dur * 0.75F) / 8F));
        p[CLOAK_OPEN] = 0.2F + 0.5F * Math.max(swell, rend);
        p[CRESTS] = 0.4F + 0.4F * swell;
        p[GLOW] = 0.8F + 0.2F * Math.max(swell, rend);
    }

    /**
     * Writes all eight channels of one arm block directly, replacing earlier values.
     */
    private static void arm(float[] p, int o, float x, float y, float z, float elbow,
                            float wrist, float twist, float curl, float spread) {
        p[o + X] = x; p[o + Y] = y; p[o + Z] = z;
        p[o + ELBOW] = elbow; p[o + WRIST] = wrist; p[o + TWIST_] = twist;
        p[o + CURL] = curl; p[o + SPREAD] = spread;
    }

    /**
     * Weighted form blends each channel toward its target by f. The guard leaves the block
     * untouched at zero weight and keeps a negative weight from pushing channels away from the
     * targets.
     */
    private static void arm(float[] p, int o, float f, float x, float y, float z, float elbow,
                            float wrist, float twist, float curl, float spread) {
        if (f <= 0F) return;
        set(p, o + X, x, f); set(p, o + Y, y, f); set(p, o + Z, z, f);
        set(p, o + ELBOW, elbow, f); set(p, o + WRIST, wrist, f); set(p, o + TWIST_, twist, f);
        set(p, o + CURL, curl, f); set(p, o + SPREAD, spread, f);
    }

    /**
     * Writes the five leg channels directly, replacing earlier values.
     */
    private static void leg(float[] p, int o, float x, float y, float z, float knee, float foot) {
        p[o + X] = x; p[o + Y] = y; p[o + Z] = z;
        p[o + KNEE] = knee; p[o + FOOT] = foot;
    }

    /**
     * Weighted leg blend, with the same zero or negative weight guard as the weighted arm form.
     */
    private static void leg(float[] p, int o, float f, float x, float y, float z, float knee, float foot) {
        if (f <= 0F) return;
        set(p, o + X, x, f); set(p, o + Y, y, f); set(p, o + Z, z, f);
        set(p, o + KNEE, knee, f); set(p, o + FOOT, foot, f);
    }

    /**
     * Linear blend, where f 0 keeps the value and f 1 replaces it. An f above 1 from outBack goes
     * past the target: from 0 toward 1 with f 1.08 gives 1.08.
     */
    private static void set(float[] p, int i, float value, float f) {
        p[i] += (value - p[i]) * f;
    }

    private static float sin(float x) {
        return (float) Math.sin(x);
    }

    static float clamp(float x) {
        // Keeps every easing input inside 0 to 1, so times before or after a phase pin the curve
        // at its ends.
        return x < 0F ? 0F : (x > 1F ? 1F : x);
    }

    /**
     * Smoothstep with zero slope at both ends, so smooth(0.5) = 0.5 and smooth(0.25) = 0.156.
     */
    static float smooth(float x) {
        x = clamp(x);
        return x * x * (3F - 2F * x);
    }

    /**
     * Fast start, slow finish, so outCubic(0.5) = 0.875.
     */
    static float outCubic(float x) {
        x = 1F - clamp(x);
        return 1F - x * x * x;
    }

    /**
     * Returns 0 at input 0 and 1 at input 1, rising above 1 in between. At 0.7 it gives 1.08,
     * which set turns into an overshoot past the target.
     */
    static float outBack(float x) {
        x = clamp(x) - 1F;
        return 1F + 2.70158F * x * x * x + 1.70158F * x * x;
    }
}
