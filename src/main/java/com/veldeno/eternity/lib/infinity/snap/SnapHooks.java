package com.veldeno.eternity.lib.infinity.snap;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.pugmeowla.infinity.forge.SnapManager;

/**
 * Extension point for snap behavior that {@code SnapManager} does not handle itself.
 */
public final class SnapHooks
{
    public enum Outcome
    {
        /** Proceed; {@link Handler#after} is called afterwards */
        PROCEED,
        /** Fully handled */
        HANDLED,
        /** Cancelled */
        CANCELLED
    }

    /**
     * Add-on behavior around a snap.
     */
    public interface Handler
    {
        Outcome before(ServerPlayer player, SnapResult result);

        void after(ServerPlayer player, SnapResult result);

        /**
         * Asked for entities of a running snap: {@code true} takes the entity.
         */
        boolean snapped(ServerPlayer player, Entity entity, SnapResult result);
    }

    /**
     * This is the fallback handler: it proceeds, does nothing afterwards and takes no entity.
     * Because of it, handler() never returns null.
     */
    private static final Handler NONE = new Handler()
    {
        @Override
        public Outcome before(ServerPlayer player, SnapResult result)
        {
            return Outcome.PROCEED;
        }

        @Override
        public void after(ServerPlayer player, SnapResult result)
        {}

        @Override
        public boolean snapped(ServerPlayer player, Entity entity, SnapResult result)
        {
            return false;
        }
    };

    /**
     * One handler is shared by every server. Installing another replaces it with no locking.
     */
    private static Handler handler = NONE;

    /** The player a snap was started for, plus the mode, per server */
    private static final Map<MinecraftServer, Running> RUNNING = new HashMap<>();

    private SnapHooks()
    {}

    /** Installs an add-on handler. Passing {@code null} removes it. */
    public static void setHandler(Handler h)
    {
        handler = h == null ? NONE : h;
    }

    public static Handler handler()
    {
        return handler;
    }

    /** Maps a {@link SnapManager.SnapType} onto the snap result */
    public static SnapResult mode(SnapManager.SnapType type)
    {
        // Every type other than HOSTILE and PLAYERS, HALF included, maps to KILLHALF.
        switch (type)
        {
            case HOSTILE:
                return SnapResult.KILLEVIL;

            case PLAYERS:
                return SnapResult.PLAYERS;

            default:
                return SnapResult.KILLHALF;
        }
    }

    /** Records the running snap for the player's server */
    public static void started(ServerPlayer player, SnapResult result)
    {
        // A player with no server records nothing, so taking() then returns false.
        if (player.m_20194_() != null)
            RUNNING.put(player.m_20194_(), new Running(player, result));
    }

    /** Whether the handler takes this entity in this server's running snap */
    public static boolean taking(MinecraftServer server, Entity entity)
    {
        Running running = RUNNING.get(server);
        // This asks whichever handler is installed now, which may differ from the one present when
        // the snap started.
        return running != null && handler.snapped(running.snapper, entity, running.mode);
    }

    public static void finished(MinecraftServer server)
    {
        RUNNING.remove(server);
    }

    /**
     * This drops the running snaps of every server, not just one.
     */
    public static void reset()
    {
        RUNNING.clear();
    }

    private static final class Running
    {
        private final ServerPlayer snapper;

        private final SnapResult mode;

        private Running(ServerPlayer snapper, SnapResult mode)
        {
            this.snapper = snapper;
            this.mode = mode;
        }
    }
}
