/*
 * Reports a player's dialogue action to the server as a type byte and two ints, which the handler
 * passes with the sending player to the Inbetweener director.
 */
package com.veldeno.eternity.network;

import com.veldeno.eternity.world.InBetweenerDirector;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Client to server: the player's action in an Inbetweener dialogue. */
public class MsgInBetweenerAct implements IMessage {

    /**
     * These are the codes for the action field. Node and answer are sent with every action, so any
     * unused one still carries whatever the constructor was given.
     */
    public static final byte ANSWER = 0;
    public static final byte CONTINUE = 1;
    public static final byte STRIKE = 2;

    public byte action;
    public int node;
    public int answer;

    public MsgInBetweenerAct() {
    }

    public MsgInBetweenerAct(byte action, int node, int answer) {
        this.action = action;
        this.node = node;
        this.answer = answer;
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        action = buf.readByte();
        node = buf.readInt();
        answer = buf.readInt();
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.writeInt(node);
        buf.writeInt(answer);
    }

    public static class Handler implements IMessageHandler<MsgInBetweenerAct> {
        @Override
        public void onMessage(MsgInBetweenerAct message, MessageContext ctx) {
            ServerPlayer player = ctx.getServerPlayer();
            // All three values are passed on unchanged, with no check here that action is one of
            // the three codes.
            InBetweenerDirector.INSTANCE.act(player, message.action, message.node, message.answer);
        }
    }
}
