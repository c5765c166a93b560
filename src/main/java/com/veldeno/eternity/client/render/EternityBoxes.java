package com.veldeno.eternity.client.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The boxes of Eternity's model parts, with their texture offsets packed onto a square skin.
 * <p>
 * Every part is defined once, by hand, and mirror images are made from that definition rather
 * than copied into a second table - so the left arm is, by construction, the right one reflected,
 * and a number changed here changes it for both.
 */
public final class EternityBoxes {

  /**
   * Skin edge in pixels; pack() fails if its rows run past it.
   */
  public static final int SIZE = 128;

  public static final int COSMOS = 0;
  public static final int HOOD = 1;
  public static final int SKULL = 2;
  public static final int FACE = 3;
  public static final int BROW = 4;
  public static final int BONE = 5;
  public static final int CLOAK = 6;
  public static final int HEM = 7;
  public static final int CREST = 8;
  public static final int MANTLE = 9;

  public static final class Box {
    public final String part;
    public final float x;
    public final float y;
    public final float z;
    public final float delta;
    public final int w;
    public final int h;
    public final int d;
    public final int material;

    /** -1 for the right side, 1 for the left, 0 for a centred box. */
    public final int side;

    /** Set by the packer. */
    public int u;
    public int v;

    Box(String part, float x, float y, float z, int w, int h, int d,
        float delta, int material, int side) {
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

    /** Width and height of the box's unwrapped faces on the skin. */
    public int footprintW() { return 2 * (w + d); }
    /**
     * For example, the 6x8x7 head box takes 2*(6+7)=26 by 7+8=15 pixels.
     */
    public int footprintH() { return d + h; }
  }

  private static final Map<String, List<Box>> PARTS = new LinkedHashMap<>();

  public static final List<Box> ALL = new ArrayList<>();

  private EternityBoxes() {
  }

  /** The boxes of a part, or an empty list if it has none. */
  public static List<Box> of(final String part) {
    // Boxes come back in the order they were added; a part named more than once, like "abdomen",
    // holds several boxes.
    return PARTS.getOrDefault(part, Collections.emptyList());
  }

  /** Adds a box centred on the body's middle line. */
  private static void add(final String part, final float x, final float y, final float z,
                          final int w, final int h, final int d,
                          final float delta, final int material) {
    put(new Box(part, x, y, z, w, h, d, delta, material, 0));
  }

  /**
   * Adds a box for the right side and its mirror image for the left, named with "R" and "L"
   * suffixes.
   */
  private static void sym(final String part, final float x, final float y, final float z,
                          final int w, final int h, final int d,
                          final float delta, final int material) {
    put(new Box(part + "R", x, y, z, w, h, d, delta, material, -1));
    // The mirror spans the same width on the other side of x=0: a right box at x=-5.5 with w=1
    // covers -5.5..-4.5, and its left twin starts at -(-5.5+1)=4.5 and covers 4.5..5.5.
    put(new Box(part + "L", -(x + w), y, z, w, h, d, delta, material, 1));
  }

  private static void put(final Box box) {
    PARTS.computeIfAbsent(box.part, k -> new ArrayList<>()).add(box);

    ALL.add(box);
  }

  /** Lays the boxes out on the skin in rows, tallest first, and fails if they overflow it. */
  private static void pack() {
    final List<Box> order = new ArrayList<>(ALL);

    // Footprints are a few dozen pixels at most, so the subtraction cannot overflow.
    order.sort((a, b) -> b.footprintH() != a.footprintH()
        ? b.footprintH() - a.footprintH()
        : b.footprintW() - a.footprintW());

    int x = 0;
    int y = 0;
    int row = 0;

    for (Box box : order) {
      if (x + box.footprintW() > SIZE) {
        x = 0;
        // Rows are separated by one empty pixel, as boxes on a row are.
        y += row + 1;
        row = 0;
      }

      box.u = x;
      box.v = y;

      x += box.footprintW() + 1;
      row = Math.max(row, box.footprintH());
    }

    // Only the height is checked, against the last row's bottom edge. Thrown from a static
    // initializer, this surfaces as ExceptionInInitializerError on first use of the class.
    if (y + row > SIZE) {
      throw new IllegalStateException("Eternity's boxes do not fit on his skin");
    }
  }

