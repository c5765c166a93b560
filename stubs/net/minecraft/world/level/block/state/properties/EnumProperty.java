// Stand-in for Minecraft 1.20.1 (the host): a block state property over an enum of named values (EnumProperty), written from the mod's callers.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    private final List<T> values;

    /**
     * Unlike the game, values sharing a serialized name are not rejected.
     */
    protected EnumProperty(String name, Class<T> clazz, List<T> values) { super(name, clazz); this.values = values; }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> m_61587_(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz, List.of(clazz.getEnumConstants()));
    }

    @Override public List<T> values() { return values; }
    @Override public String valueName(T value) { return value.m_7912_(); }
}
