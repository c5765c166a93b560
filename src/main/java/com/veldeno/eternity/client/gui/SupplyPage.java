/*
 * Draws the supply page of the armor screen, with one panel for feeding lava or Forge Energy,
 * chosen each frame by armor.electric(), and one panel for mending with Uru plates. slot gives the
 * positions of the three slots, draw paints both panels with hint items in empty slots, stored
 * amounts, bars and a plate count, and hover adds an energy tooltip. Every figure is read fresh
 * from the inherited armor field on each call.
 */
package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.compat.OreNames;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.veldeno.eternity.lib.lucraft.utilities.items.UtilitiesItems;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Supply page: the feed slot, the spent slot and the mending slot, with the
 * stored fuel or energy and the frame's integrity.
 */
@OnlyIn(Dist.CLIENT)
class SupplyPage extends DestroyerPage {

    private static final int FEED_X = 18;
    private static final int SPENT_X = 72;
    private static final int SLOT_Y = 44;

    private static final int URU_X = 160;

    SupplyPage(GuiDestroyerArmor gui) {
        super(gui);
    }

    @Override
    public String title() {
        return "Supply";
    }

    @Override
    public int icon() {
        return 1;
    }

    @Override
    public boolean showsInventory() {
        return true;
    }

    /**
     * Index 0 is the feed slot, 1 the spent slot and 2 the mending slot, and any other index gets
     * null. Each position is one pixel inside the frame that draw paints at the same coordinates.
     */
    @Override
    public int[] slot(int i) {
        switch (i) {
            case 0:
                return new int[]{FEED_X + 1, SLOT_Y + 1};
            case 1:
                return new int[]{SPENT_X + 1, SLOT_Y + 1};
            case 2:
                return new int[]{URU_X + 1, SLOT_Y + 1};
            default:
                return null;
        }
    }

