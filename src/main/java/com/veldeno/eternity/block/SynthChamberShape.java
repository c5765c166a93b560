package com.veldeno.eternity.block;

import java.util.ArrayList;
import java.util.List;

/**
 * The synth chamber's shape on a 48 x 48 x 48 grid of materials: a round shell with
 * floor, roof, lamp bands and a glass wall, the door's glass pane, and a greedy
 * mesher that turns either grid into faces.
 */
public final class SynthChamberShape {

    private SynthChamberShape() {}

    /** Nothing here. */
    public static final byte EMPTY = 0;

    /** Plating. */
    public static final byte PANEL = 1;

    /** Trim, unglowing. */
    public static final byte TRIM = 2;

    /** The first band lamp; the bands use BAND_LAMP + their index. */
    public static final byte BAND_LAMP = 3;

    /** Foot lights in the floor trim. */
    public static final byte FLOOR_LAMP = 6;

    /** Roof lights, also the strip up the inner wall. */
    public static final byte ROOF_LAMP = 7;

    /** Glass: shows only against empty space and hides nothing behind it. */
    public static final byte GLASS = 8;

    /** Number of material ids. */
    public static final byte MATERIALS = 9;

    /**
     * True for ids 3..7: the three band lamps (3, 4, 5), the foot lights and the roof lights.
     */
    public static boolean lamp(byte material) {
        return material >= BAND_LAMP && material <= ROOF_LAMP;
    }

    /** The grid's edge length. */
    public static final int SIZE = 48;

    /** Grid offset of the centre. */
    public static final int HALF = SIZE / 2;

    /** Grid heights of the three lamp bands. */
    public static final int[] BANDS = {15, 24, 33};

    // Radii and the opening angle of the carving, in grid units and radians.
    public static final float OPENING = 1.0F;
    /**
     * Radii run from the grid centre to a column's centre. The glass (15.5..17) sits inside the
     * band lamps (18..19), and the door pane (13.5..15) sits inside the glass.
     */
    public static final float GLASS_IN = 15.5F;
    public static final float GLASS_OUT = 17F;
    public static final float BAND_IN = 19F;
    public static final float BAND_OUT = 23F;

    // Floor and roof grid planes.
    public static final int FLOOR = 5;
    public static final int ROOF = 43;

    /** Carves the chamber's frame. */
    public static byte[][][] frame() {
        byte[][][] s = new byte[SIZE][SIZE][SIZE];
        // Floor plating is a disc of radius 24 over y 0..3. The grid's corners lie beyond that
        // radius and stay empty.
        fill(s, PANEL, 0, HALF, 0, FLOOR - 2, -1, 0);
        // The floor: trim with a ring of foot lights.
        fill(s, TRIM, 0, BAND_OUT - 1, FLOOR - 1, FLOOR - 1, -1, 0);
        fill(s, FLOOR_LAMP, 11.0F, 13.0F, FLOOR - 1, FLOOR - 1, -1, 0);
        fill(s, TRIM, 0, BAND_OUT - 1, ROOF, ROOF, -1, 0);
        fill(s, PANEL, 0, HALF, ROOF + 1, SIZE - 1, -1, 0);
        // The roof lights: three parallel strips, the outer two shorter.
        for (int dx = -1; dx <= 1; dx++) {
            // half is 7, 10, 7. The centre strip spans x -10..9 and the outer ones x -7..6. Each
            // is two cells wide, at z -7..-6, -1..0 and 5..6.
            int half = 10 - Math.abs(dx) * 3;
            for (int x = -half; x < half; x++)
                for (int z = dx * 6 - 1; z < dx * 6 + 1; z++) {
                    s[x + HALF][ROOF][z + HALF] = ROOF_LAMP;
                }
        }
        // A plated wall segment at the back, opposite the opening.
        fill(s, PANEL, BAND_IN - 1, BAND_OUT, FLOOR, ROOF - 1, 2.6915927F, 0);
        // A light strip up the inner face of that wall.
        for (int y = FLOOR + 1; y <= ROOF - 2; y++)
            for (int x = -1; x < 1; x++) {
                // Keeps the last plating cell met while scanning toward the centre, which is the
                // wall's inner face. This runs before the bands, so in these rows the only plating
                // on the -z side is the back wall. Its from of 2.69 is π minus 0.45, which keeps
                // it within 0.45 rad of -z.
                int mouth = Integer.MIN_VALUE;
                for (int z = -HALF; z < 0; z++) {
                    if (s[x + HALF][y][z + HALF] == PANEL) mouth = z;
                }
                if (mouth != Integer.MIN_VALUE) s[x + HALF][y][mouth + HALF] = ROOF_LAMP;
            }
        // The bands: plating, a trim line and a lamp ring each.
        for (int b = 0; b < BANDS.length; b++) {
            // The bands are drawn after the strip, so their lamp ring at radius 18..19 may replace
            // strip cells at a band's height ±1.
            int z = BANDS[b];
            fill(s, PANEL, BAND_IN, BAND_OUT, z - 2, z + 2, 1, 0);
            fill(s, TRIM, BAND_OUT - 1, BAND_OUT, z, z, 1.06F, 0);
            fill(s, (byte) (BAND_LAMP + b), BAND_IN - 1,  BAND_IN, z - 1, z + 1, 1, 0);
        }
        // The glass wall, open at the front.
        fill(s, GLASS, GLASS_IN, GLASS_OUT, FLOOR, ROOF - 1, 1, 0);
        return s;
    }

