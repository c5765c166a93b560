/*
 * Reads a whitespace-separated text resource into named bones and a list of boxes, then gives each
 * box a place on a sheet SHEET pixels wide using pack. get and cradle each read their own resource
 * on first call and cache the result; because they are synchronized, concurrent first calls read
 * the resource once. Any failure while reading or parsing, including a missing resource, surfaces
 * as an IllegalStateException.
 */
package com.veldeno.eternity.client.render;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Bones and boxes read from a {@code .parts} resource, with each box's texture unwrap packed
 * onto a sheet of {@link #SHEET} pixels.
 */
@OnlyIn(Dist.CLIENT)
public final class SynthezoidParts {

    /** Side of the texture sheet, in pixels. */
    public static final int SHEET = 256;

    private static final String PATH = "/assets/eternity/models/entity/synthezoid.parts";
    private static final String CRADLE = "/assets/eternity/models/entity/regeneration_cradle.parts";

    public record Bone(String name, String parent, float px, float py, float pz,
                       float rx, float ry, float rz) {}

    public static final class Box {
        public final String id, bone, bodies, material;
        public final float x, y, z, inflate;
        public final int w, h, d;
        public final boolean turned;
        public final float px, py, pz, rx, ry, rz;

        /** Where the box's unwrap sits on the sheet — set by {@link #pack}. */
        public int u, v;

        /**
         * Tokens are the split "box" line with t[0] as the keyword, so at least 12 are needed.
         * Pivot and rotation are read only when there are 18 or more, so 12 to 17 tokens leave all
         * six at zero.
         */
        Box(String[] t) {
            id = t[1];
            bone = t[2];
            bodies = t[3];
            x = f(t[4]);
            y = f(t[5]);
            z = f(t[6]);
            w = Integer.parseInt(t[7]);
            h = Integer.parseInt(t[8]);
            d = Integer.parseInt(t[9]);
            inflate = f(t[10]);
            material = t[11];
            turned = t.length >= 18;
            px = turned ? f(t[12]) : 0;
            py = turned ? f(t[13]) : 0;
            pz = turned ? f(t[14]) : 0;
            rx = turned ? f(t[15]) : 0;
            ry = turned ? f(t[16]) : 0;
            rz = turned ? f(t[17]) : 0;
        }

        /**
         * True when the character appears anywhere in the bodies token: with bodies "AB", on('B')
         * is true and on('C') is false.
         */
        public boolean on(char body) {
            return bodies.indexOf(body) >= 0;
        }
    }

    /**
     * Keyed by bone name; a repeated name replaces the earlier bone but keeps the map position of
     * its first appearance.
     */
    public final Map<String, Bone> bones = new LinkedHashMap<>();
    public final List<Box> boxes = new ArrayList<>();

    private static SynthezoidParts loaded, cradle;

    private SynthezoidParts() {}

    public static synchronized SynthezoidParts get() {
        if (loaded == null) {
            loaded = read(PATH);
        }
        return loaded;
    }

    public static synchronized SynthezoidParts cradle() {
        if (cradle == null) {
            cradle = read(CRADLE);
        }
        return cradle;
    }

    private static SynthezoidParts read(String path) {
        SynthezoidParts parts = new SynthezoidParts();

        try (InputStream in = SynthezoidParts.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("missing " + path);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Blank lines and lines starting with '#' are skipped; lines with any other
                // leading keyword fall through both branches and are ignored.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] t = line.split("\\s+");
                if (t[0].equals("bone")) {
                    // `bone <name> <parent> px py pz [rx ry rz]`: the rotation is optional.
                    boolean turned = t.length >= 9;
                    parts.bones.put(t[1], new Bone(t[1], t[2],
                            f(t[3]), f(t[4]), f(t[5]),
                            turned ? f(t[6]) : 0, turned ? f(t[7]) : 0, turned ? f(t[8]) : 0));
                } else if (t[0].equals("box")) {
                    parts.boxes.add(new Box(t));
                }
            }
        } catch (Exception e) {
            // Also wraps parse errors, such as a non-numeric field or a line with too few tokens.
            throw new IllegalStateException("Couldn't read the synthezoids' parts", e);
        }
        // Packing runs only after every box is read, so each returned box already has its u and v.
        pack(parts.boxes);
        return parts;
    }

    /**
     * A shelf packer over the sheet: lays out each box's unwrap left to right in list order,
     * starting a new row when the next one would run past the sheet's width.
     */
    public static void pack(List<Box> boxes) {
        int x = 0, y = 0, row = 0;
        for (Box b : boxes) {
            // The unwrap is two widths plus two depths across and height plus depth down: w=8,
            // h=12, d=4 gives 24 by 16.
            int fw = 2 * (b.w + b.d), fh = b.h + b.d;
            // Wrapping moves down by the tallest unwrap on the row just finished, then resets the
            // row height.
            if (x + fw > SHEET) {
                x = 0;
                y += row;
                row = 0;
            }
            b.u = x;
            b.v = y;
            x += fw;
            row = Math.max(row, fh);
        }
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }
}
