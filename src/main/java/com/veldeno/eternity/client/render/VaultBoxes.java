/*
 * Builds three fixed model descriptions, each a Sheet of axis-aligned boxes, once when the class
 * initialises, and works out where each box's texture footprint lies on that sheet's texture. Each
 * builder creates a Sheet and appends boxes with add, or with sym, which files a box and its
 * mirror across x = 0 under the part name plus R and plus L. Each builder then finishes with pack,
 * which sorts a copy of the box list and writes u and v into the Box objects themselves. The
 * per-part lists share those objects, so of(part) sees the packed coordinates, and a box added
 * after pack would keep u = v = 0.
 */
package com.veldeno.eternity.client.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The boxes of the vault's models, grouped into sheets. Each sheet keeps its boxes
 * by part, in the order they were added, and packs their texture footprints onto a
 * texture of its own size.
 */
public final class VaultBoxes {

    // Material each box is painted with.

    public static final int STEEL = 0, GOLD = 1, MAIL = 2, LEATHER = 3, CLOAK = 4;
    public static final int SHAFT = 5, BLADE = 6, SHIELD = 7, HELM = 8, VISOR = 9;
    /**
     * The material numbers come in separate blocks (0–9, 20–32, 40–56, 60–65); add and sym store
     * whatever int they are given without checking it against these names.
     */
    public static final int RIB = 20, HEAD = 21, CORE = 22, FACE = 23, SPIKE = 24,
            FIST = 25, FOOT = 26, CROWN = 27, HOLLOW = 28, HATCH = 29, BAND = 30,
            GROOVE = 31, STUD = 32;
    public static final int STONE_DARK = 40, STONE_CARVED = 41, STONE_FLUTED = 42,
            STONE_FROST = 43, BRONZE = 44, EMBER = 45, GILT = 46, TABLET = 47,
            ORB = 48, IRON = 49, CASKET = 50, CASKET_CORE = 51, ICE = 52,
            BRASS = 53, LIGHT = 54, SKULL = 55, CROWN_STONE = 56;
    public static final int GEM_SPACE = 60, GEM_MIND = 61, GEM_REALITY = 62, GEM_POWER = 63,
            GEM_TIME = 64, GEM_SOUL = 65;

    // Counts of repeated parts.

    public static final int EINHERJAR_CAPE = 4;

    /**
     * These counts equal loop bounds in the builders below (EINHERJAR_CAPE the 4 cape flaps,
     * CREST_RING the 9 rings); the builders repeat the literals rather than these names, so
     * changing one side means changing the other.
     */
    public static final int CREST_RING = 9, ARCH_OUTER = 11, ARCH_INNER = 9, CASKET_RING = 12;

    /**
     * Likewise CROWN_HORN matches the 5 cHorn parts, ARM_SPIKES the 5-step arm spike loop, and
     * SHOULDER_SPIKES and TRAP_SPIKES the 6-step spike loops, each step of which adds a mirrored
     * spike.
     */
    public static final int CROWN_HORN = 5, ARM_SPIKES = 5, SHOULDER_SPIKES = 6, TRAP_SPIKES = 6;

    /**
     * One axis-aligned box: (x, y, z) is its minimum corner and w, h, d its whole-texel size along
     * x, y, z; delta and material are kept as given. side is 0 for a box from add, -1 for the R
     * box and 1 for the L box of a sym pair.
     */
    public static final class Box {
        public final String part;
        public final float x, y, z, delta;
        public final int w, h, d, material, side;

        /**
         * The corner of this box's footprint on the sheet texture; 0 until pack assigns it, and
         * rewritten if pack runs again.
         */
        public int u, v;

        Box(String part, float x, float y, float z, int w, int h, int d, float delta, int material, int side) {
            this.part = part;
            this.x = x;
            this.y = y;
            this.z = z;
            this.w = w;
            this.h = h;
            this.d = d;
            this.delta = delta;
            this.material = material;
            this.side = side;
        }

        /**
         * Horizontal texels the footprint takes: w = 9, d = 5 gives 2 * 14 = 28.
         */
        public int footprintW() {
            return 2 * (w + d);
        }

        /**
         * Vertical texels: the same 9×7×5 box needs 5 + 7 = 12 rows.
         */
        public int footprintH() {
            return d + h;
        }
    }

    /**
     * A named texture of width × height texels and the boxes painted onto it, held twice: in all,
     * in insertion order, and in parts, grouped by part name.
     */
    public static final class Sheet {
        public final String name;
        public final int width;
        public final int height;
        /**
         * pack sorts a copy of this list, so insertion order survives packing.
         */
        public final List<Box> all = new ArrayList<>();

        /**
         * Insertion-ordered, so parts iterate in the order each name was first used; a sym call
         * creates the keys part + R and part + L, never the bare name.
         */
        private final Map<String, List<Box>> parts = new LinkedHashMap<>();

        Sheet(String name, int width, int height) {
            this.name = name;
            this.width = width;
            this.height = height;
        }

        /** Every box that makes up this part, in the order they were added. */
        public List<Box> of(String part) {
            // Returns the stored list itself, so later additions show through; an unknown name
            // gets the immutable empty list instead of null.
            List<Box> boxes = parts.get(part);
            return boxes == null ? Collections.emptyList() : boxes;
        }

