// Stand-in for Minecraft 1.20.1 (the host): the position of the vehicle a client rides (ClientboundMoveVehiclePacket); it keeps what it was built with, written from the mod's callers.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;
import net.minecraft.network.protocol.Packet;

public class ClientboundMoveVehiclePacket implements Packet<ClientGamePacketListener> {
    /**
     * Keeps the entity itself, not the position Minecraft copies when the packet is built.
     */
    private final Entity vehicle;

    public ClientboundMoveVehiclePacket(Entity vehicle) { this.vehicle = vehicle; }
}
