// Stand-in for PalladiumCore: a registry of one kind of Palladium object (ability types, condition and icon
// serializers, power providers), keyed by id. Plain: it keeps what is registered in it.
package net.threetag.palladiumcore.registry;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class PalladiumRegistry<T> {
    private final ResourceKey<Registry<T>> key;
    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();

    private PalladiumRegistry(ResourceKey<Registry<T>> key) {
        this.key = key;
    }

    public static <T> PalladiumRegistry<T> create(Class<T> type, ResourceLocation id) {
        return new PalladiumRegistry<>(ResourceKey.m_135788_(id));
    }

    public ResourceKey<? extends Registry<T>> getRegistryKey() {
        return this.key;
    }

    public void register(ResourceLocation id, T value) {
        this.entries.put(id, value);
    }

    public boolean containsKey(ResourceLocation id) {
        return this.entries.containsKey(id);
    }

    public T get(ResourceLocation id) {
        return this.entries.get(id);
    }
}
