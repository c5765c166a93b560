/*
 * Draws a page that previews armor finishes on a turning suit model, lists every ArmorSkin as a
 * swatch in a three-column grid, and shows the picked finish's cost or state with one button to
 * make and/or wear it. The picked finish is a static field, so it outlives page instances; draw()
 * sets it to the worn finish when empty, swatch clicks change it, and the button sends 200 plus
 * its ordinal through gui.press(). draw() also records the screen rows of the cost slots in costY
 * and costCount, which hover() reads, so cost tooltips follow the last drawn frame. Swatch
 * positions for drawing, clicking and tooltips all come from cardX/cardY.
 */
package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.client.gl.LegacyRenderHelper;
import com.veldeno.eternity.client.render.RenderDestroyer;
import com.veldeno.eternity.entity.ArmorSkin;
import com.veldeno.eternity.entity.ArmorUpgrade;

import java.awt.Color;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Paint page. A model of the suit turns on the left, in the picked finish; the
 * swatches and the cost of the picked finish sit on the right.
 */
@OnlyIn(Dist.CLIENT)
class PaintPage extends DestroyerPage {

    /** The finish the model currently shows, kept across instances of the page. */
    private static ArmorSkin picked;

    /** Spacing of the swatches, for the clicks and the tooltip alike. */
    private static final int CELL_W = 57, CELL_H = 43;

    /** Screen rows of the cost slots last drawn, for the tooltip. */
    private final int[] costY = new int[8];
    /**
     * Number of valid entries in costY. Reset on every draw and left at 0 for an owned finish, so
     * no cost tooltips show then.
     */
    private int costCount;

    PaintPage(final GuiDestroyerArmor gui) {
        super(gui);
    }

    @Override
    public String title() {
        return "Paint";
    }

    @Override
    public int icon() {
        return 5;
    }

    /**
     * Three columns. Example: i = 4 gives column 1, row 1, at left + 165, top + 67.
     */
    private int cardX(final int i) {
        return this.left + 108 + (i % 3) * CELL_W;
    }

    private int cardY(final int i) {
        return this.top + 24 + (i / 3) * CELL_H;
    }

    @Override
    public void draw(final int mouseX, final int mouseY) {
        final int xx = this.left, yy = this.top;
        // Null only before the first draw; click() checks for null before using the button.
        if (picked == null) {
            // Start on what is worn.
            picked = this.armor.skin();
        }

        // -- The model, on a stage of its own ---------------------------------
        inset(xx + 6, yy + 24, 98, 206);
        // A top highlight fading to fully transparent, since 0xFFFFFF has zero alpha.
        LegacyGui.drawGradientRect(xx + 7, yy + 25, xx + 103, yy + 110, 0x1CFFFFFF, 0xFFFFFF);
        // Warm at the feet: a pedestal light.
        LegacyGui.drawGradientRect(xx + 7, yy + 160, xx + 103, yy + 229, 0x00, alpha(0xFF7A20, 0.12F));

        final int cx = xx + 55, base = yy + 206;
        // Static render flags are set only around this call; finally clears them even when drawing
        // throws.
        RenderDestroyer.showAlways = true;
        RenderDestroyer.preview = picked;
        try {
            // The model swings with the sine of time, up to 90 degrees either way.
            LegacyGui.drawEntityOnScreen(cx, base, 34, Mth.m_14031_(this.time * 0.025F) * 90.0F,
                    -12.0F, this.armor);
        } finally {
            RenderDestroyer.showAlways = false;
            RenderDestroyer.preview = null;
        }

        smallCentered(picked.title.toUpperCase(), cx, yy + 214,
                this.armor.skin() == picked ? 0xD8B070 : 0x9A9387);
        // Precedence is worn, then made, then not yet made.
        final String state = this.armor.skin() == picked ? "WORN"
                : this.armor.ownsSkin(picked) ? "MADE" : "NOT YET MADE";
        smallCentered(state, cx, yy + 221,
                this.armor.skin() == picked ? 0xFF7A20
                : this.armor.ownsSkin(picked) ? 0x7FD86A : 0x5E5A52);

        // -- The choice -------------------------------------------------------
        final ArmorSkin[] all = ArmorSkin.values();
        // Every finish gets a card; there is no scrolling, so the grid grows by one row per three
        // finishes.
        for (int i = 0; i < all.length; i++) {
            this.card(all[i], this.cardX(i), this.cardY(i),
                    this.inside(mouseX, mouseY, this.cardX(i), this.cardY(i), 54, 40));
        }

        // -- The picked finish --------------------------------------------------
        final int px = xx + 108, py = yy + 156;
        inset(px, py, 170, 74);
        final int tx = px + 5, ty = py + 5;
        LegacyGui.drawString(this.font, picked.title, tx, ty, 0xD8B070);
        this.wrapSmall(picked.description, tx, ty + 10, 160, 0x9A9387);

        final boolean owned = this.armor.ownsSkin(picked);
        final boolean worn = this.armor.skin() == picked;
        // Reset before refilling, so hover() never reads slots left over from another picked
        // finish.
        this.costCount = 0;
        if (!owned) {
            LegacyRenderHelper.enableGUIStandardItemLighting();
            for (int i = 0; i < picked.costs.length; i++) {
                final ArmorUpgrade.Cost cost = picked.costs[i];
                final int ix = tx + i * 19, iy = py + 33;
                // When the player's abilities flag f_35937_ is set, the full count is used, so
                // every slot shows as met; hover() uses carried() alone.
                final int have = this.mc.f_91074_.m_150110_().f_35937_ ? cost.count : cost.carried(this.mc.f_91074_);
                // Green when enough is carried, red otherwise.
                LegacyGui.drawRect(ix, iy, ix + 18, iy + 18,
                        have >= cost.count ? 0xFF16301A : 0xFF3A1210);
                final ItemStack icon = cost.icon();
                LegacyGui.renderItemAndEffectIntoGUI(icon, ix + 1, iy + 1);
                LegacyGui.renderItemOverlayIntoGUI(this.font, icon, ix + 1, iy + 1, String.valueOf(cost.count));
                // A finish may list at most eight costs, the length of costY.
                this.costY[this.costCount++] = iy;
            }
            LegacyRenderHelper.disableStandardItemLighting();
        } else {
            this.small(worn ? "It is wearing this finish." : "Made. Wear it whenever you like.",
                    tx, py + 38, worn ? 0xFF7A20 : 0x7FD86A);
        }

        // Placed at left + 112, top + 210, 162 wide; click() tests the same box.
        final int bx = px + 4, by = py + 54, bw = 162;
        // An owned finish can be worn unless it already is; an unowned one needs affordable costs.
        // click() repeats this test.
        final boolean can = owned ? !worn : ArmorUpgrade.affordable(this.mc.f_91074_, picked.costs);
        final String label = worn ? "WORN" : owned ? "WEAR IT" : "MAKE AND WEAR IT";
        this.button(bx, by, bw, 16, label, can,
                can && this.inside(mouseX, mouseY, bx, by, bw, 16), 0xFF7A20);
    }

