// Stand-in for Minecraft 1.20.1's client Timer: the tick length and the partial tick between ticks.
package net.minecraft.client;

public class Timer {
    /** partialTick */
    public float f_92518_;
    private float msPerTick;

    public Timer(float ticksPerSecond) {
        this.msPerTick = 1000.0F / ticksPerSecond;
    }
}
