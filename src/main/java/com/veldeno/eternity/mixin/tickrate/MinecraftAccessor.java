/*
 * Mixin accessor that gives outside code the client's private timer field, the Timer whose
 * msPerTick TimerAccessor reads and writes.
 */
package com.veldeno.eternity.mixin.tickrate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Timer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link Minecraft}'s timer. */
@Mixin(Minecraft.class)
public interface MinecraftAccessor {
	@Accessor("timer")
	Timer eternity$getTimer();
}
