// Stand-in for Minecraft 1.20.1 (the host): the registries a server knows (RegistryAccess), built-in and loaded ones, written from the mod's callers.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    public RegistryAccess() {
        add(BuiltInRegistries.f_256975_);
        add(BuiltInRegistries.f_257033_);
        add(BuiltInRegistries.f_256894_);
    }

    // Adds a registry (the host adds the ones it loads from data: biomes, damage types, structures...).
    public <T> Registry<T> add(Registry<T> registry) { registries.put(registry.m_123023_(), registry); return registry; }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> m_175515_(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<T> r = (Registry<T>) registries.get(key);
        if (r == null) throw new IllegalStateException("Missing registry: " + key);
        return r;
    }
}
