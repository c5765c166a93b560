// Stand-in for Forge 1.20.1 (networking): a small working replacement written from the mod's callers, not the real one.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * A channel of messages by id. Sending encodes the message into a real FriendlyByteBuf, decodes a fresh
 * copy from it and queues its handler on the receiving side (see LocalConnection); a message to another
 * player's client is kept by that player's connection.
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Class<?>, Registration<?>> byType = new HashMap<>();
    private final Map<Integer, Registration<?>> byId = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    private record Registration<M>(int id, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                                   Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    public <M> void sendToServer(M message) {
        deliver(NetworkDirection.PLAY_TO_SERVER, LocalConnection.player(), message);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        ServerPlayer player = LocalConnection.player();
        NetworkDirection direction = target.getDirection();
        if (direction == NetworkDirection.PLAY_TO_SERVER) {
            deliver(direction, player, message);
            return;
        }
        if (player != null && target.reaches(player)) deliver(direction, null, message);
        // Another player's client is sent it over that player's connection, which keeps it.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null)
            for (ServerPlayer other : server.m_6846_().m_11314_())
                if (other != player && target.reaches(other)) other.f_8906_.m_9829_(new ClientboundCustomPayloadPacket(name, message));
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(NetworkDirection direction, ServerPlayer sender, M message) {
        Registration<M> reg = (Registration<M>) byType.get(message.getClass());
        if (reg == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        // Throws when sent in the wrong direction, unlike Forge, which does not check on sending.
        if (reg.direction != direction) throw new IllegalStateException("Message " + message.getClass().getName() + " is registered for " + reg.direction + ", not " + direction);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        reg.encoder.accept(message, buf);
        LocalConnection.enqueue(direction, () -> {
            M received = reg.decoder.apply(buf);
            NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
            reg.consumer.accept(received, () -> context);
        });
    }

    public static class MessageBuilder<MSG> {
        private final SimpleChannel channel;
        private final Class<MSG> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<MSG, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, MSG> decoder;
        private BiConsumer<MSG, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<MSG> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<MSG> encoder(BiConsumer<MSG, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<MSG> decoder(Function<FriendlyByteBuf, MSG> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs on the receiving side's thread; the packet counts as handled afterwards. */
        public MessageBuilder<MSG> consumerMainThread(BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (msg, ctx) -> {
                handler.accept(msg, ctx);
                ctx.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            if (encoder == null || decoder == null || consumer == null)
                throw new IllegalStateException("Message " + type.getName() + " needs an encoder, a decoder and a consumer");
            Registration<MSG> reg = new Registration<>(id, direction, encoder, decoder, consumer);
            if (channel.byId.putIfAbsent(id, reg) != null) throw new IllegalStateException("Duplicate message id " + id + " on " + channel.name);
            channel.byType.put(type, reg);
        }
    }
}
