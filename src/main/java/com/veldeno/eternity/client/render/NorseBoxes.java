/*
 * Builds the box layout for each figure as plain data. Each of the eleven private builders creates
 * a VaultBoxes.Sheet, adds boxes through add or sym, and returns the result of pack. Each box gets
 * a part name, three offsets, three sizes, a float and a material id. The shared helpers (body,
 * skirt, hem, cloak, axe and skull) write into the sheet they are handed, so a builder calls them
 * in turn and then layers more boxes under the same part names. All sheets are built once, while
 * the class initialises, into SHEETS, which is indexed by the figure id constants. PANELS and
 * PLEAT_WIDTHS sit above SHEETS, and because static fields initialise in textual order, skirt, hem
 * and unveiled can read them while SHEETS is filled.
 */
package com.veldeno.eternity.client.render;

/**
 * Box layouts for the Norse figures and for Death in her several faces. Each sheet
 * lists its boxes by part name, together with the material id each box is drawn with.
 * <p>
 * Geometry is in {@link VaultBoxes}. This file is the proportions and the ids.
 */
public final class NorseBoxes {
    /**
     * The private constructor means the class only holds constants and static builders.
     */
    private NorseBoxes() {}

    /** Material ids. */
    public static final int SKIN = 0;
    /**
     * The ids run without gaps from SKIN at 0 to SOCKET at 61. Boxes refer to materials only by
     * these numbers, so renumbering one changes every box that uses it. A literal 0 passed as a
     * material means SKIN.
     */
    public static final int FACE = 1;
    public static final int HAIR = 2;
    public static final int DRESS = 3;
    public static final int APRON = 4;
    public static final int BROOCH = 5;
    public static final int BEADS = 6;
    public static final int TUNIC = 7;
    public static final int TROUSERS = 8;
    public static final int WRAPS = 9;
    public static final int SHOE = 10;
    public static final int BELT = 11;
    public static final int CLOAK = 12;
    public static final int PIN = 13;
    public static final int BEARD = 14;
    public static final int ROBE = 15;
    public static final int HOOD = 16;
    public static final int BONE = 17;
    public static final int NOSE = 18;
    public static final int MAIL = 19;
    public static final int HELM = 20;
    public static final int SHROUD = 21;
    public static final int HAFT = 22;
    public static final int AXE_HEAD = 23;
    public static final int SLEEVE = 24;
    public static final int KERCHIEF = 25;
    public static final int LID = 26;
    public static final int MOUTH = 27;
    public static final int HAND = 28;
    public static final int MANTLE = 29;
    public static final int HAIRPIN = 30;
    public static final int TEETH = 31;
    public static final int RIBS = 32;
    public static final int KNIFE = 33;
    public static final int LEAVES = 34;
    public static final int BLADE = 35;
    public static final int GEM = 36;
    public static final int SILK = 37;
    public static final int REGALIA = 38;
    public static final int FLESH = 39;
    public static final int GOWN = 40;
    public static final int GLOVE = 41;
    public static final int JEWEL = 42;
    public static final int TOP = 43;
    public static final int SHORTS = 44;
    public static final int NET = 45;
    public static final int BOOT = 46;
    public static final int CUFF = 47;
    public static final int CLIP = 48;
    public static final int EYEBALL = 49;
    public static final int GUT = 50;
    public static final int FLAP = 51;
    public static final int JAWBONE = 52;
    public static final int SUIT = 53;
    public static final int STOCKING = 54;
    public static final int RIBBON = 55;
    public static final int CAPE = 56;
    public static final int NECKLACE = 57;
    public static final int BAND = 58;
    public static final int SASH = 59;
    public static final int SKULL = 60;
    public static final int SOCKET = 61;

    /** Figure ids, in {@link #SHEETS} order. */
    public static final int STRANGER = 0, DEATH = 1, RAGNA = 2, HRAFN = 3, DRAUGR = 4,
            GARDENER = 5, AYESHA = 6, MAGUS = 7, SPAWN = 8, TEMPTRESS = 9,
            UNVEILED = 10;

    // ── Proportions. ────────────────────────────────────────────────────────────

    /** Panels in a cloak. */
    public static final int CLOAK_SEGMENTS = 3;
    /** Braid segments. */
    public static final int BRAID = 3;
    /** Beard rows. */
    public static final int BEARD_SEGMENTS = 2;

    /** Width of each cape pleat. */
    public static final int[] PLEAT_WIDTHS = {2, 2, 2, 3};

    /** Turn of each cape pleat. */
    public static final float[] PLEAT_TURNS = {0.35f, -0.35f, 0.10f, -1.30f};
    /** Cape pleats, panels per pleat, and panel length. */
    public static final int CAPE_PLEATS = 4, CAPE_SEGMENTS = 4, CAPE_LENGTH = 7;

    /** Loose drapes beside the cape, and their length. */
    public static final int DRAPES = 3, DRAPE_LENGTH = 6;

    /** Skirt panels: front, back and side, each right and left. */
    public static final String[] PANELS = {"FR", "FL", "BR", "BL", "SR", "SL"};

    /** One sheet per figure, indexed by the figure ids. */
    public static final VaultBoxes.Sheet[] SHEETS = {
            stranger(), death(), ragna(), hrafn(), draugr(),
            gardener(), ayesha(), magus(), spawn(), temptress(), unveiled(),
    };

    // ── The figure. ─────────────────────────────────────────────────────────────

