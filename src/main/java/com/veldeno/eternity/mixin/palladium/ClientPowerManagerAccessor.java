/*
 * Exposes ClientPowerManager's static POWERS map, so other code can look up a client-side Power by
 * its ResourceLocation id.
 */
package com.veldeno.eternity.mixin.palladium;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.power.ClientPowerManager;
import net.threetag.palladium.power.Power;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ClientPowerManager.class, remap = false)
public interface ClientPowerManagerAccessor {

    // The client's powers by id.
    @Accessor("POWERS")
    static Map<ResourceLocation, Power> eternity$getPowers() {
        // Mixin replaces this body, so the throw only runs if the accessor was not applied.
        throw new AssertionError();
    }
}
