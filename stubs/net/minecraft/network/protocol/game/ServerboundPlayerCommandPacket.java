// Stand-in for Minecraft 1.20.1 (the host): a player's action for the server (ServerboundPlayerCommandPacket); it keeps what it was built with, written from the mod's callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ServerboundPlayerCommandPacket implements Packet<ServerGamePacketListener> {
    /**
     * Keeps the entity itself, not Minecraft's entity id, and has no data value.
     */
    private final Entity entity;
    private final Action action;

    public ServerboundPlayerCommandPacket(Entity entity, Action action) { this.entity = entity; this.action = action; }

    public enum Action { PRESS_SHIFT_KEY, RELEASE_SHIFT_KEY, STOP_SLEEPING, START_SPRINTING, STOP_SPRINTING, START_RIDING_JUMP, STOP_RIDING_JUMP, OPEN_INVENTORY, START_FALL_FLYING }
}
