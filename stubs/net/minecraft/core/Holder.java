// Stand-in for Minecraft 1.20.1 (the host): a registry entry holding a value, its key and its tags (Holder), written from the mod's callers.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_();
    boolean m_203656_(TagKey<T> tag);
    Optional<ResourceKey<T>> m_203543_();
    default boolean m_203565_(ResourceKey<T> key) { return m_203543_().map(key::equals).orElse(false); }

    // Forge's holders are suppliers of their value.
    default T get() { return m_203334_(); }

    // An entry of a Registry: its key, its value once bound, and the tags it is in.
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;
        final Set<TagKey<T>> tags = new HashSet<>();

        Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

        // An entry known only by its key, outside any registry (its value is unbound).
        public static <T> Reference<T> standAlone(ResourceKey<T> key) { return new Reference<>(key, null); }

        public ResourceKey<T> m_205785_() { return key; }
        @Override public T m_203334_() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry");
            return value;
        }
        @Override public boolean m_203656_(TagKey<T> tag) { return tags.contains(tag); }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
