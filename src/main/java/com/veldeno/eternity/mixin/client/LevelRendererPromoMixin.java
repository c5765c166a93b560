/*
 * Skips every chunk layer draw while Promo.camera() returns a position.
 */
package com.veldeno.eternity.mixin.client;

import com.veldeno.eternity.client.Promo;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererPromoMixin {

	/**
	 * Cancelling at the head skips the whole method, so no terrain layer is drawn until
	 * Promo.camera() returns null again.
	 */
	@Inject(method = "renderChunkLayer", at = @At("HEAD"), cancellable = true)
	private void eternity$promo(CallbackInfo ci) {
		if (Promo.camera() != null) {
			ci.cancel();
		}
	}

}
