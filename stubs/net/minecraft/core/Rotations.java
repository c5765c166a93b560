// Stand-in for Minecraft 1.20.1 (the host): three rotation angles in degrees (Rotations), written from the mod's callers.
package net.minecraft.core;

public class Rotations {
    private final float x, y, z;

    /**
     * Each angle is stored as given here, while the game's takes it modulo 360 and turns NaN or
     * infinity into 0.
     */
    public Rotations(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    public float m_123156_() { return x; }
    public float m_123157_() { return y; }
    public float m_123158_() { return z; }
}
