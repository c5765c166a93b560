package com.veldeno.eternity.lib.infinity.snap;

import com.veldeno.eternity.lib.infinity.capabilities.GauntletUserInformation;
import com.veldeno.eternity.lib.infinity.capabilities.ICapabilityPlayerData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.pugmeowla.infinity.forge.SnapManager;

/**
 * Entry points for executing a snap.
 *
 * <p>{@link #snap(LivingEntity)} uses the wearer's stored mode (defaulting to {@code KILLHALF}).
 * {@link #snap(ServerPlayer, SnapResult)} runs the given mode; modes that {@code SnapManager}
 * does not handle go to the handler registered in {@link SnapHooks}.
 */
public final class SnapHelper
{
    private SnapHelper()
    {}

    /**
     * Executes the snap for an entity using the wearer's stored mode.
     *
     * @return {@code true} if the entity is a server player and the snap was started or handled
     */
    public static boolean snap(LivingEntity entity)
    {
        // The data may be null, in which case the snap falls back to KILLHALF.
        ICapabilityPlayerData player = GauntletUserInformation.getDataByEntity(entity);
        // Any entity that is not a server player returns false and nothing runs.
        return entity instanceof ServerPlayer && snap((ServerPlayer) entity,
                player == null ? SnapResult.KILLHALF : player.getSnapResult());
    }

    /**
     * Executes a snap with an explicit mode.
     *
     * @return {@code true} if the snap was started or handled
     */
    public static boolean snap(ServerPlayer player, SnapResult result)
    {
        // The result must not be null, because a switch on a null enum throws.
        switch (result)
        {
            case KILLHALF:
                return SnapManager.start(player, SnapManager.SnapType.HALF);

            case KILLEVIL:
                return SnapManager.start(player, SnapManager.SnapType.HOSTILE);

            case PLAYERS:
                return SnapManager.start(player, SnapManager.SnapType.PLAYERS);

            case DESTROYSTONES:
                return SnapManager.destroyStones(player);

            // Both PROCEED and HANDLED return true, and only PROCEED calls after. With no add-on
            // installed, the default handler proceeds and does nothing, so these modes still
            // report true.
            default:
                // Add-on-only cases go to the registered handler
                SnapHooks.Outcome outcome = SnapHooks.handler().before(player, result);
                if (outcome == SnapHooks.Outcome.PROCEED)
                    SnapHooks.handler().after(player, result);

                return outcome != SnapHooks.Outcome.CANCELLED;
        }
    }
}