        Sheet add(String part, float x, float y, float z, int w, int h, int d, float delta, int material) {
            return put(new Box(part, x, y, z, w, h, d, delta, material, 0));
        }

        /** Mirrored pair: the box as given under part + "R", and its mirror across x = 0 under part + "L". */
        Sheet sym(String part, float x, float y, float z, int w, int h, int d, float delta, int material) {
            put(new Box(part + "R", x, y, z, w, h, d, delta, material, -1));
            // Mirroring the minimum corner needs the far edge: x = -4.6, w = 1 spans -4.6 to -3.6,
            // so the mirror starts at -(-4.6 + 1) = 3.6.
            return put(new Box(part + "L", -(x + w), y, z, w, h, d, delta, material, 1));
        }

        private Sheet put(Box box) {
            // Both collections must get the box: of(part) reads the map while pack reads all.
            parts.computeIfAbsent(box.part, k -> new ArrayList<>()).add(box);
            all.add(box);
            return this;
        }

        /** Shelf-pack the boxes by texture footprint, tallest first. Throws if they do not fit. */
        Sheet pack() {
            List<Box> order = new ArrayList<>(all);
            // Tallest footprint first, wider first on a tie.
            order.sort((a, b) -> b.footprintH() != a.footprintH()
                    ? b.footprintH() - a.footprintH()
                    : b.footprintW() - a.footprintW());
            // x is the next free column on the current shelf, y that shelf's top row, and row its
            // tallest footprint so far.
            int x = 0, y = 0, row = 0;
            // On the 128-wide Einherjar sheet the spear shaft (1×40×1, footprint 4×41) comes first
            // and lands at (0, 0), leaving x = 5 and row = 41; the 1×8×12 shield slab (26×20)
            // follows at (5, 0).
            for (Box box : order) {
                // A box that would cross the right edge starts a new shelf one texel below the
                // tallest box of the current one.
                if (x + box.footprintW() > width) {
                    x = 0;
                    y += row + 1;
                    row = 0;
                }
                box.u = x;
                box.v = y;
                // One texel of gap between neighbours on a shelf.
                x += box.footprintW() + 1;
                row = Math.max(row, box.footprintH());
            }
            // Shelves only move down, so the last shelf's bottom, y + row, is the lowest point
            // reached and the only one that needs checking.
            if (y + row > height) {
                throw new IllegalStateException(name + "'s boxes do not fit on its texture");
            }
            return this;
        }
    }

    /**
     * Built in this order while the class initialises; each builder ends with pack, so a sheet
     * that overflows its texture makes that initialisation fail.
     */
    public static final Sheet EINHERJAR = einherjar();
    public static final Sheet DESTROYER = destroyer();
    public static final Sheet RELICS = relics();

    /**
     * Compile-time constants, so they already hold their values when the sheet fields above run
     * the builders, though declared after them.
     */
    private static final int UP = 0, OUT = 1, BACK = 2;

    private VaultBoxes() {
    }

