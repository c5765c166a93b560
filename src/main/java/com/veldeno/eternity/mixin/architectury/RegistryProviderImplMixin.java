/*
 * Once RegistrarManagerImpl$RegistryProviderImpl has finished its static initialisation, swaps the
 * shared CUSTOM_REGS map for a ConcurrentHashMap. Providers on different threads can then read and
 * write it at the same time.
 */
package com.veldeno.eternity.mixin.architectury;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.architectury.registry.registries.forge.RegistrarManagerImpl$RegistryProviderImpl", remap = false)
public abstract class RegistryProviderImplMixin {

    /**
     * Mutable lets the static final field be reassigned inside the class initializer hook.
     */
    @Shadow @Final @Mutable private static Map<ResourceKey<Registry<?>>, ?> CUSTOM_REGS;

    /**
     * After this static initializer runs, replace CUSTOM_REGS with a concurrent map
     */
    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void eternity$concurrentCustomRegs(CallbackInfo ci) {
        // The copy keeps every entry put in during static initialisation; ConcurrentHashMap
        // refuses null keys and values.
        CUSTOM_REGS = new ConcurrentHashMap<>(CUSTOM_REGS);
    }
}
