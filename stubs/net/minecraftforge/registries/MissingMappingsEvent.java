// Stand-in for Forge 1.20.1 (registries): a small working replacement written from the mod's callers, not the real one.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/** Posted with ids a loaded world names that are no longer registered; listeners may remap them. */
public class MissingMappingsEvent extends Event {
    private final List<Mapping<?>> mappings;

    public MissingMappingsEvent(List<Mapping<?>> mappings) {
        this.mappings = mappings;
    }

    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        List<Mapping<T>> out = new ArrayList<>();
        for (Mapping<?> m : mappings)
            if (m.registry.equals(registryKey) && m.key.m_135827_().equals(namespace)) out.add((Mapping<T>) m);
        return out;
    }

    public static class Mapping<T> {
        private final ResourceKey<? extends Registry<T>> registry;
        private final ResourceLocation key;
        private T target;

        public Mapping(ResourceKey<? extends Registry<T>> registry, ResourceLocation key) {
            this.registry = registry;
            this.key = key;
        }

        public ResourceLocation getKey() {
            return key;
        }

        public void remap(T target) {
            this.target = target;
        }

        /** The value remapped to, or null. */
        public T getTarget() {
            return target;
        }
    }
}
