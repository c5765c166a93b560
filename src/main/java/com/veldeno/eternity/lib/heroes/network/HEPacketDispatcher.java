/*
 * Creates the eternity:heroes channel and registers its one client-to-server message, so init must
 * run before sendToServer is used.
 */
package com.veldeno.eternity.lib.heroes.network;

import com.veldeno.eternity.network.MessageContext;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Heroes-expansion packet dispatcher.
 * Channel: eternity:heroes  (version 1)
 *
 * Message IDs:
 *   0 = C2S MessageSendInfoToServer
 */
public final class HEPacketDispatcher {

    private static final String VERSION = "1";

    /**
     * Both acceptance tests require the remote side to report exactly "1", so changing VERSION
     * makes peers with the old value incompatible.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("eternity", "heroes"),
        () -> VERSION,
        v -> VERSION.equals(v),
        v -> VERSION.equals(v)
    );

    private HEPacketDispatcher() {}

    /** Registers all heroes-expansion messages. */
    public static void init() {
        // ID 0 pairs with MessageSendInfoToServer. The decoder builds an empty message and fills
        // it with fromBytes, and handling runs on the main thread with the Forge context wrapped
        // in MessageContext.
        CHANNEL.messageBuilder(MessageSendInfoToServer.class, 0, NetworkDirection.PLAY_TO_SERVER)
               .encoder(MessageSendInfoToServer::toBytes)
               .decoder(buf -> { MessageSendInfoToServer m = new MessageSendInfoToServer(); m.fromBytes(buf); return m; })
               .consumerMainThread((m, ctx) -> new MessageSendInfoToServer.Handler()
                       .onMessage(m, new MessageContext(ctx.get())))
               .add();
    }

    /** Sends a message from the client to the server. */
    public static void sendToServer(Object msg) {
        CHANNEL.sendToServer(msg);
    }
}
