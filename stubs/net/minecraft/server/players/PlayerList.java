// Stand-in for Minecraft 1.20.1 (the host): the players on the server (PlayerList), written from the mod's callers.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.UsernameCache;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.NetworkDirection;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Fixed here; the game takes the view distance from the server's settings.
     */
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** placeNewPlayer: a player whose client connected joins, as the game's: its connection, the list, its level at its place, each
     * client's list of players (this one's), "joined the game" told to everyone, then Forge's PlayerLoggedInEvent */
    public void m_11261_(ServerGamePacketListenerImpl connection, ServerPlayer player) {
        player.f_8906_ = connection;
        players.add(player);
        UsernameCache.setUsername(player.m_20148_(), player.m_36316_().getName());
        player.m_284548_().m_7967_(player);
        LocalConnection.enqueue(NetworkDirection.PLAY_TO_CLIENT, () -> Minecraft.m_91087_().m_91403_().addPlayer(new PlayerInfo(player.m_36316_())));
        m_240416_(Component.m_237113_(player.m_5446_().getString() + " joined the game").m_130940_(ChatFormatting.YELLOW), false);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** remove: a player leaving: Forge's PlayerLoggedOutEvent, then it leaves its level, the list and the clients' lists */
    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        // The game saves the player's data on removal; nothing is saved here.
        player.m_142687_(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        LocalConnection.enqueue(NetworkDirection.PLAY_TO_CLIENT, () -> Minecraft.m_91087_().m_91403_().removePlayer(player.m_20148_()));
    }

    /** respawn: the player comes back to life at its respawn point, or else at the overworld's spawn; PlayerRespawnEvent follows */
    public ServerPlayer m_11236_(ServerPlayer player, boolean endConquered) {
        // The game makes a new ServerPlayer and checks that the bed or anchor still stands; here
        // the same player moves to the stored point unchecked.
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
        // The overlay flag is ignored; the game shows such messages above the hotbar.
        for (ServerPlayer p : players) p.m_213846_(message);
    }
    public String[] names() {
        String[] out = new String[players.size()];
        for (int i = 0; i < out.length; i++) out[i] = players.get(i).m_36316_().getName();
        return out;
    }
}