    /** The shared human body; slender and gaunt figures get thinner arms. */
    private static void body(VaultBoxes.Sheet s, boolean slender, boolean gaunt,
                             int torso, int sleeve, int legs, int sole, int fist) {
        // The torso material covers all three trunk boxes, pelvis, abdomen and chest, which stack
        // from y -2 upward in their own parts.
        s.add("pelvis", -4, -2, -2, 8, 3, 4, 0.00f, torso);
        // A slender abdomen is 7 wide starting at -3.5 instead of 8 at -4, so it stays centred:
        // -3.5 + 7/2 = 0.
        s.add("abdomen", slender ? -3.5f : -4, -5, -2, slender ? 7 : 8, 5, 4, 0.00f, torso);
        s.add("chest", -4, -7, -2, 8, 7, 4, 0.00f, torso);
        s.add("head", -4, -8, -4, 8, 8, 8, 0.00f, FACE);
        // A second, smaller box filed under the head name: 3 by 2 by 3, centred on x and z, drawn
        // with SKIN rather than FACE.
        s.add("head", -1.5f, -0.5f, -1.5f, 3, 2, 3, 0.00f, SKIN);
        // Gaunt figures pass -0.20 as the float here instead of -0.12.
        s.add("nose", -0.5f, 0.0f, -1, 1, 2, 1, gaunt ? -0.20f : -0.12f, NOSE);
        // The lids and the mouth have zero depth, so they are flat. The lids start at x -3 and 1
        // and are 2 wide each, so they mirror about x = 0.
        s.add("lid", -3, 0, 0, 2, 1, 0, 0.00f, LID);
        s.add("lid", 1, 0, 0, 2, 1, 0, 0.00f, LID);
        s.add("mouth", -1, 0, 0, 2, 1, 0, 0.00f, MOUTH);

        // Arm width is 3 for slender or gaunt figures and 4 otherwise. ins is half of it, 1.5 or
        // 2, so each arm box starts at -ins and is centred on its part; a gaunt draugr's upper arm
        // spans -1.5 to 1.5.
        int w = slender || gaunt ? 3 : 4;
        float ins = w / 2f;
        s.sym("upper", -ins, -1.5f, -ins, w, 6, w, 0.00f, sleeve);
        // The forearm takes the sleeve material. A sleeve of 0 resolves to SKIN, which is also id
        // 0.
        s.sym("fore", -ins, 0, -ins, w, 4, w, -0.05f, sleeve == 0 ? SKIN : sleeve);
        // The hand and fingers start a quarter unit inside the arm's left edge, at -ins + 0.25.
        s.sym("hand", -ins + 0.25f, 0, -1, w, 1, 2, -0.10f, fist);
        s.sym("fingers", -ins + 0.25f, 0, -0.5f, w, 2, 1, -0.08f, fist);
        s.sym("thumb", -0.5f, 0, -0.5f, 1, 1, 1, -0.10f, fist);

        // The legs are 4 wide for every body, whatever slender or gaunt say.
        s.sym("thigh", -2, 0, -2, 4, 6, 4, 0.00f, legs);
        s.sym("shin", -2, 0, -2, 4, 5, 4, -0.02f, legs);
        // The foot spans z -3 to 2, so it reaches one unit further forward than the shin's -2.
        s.sym("foot", -2, 0, -3, 4, 1, 5, 0.0f, sole);
    }

    /** Six skirt panels, each an upper box and a wider lower one. */
    private static void skirt(VaultBoxes.Sheet s, int straight, int belled, float turn, int mat) {
        // Walks PANELS in order and adds two boxes per panel, an upper one named like skirtFR and
        // a lower one like skirtFR2, twelve in all.
        for (String panel : PANELS) {
            // A leading S marks a side panel. Side panels are 1 thick in x and spread along z;
            // front and back panels spread along x and are 1 thick in z.
            boolean side = panel.charAt(0) == 'S';
            int w = side ? 4 : 5;
            if (side) {
                s.add("skirt" + panel, -0.5f, 0, -w / 2f, 1, straight, w, turn, mat);
                // The lower box is one unit wider and stays centred. For a side panel, w = 4 gives
                // an upper box from z -2 to 2 and a lower one from -2.5 to 2.5. The straight and
                // belled arguments set the two heights.
                s.add("skirt" + panel + "2", -0.5f, 0, -(w + 1) / 2f, 1, belled, w + 1, turn, mat);
            }
            else {
                // For a front or back panel, w = 5 gives an upper box from x -2.5 to 2.5 and a
                // lower one from -3 to 3.
                s.add("skirt" + panel, -w / 2f, 0, -0.5f, w, straight, 1, turn, mat);
                s.add("skirt" + panel + "2", -(w + 1) / 2f, 0, -0.5f, w + 1, belled, 1, turn, mat);
            }
        }
    }

    /** A single-box hem: four front and back panels, and two sides one shorter. */
    private static void hem(VaultBoxes.Sheet s, int length, float turn, int mat) {
        // Takes only the first four PANELS entries, FR, FL, BR and BL, so hem relies on the front
        // and back names coming before the side names in that array.
        for (int i = 0; i < 4; i++) {
            String p = PANELS[i];
            s.add("skirt" + p, -2.5f, 0, -0.5f, 5, length, 1, turn, mat);
        }
        // The sides are one shorter: hem(s, 6, ...) makes 6-long front and back panels and 5-long
        // sides. Unlike skirt, no lower "2" boxes are added.
        s.add("skirtSR", -0.5f, 0, -2, 1, length - 1, 4, turn, mat);
        s.add("skirtSL", -0.5f, 0, -2, 1, length - 1, 4, turn, mat);
    }

    /** A cloak of panels, each one wider than the last; the last is one shorter. */
    private static void cloak(VaultBoxes.Sheet s, int width, int length, int mat) {
        // Worked example: cloak(s, 9, 5, MANTLE) adds cloak0 at 9 by 5, cloak1 at 10 by 5 and
        // cloak2 at 11 by 4. Each panel starts at -w/2, so all are centred.
        for (int i = 0; i < CLOAK_SEGMENTS; i++) {
            int w = width + i;
            // Only the panel whose index equals CLOAK_SEGMENTS - 1 is shortened, so changing the
            // segment count moves the short panel to the new last index.
            s.add("cloak" + i, -w / 2f, 0, -0.5f, w, i == CLOAK_SEGMENTS - 1 ? length - 1 : length, 1, 0f, mat);
        }
    }

    // ── The stranger. ───────────────────────────────────────────────────────────

