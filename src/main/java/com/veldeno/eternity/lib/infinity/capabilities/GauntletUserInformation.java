/*
 * Stores each player's chosen snap result as a string under a "PlayerPersisted" sub-tag of the
 * player's persistent NBT. It is exposed through a short-lived ICapabilityPlayerData view. Each
 * view reads and writes the tag directly and caches nothing, so separate views of one player
 * always agree.
 */
package com.veldeno.eternity.lib.infinity.capabilities;

import com.veldeno.eternity.lib.infinity.snap.SnapResult;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class GauntletUserInformation
{

    private final static String KEY = "EternitySnapMode";

    private GauntletUserInformation()
    {
        // No instance will be created
    }

    @Nullable
    public static ICapabilityPlayerData getDataByEntity(LivingEntity entity)
    {
        // Non-player entities get null, and callers must check for it.
        if(!(entity instanceof Player player)) return null;
        return new ICapabilityPlayerData()
        {
            @Override
            public SnapResult getSnapResult()
            {
                CompoundTag data = persisted(player);
                // With no stored key the default is KILLHALF; otherwise fromString parses the text
                // that setSnapResult wrote with toString.
                return data.m_128441_(KEY) ? SnapResult.fromString(data.m_128461_(KEY)) : SnapResult.KILLHALF;
            }


            @Override
            public void setSnapResult(SnapResult mode)
            {
                persisted(player).m_128359_(KEY, mode.toString());
            }
        };

    }


    private static CompoundTag persisted(Player player)
    {
        CompoundTag data = player.getPersistentData();
        // The sub-tag is created on first access. Reading a missing compound gives back a detached
        // empty tag, so without this step writes to it would be lost.
        if(!data.m_128441_("PlayerPersisted")) data.m_128365_("PlayerPersisted", new CompoundTag());
        return data.m_128469_("PlayerPersisted");
    }
}
