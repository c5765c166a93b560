/*
 * Once Camera.setup has run, and only for a detached view, it applies the position and angles that
 * Promo supplies whenever Promo.camera() is non-null. Running at the tail means these values
 * overwrite whatever setup computed.
 */
package com.veldeno.eternity.mixin.client;

import com.veldeno.eternity.client.Promo;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraPromoMixin {

	/**
	 * Shadowed Camera methods, called with a target position and with yaw and pitch values.
	 */
	@Shadow protected abstract void m_90581_(Vec3 pos);

	@Shadow protected abstract void m_90572_(float yaw, float pitch);

	@Inject(method = "setup", at = @At("TAIL"))
	private void eternity$promo(BlockGetter level, Entity entity, boolean detached, boolean mirrored,
								float partialTick, CallbackInfo ci) {
		Vec3 at = Promo.camera();
		// A first-person, non-detached view is left alone even when a promo camera position is
		// set.
		if (at != null && detached) {
			m_90572_(Promo.cameraYaw(), Promo.cameraPitch());
			m_90581_(at);
		}
    }

}
