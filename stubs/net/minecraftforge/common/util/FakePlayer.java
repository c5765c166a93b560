// Stand-in for Forge 1.20.1: a plain type written from the mod's callers, not the real one.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A server player with no client behind it, used by machines acting as a player. */
public class FakePlayer extends ServerPlayer {
    /**
     * Leaves connection unset, unlike Forge's constructor.
     */
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.m_7654_(), level, name);
    }
}
