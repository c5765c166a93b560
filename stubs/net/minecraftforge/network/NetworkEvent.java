// Stand-in for Forge 1.20.1 (networking): a small working replacement written from the mod's callers, not the real one.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

/** Holder of the context a received message is handled with. */
public class NetworkEvent {
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The sending player for a message to the server; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** Handlers already run on the receiving side's thread queue, so the work runs now. */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            // Forge instead submits the work to the receiving side's main thread and returns that
            // future.
            runnable.run();
            return CompletableFuture.completedFuture(null);
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }

    }
}
