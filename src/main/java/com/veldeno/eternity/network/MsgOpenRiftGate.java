/*
 * Both codec methods are empty, so the message type alone is the signal and no payload is written
 * or read.
 */
package com.veldeno.eternity.network;

import net.minecraft.network.FriendlyByteBuf;

/** Opens the rift gate; carries no data. */
public class MsgOpenRiftGate implements IMessage {

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
    }
}
