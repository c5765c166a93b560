/*
 * Message carrying one sound value, sent as a single byte.
 */
package com.veldeno.eternity.stones.network;

import net.minecraft.network.FriendlyByteBuf;

public class MsgSnapEffect implements StoneMessage {

    public int sound;

    public MsgSnapEffect() {}

    public MsgSnapEffect(int sound) {
        this.sound = sound;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        // Only the low 8 bits are written and readByte sign-extends them, so only values from -128
        // to 127 come back unchanged; for example, 200 reads back as -56.
        buf.writeByte(sound);
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        sound = buf.readByte();
    }
}
