/*
 * Carries one Inbetweener cinematic cue from server to client as ten bytes, written and read in
 * the order type, value, mask, cue. The shorter constructors chain into the longer ones, and any
 * argument left out is sent as zero.
 */
package com.veldeno.eternity.network;

import net.minecraft.network.FriendlyByteBuf;

/** Server to client: the Inbetweener's cinematics. */
public class MsgInBetweener implements IMessage {

    public static final byte SPEAK = 0;
    public static final byte CLOSE = 1;
    public static final byte SHATTER = 2;
    public static final byte SHATTERED = 3;
    public static final byte BATTLE = 4;
    public static final byte BATTLE_END = 5;
    public static final byte WRATH_SOON = 6;
    public static final byte WRATH = 7;
    public static final byte CAST_OUT = 8;

    public byte type;
    public int value;
    public int mask;
    public byte cue;

    public MsgInBetweener() {
    }

    public MsgInBetweener(byte type, int value) {
        // Chains with mask 0, so a two-argument message sends both mask and cue as zero.
        this(type, value, 0);
    }

    public MsgInBetweener(byte type, int value, int mask) {
        this.type = type;
        this.value = value;
        this.mask = mask;
    }

    /**
     * Only this constructor sets cue; every other path sends it as 0.
     */
    public MsgInBetweener(byte type, int value, int mask, byte cue) {
        this(type, value, mask);
        this.cue = cue;
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        type = buf.readByte();
        value = buf.readInt();
        mask = buf.readInt();
        cue = buf.readByte();
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeByte(type);
        buf.writeInt(value);
        buf.writeInt(mask);
        buf.writeByte(cue);
    }
}
