/*
 * Builds a single 256x256 box sheet named "Odin" and exposes it through SHEET. The horse body and
 * tack come first, then the rider, helm and horns, arms, cape and spear. Each box goes in through
 * add, or through sym for mirrored pairs, under a part key such as "barrel" or "upFo". Each box is
 * tagged with one of the int constants, and the sheet is packed once when the class initialises.
 */
package com.veldeno.eternity.client.render;

/**
 * Odin's box layout on one 256x256 sheet: the horse with its tack, the armoured rider,
 * helm and horns, cape and Gungnir.
 */
public final class OdinBoxes {

    /**
     * The class only holds constants and the sheet, so it is never instantiated.
     */
    private OdinBoxes() {}

    // ── horse ──────────────────────────────────────────────────────────────────
    public static final int HIDE = 70;    // horse body
    public static final int MANE = 71;    // mane, forelock, tail, fetlock tufts
    public static final int MUZZLE = 72;
    public static final int HOOF = 73;

    // ── tack and trim ──────────────────────────────────────────────────────────
    public static final int CAPARISON = 74;
    public static final int BARD = 75;
    public static final int SADDLE = 76;
    public static final int BRIGHT = 77;  // metal fittings and trim
    public static final int HORN = 78;

    // ── rider ──────────────────────────────────────────────────────────────────
    public static final int FACE = 80;
    public static final int BEARD = 81;
    public static final int HAIR = 82;
    public static final int HELM = 83;
    public static final int MAIL = 84;
    public static final int CUIRASS = 85;
    public static final int PLATE = 86;
    public static final int CAPE = 87;
    public static final int CLOTH = 88;   // hose
    public static final int BOOT = 89;

    // ── gauntlets and spear ────────────────────────────────────────────────────
    public static final int GLOVE = 90;
    public static final int SHAFT = 91;
    public static final int BLADE = 92;

    /** Number of cape strips. */
    public static final int CAPE_SEGMENTS = 4;

    /** Number of tail segments. */
    public static final int TAIL_SEGMENTS = 4;

    /**
     * The horn loop relies on this being 4, because its switch gives indices 0 to 2 their own
     * shapes and routes index 3 to the default tip.
     */
    public static final int HORN_SEGMENTS = 4;

    /** Leg key suffixes, fore legs first. */
    public static final String[] LEGS = { "Fo", "Fi", "Ho", "Hi" };

    /**
     * This must stay below LEGS: LEGS is a runtime-initialised array, and odin() would read null
     * if it ran first.
     */
    public static final VaultBoxes.Sheet SHEET = odin();

