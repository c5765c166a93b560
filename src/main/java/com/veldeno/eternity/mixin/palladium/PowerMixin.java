/*
 * Hooks Power.fromJSON at its head, so StoneAbilityJson.apply sees each power's id and JSON before
 * the original parsing runs.
 */
package com.veldeno.eternity.mixin.palladium;

import com.google.gson.JsonObject;
import com.veldeno.eternity.stones.StoneAbilityJson;

import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.power.Power;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Power.class, remap = false)
public abstract class PowerMixin {

    @Inject(method = "fromJSON", at = @At("HEAD"))
    private static void eternity$addStoneAbilities(ResourceLocation id, JsonObject json, CallbackInfoReturnable<Power> cir) {

        // Because this runs first, any change apply makes to the JsonObject is what fromJSON then
        // reads. The return value is not touched.
        StoneAbilityJson.apply(id, json);
    }
}
