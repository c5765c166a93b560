/*
 * Draws and handles the Forge page of the armour screen: a grid of upgrade nodes placed by branch
 * and tier, connectors to each node's parent, a legend, and a details panel for the upgrade held
 * in the static chosen. The gate used everywhere is the same: blocker(forged, stones) must be null
 * and affordable(player) must be true. draw records where each cost row lands, and hover reads
 * those rows back, so hover only matches the layout of the last draw. click either picks a node or
 * presses the forge button, whose box must match the one details draws.
 */
package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.client.gl.LegacyRenderHelper;
import com.veldeno.eternity.entity.ArmorUpgrade;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The armour upgrade tree with a details panel for forging the chosen upgrade. */
@OnlyIn(Dist.CLIENT)
class ForgePage extends DestroyerPage {

    /** Static so the selection survives re-opening the screen. */
    private static ArmorUpgrade chosen = ArmorUpgrade.URU_PLATING;

    /**
     * The y of each cost row drawn by details, in the order of chosen.costs, so hover can map a
     * row back to its cost.
     */
    private final int[] costY = new int[8];
    /**
     * Reset on every details call and left at zero for a forged upgrade, so a forged upgrade shows
     * no cost tooltips.
     */
    private int costCount;

    ForgePage(GuiDestroyerArmor gui) { super(gui); }

    @Override public String title() { return "Forge"; }
    @Override public int icon() { return 2; }

    /**
     * Columns are 29 pixels apart by branch ordinal, so branch 2 sits at left + 76.
     */
    private int nodeX(ArmorUpgrade u) { return left + 18 + u.branch.ordinal() * 29; }
    /**
     * Rows are 46 pixels apart by tier, so tier 1 sits at top + 88.
     */
    private int nodeY(ArmorUpgrade u) { return top + 42 + u.tier * 46; }

    @Override
    public void draw(int mouseX, int mouseY) {
        int x = left, y = top;
        inset(x + 6, y + 24, 182, 206);

        int forged = armor.forged(), stones = armor.stones();

        // Branch labels, staggered so neighbours do not collide.
        for (ArmorUpgrade.Branch b : ArmorUpgrade.Branch.values()) {
            String label = b.title.toUpperCase();
            // Matches nodeX plus 12, the centre of a 24-pixel node.
            int cx = x + 18 + b.ordinal() * 29 + 12;
            int colour = b == ArmorUpgrade.Branch.INFINITY ? 0xC890FF
                       : b == ArmorUpgrade.Branch.ENERGY   ? 0xE05060 : 0x9A9387;
            smallCentered(label, cx, y + (b.ordinal() % 2 == 0 ? 27 : 33), colour);
        }

        // Connectors from each parent node down to its child.
        for (ArmorUpgrade u : ArmorUpgrade.values()) {
            if (u.parent == null) continue;
            // The local top hides the field only inside this loop, and nodeY still reads the
            // field. The 2-pixel bar at nodeX + 11 is centred on the node and runs from the
            // parent's bottom edge (+24) to the child's top edge.
            int px = nodeX(u) + 11, top = nodeY(u.parent) + 24, bot = nodeY(u);
            boolean active = u.parent.in(forged);
            // Bright when the child is forged, dim when only the parent is, and dark grey while
            // the parent is unforged.
            LegacyGui.drawRect(px, top, px + 2, bot, active ? 0xFF000000 | (u.in(forged) ? 0xD8B070 : 0x8A6A3A)
                                                            : 0xFF2B2E35);
        }
        LegacyRenderHelper.enableGUIStandardItemLighting();
        for (ArmorUpgrade u : ArmorUpgrade.values()) {
            node(u, nodeX(u), nodeY(u), forged, stones, inside(mouseX, mouseY, nodeX(u), nodeY(u), 24, 24));
        }
        LegacyRenderHelper.disableStandardItemLighting();

        int ly = y + 218;
        legend(x + 14, ly, 0xFFD8B070, "forged");
        legend(x + 62, ly, 0xFFFF7A20, "can forge");
        legend(x + 122, ly, 0xFF666C76, "locked");

        details(x + 192, y + 24, 86, 206, mouseX, mouseY);
    }

