/*
 * Text and indices for nine rune stones: five keepers in oath order, three raised for the taken,
 * and one worn stone. Text lookups take a stone index; `carved` and `whose` fall back to the worn
 * stone for any index out of range.
 */
package com.veldeno.eternity.story;

/**
 * The rune stones: the five keepers of the oath, three raised for the taken,
 * and a worn one.
 */
public final class Stones {

    /**
     * Keeper indices 0 to 4 double as their line in `OATH` and their slot in `NAMES` and `FULL`.
     */
    public static final int ULF = 0;
    public static final int ASGERD = 1;
    public static final int BJORN = 2;
    public static final int SIGRID = 3;
    public static final int EIRIK = 4;

    public static final int RAGNA = 5;
    public static final int LEIF = 6;
    public static final int GUNNHILD = 7;

    public static final int WORN = 8;

    /**
     * Count of keepers; matches the length of `NAMES`, `FULL` and `OATH`.
     */
    public static final int KEEPERS = 5;

    private static final String[] NAMES = {"Ulf", "Asgerd", "Bjorn", "Sigrid", "Eirik"};
    private static final String[] FULL = {
            "Ulf", "Asgerd Ulfsdottir", "Bjorn Asgerdsson", "Sigrid Bjornsdottir", "Eirik Sigridsson"};

    /** The oath, one line per keeper. */
    public static final String[] OATH = {
            "What the One-Eyed gave into our hands, we keep.",
            "Under the earth, under the stone, out of the light.",
            "We do not open it. We do not sell it. We do not ask what it is.",
            "Until the One-Eyed comes himself and asks for it back.",
            "And whoever of us breaks it, our dead will take.",
    };

    /**
     * Built from `OATH`, which is declared above and so is already set when this initialiser runs.
     * Entries follow the stone indices 0 to 8.
     */
    private static final String[] CARVED = {
        "ULF, WHO SWORE IT. He spoke: \"" + OATH[0] + "\"",
        "ASGERD ULFSDOTTIR, WHO KEPT IT. She spoke: \"" + OATH[1] + "\"",
        "BJORN ASGERDSSON, WHO KEPT IT. He spoke: \"" + OATH[2] + "\"",
        "SIGRID BJORNSDOTTIR, WHO KEPT IT. She spoke: \"" + OATH[3] + "\"",
        "EIRIK SIGRIDSSON, WHO KEPT IT. The sea has him. He spoke: \"" + OATH[4] + "\"",
        "Hrafn raised this stone for Ragna, his sister. She was taken from the washing line.",
        "Thora raised this stone for Leif, her son. He was taken from his boat.",
        "Raised for Gunnhild. She sickened in a day.",
        "The carving has worn too far to read.",
    };

    private static final String[] WHOSE = {
        "Ulf's stone", "Asgerd Ulfsdottir's stone", "Bjorn Asgerdsson's stone",
        "Sigrid Bjornsdottir's stone", "Eirik Sigridsson's stone",
        "Ragna's stone", "Leif's stone", "Gunnhild's stone", "A worn stone",
    };

    private Stones() {
    }

    /**
     * Example: `carved(-1)` and `carved(9)` both give the worn stone's text.
     */
    public static String carved(final int stone) {
        return CARVED[valid(stone)];
    }

    public static String whose(final int stone) {
        return WHOSE[valid(stone)];
    }

    /**
     * True for 0 to 4 only.
     */
    public static boolean isKeeper(final int stone) {
        return stone >= ULF && stone <= EIRIK;
    }

    /** Stones raised for the taken: Ragna, Leif, Gunnhild. */
    public static boolean fresh(final int stone) {
        return stone == RAGNA || stone == LEIF || stone == GUNNHILD;
    }

    /** A keeper's full name followed by their line of the oath. */
    public static String asAnswer(final int keeper) {
        // Takes a keeper index 0 to 4 only, without the fallback used by `carved`. For instance, 2
        // gives Bjorn Asgerdsson's name with the third oath line.
        return FULL[keeper] + "'s: \"" + OATH[keeper] + "\"";
    }

    public static String fullName(final int keeper) {
        return FULL[keeper];
    }

    /**
     * Short first name; same 0 to 4 range as `fullName`.
     */
    public static String name(final int keeper) {
        return NAMES[keeper];
    }

    private static int valid(final int stone) {
        // Any index outside 0 to 8 maps to WORN.
        return stone >= 0 && stone < CARVED.length ? stone : WORN;
    }
}