    private static VaultBoxes.Sheet stranger() {
        // The stranger has a slender body, so its arms are 3 wide and its abdomen 7 wide. Dress
        // covers the torso, sleeves and legs, with SHOE soles and HAND fists.
        VaultBoxes.Sheet s = new VaultBoxes.Sheet("The stranger", 128, 128);
        body(s, true, false, DRESS, DRESS, DRESS, SHOE, HAND);
        skirt(s, 6, 6, 0.05f, DRESS);
        // The apron boxes start at z -2.45, 0.45 ahead of the body's chest front at -2, so they
        // sit over the dress.
        s.add("chest", -3.6f, -6.2f, -2.45f, 7, 7, 1, 0f, APRON);
        s.add("abdomen", -3.2f, -5, -2.45f, 6, 5, 1, 0f, APRON);
        s.add("apron", -3, 0, -0.5f, 6, 6, 1, 0f, APRON);
        s.add("apron2", -3, 0, -0.5f, 6, 4, 1, 0f, APRON);
        s.sym("brooch", -1, -1, -0.6f, 2, 2, 1, -0.05f, BROOCH);
        s.add("beads", -2.5f, 0, -0.5f, 5, 1, 1, -0.30f, BEADS);
        // The hair is layered under the head name: a 2-high cap, two side pieces at x -4.25 and
        // 3.25, and a back piece starting at z 2.6.
        s.add("head", -4, -8, -4, 8, 2, 8, 0.22f, HAIR);
        s.add("head", -4.25f, -6.2f, -4.2f, 1, 4, 4, 0f, HAIR);
        s.add("head", 3.25f, -6.2f, -4.2f, 1, 4, 4, 0f, HAIR);
        s.add("head", -4, -6.2f, 2.6f, 8, 5, 2, 0.24f, HAIR);
        s.add("bun", -1.5f, -1.5f, 0, 3, 3, 2, 0.20f, HAIR);
        // The HAIRPIN box is 5 wide across a 3-wide bun, so it sticks out one unit on each side.
        s.add("bun", -2.5f, -0.5f, 0.6f, 5, 1, 1, -0.1f, HAIRPIN);
        s.sym("lock", -0.5f, 0, -0.5f, 1, 4, 1, -0.05f, HAIR);
        // The mantle over the shoulders, then its cloak.
        s.add("chest", -4.5f, -7.5f, -2.3f, 9, 2, 5, 0.15f, MANTLE);
        // Given width 9, the mantle panels come out 9, 10 and 11 wide and 5, 5 and 4 long.
        cloak(s, 9, 5, MANTLE);
        return s.pack();
    }

    // ── Death. ──────────────────────────────────────────────────────────────────

    /** Bone, a hood, and a robe. */
    private static VaultBoxes.Sheet death() {
        VaultBoxes.Sheet s = new VaultBoxes.Sheet("Death", 128, 128);
        // Death passes slender and gaunt together, so the arms are 3 wide and the nose float is
        // -0.20. Every clothing slot, feet included, is ROBE; the fists are BONE.
        body(s, true, true, ROBE, ROBE, ROBE, ROBE, BONE);
        // The lower skirt boxes are 7 long against 6 for the upper ones.
        skirt(s, 6, 7, 0.15f, ROBE);
        // The hood: crown, sides, back and brim.
        s.add("hood", -5, -9.4f, -4.5f, 10, 1, 10, 0f, HOOD);
        s.sym("hood", -5.4f, -9, -5.2f, 1, 9, 10, 0f, HOOD);
        s.add("hood", -5, -9, 4.5f, 10, 10, 1, 0f, HOOD);
        s.add("brim", -5, -1, -1, 10, 2, 2, 0f, HOOD);
        // A 5 by 6 by 5 sleeve box around each 3-wide arm.
        s.sym("sleeve", -2.5f, 0, -2.5f, 5, 6, 5, 0f, ROBE);
        s.add("chest", -4.6f, -7.6f, -2.4f, 9, 3, 5, 0.20f, ROBE);
        // The cloak panels are 10, 11 and 12 wide, and 7, 7 and 6 long.
        cloak(s, 10, 7, ROBE);
        return s.pack();
    }

    // ── Ragna. ──────────────────────────────────────────────────────────────────

    /** Braided hair, a kerchief, an apron. */
    private static VaultBoxes.Sheet ragna() {
        VaultBoxes.Sheet s = new VaultBoxes.Sheet("Ragna", 128, 128);
        // The same apron, brooch and beads boxes as the stranger, but the arms are in SLEEVE
        // rather than DRESS.
        body(s, true, false, DRESS, SLEEVE, DRESS, SHOE, HAND);
        skirt(s, 6, 6, 0.05f, DRESS);
        s.add("chest", -3.6f, -6.2f, -2.45f, 7, 7, 1, 0f, APRON);
        s.add("abdomen", -3.2f, -5, -2.45f, 6, 5, 1, 0f, APRON);
        s.add("apron", -3, 0, -0.5f, 6, 6, 1, 0f, APRON);
        s.add("apron2", -3, 0, -0.5f, 6, 4, 1, 0f, APRON);
        s.sym("brooch", -1, -1, -0.6f, 2, 2, 1, -0.05f, BROOCH);
        s.add("beads", -2.5f, 0, -0.5f, 5, 1, 1, -0.30f, BEADS);
        // The kerchief takes the place of a hair cap; it is 3 high here, where the hair caps
        // elsewhere are 2.
        s.add("head", -4, -8, -4, 8, 3, 8, 0.28f, KERCHIEF);
        s.add("head", -4, -5, 1.5f, 8, 3, 3, 0.35f, KERCHIEF);
        s.add("knot", -1.5f, -1, 0, 3, 2, 1, 0.10f, KERCHIEF);
        s.sym("lock", -0.5f, 0, -0.5f, 1, 3, 1, -0.05f, HAIR);
        // The braid segments come out 4, 4 and 3 long. The float is 0.10 for the first and -0.05 *
        // i after it, so -0.05 and then -0.10.
        for (int i = 0; i < BRAID; i++)
            s.add("braid" + i, -1, 0, -1, 2, i == BRAID - 1 ? 3 : 4, 2, i == 0 ? 0.10f : -0.05f * i, HAIR);
        return s.pack();
    }

