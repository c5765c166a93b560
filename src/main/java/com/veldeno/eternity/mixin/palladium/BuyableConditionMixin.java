/*
 * Overrides BuyableCondition.active to report true when StonePowers.unlockAll is on and the
 * ability in the context belongs to a stone power. Toggle abilities, abilities without a holder
 * and non-stone powers fall through to the original check.
 */
package com.veldeno.eternity.mixin.palladium;

import com.veldeno.eternity.stones.StonePowers;

import net.pugmeowla.infinity.power.ToggleAbility;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.context.DataContextType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BuyableCondition.class, remap = false)
public abstract class BuyableConditionMixin {

    @Inject(method = "active", at = @At("HEAD"), cancellable = true)
    private void eternity$unlockAll(DataContext context, CallbackInfoReturnable<Boolean> cir) {

        if (!StonePowers.unlockAll()) return;

        AbilityInstance entry = context.get(DataContextType.ABILITY);

        // Without an ability or holder there is no power id to test, so the original condition
        // decides.
        if (entry == null || entry.getHolder() == null) return;

        // Toggle abilities keep their normal check even when unlockAll is on.
        if ((Object) entry.getConfiguration().getAbility() instanceof ToggleAbility) return;

        // Powers that StonePowers.isStonePower rejects are left to the original condition.
        if (!StonePowers.isStonePower(entry.getHolder().getPower().getId())) return;

        // Setting the value cancels the original check, so the condition reads as met.
        cir.setReturnValue(true);
    }
}
