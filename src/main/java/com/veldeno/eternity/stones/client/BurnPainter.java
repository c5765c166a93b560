package com.veldeno.eternity.stones.client;

import java.util.Random;

/**
 * Paints the Burn skin over the upper body: charred flesh that spreads up the arm and onto
 * the torso as the burn grows, and past a threshold a gold plate over the arm.
 *
 * Everything is driven once for the left limb and once for the right, each with its own
 * burn value.
 */
final class BurnPainter {
    private static final int SIZE = 64;

    /**
     * Burn at which the gold plate begins.
     */
    private static final float FUSED = 7.0F;

    // --- layers ---
    private static final int CHAR = 0;
    private static final int GLOW = 1;
    private static final int HEAT = 2;

    // Gold darkest → brightest.
    private static final int[] GOLD = {
            0x3A2507, 0x5A3C0D, 0x82591A, 0xA97D28, 0xCDA243, 0xE8C670, 0xFBE8B4
    };

    private final long seed;
    private final Random random;
    /**
     * Three ARGB layers of 64×64, indexed y * SIZE + x. A zero pixel is left untouched.
     */
    private final int[][] layers = new int[3][SIZE * SIZE];

    private float reach;   // offset of the char front along the limb, in [-0.62,0.4]
    private float charred; // how dead and black the char has gone, in [0,1]

    private BurnPainter(long seed) {
        this.seed = seed;
        random = new Random(seed);
    }

    /**
     * @param right right-arm burn
     * @param left left-arm burn
     */
    static int[][] paint(long seed, float right, float left, boolean slim) {
        // A fresh painter per call makes the output depend only on the arguments. Only the vein
        // growth draws from random, so painting the right arm before the left fixes the left arm's
        // veins; swapping the order changes them.
        BurnPainter painter = new BurnPainter(seed);
        int width = slim ? 3 : 4;

        // Burns of 0.05 or less leave that side unpainted.
        if (right > 0.05F) {
            painter.arm(40, 16, width, right);
            painter.body(true, right);
        }
        if (left > 0.05F) {
            painter.arm(32, 48, width, left);
            painter.body(false, left);
        }
        return painter.layers;
    }

    /**
     * Maps a burn value onto a severity in [0,1]; a burn of 8 is full severity.
     */
    static float severity(float burn) {
        // Burn 4 gives 0.5; burn 8 or more gives 1.
        return Math.max(0F, Math.min(1F, burn / 8F));
    }