    // ── Hrafn. ──────────────────────────────────────────────────────────────────

    /** A beard, a cloak, a knife and an axe. */
    private static VaultBoxes.Sheet hrafn() {
        VaultBoxes.Sheet s = new VaultBoxes.Sheet("Hrafn", 128, 128);
        // Hrafn is neither slender nor gaunt, so his arms are 4 wide. His legs take TROUSERS, and
        // hem(s, 6, ...) gives 6-long front panels and 5-long sides.
        body(s, false, false, TUNIC, TUNIC, TROUSERS, SHOE, HAND);
        hem(s, 6, 0.05f, TUNIC);
        // The belt spans x -4.5 to 4.5, half a unit past the 8-wide pelvis on each side. The
        // draugr, the gardener, Ayesha and the Magus repeat this box.
        s.add("pelvis", -4.5f, -2.4f, -2.5f, 9, 2, 5, 0f, BELT);
        // The knife at his hip.
        s.add("pelvis", 2.4f, -1, -2.8f, 1, 4, 1, 0f, KNIFE);
        // The wraps start 0.3 down the shin and are 4 long against the shin's 5.
        s.sym("shin", -2, 0.3f, -2, 4, 4, 4, 0.18f, WRAPS);

        s.add("head", -4, -8, -4, 8, 2, 8, 0.22f, HAIR);
        s.add("head", -4, -6.2f, 2.6f, 8, 7, 2, 0.24f, HAIR);
        s.add("head", -4.25f, -6.2f, -2.5f, 1, 4, 4, 0f, HAIR);
        s.add("head", 3.25f, -6.2f, -2.5f, 1, 4, 4, 0f, HAIR);
        s.sym("lock", -0.5f, 0, -0.5f, 1, 3, 1, 0f, HAIR);

        // A 5-wide BEARD strip on the head part, then two beard rows narrowing from 6 to 4 wide.
        s.add("head", -2.5f, -2.6f, -4.5f, 5, 1, 1, 0f, BEARD);
        s.add("beard0", -3, 0, -1, 6, 3, 2, 0f, BEARD);
        s.add("beard1", -2, 0, -1, 4, 2, 2, -0.05f, BEARD);

        // The cloak panels are 9, 10 and 11 wide and 6, 6 and 5 long.
        cloak(s, 9, 6, CLOAK);
        // The shoulders the cloak hangs from, and its pin.
        s.add("chest", -4.6f, -7.6f, -2.4f, 9, 2, 5, 0.12f, CLOAK);
        s.add("chest", -4.4f, -7.8f, -3.2f, 2, 2, 1, 0f, PIN);

        axe(s);
        return s.pack();
    }

    /** The axe: a haft and two boxes of head. */
    private static void axe(VaultBoxes.Sheet s) {
        // The haft is 13 long, from y -10 to 3. Both head boxes sit near its top end and reach
        // forward along negative z.
        s.add("axe", -0.5f, -10, -0.5f, 1, 13, 1, -0.10f, HAFT);
        s.add("axe", -0.5f, -10.5f, -4, 1, 3, 4, 0f, AXE_HEAD);
        s.add("axe", -0.5f, -8, -3.5f, 1, 2, 2, -0.10f, AXE_HEAD);
    }

    // ── The draugr. ─────────────────────────────────────────────────────────────

    /** The draugr: mail, a shroud, a horned helm and an axe. */
    private static VaultBoxes.Sheet draugr() {
        VaultBoxes.Sheet s = new VaultBoxes.Sheet("The draugr", 128, 128);
        // The draugr is gaunt but not slender, so its arms are 3 wide while its abdomen keeps the
        // full 8. The hands are SKIN and the soles WRAPS.
        body(s, false, true, MAIL, MAIL, SHROUD, WRAPS, SKIN);
        hem(s, 7, 0.05f, SHROUD);
        s.add("pelvis", -4.5f, -2.4f, -2.5f, 9, 2, 5, 0f, BELT);
        // A 1-deep RIBS plate just in front of the chest, which Sovereign spawn repeats.
        s.add("chest", -3, -6, -2.2f, 6, 4, 1, 0f, RIBS);
        s.sym("shin", -2, 2, -2, 4, 3, 4, 0.15f, WRAPS);

        s.add("head", -4, -8, -4, 8, 2, 8, 0.25f, HAIR);
        // A fixed count of 3 rather than BRAID. The segments are 7 wide and 4, 3 and 3 long.
        for (int i = 0; i < 3; i++)
            s.add("braid" + i, -3.5f, 0, -0.5f, 7, i == 0 ? 4 : 3, 1, 0f, HAIR);
        // The jaw box and the TEETH strip are the same boxes Sovereign spawn uses.
        s.add("jaw", -3, 0, -4.2f, 6, 2, 4, 0f, FACE);
        s.add("jaw", -2.5f, -0.4f, -4.15f, 5, 1, 1, -0.1f, TEETH);
        s.add("beard0", -3, 0, -1, 6, 3, 2, 0f, BEARD);
        s.add("beard1", -2, 0, -1, 4, 3, 2, -0.05f, BEARD);

        // The horned helm.
        s.add("helm", -4.5f, -9, -4.5f, 9, 4, 9, 0f, HELM);
        s.add("helm", -4.6f, -5.6f, -4.6f, 9, 1, 9, 0.1f, HELM);
        s.add("helm", -0.5f, -5.4f, -5, 1, 3, 1, 0f, HELM);
        s.add("helm", -4.7f, -5, -3.8f, 1, 3, 3, 0f, HELM);

        // The cloak panels are in SHROUD, 9, 10 and 11 wide and 6, 6 and 5 long.
        cloak(s, 9, 6, SHROUD);
        axe(s);
        return s.pack();
    }

    // ── The gardener. ───────────────────────────────────────────────────────────

