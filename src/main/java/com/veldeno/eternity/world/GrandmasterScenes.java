/*
 * Defines the rules scene as a fixed array of beats, each pairing a line of text with a gesture.
 * Beat times are written on a base clock and scaled by PACE when each beat is constructed, so the
 * stored ticks and RULES_LENGTH are already scaled.
 */
package com.veldeno.eternity.world;

import com.veldeno.eternity.entity.EntityGrandmaster;

/**
 * The Grandmaster's scripted rules scene: timed lines with their gestures.
 */
public final class GrandmasterScenes {

    /**
     * Speaker ids stored as bytes; nothing in this class uses them.
     */
    public static final byte GRANDMASTER = 0, WARLOCK = 1, DIRECTION = 2;

    /** Factor by which every beat time of the script is stretched. */
    public static final float PACE = 1.7f;

    /** Scales a tick of the script's base clock by {@link #PACE}. */
    public static int at(int base) {
        // Rounds after scaling; for example, 95 becomes 161.5, which rounds to 162.
        return Math.round(base * PACE);
    }

    public static final class Beat {
        public final int tick;
        public final String line;
        public final EntityGrandmaster.State gesture;
        /** -1 for none. */
        public final int hold;

        Beat(int tick, String line, EntityGrandmaster.State gesture, int hold) {
            // Only the tick is scaled; hold is kept exactly as given.
            this.tick = GrandmasterScenes.at(tick);
            this.line = line;
            this.gesture = gesture;
            this.hold = hold;
        }
    }

    /**
     * Beats are listed in ascending time order; the last one falls at 790*1.7=1343, inside the
     * scene length of 1479.
     */
    public static final Beat[] RULES = {
            new Beat(0, "Hnefatafl. The king's table. The Norse played it on bone for a thousand years.",
                    EntityGrandmaster.State.SHUFFLE, -1),
            new Beat(95, "They learned it from me, and they got it wrong. These are the right rules.",
                    EntityGrandmaster.State.LAUGH, -1),
            new Beat(180, "You have the king and his four.", EntityGrandmaster.State.POINT, -1),
            new Beat(225, "He has my eight.", EntityGrandmaster.State.PRESENT, -1),
            new Beat(270, "Straight lines, as far as you like. Nothing jumped.",
                    EntityGrandmaster.State.CONDUCT, 80),
            new Beat(370, "Close a piece between two of yours and it's gone.",
                    EntityGrandmaster.State.CONDUCT, 70),
            new Beat(450, "The corners, the empty throne and the stone count against everyone.",
                    EntityGrandmaster.State.THINK, 70),
            new Beat(530, "Throne and corners are the king's. Get him to a corner and you win.",
                    EntityGrandmaster.State.CONDUCT, 90),
            new Beat(630, "Lose him and I keep the pot.", EntityGrandmaster.State.POINT, -1),
            new Beat(690, "The stone moves after every move. You'll always see where it's going next. "
                    + "Nothing goes through it.", EntityGrandmaster.State.SHUFFLE, -1),
            new Beat(790, "It's all in there, if you forget. Raiders first.",
                    EntityGrandmaster.State.BOW, -1),
    };

    /** Length of the whole rules scene. */
    public static final int RULES_LENGTH = at(870);

    public static final int PREROLL = 14;

    /**
     * Holds only constants and the static helper, so it is never instantiated.
     */
    private GrandmasterScenes() {
    }
}
