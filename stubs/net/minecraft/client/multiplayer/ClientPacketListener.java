// Stand-in for Minecraft 1.20.1's ClientPacketListener: the client's connection, keeping the online players' info and sending packets.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private final Consumer<Packet<?>> sender;
    private final Set<ResourceKey<Level>> levels = new LinkedHashSet<>();

    public ClientPacketListener(Consumer<Packet<?>> sender) {
        this.sender = sender;
    }

    /** Host: a player joined the list. */
    public void addPlayer(PlayerInfo info) {
        playerInfoMap.put(info.m_105312_().getId(), info);
    }

    /** Host: a player left the list. */
    public void removePlayer(UUID id) {
        playerInfoMap.remove(id);
    }

    /** getPlayerInfo(UUID) */
    public PlayerInfo m_104949_(UUID id) {
        return playerInfoMap.get(id);
    }

    /** getPlayerInfo(String) */
    public PlayerInfo m_104938_(String name) {
        for (PlayerInfo info : playerInfoMap.values()) {
            if (info.m_105312_().getName().equals(name)) return info;
        }
        return null;
    }

    /** Host: the levels of the server. */
    public void setLevels(Set<ResourceKey<Level>> levels) {
        this.levels.clear();
        this.levels.addAll(levels);
    }

    /** levels */
    public Set<ResourceKey<Level>> m_105151_() {
        return levels;
    }

    /** send */
    public void m_104955_(Packet<?> packet) {
        // The packet goes to the consumer given at construction, unlike Minecraft, where send
        // writes it to the network connection.
        sender.accept(packet);
    }
}
