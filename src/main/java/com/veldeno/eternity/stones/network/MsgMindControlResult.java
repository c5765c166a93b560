/*
 * Message with no payload: toBytes writes nothing and fromBytes reads nothing, so only the message
 * type travels.
 */
package com.veldeno.eternity.stones.network;

import net.minecraft.network.FriendlyByteBuf;

public class MsgMindControlResult implements StoneMessage {

    public MsgMindControlResult() {}

    @Override
    public void toBytes(FriendlyByteBuf buf) {}

    @Override
    public void fromBytes(FriendlyByteBuf buf) {}
}
