/*
 * Lists the snap modes in cycling order and maps names back to modes; next wraps round the
 * declared order and reads the static snapCreative flag to decide whether CREATIVE is in the
 * cycle.
 */
package com.veldeno.eternity.lib.infinity.snap;

import java.util.Locale;

/**
 * What a snap does. The first four are the Infinity mod's own modes, run by its SnapManager;
 * the others are handled by the add-on registered in {@link SnapHooks}.
 */
public enum SnapResult {

    KILLHALF, KILLEVIL, PLAYERS, DESTROYSTONES, BRINGBACK, RECREATE, CREATIVE;

    /** The mode after this one, round the list; CREATIVE is skipped unless it is allowed. */
    public SnapResult next() {
        SnapResult[] all = values();
        SnapResult next = all[(ordinal() + 1) % all.length];
        // E.g. from RECREATE, (5 + 1) % 7 = 6 gives CREATIVE; with the flag off next() runs again
        // and (6 + 1) % 7 = 0 gives KILLHALF.
        return next == CREATIVE && !SnapConfig.snapCreative ? next.next() : next;
    }

    /** The mode of a name written by {@link #toString()}; an unknown name gives KILLHALF. */
    public static SnapResult fromString(String name) {
        try {
            // Upper-casing makes the match ignore case, so "killhalf" and "KillHalf" both give
            // KILLHALF.
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return KILLHALF;
        }
    }

    /** Settings of the snap. */
    public static final class SnapConfig {

        /** Whether the snap may turn its holder's world to creative; off unless something allows it. */
        public static boolean snapCreative = false;

        private SnapConfig() {
        }
    }
}
