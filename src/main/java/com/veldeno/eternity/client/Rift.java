package com.veldeno.eternity.client;

import com.veldeno.eternity.client.sound.LoopSound;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * One tear between the realms: a 48-segment curve with a width per segment,
 * an irregular centre-line and a widened mouth in the middle, plus
 * branching fractures growing out from its edges. Shape is seeded.
 */
@OnlyIn(Dist.CLIENT)
public class Rift {

    public static final int OPEN_TICKS = 50;
    public static final int CLOSE_TICKS = 30;
    public static final int SEGMENTS = 48;

    public final int id;
    public final double x, y, z;
    public final float height;
    public final boolean finale;

    /** Per-segment half-width and drift-offset, along mouth axis. */
    public final float[] half = new float[SEGMENTS + 1];
    /**
     * Both arrays hold SEGMENTS + 1 samples, one per segment boundary, i = 0..SEGMENTS.
     */
    public final float[] centre = new float[SEGMENTS + 1];

    /** Each fracture is a list of (across, along) points grown from the mouth. */
    public final List<float[]> fractures = new ArrayList<>();
    public final List<Float> fractureDelay = new ArrayList<>();

    public int age;
    /** Close ramp: -1 while open, counts up once it starts closing. */
    public int closeAge = -1;

    public LoopSound loop;
    public int lifetime = -1;

    public Rift(int id, double x, double y, double z, float height, long seed, boolean finale) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.height = height;
        this.finale = finale;

        // Every shape value is drawn from this seeded Random in a fixed order; reordering or
        // adding draws changes every rift for a given seed.
        Random rand = new Random(seed);

        // Irregular centre-line: slow coherent drift instead of high-frequency noise.
        float drift = (rand.nextFloat() - 0.5f) * 0.5f;
        float lobe = 0.0f;
        for (int i = 0; i <= SEGMENTS; i++) {
            float along = -1.0f + 2.0f * i / SEGMENTS;
            // Elliptic envelope: 1 at the middle, 0 at both tips; max guards against rounding
            // below zero.
            float e = (float) Math.sqrt(Math.max(0.0f, 1.0f - along * along));
            float rough = 0.0f;
            // Low-pass noise: keeps 55% of the last offset plus up to ±0.035 new.
            lobe = lobe * 0.55f + (rand.nextFloat() - 0.5f) * 0.07f;
            rough += lobe;
            centre[i] = rough * e + drift * along;

            // Base wall thickness plus a bulge around the middle (the mouth).
            float span = 0.006f + rand.nextFloat() * 0.012f;
            // Gaussian of width 0.22 (0.0484 = 0.22²): 0.055 at the middle, about 0.020 at along
            // ±0.22.
            float surge = 0.055f * (float) Math.exp(-(along * along) / 0.0484f);
            half[i] = e * span + Math.abs(surge);
        }

        // Fractures start on either edge of the tear.
        int fractureCount = 18 + rand.nextInt(12);
        for (int f = 0; f < fractureCount; f++) {
            // Start segment is 3..45, keeping fractures off the tips.
            int i = 3 + rand.nextInt(SEGMENTS - 5);
            float side = rand.nextBoolean() ? 1.0f : -1.0f;
            float along = -1.0f + 2.0f * i / SEGMENTS;
            float across = centre[i] + side * half[i];
            // Heading points outward from its edge, within about ±0.67 rad of straight across.
            float heading = (float) Math.atan2((rand.nextFloat() - 0.5f) * 1.6f, side);
            // Fractures nearer the tips start later; the stored delay is capped at 0.8.
            float delay = Math.abs(along) * 0.5f + rand.nextFloat() * 0.3f;
            grow(rand, across, along, heading, 6 + rand.nextInt(8),
                    0.03f + rand.nextFloat() * 0.05f,
                    delay, 0);
        }
    }

    private void grow(Random rand, float across, float along, float heading, int steps, float stepLength, float delay, int depth) {
        float[] points = new float[(steps + 1) * 2];
        float a = across, l = along, h = heading;
        points[0] = a;
        points[1] = l;
        for (int s = 1; s <= steps; s++) {
            h += (rand.nextFloat() - 0.5f) * 1.0f;
            a += Mth.m_14089_(h) * stepLength;
            l += Mth.m_14031_(h) * stepLength;
            points[s * 2] = a;
            points[s * 2 + 1] = l;

            // Only top-level fractures branch, so splits are never more than one level deep.
            if (depth == 0 && s > 1 && rand.nextFloat() < 0.22f) {
                grow(rand, a, l, h + (rand.nextBoolean() ? 0.8f : -0.8f),
                        3 + rand.nextInt(4), stepLength * 0.7f, delay + s * 0.05f, depth + 1);
            }
        }
        // Branches are added before their parent; fractures and fractureDelay stay index-aligned.
        fractures.add(points);
        fractureDelay.add(Math.min(0.8f, delay));
    }

    public void close() {
        // Repeated calls do not restart the close ramp.
        if (closeAge < 0) closeAge = 0;
    }

    public void tick() {
        age++;
        // A lifetime of 0 or less never closes on its own.
        if (closeAge >= 0) {
            closeAge++;
        } else if (lifetime > 0 && age >= lifetime) {
            close();
        }
    }

    public boolean isDead() {
        // Openness reaches 0 at closeAge 30; the rift counts as dead one tick later.
        return closeAge > CLOSE_TICKS;
    }

    /** Rifts taller than 40 blocks are seen through the world. */
    public boolean seenThroughWorld() {
        return height > 40.0f;
    }

    /** 0→1 while opening, 1→0 while closing, smoothstepped. */
    public float openness(float partialTick) {
        float open = smooth(Mth.m_14036_((age + partialTick) / OPEN_TICKS, 0.0f, 1.0f));
        if (closeAge >= 0) {
            // Multiplies, so a rift closing before it is fully open fades from its partial
            // openness.
            open *= 1.0f - smooth(Mth.m_14036_((closeAge + partialTick) / CLOSE_TICKS, 0.0f, 1.0f));
        }
        return open;
    }

    private static float smooth(float t) {
        // Smoothstep 3t² − 2t³, e.g. t = 0.25 gives 0.15625.
        return t * t * (3.0f - 2.0f * t);
    }
}
