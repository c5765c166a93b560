/*
 * Keeps the In-Betweener's world-wide state and its per-player records in saved data attached to
 * the overworld. Players are tracked in two maps, a Memory and a cast-out time, which are merged
 * into a single tag per player on save and split back apart on load. Only remember() marks the
 * data dirty; direct field writes do not.
 */
package com.veldeno.eternity.world;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Persistent state of the In-Betweener, including what it remembers of each player,
 * stored with the overworld.
 */
public class InBetweenerData extends SavedData {

    public static final String NAME = "eternity_inbetweener";

    /**
     * Saved by ordinal; NONE (0) is never restored from a save, and reordering the constants
     * changes the meaning of existing saves.
     */
    public enum Memory {
        NONE,
        MET,
        WORTHY,
        FOUGHT,
        THIEF,
        DOUBTER,
        LURED
    }

    public long clock;
    public boolean broken;
    public boolean adrift;
    public double driftX, driftY, driftZ;
    public double driftFromX, driftFromY, driftFromZ;
    public long driftStart;
    /** -1 when unset. */
    public long wrathAt = -1;
    public boolean gemTaken;
    public String gemHolder = "";

    public boolean inBetweenerAbsorbed;
    public boolean orderAbsorbed;
    public boolean chaosAbsorbed;
    /**
     * Players with no entry read as NONE through memory().
     */
    public final Map<UUID, Memory> memories = new HashMap<>();
    public final Map<UUID, Long> castOut = new HashMap<>();

    public static InBetweenerData get() {
        ServerLevel overworld = ServerLifecycleHooks.getCurrentServer().m_129783_();
        return overworld.m_8895_().m_164861_(InBetweenerData::load, InBetweenerData::new, NAME);
    }

    private static InBetweenerData load(CompoundTag nbt) {
        InBetweenerData data = new InBetweenerData();
        data.readFromNBT(nbt);
        return data;
    }

    /**
     * Returns NONE for unknown players, never null.
     */
    public Memory memory(UUID id) {
        Memory m = memories.get(id);
        return m == null ? Memory.NONE : m;
    }

    /**
     * Marking the data dirty here is what gets the change saved.
     */
    public void remember(UUID id, Memory memory) {
        this.memories.put(id, memory);
        m_77762_();
    }

    private void readFromNBT(CompoundTag nbt) {
        clock = nbt.m_128454_("clock");
        broken = nbt.m_128471_("broken");
        adrift = nbt.m_128471_("adrift");
        driftX = nbt.m_128459_("driftX");
        driftY = nbt.m_128459_("driftY");
        driftZ = nbt.m_128459_("driftZ");
        driftFromX = nbt.m_128459_("driftFromX");
        driftFromY = nbt.m_128459_("driftFromY");
        driftFromZ = nbt.m_128459_("driftFromZ");
        driftStart = nbt.m_128454_("driftStart");
        // A missing key means the value was never set; the save path always writes the key, even
        // when it is -1.
        wrathAt = nbt.m_128441_("wrathAt") ? nbt.m_128454_("wrathAt") : -1;
        gemTaken = nbt.m_128471_("gemTaken");
        gemHolder = nbt.m_128461_("gemHolder");
        inBetweenerAbsorbed = nbt.m_128471_("inBetweenerAbsorbed");
        orderAbsorbed = nbt.m_128471_("orderAbsorbed");
        chaosAbsorbed = nbt.m_128471_("chaosAbsorbed");
        memories.clear();
        castOut.clear();
        ListTag list = nbt.m_128437_("visitors", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            UUID id = tag.m_128342_("id");
            int m = tag.m_128451_("memory");
            // An entry with only a cast-out time reads memory 0 and is skipped here, while its
            // cast-out time is still restored.
            if (m > 0 && m < Memory.values().length) memories.put(id, Memory.values()[m]);
            if (tag.m_128441_("castOut")) castOut.put(id, tag.m_128454_("castOut"));
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        nbt.m_128356_("clock", clock);
        nbt.m_128379_("broken", broken);
        nbt.m_128379_("adrift", adrift);
        nbt.m_128347_("driftX", driftX);
        nbt.m_128347_("driftY", driftY);
        nbt.m_128347_("driftZ", driftZ);
        nbt.m_128347_("driftFromX", driftFromX);
        nbt.m_128347_("driftFromY", driftFromY);
        nbt.m_128347_("driftFromZ", driftFromZ);
        nbt.m_128356_("driftStart", driftStart);
        nbt.m_128356_("wrathAt", wrathAt);
        nbt.m_128379_("gemTaken", gemTaken);
        nbt.m_128359_("gemHolder", gemHolder);
        nbt.m_128379_("inBetweenerAbsorbed", inBetweenerAbsorbed);
        nbt.m_128379_("orderAbsorbed", orderAbsorbed);
        nbt.m_128379_("chaosAbsorbed", chaosAbsorbed);

        // One tag per visitor, merging memory and cast-out time.
        Map<UUID, CompoundTag> visitors = new HashMap<>();
        for (Map.Entry<UUID, Memory> e : memories.entrySet())
            visitor(visitors, e.getKey()).m_128405_("memory", e.getValue().ordinal());
        for (Map.Entry<UUID, Long> e : castOut.entrySet())
            visitor(visitors, e.getKey()).m_128356_("castOut", e.getValue());

        ListTag list = new ListTag();
        for (CompoundTag tag : visitors.values()) list.add(tag);
        nbt.m_128365_("visitors", list);
        return nbt;
    }

    /**
     * Creates each player's tag once, with its id, and returns the same tag on later calls.
     */
    private static CompoundTag visitor(Map<UUID, CompoundTag> visitors, UUID id) {
        return visitors.computeIfAbsent(id, key -> {
            CompoundTag t = new CompoundTag();
            t.m_128362_("id", key);
            return t;
        });
    }
}
