/*
 * Keeps the champion's world state in the overworld's saved-data storage under NAME: get loads it
 * through load and readFromNBT or creates a fresh instance, and m_7176_ writes it back. Single
 * fields are stored under their own keys, while the respect and rage maps are merged into one
 * fighters list with an entry per player.
 */
package com.veldeno.eternity.world;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

/** World-saved state of the champion, with each player's respect and rage. */
public class ChampionData extends SavedData {

    public static final String NAME = "eternity_champion";

    /**
     * Stored by ordinal, so reordering or inserting constants changes how saved worlds read back.
     */
    public enum Phase {
        RESIDENT,
        DUEL,
        BREAKING,
        STRANDED,
        DEPARTED
    }

    public Phase phase = Phase.RESIDENT;
    public boolean stoneTaken;
    public String stoneHolder = "";
    public boolean planetDestroyed;
    public int breakTicks;
    public double breakX, breakY, breakZ;
    /**
     * Players with no entry count as 0 respect and 0 rage through the two accessors below.
     */
    public final Map<UUID, Integer> respect = new HashMap<>();
    public final Map<UUID, Float> rage = new HashMap<>();

    /**
     * Resolved against the overworld on every call, so all dimensions share one instance; it reads
     * the current server, so it only works while one is running.
     */
    public static ChampionData get() {
        ServerLevel overworld = ServerLifecycleHooks.getCurrentServer().m_129783_();
        return overworld.m_8895_().m_164861_(ChampionData::load, ChampionData::new, NAME);
    }

    private static ChampionData load(CompoundTag nbt) {
        ChampionData data = new ChampionData();
        data.readFromNBT(nbt);
        return data;
    }

    public int respect(UUID player) {
        return respect.getOrDefault(player, 0);
    }

    public float rage(UUID player) {
        return rage.getOrDefault(player, 0f);
    }

    private void readFromNBT(CompoundTag nbt) {
        int p = nbt.m_128451_("phase");
        // An ordinal outside the enum, such as one from a damaged save, falls back to RESIDENT.
        phase = p >= 0 && p < Phase.values().length ? Phase.values()[p] : Phase.RESIDENT;
        stoneTaken = nbt.m_128471_("stoneTaken");
        stoneHolder = nbt.m_128461_("stoneHolder");
        planetDestroyed = nbt.m_128471_("planetDestroyed");
        breakTicks = nbt.m_128451_("breakTicks");
        breakX = nbt.m_128459_("breakX");
        breakY = nbt.m_128459_("breakY");
        breakZ = nbt.m_128459_("breakZ");
        // The maps are cleared first so that only the saved fighters remain.
        respect.clear();
        rage.clear();
        // Type 10 selects compound entries; each one supplies the id plus one respect value and
        // one rage value.
        var list = nbt.m_128437_("fighters", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            UUID id = entry.m_128342_("id");
            respect.put(id, entry.m_128451_("respect"));
            rage.put(id, entry.m_128457_("rage"));
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        nbt.m_128405_("phase", phase.ordinal());
        nbt.m_128379_("stoneTaken", stoneTaken);
        nbt.m_128359_("stoneHolder", stoneHolder);
        nbt.m_128379_("planetDestroyed", planetDestroyed);
        nbt.m_128405_("breakTicks", breakTicks);
        nbt.m_128347_("breakX", breakX);
        nbt.m_128347_("breakY", breakY);
        nbt.m_128347_("breakZ", breakZ);
        ListTag list = new ListTag();
        // Entries are keyed by player, so a player with both respect and rage gets one tag holding
        // both; a player in only one map gets an entry without the other key, which reads back as
        // 0.
        Map<UUID, CompoundTag> entries = new HashMap<>();
        for (Entry<UUID, Integer> e : respect.entrySet()) {
            entries.computeIfAbsent(e.getKey(), ChampionData::fighter).m_128405_("respect", e.getValue());
        }
        for (Entry<UUID, Float> e : rage.entrySet()) {
            entries.computeIfAbsent(e.getKey(), ChampionData::fighter).m_128350_("rage", e.getValue());
        }
        for (CompoundTag entry : entries.values()) {
            list.add(entry);
        }
        nbt.m_128365_("fighters", list);
        return nbt;
    }

    private static CompoundTag fighter(UUID id) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("id", id);
        return tag;
    }
}
