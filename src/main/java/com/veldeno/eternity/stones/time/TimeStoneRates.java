/*
 * Keeps a per-dimension tick-rate override set by a player and pushes client tick rates to every
 * online player whenever an override changes. RATES holds each dimension's rate and BENT_BY the
 * UUID of the player who set it; every method updates or clears the two maps together. getRate
 * falls back to normal(), which is the current server tick rate, or 20 when that rate is not
 * positive. Changes reach clients through broadcast, and the acting player also sees an action-bar
 * readout.
 */
package com.veldeno.eternity.stones.time;

import com.veldeno.eternity.compat.Tickrate;
import com.veldeno.eternity.lib.tickrate.TickrateAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class TimeStoneRates {

    /**
     * Static and shared across all callers; a dimension with no entry runs at normal().
     */
    private static final Map<ResourceKey<Level>, Float> RATES = new HashMap<>();
    private static final Map<ResourceKey<Level>, UUID> BENT_BY = new HashMap<>();
    /** How many times rates went out to the players; each one resends every player's rate. */
    private static int broadcasts;

    private TimeStoneRates() {}

    public static float normal() {
        float t = Tickrate.current();
        return t > 0 ? t : 20f;
    }

    public static float getRate(ResourceKey<Level> dim) {
        Float r = RATES.get(dim);
        return r != null ? r : normal();
    }

    public static int broadcasts() {
        return broadcasts;
    }

    public static void applyRate(ServerPlayer actor, ResourceKey<Level> dim, float rate) {
        RATES.put(dim, rate);
        BENT_BY.put(dim, actor.m_20148_());
        broadcast(dim, rate);
        actionBar(actor, rate);
    }

    public static void resetRate(ServerPlayer actor, ResourceKey<Level> dim) {
        RATES.remove(dim);
        BENT_BY.remove(dim);
        broadcast(dim, normal());
        actionBar(actor, normal());
    }

    public static void onUserLeftDimension(ServerPlayer leaving, ResourceKey<Level> dim) {
        // Only the player who set the dimension's rate clears it by leaving; a lookup for a
        // dimension without an override returns null, which never equals a UUID.
        if (leaving.m_20148_().equals(BENT_BY.get(dim))) {
            RATES.remove(dim);
            BENT_BY.remove(dim);
            broadcast(dim, normal());
        }
    }

    /**
     * Clears the maps without broadcasting, so clients keep their last rate until the next
     * broadcast.
     */
    public static void reset() {
        RATES.clear();
        BENT_BY.clear();
    }

    private static void broadcast(ResourceKey<Level> dim, float rate) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server, nothing is sent and the counter stays unchanged.
        if (server == null) return;
        broadcasts++;
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            // Players in the changed dimension get the new rate; everyone else is resent their own
            // dimension's rate.
            TickrateAPI.changeClientTickrate(sp,
                    sp.m_9236_().m_46472_() == dim ? rate : getRate(sp.m_9236_().m_46472_()));
        }
    }

    private static void actionBar(ServerPlayer player, float rate) {
        float normal = normal();
        String msg;
        // Exact float comparison: a rate of 20 against a normal of 20 reads "Normal".
        if (rate == normal) {
            msg = ChatFormatting.GREEN + "Time Speed: Normal";
        } else {
            String color = rate < normal ? String.valueOf(ChatFormatting.AQUA)
                                         : String.valueOf(ChatFormatting.YELLOW);
            msg = color + "Time Speed: " + format(rate) + "x";
        }
        player.m_5661_(Component.m_237113_(msg), true);
    }

    private static String format(float r) {
        // Whole numbers print without decimals (40 becomes "40"); others get one decimal (2.5
        // becomes "2.5"), using the default locale's separator.
        return r == Math.floor(r) ? String.valueOf((int) r) : String.format("%.1f", r);
    }
}
