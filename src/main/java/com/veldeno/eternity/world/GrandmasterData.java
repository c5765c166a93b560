/*
 * Keeps the Grandmaster encounter's state as public mutable fields in saved data attached to the
 * overworld. get() loads this data or creates it, and readFromNBT and m_7176_ mirror each other
 * key by key. Both enums are stored by their ordinal, and an ordinal outside the valid range falls
 * back to the first constant on load.
 */
package com.veldeno.eternity.world;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Persistent state of the Grandmaster encounter, stored with the overworld.
 */
public class GrandmasterData extends SavedData {

    public static final String NAME = "eternity_grandmaster";

    /**
     * The ordinal is what gets saved, so reordering or inserting constants changes the meaning of
     * existing saves.
     */
    public enum Phase {
        NONE, ARRIVING, OPENING, STAKES, RULES, PLAYING, LOST, COLLAPSE, DONE
    }

    /**
     * Saved by ordinal like Phase, so the order of constants matters for existing saves.
     */
    public enum Warlock {
        ABSENT,
        PLAYING,
        WALKED,
        GONE,
        ALLIED
    }

    /**
     * These initial values are what a world with no saved encounter starts from.
     */
    public Phase phase = Phase.NONE;
    public ResourceKey<Level> dimension = Level.f_46428_;
    public BlockPos origin = BlockPos.f_121853_;
    public UUID player;
    public String playerName = "";

    /**
     * Loaded without any length check, unlike cracks.
     */
    public int[] game = new int[0];
    public int cheats;

    public Warlock warlock = Warlock.ABSENT;

    /**
     * On load, empty stacks are dropped together with their owner entry, so pot and potOwners stay
     * the same length.
     */
    public final List<ItemStack> pot = new ArrayList<>();
    /** Who staked each pot stack, parallel to {@link #pot}; null where unknown. */
    public final List<UUID> potOwners = new ArrayList<>();
    public boolean potLost;
    public boolean staked;

    /**
     * Always written, even when -1; on load a missing key also becomes -1.
     */
    public int integrity = -1; // -1 when unset
    /**
     * Must hold exactly 49 entries; on load, an array of any other length is replaced with zeros.
     */
    public int[] cracks = new int[49];
    public int[] covered = new int[0];
    public ListTag coveredTiles = new ListTag();

    public int games;
    public int playerMoves;
    public boolean finished;

    public boolean warlockRefused;
    public boolean magus;
    public int rivalry;

    /**
     * Requires a running server; the data storage creates an instance with the no-argument
     * constructor if none is saved yet.
     */
    public static GrandmasterData get() {
        ServerLevel overworld = ServerLifecycleHooks.getCurrentServer().m_129783_();
        return overworld.m_8895_().m_164861_(GrandmasterData::load, GrandmasterData::new, NAME);
    }

    private static GrandmasterData load(CompoundTag nbt) {
        GrandmasterData data = new GrandmasterData();
        data.readFromNBT(nbt);
        return data;
    }

    public boolean active() {
        return phase != Phase.NONE && phase != Phase.DONE;
    }

    private void readFromNBT(CompoundTag nbt) {
        int p = nbt.m_128451_("phase");
        // An out-of-range ordinal resets the phase to NONE instead of throwing.
        phase = p >= 0 && p < Phase.values().length ? Phase.values()[p] : Phase.NONE;
        dimension = Dimensions.read(nbt, "dim");
        origin = new BlockPos(nbt.m_128451_("x"), nbt.m_128451_("y"), nbt.m_128451_("z"));
        // Null when the tag has no player, matching the save path, which omits the key in that
        // case.
        player = nbt.m_128403_("player") ? nbt.m_128342_("player") : null;
        playerName = nbt.m_128461_("playerName");
        game = nbt.m_128465_("game");
        cheats = nbt.m_128451_("cheats");
        int w = nbt.m_128451_("warlock");
        warlock = w >= 0 && w < Warlock.values().length ? Warlock.values()[w] : Warlock.ABSENT;

        pot.clear();
        potOwners.clear();
        ListTag items = nbt.m_128437_("pot", 10);
        for (int i = 0; i < items.size(); i++) {
            ItemStack st = ItemStack.m_41712_(items.m_128728_(i));
            if (!st.m_41619_()) {
                pot.add(st);
                potOwners.add(items.m_128728_(i).m_128403_("staker")
                        ? items.m_128728_(i).m_128342_("staker") : null);
            }
        }

        potLost = nbt.m_128471_("potLost");
        staked = nbt.m_128471_("staked");
        // A missing key means the value was never set, so it becomes -1.
        integrity = nbt.m_128441_("integrity") ? nbt.m_128451_("integrity") : -1;
        int[] c = nbt.m_128465_("cracks");
        cracks = c.length == 49 ? c : new int[49];
        covered = nbt.m_128465_("covered");
        coveredTiles = nbt.m_128437_("coveredTiles", 10);

        games = nbt.m_128451_("games");
        playerMoves = nbt.m_128451_("playerMoves");
        finished = nbt.m_128471_("finished");
        warlockRefused = nbt.m_128471_("warlockRefused");
        magus = nbt.m_128471_("magus");
        rivalry = nbt.m_128451_("rivalry");
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        nbt.m_128405_("phase", phase.ordinal());
        Dimensions.write(nbt, "dim", dimension);
        nbt.m_128405_("x", origin.m_123341_());
        nbt.m_128405_("y", origin.m_123342_());
        nbt.m_128405_("z", origin.m_123343_());
        if (player != null) nbt.m_128362_("player", player);
        nbt.m_128359_("playerName", playerName);
        nbt.m_128385_("game", game);
        nbt.m_128405_("cheats", cheats);
        nbt.m_128405_("warlock", warlock.ordinal());

        ListTag items = new ListTag();
        for (int i = 0; i < pot.size(); i++) {
            CompoundTag item = pot.get(i).m_41739_(new CompoundTag());
            // If potOwners is shorter than pot, the extra stacks are saved without a staker.
            UUID staker = i < potOwners.size() ? potOwners.get(i) : null;
            if (staker != null) item.m_128362_("staker", staker);
            items.add(item);
        }
        nbt.m_128365_("pot", items);

        nbt.m_128379_("potLost", potLost);
        nbt.m_128379_("staked", staked);
        nbt.m_128405_("integrity", integrity);
        nbt.m_128385_("cracks", cracks);
        nbt.m_128385_("covered", covered);
        nbt.m_128365_("coveredTiles", coveredTiles);

        nbt.m_128405_("games", games);
        nbt.m_128405_("playerMoves", playerMoves);
        nbt.m_128379_("finished", finished);
        nbt.m_128379_("warlockRefused", warlockRefused);
        nbt.m_128379_("magus", magus);
        nbt.m_128405_("rivalry", rivalry);
        return nbt;
    }
}