    /**
     * Burns one arm from the hand up.
     */
    private void arm(int u, int v, int width, float burn) {
        float s = severity(burn);
        // For burn 4, s = 0.5, so reach = -0.11 and charred ≈ 0.89. Char appears only from s =
        // 0.10 (burn 0.8) and is fully black from s = 0.55.
        reach = lerp(-0.62F, 0.40F, s);
        charred = clamp((s - 0.10F) / 0.45F);

        // Material noise is sampled on a cylinder wrapped around the limb.
        int around = 2 * (4 + width);
        double radius = around / (2.0 * Math.PI);
        float[][] depth = new float[around][12];
        for (int c = 0; c < around; c++) {
            double angle = (c + 0.5) / around * 2.0 * Math.PI;
            double px = Math.cos(angle) * radius;
            double pz = Math.sin(angle) * radius;
            for (int h = 0; h < 12; h++) {
                // toHand runs from 0 at the top row to 1 at row 11, the hand end. The depths are
                // kept to steer the veins.
                depth[c][h] = burn(u + c, v + 4 + h, h / 11F, px, h + 0.5, pz);
            }
        }

        // Top and bottom faces; the hand end sits just past the bottom of the sides.
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < 4; j++) {
                double px = (i - width / 2.0 + 0.5) * 0.9;
                double pz = (j - 1.5) * 0.9;
                // The top face sits just above the first row, the hand face just below the last.
                burn(u + 4 + i, v + j, -0.25F, px, -0.5, pz);
                burn(u + 4 + width + i, v + j, 1.15F, px, 12.5, pz);
                if (charred > 0.5F && hash(u + 4 + width + i, v + j, 21) < 0.4F * charred) {
                    glow(u + 4 + width + i, v + j, 0.55F + hash(u + 4 + width + i, v + j, 22) * 0.45F);
                }
            }
        }

        // Vein count rises at s = 0.20, 0.45 and 0.70.
        int veins = s < 0.20F ? 0 : s < 0.45F ? 1 : s < 0.70F ? 2 : 3;
        veins(u, v + 4, around, depth, veins);

        // Runs after veins() so the plate overwrites vein pixels and clears their glow.
        if (burn >= FUSED) {
            metal(u, v, width, around, radius, burn);
        }
    }

    /**
     * One surface point of one limb.
     *
     * @return the burn depth at this point
     */
    private float burn(int x, int y, float toHand, double px, double py, double pz) {
        // The front of the char is ragged, not a plane: where it stands at this height.
        double ragged = fbm(px * 0.55, py * 0.42, pz * 0.55, 0) - 0.5;
        // Depth bands: below 0.18 nothing, up to 0.30 scab, up to 0.40 a heated band, then full
        // char. The ragged term moves the front by at most ±0.325.
        float depth = (float) (toHand + reach + ragged * 0.65);
        int index = y * SIZE + x;

        if (depth < 0.18F) {
            return depth;
        }

        if (depth < 0.30F) {
            // Just past the front: a patchy scab.
            if (hash(x, y, 7) < (depth - 0.18F) * 3.5F) {
                layers[CHAR][index] = argb(
                        110 + (int) (hash(x, y, 8) * 50),
                        (int) lerp(120, 34, charred), (int) lerp(60, 26, charred), (int) lerp(52, 24, charred));
            }
            return depth;
        }

        if (depth < 0.40F) {
            // A band between the scab and the char, with heat under it.
            float t = (depth - 0.30F) / 0.10F;
            int a = (int) lerp(170, 245, t);
            int r = (int) lerp(122, 58 + 60 * (1F - charred), t);
            int g = (int) lerp(46, 26 + 30 * (1F - charred), t);
            layers[CHAR][index] = argb(a, r, g, (int) lerp(30, 20 + 26 * (1F - charred), t));
            layers[HEAT][index] = argb(110, 255, 150, 80);
            return depth;
        }

        // Into the char proper.
        double mottle = fbm(px * 1.3, py * 1.1, pz * 1.3, 1);
        float m = (float) (mottle * mottle);

        // Skin tones and char tones, blended by how black this point has gone.
        int skinR = (int) lerp(118, 176, m);
        int skinG = (int) lerp(48, 98, m);
        int skinB = (int) lerp(42, 88, m);
        int charR = (int) lerp(16, 58, m);
        int charG = (int) lerp(12, 48, m);
        int charB = (int) lerp(11, 44, m);

        float fleck = hash(x, y, 3);
        if (fleck < 0.07F) {
            // Pale ash flecks in the char.
            charR = 108 + (int) (fleck * 300);
            charG = charR - 6;
            charB = charR - 10;
        }

        // At depth 0.40 this is 0.6 × charred. It reaches charred near depth 0.73.
        float black = clamp(charred * (0.60F + (depth - 0.40F) * 1.2F));
        layers[CHAR][index] = argb(255,
                (int) lerp(skinR, charR, black), (int) lerp(skinG, charG, black), (int) lerp(skinB, charB, black));

        layers[HEAT][index] = argb(255, 255, 196, 120);
        return depth;
    }

    /**
     * The veins: glowing lines running up the limb from the hand end.
     */
    private void veins(int u, int top, int around, float[][] depth, int count) {
        float[][] heat = new float[around][12];

        for (int i = 0; i < count; i++) {
            // Starts are spaced evenly around the limb, each jittered by up to 0.6 of the spacing.
            // With count 0 the loop never runs.
            int c = (int) ((i + random.nextFloat() * 0.6F) * around / Math.max(1, count)) % around;
            grow(heat, depth, around, c, 11, random.nextBoolean() ? 1 : -1, 1F, 0);
        }

        for (int c = 0; c < around; c++) {
            for (int h = 0; h < 12; h++) {
                int x = u + c;
                int y = top + h;

                if (heat[c][h] > 0) {
                    // The vein itself: dark red with its own glow.
                    layers[CHAR][y * SIZE + x] = argb(255, 78, 18, 8);
                    glow(x, y, heat[c][h]);
                } else {
                    float near = 0F;
                    for (int dc = -1; dc <= 1; dc++) {
                        for (int dh = -1; dh <= 1; dh++) {
                            int nh = h + dh;
                            // Checks only the four direct neighbours, wrapping across columns but
                            // not rows.
                            if (nh >= 0 && nh < 12 && (dc == 0 || dh == 0)) {
                                near = Math.max(near, heat[(c + dc + around) % around][nh]);
                            }
                        }
                    }
                    if (near > 0.45F && depth[c][h] > 0.30F) {
                        layers[GLOW][y * SIZE + x] = argb((int) (15 + 40 * near), 255, 72, 10);
                    }
                }
            }
        }
    }

    /**
     * The trunk starts at weight 1 and loses 0.07 per row, so it can climb all 12 rows. A branch
     * starts at 0.7 of the current weight and loses 0.16 per row. It starts one row higher in the
     * column before the latest step, leaning the other way. The generation check keeps branching
     * to one level.
     */
    private void grow(float[][] heat, float[][] depth, int around, int c, int h, int lean, float k, int generation) {
        int length = 0;
        float weight = k;

        // A vein only runs where the burn is deep enough, fading as it climbs; one level of branches.
        while (h >= 0 && depth[c][h] > 0.48F && weight > 0.20F) {
            heat[c][h] = Math.max(heat[c][h], weight);

            if (random.nextFloat() < 0.30F) {
                if (random.nextFloat() < 0.25F) {
                    lean = -lean;
                }
                c = (c + lean + around) % around;
            }

            if (generation < 1 && length > 1 && random.nextFloat() < 0.18F) {
                grow(heat, depth, around, (c - lean + around) % around, h - 1, -lean, weight * 0.7F, generation + 1);
            }

            h--;
            length++;
            weight -= generation == 0 ? 0.07F : 0.16F;
        }
    }

    /**
     * The plate: gold grown over the arm from the hand end, spreading further as the burn
     * passes the threshold.
     */
    private void metal(int u, int v, int width, int around, double radius, float burn) {
        // 0 at burn 7, 1 at burn 12 and above.
        float spread = clamp((burn - FUSED) / 5F);
        boolean[][] gold = new boolean[around][12];

        for (int c = 0; c < around; c++) {
            double angle = (c + 0.5) / around * 2.0 * Math.PI;
            double px = Math.cos(angle) * radius;
            double pz = Math.sin(angle) * radius;

            for (int h = 0; h < 12; h++) {
                float toHand = h / 11F;
                double plate = fbm(px * 0.7, h * 0.5, pz * 0.7, 5);
                // && binds tighter than ||, so row 11 is always gold and other rows also need the
                // noise test. The lowest row allowed moves from row 5 at spread 0 to row 3 at
                // spread 1.
                gold[c][h] = toHand > 0.92F
                        || plate + toHand * 0.90F - 0.62F + spread * 0.35F > 0.55F && toHand > 0.45F - spread * 0.25F;
            }
        }

        for (int c = 0; c < around; c++) {
            for (int h = 0; h < 12; h++) {
                int x = u + c;
                int y = v + 4 + h;
                int index = y * SIZE + x;

                if (gold[c][h]) {
                    // Neighbours wrap around the cylinder. Only the row toward the shoulder
                    // counts, so the plate's upper boundary and its sides are edges.
                    boolean edge = !gold[(c + 1) % around][h] || !gold[(c - 1 + around) % around][h] || h > 0 && !gold[c][h - 1];

                    float shade = (float) fbm(c * 0.8, h * 0.8, 9.1, 6);
                    // shade × 5 picks a tone. Interior pixels go one brighter and rows 10–11 one
                    // darker, clamped to the table.
                    int tone = Math.max(0, Math.min(GOLD.length - 1, (int) (shade * 5) + (edge ? 0 : 1) - (h > 9 ? 1 : 0)));

                    layers[CHAR][index] = 0xFF000000 | GOLD[tone];
                    layers[HEAT][index] = argb(255, 255, 230, 160);

                    if (edge) {
                        // The plate's edge glows; its inside does not.
                        glow(x, y, 0.65F + hash(x, y, 31) * 0.30F);
                    } else {
                        // Clears glow left by veins or the hand face, so the plate's inside stays
                        // dark.
                        layers[GLOW][index] = 0;
                    }
                }
            }
        }

        // The hand end is fully gilded.
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < 4; j++) {
                int x = u + 4 + width + i;
                int y = v + j;
                // Tones 1 to 3 only.
                int tone = 1 + (int) (hash(x, y, 33) * 3);
                layers[CHAR][y * SIZE + x] = 0xFF000000 | GOLD[tone];
                if (hash(x, y, 34) < 0.30F) {
                    glow(x, y, 0.70F);
                }
            }
        }
    }

    private void glow(int x, int y, float k) {
        // k = 0.5 gives alpha 182, green 101, blue 25. k = 1 gives 255, 225, 150.
        int g = (int) lerp(60, 225, k * k);
        int b = (int) lerp(8, 150, k * k * k);
        layers[GLOW][y * SIZE + x] = argb((int) (110 + 145 * k), 255, g, b);
    }

    /**
     * The torso: char spreading over the body on the arm's side, and onto the head at high
     * severity.
     */
    private void body(boolean right, float burn) {
        float s = severity(burn);
        // Front position from -0.90 at no burn to 0.55 at full severity.
        float past = lerp(-0.90F, 0.55F, s);

        for (int y = 20; y < 32; y++) {
            int down = y - 20;

            // The strip of the front next to the arm.
            for (int i = 0; i < 4; i++) {
                int x = right ? 16 + i : 28 + i;
                creep(x, y, down * 0.75F + 1.1F + (right ? 3 - i : i) * 0.15F, past);
            }

            // The front and back faces, spreading in from the arm's side.
            for (int i = 0; i < 8; i++) {
                creep(right ? 20 + i : 27 - i, y, down + i * 1.3F, past);
                creep(right ? 39 - i : 32 + i, y, down + i * 1.3F, past);
            }
        }

        // The top of the body at the shoulder.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 4; j++) {
                creep(right ? 20 + i : 27 - i, 16 + j, i * 1.3F + 0.3F, past);
            }
        }

        // Below burn 4.4 the char stays off the head.
        if (s < 0.55F) {
            return;
        }

        // Past this severity the char reaches the head.
        float face = lerp(-1.20F, 0.60F, (s - 0.55F) / 0.45F);
        for (int y = 8; y < 16; y++) {
            int up = 15 - y;
            for (int i = 0; i < 8; i++) {
                creep(right ? i : 16 + i, y, up * 0.9F + (right ? i : 7 - i) * 0.35F + 1.0F, face);
            }
            for (int i = 0; i < 3; i++) {
                creep(right ? 8 + i : 15 - i, y, up * 1.1F + i * 0.9F + 1.6F, face);
            }
        }
    }

    /**
     * Uses the charred value left by the last arm() call, so body() must run right after arm() for
     * the same side to get that limb's blackness.
     */
    private void creep(int x, int y, float distance, float past) {
        double ragged = fbm(x * 0.35, y * 0.35, 3.7, 2) - 0.5;
        // Each unit of distance lowers depth by 0.24. The bands are 0.18, 0.30 and 0.42.
        float depth = 0.95F - distance * 0.24F + past + (float) ragged * 0.70F;
        int index = y * SIZE + x;

        if (depth > 0.42F) {
            float m = hash(x, y, 5);
            int r = (int) lerp(lerp(120, 170, m), lerp(18, 50, m), clamp(charred * (0.5F + depth)));
            int g = (int) lerp(lerp(48, 92, m), lerp(14, 40, m), clamp(charred * (0.5F + depth)));
            int b = (int) lerp(lerp(42, 84, m), lerp(12, 36, m), clamp(charred * (0.5F + depth)));
            layers[CHAR][index] = argb(240, r, g, b);
            layers[HEAT][index] = argb(170, 255, 170, 100);
            if (charred > 0.60F && hash(x, y, 13) < 0.06F) {
                layers[GLOW][index] = argb(170, 255, 110, 30);
            }
        } else if (depth > 0.30F) {
            layers[CHAR][index] = argb(150, 100, 38, 26);
        } else if (depth > 0.18F && hash(x, y, 9) < 0.35F) {
            // The fire's red running ahead of the char line.
            layers[CHAR][index] = argb(100,
                    (int) lerp(110, 34, charred), (int) lerp(56, 26, charred), (int) lerp(48, 24, charred));
        }
    }

    private float hash(int x, int y, int salt) {
        long h = seed;
        h ^= x * 0x9E3779B97F4A7C15L;
        h ^= y * 0xC2B2AE3D27D4EB4FL;
        h ^= salt * 0x165667B19E3779F9L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top 24 bits over 2^24 give a value in [0,1).
        return (h >>> 40) / 16777216F;
    }

    // --- 3D value noise ---------------------------------------------------------------------
    //
    // Lattice values are hashed on integer coordinates and blended trilinearly with a
    // smoothstep, so the noise is continuous in all three axes.

    private float lattice(int x, int y, int z, int salt) {
        // x and z are folded into one coordinate so the two-dimensional hash serves a
        // three-dimensional lattice.
        return hash(x * 73856093 ^ z * 19349663, y, salt);
    }

    private double noise(double x, double y, double z, int salt) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        int z0 = (int) Math.floor(z);
        // Smoothstep has zero slope at 0 and 1, so cells join without visible creases.
        double fx = smooth(x - x0);
        double fy = smooth(y - y0);
        double fz = smooth(z - z0);

        double c00 = lerp(lattice(x0, y0, z0, salt), lattice(x0 + 1, y0, z0, salt), fx);
        double c10 = lerp(lattice(x0, y0 + 1, z0, salt), lattice(x0 + 1, y0 + 1, z0, salt), fx);
        double c01 = lerp(lattice(x0, y0, z0 + 1, salt), lattice(x0 + 1, y0, z0 + 1, salt), fx);
        double c11 = lerp(lattice(x0, y0 + 1, z0 + 1, salt), lattice(x0 + 1, y0 + 1, z0 + 1, salt), fx);

        return lerp(lerp(c00, c10, fy), lerp(c01, c11, fy), fz);
    }

    private double fbm(double x, double y, double z, int salt) {
        // The weights sum to 1, so with lattice values in [0,1) the result stays in [0,1). Each
        // octave gets its own salt and so its own lattice.
        return noise(x, y, z, salt) * 0.57
                + noise(x * 2.1, y * 2.1, z * 2.1, salt + 17) * 0.29
                + noise(x * 4.3, y * 4.3, z * 4.3, salt + 31) * 0.14;
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    private static float clamp(float t) {
        return Math.max(0F, Math.min(1F, t));
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static int argb(int a, int r, int g, int b) {
        // Each channel is clamped to 0–255 before packing, so out-of-range blends cannot spill
        // into neighbouring bytes.
        return Math.max(0, Math.min(255, a)) << 24
                | Math.max(0, Math.min(255, r)) << 16
                | Math.max(0, Math.min(255, g)) << 8
                | Math.max(0, Math.min(255, b));
    }
}
