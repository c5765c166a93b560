/*
 * Keeps one server-wide record of Hel's state and a per-player table of encounter marks, persisted
 * as a named saved-data entry on the overworld's data storage. get() returns the stored record,
 * loading it through load and readFromNBT, or builds a new one flagged fresh when none exists.
 * m_7176_ writes every field back under the keys readFromNBT reads. Mark holds each player's
 * record, created on demand by mark() and saved as one compound per player in the marks list.
 */
package com.veldeno.eternity.world;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Persistent world state: where Hel is, what she's doing, who she's hunting,
 * and a per-player record of encounters with her.
 */
public class EternityData extends SavedData
{

    /**
     * Name of the saved-data entry that get() loads and creates, so changing it leaves existing
     * saves unread.
     */
    public static final String NAME = "eternity";

    /**
     * Phases are saved by their ordinal, so reordering or inserting constants changes what older
     * saves decode to.
     */
    public enum Phase
    {
        ROAMING, // walking somewhere in the dimension
        HUNTING, // closing on a player
        DYING,
        SLAIN,
        UNMAKING,
        VOID
    }

    public Phase phase = Phase.ROAMING;
    public ResourceKey<Level> dimension = Level.f_46428_;
    public double x, y = 150, z;
    public float heading;
    public float health = 1.0F;
    public long clock;
    public long nextRiftAt = -1;
    public UUID target;
    public long huntUntil;
    public long slainAt = -1;
    /** clock value of her doom, -1 when none */
    public long doomAt = -1;
    /**
     * One Mark per player UUID, filled through mark() or rebuilt from the marks list on load.
     */
    public final Map<UUID, Mark> marks = new HashMap<>();
    /**
     * Set only on a record built by get()'s supplier because no saved entry existed; a loaded
     * record leaves it false, and it is never written to NBT.
     */
    public boolean fresh;

    /**
     * The outer writer adds the owning UUID under "id" in the same compound; Mark itself never
     * reads or writes it.
     */
    public static class Mark
    {
        /** bit mask, saved under "ever" */
        public int everMask;
        public long encounterAt = -1;
        public long lastEncounter = -1;

        CompoundTag write()
        {
            final CompoundTag tag = new CompoundTag();
            tag.m_128405_("ever", everMask);
            tag.m_128356_("encounterAt", encounterAt);
            tag.m_128356_("lastEncounter", lastEncounter);

            return tag;
        }

        /**
         * Reads back the three keys write() stores; the caller takes the map key from "id" in the
         * same tag.
         */
        static Mark read(final CompoundTag tag)
        {
            final Mark mark = new Mark();
            mark.everMask = tag.m_128451_("ever");
            mark.encounterAt = tag.m_128454_("encounterAt");
            mark.lastEncounter = tag.m_128454_("lastEncounter");

            return mark;
        }
    }

    /**
     * Must be called while a server is running, since it goes through the current server's
     * overworld storage, which hands back an already loaded record before trying load or the
     * supplier.
     */
    public static EternityData get()
    {
        final ServerLevel overworld = ServerLifecycleHooks.getCurrentServer().m_129783_();
        return overworld.m_8895_().m_164861_(
            EternityData::load, () -> {
                final EternityData data = new EternityData();
                data.fresh = true;
                return data;
            }, NAME
        );
    }

    /**
     * Returns the existing Mark or inserts a new one with -1 timestamps, so even a lookup leaves
     * an entry that will be saved.
     */
    public Mark mark(final UUID player)
    {
        return this.marks.computeIfAbsent(player, id -> new Mark());
    }

    private static EternityData load(final CompoundTag nbt)
    {
        final EternityData data = new EternityData();
        data.readFromNBT(nbt);

        return data;
    }

    /**
     * Overwrites every saved field; marks is cleared first so a reused instance keeps no stale
     * players.
     */
    private void readFromNBT(final CompoundTag nbt)
    {
        final int ordinal = nbt.m_128451_("phase");
        // Example: a stored 2 decodes to DYING, while 7 or -1 fall outside the six constants and
        // decode to ROAMING.
        this.phase = ordinal >= 0 && ordinal < Phase.values().length ? Phase.values()[ordinal] : Phase.ROAMING;
        final ResourceLocation dim = nbt.m_128425_("dim", 8) ? ResourceLocation.m_135820_(nbt.m_128461_("dim")) : null;
        this.dimension = dim != null ? ResourceKey.m_135785_(Registries.f_256858_, dim) : Level.f_46428_;
        this.x = nbt.m_128459_("x");
        this.y = nbt.m_128459_("y");
        this.z = nbt.m_128459_("z");
        this.heading = nbt.m_128457_("heading");
        // health and doomAt check for their keys so a save without them gets 1.0 and -1 instead of
        // 0.
        this.health = nbt.m_128441_("health") ? nbt.m_128457_("health") : 1.0F;
        this.clock = nbt.m_128454_("clock");
        this.nextRiftAt = nbt.m_128454_("nextRiftAt");
        this.target = nbt.m_128403_("target") ? nbt.m_128342_("target") : null;
        this.huntUntil = nbt.m_128454_("huntUntil");
        this.slainAt = nbt.m_128454_("slainAt");
        this.marks.clear();
        final ListTag list = nbt.m_128437_("marks", 10);
        for (int i = 0; i < list.size(); i++)
        {
            final CompoundTag tag = list.m_128728_(i);
            this.marks.put(tag.m_128342_("id"), Mark.read(tag));
        }
        this.doomAt = nbt.m_128441_("doomAt") ? nbt.m_128454_("doomAt") : -1;
        // A record saved while DYING never resumes as DYING: it becomes UNMAKING with doomAt set
        // to the saved clock, replacing the doomAt read just above.
        if (this.phase == Phase.DYING) { this.phase = Phase.UNMAKING; this.doomAt = this.clock; }
    }

    /**
     * Writes every field under the keys readFromNBT expects; target is left out when null, which
     * readFromNBT reads back as null.
     */
    @Override
    public CompoundTag m_7176_(final CompoundTag nbt)
    {
        nbt.m_128405_("phase", this.phase.ordinal());
        nbt.m_128359_("dim", this.dimension.m_135782_().toString());
        nbt.m_128347_("x", this.x);
        nbt.m_128347_("y", this.y);
        nbt.m_128347_("z", this.z);
        nbt.m_128350_("heading", this.heading);
        nbt.m_128350_("health", this.health);
        nbt.m_128356_("clock", this.clock);
        nbt.m_128356_("nextRiftAt", this.nextRiftAt);
        if (this.target != null)
        {
            nbt.m_128362_("target", this.target);
        }
        nbt.m_128356_("huntUntil", this.huntUntil);
        nbt.m_128356_("slainAt", this.slainAt);
        nbt.m_128356_("doomAt", this.doomAt);
        final ListTag list = new ListTag();
        for (final Map.Entry<UUID, Mark> entry : this.marks.entrySet())
        {
            final CompoundTag tag = entry.getValue().write();
            tag.m_128362_("id", entry.getKey());
            list.add(tag);
        }
        nbt.m_128365_("marks", list);

        return nbt;
    }

}
