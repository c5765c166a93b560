/*
 * Multiplies the pitch passed into the sound channel's setPitch by TickrateChanger.GAME_SPEED
 * before the method body runs, so sounds follow the game speed.
 */
package com.veldeno.eternity.mixin.tickrate;

import com.veldeno.eternity.lib.tickrate.TickrateChanger;
import com.mojang.blaze3d.audio.Channel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Scales sound pitch with the game speed. */
@Mixin(Channel.class)
public abstract class ChannelMixin {
	@ModifyVariable(method = "setPitch", at = @At("HEAD"), argsOnly = true)
	private float eternity$gameSpeed(float pitch) {
		// At speed 1 the pitch is unchanged; at 0.5, a pitch of 1.0 becomes 0.5.
		return pitch * TickrateChanger.GAME_SPEED;
	}
}
