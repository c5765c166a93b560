// Stand-in for Minecraft 1.20.1's client Timer: the tick length and the partial tick between ticks.
package net.minecraft.client;

public class Timer {
    /** partialTick */
    public float f_92518_;
    /** msPerTick */
    private float f_92521_;

    /**
     * There is no advanceTime here, so partialTick stays where callers set it.
     */
    public Timer(float ticksPerSecond) {
        this.f_92521_ = 1000.0F / ticksPerSecond;
    }
}
