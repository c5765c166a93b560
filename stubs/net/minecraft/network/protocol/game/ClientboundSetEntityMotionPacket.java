// Stand-in for Minecraft 1.20.1 (the host): an entity's motion for clients (ClientboundSetEntityMotionPacket); it keeps what it was built with, written from the mod's callers.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    /**
     * Keeps the entity itself, not the motion Minecraft copies when the packet is built.
     */
    private final Entity entity;

    public ClientboundSetEntityMotionPacket(Entity entity) { this.entity = entity; }
}
