/*
 * Gives read access to a PowerTab's powerHolder field through an interface method.
 */
package com.veldeno.eternity.mixin.palladium;

import net.threetag.palladium.client.screen.power.PowerTab;
import net.threetag.palladium.power.IPowerHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = PowerTab.class, remap = false)
public interface PowerTabAccessor {

    /**
     * Mixin implements this on PowerTab, so callers cast a PowerTab to this interface to call it.
     */
    @Accessor("powerHolder")
    IPowerHolder eternity$getPowerHolder();
}
