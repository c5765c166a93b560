package com.veldeno.eternity.client.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Shared drawing helpers for the Infinity Stone screens: cut panels, sockets,
 * gauges, buttons and text, each tinted by a single accent colour.
 *
 * <p>Everything here draws in GUI coordinates and leaves the pose stack
 * untouched.</p>
 */
@OnlyIn(Dist.CLIENT)
final class SynthUi {
    private SynthUi() {}

    static final int INK   = 0xFF05080B;
    static final int WHITE = 0xFFF2FBFF;
    static final int GREY  = 0xFF4A5560;

    /** Top edge of a framed section's content, below its title line. */
    static final int SECTION_TOP = 18;

    // ------------------------------------------------------------------ shapes

    /**
     * A band drawn row by row whose corners are cut at 45 degrees, each corner
     * eating the given number of pixels, filled with a vertical gradient.
     */
    static void cut(GuiGraphics g, int x, int y, int w, int h,
                    int cutLeft, int cutRight, int top, int bottom) {
        VertexConsumer buf = rects(g);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        for (int i = 0; i < h; i++) {
            // Each row is inset at its start by the larger of the top-left and bottom-left cuts,
            // and at its end by the mirrored pair. So cutLeft trims the top-left and bottom-right
            // corners and cutRight the other two. With h=10, cutLeft=3, cutRight=1, row 0 spans
            // x+3 to x+w-1 and row 9 spans x+1 to x+w-3.
            int left  = Math.max(0, Math.max(cutLeft - i, cutRight - (h - 1 - i)));
            int right = Math.max(0, Math.max(cutRight - i, cutLeft - (h - 1 - i)));
            // The h<=1 guard keeps the gradient step from dividing by zero on a one-row band.
            rect(buf, m, x + left, y + i, x + w - right, y + i + 1,
                 h <= 1 ? top : mix(top, bottom, i / (float) (h - 1)));
        }
        done(g);
    }

    /** The outline of that same band, as a one-pixel cord. */
    static void edge(GuiGraphics g, int x, int y, int w, int h,
                     int cutLeft, int cutRight, int colour) {
        VertexConsumer buf = rects(g);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        for (int i = 0; i < h; i++) {
            // These are the same insets as cut(), so an edge with matching cuts traces that band's
            // outline exactly.
            int left  = x + Math.max(0, Math.max(cutLeft - i, cutRight - (h - 1 - i)));
            int right = x + w - Math.max(0, Math.max(cutRight - i, cutLeft - (h - 1 - i)));
            // The first and last rows are drawn solid; the rows between get only their two end
            // pixels.
            if (i == 0 || i == h - 1) {
                rect(buf, m, left, y + i, right, y + i + 1, colour);
            } else {
                rect(buf, m, left, y + i, left + 1, y + i + 1, colour);
                rect(buf, m, right - 1, y + i, right, y + i + 1, colour);
            }
        }
        done(g);
    }

    /** A filled diamond. */
    static void diamond(GuiGraphics g, int cx, int cy, int r, int colour) {
        VertexConsumer buf = rects(g);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        for (int i = -r; i <= r; i++) {
            int half = r - Math.abs(i);
            // Rows are r - |i| pixels either side of centre, so the diamond is 2r+1 pixels tall
            // and wide.
            rect(buf, m, cx - half, cy + i, cx + half + 1, cy + i + 1, colour);
        }
        done(g);
    }