  static {
    add("pelvis",      -4.0F, -1.5F, -2.5F, 8, 3, 5, 0.0F, COSMOS);
    add("abdomen",     -3.5F, -5.5F, -2.0F, 7, 6, 4, 0.0F, COSMOS);

    add("abdomen",     -2.5F, -5.0F, -2.4F, 5, 4, 1, -0.05F, COSMOS);

    add("chest",       -4.5F, -5.0F, -2.5F, 9, 5, 5, 0.0F, COSMOS);
    add("chest",       -5.5F, -9.0F, -3.0F, 11, 4, 6, 0.0F, COSMOS);

    add("chest",       -4.0F, -8.6F, -3.45F, 8, 3, 1, 0.0F, COSMOS);

    add("chest",       -3.5F, -10.0F, -2.0F, 7, 1, 4, 0.0F, COSMOS);

    add("chest",       -1.0F, -9.0F, 2.4F, 2, 8, 1, -0.1F, COSMOS);

    add("neck",        -1.5F, -3.0F, -1.5F, 3, 3, 3, 0.0F, COSMOS);

    add("head",        -3.0F, -8.0F, -3.5F, 6, 8, 7, 0.0F, SKULL);
    add("head",        -3.0F, -7.5F, -4.5F, 6, 7, 1, 0.0F, FACE);

    add("head",        -3.5F, -6.3F, -5.0F, 7, 1, 1, 0.0F, BROW);

    add("head",        -0.5F, -5.2F, -5.4F, 1, 3, 1, -0.05F, BONE);
    sym("head",        -3.25F, -4.1F, -4.95F, 1, 1, 1, 0.0F, BONE);
    add("head",        -1.0F, -1.3F, -4.95F, 2, 1, 1, 0.0F, BONE);

    add("hood",        -5.0F, -15.5F, 3.0F, 10, 15, 1, 0.0F, HOOD);
    sym("hood",        -5.5F, -15.0F, -4.0F, 1, 14, 7, 0.0F, HOOD);
    add("hood",        -5.5F, -16.0F, -5.0F, 11, 1, 9, 0.0F, HOOD);
    add("hood",        -5.5F, -16.3F, -5.6F, 11, 2, 1, 0.0F, HOOD);
    sym("hood",        -6.5F, -4.0F, -3.5F, 1, 4, 7, 0.0F, HOOD);
    add("hood",        -7.5F, -1.0F, -3.5F, 15, 2, 8, 0.0F, MANTLE);

    sym("crest",       -5.0F, -1.0F, -0.5F, 5, 2, 1, 0.0F, CREST);

    final int[] upLength = {4, 4, 3, 3, 3, 2};
    final int[] upWidth = {2, 2, 2, 2, 1, 1};
    final float[] upDelta = {0.05F, 0.0F, -0.05F, -0.12F, 0.0F, -0.18F};

    for (int i = 0; i < 6; i++) {
      // The int width is negated before dividing by 2.0F, so a width of 1 starts at -0.5 rather
      // than truncating to 0.
      sym("crestUp" + i, -upWidth[i] / 2.0F, -upLength[i], -0.5F, upWidth[i], upLength[i], 1, upDelta[i], CREST);
    }

    final int[] downLength = {4, 3, 3, 2};
    final int[] downWidth = {2, 2, 1, 1};
    final float[] downDelta = {0.0F, -0.1F, 0.0F, -0.2F};

    for (int i = 0; i < 4; i++) {
      sym("crestDown" + i, -downWidth[i] / 2.0F, 0.0F, -0.5F, downWidth[i], downLength[i], 1, downDelta[i], CREST);
    }

    sym("shoulder", -2.4F, -2.2F, -2.0F, 4, 4, 4, 0.1F, COSMOS);
    sym("upper",    -1.5F, -1.0F, -1.5F, 3, 11, 3, 0.0F, COSMOS);
    sym("fore",     -1.5F,  0.0F, -1.5F, 3, 9, 3, -0.15F, COSMOS);
    sym("fore",     -1.5F,  0.5F, -1.5F, 3, 3, 3, 0.05F, COSMOS);
    sym("hand",     -1.0F,  0.0F, -1.5F, 2, 3, 3, -0.2F, COSMOS);

    for (int f = 0; f < 4; f++) {
      sym("finger" + f,    -0.5F, 0.0F, -0.5F, 1, 3, 1, -0.22F, COSMOS);
      sym("fingerTip" + f, -0.5F, 0.0F, -0.5F, 1, 3, 1, -0.28F, COSMOS);
    }

    sym("thumb",    -0.5F, 0.0F, -0.5F, 1, 3, 1, -0.22F, COSMOS);
    sym("thumbTip", -0.5F, 0.0F, -0.5F, 1, 2, 1, -0.28F, COSMOS);

    sym("thigh",    -2.0F, -0.5F, -2.0F, 4, 11, 4, 0.0F, COSMOS);

    sym("thigh",    -1.5F, 9.4F, -2.3F, 3, 2, 1, 0.0F, COSMOS);

    sym("shin",     -1.5F,  0.0F, -1.5F, 3, 11, 3, -0.1F, COSMOS);
    sym("shin",     -1.5F,  1.5F, -0.6F, 3, 4, 3, 0.05F, COSMOS);

    sym("foot",     -1.0F, -0.5F, -3.5F, 2, 2, 5, -0.1F, COSMOS);
    sym("foot",     -0.5F,  0.2F, -5.4F, 1, 1, 2, -0.1F, COSMOS);
  }

  /**
   * These must equal the loop counts 6 and 4 used for crestUp and crestDown above.
   */
  public static final int CREST_UP = 6;
  public static final int CREST_DOWN = 4;

  public static final int CAPE = 5;
  public static final int PANEL = 3;

  static {
    // Cape plates, each one wider than the last; the bottom one is the hem
    final int[] capeWidth = {13, 14, 15, 16, 17};
    final int[] capeLength = {6, 6, 6, 6, 6};

    for (int i = 0; i < CAPE; i++) {
      final int width = capeWidth[i];

      // 2.0F keeps the half-width fractional: width 13 spans -6.5 to 6.5. Only the last plate uses
      // HEM; the rest use CLOAK.
      add("cape" + i, -width / 2.0F, 0.0F, 0.0F, width, capeLength[i], 1, 0.0F,
        i == CAPE - 1 ? HEM : CLOAK);
    }

    final int[] panelWidth = {6, 7, 7};
    final int[] panelLength = {7, 7, 6};

    for (int i = 0; i < PANEL; i++) {
      sym("panel" + i, -panelWidth[i] / 2.0F, 0.0F, 0.0F, panelWidth[i], panelLength[i], 1, 0.0F, i == PANEL - 1 ? HEM : CLOAK);
    }
  }

  static {
    // Static blocks run in textual order, so this one must stay last; a box added after it would
    // keep u and v at 0.
    pack();
  }
}
