/*
 * Renders a page that lists every Overcharge part with level controls for each, and sums up the
 * energy supplied against the energy drawn and the core's heat. draw() lays out the rows from the
 * scroll offset `first`. click(), scroll() and hover() use the same rowX/rowY/minusX/plusX
 * geometry, so their hit areas match what was drawn. Levels are not changed here: each control
 * sends gui.press() a code built from a part ordinal and a step code. Clicks and wheel turns over
 * a row also set ArmorClient.surgePart, the part the key controls act on, which row() highlights.
 * While locked() returns a message, every input handler does nothing and draw() covers the page
 * with that message.
 */
package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.client.ArmorClient;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.entity.ArmorUpgrade;
import com.veldeno.eternity.entity.Overcharge;
import com.veldeno.eternity.inventory.ContainerDestroyerArmor;
import com.veldeno.eternity.item.ItemAstralRegulator;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Overcharge page. Left, every part with its level controls; right, the dynamo's
 * supply and draw, and the core's state.
 */
@OnlyIn(Dist.CLIENT)
class OverchargePage extends DestroyerPage {

    /** Part rows on screen at once, and the height one takes. */
    private static final int ROWS = 4;
    /**
     * A row is drawn and hit-tested over ROW_H - 4 pixels, which leaves a 4-pixel gap between
     * rows.
     */
    private static final int ROW_H = 40;
    /** Width of a row. */
    private static final int ROW_W = 166;

    /** First shown part when there are more parts than {@link #ROWS}. */
    private int first;

    OverchargePage(final GuiDestroyerArmor gui) {
        super(gui);
    }

    @Override
    public String title() {
        return "Overcharge";
    }

    @Override
    public int icon() {
        return 4;
    }

    @Override
    public String locked() {
        // Null means unlocked; draw, click, scroll and hover all treat a non-null message as
        // locked.
        if (this.armor.canOvercharge()) {
            return null;
        }
        return this.armor.has(ArmorUpgrade.DYNAMO)
                ? "Forge the Overcharge (Energy line) to overcharge its parts."
                : "Forge the Dynamo, then the Overcharge (Energy line), to overcharge its parts.";
    }

    /**
     * Geometry shared by drawing and input. For example, minus sits at rowX + 102 and plus at rowX
     * + 148, which leaves a 46-pixel gap for the level readout.
     */
    private int rowX() { return this.left + 10; }
    private int rowY(final int row) { return this.top + 38 + row * ROW_H; }
    private int minusX() { return this.rowX() + ROW_W - 64; }
    private int plusX() { return this.rowX() + ROW_W - 18; }

