/*
 * Sends a player's story action to the server as a type byte and two ints, and the handler
 * forwards them unchanged, together with the sending player, to the story director.
 */
package com.veldeno.eternity.network;

import com.veldeno.eternity.story.StoryDirector;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Client to server: a player's action in the story. */
public class MsgStoryAct implements IMessage {

    /**
     * These are the codes for the type field. id and value are sent the same way for every code,
     * and this class gives them no fixed meaning.
     */
    public static final byte ANSWER = 0;
    public static final byte SCENE_DONE = 1;
    public static final byte LIFT = 2;
    public static final byte REACH = 3;
    public static final byte SKIP = 4;
    public static final byte STRUGGLE = 5;

    public byte type;
    public int id;
    public int value;

    public MsgStoryAct() {
    }

    public MsgStoryAct(byte type, int id, int value) {
        this.type = type;
        this.id = id;
        this.value = value;
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        type = buf.readByte();
        id = buf.readInt();
        value = buf.readInt();
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeByte(type);
        buf.writeInt(id);
        buf.writeInt(value);
    }

    public static class Handler implements IMessageHandler<MsgStoryAct> {
        @Override
        public void onMessage(MsgStoryAct message, MessageContext ctx) {
            ServerPlayer player = ctx.getServerPlayer();
            // There is no check here that type is a known code, so an unknown code still reaches
            // the director.
            StoryDirector.INSTANCE.act(player, message.type, message.id, message.value);
        }
    }
}