    /**
     * Emits one coloured quad. The corners are first ordered so that x1 and y1
     * hold the larger values, which fixes the vertex winding.
     */
    private static void rect(VertexConsumer buf, Matrix4f m,
                             int x1, int y1, int x2, int y2, int colour) {
        // Callers may pass corners in either order; sorting them first makes every quad emit its
        // vertices in the same rotation.
        if (x1 < x2) { int t = x1; x1 = x2; x2 = t; }
        if (y1 < y2) { int t = y1; y1 = y2; y2 = t; }
        float a = FastColor.ARGB32.m_13655_(colour) / 255f;
        float r = FastColor.ARGB32.m_13665_(colour)   / 255f;
        float gg = FastColor.ARGB32.m_13667_(colour) / 255f;
        float b = FastColor.ARGB32.m_13669_(colour)  / 255f;
        buf.m_252986_(m, x1, y1, 0.0F).m_85950_(r, gg, b, a).m_5752_();
        buf.m_252986_(m, x1, y2, 0.0F).m_85950_(r, gg, b, a).m_5752_();
        buf.m_252986_(m, x2, y2, 0.0F).m_85950_(r, gg, b, a).m_5752_();
        buf.m_252986_(m, x2, y1, 0.0F).m_85950_(r, gg, b, a).m_5752_();
    }

    /**
     * The buffer to emit into, taken from the graphics' own buffer source;
     * {@link #done} flushes it unless GuiGraphics is deferring its draws.
     */
    private static VertexConsumer rects(GuiGraphics g) {
        return g.m_280091_().m_6299_(RenderType.m_285907_());
    }

    private static void done(GuiGraphics g) {
        if (!g.f_285610_) {
            g.m_280262_();
        }
    }

    /** Ellipse outline, plotted as single pixels around the rim. */
    static void ellipse(GuiGraphics g, int cx, int cy, int rx, int ry, int colour) {
        VertexConsumer buf = rects(g);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // The point count grows with rx only, e.g. rx=10 plots 40 pixels, with a floor of 8 for
        // tiny rims.
        int steps = Math.max(8, rx * 4);
        for (int i = 0; i < steps; i++) {
            double a = 2.0 * Math.PI * i / steps;
            int px = cx + (int) Math.round(Math.cos(a) * rx);
            int py = cy + (int) Math.round(Math.sin(a) * ry);
            rect(buf, m, px, py, px + 1, py + 1, colour);
        }
        done(g);
    }

    /** Four L-shaped viewfinder brackets, one at each corner of the box. */
    static void brackets(GuiGraphics g, int x, int y, int w, int h, int len, int colour) {
        // Each corner gets a horizontal and a vertical arm of len pixels, so len should not exceed
        // w or h.
        g.m_280509_(x,         y,         x + len,     y + 1,     colour);
        g.m_280509_(x,         y,         x + 1,       y + len,   colour);
        g.m_280509_(x + w-len, y,         x + w,       y + 1,     colour);
        g.m_280509_(x + w - 1, y,         x + w,       y + len,   colour);
        g.m_280509_(x,         y + h - 1, x + len,     y + h,     colour);
        g.m_280509_(x,         y + h-len, x + 1,       y + h,     colour);
        g.m_280509_(x + w-len, y + h - 1, x + w,       y + h,     colour);
        g.m_280509_(x + w - 1, y + h-len, x + w,       y + h,     colour);
    }

    // ----------------------------------------------------------------- frames