    @Override
    public void draw(final int mouseX, final int mouseY) {
        final int xx = this.left, yy = this.top;
        final Overcharge[] parts = Overcharge.values();
        // Re-clamps first to 0 through parts.length - ROWS before any use; with ROWS parts or
        // fewer, the upper bound is 0.
        this.first = Mth.m_14045_(this.first, 0, Math.max(0, parts.length - ROWS));

        // -- Parts ------------------------------------------------------------
        panel(xx + 6, yy + 24, 174, 206, "PARTS");
        if (parts.length > ROWS) {
            // Example: with ten parts and first = 2, this reads "3-6 of 10".
            final String more = (this.first + 1) + "-" + Math.min(parts.length, this.first + ROWS)
                    + " of " + parts.length + ", wheel to scroll";
            // Right-aligns the counter to xx + 174, taking the font width scaled by 0.75 as the
            // width of the small text.
            small(more, xx + 174 - (int) (this.font.m_92895_(more) * 0.75F), yy + 28, 0x5E5A52);
        }
        // Stops after ROWS rows or at the end of the list, whichever comes first.
        for (int row = 0; row < ROWS && this.first + row < parts.length; row++) {
            this.row(parts[this.first + row], this.rowY(row), mouseX, mouseY);
        }

        // How the controls work, with the mouse and with the keys.
        int hy = yy + 202;
        LegacyGui.drawRect(xx + 10, hy - 3, xx + 176, hy - 2, 0xFF1A1C21);
        // wrapSmall's result becomes the new y, so the key line starts below the wrapped mouse
        // help.
        hy = this.wrapSmall("Click -/+: 1 level, SHIFT 10, CTRL 100; or the wheel over a part."
                + " Right-click a level: off.", xx + 10, hy, 166, 0x5E5A52);
        // Key names are read on every draw, so a rebound key shows its new name.
        this.wrapSmall(String.format("Inside: %s/%s pick, %s/%s turn (hold: faster), %s cuts all.",
                        ArmorClient.OVERCHARGE_PREV.m_90863_().getString(),
                        ArmorClient.OVERCHARGE_NEXT.m_90863_().getString(),
                        ArmorClient.OVERCHARGE_UP.m_90863_().getString(),
                        ArmorClient.OVERCHARGE_DOWN.m_90863_().getString(),
                        ArmorClient.OVERCHARGE_CUT.m_90863_().getString()),
                xx + 10, hy, 166, 0x9A9387);

        // -- The dynamo -------------------------------------------------------
        final int px = xx + 184, pw = 94, tx = px + 5, tw = pw - 10;
        panel(px, yy + 24, pw, 76, "DYNAMO");

        final int fed = this.armor.supply();
        final int draw = this.armor.surgeDraw();
        label("FED", tx, yy + 39, tw, ItemAstralRegulator.formatEnergy(fed) + "/t", fed > 0 ? 0x7FD86A : 0x5E5A52);
        // Grey when nothing is drawn, red when the draw exceeds the supply, amber otherwise.
        label("DRAW", tx, yy + 47, tw, ItemAstralRegulator.formatEnergy(draw) + "/t",
                draw == 0 ? 0x5E5A52 : draw > fed ? 0xFF3B2B : 0xE8C050);

        final int net = fed - draw;
        // The sign is written separately; the value is widened to long before Math.abs, since
        // Math.abs(Integer.MIN_VALUE) stays negative as an int.
        label("NET", tx, yy + 55, tw,
                (net >= 0 ? "+" : "-") + ItemAstralRegulator.formatEnergy(Math.abs((long) net)) + "/t",
                net >= 0 ? 0x7FD86A : 0xFF3B2B);

        energyBar(tx, yy + 66, tw, 5, this.armor.getLava() / this.armor.lavaCapacity());
        String store;
        int storeColor;
        // Checked in order: nothing overcharged, supply keeps up, a countdown while stored energy
        // remains, and STARVING once it is gone.
        if (draw == 0) {
            store = "Nothing overcharged";
            storeColor = 0x5E5A52;
        } else if (net >= 0) {
            store = "It keeps up";
            storeColor = 0x7FD86A;
        } else if (this.armor.energy() > 0) {
            // Stored energy divided by the per-tick deficit gives ticks, and dividing by 20 gives
            // seconds. Example: energy 3000 and net -50 give 60 ticks, shown as "Dry in 3s".
            store = String.format("Dry in %.0fs", (float) this.armor.energy() / -net / 20.0F);
            storeColor = 0xE8C050;
        } else {
            store = "STARVING";
            storeColor = 0xFF3B2B;
        }
        smallCentered(store, px + pw / 2, yy + 76, storeColor);
        small("only while inside", tx, yy + 88, 0x5E5A52);

        // -- The core ---------------------------------------------------------
        panel(px, yy + 104, pw, 80, "CORE");
        final String word = this.coreWord();
        LegacyGui.drawStringWithShadow(this.font, String.format("%.0f%%", this.armor.core()),
                tx, yy + 120, this.coreWordColor());
        // Right-aligned to 5 pixels inside the panel edge, using the same 0.75-scaled width as the
        // parts counter.
        small(word, px + pw - 5 - (int) (this.font.m_92895_(word) * 0.75F), yy + 121,
                this.coreWordColor());
        this.coreBar(tx, yy + 131, tw, 8);

        // Where the core settles at the current heating, in percent.
        final int total = this.armor.surgeTotal();
        // Heating at the current total level divided by coreShed(). Example: heating 130 with a
        // shed of 2 gives 65, shown as about 65% in orange.
        final float settle = Overcharge.heating(total) / this.armor.coreShed();
        String where = total == 0 ? "Cooling"
                : settle >= 100.0F ? "Held so: it BREACHES"
                : String.format("Held so: settles ~%.0f%%", settle);
        // Grey with nothing held, red at 100 or above, orange from 65, grey-beige below that.
        int whereColor = total == 0 ? 0x5E5A52 : settle >= 100.0F ? 0xFF3B2B
                : settle >= 65.0F ? 0xFF8040 : 0x9A9387;
        // Starvation overrides the settle forecast whenever something is held and the draw exceeds
        // the supply.
        if (draw > fed && total > 0) {
            where = "Starved, it runs away";
            whereColor = 0xFF3B2B;
        }
        this.wrapSmall(where, tx, yy + 145, tw, whereColor);
        // The integrity warning replaces the held-levels line in the same spot.
        if (this.armor.scorching()) {
            this.wrapSmall("Too hot too long: its integrity is failing!", tx, yy + 160, tw, 0xFF3B2B);
        } else {
            this.wrapSmall(total + " level" + (total == 1 ? "" : "s")
                    + " held. Over 75% for long, it harms itself.", tx, yy + 160, tw, 0x5E5A52);
        }

        // Breach alert: red edges on the core panel.
        if (this.armor.breach() > 0) {
            final float flash = 1.0F;
            LegacyGui.drawRect(px + 1, yy + 105, px + pw - 1, yy + 106, alpha(0xFF3B2B, flash));
            LegacyGui.drawRect(px + 1, yy + 182, px + pw - 1, yy + 183, alpha(0xFF3B2B, flash));
        }

        // bx = left + 186 and bw = 90; click() tests these same numbers, so the two must change
        // together.
        final int bx = px + 2, by = yy + 190, bw = pw - 4;
        // CUT ALL is disabled, and shows no hover, when no level is held.
        final boolean can = total > 0;
        this.button(bx, by, bw, 18, "CUT ALL", can,
                can && this.inside(mouseX, mouseY, bx, by, bw, 18), 0xFF3020);
        smallCentered("or " + ArmorClient.OVERCHARGE_CUT.m_90863_().getString() + " inside", px + pw / 2, yy + 213, 0x5E5A52);

        // Drawn last, so the lock message covers the rows, the dynamo and the core.
        if (this.locked() != null) {
            // Covers both columns.
            this.lockedOver(xx + 7, yy + 25, 270, 204,
                    this.locked() + " Then turn each part up here, or with its keys from"
                    + " inside. Every level draws Forge Energy and heats its core: run it"
                    + " hotter than it sheds, or draw more than it is fed, and it implodes.");
        }
    }

