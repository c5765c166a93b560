/*
 * Draws one page of the armor screen. On the left is a framed model of the armor that turns toward
 * the cursor. On the right are three stacked panels: vitals bars, a table of systems, and a list
 * of needs. Each panel's top comes from the bottom of the one above, so one extra vitals row (when
 * the armor can overcharge) pushes the systems and needs panels down. systems() and needs() build
 * text rows paired with hex color strings, which draw() parses back, and hover() adds a tooltip
 * while the cursor is over the model frame.
 */
package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.client.render.RenderDestroyer;
import com.veldeno.eternity.entity.ArmorUpgrade;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.entity.Overcharge;
import com.veldeno.eternity.item.ItemAstralRegulator;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The armor's own status: the vitals, what is wrong, what it needs. */
@OnlyIn(Dist.CLIENT)
class StatusPage extends DestroyerPage {

    StatusPage(GuiDestroyerArmor owner) {
        super(owner);
    }

    @Override
    public String title() {
        return "Status";
    }

    @Override
    public int icon() {
        return 0;
    }

    // ------------------------------------------------------------------
    // Drawing
    // ------------------------------------------------------------------

    @Override
    public void draw(int mouseX, int mouseY) {
        int px = left;
        int py = top;
        // This frame is the same 104 by 206 rectangle that hover() tests, so moving one means
        // moving the other.
        inset(px + 6, py + 24, 104, 206);

        // The armor itself, turning to meet the cursor.
        int modelX = px + 58;
        int modelY = py + 200;
        LegacyGui.drawGradientRect(px + 7, py + 25, px + 109, py + 110, 0x18FFFFFF, 0xFFFFFF);
        // The lower glow warms with heat: its alpha runs from 0.10 at heat 0 to 0.18 at heat 1.
        LegacyGui.drawGradientRect(px + 7, py + 150, px + 109, py + 229, 0x00000000,
                alpha(0xFF7A20, 0.10F + 0.08F * armor.heat(1.0F)));
        // showAlways is a static flag on the renderer; the finally clears it even if drawing
        // throws, so it stays set for this one call only.
        RenderDestroyer.showAlways = true;
        try {
            // The look offsets are the cursor's distance from the model's base point, with the
            // vertical one measured from 120 pixels above it, so the model faces the cursor.
            LegacyGui.drawEntityOnScreen(modelX, modelY, 34, modelX - mouseX, modelY - 120 - mouseY, armor);
        } finally {
            RenderDestroyer.showAlways = false;
        }

        // The condition above the model, and the state below it.
        EntityDestroyerArmor.Condition condition = armor.condition();
        smallCentered(condition.title.toUpperCase(), modelX, py + 29, condition.color);
        smallCentered(state(), modelX, py + 214, stateColor());
        smallCentered(armor.skin().title, modelX, py + 221, 0x5E5A52);

        // --- Vitals ------------------------------------------------------
        px = left + 114;
        int pw = 164;
        int ix = px + 6;
        int iw = pw - 12;
        boolean surge = armor.canOvercharge();
        // A 16 pixel header plus 18 per row: three rows give 70, and four rows (with CORE) give
        // 88.
        int vitals = 16 + (surge ? 4 : 3) * 18;
        panel(px, py + 24, pw, vitals, "VITALS");
        int y = py + 39;

        // The bar fill is m_21223_ divided by m_21233_.
        float integrity = armor.m_21223_() / armor.m_21233_();
        label("INTEGRITY", ix, y, iw,
                String.format("%.0f / %.0f", armor.m_21223_(), armor.m_21233_()), condition.color);
        bar(ix, y + 8, iw, 4, integrity, condition.color & 0xFFFFFF, lighten(condition.color, 0.3F) & 0xFFFFFF);
        y += 18;

        // The same getLava() over lavaCapacity() fraction feeds both the energy bar and the lava
        // bar, and drives the amber warning below 15 percent in either mode.
        float fuel = armor.getLava() / armor.lavaCapacity();
        if (armor.electric()) {
            label("ENERGY", ix, y, iw,
                    ItemAstralRegulator.formatEnergy(armor.energy()) + " / "
                            + ItemAstralRegulator.formatEnergy(armor.energyCapacity()) + " FE",
                    armor.cold() ? 0xFF3B2B : (fuel < 0.15F ? 0xE8C050 : 0xE05060));
            energyBar(ix, y + 8, iw, 4, fuel);
        } else {
            label("LAVA", ix, y, iw,
                    String.format("%.1f / %.0f buckets", armor.getLava() / 1000.0F, armor.lavaCapacity() / 1000.0F),
                    armor.cold() ? 0xFF3B2B : (fuel < 0.15F ? 0xE8C050 : 0xD8B070));
            bar(ix, y + 8, iw, 4, fuel, 0xA8380C, 0xFFB040);
        }
        y += 18;

        // getFurnace() is read on a 0 to 100 scale: 80 gives heat 0.8, shown as "80%" in amber
        // because it is above 0.75.
        float heat = armor.getFurnace() / 100.0F;
        boolean vented = armor.getState() == EntityDestroyerArmor.State.VENT;
        label("FURNACE", ix, y, iw,
                vented ? "VENTING" : String.format("%.0f%%", heat * 100.0F),
                vented ? 0xFF3B2B : (heat > 0.75F ? 0xE8C050 : 0xD8B070));
        heatBar(ix, y + 8, iw, 4, heat);
        y += 18;

        if (surge) {
            label("CORE", ix, y, iw,
                    String.format("%.0f%%  %s", armor.core(), coreWord()), coreWordColor());
            coreBar(ix, y + 8, iw, 4);
        }

        // --- Systems -----------------------------------------------------
        int sy = py + 24 + vitals + 3;
        String[][] systems = systems();
        // A 15 pixel header plus 8 per row: five rows give 55, and seven rows (overcharge and
        // cradle) give 71.
        int sh = 15 + systems.length * 8;
        panel(px, sy, pw, sh, "SYSTEMS");
        for (int i = 0; i < systems.length; i++) {
            int ry = sy + 15 + i * 8;
            small(systems[i][0], ix, ry, 0x9A9387);
            // Row colors come back from hex() as strings and are parsed with radix 16.
            int color = Integer.parseInt(systems[i][2], 16);
            // The measured width is scaled by 0.75 so the state text ends at the panel's inner
            // right edge.
            int width = (int) (font.m_92895_(systems[i][1]) * 0.75F);
            small(systems[i][1], ix + iw - width, ry, color);
        }

        // --- Needs: what it asks of the player ---------------------------
        int ny = sy + sh + 3;
        // Needs takes whatever height is left down to py + 230; under 18 pixels the panel is
        // skipped entirely.
        int nh = py + 230 - ny;
        if (nh < 18) {
            return;
        }
        panel(px, ny, pw, nh, "NEEDS");
        List<String[]> needs = needs();
        int ty = ny + 16;
        for (String[] row : needs) {
            // Rows stop once the next 7 pixel line would reach within 2 pixels of the panel's
            // bottom; later needs are not shown.
            if (ty + 7 > ny + nh - 2) {
                break;
            }
            small(row[0], ix, ty, Integer.parseInt(row[1], 16));
            ty += 8;
        }
    }

