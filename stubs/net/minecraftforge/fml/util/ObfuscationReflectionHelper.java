// Stand-in for Forge 1.20.1 (FML): a small working replacement written from the mod's callers, not the real one.
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;

/** Reads and writes a private field by its (SRG) name through reflection. */
public class ObfuscationReflectionHelper {
    /**
     * Uses the name as given, without Forge's remapping of SRG names to runtime names, and throws
     * IllegalStateException, not Forge's UnableToFindFieldException.
     */
    private static Field field(Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("Unable to find field " + name + " in " + cls.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T, E> E getPrivateValue(Class<? super T> classToAccess, T instance, String fieldName) {
        try {
            return (E) field(classToAccess, fieldName).get(instance);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Unable to access field " + fieldName, e);
        }
    }

    public static <T, E> void setPrivateValue(Class<? super T> classToAccess, T instance, E value, String fieldName) {
        try {
            field(classToAccess, fieldName).set(instance, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Unable to access field " + fieldName, e);
        }
    }
}
