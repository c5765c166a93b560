// Stand-in for Minecraft 1.20.1 (the host): the client side of the game connection (ClientGamePacketListener), written from the mod's callers.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
