/*
 * Carries a one-byte event type, ABDUCT through FIGHT (0 to 5), and an int value in a fixed
 * five-byte body. This class gives value no meaning of its own and has no handler.
 */
package com.veldeno.eternity.network;

import net.minecraft.network.FriendlyByteBuf;

public class MsgTribunal implements IMessage {

    public static final byte ABDUCT = 0;
    public static final byte CHAMBER = 1;
    public static final byte SPEAK = 2;
    public static final byte RETURN = 3;
    public static final byte RELEASE = 4;
    public static final byte FIGHT = 5;

    public byte type;
    public int value;

    public MsgTribunal() {
    }

    public MsgTribunal(byte type, int value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        // These reads match toBytes exactly: one byte, then a four-byte int.
        type = buf.readByte();
        value = buf.readInt();
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeByte(type);
        buf.writeInt(value);
    }
}
