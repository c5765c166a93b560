// Stand-in for Minecraft 1.20.1 (the host): a set of registry entries (HolderSet), written from the mod's callers.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public final class HolderSet<T> implements Iterable<Holder<T>> {
    private final List<Holder<T>> contents;

    private HolderSet(List<Holder<T>> contents) { this.contents = contents; }

    @SafeVarargs
    public static <T> HolderSet<T> m_205809_(Holder<T>... holders) { return new HolderSet<>(List.of(holders)); }

    @Override public Iterator<Holder<T>> iterator() { return contents.iterator(); }
}