    /** One part: a colour strip, what it does now, and the controls to change that. */
    private void row(final Overcharge part, final int ry, final int mouseX, final int mouseY) {
        // Draws one row at height ry; the caller passes rowY(row) for the visible slot.
        final int rx = this.rowX();
        final int level = this.armor.surge(part);
        // Compares against the shared ArmorClient.surgePart: orange outline when picked, lighter
        // outline when hovered, dark otherwise.
        final boolean picked = ArmorClient.surgePart == part.ordinal();
        final boolean over = this.inside(mouseX, mouseY, rx, ry, ROW_W, ROW_H - 4);

        LegacyGui.drawRect(rx - 1, ry - 1, rx + ROW_W + 1, ry + ROW_H - 3,
                picked ? alpha(0xFF7A20, 0.9F) : (over ? 0xFF666C76 : 0xFF2B2E35));
        // The tinted background appears only at a level above 0.
        LegacyGui.drawGradientRect(rx, ry, rx + ROW_W, ry + ROW_H - 4,
                level > 0 ? lighten(part.color, -0.8F) : 0xFF17181C, 0xFF0D0E11);
        // The side strip is full colour when active, darker when off; & 0xFFFFFF drops lighten's
        // alpha before the OR forces it opaque.
        LegacyGui.drawRect(rx, ry, rx + 2, ry + ROW_H - 4,
                0xFF000000 | (level > 0 ? part.color : lighten(part.color, -0.6F) & 0xFFFFFF));

        LegacyGui.drawRect(rx + 4, ry + 4, rx + 22, ry + 22, 0xFF07070A);
        this.icon(48 + part.ordinal(), rx + 5, ry + 5);

        LegacyGui.drawString(this.font, part.title.toUpperCase(), rx + 26, ry + 4,
                level > 0 ? part.color : 0x9A9387);
        if (picked) {
            // Places the KEYS tag 4 pixels after the full-size title width.
            small("KEYS", rx + 26 + this.font.m_92895_(part.title.toUpperCase()) + 4, ry + 5, 0xFF7A20);
        }

        final int upkeep = Overcharge.upkeep(level);
        small(level > 0 ? "draws " + ItemAstralRegulator.formatEnergy(upkeep) + " FE/t" : "draws nothing",
                rx + 26, ry + 14, level > 0 ? 0xD06050 : 0x5E5A52);
        // The effect text is shortened to 136 pixels so it stays clear of the controls.
        small(this.shorten(part.effect(level), 136), rx + 26, ry + 25, level > 0 ? 0xE8DCC8 : 0x5E5A52);

        final int mx = this.minusX(), px = this.plusX(), by = ry + 4;
        // Minus is disabled at level 0; plus is always enabled.
        this.button(mx, by, 14, 14, "-", level > 0,
                level > 0 && this.inside(mouseX, mouseY, mx, by, 14, 14), part.color);
        this.button(px, by, 14, 14, "+", true, this.inside(mouseX, mouseY, px, by, 14, 14), part.color);
        // The readout box runs from mx + 16 to px - 2, 28 pixels wide.
        LegacyGui.drawRect(mx + 16, by - 1, px - 2, by + 15, 0xFF07070A);
        final String n = String.valueOf(level);
        final int nw = this.font.m_92895_(n);
        // nx is the midpoint of the readout box; a level wider than 26 pixels (px - mx - 20) falls
        // back to small centred text.
        final int nx = (mx + 16 + px - 2) / 2;
        // Centred on the gap; drawn small when too wide for it.
        if (nw > px - mx - 20) {
            smallCentered(n, nx, by + 4, level > 0 ? 0xFFFFFF : 0x5E5A52);
        } else {
            LegacyGui.drawStringWithShadow(this.font, n, nx - nw / 2.0F, by + 3,
                    level > 0 ? 0xFFFFFF : 0x5E5A52);
        }
    }