    /**
     * The whole-screen frame: a scrim, a pane cut at both shoulders, drifting
     * embers, a title rule with a diamond worked into it, and a ruler of ticks
     * along the foot.
     */
    static void window(GuiGraphics g, Font font, int x, int y, int w, int h, int header,
                       String title, int accent, float time) {
        // Scrim first, darkening whatever lies behind the pane.
        cut(g, x - 4, y - 4, w + 8, h + 8, 15, 7, 0x48000000, 0x48000000);

        // Outer halo: an accent cord one pixel outside the pane.
        edge(g, x - 1, y - 1, w + 2, h + 2, 12, 5, alpha(accent, 0.55f));

        // The pane: dark hull with a trace of the accent mixed in.
        cut(g, x, y, w, h, 11, 4, mix(0xFF111921, accent, 0.05f), 0xFF080C10);
        edge(g, x + 3, y + 3, w - 6, h - 6, 8, 2, alpha(accent, 0.10f));

        // Embers: motes rising through the body and wandering on sine rails.
        float secs = InfinityStonesTab.now();
        // The embers' travel height. It must stay positive, so h has to exceed header + 8.
        int body = h - header - 8;
        for (int i = 0; i < 22; i++) {
            // Three consecutive hash seeds per mote (21..86 over the 22 motes) give each one its
            // own column, speed and phase.
            float r0 = InfinityStonesTab.hash(i * 3 + 21);
            float r1 = InfinityStonesTab.hash(i * 3 + 22);
            float r2 = InfinityStonesTab.hash(i * 3 + 23);
            float mx = x + 8 + r0 * (w - 16) + Mth.m_14031_(secs * 0.6f + i) * 5.0F;
            // The remainder wraps each mote's rise within the body, so it climbs from the foot and
            // re-enters at the bottom once it passes the header.
            float my = y + header + body - (secs * (3.0F + r1 * 7.0F) + r2 * body) % body;
            float twinkle = 0.5f + 0.5f * Mth.m_14031_(secs * 1.7f + i * 1.3f);
            InfinityStonesTab.glow(g, mx, my, 2.5f + r2 * 2.5f, accent & 0xFFFFFF,
                0.06f + 0.14f * twinkle);
        }

        // Header bed: an accent gradient fading downward.
        g.m_280024_(x + 8, y + 1, x + w - 3, y + header, alpha(accent, 0.13f), alpha(accent, 0.02f));

        // Title: an accent diamond with a white core, then the name.
        diamond(g, x + 15, y + header / 2, 3, alpha(accent, 0.9f));
        diamond(g, x + 15, y + header / 2, 1, WHITE);
        text(g, font, title, x + 23, y + (header - 8) / 2, lighten(accent, 0.45f));

        // Header rule, with a pulsing bright segment under the title.
        g.m_280509_(x + 6, y + header, x + w - 6, y + header + 1, alpha(accent, 0.22f));
        float pulse = 0.6f + 0.4f * Mth.m_14031_(time * 0.1f);
        // The bright segment runs 16 pixels past the title's width, starting at x+10 so it sits
        // under the diamond as well.
        g.m_280509_(x + 10, y + header, x + 26 + font.m_92895_(title), y + header + 1,
               alpha(accent, 0.85f * pulse));

        // Corner marks: short dashes near the corners, stepped diagonals along
        // the two cut shoulders, and a graduated ruler along the foot.
        int c = alpha(accent, 0.85f);
        g.m_280509_(x + w - 14, y + 3,     x + w - 6, y + 4,     c);
        g.m_280509_(x + w - 4,  y + 7,     x + w - 3, y + 15,    c);
        g.m_280509_(x + 3,      y + h-15,  x + 4,     y + h - 7, c);
        g.m_280509_(x + 6,      y + h-4,   x + 14,    y + h - 3, c);
        // These single pixels step along the 11-pixel shoulders cut at the pane's top-left and
        // bottom-right, just inside the edge.
        for (int i = 2; i < 9; i++) {
            g.m_280509_(x + 11 - i, y + i,          x + 12 - i, y + i + 1,           alpha(accent, 0.90f));
            g.m_280509_(x + w-12+i, y + h - 1 - i,  x + w-11+i, y + h - i,           alpha(accent, 0.90f));
        }
        int rx = x + 20;
        int i = 0;
        while (rx < x + w - 20) {
            // A tick every 4 pixels: every 8th one (each 32 pixels) stands 3 tall and brighter,
            // every other one 2, the rest 1.
            int tall = i % 8 == 0 ? 3 : (i % 2 == 0 ? 2 : 1);
            g.m_280509_(rx, y + h - 2 - tall, rx + 1, y + h - 2, alpha(accent, i % 8 == 0 ? 0.35f : 0.15f));
            rx += 4;
            i++;
        }
    }

