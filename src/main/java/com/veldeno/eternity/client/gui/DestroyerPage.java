package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.client.gl.LegacyRenderHelper;
import com.veldeno.eternity.entity.EntityDestroyerArmor;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * One page of the destroyer armour's screen. The host places the page with at(), has it draw, and
 * passes it clicks, wheel turns and hover; a page may also place key slots and show the player's
 * inventory below it. Shared drawing helpers for the pages live here.
 */
@OnlyIn(Dist.CLIENT)
public abstract class DestroyerPage {

    /** The armour screen's size. */
    public static final int WIDTH = 284;
    /**
     * Pages lay out in this fixed size, measured from left and top.
     */
    public static final int HEIGHT = 236;

    /** Top of the player inventory strip on pages that show it. */
    public static final int INVENTORY_TOP = 142;

    static final ResourceLocation ICONS = new ResourceLocation("eternity", "textures/gui/destroyer_icons.png");

    static final int TAB_ICONS = 32;
    static final int PART_ICONS = 48;

    // palette
    static final int VOID = 0xFF07070A;
    static final int IRON = 0xFF121317;
    static final int STEEL = 0xFF1D1F24;
    static final int EDGE = 0xFF2B2E35;
    static final int RIM = 0xFF41454E;
    static final int SHINE = 0xFF666C76;
    /**
     * From here down the colours have no alpha byte. They are used for text or passed through
     * alpha(), lighten() or bar(), which set it.
     */
    static final int GOLD = 0xD8B070;
    static final int PALE = 0x9A9387;
    static final int DIM = 0x5E5A52;
    static final int EMBER = 0xFF7A20;
    static final int RED = 0xFF3B2B;
    static final int GREEN = 0x7FD86A;
    static final int AMBER = 0xE8C050;
    static final int ENERGY = 0xE05060;
    static final int VIOLET = 0xC890FF;

    protected final GuiDestroyerArmor gui;
    protected final EntityDestroyerArmor armor;
    protected final Minecraft mc;
    protected final Font font;
    protected final ItemRenderer items;

    protected int left;
    protected int top;
    protected float time;

    /**
     * The armour is taken from the screen once, so a page belongs to one screen.
     */
    protected DestroyerPage(GuiDestroyerArmor gui) {
        this.gui = gui;
        this.armor = gui.armor;
        this.mc = Minecraft.m_91087_();
        this.font = this.mc.f_91062_;
        this.items = this.mc.m_91291_();
    }

    public abstract String title();

    /** The tab badge, as a slot in the icon sheet. */
    public abstract int icon();

    /** Why this page cannot be used yet, or null when it can. */
    public String locked() {
        return null;
    }

    /** Whether the player's inventory is shown below this page. */
    public boolean showsInventory() {
        return false;
    }

    /** Where key slot index is drawn, relative to the page, or null when the page does not hold it. */
    public int[] slot(int index) {
        return null;
    }

    public abstract void draw(int mouseX, int mouseY);

    /** A click passed to the page; true when the page handled it. */
    public boolean click(int mouseX, int mouseY, int button) {
        return false;
    }

    /** A mouse-wheel turn passed to the page; true when the page handled it. */
    public boolean scroll(int mouseX, int mouseY, int wheel) {
        return false;
    }

    /** Adds tooltip lines for what is under the cursor. */
    public void hover(int mouseX, int mouseY, List<String> out) {
    }

    /**
     * Must run before draw(), which reads left, top and time.
     */
    void at(int gx, int gy, float partialTicks) {
        left = gx;
        top = gy;
        time = partialTicks;
    }

