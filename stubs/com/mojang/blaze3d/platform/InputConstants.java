// Stand-in for Blaze3D's InputConstants (Minecraft 1.20.1): key codes and keys by type; a key is down if GLFW says so on a real window.
package com.mojang.blaze3d.platform;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final int KEY_G = 71;
    public static final int KEY_R = 82;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;
    /** UNKNOWN */
    public static final Key f_84822_ = Type.KEYSYM.m_84895_(-1);
    /** The keys by the names the game writes: GLFW's key names in lower case with dots (keypad for kp, win for super), and
     * the mouse's left, right and middle buttons. */
    private static final Map<String, Key> NAMES = new HashMap<>(Map.of("key.mouse.left", Type.MOUSE.m_84895_(0),
            "key.mouse.right", Type.MOUSE.m_84895_(1), "key.mouse.middle", Type.MOUSE.m_84895_(2)));

    static {
        for (Field field : GLFW.class.getFields()) {
            if (!field.getName().startsWith("GLFW_KEY_") || field.getName().equals("GLFW_KEY_LAST")) continue;
            String name = field.getName().substring(9).toLowerCase(Locale.ROOT).replace('_', '.');
            try {
                NAMES.put("key.keyboard." + name.replace("kp.", "keypad.").replace("super", "win"), Type.KEYSYM.m_84895_(field.getInt(null)));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** getKey: the key of a name the game writes (key.keyboard.space, key.keyboard.left.shift, key.mouse.left, key.mouse.4,
     * ...); another name is UNKNOWN */
    public static Key m_84851_(String name) {
        if (name.matches("key\\.mouse\\.\\d+")) return Type.MOUSE.m_84895_(Integer.parseInt(name.substring(10)) - 1);
        return NAMES.getOrDefault(name, f_84822_);
    }

    /** isKeyDown */
    public static boolean m_84830_(long window, int key) {
        return window != 0L && GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        /** getType */
        public Type m_84868_() {
            return type;
        }

        /** getValue */
        public int m_84873_() {
            return value;
        }

        /** getDisplayName */
        public Component m_84875_() {
            return Component.m_237115_(name);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }
    }

    public enum Type {
        KEYSYM("key.keyboard"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        /** getOrCreate */
        public Key m_84895_(int value) {
            return keys.computeIfAbsent(value, v -> new Key(prefix + "." + (v < 0 ? "unknown" : String.valueOf(v)), this, v));
        }
    }
}
