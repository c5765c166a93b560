// Stand-in for Minecraft 1.20.1 (the host): a source of random numbers (RandomSource) over java.util.Random, written from the mod's callers.
package net.minecraft.util;

import java.util.Random;

/**
 * This stub offers only these draws; Minecraft's RandomSource also has setSeed and fork.
 */
public interface RandomSource {
    static RandomSource m_216327_() { return new Simple(new Random()); }
    static RandomSource m_216335_(long seed) { return new Simple(new Random(seed)); }

    int m_188502_();
    int m_188503_(int bound);
    long m_188505_();
    double m_188500_();
    float m_188501_();
    boolean m_188499_();
    double m_188583_();

    // A RandomSource over one java.util.Random.
    class Simple implements RandomSource {
        private final Random random;
        public Simple(Random random) { this.random = random; }
        @Override public int m_188502_() { return random.nextInt(); }
        @Override public int m_188503_(int bound) { return random.nextInt(bound); }
        @Override public long m_188505_() { return random.nextLong(); }
        @Override public double m_188500_() { return random.nextDouble(); }
        @Override public float m_188501_() { return random.nextFloat(); }
        @Override public boolean m_188499_() { return random.nextBoolean(); }
        @Override public double m_188583_() { return random.nextGaussian(); }
    }
}
