// Stand-in for Minecraft 1.20.1 (the host): the selected hotbar slot for one client (ClientboundSetCarriedItemPacket); it keeps what it was built with, written from the mod's callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetCarriedItemPacket implements Packet<ClientGamePacketListener> {
    private final int slot;

    public ClientboundSetCarriedItemPacket(int slot) { this.slot = slot; }

    public int getSlot() { return slot; }
}
