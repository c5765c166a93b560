/*
 * Overrides Planet.tier for two dimensions: a planet whose dimension is TamarataPlanet.DIMENSION
 * or SovereignMoon.DIMENSION returns the tier from that class's supplier. For any other planet the
 * hook does nothing and the original tier method runs.
 */
package com.veldeno.eternity.mixin.adastra;

import com.veldeno.eternity.compat.galacticraft.SovereignMoon;
import com.veldeno.eternity.compat.galacticraft.TamarataPlanet;

import earth.terrarium.adastra.api.planets.Planet;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Planet.class, remap = false)
public abstract class PlanetMixin {

	/**
	 * Gives access to the target Planet's own dimension accessor, so each planet is matched by its
	 * dimension key.
	 */
	@Shadow public abstract ResourceKey<Level> dimension();

	@Inject(method = "tier", at = @At("HEAD"), cancellable = true)
	private void eternity$tier(CallbackInfoReturnable<Integer> cir) {
		ResourceKey<Level> dimension = dimension();
		if (dimension.equals(TamarataPlanet.DIMENSION)) {
			// The supplier is read on every call, so a changed tier value applies without
			// rebuilding the planet.
			cir.setReturnValue(TamarataPlanet.tier.getAsInt());
		} else if (dimension.equals(SovereignMoon.DIMENSION)) {
			cir.setReturnValue(SovereignMoon.tier.getAsInt());
		}
	}

}
