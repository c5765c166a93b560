// Stand-in for Minecraft 1.20.1 (the host): the server side of the game connection (ServerGamePacketListener), written from the mod's callers.
package net.minecraft.network.protocol.game;

public interface ServerGamePacketListener {
}