    /**
     * The step code a click of the given direction asks for, from the modifier that
     * is held: the modifier's base, plus one when going up.
     */
    private static int step(final boolean up) {
        // Ctrl wins over Shift. Step codes: 0/1 plain, 2/3 with Shift, 4/5 with Ctrl, with the odd
        // code meaning up. Example: Shift with up gives 3.
        final int modifier = (GuiDestroyerArmor.isCtrlKeyDown() ? 4
                : GuiDestroyerArmor.isShiftKeyDown() ? 2 : 0);
        return modifier + (up ? 1 : 0);
    }

    @Override
    public boolean click(final int mouseX, final int mouseY, final int button) {
        if (this.locked() != null) {
            return false;
        }
        final Overcharge[] parts = Overcharge.values();
        // Walks the same visible rows as draw(), so only on-screen parts can be hit.
        for (int row = 0; row < ROWS && this.first + row < parts.length; row++) {
            final Overcharge part = parts[this.first + row];
            final int ry = this.rowY(row);
            if (!this.inside(mouseX, mouseY, this.rowX(), ry, ROW_W, ROW_H - 4)) {
                continue;
            }
            // Any click inside a row selects that part for the key controls and is consumed, even
            // when it misses every button.
            ArmorClient.surgePart = part.ordinal();
            final int by = ry + 4;
            // Only the left button acts on minus/plus; down steps send 0, 2 or 4.
            if (button == 0 && this.inside(mouseX, mouseY, this.minusX(), by, 14, 14)) {
                this.gui.press(ContainerDestroyerArmor.surgeButton(part.ordinal(), step(false)));
            } else if (button == 0 && this.inside(mouseX, mouseY, this.plusX(), by, 14, 14)) {
                this.gui.press(ContainerDestroyerArmor.surgeButton(part.ordinal(), step(true)));
            } else if (button == 1 && this.inside(mouseX, mouseY,
                    this.minusX() + 16, by, this.plusX() - this.minusX() - 18, 14)) {
                // Right-click the level to switch the part off.
                this.gui.press(ContainerDestroyerArmor.surgeButton(part.ordinal(), 6));
            }
            this.gui.click();
            return true;
        }
        // Must match the CUT ALL button placed in draw().
        final int bx = this.left + 186, by = this.top + 190;
        if (button == 0 && this.inside(mouseX, mouseY, bx, by, 90, 18) && this.armor.surgeTotal() > 0) {
            // Part index -1 with code 6 is the code sent for cutting all parts; it is sent only
            // while some level is held, matching the button's enabled state.
            this.gui.press(ContainerDestroyerArmor.surgeButton(-1, 6));
            this.gui.click();
            return true;
        }
        return false;
    }