    private static VaultBoxes.Sheet gardener() {
        VaultBoxes.Sheet s = new VaultBoxes.Sheet("The Gardener", 128, 128);
        // Passing 0 for the soles gives material 0, which is SKIN.
        body(s, false, false, ROBE, ROBE, ROBE, 0, HAND);
        skirt(s, 6, 7, 0.10f, ROBE);
        s.add("pelvis", -4.5f, -2.4f, -2.5f, 9, 2, 5, 0f, BELT);
        s.sym("sleeve", -2.5f, 0, -2.5f, 5, 5, 5, 0f, ROBE);

        s.add("head", -4, -8, -4, 8, 2, 8, 0.22f, HAIR);
        s.add("head", -4.25f, -6.2f, -3, 1, 6, 5, 0f, HAIR);
        s.add("head", 3.25f, -6.2f, -3, 1, 6, 5, 0f, HAIR);
        s.add("head", -4, -6.2f, 2.6f, 8, 7, 2, 0.24f, HAIR);
        // The braid segments are 5, 4 and 4 long, with floats 0, -0.02 and -0.04.
        for (int i = 0; i < BRAID; i++)
            s.add("braid" + i, -3.5f, 0, -0.5f, 7, i == 0 ? 5 : 4, 1, -0.02f * i, HAIR);

        // A crown of leaves.
        s.add("head", -4.6f, -8.4f, -4.6f, 9, 1, 9, 0.05f, LEAVES);

        s.add("head", -2.5f, -2.6f, -4.5f, 5, 1, 1, 0f, BEARD);
        s.add("beard0", -3, 0, -1, 6, 4, 2, 0f, BEARD);
        s.add("beard1", -2, 0, -1, 4, 4, 2, -0.05f, BEARD);

        // A LEAVES shoulder box and a LEAVES cloak 9, 10 and 11 wide, 5, 5 and 4 long.
        s.add("chest", -4.6f, -7.6f, -2.5f, 9, 3, 5, 0.25f, LEAVES);
        cloak(s, 9, 5, LEAVES);
        s.add("gem", -1, -1, -0.5f, 2, 2, 1, -0.05f, GEM);

        // The trowel is a 5-long HAFT box and a 3-wide, 5-long BLADE box above it, with a steeper
        // float of -0.32.
        s.add("trowel", -0.5f, -4, -0.5f, 1, 5, 1, -0.10f, HAFT);
        s.add("trowel", -1.5f, -9, -0.5f, 3, 5, 1, -0.32f, BLADE);
        return s.pack();
    }

    // ── Death, as you'd want her. ───────────────────────────────────────────────

    private static VaultBoxes.Sheet temptress() {
        // This figure is built by hand instead of through body(). It has a 6-wide abdomen, 3-wide
        // arms, 7-long thighs, 3-wide NET shins and BOOT feet, and no nose box.
        VaultBoxes.Sheet s = new VaultBoxes.Sheet("Death, as you'd want her", 128, 128);
        s.add("pelvis", -4, -2, -2, 8, 3, 4, 0f, SKIN);
        s.add("abdomen", -3, -5, -2, 6, 5, 4, 0f, SKIN);
        s.add("chest", -4, -7, -2, 8, 7, 4, 0f, TOP);
        s.add("head", -4, -8, -4, 8, 8, 8, 0f, FACE);
        s.add("head", -1.5f, -0.5f, -1.5f, 3, 2, 3, 0f, SKIN);
        s.add("lid", -3, 0, 0, 2, 1, 0, 0f, LID);
        s.add("lid", 1, 0, 0, 2, 1, 0, 0f, LID);
        s.add("mouth", -1, 0, 0, 2, 1, 0, 0f, MOUTH);
        s.sym("upper", -1.5f, -1.5f, -1.5f, 3, 6, 3, 0f, TOP);
        s.sym("fore", -1.5f, 0, -1.5f, 3, 4, 3, -0.05f, TOP);
        // The hands start at -1.25, the same quarter-unit inset that body() applies to a 3-wide
        // arm.
        s.sym("hand", -1.25f, 0, -1, 3, 1, 2, -0.10f, HAND);
        s.sym("fingers", -1.25f, 0, -0.5f, 3, 2, 1, -0.08f, HAND);
        s.sym("thumb", -0.5f, 0, -0.5f, 1, 1, 1, -0.10f, HAND);

        s.sym("thigh", -2, 0, -2, 4, 7, 4, 0f, SKIN);
        s.sym("shin", -1.6f, 0, -1.6f, 3, 6, 3, 0.10f, NET);
        s.sym("foot", -2, 0, -3, 4, 1, 5, 0f, BOOT);

        // TOP pieces layered over the chest, abdomen and arms, each slightly larger than the base
        // box beneath it.
        s.add("chest", -4.5f, -7.3f, -2.4f, 9, 3, 5, 0.05f, TOP);
        s.add("chest", -3.5f, -6.3f, -3, 7, 1, 1, 0.05f, TOP);
        s.add("chest", -3.5f, -5.4f, -3.7f, 7, 2, 2, 0.06f, TOP);
        s.add("chest", -3, -3.5f, -3.2f, 6, 1, 2, 0.05f, TOP);
        s.add("abdomen", -4, -5.2f, -2.5f, 8, 2, 5, 0.10f, TOP);
        s.add("abdomen", -3.5f, -2, -2.2f, 7, 2, 4, 0.05f, SKIN);
        s.sym("upper", -2, -1.8f, -2, 4, 6, 4, 0.12f, TOP);
        s.sym("fore", -2, 0, -2, 4, 3, 4, 0.14f, TOP);

        // The shorts are three pelvis boxes, the widest spanning x -5.5 to 5.5.
        s.add("pelvis", -4.5f, -2.5f, -2.5f, 9, 1, 5, 0.05f, SHORTS);
        s.add("pelvis", -5.5f, -1.6f, -2.8f, 11, 3, 6, 0.05f, SHORTS);
        s.add("pelvis", -5, -1.2f, 2.7f, 10, 3, 1, 0.12f, SHORTS);
        // The thigh is built from stacked bands starting at y -0.4, 2.6, 4.6 and 6.2, each
        // narrower than the last, ending in a NET band.
        s.sym("thigh", -4, -0.4f, -2.8f, 6, 3, 6, 0f, SKIN);
        s.sym("thigh", -4, -0.4f, -2.8f, 6, 1, 6, 0.14f, SHORTS);
        s.sym("thigh", -3, 2.6f, -2.5f, 5, 2, 5, 0.05f, SKIN);
        s.sym("thigh", -2.5f, 4.6f, -2.2f, 4, 2, 4, 0.12f, SKIN);
        s.sym("thigh", -2, 6.2f, -2, 4, 1, 4, 0.14f, NET);
        s.sym("shin", -2, 3.2f, -2, 4, 3, 4, 0.12f, BOOT);
        s.sym("foot", -2, 0.6f, -3, 4, 1, 5, 0.18f, BOOT);

        // CUFF bands sit on the forearm, the upper arm and the head.
        s.sym("fore", -2, 2.4f, -2, 4, 1, 4, 0.22f, CUFF);
        s.sym("upper", -2, -1.8f, -2, 4, 1, 4, 0.20f, CUFF);
        s.add("head", -1.5f, -0.2f, -1.5f, 3, 1, 3, 0.16f, CUFF);

        // The hair is a cap, a top band, two wide side pieces, two outer pieces at x -5.5 and 4.5,
        // and a 9-wide back piece.
        s.add("head", -4, -8, -4, 8, 2, 8, 0.32f, HAIR);
        s.add("head", -3.5f, -8.9f, -3.5f, 7, 1, 7, 0f, HAIR);
        s.add("head", -5.1f, -7.2f, -4.3f, 2, 7, 8, 0f, HAIR);
        s.add("head", 3.1f, -7.2f, -4.3f, 2, 7, 8, 0f, HAIR);
        s.add("head", -5.5f, -5.6f, -3.6f, 1, 4, 6, 0f, HAIR);
        s.add("head", 4.5f, -5.6f, -3.6f, 1, 4, 6, 0f, HAIR);
        s.add("head", -4.5f, -7.4f, 2.4f, 9, 8, 2, 0.10f, HAIR);
        // The segment length is i == 0 ? 4 : 3 - i, so the three segments are 4, 2 and 1 long; the
        // floats are 0, -0.03 and -0.06.
        for (int i = 0; i < BRAID; i++)
            s.add("braid" + i, -4.5f, 0, -0.5f, 9, i == 0 ? 4 : 3 - i, 1, -0.03f * i, HAIR);

        s.add("head", 1.6f, -7.8f, -4.7f, 2, 2, 1, 0f, CLIP);
        // The eye part is two boxes: a 2-long GUT stalk and an EYEBALL box starting 1.6 below it.
        s.add("eye", -0.5f, 0, -0.5f, 1, 2, 1, -0.25f, GUT);
        s.add("eye", -1, 1.6f, -1, 2, 2, 2, -0.15f, EYEBALL);
        // The flaps go through sym with a float of -0.30.
        s.sym("flap", -0.5f, 0, -1.5f, 1, 4, 3, -0.30f, FLAP);
        s.add("jaw", -3, 0, -4.4f, 6, 2, 4, 0.05f, JAWBONE);

        // The gut part is two GUT boxes, the second starting 2.6 lower.
        s.add("gut", -1, 0, -1, 2, 3, 2, -0.10f, GUT);
        s.add("gut", -0.5f, 2.6f, -1.4f, 2, 3, 2, -0.15f, GUT);
        return s.pack();
    }

