/*
 * Lands a player arriving on the sovereign moon at SovereignStation.LANDING. If they rode a
 * rocket, it recreates that rocket parked nearby.
 */
package com.veldeno.eternity.compat.galacticraft;

import com.veldeno.eternity.world.SovereignStation;

import earth.terrarium.adastra.common.entities.vehicles.Rocket;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class TeleportTypeSovereign {

    private TeleportTypeSovereign() {
    }

    /**
     * Returns false without acting in any other dimension, and true otherwise, whether or not a
     * rocket was carried.
     */
    public static boolean dock(ServerPlayer player, ServerLevel level) {
        if (!SovereignMoon.is(level)) return false;

        BlockPos landing = SovereignStation.LANDING;
        // Read before m_8127_ and the teleport run.
        Entity vehicle = player.m_20202_();

        player.m_8127_();
        // The player lands centred on the landing block, 0.1 above it, keeping their own yaw and
        // pitch.
        player.m_8999_(level,
                landing.m_123341_() + 0.5,
                landing.m_123342_() + 0.1,
                landing.m_123343_() + 0.5,
                player.m_146908_(), player.m_146909_());

        if (vehicle instanceof Rocket rocket) {
            Entity docked = rocket.m_6095_().m_20615_(level);
            if (docked != null) {
                // Copies the rocket's saved data with the identity, position, motion, launch-state
                // and passenger keys removed, so the copy carries only its other data.
                CompoundTag tag = rocket.m_20240_(new CompoundTag());
                for (String key : new String[]{"UUID", "Pos", "Motion", "Launching", "LaunchTicks",
                        "HasLaunched", "Speed", "Angle", "Passengers"}) {
                    tag.m_128473_(key);
                }
                docked.m_20258_(tag);
                // Parked 1 block up and 4 blocks toward negative z from where the player stands,
                // facing the old rocket's yaw.
                docked.m_7678_(landing.m_123341_() + 0.5, landing.m_123342_() + 1.0,
                        landing.m_123343_() - 3.5, rocket.m_146908_(), 0.0f);
                level.m_7967_(docked);
            }
            // The original is removed via m_146870_ even if the copy could not be created.
            rocket.m_146870_();
        }
        return true;
    }
}
