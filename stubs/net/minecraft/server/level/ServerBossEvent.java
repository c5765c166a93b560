// Stand-in for Minecraft 1.20.1 (the host): a server-side boss bar: the players it is shown to and whether it is visible.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    /**
     * Only records players; the game's also sends them the bar, which this never does.
     */
    public void m_6543_(ServerPlayer player) { players.add(player); }

    public void m_6539_(ServerPlayer player) { players.remove(player); }

    public void m_8321_(boolean visible) { this.visible = visible; }

    public Collection<ServerPlayer> m_8324_() { return Collections.unmodifiableCollection(players); }
}
