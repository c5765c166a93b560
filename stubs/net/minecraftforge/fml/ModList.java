// Stand-in for Forge 1.20.1 (FML): a small working replacement written from the mod's callers, not the real one.
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The ids of the loaded mods: Minecraft, Forge and the mods the stand-in provides. */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    private ModList() {
        // Fixed list; Forge's isLoaded checks the mods actually found at load.
        loaded.addAll(Set.of("minecraft", "forge", "eternity", "palladium", "palladiumcore", "ad_astra", "infinity", "curios", "pehkui", "architectury"));
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}
