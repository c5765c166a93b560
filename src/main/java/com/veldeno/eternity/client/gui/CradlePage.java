/*
 * Draws the Cradle page of the armour screen: a table with the Astral Regulator cavity and six
 * stone sockets on an arc, and a readout panel to its right. draw() lays out the table first and
 * records in the static told field which socket or the cavity is under the cursor. It then picks
 * the readout from told, so the hover found earlier in a frame decides the text drawn later in
 * that frame, and the choice stays after the cursor leaves. slot() places the host's key slots on
 * the same arc that socketAt() computes. Each stone item's ability names are looked up from
 * Palladium once and kept in POWERS.
 */
package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.api.EternityAPI;
import com.veldeno.eternity.api.RegulatorBeing;
import com.veldeno.eternity.client.ArmorClient;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.compat.InfinityStones;
import com.veldeno.eternity.entity.ArmorPowers;
import com.veldeno.eternity.entity.ArmorUpgrade;
import com.veldeno.eternity.item.ItemAstralRegulator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.pugmeowla.infinity.gauntlet.stone.GauntletStones;
import net.pugmeowla.infinity.gauntlet.stone.StoneDefinition;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityConfiguration;

/**
 * The Cradle page: six stone sockets on an arc above the Astral Regulator cavity, and on the right
 * a readout naming the stone or the regulator last under the cursor and the powers it lends.
 */
@OnlyIn(Dist.CLIENT)
class CradlePage extends DestroyerPage {

    // table sockets and the regulator cavity
    private static final int CAVITY_X = 78;
    private static final int CAVITY_Y = 106;
    /**
     * Radius of the socket arc, in page pixels.
     */
    private static final int ARCH = 46;

    /**
     * Equals told's starting value, so a page never hovered shows the regulator's readout.
     */
    private static final int REGULATOR = -1;   // hover state: the cavity, not a stone

    CradlePage(GuiDestroyerArmor gui) {
        super(gui);
    }

    @Override
    public String title() {
        return "Cradle";
    }

    @Override
    public int icon() {
        // Slot 3 of the icon sheet, which icon() reads at u = 3 % 16 * 16 = 48, v = 0.
        return 3;
    }

    @Override
    public String locked() {
        // Only the message text depends on the upgrade; draw() still renders the page and glasses
        // over the table itself.
        return armor.has(ArmorUpgrade.CRADLE) ? null : "Forge the Cradle (Infinity line) to set stones in its chest.";
    }

    @Override
    public boolean showsInventory() {
        return true;
    }

    // which stone was last under the cursor, or REGULATOR for the cavity
    private static int told = -1;

    // ability names per stone item, cached from its Palladium power
    private static final Map<Item, List<String>> POWERS = new HashMap<>();

    /** Where stone i sits on the table: six points along an arc above the cavity. */
    private static int[] socketAt(int i) {
        // Step i turns 30 degrees from 165, so the six sockets span 165 to 15 degrees, mirrored
        // about the vertical through the cavity.
        double a = Math.toRadians(165.0 - i * 30.0);
        // The arc centre is 4 px above the cavity; for i = 0 the offsets round to (-44, 12),
        // giving (34, 90), and i = 5 gives (122, 90).
        return new int[]{CAVITY_X + (int) Math.round(Math.cos(a) * ARCH), (CAVITY_Y - 4) - (int) Math.round(Math.sin(a) * ARCH)};
    }

    @Override
    public int[] slot(int index) {
        if (index == 9) {
            // Equals the cavity centre minus 8 on both axes, so a 16 px item sits centred in it.
            return new int[]{70, 98};   // the regulator cavity
        }
        // Key slots 3 to 8 map to stones 0 to 5; every other index returns null, meaning this page
        // does not place it.
        if (index >= 3 && index < 9) {
            int[] s = socketAt(index - 3);
            // Shifted by 8 so the 16 px item is centred on the socket point.
            return new int[]{s[0] - 8, s[1] - 8};
        }
        return null;
    }

