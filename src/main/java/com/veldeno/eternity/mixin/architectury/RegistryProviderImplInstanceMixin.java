/*
 * Makes each Architectury registry provider's registry, listeners and builders collections
 * thread-safe per call. At the end of every constructor it replaces them with synchronized
 * wrappers around the same objects. Single calls are then serialized on each wrapper, but
 * iterating over one still needs a manual lock on that wrapper.
 */
package com.veldeno.eternity.mixin.architectury;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.architectury.registry.registries.forge.RegistrarManagerImpl$RegistryProviderImpl", remap = false)
public abstract class RegistryProviderImplInstanceMixin {

    /**
     * Mutable removes the final restriction so the constructor hook can reassign these fields.
     */
    @Shadow @Final @Mutable private Map<?, ?> registry;
    @Shadow @Final @Mutable private Multimap<Object, Object> listeners;
    @Shadow private List<Object> builders;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void eternity$synchronized(String modId, CallbackInfo ci) {
        // The wrappers delegate to the collections built by the constructor, so entries added
        // there are kept.
        this.registry = Collections.synchronizedMap(this.registry);
        this.listeners = Multimaps.synchronizedMultimap(this.listeners);
        this.builders = Collections.synchronizedList(this.builders);
    }
}
