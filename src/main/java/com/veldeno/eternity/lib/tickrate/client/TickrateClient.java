/*
 * Client half of a tickrate changer. It registers seven unbound key mappings and listens for
 * login, logout, chat and key events; init must run with the mod bus before key registration
 * happens. Key presses pick a fixed tickrate and send it to the server, throttled by the shared
 * lastKeyInputTime. Received messages, login and logout all end in updateClientTickrate, which
 * writes the shared TickrateChanger statics and the client timer's milliseconds per tick.
 */
package com.veldeno.eternity.lib.tickrate.client;

import com.veldeno.eternity.lib.tickrate.TickrateAPI;
import com.veldeno.eternity.lib.tickrate.TickrateChanger;
import com.veldeno.eternity.lib.tickrate.TickrateCommand;
import com.veldeno.eternity.lib.tickrate.TickrateMessage;
import com.veldeno.eternity.mixin.tickrate.MinecraftAccessor;
import com.veldeno.eternity.mixin.tickrate.TimerAccessor;
import com.mojang.blaze3d.platform.InputConstants;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;

@OnlyIn(Dist.CLIENT)
public final class TickrateClient {

    /**
     * One mapping per preset rate, each with translation key "tickratechanger.keybinding.<rate>",
     * no default key and the misc category; onKey checks them in this ascending order.
     */
    public static final KeyMapping KEY_5 = key(5);
    public static final KeyMapping KEY_10 = key(10);
    public static final KeyMapping KEY_15 = key(15);
    public static final KeyMapping KEY_20 = key(20);
    public static final KeyMapping KEY_40 = key(40);
    public static final KeyMapping KEY_60 = key(60);
    public static final KeyMapping KEY_100 = key(100);

    /**
     * Time in milliseconds, as read from Util.m_137550_(), of the last key press that was sent to
     * the server; onKey reads and writes it for throttling.
     */
    private static long lastKeyInputTime = 0;

    private TickrateClient() {
    }

    private static KeyMapping key(int tickrate) {
        return new KeyMapping(
                "tickratechanger.keybinding." + tickrate,
                InputConstants.f_84822_.m_84873_(),   // Undefined
                "key.categories.misc"
        );
    }

    /**
     * Key mappings go on the mod bus, because RegisterKeyMappingsEvent is fired there; the
     * gameplay listeners go on the global Forge bus.
     */
    public static void init(final IEventBus modBus) {
        modBus.addListener(TickrateClient::onRegisterKeys);

        MinecraftForge.EVENT_BUS.addListener(TickrateClient::onLoggingIn);
        MinecraftForge.EVENT_BUS.addListener(TickrateClient::onLoggingOut);
        MinecraftForge.EVENT_BUS.addListener(TickrateClient::onChat);
        MinecraftForge.EVENT_BUS.addListener(TickrateClient::onKey);
    }

    /**
     * The rate is clamped before any use, so the log line, the statics and the timer all see the
     * same value. GAME_SPEED is changed only when CHANGE_SOUND is set: 40 gives 40/20 = 2.0 and 20
     * gives 1.0. The timer gets 1000/tickrate ms, so 20 gives 50 ms and 40 gives 25 ms. If no
     * Minecraft instance exists yet, only the statics change.
     */
    public static void updateClientTickrate(float tickrate, boolean log) {
        tickrate = TickrateChanger.clamp(tickrate);

        if (log) {
            TickrateChanger.LOGGER.info("Updating client tickrate to " + tickrate);
        }

        TickrateChanger.TICKS_PER_SECOND = tickrate;
        if (TickrateChanger.CHANGE_SOUND) {
            TickrateChanger.GAME_SPEED = tickrate / 20;
        }

        final Minecraft mc = Minecraft.m_91087_();
        if (mc != null) {
            ((TimerAccessor) ((MinecraftAccessor) mc).eternity$getTimer()).eternity$setMsPerTick(1000 / tickrate);
        }
    }

    /**
     * A null player, or the same object held in f_91074_ of the Minecraft instance, changes this
     * client's rate; a change aimed at any other player is ignored here.
     */
    public static void changeLocalTickrate(@Nullable final Player player, final float tickrate, final boolean log) {
        if (player == null || player == Minecraft.m_91087_().f_91074_) {
            updateClientTickrate(tickrate, log);
        }
    }

    /**
     * Apply the tickrate carried by a received message
     */
    public static void onMessage(TickrateMessage message) {
        // The update is logged only when SHOW_MESSAGES is on.
        updateClientTickrate(message.getTickrate(), TickrateChanger.SHOW_MESSAGES);
    }

    private static void onRegisterKeys(final RegisterKeyMappingsEvent event) {
        event.register(KEY_5);
        event.register(KEY_10);
        event.register(KEY_15);
        event.register(KEY_20);
        event.register(KEY_40);
        event.register(KEY_60);
        event.register(KEY_100);
    }

    /**
     * Only one rate is chosen per event: the first key in 5..100 order whose m_90859_ returns true
     * wins, and the method returns if none does.
     */
    private static void onKey(InputEvent.Key event) {
        if (!TickrateChanger.KEYS_AVAILABLE) {
            return;
        }

        final float tickrate;
        if (KEY_5.m_90859_()) {
            tickrate = 5;
        } else if (KEY_10.m_90859_()) {
            tickrate = 10;
        } else if (KEY_15.m_90859_()) {
            tickrate = 15;
        } else if (KEY_20.m_90859_()) {
            tickrate = 20;
        } else if (KEY_40.m_90859_()) {
            tickrate = 40;
        } else if (KEY_60.m_90859_()) {
            tickrate = 60;
        } else if (KEY_100.m_90859_()) {
            tickrate = 100;
        } else {
            return;
        }

        // Check if in-game
        if (Minecraft.m_91087_().m_91403_() == null) {
            return;
        }

        // Limit keyPress to 10 presses per second to prevent spamming the server
        if (lastKeyInputTime <= (Util.m_137550_() - 100L)) {
            lastKeyInputTime = Util.m_137550_();
            TickrateChanger.sendToServer(tickrate);
        }
    }

    /**
     * Set the client tickrate on logging in
     */
    private static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Both branches pass a null player, so only this client's own rate is set.
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91091_()) {
            // Singleplayer: use the clients' tickrate
            TickrateAPI.changeClientTickrate(null, TickrateChanger.getClientsTickrate());
        } else {
            // Multiplayer: start at 20 ticks per second
            TickrateAPI.changeClientTickrate(null, 20);
        }
    }

    /**
     * Reset the tickrate back to default on the server and client on logging out.
     */
    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Set tickrate back to normal
        TickrateAPI.changeServerTickrate(TickrateChanger.DEFAULT_TICKRATE);
        // Tell client to change to default tickrate
        TickrateAPI.changeClientTickrate(null, TickrateChanger.DEFAULT_TICKRATE);
    }

    /**
     * Only a translatable message with the key "tickratechanger.show.clientside" is replaced,
     * using text built on this client by TickrateCommand.clientTickrateMsg(); every other chat
     * message passes through unchanged.
     */
    private static void onChat(ClientChatReceivedEvent event) {
        if (event.getMessage().m_214077_() instanceof TranslatableContents contents
                &&"tickratechanger.show.clientside".equals(contents.m_237508_())) {
            event.setMessage(TickrateCommand.clientTickrateMsg());
        }
    }
}