    /** The door's glass pane, in front of the frame's opening and inside its glass. */
    public static byte[][][] door() {
        byte[][][] s = new byte[SIZE][SIZE][SIZE];
        // A to of 1 keeps only the front arc, below 1 rad, which is exactly the frame's opening.
        fill(s, GLASS, 13.5F, 15.0F, FLOOR, ROOF - 1, -1, 1);
        return s;
    }

    /**
     * Sets the material over y0..y1 wherever a column's centre lies between the radii
     * and its angle from the +z axis lies in [from, to); a negative from or a
     * non-positive to leaves that side open.
     */
    private static void fill(byte[][][] s, byte material, float r0, float r1,
                             int y0, int y1, float from, float to) {
        for (int x = 0; x < SIZE; x++)
            for (int z = 0; z < SIZE; z++) {
                // These are column centres: x = 0 gives -23.5 and x = 47 gives 23.5, so the grid
                // is symmetric about its middle.
                float cx = x - HALF + 0.5F;
                float cz = z - HALF + 0.5F;
                double r = Math.sqrt(cx * cx + cz * cz);
                // atan2(cx, cz) is the angle from +z. Its absolute value lies in 0..π, so every
                // arc mirrors across x = 0.
                double a = Math.abs(Math.atan2(cx, cz));
                // Both radii are inclusive.
                if (r < r0 || r > r1) continue;
                if (from >= 0 && a < from) continue;
                if (to > 0 && a >= to) continue;
                for (int y = y0; y <= y1; y++) s[x][y][z] = material;
            }
    }

    /** Everything but empty space and glass hides the faces behind it. */
    private static boolean opaque(byte material) {
        return material != EMPTY && material != GLASS;
    }

    // ---- Meshing.

    /** One rectangular quad in [u0..u1) x [v0..v1) on the given plane. */
    public record Face(byte material, int axis, int sign, int plane,
                       int u0, int v0, int u1, int v1) {}

    /**
     * Greedy-merged faces over the 48-grid: every maximal rectangle of equal material
     * whose neighbour on the facing side does not hide it.
     *
     * <p>{@code alignChunks} stops every merge run at 16-block boundaries.
     */
    public static List<Face> faces(byte[][][] s, boolean alignChunks) {
        List<Face> out = new ArrayList<>();
        int[] c = new int[3];
        for (int axis = 0; axis < 3; axis++) {
            // u and v are the other two axes in cyclic order: axis 0 gives (y, z), axis 1 gives
            // (z, x), axis 2 gives (x, y).
            int ua = (axis + 1) % 3, va = (axis + 2) % 3;
            for (int sign = -1; sign <= 1; sign += 2) {
                byte[][] mask = new byte[SIZE][SIZE];
                for (int plane = 0; plane < SIZE; plane++) {
                    // Every mask cell is rewritten for each plane, so the mask needs no reset
                    // between planes.
                    for (int u = 0; u < SIZE; u++)
                        for (int v = 0; v < SIZE; v++) {
                            c[axis] = plane;
                            c[ua] = u;
                            c[va] = v;
                            byte mine = s[c[0]][c[1]][c[2]];
                            c[axis] = plane + sign;
                            // Cells outside the grid count as empty, so the chamber's outer
                            // surface always shows.
                            byte beyond = (c[axis] < 0 || c[axis] >= SIZE) ? EMPTY
                                    : s[c[0]][c[1]][c[2]];
                            // Glass shows only against empty space; everything else
                            // shows against anything that is not opaque.
                            mask[u][v] = (mine != EMPTY) && (mine == GLASS ? beyond == EMPTY : !opaque(beyond))
                                    ? mine
                                    : EMPTY;
                        }
                    for (int v = 0; v < SIZE; v++) {
                        int u = 0;
                        while (u < SIZE) {
                            byte m = mask[u][v];
                            if (m == EMPTY) {
                                u++;
                                continue;
                            }
                            int w = 1;
                            while (u + w < SIZE && mask[u + w][v] == m
                                    && (!alignChunks || (u + w) % 16 != 0)) w++;
                            int h = 1;
                            // Grows whole rows only: a row joins when all w of its cells match.
                            grow:
                            while (v + h < SIZE && !(alignChunks && (v + h) % 16 == 0)) {
                                for (int du = 0; du < w; du++)
                                    if (mask[u + du][v + h] != m) break grow;
                                h++;
                            }
                            // Cleared so that merged cells never start a second face.
                            for (int dv = 0; dv < h; dv++)
                                for (int du = 0; du < w; du++)
                                    mask[u + du][v + dv] = EMPTY;
                            // A + face lies on the cell's far boundary: a cell at plane 5 facing +
                            // gives plane 6, and facing - gives 5.
                            out.add(new Face(m, axis, sign, plane + (sign > 0 ? 1 : 0), u, v, u + w, v + h));
                            u += w;
                        }
                    }
                }
            }
        }
        return out;
    }

}
