/*
 * Changes Ad Astra's ModUtils.land for arrivals. One hook at the start lets
 * TeleportTypeSovereign.dock take over the landing entirely. A second hook replaces the pos
 * argument with the site chosen by TeleportTypeTamarata.landingSite.
 */
package com.veldeno.eternity.mixin.adastra;

import com.veldeno.eternity.compat.galacticraft.TeleportTypeSovereign;
import com.veldeno.eternity.compat.galacticraft.TeleportTypeTamarata;

import earth.terrarium.adastra.common.utils.ModUtils;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ModUtils.class, remap = false)
public abstract class ModUtilsMixin {

	@Inject(method = "land", at = @At("HEAD"), cancellable = true)
	private static void eternity$dock(ServerPlayer player, ServerLevel targetLevel, Vec3 pos,
									  CallbackInfo ci) {
		// When dock reports true, the rest of land is skipped, so the normal landing never runs.
		if (TeleportTypeSovereign.dock(player, targetLevel)) {
			ci.cancel();
		}
	}

	/**
	 * With argsOnly, pos is the parameter being replaced and comes first; player and targetLevel
	 * follow as read-only captured arguments.
	 */
	@ModifyVariable(method = "land", at = @At("HEAD"), argsOnly = true)
	private static Vec3 eternity$landingSite(Vec3 pos, ServerPlayer player, ServerLevel targetLevel) {
		return TeleportTypeTamarata.landingSite(player, targetLevel, pos);
    }

}