    // ── Death, unveiled. ───────────────────────────────────────────────────────

    private static VaultBoxes.Sheet unveiled() {
        // This sheet is created with 128 and 192 where every other sheet uses 128 and 128.
        VaultBoxes.Sheet s = new VaultBoxes.Sheet("Death, unveiled", 128, 192);

        // The torso is built by hand in SUIT, with no call to body().
        s.add("pelvis", -4, -2, -2, 8, 3, 4, 0f, SUIT);
        s.add("abdomen", -3, -5, -2, 6, 5, 4, 0f, SUIT);
        s.add("chest", -4, -7, -2, 8, 7, 4, 0f, SUIT);

        // skull() supplies the head and jaw boxes; this figure gets no FACE box.
        skull(s);

        // Gloved arms, stockinged legs.
        s.sym("upper", -1.5f, -1.5f, -1.5f, 3, 6, 3, 0f, GLOVE);
        // The forearm, hand, fingers and thumb repeat the hand-built arm of the temptress, but all
        // in GLOVE.
        s.sym("fore", -1.5f, 0, -1.5f, 3, 4, 3, -0.05f, GLOVE);
        s.sym("hand", -1.25f, 0, -1, 3, 1, 2, -0.10f, GLOVE);
        s.sym("fingers", -1.25f, 0, -0.5f, 3, 2, 1, -0.08f, GLOVE);
        s.sym("thumb", -0.5f, 0, -0.5f, 1, 1, 1, -0.10f, GLOVE);
        s.sym("thigh", -2, 0, -2, 4, 7, 4, 0f, STOCKING);
        s.sym("shin", -1.5f, 0, -1.5f, 3, 6, 3, 0.10f, STOCKING);
        s.sym("foot", -1.5f, 0, -3, 3, 1, 5, 0f, STOCKING);

        // Extra SUIT layers in front of the chest, stepping out to z -3.5.
        s.add("chest", -3.5f, -6.1f, -2.8f, 7, 1, 1, 0.05f, SUIT);
        s.add("chest", -3.5f, -5.3f, -3.5f, 7, 2, 2, 0.06f, SUIT);
        s.add("chest", -3, -3.4f, -3, 6, 1, 2, 0.05f, SUIT);

        // SUIT boxes around the pelvis, including two that reach behind it to z 3.1.
        s.add("pelvis", -4.5f, -1.2f, -2.4f, 9, 2, 5, 0f, SUIT);
        s.add("pelvis", -4, -1.5f, 2.3f, 8, 3, 1, 0.15f, SUIT);
        s.add("pelvis", -3, -1, 3.1f, 6, 2, 1, 0.05f, SUIT);

        // STOCKING layers on the thigh, topped by a BAND at y 3.6.
        s.sym("thigh", -2.2f, -0.2f, 1.6f, 4, 2, 1, 0.10f, STOCKING);
        s.sym("thigh", -2.4f, -0.3f, -2.4f, 5, 3, 5, 0f, STOCKING);
        s.sym("thigh", -2.2f, 2.6f, -2.2f, 4, 2, 4, 0.15f, STOCKING);
        s.sym("thigh", -2, 3.6f, -2, 4, 1, 4, 0.20f, BAND);
        s.sym("shin", -1.5f, 0.7f, -1.5f, 3, 3, 3, 0.30f, STOCKING);

        // The necklace, and bands on the arms.
        s.add("chest", -2.5f, -7.45f, -2.45f, 5, 1, 1, -0.15f, NECKLACE);
        // Side pieces of the necklace at x -3.5 and 2.5, each 3 deep, running back from the front
        // strip.
        s.add("chest", -3.5f, -7.45f, -2.2f, 1, 1, 3, -0.15f, NECKLACE);
        s.add("chest", 2.5f, -7.45f, -2.2f, 1, 1, 3, -0.15f, NECKLACE);
        s.add("chest", -3, -6.95f, -2.55f, 6, 1, 1, -0.22f, NECKLACE);
        // Arm bands at y 1.2 on the upper arm and 2.8 on the forearm.
        s.sym("upper", -1.5f, 1.2f, -1.5f, 3, 1, 3, 0.14f, BAND);
        s.sym("fore", -1.5f, 2.8f, -1.5f, 3, 1, 3, 0.24f, BAND);

        // A single 9 by 1 by 5 box under its own part name, sash.
        s.add("sash", -4.5f, -0.5f, -2.5f, 9, 1, 5, 0.12f, SASH);

        // A RIBBON skirt whose lower boxes, 5 long, are shorter than the upper ones at 6.
        skirt(s, 6, 5, 0.04f, RIBBON);

        // The deep hood: crown, brow, sides and back.
        s.add("hood", -5, -9.4f, -4.9f, 10, 1, 10, 0f, HOOD);
        // The hood starts from a crown, a narrower top, and a brow strip at z -5.9.
        s.add("hood", -4, -10.2f, -3.9f, 8, 1, 8, 0f, HOOD);
        s.add("hood", -5, -9.2f, -5.9f, 10, 1, 2, 0f, HOOD);
        // The side walls are doubled, with outer pieces at x -6.1 and -6.3 beside the inner one at
        // -5.4.
        s.sym("hood", -5.4f, -9, -5.2f, 1, 10, 10, 0f, HOOD);
        s.sym("hood", -6.1f, -8, -3.6f, 1, 7, 8, 0f, HOOD);
        s.sym("hood", -6.3f, -1.4f, -3.6f, 1, 2, 9, 0f, HOOD);
        // The back wall is 11 long, one more than the side walls.
        s.add("hood", -5, -9, 4.6f, 10, 11, 1, 0f, HOOD);
        s.add("hood", -4, -8.2f, 5.4f, 8, 8, 1, 0f, HOOD);
        s.sym("hood", -4.6f, -8.6f, -5.2f, 2, 1, 1, 0f, HOOD);
        s.sym("hood", -4.6f, -7.6f, -5.2f, 1, 1, 1, 0f, HOOD);

        // The cape: flat panels, right and left of each pleat.
        for (int j = 0; j < CAPE_PLEATS; j++) {
            // The widths are read from PLEAT_WIDTHS by pleat index, so that array needs at least
            // CAPE_PLEATS entries; it holds 4.
            int width = PLEAT_WIDTHS[j];
            for (int i = 0; i < CAPE_SEGMENTS; i++) {
                // The right panel spans -width to 0 and the left spans 0 to width, so the pair
                // meet at the origin. Depth 0 makes both flat. For j = 3, width 3 gives capeR3_i
                // from -3 to 0 and capeL3_i from 0 to 3. The loops add 4 × 4 × 2 = 32 panels, each
                // 7 long.
                s.add("capeR" + j + "_" + i, -width, 0, 0, width, CAPE_LENGTH, 0, 0f, CAPE);
                s.add("capeL" + j + "_" + i, 0, 0, 0, width, CAPE_LENGTH, 0, 0f, CAPE);
            }
        }
        // The drapes have zero x extent and run 8 deep along z, from -1 to 7, each 6 long.
        for (int i = 0; i < DRAPES; i++)
            s.sym("drape" + i, 0, 0, -1, 0, DRAPE_LENGTH, 8, 0f, CAPE);

        return s.pack();
    }

