// Stand-in for Minecraft 1.20.1 (the host): a registry of ids to values with holders and tags (Registry), kept in maps, written from the mod's callers.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> m_123023_() { return key; }

    public static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        Holder.Reference<V> ref = new Holder.Reference<>(ResourceKey.m_135785_(registry.key, id), value);
        // A repeated id silently replaces its entry here, while the game's registry refuses any
        // registration once it is frozen.
        registry.byId.put(id, ref);
        registry.byValue.put(value, ref);
        return value;
    }

    public ResourceLocation m_7981_(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? null : r.m_205785_().m_135782_(); }
    public T m_7745_(ResourceLocation id) { Holder.Reference<T> r = byId.get(id); return r == null ? null : r.m_203334_(); }
    public Holder<T> m_263177_(T value) {
        Holder.Reference<T> r = byValue.get(value);
        // Throws here, while the game's registry wraps an unregistered value in a direct holder.
        if (r == null) throw new IllegalStateException("Trying to wrap unregistered value " + value);
        return r;
    }
    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> k) { return Optional.ofNullable(byId.get(k.m_135782_())); }
    public Holder.Reference<T> m_246971_(ResourceKey<T> k) {
        return m_203636_(k).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + k));
    }
    public Iterable<Holder<T>> m_206058_(TagKey<T> tag) { return tags.getOrDefault(tag, Collections.emptyList()); }
    public Registry<T> m_255303_() { return this; }

    // Fills a tag (the host does this when it loads the tag files).
    public void bindTag(TagKey<T> tag, List<ResourceLocation> ids) {
        List<Holder<T>> list = new ArrayList<>();
        for (ResourceLocation id : ids) {
            Holder.Reference<T> r = byId.get(id);
            if (r != null) { list.add(r); r.tags.add(tag); }
        }
        tags.put(tag, list);
    }

    // In registration order.
    @Override public java.util.Iterator<T> iterator() {
        List<T> all = new ArrayList<>();
        for (Holder.Reference<T> r : byId.values()) all.add(r.m_203334_());
        return all.iterator();
    }
}
