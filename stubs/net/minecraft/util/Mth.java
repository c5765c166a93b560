// Stand-in for Minecraft 1.20.1 (the host): math helpers (Mth), real math, written from the mod's callers.
package net.minecraft.util;

public class Mth {
    /**
     * Sine and cosine are exact here; the game reads them from a lookup table, so values can
     * differ slightly, as with atan2 below.
     */
    public static float m_14031_(float a) { return (float) Math.sin(a); }
    public static float sin(float a) { return m_14031_(a); }
    public static int clamp(int v, int min, int max) { return m_14045_(v, min, max); }
    public static float m_14089_(float a) { return (float) Math.cos(a); }
    public static float m_14116_(float v) { return (float) Math.sqrt(v); }
    public static int m_14107_(double v) { int i = (int) v; return v < i ? i - 1 : i; }
    public static int floor(float v) { return m_14143_(v); }
    public static int m_14143_(float v) { int i = (int) v; return v < i ? i - 1 : i; }
    public static int m_14165_(double v) { int i = (int) v; return v > i ? i + 1 : i; }
    public static int m_14167_(float v) { int i = (int) v; return v > i ? i + 1 : i; }
    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }
    public static int m_14098_(int deg) { int d = deg % 360; if (d >= 180) d -= 360; if (d < -180) d += 360; return d; }
    public static float m_14177_(float deg) { float d = deg % 360; if (d >= 180) d -= 360; if (d < -180) d += 360; return d; }
    public static double m_14175_(double deg) { double d = deg % 360; if (d >= 180) d -= 360; if (d < -180) d += 360; return d; }
    public static float m_14091_(float a, float b) { return (a % b + b) % b; }
    public static double m_14109_(double a, double b) { return (a % b + b) % b; }
    public static double m_14185_(double v) { return v - Math.floor(v); }
    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }
    public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); }
    /**
     * A min above max gives min here, where the game throws on the bad bound.
     */
    public static int m_216271_(RandomSource r, int min, int max) { return min >= max ? min : r.m_188503_(max - min + 1) + min; }
}