    @Override
    public void draw(int mx, int my) {
        int x = left;
        int y = top;
        boolean electric = armor.electric();

        panel(x + 6, y + 24, 136, 114, electric ? "ENERGY FEED" : "LAVA FEED");

        // When the feed slot is empty it shows a hint item (a battery in energy mode, otherwise a
        // vanilla item) and the arrow is dimmed. When the slot is filled the arrow takes the
        // mode's colour.
        boolean empty = armor.getInventory().m_8020_(0).m_41619_();
        slotFrame(x + FEED_X, y + SLOT_Y, empty ? (electric ? battery() : new ItemStack(Items.f_42448_)) : null);
        arrow(x + FEED_X + 26, y + SLOT_Y + 5, empty ? 0xff2b2e35 : 0xff000000 | (electric ? 0xe05060 : 0xff7a20));
        slotFrame(x + SPENT_X, y + SLOT_Y, null);

        smallCentered("IN", x + FEED_X + 9, y + SLOT_Y + 21, 6183506);
        smallCentered("SPENT", x + SPENT_X + 9, y + SLOT_Y + 21, 6183506);

        wrapSmall(electric
                        ? "Batteries, cells, anything holding Forge Energy. The Regulator and stones in its chest feed it too."
                        : "Buckets, tanks, anything holding lava; or wade it through lava.",
                x + 12, y + 76, 124, 10130311);

        float fuel = armor.getLava() / armor.lavaCapacity();
        int by = y + 116;
        if (electric) {
            label("STORED", x + 12, by, 124,
                    ItemAstralRegulator.formatEnergy(armor.energy()) + " / "
                            + ItemAstralRegulator.formatEnergy(armor.energyCapacity()),
                    armor.cold() ? 16726827 : 14700640);
            energyBar(x + 12, by + 8, 124, 5, fuel);
            // Drawn ten pixels above STORED, and shown in the dimmer colour while nothing is being
            // supplied.
            label("FED", x + 12, by - 10, 124,
                    ItemAstralRegulator.formatEnergy(armor.supply()) + " FE/t",
                    armor.supply() > 0 ? 8378474 : 6183506);
        } else {
            label("STORED", x + 12, by, 124,
                    String.format("%.1f / %.0f buckets", armor.getLava() / 1000.0F, armor.lavaCapacity() / 1000.0F),
                    armor.cold() ? 16726827 : 14200944);
            bar(x + 12, by + 8, 124, 5, fuel, 11024396, 16756800);
        }

        panel(x + 146, y + 24, 132, 114, "MENDING");
        slotFrame(x + URU_X, y + SLOT_Y, armor.getInventory().m_8020_(2).m_41619_() ? uruPlate() : null);
        smallCentered("URU PLATE", x + URU_X + 9, y + SLOT_Y + 21, 6183506);

        // The missing health is taken as a fraction of the configured armorHealth, not of the
        // armor's own max health. Each plate mends one tenth of that.
        float missing = (armor.m_21233_() - armor.m_21223_()) / (float) EternityConfig.vault.armorHealth;
        // The 0.01 keeps float error from adding a plate. For example, missing 0.2 gives 1.99 and
        // ceil gives 2, while full health gives ceil(-0.01), which is 0, so the text reads "Fully
        // mended".
        int plates = (int) Math.ceil(missing / 0.1F - 0.01F);
        int tx = x + URU_X + 24;
        small(plates > 0 ? "It needs" : "Fully", tx, y + SLOT_Y + 2, 10130311);
        small(plates > 0 ? plates + " plate" + (plates == 1 ? "" : "s") : "mended", tx,
                y + SLOT_Y + 10, plates > 0 ? 15253584 : 8378474);

        wrapSmall("Lucraft's Uru plate, one at a time, each mending a tenth of its frame. "
                + "Uru in your hand mends it too, while it stands empty.",
                x + 152, y + 76, 120, 10130311);

        EntityDestroyerArmor.Condition cond = armor.condition();
        // The percentage is health / max health × 100. The bar runs from the condition colour with
        // its alpha stripped to the same colour lightened by 0.3.
        label("INTEGRITY", x + 152, by, 120,
                String.format("%.0f%%", armor.m_21223_() / armor.m_21233_() * 100.0F), cond.color);
        bar(x + 152, by + 8, 120, 5, armor.m_21223_() / armor.m_21233_(), cond.color & 0xffffff,
                lighten(cond.color, 0.3F) & 0xffffff);
    }

    @Override
    public void hover(int mx, int my, List<String> tip) {
        int x = left;
        int y = top;
        // The hover area starts 80 pixels into the feed panel and covers its bottom 34 pixels,
        // where the FED and STORED labels sit. It only answers in energy mode.
        if (inside(mx, my, x + 6, y + 24 + 80, 136, 34) && armor.electric()) {
            tip.add("§6Forge Energy");
            tip.add(String.format("§7Stored %d / %d FE", armor.energy(), armor.energyCapacity()));
            tip.add("§7Fed up to " + ItemAstralRegulator.formatEnergy(armor.supply()) + " FE a tick");
            // The overcharge line is added only when overcharge is possible and surgeTotal is
            // positive.
            if (armor.canOvercharge() && armor.surgeTotal() > 0) {
                tip.add("§cOvercharge draws " + ItemAstralRegulator.formatEnergy(armor.surgeDraw()) + " FE a tick");
            }
        }
    }

    /**
     * The first item registered as an Uru plate, shown as a hint in the empty
     * mending slot.
     *
     * @return a copy of that plate, or an iron ingot if none is registered
     */
    static ItemStack uruPlate() {
        List<ItemStack> ures = OreNames.ores("plateUru");
        return ures.isEmpty() ? new ItemStack(Items.f_42416_) : ures.get(0).m_41777_();
    }

    private static ItemStack battery() {
        // Uses the LV capacitor when that item is registered, otherwise a vanilla item.
        return UtilitiesItems.LV_CAPACITOR != null ? new ItemStack(UtilitiesItems.LV_CAPACITOR)
                : new ItemStack(Items.f_42451_);
    }
}
