// Stand-in for the Infinity mod: each player's on/off settings by name (what its toggle abilities switch; none
// run in the stand-in, so every setting reads off).
package net.pugmeowla.infinity.power;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.world.entity.player.Player;

public class Settings {
    private static final Map<UUID, Set<String>> ON = new HashMap<>();

    public static boolean isOn(Player player, String setting) {
        Set<String> on = ON.get(player.m_20148_());
        return on != null && on.contains(setting);
    }
}