    @Override
    public boolean scroll(final int mouseX, final int mouseY, final int direction) {
        if (this.locked() != null) {
            return false;
        }
        final Overcharge[] parts = Overcharge.values();
        // The wheel over a row changes that part's level; only a wheel turn on the panel outside
        // the rows scrolls the list.
        for (int row = 0; row < ROWS && this.first + row < parts.length; row++) {
            if (this.inside(mouseX, mouseY, this.rowX(), this.rowY(row), ROW_W, ROW_H - 4)) {
                final Overcharge part = parts[this.first + row];
                ArmorClient.surgePart = part.ordinal();
                // Up the wheel, up the level; down, down. Modifiers step further.
                this.gui.press(ContainerDestroyerArmor.surgeButton(part.ordinal(), step(direction > 0)));
                return true;
            }
        }
        // Scrolling applies only when there are more parts than rows, which also keeps
        // parts.length - ROWS positive below.
        if (parts.length > ROWS && this.inside(mouseX, mouseY, this.left + 6, this.top + 24, 174, 206)) {
            // Subtracts direction, so turning the wheel up (positive) moves toward earlier parts.
            this.first = Mth.m_14045_(this.first - direction, 0, parts.length - ROWS);
            return true;
        }
        return false;
    }

    @Override
    public void hover(final int mouseX, final int mouseY, final List<String> lines) {
        if (this.locked() != null) {
            return;
        }
        final Overcharge[] parts = Overcharge.values();
        for (int row = 0; row < ROWS && this.first + row < parts.length; row++) {
            // The tooltip appears only over the 18×18 icon box at +4,+4, not over the whole row.
            if (!this.inside(mouseX, mouseY, this.rowX() + 4, this.rowY(row) + 4, 18, 18)) {
                continue;
            }
            final Overcharge part = parts[this.first + row];
            final int level = this.armor.surge(part);
            // Uses § formatting codes: gold title, grey description, dark grey preview.
            lines.add("\u00A76" + part.title);
            lines.addAll(LegacyGui.listFormattedStringToWidth(this.font, "\u00A77" + part.description, 180));
            // Previews level + 1: its effect and its upkeep.
            lines.add("\u00A78Next level: " + part.effect(level + 1) + ", "
                    + ItemAstralRegulator.formatEnergy(Overcharge.upkeep(level + 1)) + " FE/t");
        }
    }
}
