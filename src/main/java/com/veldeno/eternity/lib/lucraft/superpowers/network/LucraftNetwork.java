package com.veldeno.eternity.lib.lucraft.superpowers.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The network channel for lucraft's abilities. Two packets:
 * <ul>
 *   <li>{@link MessageSyncAbilityContainer} - server to client: an entity's ability container, synced.</li>
 *   <li>{@link MessageAddPower} - server to client: one dynamically built palladium power.</li>
 * </ul> The packets are registered via {@link #init()}.
 */
public final class LucraftNetwork {

    /**
     * Both sides send this and check it. A peer whose channel reports any other string is refused,
     * so change it whenever a packet's layout or id changes.
     */
    private static final String VERSION = "1";

    /** The channel all lucraft packets are sent through. Mostly just use {@link #sendTo} and {@link #sendToServer}. */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("eternity", "abilities"),
            () -> VERSION,
            version -> VERSION.equals(version),
            version -> VERSION.equals(version)
    );

    private LucraftNetwork() {}

    /**
     * Registers the packets. Should be called once.
     * Both packets travel server to client; they are handled on the client only.
     */
    public static void init() {
        // Ids 0 and 1 are the wire discriminators and must match on both sides. The decoder fills
        // a blank message because the message reads itself field by field. Handlers run on the
        // main thread, and only when on the client, so the client-only handler code is never run
        // on a dedicated server.
        CHANNEL.messageBuilder(MessageSyncAbilityContainer.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MessageSyncAbilityContainer::toBytes)
                .decoder(buf -> {
                    MessageSyncAbilityContainer msg = new MessageSyncAbilityContainer();
                    msg.fromBytes(buf);
                    return msg;
                })
                .consumerMainThread((msg, ctx) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> msg::handleClient))
                .add();
        // Same wiring as id 0. A further packet needs the next free id.
        CHANNEL.messageBuilder(MessageAddPower.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MessageAddPower::toBytes)
                .decoder(buf -> {
                    MessageAddPower msg = new MessageAddPower();
                    msg.fromBytes(buf);
                    return msg;
                })
                .consumerMainThread((msg, ctx) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> msg::handleClient))
                .add();
    }

    /**
     * Sends {@code message} to one player.
     */
    public static void sendTo(Object message, ServerPlayer player) {
        // The packet goes to this one player only.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /**
     * Sends {@code message} to the server.
     */
    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }

}
