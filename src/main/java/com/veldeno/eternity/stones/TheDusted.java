/*
 * Persists dusted records as a list of compound tags in saved data that get loads under the name
 * eternity_dusted, or creates empty when none is stored. add, keep, takeAll and takeCalled change
 * the list and each calls m_77762_ afterwards; m_7176_ writes the list under "Dusted" and
 * readFromNBT reads it back.
 */
package com.veldeno.eternity.stones;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Saved records of the dusted, kept in the overworld's data storage.
 *
 * Player records are always kept; creature records only while fewer than
 * LIMIT of them are stored.
 */
public class TheDusted extends SavedData
{
    private static final String NAME = "eternity_dusted";

    /**
     * Counts only creature records, since the Player check in add lets player records past it.
     */
    static final int LIMIT = 4096;

    private final List<CompoundTag> records = new ArrayList<>();

    public static TheDusted get(MinecraftServer server)
    {
        DimensionDataStorage storage = server.m_129783_().m_8895_();
        return storage.m_164861_(TheDusted::load, TheDusted::new, NAME);
    }

    private static TheDusted load(CompoundTag nbt)
    {
        TheDusted data = new TheDusted();
        data.readFromNBT(nbt);
        return data;
    }

    void add(CompoundTag record)
    {
        // creatures() scans every stored record on each call, so each add costs time linear in the
        // size of the store.
        if (!record.m_128471_("Player") && creatures() >= LIMIT)
            return;
        records.add(record);
        m_77762_();
    }

    List<CompoundTag> takeAll()
    {
        // The caller gets its own list of the records, and the store is left empty.
        List<CompoundTag> all = new ArrayList<>(records);
        records.clear();
        m_77762_();
        return all;
    }

    /**
     * Removes and returns only the first record whose Player and Called checks both pass and whose
     * UUID string equals uuid, or null when none matches.
     */
    @Nullable
    CompoundTag takeCalled(String uuid)
    {
        var it = records.iterator();
        while (it.hasNext())
        {
            CompoundTag record = it.next();
            if (record.m_128471_("Player") && record.m_128471_("Called") && uuid.equals(record.m_128461_("UUID")))
            {
                it.remove();
                m_77762_();
                return record;
            }
        }
        return null;
    }

    /**
     * Unlike add, this skips the creature limit.
     */
    void keep(CompoundTag record)
    {
        records.add(record);
        m_77762_();
    }

    int size()
    {
        return records.size();
    }

    private int creatures()
    {
        int count = 0;
        for (CompoundTag record : records)
        {
            if (!record.m_128471_("Player"))
                count++;
        }
        return count;
    }

    private void readFromNBT(CompoundTag nbt)
    {
        records.clear();
        // The 10 is the NBT compound tag type.
        ListTag list = nbt.m_128437_("Dusted", 10);
        for (int i = 0; i < list.size(); i++)
            records.add(list.m_128728_(i));
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt)
    {
        ListTag list = new ListTag();
        for (CompoundTag record : records)
            list.add(record);
        nbt.m_128365_("Dusted", list);
        return nbt;
    }
}