    @Override
    public void draw(int mouseX, int mouseY) {
        int x = left;
        int y = top;
        boolean built = armor.has(ArmorUpgrade.CRADLE);

        // ---- the stone table ---------------------------------------------------------------
        inset(x + 6, y + 24, 142, 116);

        int cx = x + CAVITY_X;
        int cy = y + CAVITY_Y;
        // the cavity's ribs glow brighter with the armour's heat
        float core = 0.35F + 0.25F * armor.heat(1F) + 0.08F * Mth.m_14031_(time * 0.2F);
        // Three nested rectangles give a dark outline, a rim ring and a gradient floor.
        LegacyGui.drawRect(cx - 19, cy - 19, cx + 19, cy + 21, VOID);
        LegacyGui.drawRect(cx - 18, cy - 18, cx + 18, cy + 20, RIM);
        LegacyGui.drawGradientRect(cx - 16, cy - 16, cx + 16, cy + 18, 0xFF0A0706, 0xFF140A06);
        // Steps of 4 from cy-13 while below cy+17 draw eight ribs.
        for (int ci = cy - 13; ci < cy + 17; ci += 4) {
            LegacyGui.drawRect(cx - 14, ci, cx + 14, ci + 1, built ? alpha(0xFF7A20, core) : 0xFF1A1310);
        }
        // The violet glow only shows when the cradle is forged and a regulator is set.
        if (built && !armor.regulator().m_41619_()) {
            float glow = 0.25F + 0.15F * Mth.m_14031_(time * 0.12F);
            LegacyGui.drawRect(cx - 11, cy - 11, cx + 11, cy + 11, alpha(0xC890FF, glow));
        }
        socket(cx - 9, cy - 9);          // the regulator's own socket

        // the band arch the six sockets sit on: dull, brightening when the cradle is forged
        for (int i = 0; i < 5; i++) {
            // Five segments join consecutive sockets 0-1 through 4-5; socket points are
            // page-relative, so x and y are added.
            int[] a = socketAt(i);
            int[] b = socketAt(i + 1);
            line(x + a[0], y + a[1], x + b[0], y + b[1], built ? 0xFF8A6A3A : 0xFF2B2E35);
        }

        for (int i = 0; i < 6; i++) {
            int[] s = socketAt(i);
            int sx = x + s[0];
            int sy = y + s[1];
            int c = ArmorPowers.RGB[i];
            // A held stone gets a 1 px pulsing halo outside its 20 px colour square; each stone's
            // pulse is offset in phase by its index.
            if (armor.holdsStone(i)) {
                float pulse = 0.35F + 0.15F * Mth.m_14031_(time * 0.2F + i);
                LegacyGui.drawRect(sx - 11, sy - 11, sx + 11, sy + 11, alpha(c, pulse));
            }
            // Stone colour at 0.9 alpha when held, 0.35 when empty, flat grey when the cradle is
            // not forged.
            LegacyGui.drawRect(sx - 10, sy - 10, sx + 10, sy + 10, built ? alpha(c, armor.holdsStone(i) ? 0.9F : 0.35F) : 0xFF2B2E35);
            socket(sx - 9, sy - 9);
            // The hit box is the 18 px socket frame; told is only changed on a hit, so it keeps
            // the last stone hovered.
            if (inside(mouseX, mouseY, sx - 9, sy - 9, 18, 18)) {
                told = i;
            }
        }

        // the cavity under the cursor swaps the readout to the regulator's own account
        if (inside(mouseX, mouseY, cx - 9, cy - 9, 18, 18)) {
            // Tested after the sockets; the cavity box does not overlap any socket box.
            told = REGULATOR;
        }

        smallCentered("ASTRAL REGULATOR", cx, y + 131, built ? VIOLET : DIM);

        if (!built) {
            // Covers only the table; the readout panel is still drawn beneath.
            lockedOver(x + 7, y + 25, 140, 114, "Forge the Cradle on the FORGE page (the Infinity line) to set the Astral Regulator and the stones in its chest.");
        }

        // ---- readout panel -----------------------------------------------------------------
        inset(x + 152, y + 24, 126, 116);
        int tx = x + 157;
        int ty = y + 29;
        int tw = 116;

        if (told == REGULATOR || told == -1) {
            ItemStack reg = armor.regulator();
            boolean live = built && !reg.m_41619_();
            LegacyGui.drawString(font, "ASTRAL REGULATOR", tx, ty, live ? VIOLET : DIM);
            ty += 11;
            small("HOLDS:", tx, ty, GOLD);
            String held = live ? beings(reg) : "-";
            // "HOLDS:" takes the first 26 px, so the names wrap in the remaining width; wrapSmall
            // returns the y after the last line, plus a 3 px gap.
            ty = wrapSmall(held, tx + 26, ty, tw - 26, live && ItemAstralRegulator.isCharged(reg) ? VIOLET : DIM) + 3;
            small("SET HERE, IT IS YOURS INSIDE:", tx, ty, GOLD);
            ty += 8;
            int c = live ? PALE : DIM;
            ty = wrapSmall("- Its powers, on your ability bar", tx, ty, tw, c);
            ty = wrapSmall("- Eternity's endurance", tx, ty, tw, c);
            ty = wrapSmall("- " + ArmorClient.ABSORB.m_90863_().getString() + ": drink in a beaten being", tx, ty, tw, c);
            ty = wrapSmall("- Keeps your gear charged", tx, ty, tw, c);
            // The returned y is not needed because the foot note is at a fixed y + 120.
            wrapSmall(armor.electric() ? "- Feeds the dynamo" : "- Feeds a Dynamo, once forged", tx, ty, tw, armor.electric() ? c : DIM);
        } else {
            // Here told is a stone index 0 to 5, used to index RGB and the stone lookups.
            int i = told;
            int c = ArmorPowers.RGB[i];
            boolean held = armor.holdsStone(i);
            LegacyGui.drawString(font, ArmorPowers.name(i).toUpperCase(), tx, ty, built && held ? c : DIM);
            ty += 11;
            small("ITS GIFT TO THE ARMOUR:", tx, ty, GOLD);
            ty += 8;
            ty = wrapSmall(ArmorPowers.passive(i), tx, ty, tw, PALE) + 3;
            small("ITS POWERS, LENT TO YOU:", tx, ty, GOLD);
            ty += 8;
            // An empty stack makes powers() fall back to the default stone item, so an empty
            // socket still lists its powers, dimmed.
            List<String> powers = powers(held ? armor.stone(i) : ItemStack.f_41583_, i);
            // Lines step 7 px and stop once ty reaches y + 110, keeping them above the divider at
            // y + 120.
            for (int p = 0; p < powers.size() && ty < y + 110; p++, ty += 7) {
                small("- " + powers.get(p), tx, ty, held ? c : DIM);
            }
            if (armor.electric()) {
                // Clamped to y + 112 so the note stays above the divider however long the list
                // runs.
                small("It powers the dynamo too.", tx, Math.min(ty + 1, y + 112), DIM);
            }
        }

        // divider above the foot note
        LegacyGui.drawRect(tx, y + 120, tx + tw, y + 121, EDGE);
        // True when any stone is held (stones() non-zero) or the regulator reports any kind.
        boolean lends = armor.stones() != 0 || !armor.regulatorKinds().isEmpty();
        small(lends ? "On your ability bar inside;" : "Set a stone in a socket", tx, y + 125, lends ? EMBER : DIM);
        if (lends) {
            small("the MOUSE WHEEL pages them", tx, y + 132, EMBER);
        }
    }