    /** One swatch: the five bands of the colour, and a padlock over a finish not yet made. */
    private void card(final ArmorSkin skin, final int cx, final int cy, final boolean over) {
        final boolean worn = this.armor.skin() == skin;
        final boolean owned = this.armor.ownsSkin(skin);

        // Picked outranks worn.
        final int border = skin == picked ? 0xFFE8E0D0 : (worn ? 0xFFD8B070 : (over ? 0xFF666C76 : 0xFF2B2E35));
        LegacyGui.drawRect(cx - 1, cy - 1, cx + CELL_W - 2, cy + CELL_H - 2, border);
        LegacyGui.drawRect(cx, cy, cx + CELL_W - 3, cy + CELL_H - 3, 0xFF0A0A0C);

        // The colour, as five bands.
        final int[] c = skin.swatch;
        // Five bands spaced 5 pixels apart from cy + 2, each a 4-pixel gradient from light to dark
        // with a 1-pixel lip on top.
        for (int b = 0; b < 5; b++) {
            final int y0 = cy + 2 + b * 5;
            int light = c[2], dark = c[0], lip = c[3];
            if (skin == ArmorSkin.BIFROST) {
                // A hue per band, shaded darker below and lighter at the lip.
                final int hue = Color.HSBtoRGB(0.78F - b * 0.18F, 0.72F, 0.95F) & 0xFFFFFF;
                light = hue;
                dark = blend(0xFF000000 | hue, 0xFF101010, 0.6F) & 0xFFFFFF;
                lip = blend(0xFF000000 | hue, 0xFFFFFFFF, 0.4F) & 0xFFFFFF;
            } else if (skin == ArmorSkin.WARPAINT && b % 2 == 1) {
                // Stripes, as alternating bands.
                light = c[3];
                dark = c[2];
                lip = 0xF08070;
            } else if (skin == ArmorSkin.ROYAL || skin == ArmorSkin.CELESTIAL) {
                // These finishes use c[1] instead of c[2] for the light shade.
                light = c[1];
                dark = c[0];
                lip = c[3];
            }
            LegacyGui.drawGradientRect(cx + 2, y0, cx + 52, y0 + 4, 0xFF000000 | light, 0xFF000000 | dark);
            LegacyGui.drawRect(cx + 2, y0, cx + 52, y0 + 1, 0xFF000000 | lip);
        }
        // Two devices the bands cannot carry.
        if (skin == ArmorSkin.MUSPEL) {
            // Cracks, in the lip colour.
            final int[][] crack = {{8,4},{9,5},{10,6},{11,8},{12,9},{12,10},{13,12},{14,13},{15,14}, {30,9},{31,10},{32,11},{33,13},{34,14},{35,16},{36,17}, {44,20},{45,21},{45,22},{46,24}};
            // Each pair is an x,y offset, inside the card, of one lip-coloured pixel.
            for (final int[] k : crack) {
                LegacyGui.drawRect(cx + k[0], cy + k[1], cx + k[0] + 1, cy + k[1] + 1, 0xFF000000 | c[3]);
            }
        } else if (skin == ArmorSkin.CELESTIAL) {
            final int[][] stars = {{7,5},{19,13},{33,6},{44,18},{26,21},{12,23},{48,9}};
            for (final int[] s : stars) {
                LegacyGui.drawRect(cx + s[0], cy + s[1], cx + s[0] + 1, cy + s[1] + 1, 0xFF000000 | c[3]);
            }
        }
        // A darkened swatch with a padlock in the corner.
        if (!owned) {
            // The shade stops at cy + 28, just below the last band (which ends at cy + 26),
            // leaving the name undimmed.
            LegacyGui.drawRect(cx, cy, cx + CELL_W - 3, cy + 28, 0x70000000);
            // The padlock is built from rectangles: shackle top, two legs, body and keyhole.
            LegacyGui.drawRect(cx + 46, cy + 3, cx + 51, cy + 4, 0xFF666C76);
            LegacyGui.drawRect(cx + 46, cy + 3, cx + 47, cy + 6, 0xFF666C76);
            LegacyGui.drawRect(cx + 50, cy + 3, cx + 51, cy + 6, 0xFF666C76);
            LegacyGui.drawRect(cx + 45, cy + 6, cx + 52, cy + 11, 0xFF666C76);
            LegacyGui.drawRect(cx + 48, cy + 8, cx + 49, cy + 10, 0xFF0A0A0C);
        }

        String name = skin.title;
        // If the name is wider than 52 pixels at 0.75 scale, only its last word is kept; with no
        // space, lastIndexOf gives -1 and the full name stays.
        if (this.font.m_92895_(name) * 0.75F > 52.0F) {
            name = name.substring(name.lastIndexOf(' ') + 1);
        }
        smallCentered(name, cx + 27, cy + 31, worn ? 0xD8B070 : (owned ? 0x9A9387 : 0x5E5A52));
    }

