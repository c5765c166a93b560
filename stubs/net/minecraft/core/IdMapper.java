// Stand-in for Minecraft 1.20.1 (the host): numbers for values, both ways (IdMapper), written from the mod's callers.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class IdMapper<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    public synchronized void add(T value) {
        // A repeated value keeps its first id here, while the game's maps it to the next id as
        // well.
        if (ids.containsKey(value)) return;
        ids.put(value, byId.size());
        byId.add(value);
    }
    public synchronized int m_7447_(T value) { Integer i = ids.get(value); return i == null ? -1 : i; }
    public synchronized T m_7942_(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }
}
