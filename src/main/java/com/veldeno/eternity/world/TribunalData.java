package com.veldeno.eternity.world;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Server-side state of the tribunal, stored with the overworld.
 */
public class TribunalData extends SavedData {

    public static final String NAME = "eternity_tribunal";

    public long clock;
    /** When the next summoning happens; -1 when none is arranged. */
    public long summonAt = -1L;
    /** The mortal standing before the tribunal, when judgement is pending. */
    public UUID target;
    /** True while judgement is in progress. */
    public boolean judging;
    public int absorbed;

    /** Where the target is sent back to. */
    public ResourceKey<Level> returnDim = Level.f_46428_;
    public double returnX, returnY, returnZ;

    /** Names of banished mortals, keyed by UUID. */
    public final Map<UUID, String> banished = new HashMap<>();

    /**
     * The state is kept in the overworld's data storage under NAME, so every dimension shares one
     * instance. This needs a running server; it is created empty when nothing has been saved yet.
     */
    public static TribunalData get() {
        ServerLevel overworld = ServerLifecycleHooks.getCurrentServer().m_129783_();
        return overworld.m_8895_().m_164861_(TribunalData::load, TribunalData::new, NAME);
    }

    private static TribunalData load(CompoundTag nbt) {
        TribunalData data = new TribunalData();
        data.readFromNBT(nbt);
        return data;
    }

    private void readFromNBT(CompoundTag nbt) {
        clock = nbt.m_128454_("clock");
        summonAt = nbt.m_128454_("summonAt");
        // The target key is written only when target is non-null, so a missing key means no
        // pending mortal.
        target = nbt.m_128403_("target") ? nbt.m_128342_("target") : null;
        judging = nbt.m_128471_("judging");
        // absorbed may be stored as a byte (boolean) or as an int; read both shapes
        absorbed = nbt.m_128425_("absorbed", 1)
                ? (nbt.m_128471_("absorbed") ? 1 : 0)
                : nbt.m_128451_("absorbed");
        returnDim = Dimensions.read(nbt, "returnDim");
        returnX = nbt.m_128459_("returnX");
        returnY = nbt.m_128459_("returnY");
        returnZ = nbt.m_128459_("returnZ");
        // Entries are cleared first so the map holds exactly what the list holds and nothing else.
        banished.clear();
        ListTag list = nbt.m_128437_("banished", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            banished.put(tag.m_128342_("id"), tag.m_128461_("name"));
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        nbt.m_128356_("clock", clock);
        nbt.m_128356_("summonAt", summonAt);
        if (target != null) nbt.m_128362_("target", target);
        nbt.m_128379_("judging", judging);
        nbt.m_128405_("absorbed", absorbed);
        Dimensions.write(nbt, "returnDim", returnDim);
        nbt.m_128347_("returnX", returnX);
        nbt.m_128347_("returnY", returnY);
        nbt.m_128347_("returnZ", returnZ);
        ListTag list = new ListTag();
        // Each banished mortal becomes one compound tag with an "id" and a "name". A duplicate
        // UUID cannot occur because the map keys are unique.
        for (Map.Entry<UUID, String> entry : banished.entrySet()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("id", entry.getKey());
            tag.m_128359_("name", entry.getValue());
            list.add(tag);
        }
        nbt.m_128365_("banished", list);
        return nbt;
    }
}
