// Stand-in for PalladiumCore on Forge: remembers each mod's event bus so that the mod's DeferredRegisters
// can listen for the registry events there.
package net.threetag.palladiumcore.forge;

import java.util.HashMap;
import java.util.Map;
import net.minecraftforge.eventbus.api.IEventBus;

public class PalladiumCoreForge {
    private static final Map<String, IEventBus> MOD_EVENT_BUSES = new HashMap<>();

    public static void registerModEventBus(String modId, IEventBus bus) {
        MOD_EVENT_BUSES.put(modId, bus);
    }

    public static IEventBus getModEventBus(String modId) {
        return MOD_EVENT_BUSES.get(modId);
    }
}
