// Stand-in for Minecraft 1.20.1 (the host): an entity's position for clients (ClientboundTeleportEntityPacket); it keeps what it was built with, written from the mod's callers.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;
import net.minecraft.network.protocol.Packet;

public class ClientboundTeleportEntityPacket implements Packet<ClientGamePacketListener> {
    /**
     * Keeps the entity itself, not the id, position and rotation Minecraft copies.
     */
    private final Entity entity;

    public ClientboundTeleportEntityPacket(Entity entity) { this.entity = entity; }
}
