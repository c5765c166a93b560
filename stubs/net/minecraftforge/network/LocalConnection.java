// Stand-in for Forge 1.20.1 (networking): a small working replacement written from the mod's callers, not the real one.
package net.minecraftforge.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerPlayer;

/**
 * The in-process link between the client and its integrated server: messages sent either way wait in
 * the receiving side's queue until the host drains it on that side's thread. The host sets the one
 * logged-in player, who is the sender of messages to the server and the receiver of messages to clients.
 */
public final class LocalConnection {
    private static final Queue<Runnable> TO_CLIENT = new ConcurrentLinkedQueue<>();
    private static final Queue<Runnable> TO_SERVER = new ConcurrentLinkedQueue<>();
    private static volatile ServerPlayer player;

    private LocalConnection() {
    }

    public static void setPlayer(ServerPlayer loggedIn) {
        player = loggedIn;
    }

    public static ServerPlayer player() {
        return player;
    }

    public static void enqueue(NetworkDirection direction, Runnable delivery) {
        (direction == NetworkDirection.PLAY_TO_CLIENT ? TO_CLIENT : TO_SERVER).add(delivery);
    }

    /** Runs the messages waiting for the client; returns how many ran. */
    public static int drainClient() {
        return drain(TO_CLIENT);
    }

    /** Runs the messages waiting for the server; returns how many ran. */
    public static int drainServer() {
        return drain(TO_SERVER);
    }

    private static int drain(Queue<Runnable> queue) {
        int n = 0;
        for (Runnable r; (r = queue.poll()) != null; n++) r.run();
        return n;
    }
}
