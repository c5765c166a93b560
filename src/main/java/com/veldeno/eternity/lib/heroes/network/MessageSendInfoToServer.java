/*
 * Carries one ServerMessageType and an int from client to server as two ints, with the enum
 * ordinal first. On arrival, the handler resolves the sending player and, for
 * THROW_GRABBED_ENTITY, tells each of that player's AbilityGrabEntity abilities to throw.
 */
package com.veldeno.eternity.lib.heroes.network;

import com.veldeno.eternity.lib.heroes.abilities.AbilityGrabEntity;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.network.IMessage;
import com.veldeno.eternity.network.IMessageHandler;
import com.veldeno.eternity.network.MessageContext;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client → Server message: carries a ServerMessageType and an int payload.
 */
public class MessageSendInfoToServer implements IMessage {

    public ServerMessageType type = ServerMessageType.NONE;
    public int data = 0;

    /**
     * Needed by the dispatcher's decoder, which creates an empty message before fromBytes fills
     * it.
     */
    public MessageSendInfoToServer() { }

    public MessageSendInfoToServer(ServerMessageType type) {
        this(type, 0);
    }

    public MessageSendInfoToServer(ServerMessageType type, int data) {
        this.type = type;
        this.data = data;
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        // Ordinals are the wire format, so reordering ServerMessageType changes meanings, and a
        // value outside 0..1 throws ArrayIndexOutOfBoundsException.
        type = ServerMessageType.values()[buf.readInt()];
        data = buf.readInt();
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(type.ordinal());
        buf.writeInt(data);
    }

    public static class Handler implements IMessageHandler<MessageSendInfoToServer> {
        @Override
        public void onMessage(MessageSendInfoToServer message, MessageContext ctx) {
            ServerPlayer serverPlayer = ctx.getServerPlayer();
            // Without a sending server player there is no ability list to act on, so the message
            // is dropped; NONE also does nothing.
            if (serverPlayer == null) return;

            if (message.type == ServerMessageType.THROW_GRABBED_ENTITY) {
                for (AbilityGrabEntity grab : Ability.getAbilitiesFromClass(
                        Ability.getAbilities(serverPlayer), AbilityGrabEntity.class)) {
                    grab.throwEntity();
                }
            }
        }
    }

    public enum ServerMessageType {
        NONE,
        THROW_GRABBED_ENTITY
    }
}
