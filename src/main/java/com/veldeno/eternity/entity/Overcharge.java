package com.veldeno.eternity.entity;

/**
 * Stats that can be overcharged, each with its own scaling per level.
 */
public enum Overcharge {
    BEAM("beam", "Beam", 0xFF5A30, "The ray: harder, further, wider, and Molten Heart's bursts bigger."),
    JETS("jets", "Jets", 0x60C8FF, "Its jets: faster flight. A stone's own flight is never overcharged."),
    FISTS("fists", "Fists", 0xFFB040, "Its punches and its slam land harder."),
    PLATING("plating", "Plating", 0x8AE070, "Charge run through its plate: it takes less from every blow.");

    /** The highest level a stat may reach. */
    public static final int MAX = 9999;

    public static final int BREACH_TICKS = 200;

    public static final float CORE_MAX = 100.0F;
    public static final float SCORCH_AT = 75.0F;

    public static final int SCORCH_GRACE = 100;

    public final String key;
    public final String title;
    public final int color;
    public final String description;

    Overcharge(String key, String title, int color, String description) {
        this.key = key;
        this.title = title;
        this.color = color;
        this.description = description;
    }

    /** Upkeep at a level: twenty per level plus the level squared, capped at Integer.MAX_VALUE. */
    public static int upkeep(int level) {
        // Worked in long so the square cannot overflow. Level 10 costs 200 + 100 = 300, and MAX
        // costs 100,179,981.
        long fe = 20L * level + (long) level * level;
        return (int) Math.min(Integer.MAX_VALUE, fe);
    }

    /** The multiplier at a level. Jets approach four times; plating shrinks the damage taken. */
    public float factor(int level) {
        return switch (this) {
            // Level 30 gives 1 + 3(1 - e^-1), about 2.90. It never quite reaches 4.
            case JETS -> 1.0F + 3.0F * (1.0F - (float) Math.exp(-level / 30.0F));
            // Level 20 gives 0.5, which the readout shows as "50% less damage taken".
            case PLATING -> 1.0F / (1.0F + 0.05F * level);
            // BEAM and FISTS grow linearly: level 10 gives 2.5.
            default -> 1.0F + 0.15F * level;
        };
    }

    /** The stat line for the readout. */
    public String effect(int level) {
        if (level <= 0) return "as built";
        return switch (this) {
            case JETS -> "x" + trim(factor(level)) + " flight speed";
            case BEAM -> "x" + trim(factor(level)) + " damage, x" + trim(beamRange(level)) + " range";
            case FISTS -> "x" + trim(factor(level)) + " punch and slam";
            // Only PLATING reaches this branch. Its factor is the share of damage still taken.
            default -> Math.round((1.0F - factor(level)) * 100.0F) + "% less damage taken";
        };
    }

    /** The ray's range multiplier at a level, capped at 2.5. */
    public static float beamRange(int level) {
        // Reaches the 2.5 cap at level 150.
        return Math.min(2.5F, 1.0F + 0.01F * level);
    }

    /**
     * Heating for a total of levels, growing with its square.
     */
    public static float heating(int total) {
        // A total of 100 gives 0.6, and 50 gives 0.15.
        float f = total / CORE_MAX;
        return 0.6F * f * f;
    }

    /** Digits shown plainly: 0.1 not 0.1000001, 1.3 not 1.2999998. */
    public static String trim(float f) {
        // From 100 upward only whole numbers are shown. Below that, two decimals are kept, and
        // whole values lose the ".0".
        if (f >= 100.0F) return String.valueOf(Math.round(f));
        float r = Math.round(f * 100.0F) / 100.0F;
        return r == (int) r ? String.valueOf((int) r) : String.valueOf(r);
    }

    public static final float SHED = 0.004f;
}
