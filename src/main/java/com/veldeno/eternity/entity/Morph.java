package com.veldeno.eternity.entity;

/**
 * The metamorphosis's clock. The 90-tick transfiguration is a reveal of five fronts,
 * each climbing one region of the body in turn — arm-right, arm-left, trunk, legs, head.
 */
public final class Morph {

    /**
     * The last front starts at 58 and ends at 58 + 28 = 86, inside these 90 ticks. Starts lie
     * 10–16 apart and each climb spans 28, so fronts overlap.
     */
    public static final int TICKS = 90;

    /** Each front's onset tick (regions revealed in climb order). */
    public static final int[] AT = {4, 14, 28, 42, 58};

    /** Ticks each front takes to climb its region. */
    public static final int SPAN = 28;

    /** Burst end-pose as a fraction of the full scale. */
    public static final float BURST = 0.5f;

    /**
     * These indices address AT, SLOUGH and FROM alike, so all three must list regions in this
     * order.
     */
    public static final int ARM_R = 0;
    public static final int ARM_L = 1;
    public static final int TRUNK = 2;
    public static final int LEGS = 3;
    public static final int HEAD = 4;

    /** The bones each front sloughs, by region. */
    public static final String SLOUGH[][] = {
            {"foreR", "handR"},
            {"foreL", "handL"},
            {"chest"},
            {"thighR", "shinL"},
            {"head"},
    };

    /** Each front's origin in model space, by region. */
    public static final double FROM[][] = {
            {-0.3, 1.0, 0.1},   // arm-right
            { 0.3, 1.0, 0.1},   // arm-left
            {0.0, 1.2, 0.1},    // trunk
            {0.0, 0.5, 0.05},   // legs
            {0.0, 1.6, 0.1},    // head
    };

    private Morph() {}

    /** Which front reveals this bone: head, legs, an arm (by its L/R suffix) or the trunk.
        Head bones are checked first so that their names cannot fall into another list. */
    public static int region(String bone) {
        if (bone.startsWith("head") || bone.equals("lid") || bone.equals("mouth")
                || bone.equals("jaw") || bone.equals("eye")
                || bone.startsWith("braid") || bone.startsWith("lock")
                || bone.equals("brow") || bone.equals("nose")
                || bone.equals("beard") || bone.equals("bun")
                // Headgear:
                || bone.equals("helm") || bone.equals("brim")
                || bone.startsWith("hood") || bone.equals("knot")) return HEAD;
        // Tested before the arm list, so "footL" goes to LEGS.
        if (bone.startsWith("thigh") || bone.startsWith("shin") || bone.startsWith("foot")
                || bone.equals("pelvis")
                || bone.startsWith("skirt") || bone.startsWith("apron")) return LEGS;
        boolean arm = bone.startsWith("upper") || bone.startsWith("fore") || bone.startsWith("hand")
                || bone.startsWith("fingers") || bone.startsWith("thumb")
                || bone.startsWith("flap") || bone.startsWith("sleeve")
                || bone.startsWith("drape");
        // Held tools climb with the arm that holds them.
        if (arm || bone.equals("axe") || bone.equals("trowel")) {
            // Any arm bone not ending in "L" goes right, so "fore" and "foreR" both return ARM_R.
            return bone.endsWith("L") ? ARM_L : ARM_R;
        }
        return TRUNK;  // everything else
    }

    /** Revealed fraction of a region: 0 untouched, 1 taken. */
    public static float u(int region, float t) {
        // For TRUNK at tick 42: (42 - 28) / 28 = 0.5. Before onset it reads 0, and from tick 56 on
        // it reads 1.
        return clamp((t - AT[region]) / SPAN);
    }

    /** The tick at the middle of a region's climb. */
    public static int burstAt(int region) {
        // SPAN * 0.5 rounds to 14, so the bursts fall on ticks 18, 28, 42, 56 and 72.
        return AT[region] + Math.round(SPAN * 0.5f);
    }

    /** The region whose burst lands on this clock tick, or -1. */
    public static int burstingAt(int t) {
        // The burst ticks are all distinct, so at most one region matches any tick.
        for (int r = 0; r < AT.length; r++) if (burstAt(r) == t) return r;
        return -1;
    }

    /** A pulse that rises and falls while the region's revealed fraction runs from 0.36 to 0.66. */
    public static float snap(int region, float t) {
        // A revealed fraction of 0.36 maps to 0, 0.51 to the peak of 1, and 0.66 back to 0.
        float u = clamp((u(region, t) - 0.36f) / 0.30f);
        return (float) Math.sin(u * Math.PI);
    }

    /** The writhing envelope: ramps in over the first 8 ticks and out over the last 14. */
    public static float writhe(float t) {
        // Tick 4 gives 0.5, tick 83 gives 7/14 = 0.5, and the value holds at 1 from tick 8 through
        // tick 76.
        return Math.min(clamp(t / 8.0f), clamp((TICKS - t) / 14.0f));
    }

    private static float clamp(float v) {
        return v < 0.0f ? 0.0f : v > 1.0f ? 1.0f : v;
    }
}
