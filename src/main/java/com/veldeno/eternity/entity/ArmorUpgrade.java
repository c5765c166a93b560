/*
 * Defines the Destroyer's upgrade tree and the bills that pay for it. Each constant sits in a
 * Branch at a tier and may name a parent. Its bit marks it in an int set of forged upgrades.
 * blocker() checks an upgrade against that set and an int mask of set stones, returning the first
 * unmet requirement or null. affordable() and pay() then walk the player's inventory against the
 * upgrade's Cost lines, with ArmorSkin reusing the same static forms for its own bills. Cost
 * matches a stack either by exact item or through OreNames.
 */
package com.veldeno.eternity.entity;

import com.veldeno.eternity.compat.OreNames;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;

/**
 * Declaration order fixes each ordinal and so each bit. The 19 constants use bits 0 through 18,
 * from URU_PLATING at 1 to OVERCHARGE at 1 << 18, so reordering them remaps every stored forged
 * set.
 */
public enum ArmorUpgrade {

    // ---- Frame ----

    URU_PLATING(Branch.FRAME, 0, null,
            "Uru Plating", "Its frame relaid in Uru. Holds 30% more integrity.",
            ore("ingotUru", 6), item(Items.f_42416_, 16)),

    /**
     * A parent must be a constant declared above, because Java rejects a forward reference to a
     * later enum constant here. Each chain therefore runs down its branch from a tier-0 root whose
     * parent is null.
     */
    BANDED_HULL(Branch.FRAME, 1, URU_PLATING,
            "Banded Hull", "Another 30% more integrity, harder armour, and explosions do half as much again.",
            ore("blockUru", 2), item(Blocks.f_50080_, 8)),

    ODINS_WARDS(Branch.FRAME, 2, BANDED_HULL,
            "Odin's Wards", "Runes along its bands. It slowly mends itself from its lava, inside or out.",
            ore("blockUru", 3), ore("gemDiamond", 4), item(Items.f_42584_, 4)),

    // ---- Furnace: its bellows and its beam ----

    DEEP_FURNACE(Branch.FURNACE, 0, null,
            "Deep Furnace", "A furnace twice as deep: holds 16 buckets of lava rather than 8.",
            item(Blocks.f_50450_, 8), item(Items.f_42544_, 1), item(Items.f_42416_, 16)),

    BELLOWS(Branch.FURNACE, 1, DEEP_FURNACE,
            "Bellows", "Burns a third less lava, and the furnace cools twice as fast.",
            item(Items.f_42585_, 6), ore("blockGold", 2)),

    DISINTEGRATOR(Branch.FURNACE, 2, BELLOWS,
            "Disintegrator", "The ray strikes 60% harder, reaches half again as far, and heats slower.",
            ore("ingotUru", 4), item(Items.f_42593_, 16), item(Items.f_42586_, 4)),

    MOLTEN_HEART(Branch.FURNACE, 3, DISINTEGRATOR,
            "Molten Heart", "Wherever the ray lands it bursts. Venting takes half as long.",
            item(Items.f_42686_, 1), item(Items.f_42542_, 8)),

    // ---- Stride: its legs ----

    PISTONS(Branch.STRIDE, 0, null,
            "Hydraulic Pistons", "Strides 25% faster, and turns quicker.",
            item(Blocks.f_50039_, 12), ore("blockRedstone", 4)),

    LEAP_JETS(Branch.STRIDE, 1, PISTONS,
            "Leap Jets", "Leaps higher. Hold jump in the air to glide down on jets of fire.",
            item(Blocks.f_50374_, 4), item(Items.f_42613_, 16)),

    THUNDERSTEP(Branch.STRIDE, 2, LEAP_JETS,
            "Thunderstep", "Charges 30% faster and rams harder; every landing breaks the ground half again as wide.",
            ore("ingotUru", 4), item(Blocks.f_50077_, 8)),

    // ---- Fists: its arms ----

    URU_KNUCKLES(Branch.FISTS, 0, null,
            "Uru Knuckles", "Punches 50% harder, and breaks any stone short of obsidian.",
            ore("ingotUru", 6), ore("gemDiamond", 4)),

