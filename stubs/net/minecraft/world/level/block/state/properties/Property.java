// Stand-in for Minecraft 1.20.1 (the host): a block state property with its name and possible values (Property), written from the mod's callers.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    /**
     * clazz is dropped; the game compares properties by class and name, this by identity.
     */
    protected Property(String name, Class<T> clazz) { this.name = name; }

    public String getName() { return name; }
    public abstract List<T> values();
    public abstract String valueName(T value);
    public Optional<T> parse(String text) {
        for (T v : values()) if (valueName(v).equals(text)) return Optional.of(v);
        return Optional.empty();
    }

    @Override public String toString() { return getClass().getSimpleName() + "{name=" + name + ", values=" + values() + "}"; }
}
