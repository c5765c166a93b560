/*
 * Sends the id of the entity a player wants to possess as a variable-length int, so small ids take
 * fewer bytes. The handler looks the id up in the sender's level before calling Souls.possess.
 */
package com.veldeno.eternity.network;

import com.veldeno.eternity.soul.Souls;

import net.minecraft.network.FriendlyByteBuf;

/** Client to server: possess the entity with the given id. */
public class MsgPossess implements IMessage {

    public int entity;

    public MsgPossess() {
    }

    public MsgPossess(int entity) {
        this.entity = entity;
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        entity = buf.m_130242_();
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(entity);
    }

    public static class Handler implements IMessageHandler<MsgPossess> {
        @Override
        public void onMessage(MsgPossess message, MessageContext ctx) {
            // The lookup gives null when no entity with that id is in the player's level, and that
            // result is passed on as is.
            Souls.possess(ctx.getServerPlayer(),
                    ctx.getServerPlayer().m_9236_().m_6815_(message.entity));
        }
    }
}
