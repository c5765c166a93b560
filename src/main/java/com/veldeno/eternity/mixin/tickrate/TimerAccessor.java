/*
 * Mixin accessor pair that reads and writes the Timer's msPerTick field.
 */
package com.veldeno.eternity.mixin.tickrate;

import net.minecraft.client.Timer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link Timer#msPerTick} for reading and rewriting.
 */
@Mixin(Timer.class)
public interface TimerAccessor {
	@Mutable
	@Accessor("msPerTick")
	void eternity$setMsPerTick(float msPerTick);

	@Accessor("msPerTick")
	float eternity$getMsPerTick();
}
