/*
 * Reports a melee strike on a tribunal entity by id, sent as a four-byte int, and the handler
 * forwards the id with the sending player to the tribunal director.
 */
package com.veldeno.eternity.network;

import com.veldeno.eternity.world.TribunalDirector;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Client to server: a melee strike at a tribunal entity. */
public class MsgStrikeTribunal implements IMessage {

    public int entityId;

    public MsgStrikeTribunal() {
    }

    public MsgStrikeTribunal(int entityId) {
        this.entityId = entityId;
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        entityId = buf.readInt();
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(entityId);
    }

    public static class Handler implements IMessageHandler<MsgStrikeTribunal> {
        @Override
        public void onMessage(MsgStrikeTribunal message, MessageContext ctx) {
            ServerPlayer player = ctx.getServerPlayer();
            // The id is passed on as the client sent it; this handler does no entity lookup, reach
            // check or line-of-sight check.
            TribunalDirector.INSTANCE.melee(player, message.entityId);
        }
    }
}