    SHOCKWAVE(Branch.FISTS, 1, URU_KNUCKLES,
            "Shockwave Slam", "The slam reaches half again as far, flings harder, and heats half as much.",
            ore("blockIron", 4), ore("gunpowder", 12)),

    HAMMERFALL(Branch.FISTS, 2, SHOCKWAVE,
            "Hammerfall", "Every punch lands with a burst of force that sets its target ablaze.",
            ore("blockUru", 2), item(Items.f_42585_, 8)),

    // ---- Infinity: the Infinity Stones set in its chest ----

    CRADLE(Branch.INFINITY, 0, null,
            "Infinity Cradle",
            "Hollows out its chest: a cavity for the Astral Regulator, six sockets for the Infinity Stones arched over it. "
                    + "Each stone set there lends it a gift, and lends whoever is inside it the stone's own powers.",
            ore("blockUru", 2), item(Items.f_42686_, 1), ore("gemDiamond", 8)) {
        // CRADLE counts forged upgrades rather than stones. Its own bit cannot be set when this
        // check runs, so the count is of others: with five forged, blocker reports that six are
        // needed.
        @Override public int forgedNeeded() { return 6; }
    },
    CONDUITS(Branch.INFINITY, 1, CRADLE,
            "Stone Conduits",
            "The stones' power runs through all of it: every gift a stone lends it is stronger.",
            ore("blockUru", 4), item(Items.f_42545_, 8)) {
        // Stones are counted as set bits of the stones mask, so any two sockets filled, for
        // example 0b000101, meet this requirement.
        @Override public int stonesNeeded() { return 2; }
    },
    ASCENSION(Branch.INFINITY, 2, CONDUITS,
            "Ascension",
            "It flies. Double-tap jump to rise into the air; jump climbs, sneak descends.",
            ore("blockUru", 4), item(Items.f_42741_, 1), item(Items.f_42686_, 1)) {
        @Override public int stonesNeeded() { return 4; }
    },
    INFINITE(Branch.INFINITY, 3, ASCENSION,
            "The Infinite Destroyer",
            "With all six stones: it never burns fuel, mends itself, and every blow it strikes carries all six.",
            ore("blockUru", 8), item(Items.f_42686_, 2)) {
        // Six set bits means every stone index from 0 to 5 must be present.
        @Override public int stonesNeeded() { return 6; }
    },

    // ---- Energy: its furnace replaced by a dynamo ----

    DYNAMO(Branch.ENERGY, 0, null,
            "Dynamo",
            "Its furnace torn out for a dynamo: it runs on Forge Energy rather than lava, "
                    + "drawn from batteries and cells, from an Astral Regulator in its chest, and from every Infinity Stone set there.",
            ore("blockRedstone", 8), ore("plateUru", 4), ore("ingotGold", 12), item(Items.f_42351_, 4)),
    OVERCHARGE(Branch.ENERGY, 1, DYNAMO,
            "Overcharge",
            "Its dynamo driven past what it was built for, into its beam, its jets, its fists and its plating, each turned up on its own as far as you dare, on its OVERCHARGE page or from inside (the arrow keys). "
                    + "Every level draws Forge Energy every tick and heats its core: run it hotter than it sheds, or draw more than it is fed, and it implodes, for good.",
            ore("blockRedstone", 16), ore("plateUru", 8), item(Items.f_42686_, 1), ore("dustGlowstone", 16));

    /**
     * Branch order differs from the order of the constants and is not used by bit(). STRIDE is
     * titled "Legs".
     */
    public enum Branch {
        FRAME("Frame"), FURNACE("Furnace"), ENERGY("Energy"), STRIDE("Legs"), FISTS("Fists"), INFINITY("Infinity");

        public final String title;
        Branch(String title) { this.title = title; }
    }

    public final Branch branch;
    public final int tier;
    public final ArmorUpgrade parent;
    public final String title, description;
    public final Cost[] costs;

    ArmorUpgrade(Branch branch, int tier, ArmorUpgrade parent, String title, String description, Cost... costs) {
        this.branch = branch;
        this.tier = tier;
        this.parent = parent;
        this.title = title;
        this.description = description;
        this.costs = costs;
    }

    /** This upgrade's bit in the set of forged upgrades. */
    public int bit() {
        return 1 << ordinal();
    }