    @Override
    public boolean click(final int mouseX, final int mouseY, final int button) {
        // Only the left button is handled.
        if (button != 0) {
            return false;
        }
        final ArmorSkin[] all = ArmorSkin.values();
        for (int i = 0; i < all.length; i++) {
            // The hit box is 54×40, the same area draw() uses for hover.
            if (this.inside(mouseX, mouseY, this.cardX(i), this.cardY(i), CELL_W - 3, CELL_H - 3)) {
                // Clicking a swatch only picks it for the model; the button buys or wears it.
                picked = all[i];
                this.gui.click();
                return true;
            }
        }
        // The null check covers a click that arrives before the first draw.
        if (picked != null && this.inside(mouseX, mouseY, this.left + 112, this.top + 210, 162, 16)) {
            final boolean owned = this.armor.ownsSkin(picked);
            final boolean worn = this.armor.skin() == picked;
            // Same test as draw()'s can, so a disabled button never sends.
            if (owned ? !worn : ArmorUpgrade.affordable(this.mc.f_91074_, picked.costs)) {
                // One button both makes and wears the finish.
                this.gui.press(200 + picked.ordinal());
                this.gui.click();
                return true;
            }
        }
        return false;
    }

    @Override
    public void hover(final int mouseX, final int mouseY, final List<String> lines) {
        final ArmorSkin[] all = ArmorSkin.values();
        for (int i = 0; i < all.length; i++) {
            if (this.inside(mouseX, mouseY, this.cardX(i), this.cardY(i), CELL_W - 3, CELL_H - 3)) {
                // § codes: gold for the worn finish, white for the others.
                lines.add((this.armor.skin() == all[i] ? "\u00A76" : "\u00A7f") + all[i].title);
                lines.add(this.armor.skin() == all[i] ? "\u00A76Worn"
                        : (this.armor.ownsSkin(all[i]) ? "\u00A7aMade" : "\u00A77Not yet made"));
            }
        }
        // Relies on costCount from the last draw; it is 0 when the picked finish is owned.
        for (int i = 0; picked != null && i < this.costCount; i++) {
            // x is draw()'s tx (left + 113) plus 19 per slot, and y is taken from costY.
            if (this.inside(mouseX, mouseY, this.left + 113 + i * 19, this.costY[i], 18, 18)) {
                final ArmorUpgrade.Cost cost = picked.costs[i];
                final int have = cost.carried(this.mc.f_91074_);
                lines.add("\u00A7f" + cost.name());
                // The carried amount is capped at 999 for display.
                lines.add((have >= cost.count ? "\u00A7a" : "\u00A7c") + Math.min(have, 999) + " / " + cost.count);
            }
        }
    }
}
