// Stand-in for Forge 1.20.1 (config): a small working replacement written from the mod's callers, not the real one.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** A built config. Its values are the ConfigValues the builder gave out, each holding its default until set. */
public class ForgeConfigSpec {
    private ForgeConfigSpec() {
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final Set<String> defined = new HashSet<>();

        /** Comments describe the file Forge would write; this stand-in writes none. */
        public Builder comment(String... comment) {
            return this;
        }

        public Builder push(String path) {
            currentPath.add(path);
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalArgumentException("Attempted to pop more elements than pushed");
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private <V, C extends ConfigValue<V>> C add(List<String> path, C value) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(path);
            String key = String.join(".", full);
            if (!defined.add(key)) throw new IllegalArgumentException("Config value " + key + " is defined twice");
            ConfigValue<V> added = value;
            added.path = full;
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(List.of(path), new ConfigValue<T>(() -> defaultValue, v -> v != null && defaultValue.getClass().isInstance(v)));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(List.of(path), new IntValue(defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(List.of(path), new DoubleValue(defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(List.of(path), new EnumValue<>(defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path, Supplier<List<? extends T>> defaultSupplier,
                                                                       Predicate<Object> elementValidator) {
            return add(path, new ConfigValue<List<? extends T>>(defaultSupplier,
                    v -> v instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("Unbalanced push/pop: " + currentPath);
            return new ForgeConfigSpec();
        }
    }

    /** One value: its default, and the value set since (checked by the validator). */
    public static class ConfigValue<T> implements Supplier<T> {
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        private List<String> path;
        private T value;

        ConfigValue(Supplier<T> defaultSupplier, Predicate<Object> validator) {
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
        }

        @Override
        public T get() {
            return value != null ? value : defaultSupplier.get();
        }

        public void set(T value) {
            if (!validator.test(value)) throw new IllegalArgumentException("Invalid value " + value + " for " + String.join(".", path));
            this.value = value;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue, int min, int max) {
            super(() -> defaultValue, v -> v instanceof Integer i && i >= min && i <= max);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue, double min, double max) {
            super(() -> defaultValue, v -> v instanceof Double d && d >= min && d <= max);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(T defaultValue) {
            super(() -> defaultValue, v -> defaultValue.getDeclaringClass().isInstance(v));
        }
    }
}
