/*
 * Gives read access to the list of tabs a PowersScreen holds, through an interface method.
 */
package com.veldeno.eternity.mixin.palladium;

import java.util.List;

import net.threetag.palladium.client.screen.power.PowerTab;
import net.threetag.palladium.client.screen.power.PowersScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = PowersScreen.class, remap = false)
public interface PowersScreenAccessor {

    /**
     * Mixin implements this on PowersScreen, so callers cast the screen to this interface to call
     * it.
     */
    @Accessor("tabs")
    List<PowerTab> eternity$getTabs();
}
