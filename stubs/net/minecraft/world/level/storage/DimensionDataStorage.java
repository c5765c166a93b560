// Stand-in for Minecraft 1.20.1 (the host): a level's saved data by name (DimensionDataStorage), kept in memory for the run
// (nothing is written, so there is none to load), written from the mod's callers.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T data = m_164858_(load, name);
        if (data == null) {
            data = create.get();
            cache.put(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    @Nullable public synchronized <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        // The load function is ignored, so only data that create made during this run is ever
        // found; Minecraft instead reads the named file from the world's data folder when nothing
        // is cached.
        return (T) cache.get(name);
    }
}
