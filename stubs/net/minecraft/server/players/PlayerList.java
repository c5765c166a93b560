// Stand-in for Minecraft 1.20.1 (the host): the players on the server (PlayerList), written from the mod's callers.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.UsernameCache;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) { this.server = server; }

    // The host adds a player when it logs in and removes it when it leaves.
    public void add(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
        UsernameCache.setUsername(player.m_20148_(), player.m_36316_().getName());
    }
    public void remove(ServerPlayer player) { players.remove(player); }

    /** respawn: the player comes back to life at its respawn point, or else at the overworld's spawn; PlayerRespawnEvent follows */
    public ServerPlayer m_11236_(ServerPlayer player, boolean endConquered) {
        ServerLevel level = server.m_129880_(player.m_8963_());
        BlockPos at = player.m_8961_();
        if (level == null || at == null) {
            level = server.m_129783_();
            at = level.m_220360_();
        }
        player.respawnAt(level, at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, endConquered));
        return player;
    }

    public List<ServerPlayer> m_11314_() { return players; }
    public int m_11309_() { return players.size(); }
    public int m_11312_() { return viewDistance; }
    @Nullable public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }
    @Nullable public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }
    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer p : players) p.m_213846_(message);
    }
    public String[] names() {
        String[] out = new String[players.size()];
        for (int i = 0; i < out.length; i++) out[i] = players.get(i).m_36316_().getName();
        return out;
    }
}
