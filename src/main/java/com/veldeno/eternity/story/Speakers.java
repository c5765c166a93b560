/*
 * Byte ids for who speaks a story line, passed with each line such as `MsgStory.line` and
 * `Talk.line`. DIRECTION marks narration rather than a character.
 */
package com.veldeno.eternity.story;

/**
 * Ids of who a story line is spoken by.
 */
public final class Speakers {

    /**
     * Values run 0 to 19 with no gaps; the ids are compared as numbers, so changing one changes
     * which speaker a line shows.
     */
    public static final byte GRANDMASTER = 0;
    public static final byte WARLOCK = 1;
    public static final byte DIRECTION = 2;
    public static final byte STRANGER = 3;
    public static final byte RAGNA = 4;
    public static final byte HRAFN = 5;
    public static final byte DEATH = 6;
    public static final byte STONE = 7;
    public static final byte CHAMPION = 8;
    public static final byte PARTY = 9;
    public static final byte IN_BETWEENER = 10;
    public static final byte GARDENER = 11;
    public static final byte MOTHER = 12;
    public static final byte RECORD = 13;
    public static final byte MAGUS = 14;
    public static final byte CHAOS = 15;
    public static final byte ORDER = 16;
    public static final byte EINHERJAR = 17;
    public static final byte TRIBUNAL = 18;
    public static final byte ODIN = 19;

    private Speakers() {
    }
}
