/*
 * Holds the key of the eternity:sovereign dimension and the configurable tier needed to reach it;
 * is() tests a level against that key.
 */
package com.veldeno.eternity.compat.galacticraft;

import java.util.function.IntSupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class SovereignMoon {

    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("eternity", "sovereign"));

    /** Ad Astra rocket tier needed to reach it. */
    public static IntSupplier tier = () -> 1;

    private SovereignMoon() {
    }

    /**
     * Returns false for a null level.
     */
    public static boolean is(Level level) {
        return level != null && level.m_46472_().equals(DIMENSION);
    }
}