    private static Sheet einherjar() {
        Sheet s = new Sheet("The Einherjar", 128, 128);

        // Pelvis and tassets.
        s.add("pelvis",  -4, -2, -2,  8, 3, 4, 0,     MAIL);
        s.add("pelvis",  -4.5f, -2.6f, -2.5f,  9, 2, 5, 0,     LEATHER);
        s.add("pelvis",  -1, -2.8f, -2.9f,  2, 2, 1, 0,     GOLD);
        s.add("tassetF", -3.5f, 0, -0.5f,    7, 6, 1, 0,     STEEL);
        // tassetF and tassetB carry identical boxes but are separate parts, so of can return each
        // on its own.
        s.add("tassetB", -3.5f, 0, -0.5f,    7, 6, 1, 0,     STEEL);
        s.sym("tasset",  -4.6f, -0.5f, -2,   1, 5, 4, 0,     MAIL);

        // Torso.
        s.add("abdomen", -4, -5, -2, 8, 5, 4, 0, MAIL);
        s.add("abdomen", -3.5f, -4.5f, -2.4f, 7, 4, 1, 0, STEEL);
        s.add("chest", -4.5f, -7, -2.5f, 9, 7, 5, 0, STEEL);
        s.add("chest", -4,    -6.6f, -3.1f, 8, 5, 1, 0.0f, STEEL);
        s.add("chest", -3, -8.2f, -2.6f, 6, 2, 5, 0, STEEL);
        s.add("chest", -1, -6.2f, -3.5f, 2, 4, 1, -0.1f, GOLD);
        s.add("chest", -5.5f, -7.8f, 0.6f, 11, 2, 3, 0, CLOAK);
        // This pair lands under chestR and chestL, not in the chest list filled above.
        s.sym("chest", -5, -8, -1.5f, 3, 2, 2, 0, CLOAK);
        s.sym("clasp", -4.1f, -7.6f, -3.2f, 2, 2, 1, -0.1f, GOLD); // the brooches at the shoulders
        // Head.
        s.add("head", -4.0f, -8.0f, -4.0f, 8, 8, 8, 0, HELM);
        s.add("head", -3.0f, -6.5f, -4.6f, 6, 6, 1, 0, VISOR);
        s.sym("head", -4.5f, -6.0f, -4.5f, 2, 6, 3, 0, HELM);   // cheek and jaw
        s.add("head", -4.4f, -8.4f, -4.5f, 9, 2, 1, 0, HELM);       // the brow
        s.add("head", -0.5f, -9.6f, -4.4f, 1, 2, 9, 0, GOLD);
        s.add("head", -4.5f, -1.2f, -2.0f, 9, 2, 6, 0, HELM);

        // Crest: stem, blade, rings and horns.
        s.add("crestStem", -1.0f, -2.5f, -1.0f,  2, 3, 2, 0,    GOLD);
        s.add("crestBlade", -0.5f, -9.0f, -0.5f, 1, 9, 1, -0.05f, BLADE);
        s.add("crestBlade", -0.5f, -11.0f, -0.5f, 1, 2, 1, -0.25f, BLADE);
        // Parts ring0 to ring8; the first and last get delta 0.05, the seven between them 0.12.
        for (int i = 0; i < 9; i++)
            s.add("ring" + i, -0.5f, -1.8f, -0.5f, 1, 3, 1, i==0||i==8 ? 0.05f : 0.12f, GOLD);
        s.sym("horn", -0.5f, -2.5f, -0.5f, 1, 3, 1, -0.05f, GOLD);
        // Every limb part here (upper, pauldron, fore, thigh, shin) comes only from sym, so each
        // exists solely as an R and an L list.
        s.sym("upper", -2.5f, -1.5f, -2, 4, 6, 4, 0, MAIL);
        s.sym("pauldron", -3.6f, -2.8f, -3.0f, 5, 3, 6, 0,     STEEL);
        s.sym("pauldron", -3.9f, -1.2f, -3.2f, 4, 2, 6, 0.2f, STEEL);
        s.sym("pauldron", -4.1f, -3.2f, -3.1f, 1, 4, 6, 0,     GOLD);
        s.sym("fore", -2.0f, 0,    -2, 4, 6, 4, 0, MAIL);
        s.sym("fore", -2.3f, 0.8f, -2.3f, 4, 4, 4, 0.3f, STEEL);
        s.sym("fore", -1.5f, 5.4f, -2, 3, 2, 4, 0.1f, LEATHER);
        s.sym("thigh", -2.0f, 0,    -2, 4, 6, 4, 0, MAIL);
        s.sym("thigh", -2.2f, 0.5f, -2.6f, 4, 4, 1, 0, STEEL);
        s.sym("shin", -2.0f, 0,    -2, 4, 6, 4, 0, LEATHER);
        s.sym("shin", -2.3f, 0.4f, -2.7f, 4, 4, 1, 0.1f, STEEL);
        s.sym("shin", -2.0f, -1.0f, -2.9f, 4, 2, 1, 0,   GOLD); // the knee cop
        s.sym("shin", -2.3f, 4.0f, -3.0f, 4, 2, 5, 0.1f, LEATHER);
        // Every spear box shares one part; the shaft spans y = -24 to 16, the blade boxes extend
        // it to y = -34, and a 3-tall gold box starts at its other end, y = 16.
        s.add("spear", -0.5f, -24, -0.5f, 1, 40, 1, -0.12f, SHAFT);
        s.add("spear", -0.5f, -18, -0.5f, 1, 2,  1, 0.05f, GOLD);
        s.add("spear", -0.5f,   4, -0.5f, 1, 2,  1,  0.05f, GOLD);
        s.add("spear", -1.5f, -25, -0.5f, 3, 1, 1, 0, GOLD);
        // Spear head.
        s.add("spear", -1.0f, -31, -0.5f, 2, 6, 1, -0.05f,      BLADE);
        s.add("spear", -0.5f, -34, -0.5f,    1, 3, 1, -0.15f, BLADE);
        s.add("spear",-0.5f,16,-0.5f,    1, 3, 1, -0.2f, GOLD);

        // Three overlapping slabs one texel thick, centred on y = 0, z = 0 (12×8, 8×12 and 10×10
        // in y and z), together give a stepped, nearly round outline.
        s.add("shield",0.0f, -6,-4.0f,  1,12,8, 0,  SHIELD);
        s.add("shield", 0.0f, -4, -6, 1,8,12, 0, SHIELD);
        s.add("shield", 0.0f, -5, -5, 1,10,10, 0, SHIELD);

        s.add("shield",0.6f,-1.5f,-1.5f,  1,3,3,  0,  GOLD);
        s.add("shield",-1.0f,-2.0f,-0.5f,  1,4,1,  0,  LEATHER);
        for (int i = 0; i < 4; i++) {
            int w = 11 + i;                      // flap width per row
            // Dividing by 2.0f keeps the half texel: w = 11 starts at x = -5.5 and ends at 5.5, so
            // every flap, 11 to 14 wide, is centred on x = 0.
            s.add("cape" + i, -w/2.0f, 0, 0, w, 6, 1, 0, CLOAK);
        }
        // pack comes last, so every box above gets its u and v.
        return s.pack();
    }