    private static VaultBoxes.Sheet odin() {
        VaultBoxes.Sheet s = new VaultBoxes.Sheet("Odin", 256, 256);

        // barrel with caparison, barding and saddle
        s.add("barrel", -5.0F, -4.0F, -25.0F, 10, 10, 26, 0.0F, HIDE);   // torso shell
        // The caparison is 11 wide at x -5.5, so it overhangs the 10-wide hide by 0.5 on each
        // side. It spans y -4.6 to 2.4, and the trim on the next line starts exactly at 2.4.
        s.add("barrel", -5.5F, -4.6F, -21.0F, 11, 7, 19, 0.0F, CAPARISON);
        s.add("barrel", -5.5F, 2.4F, -21.0F, 11, 2, 19, 0.05F, BRIGHT);
        // The breastplate runs from z -26.6 to -24.6, just in front of the hide's nose end at -25.
        // The crupper on the next line extends past its rear end at z 1.
        s.add("barrel", -5.0F, -3.0F, -26.6F, 10, 8, 2, 0.15F, BARD);    // breastplate and crupper
        s.add("barrel", -5.0F, -4.9F, -3.5F, 10, 4, 6, 0.1F, BARD);
        s.add("barrel", -3.5F, -6.2F, -16.0F, 7, 2, 8, 0.0F, SADDLE);
        // The saddle spans z -16 to -8, so the pommel (-16.6 to -14.6) sits at its front and the
        // cantle (-9.4 to -7.4) at its back, with the nose at -z.
        s.add("barrel", -1.5F, -8.4F, -16.6F, 3, 3, 2, 0.0F, BRIGHT);    // pommel
        s.add("barrel", -3.5F, -8.6F, -9.4F, 7, 3, 2, 0.0F, BRIGHT);     // cantle

        // head and neck, nose at -z
        s.add("neck", -2.5F, -13.0F, -4.0F, 5, 14, 7, 0.0F, HIDE);
        s.add("neck", -2.5F, -13.0F, -4.4F, 5, 12, 2, 0.2F, BARD);
        s.add("neck", -1.0F, -14.5F, 1.8F, 2, 15, 3, 0.0F, MANE);        // mane crest
        s.add("horseHead", -2.5F, -4.0F, -9.0F, 5, 5, 9, 0.0F, HIDE);
        s.add("horseHead", -2.0F, -2.6F, -13.0F, 4, 4, 4, 0.0F, MUZZLE);
        s.add("horseHead", -2.5F, -4.4F, -11.2F, 5, 2, 9, 0.12F, BARD);  // chanfron
        s.add("horseHead", -0.5F, -5.6F, -10.0F, 1, 2, 6, 0.0F, BRIGHT); // bridle crown
        s.add("horseHead", -1.0F, -5.2F, -1.5F, 2, 2, 4, 0.0F, MANE);    // forelock
        s.sym("ear", -0.5F, -3.0F, -0.5F, 1, 3, 1, 0.0F, HIDE);          // ears, mirrored

        // tail, then the four legs
        for (int i = 0; i < TAIL_SEGMENTS; i++) {
            // The first tail segment is 5 tall and the rest are 6. The float grows with the index:
            // 0, 0.12, 0.24, 0.36.
            s.add("tail" + i, -1.5F, 0.0F, -1.5F, 3, i == 0 ? 5 : 6, 3, i * 0.12F, MANE);
        }
        for (String leg : LEGS) {
            boolean fore = leg.charAt(0) == 'F';
            if (fore) {
                // Each offset is minus half the width, which centres the box on its pivot: 3 wide
                // at -1.5 for fore legs, 4 wide at -2.0 for hind legs.
                s.sym("up" + leg, -1.5F, 0.0F, -1.5F, 3, 7, 3, 0.0F, HIDE);
            } else {
                s.sym("up" + leg, -2.0F, 0.0F, -2.0F, 4, 8, 4, 0.0F, HIDE);
            }
            // The guard is 2 tall, so it spans 4.6 to 6.6 on the 7-tall fore upper leg and 5.6 to
            // 7.6 on the 8-tall hind one. Both end 0.4 above the segment's bottom.
            s.sym("up" + leg, -1.5F, fore ? 4.6F : 5.6F, -2.0F, 3, 2, 3, 0.15F, BARD);  // leg guard
            s.sym("low" + leg, -1.0F, 0.0F, -1.0F, 2, fore ? 7 : 6, 2, 0.0F, HIDE);
            // The tufts end 0.2 above the lower leg's bottom in both cases: 4.8 + 2 inside 7 for
            // fore legs, and 3.8 + 2 inside 6 for hind legs.
            s.sym("low" + leg, -1.5F, fore ? 4.8F : 3.8F, -1.5F, 3, 2, 3, 0.0F, MANE); // fetlock tufts
            s.sym("hoof" + leg, -1.5F, 0.0F, -1.5F, 3, 2, 3, 0.0F, HOOF);
        }

        // rider
        s.add("hips", -4.0F, -2.0F, -2.5F, 8, 3, 5, 0.0F, MAIL);         // mail skirt
        s.add("hips", -4.5F, -2.6F, -3.0F, 9, 2, 6, 0.0F, PLATE);        // lame skirt
        s.add("hips", -1.5F, -3.0F, -3.4F, 3, 3, 1, 0.0F, BRIGHT);       // belt buckle
        s.sym("fauld", -1.0F, 0.0F, -3.0F, 1, 4, 6, 0.0F, PLATE);
        s.sym("thigh", -2.0F, 0.0F, -2.0F, 4, 7, 4, 0.0F, CLOTH);
        s.sym("thigh", -2.0F, 0.6F, -2.6F, 4, 5, 1, 0.1F, PLATE);
        s.sym("shin", -2.0F, 0.0F, -2.0F, 4, 7, 4, 0.0F, BOOT);
        s.sym("shin", -2.0F, 0.0F, -2.7F, 4, 5, 1, 0.15F, PLATE);
        s.sym("shin", -2.0F, 5.2F, -3.4F, 4, 2, 5, 0.1F, BOOT);

        s.add("abdomen", -4.0F, -5.0F, -2.5F, 8, 5, 5, 0.0F, MAIL);      // hauberk
        s.add("abdomen", -3.5F, -4.6F, -2.9F, 7, 4, 1, 0.0F, PLATE);     // splint
        s.add("chest", -4.5F, -7.0F, -3.0F, 9, 7, 6, 0.0F, CUIRASS);
        s.add("chest", -4.0F, -6.4F, -3.6F, 8, 5, 1, 0.0F, CUIRASS);     // breastplate front
        s.add("chest", -3.5F, -8.6F, -3.2F, 7, 2, 6, 0.0F, PLATE);       // gorget over the shoulders
        s.add("chest", -5.5F, -8.2F, 0.8F, 11, 2, 3, 0.0F, CAPE);        // cape collar
        s.sym("clasp", -1.0F, -1.0F, -0.5F, 2, 2, 1, 0.0F, BRIGHT);      // cape clasps

        s.add("head", -4.0F, -8.0F, -4.0F, 8, 8, 8, 0.0F, FACE);         // face
        s.add("head", -4.0F, -2.6F, -4.6F, 8, 4, 1, 0.15F, BEARD);
        s.add("head", -4.0F, -5.0F, 3.4F, 8, 7, 1, 0.15F, HAIR);         // hair
        s.add("beard", -3.5F, -0.5F, -1.0F, 7, 6, 2, 0.0F, BEARD);
        s.add("beardTip", -2.5F, 0.0F, -1.0F, 5, 4, 2, 0.0F, BEARD);
        s.add("beardTip", -1.5F, 3.5F, -0.8F, 3, 2, 1, 0.0F, BEARD);

        // helm and horns
        s.add("helm", -4.5F, -9.0F, -4.5F, 9, 4, 9, 0.05F, HELM);
        s.add("helm", -4.5F, -5.4F, -4.5F, 9, 1, 9, 0.15F, BRIGHT);      // brow band
        s.add("helm", -0.5F, -10.6F, -4.9F, 1, 2, 10, 0.0F, BRIGHT);     // crown ridge
        s.sym("cheek", -0.5F, 0.0F, -2.5F, 1, 5, 5, 0.0F, HELM);         // cheek guards, mirrored
        for (int i = 0; i < HORN_SEGMENTS; i++) {
            switch (i) {
                case 0 -> s.sym("horn" + i, -1.5F, -1.5F, -1.5F, 3, 3, 3, 0.0F, HORN); // boss
                // Horn segments 1 and 2 have the same 2x5x2 shape and differ only in the sign of
                // the float. Segment 3 is a thinner 1x4x1 tip.
                case 1 -> s.sym("horn" + i, -1.0F, -5.0F, -1.0F, 2, 5, 2, 0.1F, HORN);
                case 2 -> s.sym("horn" + i, -1.0F, -5.0F, -1.0F, 2, 5, 2, -0.1F, HORN);
                default -> s.sym("horn" + i, -0.5F, -4.0F, -0.5F, 1, 4, 1, 0.0F, HORN);
            }
        }

        s.sym("upper", -3.0F, -1.5F, -2.0F, 4, 6, 4, 0.0F, MAIL);       // upper arm
        s.sym("pauldron", -4.6F, -3.2F, -3.5F, 6, 3, 7, 0.0F, PLATE);
        s.sym("pauldron", -5.0F, -1.4F, -3.5F, 5, 2, 7, 0.1F, PLATE);
        s.sym("pauldron", -5.3F, 0.2F, -3.5F, 4, 2, 7, 0.1F, PLATE);
        s.sym("pauldron", -4.6F, -3.6F, -3.5F, 6, 1, 7, 0.05F, BRIGHT); // rim
        s.sym("fore", -2.0F, 0.0F, -2.0F, 4, 7, 4, 0.0F, MAIL);          // mail sleeve
        s.sym("fore", -2.0F, 0.6F, -2.0F, 4, 4, 4, 0.35F, PLATE);        // vambrace
        s.sym("fore", -2.0F, 5.0F, -2.0F, 4, 2, 4, 0.25F, GLOVE);        // gauntlet

        // cape strips, widening downwards
        for (int i = 0; i < CAPE_SEGMENTS; i++) {
            // The width runs 11, 12, 13, 14. The division must be floating, because -w / 2 in
            // integers would give -5 for width 11 and shift the strip off centre by half a unit.
            int w = 11 + i;
            // Only the last strip (i == 3) is 8 tall; the others are 7.
            s.add("cape" + i, -w / 2.0F, 0.0F, 0.0F, w, i == 3 ? 8 : 7, 1, 0.0F, CAPE);
        }

        // Gungnir: shaft, fittings and spearhead
        s.add("gungnir", -0.5F, -30.0F, -0.5F, 1, 52, 1, -0.1F, SHAFT);
        s.add("gungnir", -0.5F, -10.0F, -0.5F, 1, 2, 1, 0.12F, BRIGHT); // lashings
        s.add("gungnir", -0.5F, 4.0F, -0.5F, 1, 2, 1, 0.12F, BRIGHT);
        s.add("gungnir", -1.5F, -32.0F, -1.5F, 3, 2, 3, 0.0F, BRIGHT);   // socket
        // The wings are added as an explicit left/right pair at x -3.5 and 1.5 under the same key,
        // rather than through sym.
        s.add("gungnir", -3.5F, -33.0F, -0.5F, 2, 1, 1, 0.0F, BRIGHT);   // wings
        s.add("gungnir", 1.5F, -33.0F, -0.5F, 2, 1, 1, 0.0F, BRIGHT);
        s.add("gungnir", -3.5F, -35.0F, -0.5F, 1, 2, 1, 0.0F, BRIGHT);
        s.add("gungnir", 2.5F, -35.0F, -0.5F, 1, 2, 1, 0.0F, BRIGHT);
        s.add("gungnir", -1.5F, -40.0F, -0.5F, 3, 8, 1, 0.0F, BLADE);    // leaf blade
        s.add("gungnir", -0.5F, -41.0F, -0.5F, 1, 9, 1, 0.15F, BLADE);
        s.add("gungnir", -0.5F, -43.0F, -0.5F, 1, 2, 1, -0.15F, BLADE);
        s.add("gungnir", -0.5F, 22.0F, -0.5F, 1, 3, 1, -0.1F, BRIGHT);   // ferrule

        // The packed result becomes SHEET, so this runs once per class load.
        return s.pack();
    }
}
