package com.veldeno.eternity.entity;

/**
 * Timeline of the skin tearing: when each piece opens, which parts it takes, which are flung and where they start.
 */
public final class SkinTear {
    public static final int TICKS = 170;

    /** Tick at which each piece opens. */
    public static final int[] AT = {56, 70, 96, 116, 134, 144};

    /** The parts each piece removes, in the order of AT. */
    public static final String[][] PIECES = {
            {"foreL", "handL", "fingersL", "thumbL", "flapL"},
            {"foreR", "handR", "fingersR", "thumbR", "flapR"},
            {"head", "lid", "mouth", "braid0", "braid1", "braid2", "eye", "jaw"},
            {"chest", "abdomen", "upperR", "upperL", "gut"},
            {"pelvis", "thighR", "thighL"},
            {"shinR", "shinL", "footR", "footL"}};

    /** The parts thrown off with each piece. */
    public static final String[][] FLUNG = {
            {"foreL", "handL"}, {"foreR", "handR"}, {"head", "braid0"},
            {"chest", "upperR", "upperL", "abdomen"}, {"pelvis", "thighR", "thighL"},
            {"shinR", "shinL", "footR", "footL"}};

    /** Six starting values for each flung part, in the order of FLUNG. */
    public static final double[][][] FROM = {
            {{0.12, 1.02, 0.32, 0.22, 0.20, 0.06}, {0.12, 0.85, 0.36, 0.24, 0.18, 0.08}},
            {{-0.12, 1.02, 0.32, -0.24, 0.22, 0.04}, {-0.12, 0.85, 0.36, -0.26, 0.20, 0.06}},
            {{0.0, 1.54, 0.18, 0.02, 0.18, 0.24}, {0.0, 1.50, -0.18, -0.03, 0.12, 0.10}},
            {{0.0, 1.16, 0.08, 0.0, 0.10, 0.14}, {-0.3, 1.45, 0.0, -0.2, 0.16, 0.02},
                    {0.3, 1.45, 0.0, 0.2, 0.16, 0.02}, {0.0, 0.88, 0.06, 0.03, 0.04, 0.10}},
            {{0.0, 0.77, 0.0, 0.0, 0.0, 0.02}, {-0.11, 0.77, 0.0, -0.03, 0.0, 0.03},
                    {0.11, 0.77, 0.0, 0.03, 0.0, 0.03}},
            {{-0.11, 0.38, 0.0, -0.06, 0.02, 0.04}, {0.11, 0.38, 0.0, 0.06, 0.02, 0.04},
                    {-0.11, 0.05, 0.05, -0.08, 0.04, 0.05}, {0.11, 0.05, 0.05, 0.08, 0.04, 0.05}}};

    /** dressed() rises from 0 to 1 over CLOTHING ticks, starting at tick CLOTHED. */
    public static final int CLOTHED = 136;
    /**
     * With CLOTHED at 136, dressed() is 0.5 at tick 151 and reaches 1 at tick 166.
     */
    public static final int CLOTHING = 30;

    private SkinTear() {}

    /** Which piece opens on this tick, -1 otherwise. */
    public static int pieceAt(int t) {
        for (int i = 0; i < AT.length; i++) if (AT[i] == t) return i;
        return -1;
    }

    /** True once a piece holding this part has opened. */
    public static boolean gone(String part, float t) {
        // A part that no piece lists is never gone.
        for (int i = 0; i < AT.length; i++) {
            if (t >= AT[i]) for (String p : PIECES[i]) if (p.equals(part)) return true;
        }
        return false;
    }

    /** The body part a hair, trim or skirt part goes with: braid strands with the head, beads with the chest. */
    public static String under(String part) {
        if (part.startsWith("braid") || part.startsWith("lock") || part.equals("brow") || part.equals("nose")) return "head";
        if (part.equals("beads") || part.startsWith("wing") || part.equals("collar")) return "chest";
        if (part.startsWith("skirt")) return "thighR";
        return part;
    }

    /** True for cloth parts. */
    public static boolean cloth(String part) {
        return part.startsWith("hood") || part.equals("brim") || part.startsWith("cape")
                || part.startsWith("drape") || part.startsWith("skirt") || part.equals("sash");
    }

    /** Smooth step from 0 to 1 across the clothing window. */
    public static float dressed(float t) {
        float k = clamp((t - CLOTHED) / CLOTHING);
        return k * k * (3 - 2 * k);
    }

    /** Smooth step from 0 to 0.5 between ticks 8 and 92. */
    public static float split(float t) {
        // At tick 50, k is 0.5 and the result is 0.25.
        float k = clamp((t - 8) / 84);
        return k * k * (3 - 2 * k) * 0.5f;
    }

    /** Smooth step from 0.85 to 0.93 between ticks 134 and 164. */
    public static float inner(float t) {
        // Halfway, at tick 149, the result is 0.89.
        float k = clamp((t - 134) / 30);
        return 0.85f + (0.93f - 0.85f) * k * k * (3 - 2 * k);
    }

    private static float clamp(float x) {
        return x < 0 ? 0 : x > 1 ? 1 : x;
    }
}