    private void node(ArmorUpgrade u, int x, int y, int forged, int stones, boolean hover) {
        boolean done = u.in(forged);
        String missing = u.blocker(forged, stones);
        boolean reachable = missing == null;
        boolean affordable = reachable && u.affordable(mc.f_91074_);

        // Pulse runs from 0 to 1, so an affordable frame's alpha swings between 0.6 and 1.0.
        float pulse = 0.5F + 0.5F * Mth.m_14031_(time * 0.25F);
        // Order of precedence: forged, then affordable, then reachable (no blocker), then locked.
        int frame = done ? 0xFFD8B070
                  : affordable ? alpha(0xFF7A20, 0.6F + 0.4F * pulse)
                  : reachable ? 0xFF666C76 : 0xFF2B2E35;

        // The 28-pixel ring is drawn first, and the frame then covers all of it except a 1-pixel
        // border.
        if (u == chosen) LegacyGui.drawRect(x - 2, y - 2, x + 26, y + 26, 0xFFE8E0D0);
        LegacyGui.drawRect(x - 1, y - 1, x + 25, y + 25, frame);
        LegacyGui.drawGradientRect(x, y, x + 24, y + 24,
                done ? 0xFF4A3218 : hover ? 0xFF26282E : 0xFF1A1B20,
                done ? 0xFF22160C : 0xFF0D0E11);

        // Forged infinity upgrades get a violet wash beneath the item.
        if (u.branch == ArmorUpgrade.Branch.INFINITY && done) {
            LegacyGui.drawGradientRect(x, y, x + 24, y + 24, 0x40B040FF, 0x10B040FF);
        }
        icon(u.ordinal(), x + 4, y + 4);

        // Out-of-reach nodes sit under a dark veil.
        if (!done && !reachable) {
            // Depth testing is off so the veil is not held back by depth the item icon just wrote.
            LegacyGL.disableDepth();
            LegacyGui.drawRect(x, y, x + 24, y + 24, 0x98000000);
            LegacyGL.enableDepth();
        }
        if (done) {
            LegacyGL.disableDepth();
            LegacyGui.drawRect(x + 17, y + 17, x + 23, y + 23, 0xFFD8B070);
            LegacyGui.drawRect(x + 18, y + 18, x + 22, y + 22, 0xFF2A1C0C);
            LegacyGL.enableDepth();
        }
    }

