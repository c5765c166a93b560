package com.veldeno.eternity.compat;

import earth.terrarium.adastra.api.planets.PlanetApi;

import net.minecraft.world.level.Level;

/**
 * Space detection through the Ad Astra planet API.
 */
public final class Galacticraft {

    private Galacticraft() {}

    /** Whether the dimension is a space / non-terrestrial world (the Ad Astra planet API). */
    public static boolean isSpace(Level world) {
        // A null world counts as not space, so callers need no null check of their own.
        return world != null && PlanetApi.API.isExtraterrestrial(world);
    }
}
