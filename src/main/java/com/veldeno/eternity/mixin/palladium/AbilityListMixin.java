/*
 * Observes AbilityList.getDisplayedAbilities at return and passes the array, with the list's power
 * holder, to SynthBar.linkSlots on every call. The returned array itself is not changed.
 */
package com.veldeno.eternity.mixin.palladium;

import com.veldeno.eternity.client.gui.SynthBar;

import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Hands each list's displayed abilities to SynthBar together with their power holder.
@Mixin(value = AbilityBarRenderer.AbilityList.class, remap = false)
public abstract class AbilityListMixin {

    /**
     * This shadows the list's own getter, so the holder is read from the same instance whose
     * abilities are being returned.
     */
    @Shadow public abstract IPowerHolder getPowerHolder();

    @Inject(method = "getDisplayedAbilities", at = @At("RETURN"))
    private void eternity$linkSlots(CallbackInfoReturnable<AbilityInstance[]> cir) {

        // Because this runs on each call, SynthBar receives the array as it is at that moment.
        SynthBar.linkSlots(this.getPowerHolder(), cir.getReturnValue());
    }
}
