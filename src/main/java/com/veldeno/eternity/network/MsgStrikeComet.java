/*
 * Reports a melee strike on a comet by entity id, sent as a four-byte int, and the handler passes
 * the id with the sending player to the comet director.
 */
package com.veldeno.eternity.network;

import com.veldeno.eternity.world.CometDirector;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Client to server: a melee strike at a comet entity. */
public class MsgStrikeComet implements IMessage {

    public int entityId;

    public MsgStrikeComet() {
    }

    public MsgStrikeComet(int entityId) {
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

    public static class Handler implements IMessageHandler<MsgStrikeComet> {
        @Override
        public void onMessage(MsgStrikeComet message, MessageContext ctx) {
            ServerPlayer player = ctx.getServerPlayer();
            // The raw id goes on unresolved: this handler does no entity lookup, range check or
            // sight check.
            CometDirector.INSTANCE.melee(player, message.entityId);
        }
    }
}
