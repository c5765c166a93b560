/*
 * While Promo.skin() returns a texture, the local player is drawn with that skin and the "default"
 * model, and the original getters are skipped. Other players, and the local player once it returns
 * null, keep their own skin and model.
 */
package com.veldeno.eternity.mixin.client;

import com.veldeno.eternity.client.Promo;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerPromoMixin {

	@Inject(method = "getSkinTextureLocation", at = @At("HEAD"), cancellable = true)
	private void eternity$promoSkin(CallbackInfoReturnable<ResourceLocation> cir) {
		ResourceLocation skin = Promo.skin();
		// The cast to Object is needed because the mixin class is not a subtype of LocalPlayer at
		// compile time.
		if (skin != null && (Object) this instanceof LocalPlayer) {
			cir.setReturnValue(skin);
		}
	}

	@Inject(method = "getModelName", at = @At("HEAD"), cancellable = true)
	private void eternity$promoModel(CallbackInfoReturnable<String> cir) {
		// Uses the same condition as the skin hook, so the model and the texture switch together.
		if (Promo.skin() != null && (Object) this instanceof LocalPlayer) {
			cir.setReturnValue("default");
		}
	}

}
