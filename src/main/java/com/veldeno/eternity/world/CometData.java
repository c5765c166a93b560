/*
 * Keeps the comet's state and the location of the relic it leaves behind as public mutable fields,
 * stored as saved data in the overworld. get() looks the data up by NAME in the overworld's data
 * storage and builds it either through load or the no-argument constructor. readFromNBT and
 * m_7176_ mirror each other key for key. The exceptions are the promise and relic entries, which
 * are written only while their UUID is set, and the phase, which is corrected after loading.
 */
package com.veldeno.eternity.world;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Saved state of the comet and the relic it leaves behind, stored with the overworld.
 */
public class CometData extends SavedData {

    /**
     * Key the data is stored under in the overworld's storage; renaming it would stop existing
     * worlds from finding their saved comet.
     */
    public static final String NAME = "eternity_comet";

    /**
     * Phases are saved by ordinal, so reordering or inserting constants changes which phase an
     * existing save loads as.
     */
    public enum Phase {
        DORMANT, PASSING, DEPARTING, CRACKING, SHATTERED
    }

    public Phase phase = Phase.DORMANT;
    public long clock;
    public ResourceKey<Level> dimension = Level.f_46428_;
    public double x;
    public double y;
    public double z;
    public double vx;
    public double vy;
    public double vz;
    public boolean space;
    public float damage;
    public int flares;
    public int stageTicks;
    public int lostTicks;
    public String breaker = "";
    public UUID promised;
    public long promiseAt;
    public UUID relic;
    public ResourceKey<Level> relicDim = Level.f_46428_;
    public double relicX;
    public double relicY;
    public double relicZ;

    /**
     * Needs a running server, since the overworld is fetched from it; the same stored instance is
     * returned on each call once it exists.
     */
    public static CometData get() {
        ServerLevel overworld = ServerLifecycleHooks.getCurrentServer().m_129783_();
        return overworld.m_8895_().m_164861_(CometData::load, CometData::new, NAME);
    }

    private static CometData load(CompoundTag tag) {
        CometData d = new CometData();
        d.readFromNBT(tag);
        return d;
    }

    /**
     * DORMANT and SHATTERED are the only phases in which the comet is not visible.
     */
    public boolean isVisible() {
        return phase == Phase.PASSING || phase == Phase.CRACKING || phase == Phase.DEPARTING;
    }

    private void readFromNBT(CompoundTag nbt) {
        // promiseAt is only written alongside promised, so when no promise was saved it reads back
        // as the tag default of zero.
        promised = nbt.m_128403_("promised") ? nbt.m_128342_("promised") : null;
        promiseAt = nbt.m_128454_("promiseAt");
        int order = nbt.m_128451_("phase");
        // An ordinal outside the enum, such as 9 in a five-phase enum, falls back to DORMANT
        // instead of throwing.
        phase = (order >= 0 && order < Phase.values().length) ? Phase.values()[order] : Phase.DORMANT;
        clock = nbt.m_128454_("clock");
        dimension = Dimensions.read(nbt, "dim");
        x = nbt.m_128459_("x");
        y = nbt.m_128459_("y");
        z = nbt.m_128459_("z");
        vx = nbt.m_128459_("vx");
        vy = nbt.m_128459_("vy");
        vz = nbt.m_128459_("vz");
        space = nbt.m_128471_("space");
        damage = nbt.m_128457_("damage");
        flares = nbt.m_128451_("flares");
        stageTicks = nbt.m_128451_("stageTicks");
        lostTicks = nbt.m_128451_("lostTicks");
        breaker = nbt.m_128461_("breaker");
        relic = nbt.m_128403_("relic") ? nbt.m_128342_("relic") : null;
        relicDim = Dimensions.read(nbt, "relicDim");
        relicX = nbt.m_128459_("relicX");
        relicY = nbt.m_128459_("relicY");
        relicZ = nbt.m_128459_("relicZ");
        // a comet that was departing when the world stopped is dormant after loading
        if (phase == Phase.DEPARTING) phase = Phase.DORMANT;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        // The promise time is tied to the promise holder and is skipped when there is none.
        if (promised != null) {
            nbt.m_128362_("promised", promised);
            nbt.m_128356_("promiseAt", promiseAt);
        }
        nbt.m_128405_("phase", phase.ordinal());
        nbt.m_128356_("clock", clock);
        Dimensions.write(nbt, "dim", dimension);
        nbt.m_128347_("x", x);
        nbt.m_128347_("y", y);
        nbt.m_128347_("z", z);
        nbt.m_128347_("vx", vx);
        nbt.m_128347_("vy", vy);
        nbt.m_128347_("vz", vz);
        nbt.m_128379_("space", space);
        nbt.m_128350_("damage", damage);
        nbt.m_128405_("flares", flares);
        nbt.m_128405_("stageTicks", stageTicks);
        nbt.m_128405_("lostTicks", lostTicks);
        nbt.m_128359_("breaker", breaker);
        // The relic's dimension and position are only meaningful with a relic, so they are written
        // only then.
        if (relic != null) {
            nbt.m_128362_("relic", relic);
            Dimensions.write(nbt, "relicDim", relicDim);
            nbt.m_128347_("relicX", relicX);
            nbt.m_128347_("relicY", relicY);
            nbt.m_128347_("relicZ", relicZ);
        }
        return nbt;
    }
}