    private static Sheet destroyer() {
        // Twice as wide as the Einherjar sheet: 256 by 128 texels.
        Sheet s = new Sheet("The Destroyer", 256, 128);

        s.add("pelvis",  -5, -1, -3, 10, 4, 6, 0,     GROOVE);
        s.add("pelvis", -5.5f, -1.0f, -3.5f, 11, 2, 7, 0.0f, BAND);
        s.add("pelvis", -6.0f,  1.3f,-3.6f, 12,  2, 7, 0.0f, BAND);
        s.add("pelvis", -1.5f, -0.2f, -4.3f,  3, 3, 1, 0.0f, BAND);
        s.add("abdomen", -4, -6.5f, -2.8f, 8, 7, 7, 0, GROOVE);
        // Three hoop pairs, each 2.15 further in y and 0.25 further in x than the last, all in
        // abdomenR and abdomenL.
        for (int i = 0; i < 3; i++)
            s.sym("abdomen", -4.7f + i*0.25f, -6.4f + i*2.15f, -3.4f + i*0.1f, 5, 2, 6, 0, BAND); // hoops
        // The chest front is a frame: side blocks from x = -6.5 to -2.5 (and mirrored), slabs
        // across its top and bottom, and the 6-tall middle filled by the separate plug part.
        s.sym("chest", -6.5f,   -10, -3.5f, 4, 10, 6, 0, GROOVE);
        s.add("chest", -2.5f,   -10, -3.5f, 5,  2, 6, 0, GROOVE);    // at the very top of the chest
        s.add("chest", -2.5f,    -2, -3.5f, 5,  2, 6, 0, GROOVE);    // and the bottom slab of the upright panel
        s.add("plug",  -2.5f,    -8, -3.5f, 5,  6, 6, 0, GROOVE);      // the middle slab is a plug of its own
        float[] rib = {0.2f, 0, 0.15f, 0.7f};
        // Each band row is split where the chest ends and the plug begins; oz is the width of the
        // piece on chest and ox = 2 that on plug, 6 in all for rows 0 to 2 and 5 for row 3.
        for (int i = 0; i < 4; i++) {
            // each plate is split into an outer part on the chest and an inner part on the plug
            int ox = 2, oz = (i == 3 ? 5 : 6) - ox;
            // Row 0 starts at x = -6.7, so its chest piece spans -6.7 to -2.7 and its plug piece
            // -2.7 to -0.7; each later row starts 0.2 higher in x and 2.2 higher in y, with rib
            // shifting it in z.
            float x = -6.7f + i*0.2f;
            s.sym("chest", x, -9.6f + i*2.2f, -6.0f + rib[i], oz, 2, 5, 0, BAND);
            s.sym("plug", x + oz, -9.6f + i*2.2f, -6.0f + rib[i], ox, 2, 5, 0, BAND);
        }
        // Studs frame the opening: columns at x = -3.5 and 2.5, rails at y = -9 and -2, with the
        // hollow and back wall set at z = -1 and 0 against the studs' z = -6.4.
        s.add("cavity", -3.5f, -9, -6.4f, 1,  8, 3, 0,  STUD);
        s.add("cavity",  2.5f, -9, -6.4f, 1,  8, 3, 0,  STUD);
        s.add("cavity", -2.5f, -9, -6.4f, 5,  1, 3, 0,  STUD);    // top rail
        s.add("cavity", -2.5f, -2, -6.4f, 5,  1, 3, 0,  STUD);    // bottom rail
        s.add("cavity", -2.5f, -8, -1.0f, 5,  6, 1, 0, HOLLOW);
        s.add("cavity", -2.5f, -8,  0.0f, 5,  6, 2, 0,  GROOVE);    // back wall
        s.add("chest", -5, -11.4f, -3.4f, 10, 2, 5, 0, BAND);      // the collar
        s.sym("chest", -8.2f, -9.4f, -3.0f,  2,  7, 6, 0, BAND);
        s.add("chest",   -5,    -9, 2.0f, 10,  7, 1, 0, HOLLOW);
        s.sym("chest",    -8, -10,  2.0f, 3, 10, 3, 0, BAND);
        s.sym("chest", -8.6f, -6.5f, 2.4f, 3,  3, 3, 0, BAND);
        s.add("chest", -5, -2, 2.0f, 10,  2, 3, 0, BAND);
        s.add("chest", -0.5f,-9.5f, 2.5f,  1,  8, 2, 0.1f, RIB);
        s.sym("back", 0, -4, -2, 5, 8, 2, 0, HATCH);
        s.sym("trap",-9,-1,-4, 9,4,8, 0, BAND);
        s.sym("trap",-7.5f,-2.2f,-3.4f,7,2,7, 0, BAND); // top band
        // Six spikes 1.2 apart along x, alternating z = -1.2 and 1.2; each spike call adds four
        // boxes, so trapR and trapL gain twelve each.
        for (int i = 0; i < 6; i++)
            spike(s, "trap",-6.5f + i*1.2f,-2.2f, i%2==0?-1.2f:1.2f, UP);
        s.add("neck",-2.0f,-3.0f,-2.0f, 4,3,4, 0, GROOVE);
        s.add("neck",-2.5f,-3.0f,-2.5f, 5,1,5,  0, BAND);
        s.add("neck",-2.5f,-1.5f,-2.5f, 5,1,5,  0, BAND);
        s.add("head", -3.0f, -9.0f, -2.0f, 6, 9, 5, 0, HEAD);
        s.sym("head", -3.6f, -9.0f, -3.6f, 1, 7, 6, 0, HEAD);      // cheek
        s.sym("head", -3.3f, -2.0f, -3.2f, 1, 2, 5, -0.1f, HEAD);  // jaw corner
        s.add("head", -2.0f, -0.8f, -3.8f, 4, 1, 2, 0, HEAD);        // chin tip
        s.add("head", -0.5f, -9.6f, -4.5f, 1, 10, 1, 0, HEAD);
        s.add("head", -0.5f,-10.2f, -4.9f, 1,  2, 8, 0, CROWN);
        s.add("core",-2.5f,-9.5f, -2.6f, 5,8, 1, 0, CORE);
        s.add("core",-2.0f,-8.5f, -3.1f, 4,6, 1, -0.2f, CORE);
        // the face panel, in two halves
        s.add("faceR", 0, -9, -1.0f, 3, 9, 1, 0, FACE);
        s.add("faceL", -3, -9, -1.0f, 3, 9, 1, 0, FACE);
        s.sym("crown",-5,-2,-3.8f, 5,2,7,  0,  CROWN);
        s.sym("crown",-5,-2,-4.8f, 5,4,1,  0,  CROWN);
        s.sym("crown",-5.2f,-2,-3.8f,1,3,7,0,  CROWN); // side piece
        s.sym("shoulder", -4, -3, -4, 6, 7, 8,     0, GROOVE);
        s.sym("shoulder",-3.5f,-3.8f, -3.0f, 5, 1, 6, 0, BAND);
        s.sym("shoulder",-4.5f,-2.6f, -4.5f, 7, 2, 9, 0, STUD);
        s.sym("shoulder",-4.8f,-0.1f, -4.7f,7, 2, 9,     0, STUD);
        s.sym("shoulder",-4.4f,2.4f, -3.8f, 6, 2, 8,     0, STUD);
        // three spikes on top of the shoulder, three on its outer side
        for (int i = 0; i < 6; i++)
            if (i < 3) spike(s, "shoulder",-2.9f+1.5f*i,       -3.8f, 0,
                    UP);
            else spike(s, "shoulder",-4.8f, -2.1f+1.9f*(i-3), 0, OUT);

        s.sym("upper",-2.5f,0,-2.5f, 5,8,5, 0, GROOVE);
        s.sym("fore",-3.0f,0,-3.0f,  6,8,6, 0, GROOVE);
        for (int i = 0; i < 3; i++) {
            s.sym("upper", -3.0f, 0.4f + i*2.5f, -3.0f, 6, 2, 6, 0, STUD);
            s.sym("fore", -3.5f, 0.4f + i*2.5f, -3.5f, 7, 2, 7, 0, STUD);
        }
        // upper gets four OUT spikes (i < 4) and fore five, 1.9 and 1.6 apart in y.
        for (int i = 0; i < 5; i++) {
            if (i < 4) spike(s, "upper", -3.0f, 1.4f + i*1.9f, 0, OUT);
            spike(s, "fore", -3.5f, 1.1f + i*1.6f, 0,    OUT);
            // With x = 0 the spike is centred on the limb's x, so the mirrored copy for the other
            // arm sits at the same local x; each forearm gets three such BACK spikes.
            if (i < 3) spike(s, "fore",  0, 1.5f + i*2.4f, 3.5f, BACK);
        }
        s.sym("fist",-3,0,-3, 6,5,6,  0.1f, FIST);
        s.sym("fist",-3,0.4f,-3.7f, 6,2,1,0,FIST);  // knuckles
        s.sym("fist",-3.4f,0.6f,-3.2f, 2,3,3,  0, FIST);   // thumb
        s.sym("fist",-2.6f,3.4f,-3.4f, 5,1,1,  0, FIST);   // binding strip
        s.sym("thigh", -3.0f, 0, -3.2f, 6, 7, 7, 0, GROOVE);
        // Three thigh bands 2.3 apart in y.
        for (int i = 0; i < 3; i++)
            s.sym("thigh", -3.5f, 0.3f + i*2.3f, -3.7f, 7, 2, 8, 0, BAND);
        s.sym("shin", -2.5f, 0, -2.5f, 5, 4, 5, 0, GROOVE);
        s.sym("shin", -3.0f, 0.3f, -3.0f, 6, 2, 6, 0, BAND);
        s.sym("shin", -2, -1.3f, -3.9f, 4, 2, 1,  0, BAND);
        s.sym("shin", -3.2f, 2.4f, -3.2f, 6, 2, 6, 0, BAND);
        s.sym("shin", -3.5f, 4.0f, -5.0f, 7, 2, 8, 0, FOOT);
        s.sym("shin", -3.0f, 3.2f, -5.6f, 6, 2, 2, 0, FOOT);
        return s.pack();
    }

