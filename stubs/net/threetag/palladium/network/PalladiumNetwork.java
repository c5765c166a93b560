// Stand-in for Palladium: its network channel, carrying the loaded powers, an entity's powers and its abilities'
// state to the clients and the ability keys a player presses to the server.
package net.threetag.palladium.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class PalladiumNetwork {
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("palladium", "main"), () -> "1", "1"::equals, "1"::equals);

    private PalladiumNetwork() {
    }

    public static void init() {
        CHANNEL.messageBuilder(SyncPowersMessage.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncPowersMessage::toBytes).decoder(SyncPowersMessage::new)
                .consumerMainThread((msg, ctx) -> msg.handle()).add();
        CHANNEL.messageBuilder(AbilityKeyPressedMessage.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AbilityKeyPressedMessage::toBytes).decoder(AbilityKeyPressedMessage::new)
                .consumerMainThread((msg, ctx) -> msg.handle(ctx.get().getSender())).add();
        CHANNEL.messageBuilder(AbilityStateMessage.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AbilityStateMessage::toBytes).decoder(AbilityStateMessage::new)
                .consumerMainThread((msg, ctx) -> msg.handle()).add();
        CHANNEL.messageBuilder(SyncPowerListMessage.class, 3, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncPowerListMessage::toBytes).decoder(SyncPowerListMessage::new)
                .consumerMainThread((msg, ctx) -> msg.handle()).add();
    }
}