    /**
     * A content panel: a cut band with its title, a faint rule under it with a
     * brighter stretch beneath the text, and an optional tag pill at the right.
     */
    static void section(GuiGraphics g, Font font, int x, int y, int w, int h,
                        String title, int accent, @Nullable String tag, int tagColour) {
        cut(g, x, y, w, h, 5, 0, 0xFF070A0D, 0xFF0A0F13);
        edge(g, x, y, w, h, 5, 0, alpha(accent, 0.20f));

        text(g, font, title, x + 7, y + 4, alpha(lighten(accent, 0.2f), 0.85f));
        int tw = font.m_92895_(title);
        g.m_280509_(x + 6, y + SECTION_TOP - 4, x + w - 6, y + SECTION_TOP - 3, alpha(accent, 0.12f));
        g.m_280509_(x + 6, y + SECTION_TOP - 4, x + 8 + tw, y + SECTION_TOP - 3, alpha(accent, 0.7f));
        g.m_280509_(x + w - 8, y + SECTION_TOP - 5, x + w - 6, y + SECTION_TOP - 2, alpha(accent, 0.6f));

        if (tag != null) {
            // This width must match the one pill() computes, so that the pill's right edge lands 7
            // pixels inside the section.
            int pw = font.m_92895_(tag) + 8;
            pill(g, font, x + w - 7 - pw, y + 2, tag, tagColour);
        }
    }

    /** A small value stamp: cut end, faint tinted fill, hairline border. Returns its width. */
    static int pill(GuiGraphics g, Font font, int x, int y, String text, int colour) {
        int w = font.m_92895_(text) + 8;
        cut(g, x, y, w, 11, 3, 0, alpha(colour, 0.20f), alpha(colour, 0.08f));
        edge(g, x, y, w, 11, 3, 0, alpha(colour, 0.75f));
        text(g, font, text, x + 4, y + 2, colour);
        return w;
    }

    // ---------------------------------------------------------------- sockets

    /**
     * One insertion socket: an 18-pixel cup with bracket marks past its four
     * corners, and an optional ghost item drawn dimmed inside it.
     */
    static void socket(GuiGraphics g, int x, int y, int accent,
                       @Nullable ItemStack ghost, boolean filled, float time) {
        if (filled) {
            // A filled socket breathes a soft accent glow outward.
            float breathe = 0.5f + 0.5f * Mth.m_14031_(time * 0.12f + x * 0.1f);
            // Rings are drawn from the outside in, and the multiplier (4 - r) makes the innermost
            // ring three times as strong as the outermost.
            for (int r = 3; r >= 1; r--) {
                edge(g, x - r, y - r, 18 + 2 * r, 18 + 2 * r, 0, 0,
                     alpha(accent, (0.05f + 0.06f * breathe) * (4 - r)));
            }
        }
        g.m_280509_(x, y, x+18, y+18, 0xFF020304);
        edge(g, x, y, 18, 18, 0, 0, alpha(accent, filled ? 0.75f : 0.30f));
        // Ceiling shadow: the cup sits recessed into its panel.
        g.m_280509_(x + 1, y + 1, x + 17, y + 3, 0x50000000);
        g.m_280509_(x + 1, y + 1, x + 17, y + 17, alpha(accent, filled ? 0.08f : 0.04f));

        // Bracket marks trailing out past each corner.
        int t = alpha(accent, filled ? 0.9f : 0.5f);
        // Each entry is a corner point 3 pixels outside the cup, plus the x and y directions its
        // two arms grow in.
        for (int[] c : new int[][] {{x - 3, y - 3, 1, 1}, {x + 20, y - 3, -1, 1}, {x - 3, y + 20, 1, -1}, {x + 20, y + 20, -1, -1}}) {
            // The min/max pair turns a backward arm into an ordinary rectangle, with the +1 making
            // each arm 4 pixels long.
            g.m_280509_(Math.min(c[0], c[0] + c[2] * 3), c[1], Math.max(c[0], c[0] + c[2] * 3) + 1, c[1] + 1, t);
            g.m_280509_(c[0], Math.min(c[1], c[1] + c[3] * 3), c[0] + 1, Math.max(c[1], c[1] + c[3] * 3) + 1, t);
        }

        if (ghost != null && !ghost.m_41619_()) {
            g.m_280203_(ghost, x + 1, y + 1);
            g.m_280168_().m_85836_();
            // The dimming veil is raised in depth so it covers the item just drawn; the push and
            // pop keep the pose stack balanced.
            g.m_280168_().m_252880_(0.0F, 0.0F, 200.0F);
            g.m_280509_(x + 1, y + 1, x + 17, y + 17, 0xB8020304);
            g.m_280168_().m_85849_();
        }
    }

