// Stand-in for Palladium: the powers the client has been sent, by id.
package net.threetag.palladium.power;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class ClientPowerManager {
    private static Map<ResourceLocation, Power> POWERS = new HashMap<>();

    public static Power getPower(ResourceLocation id) {
        return POWERS.get(id);
    }

    /** The powers the server sent, each replacing one of the same id. */
    public static void put(Collection<Power> powers) {
        for (Power power : powers) POWERS.put(power.getId(), power);
    }
}