    private void details(int x, int y, int w, int h, int mouseX, int mouseY) {
        inset(x, y, w, h);
        ArmorUpgrade u = chosen;
        int cx = x + 5, cy = y + 5, cw = w - 10;

        LegacyGui.drawRect(cx - 1, cy - 1, cx + 17, cy + 17, 0xFF07070A);
        icon(u.ordinal(), cx, cy);
        int ty = cy;
        // Wrapped 20 pixels narrower to leave room for the 16-pixel icon on the left.
        for (String line : LegacyGui.listFormattedStringToWidth(font, u.title, cw - 20)) {
            LegacyGui.drawString(font, line, cx + 20, ty,
                    u.branch == ArmorUpgrade.Branch.INFINITY ? 0xD8A8FF : 0xD8B070);
            ty += 9;
        }
        // Keeps the next line below the icon even when the title fits on one line.
        ty = Math.max(ty, cy + 18);

        small(u.branch.title.toUpperCase() + "  " + roman(u.tier + 1), cx, ty, 0x5E5A52);
        ty += 10;
        ty = wrapSmall(u.description, cx, ty, cw, 0x9A9387) + 4;

        int forged = armor.forged(), stones = armor.stones();
        String missing = u.blocker(forged, stones);
        if (missing != null) {
            // A forged upgrade can still return a blocker message, and it is shown in green
            // instead of red.
            ty = wrapSmall(missing, cx, ty, cw, u.in(forged) ? 0x7FD86A : 0xFF3B2B) + 4;
        }

        costCount = 0;
        if (!u.in(forged)) {
            LegacyGui.drawRect(cx, ty, cx + cw, ty + 1, 0xFF2B2E35);
            small("COST", cx, ty + 3, 0x5E5A52);
            ty += 12;

            LegacyRenderHelper.enableGUIStandardItemLighting();
            for (ArmorUpgrade.Cost c : u.costs) {
                costY[costCount++] = ty;
                ItemStack stack = c.icon();
                LegacyGui.drawRect(cx, ty, cx + 18, ty + 18, 0xFF0A0A0C);
                LegacyGui.renderItemAndEffectIntoGUI(stack, cx + 1, ty + 1);

                // When the flag from m_150110_() is set, each cost counts as fully held.
                int have = mc.f_91074_.m_150110_().f_35937_ ? c.count : c.carried(mc.f_91074_);
                // Capping at 999 keeps the count to three digits.
                String total = Math.min(have, 999) + "/" + c.count;
                LegacyGui.drawString(font, total, cx + 22, ty + 1, have >= c.count ? 0x7FD86A : 0xFF3B2B);
                small(shorten(c.name(), 54), cx + 22, ty + 10, 0x5E5A52);
                ty += 20;
            }
            LegacyRenderHelper.disableStandardItemLighting();
        }

        // With w = 86, the button spans x + 4 to x + 82 and 78 pixels wide, ending 4 pixels above
        // the inset's bottom.
        int bx = x + 4, by = y + h - 22, bw = w - 8;
        // Same gate as click, so the button is only lit when pressing it does something.
        boolean can = missing == null && u.affordable(mc.f_91074_);
        button(bx, by, bw, 18, u.in(forged) ? "FORGED" : "FORGE", can,
                can && inside(mouseX, mouseY, bx, by, bw, 18), 0xFF7A20);
    }

    @Override
    public boolean click(int mouseX, int mouseY, int button) {
        // Only the primary button is handled.
        if (button != 0) return false;
        for (ArmorUpgrade u : ArmorUpgrade.values()) {
            if (inside(mouseX, mouseY, nodeX(u), nodeY(u), 24, 24)) {
                // Choosing a node only changes the details panel, and the static field keeps it
                // across screen reopenings.
                chosen = u;
                gui.click();
                return true;
            }
        }
        // Recomputes the button box from details: left + 192 + 4 = left + 196, and top + 24 + 206
        // - 22 = top + 208.
        int bx = left + 196, by = top + 24 + 206 - 22;
        // Re-checks the gate at click time, since materials may have changed since the last draw.
        if (inside(mouseX, mouseY, bx, by, 78, 18) && chosen.blocker(armor.forged(), armor.stones()) == null
                && chosen.affordable(mc.f_91074_)) {
            // Sends the chosen upgrade by ordinal.
            gui.press(chosen.ordinal());
            gui.click();
            return true;
        }
        return false;
    }

    @Override
    public void hover(int mouseX, int mouseY, List<String> lines) {
        for (ArmorUpgrade u : ArmorUpgrade.values()) {
            if (!inside(mouseX, mouseY, nodeX(u), nodeY(u), 24, 24)) continue;
            // The section-sign codes colour the title gold when forged and white otherwise.
            lines.add((u.in(armor.forged()) ? "\u00A76" : "\u00A7f") + u.title);
            String missing = u.blocker(armor.forged(), armor.stones());
            lines.add(missing == null ? (u.affordable(mc.f_91074_) ? "\u00A7aReady to forge" : "\u00A7cMissing materials")
                                      : (u.in(armor.forged()) ? "\u00A77" : "\u00A7c") + missing);
        }
        for (int i = 0; i < costCount; i++) {
            // Column left + 197 equals the cx of the cost icons in details.
            if (inside(mouseX, mouseY, left + 197, costY[i], 18, 18)) {
                gui.itemTip(chosen.costs[i].icon(), mouseX, mouseY);
                return;
            }
        }
    }
}
