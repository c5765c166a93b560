// Stand-in for the Infinity mod: the burn a snap leaves on the snapper, shown as the entity tag "burn".
package net.pugmeowla.infinity.forge;

import net.minecraft.server.level.ServerPlayer;

public class BurnManager {
    private static final String TAG = "burn";

    public static void burn(ServerPlayer player) {
        player.m_20049_(TAG);
    }

    private static void heal(ServerPlayer player) {
        player.m_20137_(TAG);
    }
}
