// Stand-in for Minecraft 1.20.1 (the host): the server's disconnect of a client and its reason (ClientboundDisconnectPacket),
// written from the host's disconnect.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundDisconnectPacket(Component reason) implements Packet<ClientGamePacketListener> {
}