    /** A vacant charging hole: the same cup, run dark. */
    static void hole(GuiGraphics g, int x, int y, int accent) {
        g.m_280509_(x, y, x + 18, y + 18, 0xFF030507);
        edge(g, x, y, 18, 18, 0, 0, alpha(accent, 0.16f));
        g.m_280509_(x + 1, y + 1, x + 17, y + 2, 0x50000000);
    }

    // ---------------------------------------------------------------- buttons

    /**
     * A slab cut at its left shoulder. Enabled slabs get an accent body, a
     * gently pulsing border and a highlight rail; hover brightens them.
     */
    static void button(GuiGraphics g, Font font, int x, int y, int w, int h,
                       String label, int accent, boolean enabled, boolean hover, float time) {
        if (enabled) {
            float glow = hover ? 1f : 0.75f + 0.1f * Mth.m_14031_(time * 0.15f);
            cut(g, x, y, w, h, 4, 0,
                mix(0xFF0B1116, accent, hover ? 0.5f : 0.30f), mix(0xFF0B1116, accent, hover ? 0.22f : 0.10f));
            edge(g, x, y, w, h, 4, 0, alpha(accent, glow));
            // The highlight rail, kept clear of the cut corner.
            g.m_280509_(x + 5, y + 1, x + w - 1, y + 2, 0x30FFFFFF);
        } else {
            cut(g, x, y, w, h, 4, 0, 0xFF14181C, 0xFF0D1013);
            edge(g, x, y, w, h, 4, 0, 0xFF262D33);
        }
        int colour = enabled ? WHITE : GREY;
        text(g, font, label, x + (w - font.m_92895_(label)) / 2, y + (h - 7) / 2, colour);
    }

    // ----------------------------------------------------------------- gauges

    /**
     * A segmented meter: {@code share} of the bar lit, the rest drawn as dark
     * segments separated by one-pixel seams.
     */
    static void gauge(GuiGraphics g, int x, int y, int w, int h, float share,
                      int segments, int lit, int unlit) {
        float filled = Mth.m_14036_(share, 0.0F, 1.0F) * segments;
        for (int i = 0; i < segments; i++) {
            // Boundaries come from integer division, so segment widths differ by at most one and
            // together span w. For w=50 with 4 segments they start at 0, 12, 25 and 37, and each
            // stops one pixel short of the next to leave the seam.
            int sx = x + i * w / segments;
            int ex = x + (i + 1) * w / segments - 1;
            g.m_280509_(sx, y, ex, y + h, unlit);
            float f = Mth.m_14036_(filled - i, 0.0F, 1.0F);
            if (f > 0) {
                // Any partly lit segment shows at least one pixel, so a small nonzero share never
                // reads as empty.
                g.m_280509_(sx, y, sx + Math.max(1, (int) ((ex - sx) * f)), y + h, lit);
            }
        }
    }

