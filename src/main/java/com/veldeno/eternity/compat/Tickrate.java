package com.veldeno.eternity.compat;

import com.veldeno.eternity.lib.tickrate.TickrateAPI;

/**
 * The one route from the mod to the tick-rate controller.
 * Clamping and change detection live here, so no call site repeats them.
 */
public final class Tickrate {

    /** The game's natural rate; {@link #restore()} puts it back here. */
    public static final float NORMAL = 20f;

    /**
     * A value of -1 makes the next set() apply whatever rate it is given.
     */
    private static float current = NORMAL;

    private Tickrate() {
    }

    /** Change the tick rate, clamped to a sane range and only when it actually moved. */
    public static void set(float value) {
        // For example, 200 becomes 100 and 0 becomes 0.5.
        float clamped = Math.max(0.5f, Math.min(100f, value));

        // Moves under 0.05 are skipped; for example, 20.03 after 20 is not sent.
        if (Math.abs(clamped - current) < 0.05f) return;

        current = clamped;
        TickrateAPI.changeTickrate(clamped, false);
    }

    /** Return the game to its natural rate. */
    public static void restore() {
        current = -1f; //force the change through
        set(NORMAL);
    }

    /** The rate most recently applied. */
    public static float current() {
        return current;
    }

    /**
     * Apply the current rate again, or the natural rate if none is set.
     */
    public static void resend() {
        float value = current;
        current = -1f;
        set(value < 0f ? NORMAL : value);
    }
}
