// Stand-in for PalladiumCore: a registry of one kind of Palladium object (ability types, condition and icon
// serializers, power providers), keyed by id. On Forge it is a Forge registry: its entries are kept in the Forge
// stand-in's registry for its key, so the registry's RegisterEvent fills it.
package net.threetag.palladiumcore.registry;

import java.util.Collection;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistry;

public class PalladiumRegistry<T> {
    private final ResourceKey<Registry<T>> key;
    private final ForgeRegistry<T> entries;

    private PalladiumRegistry(ResourceKey<Registry<T>> key) {
        this.key = key;
        this.entries = ForgeRegistry.of(key);
    }

    public static <T> PalladiumRegistry<T> create(Class<T> type, ResourceLocation id) {
        return new PalladiumRegistry<>(ResourceKey.m_135788_(id));
    }

    public ResourceKey<? extends Registry<T>> getRegistryKey() {
        return this.key;
    }

    public void register(ResourceLocation id, T value) {
        this.entries.register(id, value);
    }

    public boolean containsKey(ResourceLocation id) {
        return this.entries.containsKey(id);
    }

    public T get(ResourceLocation id) {
        return this.entries.getValue(id);
    }

    public Collection<T> getValues() {
        return this.entries.getValues();
    }
}
