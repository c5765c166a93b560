// Stand-in for Minecraft 1.20.1 (the host): a player's connection on the server (ServerGamePacketListenerImpl); packets sent are kept in a list, written from the mod's callers.
// A disconnect tells the player's client why (the connection keeps it as it keeps what else it is sent), and Dev's client leaves
// the game (its integrated server stops with it); a connection gone takes its player off the server. The player holds the
// hotbar slot its client selects.
// The player moves where its client's moves put it, unless the server has put it elsewhere since, which the client is sent first.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundDisconnectPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.NetworkDirection;

public class ServerGamePacketListenerImpl {
    public ServerPlayer f_9743_;
    private final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();
    private int f_9739_;
    /** Where its client's player is known to be: the last move taken or place sent. */
    private Vec3 known;
    private Level knownLevel;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) { this.server = server; this.f_9743_ = player; }

    /**
     * Nothing goes over a connection; packets only collect here for sent() to read.
     */
    public void m_9829_(Packet<?> packet) { sent.add(packet); }
    public List<Packet<?>> sent() { return sent; }
    /**
     * The game also sends the client a position packet and waits for its confirmation; this only
     * moves the player.
     */
    public void m_9774_(double x, double y, double z, float yaw, float pitch) { f_9743_.m_7678_(x, y, z, yaw, pitch); }
    /** Host: whether the server put its player elsewhere since (a teleport, a change of level or place), which the client must be sent. */
    public boolean placeChanged() { return knownLevel != f_9743_.m_9236_() || !f_9743_.m_20182_().equals(known); }

    /** Host: the client has been sent its player's place (the game's teleport); its moves go on from there. */
    public void placeSent() {
        known = f_9743_.m_20182_();
        knownLevel = f_9743_.m_9236_();
    }

    /** handleMovePlayer: the player moves where its client put it, which measures its fall; a move made before a place the
     * server gave it reached the client is stale and ignored. */
    public void handleMovePlayer(double x, double y, double z, boolean onGround) {
        // The game's checks for moving too fast or moving wrongly are not made here.
        if (placeChanged()) return;
        double dy = y - f_9743_.m_20186_();
        f_9743_.m_6478_(MoverType.PLAYER, new Vec3(x - f_9743_.m_20185_(), dy, z - f_9743_.m_20189_()));
        if (knownLevel != f_9743_.m_9236_()) return;
        f_9743_.m_6034_(x, y, z);
        f_9743_.m_6853_(onGround);
        placeSent();
        f_9743_.doCheckFallDamage(dy, onGround);
    }

    /** handleSetCarriedItem: the player holds the hotbar slot its client selected */
    public void handleSetCarriedItem(int slot) { f_9743_.m_150109_().f_35977_ = slot; }

    /** disconnect: the player's client is told why and leaves (Dev's: this client stops), and the server hears it gone */
    public void m_9942_(Component reason) {
        m_9829_(new ClientboundDisconnectPacket(reason));
        if (f_9743_ == LocalConnection.player()) LocalConnection.enqueue(NetworkDirection.PLAY_TO_CLIENT, () -> {
            System.out.println("[host] disconnected: " + reason.getString());
            Minecraft.m_91087_().m_91395_();
        });
        m_7026_(reason);
    }

    /** onDisconnect: the connection is gone, so the player leaves the server ("left the game" told to the others) */
    public void m_7026_(Component reason) {
        f_9743_.m_9230_();
        server.m_6846_().m_11286_(f_9743_);
        server.m_6846_().m_240416_(Component.m_237113_(f_9743_.m_5446_().getString() + " left the game").m_130940_(ChatFormatting.YELLOW), false);
    }
}
