/*
 * Extends Gauntlet.worn so that a gauntlet returned by m_21205_ counts as worn when the original
 * lookup found nothing.
 */
package com.veldeno.eternity.mixin.infinity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.pugmeowla.infinity.gauntlet.Gauntlet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Gauntlet.class, remap = false)
public abstract class GauntletMixin {

    @Inject(method = "worn", at = @At("RETURN"), cancellable = true)
    private static void eternity$mainHand(LivingEntity entity, CallbackInfoReturnable<Gauntlet.Worn> cir) {

        // A result the original method already found wins. The held item is only consulted when
        // that result is null.
        if (cir.getReturnValue() != null) return;

        ItemStack held = entity.m_21205_();

        if (!Gauntlet.is(held)) return;

        // The Worn built here carries null as its second component.
        cir.setReturnValue(new Gauntlet.Worn(held, null));
    }
}
