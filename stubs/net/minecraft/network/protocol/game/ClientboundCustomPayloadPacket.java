// Stand-in for Minecraft 1.20.1 (the host): a mod channel's message to a client (ClientboundCustomPayloadPacket); it keeps the
// channel's name and the message it carries, written from Forge's SimpleChannel.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds the message object, not the encoded bytes Minecraft's packet holds.
 */
public record ClientboundCustomPayloadPacket(ResourceLocation identifier, Object message) implements Packet<ClientGamePacketListener> {
}