    /** A mirrored pair of two-box spikes at (x, y, z), pointing UP, OUT or BACK. */
    private static void spike(Sheet s, String part, float x, float y, float z, int way) {
        // Only the axis named by way gets a unit step: OUT moves the R box towards negative x (sym
        // mirrors it for L), UP towards negative y, BACK towards positive z.
        float dx = way==OUT ? -1 : 0, dy = way==UP ? -1 : 0, dz = way==BACK ? 1 : 0;
        // Inner cube, centred 0.45 along the direction and enlarged by delta 0.05; for an UP spike
        // at y = -3.8 its minimum corner is y = -3.8 - 0.5 - 0.45 = -4.75.
        s.sym(part, x - 0.5f + dx*0.45f, y - 0.5f + dy*0.45f, z - 0.5f + dz*0.45f, 1, 1, 1, 0.05f, SPIKE);
        // Tip cube 1.2 along the same direction with delta -0.28, so for the same spike it starts
        // at y = -5.5.
        s.sym(part, x - 0.5f + dx*1.2f,  y - 0.5f + dy*1.2f,  z - 0.5f + dz*1.2f,  1, 1, 1, -0.28f, SPIKE);
    }

    private static Sheet relics() {
        // All the relics share one 256 by 256 texture, so their boxes are packed together.
        Sheet s = new Sheet("The vault's treasures", 256, 256);

        // Gauntlet on its stand.
        s.add("gStand",  -5, -2,   -5,   10, 2, 10, 0,     STONE_DARK);
        s.add("gStand",  -2, -8,   -2,   4,  6, 4,  0,     STONE_DARK);
        s.add("gStand",  -3.5f, -9,   -3,   7,  1, 6,  0,     GILT);
        s.add("gCuff",   -4, -6,   -3,   8,  6, 6,  0,     GILT);
        s.add("gCuff",   -4.5f, -2,   -3.5f, 9,  2, 7,  0,    GILT);
        s.add("gCuff",   -3.5f, -7,   -2.5f, 7,  1, 5,  0,    GILT);
        s.add("gHand",   -4, -6,   -2,   8,  6, 4,  0,     GILT);
        s.add("gHand",   -3.5f, -4.6f, -2.4f, 7,  3, 1,  0,    GILT);
        // Each tip is fingerlen - 3 tall, so an entry must exceed 3 for its tip to have height.
        int[] fingerlen = {5, 6, 6, 4};
        for (int i = 0; i < 4; i++) {
            s.add("gFinger" + i, -1, -3, -1,   2, 3, 2, -0.02f, GILT);
            // Tip boxes span from -(fingerlen - 3) to 0 in their own part: length 6 gives y = -3
            // and height 3.
            s.add("gTip" + i,    -1, -fingerlen[i] + 3, -1,   2, fingerlen[i] - 3, 2, -0.08f, GILT);
        }
        s.add("gThumb",  -1, -3,   -1,   2,  3, 2,  0,      GILT);
        s.add("gThumbTip", -1, -2, -1,   2,  2, 2,  -0.1f,  GILT);
        // Each gem is its own part, and all but the centre one are unit cubes centred on the
        // part's origin.
        s.add("gGemSoul", -0.5f, -0.5f, -0.6f, 1, 1, 1,  0.05f,  GEM_SOUL);
        s.add("gGemCentre", -1.5f, -4.5f, -2.9f, 3, 3, 1,  0.00f,  GEM_MIND);
        s.add("gGemSpace",   -0.5f, -0.5f, -0.5f, 1, 1, 1,  0.1f, GEM_SPACE);
        s.add("gGemReality", -0.5f, -0.5f, -0.5f, 1, 1, 1,  0.1f, GEM_REALITY);
        s.add("gGemPower",   -0.5f, -0.5f, -0.5f, 1, 1, 1,  0.1f, GEM_POWER);
        s.add("gGemTime",    -0.5f, -0.5f, -0.5f, 1, 1, 1,  0.1f, GEM_TIME);

        // Pillar and chalice.
        s.add("fPillar", -6, -3,  -6,  12, 3, 12, 0,    STONE_CARVED);
        s.add("fPillar", -4.5f, -21, -4.5f, 9,  18, 9,  0,    STONE_FLUTED);
        s.add("fPillar", -5.5f, -24, -5.5f, 11, 3, 11, 0,     STONE_CARVED);
        s.add("fPillar", -5, -4.5f, -5,   10, 2, 10, 0,    STONE_CARVED);
        s.add("fChalice", -2,   -4,   -2,  4, 4, 4,  0,  BRONZE);
        s.add("fChalice", -3.5f, -5.5f, -3.5f, 7, 2, 7,  0,  BRONZE);
        s.add("fChalice", -5,    -7.0f, -5,    10, 2, 10, 0,  BRONZE);
        // The rim is four walls around a square: two 13-wide walls at z = -6.5 and 5.5, and two
        // 11-deep ones at x = -6.5 and 5.5 fitting between them.
        s.add("fChalice", -6.5f, -11, -6.5f, 13, 4, 1,  0,  BRONZE);
        s.add("fChalice", -6.5f, -11, 5.5f, 13, 4,  1,  0,  BRONZE);
        s.add("fChalice", -6.5f, -11, -5.5f, 1,  4, 11, 0,  BRONZE);
        s.add("fChalice", 5.5f, -11, -5.5f, 1,  4, 11, 0,  BRONZE);
        // The lip is a second, wider ring at y = -12: 15-wide strips two deep at z = -7.5 and 5.5,
        // with 2×11 sides between them.
        s.add("fChalice", -7.5f, -12, -7.5f, 15, 1, 2,  0,  BRONZE);
        s.add("fChalice", -7.5f, -12, 5.5f, 15, 1,  2,  0,  BRONZE);
        s.add("fChalice", -7.5f, -12, -5.5f, 2,  1, 11, 0,  BRONZE);
        s.add("fChalice", 5.5f, -12, -5.5f, 2,  1, 11, 0,  BRONZE);
        s.add("fEmbers", -5.5f, -9, -5.5f, 11,  1, 11, 0,  EMBER);
        // Parts fProng0 to fProng3, one identical box each.
        for (int i = 0; i < 4; i++)
            s.add("fProng" + i, -0.5f, -5, -0.5f, 1, 5, 1, -0.1f, BRONZE);

        // Fork.
        s.add("tStand", -4, -2, -4, 8, 2, 8, 0, STONE_DARK);
        s.add("tStand", -2.5f, -4, -2.5f, 5, 2, 5, 0, STONE_CARVED);
        s.add("tFork", -1.5f, -7.5f, -1.5f,   3,  3, 3,  0,   GILT);     // hub
        s.add("tFork", -1, -16, -1, 2,  9, 2,  0,   GILT);
        s.add("tFork", -2, -17, -1.5f,   4,  1, 3,  0,   GILT);
        s.add("tFork", -4.5f, -19, -1, 9,  2, 2,  0,   GILT);
        s.sym("tTine", -1, -16, -1,   2,  16,2,-0.05f, GILT);
        s.sym("tTine", -1, -17.5f, -1,   2,2,2, -0.3f,GILT);

        // Tablet.
        s.add("lStand", -6.5f, -3, -3,   13, 3, 6, 0,     STONE_CARVED);
        s.add("lStand", -5.5f, -4, -2,   11, 1, 4, 0,     GILT);   // clasp
        s.add("lSlab",  -5,  -16,-1,     10, 16,2, 0,     TABLET);
        s.add("lSlab",  -4,  -17,-1,     8,  1, 2, 0,     TABLET);
        s.add("lSlab",  -2.5f,-18,-1,     5,  1, 2, 0,     TABLET);
        s.sym("lSlab",  -5.6f,-12,-1.5f, 1, 7,  3, 0,     GILT);    // support wings
        s.add("lSlab",  -2,  -10,-1.4f,  4,  4, 1, -0.1f, TABLET);

        // Plinth, mask and orb.
        s.add("ePlinth", -14,-10,-6, 28, 10,12, 0,        STONE_DARK);
        s.add("ePlinth", -15,-11,-6.5f,30, 1, 13, 0,        STONE_CARVED);
        s.add("ePlinth", -13,-11.2f,-5,  26, 1,  10, 0,    LIGHT);

        // The mask in two-wide columns, its top and bottom edges following curves of the distance from the centre.
        for (int c = -14; c < 14; c += 2) {
            // Fourteen columns, c = -14, -12, …, 12; each spans c to c + 2, so t is its centre's
            // distance from x = 0 and columns c and -2 - c come out equal.
            float t = Math.abs(c + 1);
            // For the outer column, t = 13: top = 3.4 - 4.2 × (13/14)² ≈ -0.22.
            float top = 3.4f - 4.2f * (t/14.0f) * (t/14.0f);
            // There bot = 10.5 - 3 × 1.4 = 6.3, so the height is round(6.52) = 7; the middle
            // columns (t = 1) get top ≈ 3.38 and bot 7.5, height 4.
            float bot = t <= 2.0f ? 7.5f : (t <= 10.0f ? 10.5f : 10.5f - (t - 10.0f) * 1.4f);
            // Math.max keeps every column at least one texel tall.
            s.add("eMask", c, top, -1.5f, 2, Math.max(1, Math.round(bot - top)), 3, 0, BRASS);
        }
        s.add("eMask", -10, 1.8f, -1.9f, 20, 1, 1,  0,  BRASS);
        s.add("eArchOuter",-2, -0.6f,-1.0f,  4,1,2,   0.15f, BRASS);
        s.add("eArchInner",   -1.5f,-0.5f,-0.5f,  3, 1, 1, 0.1f, BRASS);
        s.sym("eTab", -7, -2, -1, 7, 4, 2, 0, BRASS);
        // A 6-texel cube with three 8-long bars through it along y, x and z, all centred on the
        // origin.
        s.add("eOrb", -3, -3, -3,   6,  6, 6, 0,     ORB);              // central cube
        s.add("eOrb", -2, -4, -2,   4,  8, 4, 0,     ORB);
        s.add("eOrb", -4, -2, -2,   8,  4, 4, 0,     ORB);
        s.add("eOrb", -2, -2, -4,   4,  4, 8, 0,     ORB);

        // Skull with wings and horns.
        s.add("cStand", -14, -2, -7, 28, 2, 14, 0,     STONE_DARK);
        s.add("cSkull", -4.5f, -5,  -4.5f,  9, 5, 8, 0, SKULL);
        s.add("cSkull", -6.5f, -12, -5.0f, 13,  7, 9, 0,   SKULL);
        s.add("cSkull", -6.0f, -17, -4.0f, 12,  5, 9, 0, SKULL);
        s.add("cSkull",-4.5f, -19, -3,      9,  2, 7, 0,   SKULL); // brow ridge
        s.add("cSkull", -0.5f, -20, -4.0f,  1, 3, 8,  0, SKULL); // crest
        s.add("cSkull", -0.5f, -13.5f, -5.6f,  1, 4, 1,  0, SKULL);
        s.sym("cSkull", -9, -10,      -3, 3, 2, 4,  0, SKULL);
        s.sym("cWing", -22, -2, -2.0f, 22, 4,  4,  0, CROWN_STONE);
        // Four feathers 5 apart in x along the wing's y = 2 edge, each mirrored with it.
        for (int i = 0; i < 4; i++) s.sym("cWing", -20 + 5*i,   2,   -1.5f, 3,  2, 3,  -0.1f, CROWN_STONE);
        // thick and length pair up by index.
        int[] thick = {4, 3, 3, 2, 1}, length = {7, 7, 6, 6, 5};
        for (int i = 0; i < 5; i++) {
            // Half the thickness centres each horn on x = 0, z = 0: index 1 is 3 thick, so it
            // spans -1.5 to 1.5, and y runs from -length to 0.
            float t = thick[i] / 2.0f;
            // Parts run from cHorn0R/cHorn0L to cHorn4R/cHorn4L; the last, thinnest horn gets
            // delta -0.1, the rest 0.05.
            s.sym("cHorn" + i, -t, -length[i], -t,   thick[i], length[i],thick[i],  i == 4 ? -0.1f : 0.05f, CROWN_STONE);
        }

        // Pedestal and casket.
        s.add("pPedestal", -6, -2, -6,  12, 2, 12, 0,   STONE_CARVED);
        s.add("pPedestal", -4, -14, -4,  8,  12, 8,  0, STONE_FROST);
        // With the mirror across x, these two calls place four posts, at x = -5 and 4 and z = -5
        // and 4.
        s.sym("pPedestal", -5, -13, -5.0f,  1,  10, 1,  0, STONE_CARVED);  // corner posts
        s.sym("pPedestal", -5, -13,  4,     1,  10, 1,  0, STONE_CARVED);
        s.add("pPedestal",-9.5f, -16, -6.5f, 19, 2,  13, 0,   STONE_CARVED);
        s.add("pPedestal",-8.5f, -17, -5.5f, 17, 1, 11, 0, ICE);
        s.add("casket", -8, -12, -5, 16, 11, 10, 0, CASKET_CORE);
        s.add("casket",-8.5f, -1.2f, -5.5f, 17,  1, 11, 0, CASKET); // base plate
        // Top rails at z = -5.5 and 4.5; the sym call below adds the two side rails between them,
        // at x = -8.6 and 7.6.
        s.add("casket",-8.5f, -12.8f,-5.5f, 17, 1, 1, 0, CASKET);
        s.add("casket",-8.5f, -12.8f, 4.5f,17, 1, 1, 0, CASKET);
        s.sym("casket",-8.6f, -12.8f, -5.0f, 1, 1,10,  0, CASKET);

        // Key.
        s.add("kPost", -1.5f, -12, -1.5f,  3, 12, 3,   0,     CASKET);
        s.add("kPost", -2, -13.5f, -2,   4,  1, 4,   0,     CASKET);
        s.add("kPost", -1, -14.5f, -1,   2,  1, 2,   -0.15f,CASKET);
        s.add("kPost",-2, -0.6f, -2, 4,  1, 4, 0, CASKET);      // broad shoe at the foot
        s.add("kBulge",  -1, -9, -0.5f, 2, 6, 1, 0, CASKET);
        s.add("kBulge",  -0.5f,-10.5f,-0.5f, 1, 9,  1,  0, CASKET);
        s.add("kCrest",  -2, -1, -0.5f, 4, 1, 1,  0,  CASKET);
        s.add("kCrest",  -1, -2, -0.5f, 2, 1, 1,  -0.05f,  CASKET);
        s.add("kRing",  -0.5f,-1.5f, -0.5f,  1, 3, 1,  0.05f,CASKET);

        // Plinth and cradle.
        s.add("plinth", -7, -2,  -7,   14, 2, 14, 0,     STONE_CARVED);
        s.add("plinth", -5.5f,-14,-5.5f, 11, 12, 11, 0,     STONE_DARK);
        s.add("plinth", -6.5f,-16,-6.5f, 13,  2, 13, 0,     STONE_CARVED);
        s.add("cradle",-4, -17, -4,     8, 1, 8,    0,     GILT);
        // Parts cradleProng0 to cradleProng3, one box each.
        for (int i = 0; i < 4; i++)
            s.add("cradleProng" + i, -0.5f, -4, -0.5f,  1, 4, 1, -0.1f, GILT);

        return s.pack();
    }
}
