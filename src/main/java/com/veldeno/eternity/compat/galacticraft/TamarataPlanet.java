/*
 * Identifies the eternity:tamarata dimension and its required rocket tier, and reports whether the
 * planet is broken. register() installs the gravity and oxygen hooks from TamarataGravity.
 */
package com.veldeno.eternity.compat.galacticraft;

import com.veldeno.eternity.Eternity;
import com.veldeno.eternity.world.ChampionDirector;

import java.util.function.IntSupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class TamarataPlanet {

    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("eternity", "tamarata"));

    /** Ad Astra rocket tier needed to reach it. */
    public static IntSupplier tier = () -> 3;

    private TamarataPlanet() {
    }

    public static void register() {
        TamarataGravity.register();
    }

    public static boolean is(Level level) {
        return level != null && level.m_46472_().equals(DIMENSION);
    }

    /**
     * Client levels, with f_46443_ set, ask Eternity.proxy, and server levels ask
     * ChampionDirector. Unlike is(), this does not handle a null level.
     */
    public static boolean broken(Level level) {
        return level.f_46443_
                ? Eternity.proxy.tamarataBroken()
                : ChampionDirector.INSTANCE.planetBroken();
    }
}
