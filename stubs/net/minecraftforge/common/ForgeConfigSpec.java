// Stand-in for Forge 1.20.1 (config): a small working replacement written from the mod's callers, not the real one.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;

/**
 * A built config: its values by dotted path, each with its default, its check and its comment. Once the host has
 * loaded the config's file (setConfig), each ConfigValue reads its value from there.
 */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> levelComments;
    private CommentedConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> levelComments) {
        this.values = values;
        this.levelComments = levelComments;
        for (ConfigValue<?> value : values) value.spec = this;
    }

    /** The loaded file the values are read from. */
    public void setConfig(CommentedConfig config) {
        // Only stores the file; Forge's setConfig also corrects an incorrect file against the spec
        // and saves it.
        this.config = config;
    }

    /** Whether every value is there and passes its check. */
    public boolean isCorrect(CommentedConfig config) {
        // Looks only at the spec's own values; Forge's also fails a file that holds entries the
        // spec does not define.
        for (ConfigValue<?> value : values)
            if (!value.validator.test(config.get(value.path))) return false;
        return true;
    }

    /** A value that was missing (null) or broke its check, and the default it was set back to. */
    public interface CorrectionListener {
        void onCorrect(List<String> path, Object incorrectValue, Object correctedValue);
    }

    /** Sets every missing or incorrect value back to its default, and writes every comment. */
    public void correct(CommentedConfig config, CorrectionListener listener) {
        levelComments.forEach(config::setComment);
        // Entries the spec does not define stay in the file here, whereas Forge's correct removes
        // them and reports each to the listener.
        for (ConfigValue<?> value : values) {
            Object was = config.get(value.path);
            if (!value.validator.test(was)) {
                Object now = value.storedDefault();
                config.set(value.path, now);
                listener.onCorrect(value.path, was, now);
            }
            if (value.comment != null) config.setComment(value.path, value.comment);
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final Set<String> defined = new HashSet<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> levelComments = new LinkedHashMap<>();
        private String[] comment;

        /** The comment of the next value or category pushed, one line each. */
        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String path) {
            currentPath.add(path);
            if (comment != null) levelComments.put(List.copyOf(currentPath), takeComment());
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalArgumentException("Attempted to pop more elements than pushed");
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private String takeComment(String... more) {
            List<String> lines = new ArrayList<>();
            if (comment != null) lines.addAll(Arrays.asList(comment));
            lines.addAll(Arrays.asList(more));
            comment = null;
            return lines.isEmpty() ? null : " " + String.join("\n ", lines);
        }

        private <V, C extends ConfigValue<V>> C add(List<String> path, C value, String... more) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(path);
            String key = String.join(".", full);
            if (!defined.add(key)) throw new IllegalArgumentException("Config value " + key + " is defined twice");
            ConfigValue<V> added = value;
            added.path = full;
            added.comment = takeComment(more);
            values.add(added);
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(List.of(path), new ConfigValue<T>(() -> defaultValue, v -> v != null && defaultValue.getClass().isInstance(v)));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(List.of(path), new IntValue(defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(List.of(path), new DoubleValue(defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(List.of(path), new EnumValue<>(defaultValue),
                    "Allowed Values: " + String.join(", ", Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants()).map(Enum::name).toList()));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path, Supplier<List<? extends T>> defaultSupplier,
                                                                       Predicate<Object> elementValidator) {
            return add(path, new ConfigValue<List<? extends T>>(defaultSupplier,
                    v -> v instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("Unbalanced push/pop: " + currentPath);
            return new ForgeConfigSpec(List.copyOf(values), levelComments);
        }
    }

    /** One value: its path, default, check and comment; get() reads it from the spec's loaded file. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        private ForgeConfigSpec spec;
        private List<String> path;
        private String comment;

        ConfigValue(Supplier<T> defaultSupplier, Predicate<Object> validator) {
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
        }

        @Override
        public T get() {
            if (spec == null || spec.config == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
            // Reads the file on every call and gives null for a missing key, where Forge's caches
            // the value and falls back to the default.
            return value(spec.config.get(path));
        }

        /** The value as get() gives it, from the value as the file holds it. */
        @SuppressWarnings("unchecked")
        T value(Object stored) {
            return (T) stored;
        }

        /** The value as the file holds it. */
        Object stored(T value) {
            return value;
        }

        Object storedDefault() {
            return stored(defaultSupplier.get());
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

    /** An enum value, which the file holds by its name (any case). */
    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(T defaultValue) {
            super(() -> defaultValue, v -> v instanceof String name && constant(defaultValue.getDeclaringClass(), name) != null);
            this.type = defaultValue.getDeclaringClass();
        }

        private static <E extends Enum<E>> E constant(Class<E> type, String name) {
            for (E e : type.getEnumConstants())
                if (e.name().equalsIgnoreCase(name)) return e;
            return null;
        }

        @Override
        T value(Object stored) {
            return constant(type, (String) stored);
        }

        @Override
        Object stored(T value) {
            return value.name();
        }
    }
}
