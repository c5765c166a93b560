// Stand-in for Forge 1.20.1 (capabilities): a small working replacement written from the mod's callers, not the real one.
package net.minecraftforge.common.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Gives the one Capability for each type name. */
public enum CapabilityManager {
    INSTANCE;

    private final Map<String, Capability<?>> providers = new ConcurrentHashMap<>();

    public static <T> Capability<T> get(CapabilityToken<T> type) {
        return INSTANCE.get(type.getType());
    }

    @SuppressWarnings("unchecked")
    <T> Capability<T> get(String realName) {
        return (Capability<T>) providers.computeIfAbsent(realName.intern(), Capability::new);
    }
}