    // ── The skull. ──────────────────────────────────────────────────────────────

    /** A skull in place of a face, with its jaw. */
    private static void skull(VaultBoxes.Sheet s) {
        // The crown, in bands widening down the head.
        s.add("head", -2.5f, -8.25f, -2.5f, 5, 1, 6, 0f, SKULL);
        // The crown widens down the head in bands 5, 7 and then 8 wide, the last 3 high.
        s.add("head", -3.5f, -7.5f, -3.5f, 7, 1, 8, 0f, SKULL);
        s.add("head", -4, -6.5f, -3.8f, 8, 3, 8, 0f, SKULL);
        // A back plate at z 4.2, then narrowing lower bands and two 2-wide pieces near the bottom.
        s.add("head", -3, -6.8f, 4.2f, 6, 3, 1, -0.10f, SKULL);
        s.add("head", -3, -3.5f, -3.8f, 6, 1, 5, 0f, SKULL);
        s.add("head", -2.5f, -2.5f, -3.7f, 5, 1, 4, 0f, SKULL);
        s.add("head", -1, -1.5f, 0.3f, 2, 1, 2, -0.10f, SKULL);
        s.add("head", -1, -0.6f, 0.4f, 2, 1, 2, -0.10f, SKULL);
        // The eye sockets.
        s.add("head", -3.6f, -6.2f, -3, 7, 4, 1, 0f, SOCKET);
        // The jaw is the draugr's jaw box moved to z -4 and drawn as JAWBONE.
        s.add("jaw", -3, 0, -4, 6, 2, 4, 0f, JAWBONE);
    }

