// Stand-in for authlib (com.mojang:authlib): a plain type written from the callers, not the real one.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.GameProfile;

/** Looks up profiles; an offline host gives the profile back as it is. */
public interface MinecraftSessionService {
    GameProfile fillProfileProperties(GameProfile profile, boolean requireSecure);
}
