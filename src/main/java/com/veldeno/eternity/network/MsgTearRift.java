/*
 * Carries a chosen dimension and a point to the server, where the handler passes them to
 * CosmicPowers.riftGate for the sending player; the message itself checks nothing.
 */
package com.veldeno.eternity.network;

import com.veldeno.eternity.world.CosmicPowers;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Client to server: the rift gate's destination, picked on the gate screen. */
public class MsgTearRift implements IMessage {

    /**
     * Travels as a resource location and becomes a dimension key only in the handler.
     */
    public ResourceLocation dimension;
    public double x;
    public double y;
    public double z;

    public MsgTearRift() {
    }

    public MsgTearRift(ResourceLocation dimension, double x, double y, double z) {
        this.dimension = dimension;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        // Same order as toBytes: the location first, then x, y and z.
        dimension = buf.m_130281_();
        x = buf.readDouble();
        y = buf.readDouble();
        z = buf.readDouble();
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130085_(dimension);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
    }

    public static class Handler implements IMessageHandler<MsgTearRift> {
        @Override
        public void onMessage(MsgTearRift message, MessageContext ctx) {
            // The rift is always torn for the player who sent the message; the message has no
            // field that names any other player.
            ServerPlayer player = ctx.getServerPlayer();
            // The ability check, the cooldown and the refusals are riftGate's own.
            CosmicPowers.INSTANCE.riftGate(player, ResourceKey.m_135785_(Registries.f_256858_, message.dimension),
                    message.x, message.y, message.z);
        }
    }
}