    // ── Ayesha. ─────────────────────────────────────────────────────────────────

    private static VaultBoxes.Sheet ayesha() {
        VaultBoxes.Sheet s = new VaultBoxes.Sheet("Ayesha", 128, 128);
        // A slender body in SILK with REGALIA soles, so the arms are 3 wide.
        body(s, true, false, SILK, SILK, SILK, REGALIA, HAND);
        skirt(s, 7, 8, 0.14f, SILK);
        s.add("pelvis", -4.5f, -2.6f, -2.5f, 9, 2, 5, 0f, REGALIA);
        s.add("chest", -4.2f, -7.2f, -2.4f, 8, 4, 1, 0.10f, REGALIA);
        s.add("abdomen", -2.5f, -5, -2.3f, 5, 4, 1, 0f, REGALIA);
        // The collar spans x -6 to 6 and rises 13 from its origin; the Magus has a larger one.
        s.add("collar", -6, -13, -0.5f, 12, 13, 1, 0f, REGALIA);
        s.sym("wing", -1, -6, -2.5f, 1, 6, 4, 0f, REGALIA);
        s.sym("sleeve", -2.5f, 0, -2.5f, 5, 6, 5, 0f, SILK);

        s.add("head", -4, -8, -4, 8, 2, 8, 0.22f, HAIR);
        s.add("head", -4.25f, -6.4f, -3, 1, 5, 6, 0f, HAIR);
        s.add("head", 3.25f, -6.4f, -3, 1, 5, 6, 0f, HAIR);
        s.add("head", -4, -6.4f, 2.6f, 8, 6, 2, 0.24f, HAIR);
        // The bun is 6 deep and starts at z -3.
        s.add("bun", -2, -4, -3, 4, 4, 6, 0f, HAIR);
        for (int i = 0; i < BRAID; i++)
            s.add("braid" + i, -3, 0, -0.5f, 6, i == 0 ? 5 : 4, 1, -0.02f * i, HAIR);

        // A 9-wide REGALIA band at y -7.4 on the head part, plus a GEM at the brow.
        s.add("head", -4.5f, -7.4f, -4.5f, 9, 1, 9, 0.05f, REGALIA);
        s.add("brow", -0.5f, -0.5f, -0.5f, 1, 1, 1, 0f, GEM);
        // The cloak panels are 10, 11 and 12 wide and 8, 8 and 7 long.
        cloak(s, 10, 8, SILK);
        return s.pack();
    }

    // ── The Magus. ──────────────────────────────────────────────────────────────

    private static VaultBoxes.Sheet magus() {
        VaultBoxes.Sheet s = new VaultBoxes.Sheet("The Magus", 128, 128);
        // The Magus is neither slender nor gaunt, so his arms are 4 wide and his abdomen 8.
        body(s, false, false, SILK, SILK, SILK, REGALIA, HAND);
        skirt(s, 6, 7, 0.08f, SILK);
        s.add("pelvis", -4.5f, -2.6f, -2.5f, 9, 2, 5, 0f, REGALIA);
        s.add("chest", -2, -6, -2.35f, 4, 4, 1, 0f, REGALIA);
        s.sym("upper", -2.5f, -2, -2.5f, 5, 3, 5, 0.10f, REGALIA);
        s.sym("fore", -2, 1, -2, 4, 3, 4, 0.12f, REGALIA);
        // The collar is 14 by 15, larger than Ayesha's 12 by 13, and the wings are 7 long against
        // her 6.
        s.add("collar", -7, -15, -0.5f, 14, 15, 1, 0f, REGALIA);
        s.sym("wing", -1, -7, -2.5f, 1, 7, 4, 0f, REGALIA);

        s.add("head", -4, -8.6f, -3.2f, 8, 2, 8, 0.30f, HAIR);
        s.add("head", -4.4f, -7.8f, -1.5f, 1, 5, 6, 0f, HAIR);
        s.add("head", 3.4f, -7.8f, -1.5f, 1, 5, 6, 0f, HAIR);
        s.add("head", -4.6f, -8, 2.4f, 9, 9, 3, 0.20f, HAIR);
        s.add("bun", -3.5f, -4.5f, -1, 7, 3, 7, 0f, HAIR);
        // The braid segments are 8 wide, 5, 4 and 4 long, with floats 0, -0.03 and -0.06.
        for (int i = 0; i < BRAID; i++)
            s.add("braid" + i, -4, 0, -0.5f, 8, i == 0 ? 5 : 4, 1, -0.03f * i, HAIR);

        s.add("brow", -0.5f, -0.5f, -0.5f, 1, 1, 1, 0f, GEM);
        // The cloak panels are 11, 12 and 13 wide and 8, 8 and 7 long.
        cloak(s, 11, 8, SILK);
        return s.pack();
    }

    // ── Sovereign spawn. ────────────────────────────────────────────────────────

    private static VaultBoxes.Sheet spawn() {
        VaultBoxes.Sheet s = new VaultBoxes.Sheet("Sovereign spawn", 128, 128);
        // Gaunt but not slender, so the arms are 3 wide. Every slot but the fists is FLESH.
        body(s, false, true, FLESH, FLESH, FLESH, FLESH, HAND);
        // A SHROUD hem 5 long at front and back and 4 at the sides.
        hem(s, 5, 0.05f, SHROUD);
        s.add("chest", -3, -6, -2.2f, 6, 4, 1, 0f, RIBS);
        // Growths on the right arm, the head and the hip.
        s.add("upperR", -3.5f, -3, -3, 5, 4, 5, 0f, FLESH);
        s.add("head", -5, -9.5f, -2, 4, 4, 5, 0f, FLESH);
        s.add("pelvis", 2.5f, -1.5f, -2.5f, 3, 3, 3, 0f, FLESH);
        // The same jaw and TEETH boxes as the draugr.
        s.add("jaw", -3, 0, -4.2f, 6, 2, 4, 0f, FACE);
        s.add("jaw", -2.5f, -0.4f, -4.15f, 5, 1, 1, -0.1f, TEETH);
        return s.pack();
    }
}
