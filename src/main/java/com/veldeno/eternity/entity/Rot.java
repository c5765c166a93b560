package com.veldeno.eternity.entity;

/**
 * Timing of rot twitches, shared by everything that shows or reacts to them.
 */
public final class Rot {
    public static final int MAX = 7;

    /** The rot level from which twitches begin. */
    public static final int TWITCHES = 5;

    private Rot() {}

    /** Ticks between twitches, shorter at higher rot. */
    public static int period(int rot) {
        // Below level 6 the period is 113; twitches only happen from TWITCHES upward.
        return rot >= 7 ? 47 : rot == 6 ? 71 : 113;
    }

    /** Twitch strength in [0, 1]: rises over one tick, holds for two, then fades over four. */
    public static float twitch(float age, int seed, int rot) {
        if (rot < TWITCHES) return 0;
        // seed * 13 shifts each figure's phase so figures do not twitch in step. With period 113,
        // seed 0 and age 115, k is 2 and the strength is 1.
        float k = (age + seed * 13) % period(rot);
        if (k > 7) return 0;
        return k < 1 ? k : k < 3 ? 1 : 1 - (k - 3) / 4;
    }

    /** Which of two, or at full rot three, choices the current twitch uses; the same for any observer. */
    public static int which(float age, int seed, int rot) {
        // n counts whole periods elapsed, so the choice stays fixed for one twitch and changes
        // between twitches.
        int n = (int) ((age + seed * 13) / period(rot));
        return Math.floorMod(n * 7 + seed, rot >= 7 ? 3 : 2);
    }

    /** True on the tick a twitch begins. */
    public static boolean snaps(int age, int seed, int rot) {
        // Fires where twitch() starts its rise, at phase 0.
        return rot >= TWITCHES && Math.floorMod(age + seed * 13, period(rot)) == 0;
    }
}
