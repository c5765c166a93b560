/*
 * Sends the index of the board square a player picked to the server, where the handler passes it,
 * together with the sending player, to the Grandmaster director.
 */
package com.veldeno.eternity.network;

import com.veldeno.eternity.world.GrandmasterDirector;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Client to server: the player picked a square on the board. */
public class MsgGrandmasterAct implements IMessage {

    public int square;

    public MsgGrandmasterAct() {
    }

    public MsgGrandmasterAct(int square) {
        this.square = square;
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        square = buf.readInt();
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(square);
    }

    public static class Handler implements IMessageHandler<MsgGrandmasterAct> {
        @Override
        public void onMessage(MsgGrandmasterAct message, MessageContext ctx) {
            ServerPlayer player = ctx.getServerPlayer();
            // The square goes on exactly as the client sent it, with no range check in this
            // handler.
            GrandmasterDirector.INSTANCE.pick(player, message.square);
        }
    }
}
