/*
 * Sends the omen level and its delay from server to client in five bytes: one for level and four
 * for delay.
 */
package com.veldeno.eternity.network;

import net.minecraft.network.FriendlyByteBuf;

/** Server to client: the current omen level and its delay. */
public class MsgOmen implements IMessage {

    public int level;
    public int delay;

    public MsgOmen() {
    }

    public MsgOmen(int level, int delay) {
        this.level = level;
        this.delay = delay;
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        // Level travels as one signed byte, so it arrives unchanged only within -128 to 127.
        level = buf.readByte();
        delay = buf.readInt();
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeByte(level);
        buf.writeInt(delay);
    }
}
