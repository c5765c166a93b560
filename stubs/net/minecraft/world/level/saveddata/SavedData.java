// Stand-in for Minecraft 1.20.1 (the host): data a level keeps by name (SavedData), written from the mod's callers.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    public abstract CompoundTag m_7176_(CompoundTag tag);

    /** setDirty: the stand-in writes no saved data, so there is nothing to mark */
    public void m_77762_() { }
}