    /** Names of the beings the regulator holds, or "nothing yet". */
    private static String beings(ItemStack reg) {
        List<String> names = new ArrayList<>();
        for (String id : ItemAstralRegulator.absorbed(reg)) {
            // The six built-in ids get fixed names; any other id goes to addonName().
            names.add(id.equals("eternity:eternity") ? "Eternity"
                    : id.equals("eternity:living_tribunal") ? "the Living Tribunal"
                    : id.equals("eternity:master_order") ? "Master Order"
                    : id.equals("eternity:lord_chaos") ? "Lord Chaos"
                    : id.equals("eternity:inbetweener") ? "the In-Betweener"
                    : id.equals("eternity:death") ? "Death"
                    : addonName(id));
        }
        // Names are joined in the order absorbed() yields them, e.g. "Eternity, Death".
        return names.isEmpty() ? "nothing yet" : String.join(", ", names);
    }

    /** A being registered through the API, by its translated name; the raw id when unknown. */
    private static String addonName(String id) {
        RegulatorBeing being = EternityAPI.being(id);
        // An id the API does not know is shown raw.
        return being == null ? id : I18n.m_118938_(being.nameKey);
    }

    /** The names of a stone's bar abilities; with no stone held, those of the default stone item. */
    private List<String> powers(ItemStack held, int i) {
        // Even the fallback stack may be empty, which the next line handles.
        ItemStack stone = held.m_41619_() ? InfinityStones.stack(i) : held;
        StoneDefinition def = stone.m_41619_() ? null : GauntletStones.get(stone);
        // Returns without caching when there is no world, so the lookup is retried on a later
        // frame.
        if (def == null || def.power == null || mc.f_91073_ == null) {
            return Collections.emptyList();
        }
        // Keyed by Item, so all stacks of one item share a list; nothing in this class removes an
        // entry, and a power not found at first lookup stays cached as an empty list.
        return POWERS.computeIfAbsent(stone.m_41720_(), key -> {
            Power power = PowerManager.getInstance(mc.f_91073_).getPower(def.power);
            List<String> names = new ArrayList<>();
            if (power != null) {
                for (AbilityConfiguration ability : power.getAbilities()) {
                    // Abilities flagged HIDDEN_IN_BAR are left out so the list matches what the
                    // ability bar shows.
                    if (!ability.get(Ability.HIDDEN_IN_BAR)) {
                        names.add(ChatFormatting.m_126649_(ability.getDisplayName().getString()));
                    }
                }
            }
            return names;
        });
    }

    /** A thick little line between two table points, for the band arch. */
    private void line(int x0, int y0, int x1, int y1, int c) {
        // Steps = the larger axis distance, so successive 2x2 squares touch without gaps; from
        // (34,90) to (45,69), steps = 21 and 22 squares are drawn.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            // Math.max(1, steps) avoids dividing by zero when both ends coincide, drawing one
            // square.
            int px = x0 + (x1 - x0) * i / Math.max(1, steps);
            int py = y0 + (y1 - y0) * i / Math.max(1, steps);
            LegacyGui.drawRect(px, py, px + 2, py + 2, c);
        }
    }
}
