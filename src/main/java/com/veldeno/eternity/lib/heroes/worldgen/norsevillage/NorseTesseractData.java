/*
 * Persists one optional block position as saved data on the server's overworld, so a call from any
 * dimension reaches the same record. get always goes to the overworld's data storage and either
 * loads an instance from NBT, reading the Pos key, or creates an empty one. addToWorld stores a
 * position and marks the data dirty so the save method writes it. Reads and writes synchronize on
 * one static lock.
 */
package com.veldeno.eternity.lib.heroes.worldgen.norsevillage;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class NorseTesseractData extends SavedData {

    private static final String NAME = "eternity_norse_tesseract";
    private static final Object LOCK = new Object();

    @Nullable
    private BlockPos position;

    public static NorseTesseractData get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        synchronized (LOCK) {
            return overworld.m_8895_().m_164861_(
                    NorseTesseractData::load,
                    NorseTesseractData::new,
                    NAME
            );
        }
    }

    private static NorseTesseractData load(CompoundTag tag) {
        NorseTesseractData data = new NorseTesseractData();
        if (tag.m_128441_("Pos")) {
            data.position = NbtUtils.m_129239_(tag.m_128469_("Pos"));
        }
        return data;
    }

    @Nullable
    public BlockPos getPosition() {
        synchronized (LOCK) {
            return this.position;
        }
    }

    public void addToWorld(BlockPos pos) {
        synchronized (LOCK) {
            // An immutable position is kept so later changes to a mutable position from the caller
            // cannot alter it, and setting dirty makes the storage write it on its next save.
            this.position = pos.m_7949_();
            this.m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // With no position nothing is written, so a later load leaves position null.
        if (this.position != null) {
            tag.m_128365_("Pos", NbtUtils.m_129224_(this.position));
        }
        return tag;
    }
}
