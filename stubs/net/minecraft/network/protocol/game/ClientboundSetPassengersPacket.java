// Stand-in for Minecraft 1.20.1 (the host): an entity's passengers for clients (ClientboundSetPassengersPacket); it keeps what it was built with, written from the mod's callers.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetPassengersPacket implements Packet<ClientGamePacketListener> {
    /**
     * Keeps the entity itself, not the ids Minecraft copies when the packet is built.
     */
    private final Entity vehicle;

    public ClientboundSetPassengersPacket(Entity vehicle) { this.vehicle = vehicle; }
}