    /** The state the armor is in right now. */
    private String state() {
        // DOWN outranks cold, and cold outranks the m_20160_ check that picks MANNED or EMPTY.
        if (armor.getState() == EntityDestroyerArmor.State.DOWN) {
            return "DOWN";
        }
        if (armor.cold()) {
            return armor.electric() ? "DRAINED" : "COLD";
        }
        return armor.m_20160_() ? "MANNED" : "EMPTY";
    }

    /**
     * Red covers the same DOWN or cold cases that state() reports; otherwise orange when m_20160_
     * is true, grey when not.
     */
    private int stateColor() {
        if (armor.getState() == EntityDestroyerArmor.State.DOWN || armor.cold()) {
            return 0xFF3B2B;
        }
        return armor.m_20160_() ? 0xFF7A20 : 0x9A9387;
    }

    /** The systems, each as a name, a state and a hex color. */
    private String[][] systems() {
        EntityDestroyerArmor.Condition condition = armor.condition();
        boolean cold = armor.cold();
        boolean broken = condition == EntityDestroyerArmor.Condition.CRITICAL;
        String ok = hex(condition.color);
        String amber = hex(0xE8C050);
        String red = hex(0xFF3B2B);

        float lavaFill = armor.getLava() / armor.lavaCapacity();
        String furnace;
        String furnaceColor;
        // The checks run in precedence order: cold, then venting, then fuel under 15 percent, then
        // a green word for the power mode.
        if (cold) {
            furnace = armor.electric() ? "DRAINED" : "COLD";
            furnaceColor = red;
        } else if (armor.getState() == EntityDestroyerArmor.State.VENT) {
            furnace = "Venting";
            furnaceColor = amber;
        } else if (lavaFill < 0.15F) {
            furnace = "Low";
            furnaceColor = amber;
        } else if (armor.electric()) {
            furnace = "Charged";
            furnaceColor = hex(0x7FD86A);
        } else {
            furnace = "Burning";
            furnaceColor = hex(0x7FD86A);
        }

        String stride;
        if (cold) {
            stride = "Seized";
        } else if (condition == EntityDestroyerArmor.Condition.NOMINAL) {
            stride = armor.has(ArmorUpgrade.ASCENSION) ? "Flight" : "Nominal";
        } else {
            // A condition whose stride is 0.6 reads as its title followed by "-40%".
            stride = String.format("%s -%.0f%%", condition.title, (1.0F - condition.stride) * 100.0F);
        }

        String fists;
        if (cold || broken) {
            fists = "Weakened";
        } else if (armor.has(ArmorUpgrade.HAMMERFALL)) {
            fists = "Hammerfall";
        } else if (armor.has(ArmorUpgrade.URU_KNUCKLES)) {
            fists = "Uru";
        } else {
            fists = "Nominal";
        }

        String ray;
        String rayColor;
        if (cold || broken) {
            ray = "OFFLINE";
            rayColor = red;
        } else if (condition == EntityDestroyerArmor.Condition.FAILING) {
            ray = "Sputtering";
            rayColor = amber;
        } else {
            ray = "Ready";
            rayColor = hex(0x7FD86A);
        }

        List<String[]> rows = new ArrayList<>();
        rows.add(new String[] { "Frame", condition.title, ok });
        rows.add(new String[] { armor.electric() ? "Dynamo" : "Furnace", furnace, furnaceColor });
        rows.add(new String[] { "Actuators", stride, cold ? red : ok });
        // The fists text carries the FISTS overcharge level and turns amber when cold or critical.
        rows.add(new String[] { "Fists", fists + boost(Overcharge.FISTS), (cold || broken ? amber : hex(0x7FD86A)) });
        rows.add(new String[] { "Ray", ray + boost(Overcharge.BEAM), rayColor });
        // Only armor that can overcharge gets this row; a total of 0 shows "Off" in grey.
        if (armor.canOvercharge()) {
            int total = armor.surgeTotal();
            rows.add(new String[] { "Overcharge",
                    total == 0 ? "Off" : total + " levels, " + coreWord(),
                    hex(total == 0 ? 0x5E5A52 : coreWordColor()) });
        }
        if (armor.has(ArmorUpgrade.CRADLE)) {
            // stones() is a bit mask, so a mask of 0b101 reads "2/6 stones"; ", Regulator" is
            // added when m_41619_ on the regulator is false.
            int stones = Integer.bitCount(armor.stones());
            rows.add(new String[] { "Cradle", stones + "/6 stones" + (armor.regulator().m_41619_() ? "" : ", Regulator"),
                    hex(stones > 0 ? 0xC890FF : 0x5E5A52) });
        }
        return rows.toArray(new String[0][]);
    }

