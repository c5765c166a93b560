// Stand-in for Forge 1.20.1 (registries): a small working replacement written from the mod's callers, not the real one.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * The working registry behind IForgeRegistry, one per registry key. Where Minecraft has a built-in registry for the key
 * (blocks, items, sounds) it reads and writes that one, so mod and vanilla entries share one state; otherwise it keeps
 * its own Registry.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private static final Map<ResourceKey<?>, ForgeRegistry<?>> BY_KEY = new ConcurrentHashMap<>();

    private final ResourceKey<Registry<V>> key;
    private final Registry<V> store;

    private ForgeRegistry(ResourceKey<Registry<V>> key, Registry<V> store) {
        this.key = key;
        this.store = store;
    }

    /** The one registry for this key, made on first use. */
    @SuppressWarnings("unchecked")
    public static <V> ForgeRegistry<V> of(ResourceKey<? extends Registry<V>> key) {
        return (ForgeRegistry<V>) BY_KEY.computeIfAbsent(key, k -> new ForgeRegistry<>((ResourceKey<Registry<V>>) key, (Registry<V>) builtIn(key)));
    }

    /** The keys of every registry made so far (the host posts a RegisterEvent for each). */
    @SuppressWarnings("unchecked")
    public static List<ResourceKey<? extends Registry<?>>> keys() {
        List<ResourceKey<? extends Registry<?>>> out = new ArrayList<>();
        for (ResourceKey<?> key : BY_KEY.keySet()) out.add((ResourceKey<? extends Registry<?>>) key);
        return out;
    }

    private static Registry<?> builtIn(ResourceKey<?> key) {
        if (key == Registries.f_256747_) return BuiltInRegistries.f_256975_;
        if (key == Registries.f_256913_) return BuiltInRegistries.f_257033_;
        if (key == Registries.f_256840_) return BuiltInRegistries.f_256894_;
        return new Registry<>(castKey(key));
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<? extends Registry<T>> castKey(ResourceKey<?> key) {
        return (ResourceKey<? extends Registry<T>>) key;
    }

    public synchronized void register(ResourceLocation id, V value) {
        if (store.m_7745_(id) != null) throw new IllegalStateException("Duplicate registration " + id + " in " + key);
        Registry.m_122965_(store, id, value);
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    /** getKey: a block or item not registered has the registry's default key, minecraft:air, as Forge's. */
    @Override
    public synchronized ResourceLocation getKey(V value) {
        ResourceLocation id = store.m_7981_(value);
        return id == null && (Registries.f_256747_.equals(key) || Registries.f_256913_.equals(key)) ? new ResourceLocation("minecraft", "air") : id;
    }

    @Override
    public synchronized V getValue(ResourceLocation id) {
        return store.m_7745_(id);
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation id) {
        return store.m_7745_(id) != null;
    }

    @Override
    public synchronized Collection<V> getValues() {
        List<V> all = new ArrayList<>();
        for (V v : store) all.add(v);
        return Collections.unmodifiableList(all);
    }
}
