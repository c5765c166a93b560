/*
 * Sends a node number and an answer number to the server as two ints, eight bytes in all. The
 * handler hands them, together with the sending player, to TribunalDirector.INSTANCE.answer.
 */
package com.veldeno.eternity.network;

import com.veldeno.eternity.world.TribunalDirector;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public class MsgTribunalAnswer implements IMessage {

    public int node;
    public int answer;

    public MsgTribunalAnswer() {
    }

    public MsgTribunalAnswer(int node, int answer) {
        this.node = node;
        this.answer = answer;
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        node = buf.readInt();
        answer = buf.readInt();
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(node);
        buf.writeInt(answer);
    }

    public static class Handler implements IMessageHandler<MsgTribunalAnswer> {

        @Override
        public void onMessage(MsgTribunalAnswer message, MessageContext ctx) {
            ServerPlayer player = ctx.getServerPlayer();
            // Both ints are passed on exactly as they were read from the buffer.
            TribunalDirector.INSTANCE.answer(player, message.node, message.answer);
        }
    }
}