    private String boost(Overcharge part) {
        // Level 2 yields " +2"; zero or below yields nothing.
        int level = armor.surge(part);
        return level > 0 ? " +" + level : "";
    }

    /** What it actually asks of the player, ordered as it should be heard. */
    private List<String[]> needs() {
        String amber = hex(0xE8C050);
        String red = hex(0xFF3B2B);
        List<String[]> needs = new ArrayList<>();

        // At most one core warning is shown: breach outranks scorching, and scorching outranks a
        // core of 65 or more.
        if (armor.breach() > 0) {
            needs.add(new String[] { "Its core is breaching: cut the overcharge!", red });
        } else if (armor.scorching()) {
            needs.add(new String[] { "Its core is tearing it apart: cool it!", red });
        } else if (armor.core() >= 65.0F) {
            needs.add(new String[] { "Its core runs hot: turn the overcharge down.", hex(0xFF8040) });
        }
        if (armor.canOvercharge() && armor.surgeDraw() > armor.supply() && armor.surgeTotal() > 0) {
            needs.add(new String[] { "Overcharge draws more than it is fed.", amber });
        }

        // Missing points are taken as a fraction of the configured armorHealth, one plate per
        // tenth. With armorHealth 200 and 50 missing, 2.5 minus 0.01 rounds up to 3 plates. The
        // 0.01 keeps float error just above a whole number from adding a plate.
        float hp = (armor.m_21233_() - armor.m_21223_()) / (float) EternityConfig.vault.armorHealth;
        int plates = (int) Math.ceil(hp / 0.1F - 0.01F);
        if (plates > 0) {
            needs.add(new String[] { plates + " Uru plate" + (plates == 1 ? "" : "s") + " to mend it (SUPPLY)",
                    hex(armor.condition().color) });
        }

        float fuel = armor.getLava() / armor.lavaCapacity();
        // Fuel under 25 percent is asked for, in red only once the tank is empty.
        if (fuel < 0.25F) {
            needs.add(new String[] { (armor.electric() ? "Forge Energy" : "Lava") + " to feed it (SUPPLY)",
                    fuel <= 0.0F ? red : amber });
        }
        // forged() is a bit mask; the upgrades left are the enum's count minus its set bits.
        int left = ArmorUpgrade.values().length - Integer.bitCount(armor.forged());
        if (left > 0) {
            needs.add(new String[] { left + " upgrade" + (left == 1 ? "" : "s") + " still to forge (FORGE)", hex(0x5E5A52) });
        }
        // An empty list gets a single green all-clear row, so the panel never draws blank.
        if (needs.isEmpty()) {
            needs.add(new String[] { "Nothing. It is ready.", hex(0x7FD86A) });
        }
        return needs;
    }

    @Override
    public void hover(int mouseX, int mouseY, List<String> lines) {
        // This is the same rectangle as the model's inset frame in draw().
        if (inside(mouseX, mouseY, left + 6, top + 24, 104, 206)) {
            lines.add("§6The Destroyer Armor");
            lines.add(String.format("§7Integrity %.0f / %.0f", armor.m_21223_(), armor.m_21233_()));
            lines.add(armor.electric()
                    ? String.format("§7Energy %d / %d FE", armor.energy(), armor.energyCapacity())
                    : String.format("§7Lava %.0f / %.0f mB", armor.getLava(), armor.lavaCapacity()));
            lines.add(String.format("§7Forged %d / %d", Integer.bitCount(armor.forged()), ArmorUpgrade.values().length));
        }
    }
}
