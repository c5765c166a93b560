package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.EternityTab;
import com.veldeno.eternity.client.gl.LegacyDynamicTexture;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Paints the Eternity tab panel.
 *
 * <p>The panel background is a slow <b>nebula</b> of two drifting noise fields under a faint
 * spinning <b>spiral</b>, with <b>stars</b> that twinkle on their own clocks. Over it sits a static
 * overlay: a bevelled <b>frame</b> with corner <b>gems</b>, the slot <b>wells</b>, a
 * <b>divider</b> with a gem, the scroll <b>track</b> and a shaded <b>title</b> strip. Everything
 * lands in one 256x256 dynamic texture, repainted at about 30fps whenever {@link #panel()} is
 * called. All sample fields are 256x256 random noise, never a small repeating tile.
 *
 * <p>The scroll knob (normal and dimmed) and the four tab sprites are painted once into the same
 * texture, so the renderer only ever binds {@link #panel()}.
 */
@OnlyIn(Dist.CLIENT)
public final class EternityTabArt {

    /** Panel footprint inside the 256x256 texture. */
    public static final int W = 195;
    public static final int H = 136;
    private static final int SIZE = 256;

    private EternityTabArt() {}

    /** A soft white radial glow, shaped by alpha, built once. */
    public static ResourceLocation glow() {
        if (glow == null) {
            int n = 32;
            LegacyDynamicTexture tex = new LegacyDynamicTexture(n, n);
            int[] px = tex.getTextureData();
            for (int y = 0; y < n; y++) {
                for (int x = 0; x < n; x++) {
                    // Samples at the pixel centre mapped to -1..1, so d is 0 at the middle and 1
                    // at the edge midpoints.
                    double dx = (x + 0.5) / n * 2.0 - 1.0;
                    double dy = (y + 0.5) / n * 2.0 - 1.0;
                    double d = Math.sqrt(dx * dx + dy * dy);
                    // At d = 0.5 alpha is about 0.22, stored as 55. Outside the circle it is 0.
                    double a = d >= 1.0 ? 0.0 : Math.pow(1.0 - d, 2.2);
                    px[y * n + x] = (int) (a * 255.0) << 24 | 0xFFFFFF;
                }
            }
            tex.updateDynamicTexture();
            glow = Minecraft.m_91087_().m_91097_().m_118490_("eternity_tab_glow", tex);
        }
        return glow;
    }

    /** Minimum time between repaints, about 30fps. */
    private static final long FRAME_MS = 33;
    private static long painted = -1;

    /** Repaints the panel texture at most every {@link #FRAME_MS}, then returns it. */
    public static ResourceLocation panel() {
        if (panel == null) build();
        long now = System.currentTimeMillis();
        // painted takes the actual time, so a late call delays the next repaint rather than
        // catching up.
        if (now - painted >= FRAME_MS) {
            painted = now;
            // Taking the time modulo one hour keeps t below 3600 s, so the float offsets derived
            // from it keep sub-pixel precision. The animation jumps once an hour when the clock
            // wraps.
            paint((now % 3600000L) / 1000.0);
            texture.updateDynamicTexture();
        }
        return panel;
    }

    /** Post-processing class of a panel pixel (see the comment over the metadata). */
    private static final byte NONE = 0, RIM = 1, FRAME = 2, GEM = 3;

    private static ResourceLocation panel;
    private static LegacyDynamicTexture texture;
    private static ResourceLocation glow;

    // ---- the per-panel-pixel metadata, built once -----------------------------------------------
    //
    // The post pass in paint() needs more than alpha: a rim pixel gets a travelling wave, a frame
    // pixel gets a travelling glint and a gem pixel pulses, so it must know WHICH kind of pixel it
    // is and, for the frame, where it sits around the border. Store it per panel pixel once.
    //
    // Everything here is indexed x + 195*y.

    /** Overlay alpha over the animated sky; a NEGATIVE alpha marks a transparent cut-corner pixel. */
    private static float[] overlayAlpha;
    /** The overlay RGB packed as 0xRRGGBB. */
    private static int[] overlay;
    /** Which post class a pixel gets: see the constants above. */
    private static byte[] kind;
    /** Position around the border in [0, 1), for the frame's travelling glint (FRAME pixels only). */
    private static float[] perimeter;

    // nebula noise fields + per-pixel polar coords for the spiral, built once
    private static float[] nebulaA, nebulaB, radius, angle;
    /** Twinkling stars, each on its own sine clock, placed once in build(). */
    private static Star[] stars;

    private static void build() {
        // With a fixed seed the nebula fields and stars come out the same on every build, as long
        // as they draw from r in this order.
        Random r = new Random(15196695L);
        nebulaA = fbm(r, 64, 5);
        nebulaB = fbm(r, 64, 4);
        radius = new float[W * H];
        angle = new float[W * H];
        float cx = 97f, cy = 62f;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                float dx = x - cx;
                // Stretching dy by 1.6 squashes the spiral, so a ring of equal radius is 1.6 times
                // as wide as it is tall.
                float dy = (y - cy) * 1.6f;
                radius[y * W + x] = (float) Math.sqrt(dx * dx + dy * dy);
                angle[y * W + x] = (float) Math.atan2(dy, dx);
            }
        }
        stars = new Star[170];
        for (int i = 0; i < stars.length; i++) stars[i] = new Star(r);

        // overlays, later ones drawn over earlier ones: frame, slots, divider, track, title
        overlay = new int[W * H];
        overlayAlpha = new float[W * H];
        kind = new byte[W * H];
        perimeter = new float[W * H];
        frame();
        slots();
        divider();
        track();
        title();
        texture = new LegacyDynamicTexture(SIZE, SIZE);
        // Each knob is 12 wide, so the two fill columns 232 to 255 of rows 0 to 14, clear of the
        // 195-wide panel.
        knob(texture.getTextureData(), KNOB_U, false);
        knob(texture.getTextureData(), KNOB_DIM_U, true);
        // one shared Random, so every tab gets different glints
        Random sky = new Random(31413L);
        for (int i = 0; i < 4; i++) {
            // Tabs sit 28 pixels apart: 26 wide with a two-pixel gap. The order is top-open,
            // top-closed, bottom-open, bottom-closed, and the Random is consumed in that order.
            tab(texture.getTextureData(), i * 28, i < 2, i % 2 == 0, sky);
        }
        // panel is assigned only here, at the end, and panel() builds whenever it is still null.
        panel = EternityTab.PANEL;
        Minecraft.m_91087_().m_91097_().m_118495_(panel, texture);
    }

    private static void put(int x, int y, int rgb, float a, byte what) {
        // Off-panel writes are dropped, and later calls replace earlier ones, so overlay order
        // decides what shows. perimeter is never touched here.
        if (x < 0 || y < 0 || x >= W || y >= H) return;
        int k = y * W + x;
        overlay[k] = rgb;
        overlayAlpha[k] = a;
        kind[k] = what;
    }

    /** Border frame: a dark outline, a two-pixel bevelled frame, then two fading inner lines. */
    private static void frame() {
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Distance to the nearest border, which picks the ring. For example, x = 1, y = 50
                // gives edge 1, a frame pixel.
                int edge = Math.min(Math.min(x, y), Math.min(W - 1 - x, H - 1 - y));
                // top-left face catches the light, bottom-right is in shadow
                boolean top = Math.min(x, y) == edge;
                switch (edge) {
                    case 0 -> put(x, y, 0x14081F, 1.0f, NONE); // outer outline
                    case 1 -> put(x, y, top ? 0xF8E19A : 0x9A6420, 1.0f, FRAME);
                    case 2 -> put(x, y, top ? 0xD6A548 : 0x6E4216, 1.0f, FRAME);
                    case 3 -> put(x, y, 0x7C3FD0, 0.9f, NONE);
                    case 4 -> put(x, y, 0x000000, 0.45f, NONE);
                    default -> { }
                }
                // Only FRAME pixels read the border position; all others keep 0.
                if (edge == 1 || edge == 2) perimeter[y * W + x] = around(x, y);
            }
        }
        // cut corners: knock three pixels out of each corner so the panel reads non-rectangular
        int[][] cut = {{0,0},{1,0},{0,1},{W-1,0},{W-2,0},{W-1,1},
                       {0,H-1},{1,H-1},{0,H-2},{W-1,H-1},{W-2,H-1},{W-1,H-2}};
        // Only the alpha is set here, not kind or overlay. paint() tests for negative alpha before
        // it looks at kind, so these pixels stay fully transparent.
        for (int[] c : cut) overlayAlpha[c[1] * W + c[0]] = -1f; // negative alpha = fully transparent
        // Re-darken the diagonal neighbour of each cut so the outline follows the new corner. This
        // also turns that pixel from FRAME to NONE.
        put(1, 1, 0x14081F, 1.0f, NONE);
        put(W - 2, 1, 0x14081F, 1.0f, NONE);
        put(1, H - 2, 0x14081F, 1.0f, NONE);
        put(W - 2, H - 2, 0x14081F, 1.0f, NONE);
        // corner gem studs, flagged so their inner pixels pulse
        gem(4, 4, 3);
        gem(W - 5, 4, 3);
        gem(4, H - 5, 3);
        gem(W - 5, H - 5, 3);
    }

    /** Position around the panel border in [0, 1), measured clockwise from the top-left corner. */
    private static float around(int x, int y) {
        // The border is 2 * (194 + 135) = 658 units long. x = 1, y = 50 on the left edge gives
        // (388 + 135 + 85) / 658, about 0.924.
        float w = W - 1, h = H - 1;
        float total = 2 * (w + h);
        int edge = Math.min(Math.min(x, y), Math.min(W - 1 - x, H - 1 - y));
        float s;
        // Ties go to the first matching test, in the order top, right, bottom, left.
        if (y == edge) s = x;                      // top edge, left to right
        else if (W - 1 - x == edge) s = w + y;     // right edge, top to bottom
        else if (H - 1 - y == edge) s = w + h + (w - x); // bottom edge, right to left
        else s = 2 * w + h + (h - y);              // left edge, bottom to top
        return s / total;
    }

    /** A little diamond gem with a bright centre. */
    private static void gem(int cx, int cy, int r) {
        for (int y = -r; y <= r; y++) {
            for (int x = -r; x <= r; x++) {
                int dist = Math.abs(x) + Math.abs(y);
                // Manhattan distance makes the diamond. dist == r is its outline, lit on the
                // top-left half.
                if (dist > r) continue;
                if (dist == r) put(cx + x, cy + y, x + y < 0 ? 0xF8E19A : 0x8A5A1E, 1.0f, NONE);
                else if (x == 0 && y == 0) put(cx, cy, 0xFFF4FF, 1.0f, GEM); // the centre flares
                else put(cx + x, cy + y, x + y < 0 ? 0xD9A8FF : (x + y == 0 ? 0x9B5BE0 : 0x5A1E9A), 1.0f, GEM);
            }
        }
    }

    /** Five rows of nine slot wells, plus a separate row of nine below the divider. */
    private static void slots() {
        // With an 18-pixel pitch from (8, 17), the grid ends at x 170 and y 107, clear of the
        // divider at 109. The lone row spans y 111 to 128.
        for (int r = 0; r < 5; r++)
            for (int c = 0; c < 9; c++)
                well(8 + c * 18, 17 + r * 18, 18, 18);
        for (int c = 0; c < 9; c++) well(8 + c * 18, 111, 18, 18);
    }

    private static void well(int x0, int y0, int w, int h) {
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                boolean top = y == y0, left = x == x0;
                boolean bottom = y == y0 + h - 1, right = x == x0 + w - 1;
                // The top and left tests come first, so the well's top-left corner stays dark rim.
                if (top || left) {
                    if (bottom && left) put(x, y, 0x7A5CC0, 0.42f, NONE);   // corners take the lip colour without the wave
                    else if (top && right) put(x, y, 0x7A5CC0, 0.42f, NONE);
                    else put(x, y, 0x05020C, 0.92f, NONE);               // dark rim, bold enough that the well reads
                } else if (bottom || right) {
                    put(x, y, 0x7A5CC0, 0.42f, RIM); // lit lip, carries the rim wave
                } else {
                    // Interior: a dark diagonal fade, strongest at the top-left, with the sky
                    // showing through.
                    float u = (float) (x - x0 - 1 + y - y0 - 1) / (w + h - 4);
                    put(x, y, 0x06030F, 0.62f - u * 0.14f, NONE);
                }
            }
        }
    }

    /** The divider line, brightest in the middle, with a gem near its centre. */
    private static void divider() {
        int y = 109, x0 = 10, x1 = 168;
        for (int x = x0; x <= x1; x++) {
            // Alpha is 0.25 at both ends and 0.9 at the middle, x = 89.
            float u = (float) (x - x0) / (x1 - x0);
            float a = (float) Math.sin(u * Math.PI); // bright centre
            put(x, y, 0xE0B458, 0.25f + 0.65f * a, NONE);
        }
        gem(88, 109, 2);
    }

    /** The scroll track: a tall well with a faint groove down its middle. */
    private static void track() {
        int x0 = 174, y0 = 17, w = 14, h = 114;
        // Drawn after the slots; it spans x 174 to 187 and y 17 to 130.
        well(x0, y0, w, h);
        for (int y = y0 + 2; y < y0 + h - 2; y++) {
            put(x0 + 6, y, 0x5A2C9C, 0.35f, NONE);
            put(x0 + 7, y, 0x5A2C9C, 0.35f, NONE);
        }
    }

    /** The title underline and a faint shade behind the title text. */
    private static void title() {
        int y = 15, x0 = 7, x1 = 120;
        for (int x = x0; x <= x1; x++) { // underline fading to the right
            float u = (float) (x - x0) / (x1 - x0);
            put(x, y, 0xE0B458, 0.85f * (1 - u * u), NONE);
        }
        for (int yy = 5; yy <= 14; yy++)
            for (int x = 8; x <= 60; x++) {
                // Full 0.45 up to x = 40, then a linear fade to 0 at x = 60.
                float a = 0.45f * (1 - Math.max(0, (x - 40) / 20f));
                put(x, yy, 0x0A0418, a, NONE);
            }
    }

    // the knob strip (normal + dimmed) sits right of the panel art, the tabs below it
    public static final int KNOB_U = 232, KNOB_DIM_U = 244;
    /**
     * Tabs start at row 140, below the 136-row panel, and each is 32 rows tall.
     */
    public static final int TAB_V = 140, TAB_W = 26;

    /** The scroll knob: outlined and bevelled, with three grip grooves. */
    private static void knob(int[] px, int u0, boolean dim) {
        for (int y = 0; y < 15; y++) {
            for (int x = 0; x < 12; x++) {
                boolean edge = x == 0 || y == 0 || x == 11 || y == 14;
                boolean corner = (x == 0 || x == 11) && (y == 0 || y == 14);
                int c;
                // c = 0 has zero alpha, so the corner pixels are transparent. The dim pass skips
                // them to keep it so.
                if (corner) c = 0x000000;
                else if (edge) c = 0xFF14081F;
                else if (x == 1 || y == 1) c = 0xFFF8E19A;   // top/left highlight
                else if (x == 10 || y == 13) c = 0xFF8A5A1E; // bottom/right shadow
                else if ((y == 5 || y == 7 || y == 9) && x >= 3 && x <= 8)
                    c = 0xFF2A0E52;                        // three grooves
                else if ((y == 6 || y == 8 || y == 10) && x >= 3 && x <= 8)
                    c = 0xFFE6C8FF;                        // ...lit below to show the ridges
                else {
                    // darker toward the bottom, slightly darker toward the right
                    float v = (y - 2) / 10f, h = (x - 2) / 7f;
                    // v and h run 0 to 1 over the flat area, so red falls from 0xBE at the
                    // top-left to 60 at the bottom-right.
                    int r = (int) (0xBE - 110 * v - 20 * h);
                    int g = (int) (0x82 - 95 * v - 15 * h);
                    int b = (int) (0xFF - 95 * v - 10 * h);
                    c = 0xFF000000 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
                }
                if (dim && c != 0) { // the disabled variant: desaturated and darkened
                    int rr = c >> 16 & 0xFF, gg = c >> 8 & 0xFF, bb = c & 0xFF;
                    // Luma weights 3:6:1. For 0xF8E19A, grey is 224 and the new red is (224 + 248)
                    // / 4 = 118.
                    int grey = (rr * 3 + gg * 6 + bb) / 10;
                    c = 0xFF000000 | (grey + rr) / 4 << 16 | (grey + gg) / 4 << 8 | (grey + bb) / 4;
                }
                px[y * SIZE + u0 + x] = c;
            }
        }
    }

    /** A tab sprite: bevelled frame over a purple gradient with a few star glints. Closed tabs are
     *  dimmed and get a dark lip; bottom tabs are the same sprite flipped vertically. */
    private static void tab(int[] px, int u0, boolean top, boolean open, Random skyR) {
        int[] tile = new int[TAB_W * 32];
        for (int y = 0; y < 32; y++) {
            float v = y / 31f;
            for (int x = 0; x < TAB_W; x++) {
                boolean corner = y == 0 && (x == 0 || x == TAB_W - 1);
                int c;
                if (corner) c = 0x000000;
                else if (x == 0 || x == TAB_W - 1 || y == 0
                        || (y == 1 && (x == 1 || x == TAB_W - 2))) c = 0xFF14081F;   // outline
                else if (!open && y == 27) c = 0xFF6E4216;   // shadow at the lip...
                else if (!open && y >= 28) c = 0xFF14081F;   // ...and a dark base below it
                else if (x == 1 || y == 1) c = 0xFFF8E19A; // top/left bevel
                else if (x == TAB_W - 2) c = 0xFF9A6420;   // right bevel
                else if (x == 2 || y == 2) c = 0xFFD6A548;
                else if (x == TAB_W - 3) c = 0xFF6E4216;
                else if (x == 3 || x == TAB_W - 4 || y == 3) c = 0xFF7C3FD0; // inner bevel
                else {
                    float dim = open ? 1f : 0.62f;
                    // panel purple, richer toward the top, dimmed when the tab is closed
                    float r = (0.17f - 0.12f * v) * dim;
                    float g = (0.06f - 0.04f * v) * dim;
                    float b = (0.34f - 0.22f * v) * dim;
                    c = 0xFF000000 | channel(r) << 16 | channel(g) << 8 | channel(b);
                }
                tile[y * TAB_W + x] = c;
            }
        }
        // a sprinkle of star glints
        for (int i = 0; i < 9; i++) {
            // Glints land in columns 4 to 21 and rows 4 to 29, or 4 to 25 when closed. This keeps
            // them inside the inner bevel and above the closed lip at row 27.
            int sx = 4 + skyR.nextInt(TAB_W - 8);
            int sy = 4 + skyR.nextInt(open ? 26 : 22);
            int b = 120 + skyR.nextInt(136);
            tile[sy * TAB_W + sx] = 0xFF000000 | b << 16 | b << 8 | Math.min(255, b + 40);
        }
        for (int y = 0; y < 32; y++) {
            // bottom tabs are stored upside down
            int sy = top ? y : 31 - y;
            System.arraycopy(tile, sy * TAB_W, px, (TAB_V + y) * SIZE + u0, TAB_W);
        }
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    // ---- noise fields and the per-pixel pass -------------------------------------------------

    /** Repaints the panel for time {@code t} in seconds: sky, stars, then the overlay and its effects. */
    private static void paint(double t) {
        int[] px = texture.getTextureData();
        // the two nebula fields drift in different directions, the spiral turns slowly
        float ax = (float) (t * 2.2), ay = (float) (t * 0.9);
        float bx = (float) (-t * 1.6), by = (float) (t * 1.3);
        float spin = (float) (t * 0.08);
        float[] rgb = new float[W * H * 3];
        for (int y = 0; y < H; y++) {
            float v = y / (float) H;
            for (int x = 0; x < W; x++) {
                int k = y * W + x;
                float r = 0.03f + 0.025f * v;
                float g = 0.018f + 0.006f * v;
                float b = 0.095f + 0.05f * v;
                float a = sample(nebulaA, x + ax, y + ay);
                float c = sample(nebulaB, x + bx, y + by);
                float violet = smooth(0.46f, 0.86f, a);
                float teal = smooth(0.56f, 0.92f, c);
                r += violet * 0.4f + teal * 0.03f;
                g += violet * 0.07f + teal * 0.27f;
                b += violet * 0.58f + teal * 0.42f;
                // thin bright filaments along one contour of the first field
                float fil = 1 - Math.abs(a - 0.63f) * 16;
                if (fil > 0) {
                    // Squaring sharpens the band. The second field scales it to zero wherever c is
                    // at or below 0.05, and it reaches full strength from c = 0.55.
                    fil *= fil * smooth(0.3f, 0.8f, c + 0.25f);
                    r += fil * 0.3f;
                    g += fil * 0.13f;
                    b += fil * 0.32f;
                }
                // two-armed log spiral fading outward, plus a bright core
                float rr = radius[k];
                // The factor 2 on the angle gives two arms, the log term winds them, and
                // subtracting spin turns the whole spiral.
                float arm = (float) Math.cos(2.0 * (angle[k] - spin) - Math.log(rr + 1) * 3.4);
                // Cubing keeps only the cosine crests, so the arms stay thin. The fade halves
                // brightness about every 24 pixels of radius.
                float arms = arm > 0 ? arm * arm * arm * (float) Math.exp(-rr / 34f) * 0.55f : 0;
                // Core brightness is about 0.63 at radius 5 and 0.16 at radius 10.
                float core = (float) Math.exp(-rr * rr / 55f);
                r += arms * 0.5f + core * 0.85f;
                g += arms * 0.4f + core * 0.62f;
                b += arms * 0.7f + core * 0.38f;
                rgb[k * 3] = r;
                rgb[k * 3 + 1] = g;
                rgb[k * 3 + 2] = b;
            }
        }
        for (Star s : stars) {
            // tw runs 0 to 1. Squaring it keeps stars dim for most of the cycle, and brightness
            // ranges from 0.3 to 1 times base.
            double tw = 0.5 + 0.5 * Math.sin(t * s.speed + s.phase);
            float bright = (float) (s.base * (0.3 + 0.7 * tw * tw));
            add(rgb, s.x, s.y, s.r * bright, s.g * bright, s.b * bright);
            if (s.big && tw > 0.72) {
                // near its peak a big star flares into a small cross
                float f = (float) ((tw - 0.72) / 0.28) * bright;
                for (int d = 1; d <= 2; d++) {
                    float arm = f * (d == 1 ? 0.75f : 0.3f);
                    add(rgb, s.x + d, s.y, s.r * arm, s.g * arm, s.b * arm);
                    add(rgb, s.x - d, s.y, s.r * arm, s.g * arm, s.b * arm);
                    add(rgb, s.x, s.y + d, s.r * arm, s.g * arm, s.b * arm);
                    add(rgb, s.x, s.y - d, s.r * arm, s.g * arm, s.b * arm);
                }
            }
        }
        // One lap of the border every 7 seconds; the second glint runs half a lap behind.
        float lead = (float) (t / 7.0 % 1.0);
        double breath = t * 2.1;
        float gemPulse = (float) (0.5 + 0.5 * Math.sin(t * 1.7));
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int k = y * W + x;
                float alpha = overlayAlpha[k];
                if (alpha < 0) {
                    px[y * SIZE + x] = 0;
                } else {
                    float r = rgb[k * 3];
                    float g = rgb[k * 3 + 1];
                    float b = rgb[k * 3 + 2];
                    int o = overlay[k];
                    // The effects below are added after this blend, and channel() clamps any
                    // overshoot.
                    r = r * (1 - alpha) + (o >> 16 & 0xFF) / 255f * alpha;
                    g = g * (1 - alpha) + (o >> 8 & 0xFF) / 255f * alpha;
                    b = b * (1 - alpha) + (o & 0xFF) / 255f * alpha;
                    switch (kind[k]) {
                        case RIM -> { // a diagonal wave running across the well lips
                            float p = (float) (0.5 + 0.5 * Math.sin(breath - (x + y) * 0.07));
                            r += p * 0.13f;
                            g += p * 0.06f;
                            b += p * 0.22f;
                        }
                        case FRAME -> { // two glints chasing each other around the border
                            float light = mote(perimeter[k], lead) + mote(perimeter[k], (lead + 0.5f) % 1.0f);
                            r += light;
                            g += light * 0.9f;
                            b += light * 0.65f;
                        }
                        case GEM -> {
                            r += gemPulse * 0.25f;
                            g += gemPulse * 0.1f;
                            b += gemPulse * 0.35f;
                        }
                        default -> { }
                    }
                    px[y * SIZE + x] = 0xFF000000 | channel(r) << 16 | channel(g) << 8 | channel(b);
                }
            }
        }
    }

    /** Glint brightness at border position {@code s} for a glint at {@code at}: a sharp head with a
     *  fading tail trailing behind it, wrapping around the border. */
    private static float mote(float s, float at) {
        // Wrap the distance into [-0.5, 0.5] so a glint at 0.98 still lights pixels at 0.01.
        float d = s - at;
        if (d > 0.5f) d -= 1;
        else if (d < -0.5f) d += 1;
        // Positive d is ahead of the glint and gets only the narrow head. The border is 658 units
        // long, so a width of 0.006 is about 4 pixels.
        if (d > 0) {
            float h = d / 0.006f;
            return (float) Math.exp(-h * h);
        }
        // Behind the glint a tail fades linearly to zero over 0.09 of the border, about 59 pixels.
        // It is squared and capped at 0.55 so the head stays brightest.
        float tail = 1 + d / 0.09f;
        float head = (float) Math.exp(-(d / 0.006f) * (d / 0.006f));
        return Math.max(head, tail > 0 ? tail * tail * 0.55f : 0);
    }

    private static void add(float[] rgb, int x, int y, float r, float g, float b) {
        if (x < 0 || y < 0 || x >= W || y >= H) return;
        int k = (y * W + x) * 3;
        rgb[k] += r;
        rgb[k + 1] += g;
        rgb[k + 2] += b;
    }

    private static int channel(float v) {
        return v <= 0 ? 0 : v >= 1 ? 255 : (int) (v * 255);
    }

    /**
     * Smoothstep; hi must differ from lo.
     */
    private static float smooth(float lo, float hi, float v) {
        float u = Math.max(0f, Math.min(1f, (v - lo) / (hi - lo)));
        return u * u * (3 - 2 * u);
    }

    /** Bilinear sample of a 256^2 wrapping field: every source pixel is random, so no tile shows. */
    private static float sample(float[] field, float x, float y) {
        // Math.floor rather than an int cast, because the drift offsets go negative. x = -0.3 must
        // give cell -1, wrapped to 255, with fx 0.7, not cell 0.
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        float fx = x - x0, fy = y - y0;
        // Masking with 255 wraps into the 256-wide field, which relies on the field size being a
        // power of two.
        int ax = x0 & 255, ay = y0 & 255, bx = (x0 + 1) & 255, by = (y0 + 1) & 255;
        float top = field[ay * 256 + ax] * (1 - fx) + field[ay * 256 + bx] * fx;
        float bot = field[by * 256 + ax] * (1 - fx) + field[by * 256 + bx] * fx;
        return top * (1 - fy) + bot * fy;
    }

    private static float[] fbm(Random r, int cell, int octaves) {
        float[] out = new float[256 * 256];
        float amp = 1, total = 0;
        // cell halves with each octave, and so does the amplitude. Cell 64 gives a 4x4 grid, and
        // cell must divide 256.
        for (int o = 0; o < octaves && cell >= 2; o++, cell /= 2, amp *= 0.5f) {
            int n = 256 / cell;
            float[] g = new float[n * n];
            for (int i = 0; i < g.length; i++) g[i] = r.nextFloat();
            for (int y = 0; y < 256; y++)
                for (int x = 0; x < 256; x++) {
                    int gx = x / cell, gy = y / cell;
                    float fx = (x % cell) / (float) cell, fy = (y % cell) / (float) cell;
                    fx = fx * fx * (3 - 2 * fx);
                    fy = fy * fy * (3 - 2 * fy);
                    float a = g[gy * n + gx];
                    // The % n wrap makes the field tile seamlessly at 256, matching the wrap in
                    // sample().
                    float b = g[gy * n + (gx + 1) % n];
                    float c = g[((gy + 1) % n) * n + gx];
                    float d = g[((gy + 1) % n) * n + (gx + 1) % n];
                    out[y * 256 + x] += amp * ((a * (1 - fx) + b * fx) * (1 - fy)
                            + (c * (1 - fx) + d * fx) * fy);
                }
            total += amp;
        }
        // Dividing by the summed amplitudes (1.9375 for five octaves) keeps values in [0, 1). At
        // least one octave must run, or total stays 0.
        for (int i = 0; i < out.length; i++) out[i] /= total;
        return out;
    }

    /** A background star on its own sine clock; big ones flare into a small cross near their peak. */
    private static final class Star {

        final int x, y;
        final float r, g, b, base;
        final double speed, phase;
        final boolean big;

        Star(Random rng) {
            x = rng.nextInt(W);
            y = rng.nextInt(H);
            // About one star in nine is big. A big star's base can exceed 1, which channel()
            // clamps.
            big = rng.nextInt(9) == 0;
            base = big ? 0.9f + rng.nextFloat() * 0.3f : 0.25f + rng.nextFloat() * 0.55f;
            speed = 0.6 + rng.nextDouble() * 2.4;
            phase = rng.nextDouble() * Math.PI * 2;
            int tint = rng.nextInt(6);
            // Tints 0 and 1 give blue and 2 and 3 give white, twice as likely as gold or pink.
            r = tint == 4 ? 1.0f : tint == 5 ? 1.0f : tint < 2 ? 0.75f : 0.95f; // gold, pink, blue or white
            g = tint == 4 ? 0.85f : tint == 5 ? 0.65f : tint < 2 ? 0.85f : 0.95f;
            b = tint == 4 ? 0.5f : tint == 5 ? 0.85f : 1.0f;
        }
    }
}
