package com.veldeno.eternity.lib.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Single config entry point, creating annotation-driven Forge configs.
 */
public final class Config {

    private Config() {
    }

    /**
     * Registers a {@link ModConfig} built from the public fields of the given class. Annotate fields with
     * {@link Comment}, {@link RangeInt} / {@link RangeDouble} to customize config constraints / descriptions.
     *
     * @param modBus     mod bus to register the config to.
     * @param type       config type.
     * @param holder     class holding the config values. Public static non-final fields of a supported type
     *                   ({@code boolean / int / double / String / enum / List<String>}) go into the
     *                   {@code general} category; any other public static field is a config category whose
     *                   public non-static, non-final fields of a supported type are its values.
     * @param onLoad     called after each (re)load of the config.
     * @param categories {@code true} for categories to be registered ({@code general} or category field names
     *                   from {@code holder}).
     */
    public static void register(IEventBus modBus, ModConfig.Type type, Class<?> holder, Runnable onLoad, Predicate<String> categories) {
        // Each binding links one field to its spec value, so every load can copy the config back
        // into the field.
        List<Binding> bindings = new ArrayList<>();
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        try {
            boolean general = false;
            for (Field field : holder.getFields()) {
                // Only static, non-final fields of a value type go to "general". A static field of
                // another type is read as a category in the second loop instead.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && categories.test("general") && isValue(field.getType())) {
                    // "general" is pushed lazily, so no empty category is written when no field
                    // matches or the predicate rejects "general".
                    if (!general) {
                        builder.push("general");
                        general = true;
                    }
                    bindings.add(define(builder, field, null));
                }
            }
            // Pop only if pushed, keeping pushes and pops balanced before the category loop.
            if (general) builder.pop();

            for (Field field : holder.getFields()) {
                // A static field counts as a category even when final. Its object must be
                // non-null, or category.getClass() below throws.
                if (Modifier.isStatic(field.getModifiers()) && !isValue(field.getType())
                        && categories.test(field.getName())) {

                    Object category = field.get(null);
                    // The comment is set before push so it describes the category rather than its
                    // first value.
                    comment(builder, field);
                    builder.push(field.getName());

                    // Only the public fields of the category object's runtime class are scanned.
                    // Their current values on that instance become the defaults.
                    for (Field value : category.getClass().getFields()) {
                        if (!Modifier.isStatic(value.getModifiers()) && !Modifier.isFinal(value.getModifiers()) && isValue(value.getType())) {
                            bindings.add(define(builder, value, category));
                        }
                    }
                    builder.pop();
                }
            }
        } catch (IllegalAccessException e) {
            // Field.get failed on the holder or a category class, and registration cannot go on.
            throw new IllegalStateException("Config " + holder.getName() + " is not public", e);
        }

        ForgeConfigSpec spec = builder.build();
        ModLoadingContext.get().registerConfig(type, spec);
        modBus.addListener((ModConfigEvent event) -> {
            // Every config event on the mod bus arrives here. The identity check keeps only this
            // spec, and Unloading is skipped, so fields are copied only on load and reload.
            if (event.getConfig().getSpec() != spec || event instanceof ModConfigEvent.Unloading) return;
            // Fields are updated before onLoad, so the callback already sees the new values.
            for (Binding binding : bindings) binding.load();
            onLoad.run();
        });
    }

    private static boolean isValue(Class<?> type) {
        // Any List field passes here. define then rejects lists whose element type is not String.
        return type == boolean.class || type == int.class || type == double.class
                || type == String.class || type.isEnum() || type == List.class;
    }

    private static void comment(ForgeConfigSpec.Builder builder, Field field) {
        Comment comment = field.getAnnotation(Comment.class);
        if (comment != null) builder.comment(comment.value());
    }

    /**
     * The field's value at registration is the default. A null owner reads a static field.
     */
    private static Binding define(ForgeConfigSpec.Builder builder, Field field, Object owner) throws IllegalAccessException {
        comment(builder, field);
        String name = field.getName();
        Object defaultValue = field.get(owner);
        Class<?> type = field.getType();

        final ForgeConfigSpec.ConfigValue<?> configValue;
        if (type == int.class) {
            RangeInt range = field.getAnnotation(RangeInt.class);
            // Field.get boxes primitives, so the casts to Integer and Double unbox the current
            // field value.
            configValue = range != null ? builder.defineInRange(name, (Integer) defaultValue, range.min(), range.max())
                    : builder.define(name, (Integer) defaultValue);

        } else if (type == double.class) {
            RangeDouble range = field.getAnnotation(RangeDouble.class);
            configValue = range != null ? builder.defineInRange(name, (Double) defaultValue, range.min(), range.max())
                    : builder.define(name, (Double) defaultValue);

        } else if (type.isEnum()) {
            configValue = builder.defineEnum(name, (Enum) defaultValue);

        } else if (type == List.class) {
            // A raw List or a List of another element type fails registration instead of loading
            // unchecked elements.
            if (!(field.getGenericType() instanceof ParameterizedType parameterized)
                    || parameterized.getActualTypeArguments()[0] != String.class) {
                throw new IllegalStateException("Config list " + name + " must be a List<String>");
            }
            // The supplier copies the default each time, so the spec never shares the field's
            // list. Elements must be Strings, and an empty list is valid.
            configValue = builder.defineListAllowEmpty(List.of(name), () -> new ArrayList<>((List<?>) defaultValue), o -> o instanceof String);

        } else {
            // boolean and String fields take their boxed default as is.
            configValue = builder.define(name, defaultValue);
        }
        return new Binding(field, owner, configValue);
    }

    private record Binding(Field field, Object owner, ForgeConfigSpec.ConfigValue<?> value) {
        void load() {
            Object loaded = value.get();
            try {
                // A loaded list is copied into a new ArrayList, so the field never holds the
                // spec's own list. Other values are assigned directly.
                field.set(owner, loaded instanceof List<?> list ? new ArrayList<>(list) : loaded);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Annotation for config descriptions.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Comment {
        String[] value();
    }

    /**
     * Annotation for config bounds on a {@code int} field.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface RangeInt {
        /**
         * The defaults span the whole int range, so a field may give only min or only max.
         */
        int min() default Integer.MIN_VALUE;

        int max() default Integer.MAX_VALUE;
    }

    /**
     * Annotation for config bounds on a {@code double} field.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface RangeDouble {
        /**
         * -Double.MAX_VALUE rather than Double.MIN_VALUE, which is the smallest positive double,
         * not the most negative.
         */
        double min() default -Double.MAX_VALUE;

        double max() default Double.MAX_VALUE;
    }
}
