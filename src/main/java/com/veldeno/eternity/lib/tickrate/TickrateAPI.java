/*
 * A static facade over TickrateChanger. Server changes go straight to its stored tick length.
 * Client changes go out as TickrateMessage packets when a server is running, and otherwise run on
 * the local client through DistExecutor.
 */
package com.veldeno.eternity.lib.tickrate;

import com.veldeno.eternity.lib.tickrate.client.TickrateClient;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Changes the tickrate of the server, of the clients, or of both. */
public final class TickrateAPI {

    private TickrateAPI() {
    }

    /** Sets the server's rate and every client's. */
    public static void changeTickrate(float ticksPerSecond, boolean log) {
        // Server first, then clients; each path clamps the rate on its own.
        changeServerTickrate(ticksPerSecond, log);
        changeClientTickrate(ticksPerSecond, log);
    }

    public static void changeServerTickrate(float ticksPerSecond) {
        // Without a flag, logging follows the global SHOW_MESSAGES setting.
        changeServerTickrate(ticksPerSecond, TickrateChanger.SHOW_MESSAGES);
    }

    public static void changeServerTickrate(float ticksPerSecond, boolean log) {
        TickrateChanger.updateServerTickrate(ticksPerSecond, log);
    }

    /** Sets every connected client's rate; without a running server, this client's. */
    public static void changeClientTickrate(float ticksPerSecond, boolean log) {
        // A running server broadcasts to all players instead of changing this client directly.
        if (ServerLifecycleHooks.getCurrentServer() != null) {
            // Clamped before sending: 200 arrives as 100, and 0.1 arrives as 0.5.
            TickrateChanger.CHANNEL.send(PacketDistributor.ALL.noArg(), new TickrateMessage(TickrateChanger.clamp(ticksPerSecond)));
        } else {
            changeClientTickrate(null, ticksPerSecond, log);
        }
    }

    public static void changeClientTickrate(@Nullable Player player, float ticksPerSecond) {
        changeClientTickrate(player, ticksPerSecond, TickrateChanger.SHOW_MESSAGES);
    }

    /**
     * Sets one client's rate: a server player's is sent to its client; a client-side player (or
     * null, meaning this game's own player) is changed here.
     */
    public static void changeClientTickrate(@Nullable Player player, float ticksPerSecond, boolean log) {
        if (player instanceof ServerPlayer serverPlayer) {
            TickrateChanger.CHANNEL.send(PacketDistributor.PLAYER.with(() -> serverPlayer), new TickrateMessage(TickrateChanger.clamp(ticksPerSecond)));
        } else {
            // The nested lambda keeps TickrateClient from loading on a dedicated server, where
            // this call does nothing.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TickrateClient.changeLocalTickrate(player, ticksPerSecond, log));
        }
    }
}
