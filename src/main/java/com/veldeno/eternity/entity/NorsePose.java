package com.veldeno.eternity.entity;

/**
 * Poses of the Norse cast.
 */
public enum NorsePose {
    STAND,
    MOURN,
    KNEEL,
    HOLD,
    CLOSE,
    TOUCH,
    LIE,
    DEAD,
    SKY,
    FIST,
    CUP,
    PALM,
    GROUND,
    NOD,
    POINT,
    DRAW,
    FIGHT,
    SWING,
    RISE,
    HUNT,
    CLAW,
    FALLEN,
    TEND,
    PRESS,
    RAISE,
    SLEEP,
    STIR,
    LECTURE,
    REACH,
    RECOIL,
    PLEAD,
    REGARD,
    GRIP,
    BLAST,
    HOVER,
    TAKE,
    SEIZED,
    TEAR,
    FURY;

    /**
     * Ticks this pose runs before it ends, or -1 if it holds until changed.
     */
    public int ticks() {
        // Ticks before a timed pose ends. TEAR's 170 equals SkinTear.TICKS.
        return switch (this) {
            case CLOSE -> 60;
            case NOD -> 40;
            case DRAW -> 22;
            case SWING -> 16;
            case RISE -> 36;
            case CLAW -> 18;
            case PRESS -> 140;
            case BLAST -> 26;
            case TAKE -> 40;
            case TEAR -> 170;
            default -> -1;
        };
    }

    /** True for the poses that lie on the ground. */
    public boolean lying() {
        // NorseBody.tick uses this to flatten cloak lift and skirt lift.
        return this == LIE || this == DEAD || this == FALLEN;
    }
}
