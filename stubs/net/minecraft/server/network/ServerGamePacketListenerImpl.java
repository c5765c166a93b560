// Stand-in for Minecraft 1.20.1 (the host): a player's connection on the server (ServerGamePacketListenerImpl); packets sent are kept in a list, written from the mod's callers.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public ServerPlayer f_9743_;
    private final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();
    private int f_9739_;
    private Component disconnectReason;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) { this.server = server; this.f_9743_ = player; }

    public void m_9829_(Packet<?> packet) { sent.add(packet); }
    public List<Packet<?>> sent() { return sent; }
    public void m_9774_(double x, double y, double z, float yaw, float pitch) { f_9743_.m_7678_(x, y, z, yaw, pitch); }
    public void m_9942_(Component reason) { this.disconnectReason = reason; }
}