    static boolean inside(int mx, int my, int x, int y, int w, int h) {
        // Half-open bounds: x+w and y+h are outside, so adjacent 18 px frames never both claim a
        // pixel.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // ---- shared drawing, in schematic pixels ------------------------------------------------

    void inset(int x, int y, int w, int h) {
        LegacyGui.drawRect(x, y, x + w, y + h, VOID);
        // Offset by 1, this leaves a 1 px VOID line on the left and top. The gradient stops 1 px
        // short, leaving EDGE on the right and bottom.
        LegacyGui.drawRect(x + 1, y + 1, x + w, y + h, EDGE);                    // edge on the right and bottom
        LegacyGui.drawGradientRect(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF0C0D10, 0xFF101114);
    }

    void panel(int x, int y, int w, int h, String heading) {
        inset(x, y, w, h);
        if (heading != null) {
            small(heading, x + 5, y + 4, DIM);
            LegacyGui.drawRect(x + 4, y + 11, x + w - 4, y + 12, 0xFF1A1C21);
        }
    }

    /** An empty 18x18 slot frame. */
    void socket(int x, int y) {
        LegacyGui.drawRect(x, y, x + 18, y + 18, VOID);
        // The same layering as inset, with a 16×16 interior at x+1 for the item.
        LegacyGui.drawRect(x + 1, y + 1, x + 18, y + 18, RIM);
        LegacyGui.drawRect(x + 1, y + 1, x + 17, y + 17, 0xFF0A0A0D);
    }

    /** A slot backdrop; a non-null ghost shows, dimmed, what goes here. */
    void slotFrame(int x, int y, ItemStack ghost) {
        socket(x, y);
        if (ghost != null) {
            // Lighting is enabled only around the item render.
            LegacyRenderHelper.enableGUIStandardItemLighting();
            LegacyGui.renderItemAndEffectIntoGUI(ghost, x + 1, y + 1);
            LegacyRenderHelper.disableStandardItemLighting();
            // With depth off, the 0xB0 veil draws over the rendered item and dims it. Depth is
            // restored for later draws.
            LegacyGL.disableDepth();
            LegacyGui.drawRect(x + 1, y + 1, x + 17, y + 17, 0xB00A0A0D);
            LegacyGL.enableDepth();
        }
    }

    /** A printed process arrow, from ingredients toward their product. */
    void arrow(int x, int y, int color) {
        LegacyGui.drawRect(x, y + 3, x + 14, y + 6, color);
        for (int i = 0; i < 5; i++) {
            // The arrowhead is five columns shrinking from 9 px to 1 px, centred on row y+4, the
            // shaft's middle row.
            LegacyGui.drawRect(x + 14 + i, y + i, x + 15 + i, y + 9 - i, color);
        }
    }

    /** A swatch and a word, by which the schematic's colours answer to itself. */
    void legend(int x, int y, int color, String text) {
        LegacyGui.drawRect(x, y + 1, x + 6, y + 7, color);
        LegacyGui.drawRect(x + 1, y + 2, x + 5, y + 6, 0xFF101114);
        small(text, x + 9, y + 1, PALE);
    }

    void button(int x, int y, int w, int h, String text, boolean enabled, boolean hover, int accent) {
        // Negative amounts darken. Hovered keeps 65% of the accent and idle keeps 50%, while the
        // lower gradient stop keeps 22%.
        int a = enabled ? lighten(accent, hover ? -0.35F : -0.5F) : 0xFF1A1B20;
        int b = enabled ? lighten(accent, -0.78F) : 0xFF111215;
        LegacyGui.drawRect(x - 1, y - 1, x + w + 1, y + h + 1, enabled ? alpha(accent, hover ? 1F : 0.8F) : EDGE);
        LegacyGui.drawGradientRect(x, y, x + w, y + h, a, b);
        LegacyGui.drawStringWithShadow(font, text, x + w / 2F - font.m_92895_(text) / 2F, y + (h - 8) / 2F + 1, enabled ? 0xFFE8C8 : DIM);
    }

    /** Draws icon slot from the icon sheet (16 to a row) at its own size. */
    void icon(int slot, int x, int y) {
        LegacyGL.bindTexture(ICONS);
        LegacyGL.color(1F, 1F, 1F, 1F);
        LegacyGL.enableBlend();
        LegacyGL.disableLighting();
        // The sheet is 256×64 with 16 px cells, so it holds 64 slots. Slot 19 reads from u=48,
        // v=16. Blend is left on.
        LegacyGui.drawModalRectWithCustomSizedTexture(x, y, (slot % 16) * 16, (slot / 16) * 16, 16, 16, 256F, 64F);
    }

    void label(String name, int x, int y, int width, String value, int color) {
        small(name, x, y, PALE);
        // The value's width is scaled by 0.75 to right-align the small text at x+width.
        small(value, x + width - (int) (font.m_92895_(value) * 0.75F), y, color);
    }

    // text at three-quarter scale

    void small(String text, int x, int y, int color) {
        // The push and pop keep the scale from leaking into later draws. Translating first keeps x
        // and y in unscaled page pixels.
        LegacyGL.pushMatrix();
        LegacyGL.translate(x, y, 0F);
        LegacyGL.scale(0.75F, 0.75F, 1F);
        LegacyGui.drawString(font, text, 0F, 0F, color);
        LegacyGL.popMatrix();
    }

    /** As small, centred about x. */
    void smallCentered(String text, int cx, int y, int color) {
        // 0.375 is half of the 0.75 scale, so the text is shifted left by half its drawn length.
        small(text, cx - (int) (font.m_92895_(text) * 0.375F), y, color);
    }

    /** Word-wrapped at three quarters; returns the y after the last line. */
    int wrapSmall(String text, int x, int y, int width, int color) {
        // The width is divided by 0.75 because wrapping is measured before scaling. Example: 116
        // px wraps at 154.
        for (String line : LegacyGui.listFormattedStringToWidth(font, text, (int) (width / 0.75F))) {
            small(line, x, y, color);
            y += 7;
        }
        return y;
    }

    String shorten(String text, int width) {
        // Measured in unscaled units, like wrapSmall. Room is kept for the trailing "..".
        int max = (int) (width / 0.75F);
        if (font.m_92895_(text) <= max) {
            return text;
        }
        return font.m_92834_(text, max - font.m_92895_("..")) + "..";
    }

    /** Glassed over a panel that is not yet the wearer's to use, their why drawn across it. */
    void lockedOver(int x, int y, int w, int h, String why) {
        // Depth is off so the veil also covers items already rendered in slots.
        LegacyGL.disableDepth();
        LegacyGui.drawRect(x, y, x + w, y + h, 0xD0060608);
        int cx = x + w / 2;
        int ty = y + h / 2 - 16;
        String head = "NOT YET FORGED";
        LegacyGui.drawString(font, head, cx - font.m_92895_(head) / 2, ty, GOLD);
        // The wrap is capped at 180 px and 10 px inside each side. The Cradle's 140 px panel gives
        // 120.
        wrapCentered(why, cx, ty + 13, Math.min(w - 20, 180), PALE);
        LegacyGL.enableDepth();
    }

    /** As wrapSmall, each line centred on cx. */
    void wrapCentered(String text, int cx, int y, int width, int color) {
        for (String line : LegacyGui.listFormattedStringToWidth(font, text, (int) (width / 0.75F))) {
            smallCentered(line, cx, y, color);
            y += 7;
        }
    }

    /** A gauge filled with a gradient from one colour to another. */
    void bar(int x, int y, int w, int h, float fill, int from, int to) {
        LegacyGui.drawRect(x - 1, y - 1, x + w + 1, y + h + 1, VOID);
        LegacyGui.drawRect(x, y, x + w, y + h, 0xFF15161A);
        // The fill is clamped to 0..1. The stops get full alpha, so palette colours without it
        // work here.
        int filled = (int) (w * Mth.m_14036_(fill, 0F, 1F));
        if (filled > 0) {
            LegacyGui.drawGradientRect(x, y, x + filled, y + h, 0xFF000000 | from, 0xFF000000 | to);
        }
    }

    /** A charge gauge with a rippling fill and a bright leading edge. */
    void energyBar(int x, int y, int w, int h, float fill) {
        LegacyGui.drawRect(x - 1, y - 1, x + w + 1, y + h + 1, VOID);
        LegacyGui.drawRect(x, y, x + w, y + h, 0xFF15161A);
        int filled = (int) (w * Mth.m_14036_(fill, 0F, 1F));
        for (int i = 0; i < filled; i++) {
            float ripple = 0.75F + 0.25F * Mth.m_14031_(i * 0.4F - time * 0.6F);
            LegacyGui.drawRect(x + i, y, x + i + 1, y + h, blend(0xFF5A0A14, 0xFFFF4050, ripple));
        }
        if (filled > 0) {
            // A 1 px bright line marks the last filled column.
            LegacyGui.drawRect(x + filled - 1, y, x + filled, y + h, 0xC0FFC0C8);
        }
    }

    /** Heat gauge, shading from deep orange to pale yellow, with a mark at 90%. */
    void heatBar(int x, int y, int w, int h, float fill) {
        LegacyGui.drawRect(x - 1, y - 1, x + w + 1, y + h + 1, VOID);
        LegacyGui.drawRect(x, y, x + w, y + h, 0xFF15161A);
        int filled = (int) (w * Mth.m_14036_(fill, 0F, 1F));
        for (int i = 0; i < filled; i++) {
            // Shaded by i/w, not i/filled, so each colour belongs to a position: a half-full bar
            // ends mid-gradient.
            LegacyGui.drawRect(x + i, y, x + i + 1, y + h, blend(0xFFB04010, 0xFFFFF0A0, (float) i / w));
        }
        // The 90% mark is drawn even when the bar is empty.
        LegacyGui.drawRect(x + (int) (w * 0.9F), y, x + (int) (w * 0.9F) + 1, y + h, 0x90FF3020);
    }

    // ---- the core ------------------------------------------------------------------------------

    /** The core gauge; during a breach the rim turns red and a white strip marks the breach's progress. */
    void coreBar(int x, int y, int w, int h) {
        // core is on a 0..100 scale. Any positive breach counts as a breach.
        float v = armor.core() / 100F;
        boolean broken = armor.breach() > 0;
        // red rim during a breach
        LegacyGui.drawRect(x - 1, y - 1, x + w + 1, y + h + 1, broken ? 0xFFFF3020 : VOID);
        LegacyGui.drawRect(x, y, x + w, y + h, 0xFF15161A);
        int filled = (int) (w * Mth.m_14036_(v, 0F, 1F));
        for (int i = 0; i < filled; i++) {
            float at = (float) i / w;
            LegacyGui.drawRect(x + i, y, x + i + 1, y + h, coreColor(at));
        }
        if (broken) {
            // white strip at the right end, growing with the breach ticks out of 200
            int edge = (int) (w * (1F - armor.breach() / 200F));
            LegacyGui.drawRect(x + edge, y + h - 2, x + w, y + h, 0xFFFFFFFF);
        }
    }

    /** The core's gradient at a position along the bar: dark red through orange to pale yellow. */
    static int coreColor(float at) {
        // Each half covers its own pair of colours. At 0.25 the colour lies halfway between dark
        // red and orange.
        return at < 0.5F
                ? blend(0xFF5A1008, 0xFFE04010, at * 2F)
                : blend(0xFFE04010, 0xFFFFF4D0, (at - 0.5F) * 2F);
    }

    /** The word for the core's state. */
    String coreWord() {
        float flow = armor.core();
        if (armor.breach() > 0) {
            // seconds left of the 200-tick breach
            return String.format("BREACH %.1fs", (200 - armor.breach()) / 20F);
        }
        if (armor.scorching()) {
            return "TEARING APART";
        }
        // Each threshold belongs to the band above it: 35 reads "Warm", and 90 reads "CRITICAL".
        return flow < 1F ? "Cold" : flow < 35F ? "Stable" : flow < 65F ? "Warm" : flow < 90F ? "HOT" : "CRITICAL";
    }

    int coreWordColor() {
        float flow = armor.core();
        // Cold and Stable share GREEN. Any breach or scorching overrides the flow.
        return armor.breach() > 0 || armor.scorching() || flow >= 90F ? RED
                : flow >= 65F ? 0xFF8040 : flow >= 35F ? AMBER : GREEN;
    }

    // ---- colour helpers ----------------------------------------------------------------------

    static String hex(int rgb) {
        // Alpha is dropped and the result is not zero-padded: 0x00FF00 gives "ff00".
        return Integer.toHexString(rgb & 0xFFFFFF);
    }

    static int alpha(int rgb, float a) {
        // The factor is clamped to 0..1 and any alpha already in rgb is replaced. For example, 0.5
        // gives 0x7F.
        return ((int) (Mth.m_14036_(a, 0F, 1F) * 255F)) << 24 | (rgb & 0xFFFFFF);
    }

    /** Lightened toward white (by>0) or darkened toward black (by<0). */
    static int lighten(int rgb, float by) {
        // Input alpha is ignored and the result is opaque. Example: 0xFF7A20 at -0.5 gives
        // 0xFF7F3D10.
        int r = rgb >> 16 & 0xFF;
        int g = rgb >> 8 & 0xFF;
        int b = rgb & 0xFF;
        if (by >= 0) {
            r += (int) ((255 - r) * by);
            g += (int) ((255 - g) * by);
            b += (int) ((255 - b) * by);
        } else {
            r = (int) (r * (1F + by));
            g = (int) (g * (1F + by));
            b = (int) (b * (1F + by));
        }
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    static int blend(int a, int b, float t) {
        // Each channel is interpolated linearly and the result is opaque, whatever the inputs'
        // alpha.
        int r = (int) ((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * t);
        int g = (int) ((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * t);
        int b2 = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return 0xFF000000 | r << 16 | g << 8 | b2;
    }

    /** Roman numeral for 1 to 4, else the plain number. */
    static String roman(int n) {
        // Numbers beyond 4, zero and negatives fall back to digits.
        return n == 1 ? "I" : n == 2 ? "II" : n == 3 ? "III" : n == 4 ? "IV" : String.valueOf(n);
    }
}