    /**
     * For example, BELLOWS has ordinal 4 and bit 16, so in(0b10000) is true and in(0b01111) is
     * false.
     */
    public boolean in(int forged) {
        return (forged & bit()) != 0;
    }

    /** How many other upgrades must already be forged. */
    public int forgedNeeded() { return 0; }

    /** How many Infinity Stones must already be set in its chest. */
    public int stonesNeeded() { return 0; }

    /** The reason this cannot be forged yet, or null if it can. */
    public String blocker(int forged, int stones) {
        // Checks run in a fixed order and the first failure wins: already forged, then missing
        // parent, then too few forged, then too few stones. For example, ASCENSION with CONDUITS
        // forged and three stones set gets the stones message.
        if (in(forged)) return "Forged";
        if (parent != null && !parent.in(forged)) return "Needs " + parent.title;
        if (Integer.bitCount(forged) < forgedNeeded()) return "Needs " + forgedNeeded() + " other upgrades forged";
        if (Integer.bitCount(stones) < stonesNeeded())
            return "Needs " + stonesNeeded() + " Infinity Stones set in its chest";
        return null;
    }

    // ---- The bill, paid from the player's inventory; creative players pay nothing ----

    public boolean affordable(Player player) {
        return affordable(player, costs);
    }

    public void pay(Player player) {
        pay(player, costs);
    }

    public static boolean affordable(Player player, Cost[] costs) {
        // Creative players return before any counting, so the bill is ignored. Otherwise each cost
        // is checked on its own against the whole inventory, and an empty costs array gives true.
        if (player.m_150110_().f_35937_) return true;
        for (Cost cost : costs)
            if (cost.carried(player) < cost.count) return false;
        return true;
    }

    public static void pay(Player player, Cost[] costs) {
        // Creative players skip the deduction entirely, matching affordable.
        if (player.m_150110_().f_35937_) return;
        for (Cost cost : costs) {
            int owed = cost.count;
            // For each cost, matching stacks are drained in slot order until the amount owed
            // reaches zero. For example, owing 16 with matching stacks of 10 and 64 takes all 10
            // and then 6. No affordability check happens here, so a short bill takes whatever
            // matching items exist.
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (owed <= 0) break;
                if (cost.matches(stack)) {
                    int take = Math.min(owed, stack.m_41613_());
                    stack.m_41774_(take);
                    owed -= take;
                }
            }
        }
        // Runs once, after every cost has been taken.
        player.m_150109_().m_6596_();
    }

    /** One line of a bill: an exact item, or any item under an ore name. */
    public static final class Cost {
        /**
         * The ore and item factories below always set exactly one of these two fields to null.
         */
        public final String ore;     // null = exactly this item
        public final Item item;      // null = any item under the ore name
        public final int count;

        Cost(String ore, Item item, int count) {
            this.ore = ore;
            this.item = item;
            this.count = count;
        }

        /**
         * An empty stack never matches. An item cost compares by item identity, and an ore cost
         * asks OreNames whether the stack carries that name.
         */
        public boolean matches(ItemStack stack) {
            if (stack.m_41619_()) return false;
            if (item != null) return stack.m_41720_() == item;
            return OreNames.has(stack, ore);
        }

        /**
         * Sums the stack sizes of every matching inventory slot, so a cost can be met across
         * several partial stacks.
         */
        public int carried(Player player) {
            int n = 0;
            for (ItemStack stack : player.m_150109_().f_35974_)
                if (matches(stack)) n += stack.m_41613_();
            return n;
        }

        public ItemStack icon() {
            if (item != null) return new ItemStack(item);
            List<ItemStack> ores = OreNames.ores(ore);
            // An ore name with no registered items shows a fixed fallback block. Otherwise the
            // icon comes from the first stack OreNames lists.
            return ores.isEmpty() ? new ItemStack(Blocks.f_50375_) : ores.get(0).m_41777_();
        }

        public String name() {
            // The name comes from the icon, so an ore cost reads as its first listed item, or as
            // the fallback block when the ore has none.
            return icon().m_41786_().getString();
        }
    }

    static Cost ore(String ore, int count) {
        return new Cost(ore, null, count);
    }

    static Cost item(ItemLike item, int count) {
        return new Cost(null, item.m_5456_(), count);
    }
}
