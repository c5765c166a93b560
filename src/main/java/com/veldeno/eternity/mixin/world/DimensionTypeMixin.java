/*
 * Replaces the sun's sweep for one dimension type: when it has no fixed time and its location
 * equals eternity:tamarata, timeOfDay returns a value computed over a 36,000-tick day. Every other
 * dimension type falls through to the vanilla calculation.
 */
package com.veldeno.eternity.mixin.world;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.dimension.DimensionType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives the Tamarata dimension its own, longer day for the sun's sweep,
 * unless the dimension has a fixed time.
 */
@Mixin(DimensionType.class)
public abstract class DimensionTypeMixin {
	@Unique private static final ResourceLocation ETERNITY$TAMARATA = new ResourceLocation("eternity", "tamarata");
	@Unique private static final double ETERNITY$TAMARATA_DAY = 36_000D;

	@Inject(method = "timeOfDay", at = @At("HEAD"), cancellable = true)
	private void eternity$timeOfDay(long dayTime, CallbackInfoReturnable<Float> cir) {
		DimensionType dim = (DimensionType)(Object) this;
		// Returning without setting a value leaves the vanilla result in place.
		if (!dim.f_63854_().isEmpty() || !ETERNITY$TAMARATA.equals(dim.f_63837_())) return;

		// The day length is a double, so this is floating-point division; the 0.25 subtraction
		// shifts the curve by a quarter day.
		double time = Mth.m_14185_(dayTime / ETERNITY$TAMARATA_DAY - 0.25D);
		double angle = 0.5D - Math.cos(time * Math.PI) / 2D;
		// Blends linear time (weight 2) with the cosine-eased angle (weight 1). For time 0.5,
		// angle = 0.5 − cos(π/2)/2 = 0.5 and the result is (1.0 + 0.5)/3 = 0.5. For time 0 it is
		// 0.
		cir.setReturnValue((float)(time * 2D + angle) / 3F);
	}
}
