/*
 * Describes one controlled entity's state in one of two forms. `held` marks it enabled and sets
 * the owner, the stance and an optional held position. `freed` leaves it disabled and records a
 * reason code. The wire format branches on `enabled`, so a freed message carries only the entity
 * and its reason.
 */
package com.veldeno.eternity.stones.network;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/** One controlled aura: held by an owner, or freed for a given reason. */
public class MsgMindControlAura implements StoneMessage {

    /**
     * Reasons for a freed entity. Like `stance`, they travel as one byte, so only values from -128
     * to 127 come back unchanged.
     */
    public static final int RELEASED = 0;
    public static final int DRAINED = 1;
    public static final int BROKEN = 2;
    public static final int EXPIRED = 3;
    public static final int DIED = 4;

    public UUID entity;
    public boolean enabled;
    public UUID owner = new UUID(0, 0);
    public int stance;
    /** Held position, or null if none. */
    @Nullable
    public Vec3 hold;
    public int reason;

    public static MsgMindControlAura held(UUID entity, UUID owner, int stance, @Nullable Vec3 hold) {
        MsgMindControlAura message = new MsgMindControlAura();
        message.entity = entity;
        message.enabled = true;
        message.owner = owner;
        message.stance = stance;
        message.hold = hold;
        return message;
    }

    public static MsgMindControlAura freed(UUID entity, int reason) {
        MsgMindControlAura message = new MsgMindControlAura();
        message.entity = entity;
        message.reason = reason;
        return message;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        StoneMessage.writeUuid(buf, entity);
        buf.writeBoolean(enabled);
        // Owner, stance and position are written only for held entities, and `fromBytes` branches
        // on the same flag.
        if (enabled) {
            StoneMessage.writeUuid(buf, owner);
            buf.writeByte(stance);
            // A presence flag goes ahead of the three coordinates, so a null position costs one
            // boolean. For example, a held message with no position is 16 + 1 + 16 + 1 + 1 = 35
            // bytes.
            buf.writeBoolean(hold != null);
            if (hold != null) {
                buf.writeDouble(hold.f_82479_);
                buf.writeDouble(hold.f_82480_);
                buf.writeDouble(hold.f_82481_);
            }
        } else buf.writeByte(reason);
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        entity = StoneMessage.readUuid(buf);
        enabled = buf.readBoolean();
        if (enabled) {
            owner = StoneMessage.readUuid(buf);
            stance = buf.readByte();
            hold = buf.readBoolean() ? new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()) : null;
        } else reason = buf.readByte();
    }
}
