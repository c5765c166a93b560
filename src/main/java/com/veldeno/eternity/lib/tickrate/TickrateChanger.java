/*
 * Keeps the tick-rate settings as mutable statics and wires a versioned SimpleChannel with two
 * messages. Id 0 pushes a rate to clients, and id 1 lets a client ask the server for one. init
 * must run before any send, because it registers those messages, the command listener and the
 * client hooks. An allowed request flows back through TickrateAPI.changeTickrate, which updates
 * the server value and broadcasts the clamped rate.
 */
package com.veldeno.eternity.lib.tickrate;

import com.veldeno.eternity.lib.tickrate.client.TickrateClient;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The tick rate changer: its state, its channel and its command. The client's rate drives the
 * client timer (and, with {@link #CHANGE_SOUND}, the pitch of sounds); the server's rate is kept
 * in {@link #MILLISECONDS_PER_TICK}.
 */
public final class TickrateChanger {

    public static final Logger LOGGER = LogManager.getLogger("Tickrate Changer");

    public static final float DEFAULT_TICKRATE = 20F;
    public static final float MIN_TICKRATE = 0.5F;
    public static final float MAX_TICKRATE = 100F;

    /** The client's rate. */
    public static float TICKS_PER_SECOND = DEFAULT_TICKRATE;
    /** The server's tick length, in milliseconds. */
    public static long MILLISECONDS_PER_TICK = 50L;
    /** Sound pitch factor: the client's rate over 20. */
    public static float GAME_SPEED = 1F;

    public static boolean CHANGE_SOUND = true;
    /**
     * The default log flag for the overloads that take none.
     */
    public static boolean SHOW_MESSAGES = true;
    public static boolean KEYS_AVAILABLE = true;

    /**
     * Both sides must report this same string; the channel refuses a peer with a different value.
     */
    private static final String VERSION = "1";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("eternity", "tickrate"),
            () -> VERSION,
            VERSION::equals,
            VERSION::equals);

    private TickrateChanger() {
    }

    /** Registers the channel, the command and, on a client, the keys and client listeners. */
    public static void init(IEventBus modBus) {
        CHANNEL.messageBuilder(TickrateMessage.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TickrateMessage::toBytes)
                .decoder(buf -> {
                    TickrateMessage msg = new TickrateMessage();
                    msg.fromBytes(buf);
                    return msg;
                })
                .consumerMainThread((msg, ctx) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TickrateClient.onMessage(msg)))
                .add();
        CHANNEL.messageBuilder(TickrateMessage.Request.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TickrateMessage::toBytes)
                .decoder(buf -> {
                    TickrateMessage.Request msg = new TickrateMessage.Request();
                    msg.fromBytes(buf);
                    return msg;
                })
                .consumerMainThread((msg, ctx) -> {
                    // A missing sender fails the check, so the request is ignored.
                    ServerPlayer sender = ctx.get().getSender();
                    // Only operators may change the game's speed.
                    if (sender != null && sender.m_20310_(2)) {
                        // Applies to the server and to all clients, not only the sender.
                        TickrateAPI.changeTickrate(msg.getTickrate(), SHOW_MESSAGES);
                    }
                })
                .add();

        // Registered on the game bus, not on the mod bus passed in.
        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> new TickrateCommand().register(event.getDispatcher()));

        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TickrateClient.init(modBus));
    }

    public static float clamp(float ticksPerSecond) {
        // Limits the rate to between 0.5 and 100: 0.2 becomes 0.5, 250 becomes 100, and 20 is
        // unchanged.
        return Math.max(MIN_TICKRATE, Math.min(MAX_TICKRATE, ticksPerSecond));
    }

    /** The server's rate, in ticks per second. */
    public static float getServerTickrate() {
        // The inverse of the stored tick length: 50 ms gives 20. Truncation makes it inexact;
        // setting 30 stores 33 ms, which reads back as about 30.3.
        return 1000F / MILLISECONDS_PER_TICK;
    }

    /** The rate this client runs at. */
    public static float getClientsTickrate() {
        return TICKS_PER_SECOND;
    }

    /**
     * Keeps the server's new tick length. Nothing in the game reads it yet: the server's tick
     * loop needs a mixin to run at it.
     */
    public static void updateServerTickrate(float ticksPerSecond, boolean log) {
        // Clamping first keeps the divisor below positive.
        ticksPerSecond = clamp(ticksPerSecond);
        if (log) {
            LOGGER.info("Updating server tickrate to " + ticksPerSecond);
        }
        // Stored as whole milliseconds: 20 gives 50, 100 gives 10, and 0.5 gives 2000.
        MILLISECONDS_PER_TICK = (long) (1000F / ticksPerSecond);
    }

    /** Asks the server for a new rate (the tickrate keys). */
    public static void sendToServer(float ticksPerSecond) {
        // Nothing changes locally here; any change arrives as the server's broadcast
        // TickrateMessage.
        CHANNEL.sendToServer(new TickrateMessage.Request(ticksPerSecond));
    }
}
