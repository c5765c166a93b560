/*
 * Holds five world-wide Vault fields and keeps them across restarts through the overworld's
 * saved-data storage: get fetches or creates the single instance, load rebuilds it from a tag, and
 * m_7176_ writes the same keys back.
 */
package com.veldeno.eternity.world;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The Vault's once-per-world state, saved with the overworld.
 */
public class VaultData extends SavedData {

    /**
     * Storage key under which the data is saved; changing it makes existing worlds start from a
     * fresh, empty instance.
     */
    public static final String NAME = "eternity_vault";

    public boolean mjolnirSet;
    public boolean tesseractSet;
    public boolean casketTaken;
    public String casketTakenBy = ""; // who took the casket
    public long destroyerBack;

    public static VaultData get() {
        ServerLevel overworld = ServerLifecycleHooks.getCurrentServer().m_129783_();
        // Needs a running server; returns the cached instance, or loads it via load, or builds a
        // blank one when nothing is saved yet.
        return overworld.m_8895_().m_164861_(VaultData::load, VaultData::new, NAME);
    }

    private static VaultData load(CompoundTag tag) {
        VaultData data = new VaultData();
        data.readFromNBT(tag);
        return data;
    }

    /**
     * Keys must match those written in m_7176_; a missing key reads back as false, an empty string
     * or zero.
     */
    private void readFromNBT(CompoundTag tag) {
        mjolnirSet = tag.m_128471_("mjolnirSet");
        tesseractSet = tag.m_128471_("tesseractSet");
        casketTaken = tag.m_128471_("casketTaken");
        casketTakenBy = tag.m_128461_("casketTakenBy");
        destroyerBack = tag.m_128454_("destroyerBack");
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("mjolnirSet", mjolnirSet);
        tag.m_128379_("tesseractSet", tesseractSet);
        tag.m_128379_("casketTaken", casketTaken);
        tag.m_128359_("casketTakenBy", casketTakenBy);
        tag.m_128356_("destroyerBack", destroyerBack);
        return tag;
    }
}
