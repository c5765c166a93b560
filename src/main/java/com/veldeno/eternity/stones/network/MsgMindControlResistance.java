/*
 * Carries a mind-control resistance exchange: a UUID token, a duration, start and end window
 * values and an escape flag. toBytes and fromBytes handle them in the same fixed order, so a
 * received copy matches the sent one field for field.
 */
package com.veldeno.eternity.stones.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public class MsgMindControlResistance implements StoneMessage {

    public UUID token;
    public int duration;
    public int windowStart;
    public int windowEnd;
    public boolean escape;

    /**
     * Leaves every field at its default so that fromBytes can fill in an empty instance.
     */
    public MsgMindControlResistance() {}

    public MsgMindControlResistance(UUID token, int duration, int windowStart, int windowEnd, boolean escape) {
        this.token = token;
        this.duration = duration;
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
        this.escape = escape;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        StoneMessage.writeUuid(buf, token);
        buf.writeInt(duration);
        buf.writeInt(windowStart);
        buf.writeInt(windowEnd);
        buf.writeBoolean(escape);
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        // Reads must mirror toBytes exactly: UUID, three ints, then the boolean. Reordering either
        // side shifts every later field.
        token = StoneMessage.readUuid(buf);
        duration = buf.readInt();
        windowStart = buf.readInt();
        windowEnd = buf.readInt();
        escape = buf.readBoolean();
    }
}