    /**
     * A routed trace between two points, with endpoint pads. When {@code lit},
     * two bright motes run along it.
     */
    static void trace(GuiGraphics g, int x0, int y0, int x1, int y1, int accent,
                      boolean lit, float time) {
        // The route runs level to the midpoint column, vertically to y1, then level again to x1.
        int xm = (x0 + x1) / 2;
        int colour = alpha(accent, lit ? 0.55f : 0.15f);
        g.m_280509_(Math.min(x0, xm), y0, Math.max(x0, xm) + 1, y0 + 1, colour);
        g.m_280509_(xm, Math.min(y0, y1), xm + 1, Math.max(y0, y1) + 1, colour);
        g.m_280509_(Math.min(xm, x1), y1, Math.max(xm, x1) + 1, y1 + 1, colour);
        g.m_280509_(x0 - 1, y0 - 1, x0 + 2, y0 + 2, colour);
        g.m_280509_(x1 - 1, y1 - 1, x1 + 2, y1 + 2, colour);

        if (!lit) {
            return;
        }
        int a = Math.abs(xm - x0);
        int b = Math.abs(y1 - y0);
        int c = Math.abs(x1 - xm);
        // The route length is floored at 1 so that coincident endpoints still give the motes a
        // valid position.
        int length = Math.max(1, a + b + c);
        for (int k = 0; k < 2; k++) {
            // The second mote is offset by half a lap. For (0,0) to (20,10), xm=10 and the length
            // is 30, so at=15 places a mote at (10,5).
            float at = ((time * 0.035f) + k * 0.5f) % 1f * length;
            int px;
            int py;
            if (at < a)              { px = x0 + (int) Math.signum(xm - x0) * (int) at;          py = y0; }
            else if (at < a + b)     { px = xm;  py = y0 + (int) Math.signum(y1 - y0) * (int) (at - a); }
            else                     { px = xm + (int) Math.signum(x1 - xm) * (int) (at - a - b); py = y1; }
            g.m_280509_(px - 1, py - 1, px + 2, py + 2, alpha(accent, 0.35f));
            g.m_280509_(px, py, px + 1, py + 1, WHITE);
        }
    }

    // ------------------------------------------------------------------- text

    static void text(GuiGraphics g, Font font, String text, int x, int y, int colour) {
        g.m_280056_(font, text, x, y, colour, false);
    }

    static void centred(GuiGraphics g, Font font, String text, int cx, int y, int colour) {
        g.m_280056_(font, text, cx - font.m_92895_(text) / 2, y, colour, false);
    }

    /**
     * Draw text at three-quarters size. Layout callers use
     * {@link #smallWidth} to measure before they place.
     */
    static void small(GuiGraphics g, Font font, String text, int x, int y, int colour) {
        if (text.isEmpty()) {
            return;
        }
        g.m_280168_().m_85836_();
        // The translate comes before the scale so the text keeps its origin at (x,y) while
        // shrinking toward it.
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        g.m_280056_(font, text, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    /** The width {@link #small} gives {@code text} once it has been shrunk. */
    static int smallWidth(Font font, String text) {
        // This rounds up, so a 30-pixel string measures 23, never less than the drawn width.
        return (int) Math.ceil(font.m_92895_(text) * 0.75f);
    }

    /** Clip to a width with an ellipsis, so a label never runs into its neighbour. */
    static String fit(Font font, String text, int width) {
        if (font.m_92895_(text) <= width) {
            return text;
        }
        // The ellipsis width is reserved before clipping, and a negative remainder is floored at
        // zero.
        return font.m_92834_(text, Math.max(0, width - font.m_92895_("…"))) + "…";
    }

    // ------------------------------------------------------------------ colour

    static int alpha(int colour, float a) {
        // This scales the colour's existing alpha rather than replacing it, so an opaque accent at
        // 0.55 becomes 0x8C. The unsigned shift reads the top byte as 0..255.
        return ((int) (Mth.m_14036_(a, 0.0F, 1.0F) * (colour >>> 24)) << 24) | (colour & 0x00FFFFFF);
    }

    /** Linear blend of two ARGB colours, including alpha. */
    static int mix(int from, int to, float t) {
        t = Mth.m_14036_(t, 0.0F, 1.0F);
        // The unsigned shift keeps an opaque alpha from turning negative. Each channel is
        // truncated, not rounded, after blending.
        int a = (int) Mth.m_14179_(t, from >>> 24, to >>> 24);
        int r = (int) Mth.m_14179_(t, (from >> 16) & 0xFF, (to >> 16) & 0xFF);
        int g = (int) Mth.m_14179_(t, (from >> 8) & 0xFF, (to >> 8) & 0xFF);
        int b = (int) Mth.m_14179_(t, from & 0xFF, to & 0xFF);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    static int lighten(int colour, float by) {
        // This blends toward white with the same alpha; darken() blends toward black the same way.
        return mix(colour, colour | 0x00FFFFFF, by);
    }

    static int darken(int colour, float by) {
        return mix(colour, colour & ~0x00FFFFFF, by);
    }
}
