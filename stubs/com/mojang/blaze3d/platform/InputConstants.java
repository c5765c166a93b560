// Stand-in for Blaze3D's InputConstants (Minecraft 1.20.1): key codes and keys by type, each named as options.txt writes it
// and shown as the game shows it; a key is down if GLFW says so on a real window.
package com.mojang.blaze3d.platform;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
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
    /** A word's first letter in a key's name (after the start or a dot). */
    private static final Pattern WORD_START = Pattern.compile("(^|\\.)(.)");
    /** The keys the game shows otherwise than as their names' words capitalized (key.keyboard.j is J, key.keyboard.f9 F9,
     * key.keyboard.left.shift Left Shift, key.keyboard.keypad.7 Keypad 7). */
    private static final Map<String, String> SHOWN = Map.ofEntries(Map.entry("apostrophe", "'"), Map.entry("backslash", "\\"),
            Map.entry("comma", ","), Map.entry("equal", "="), Map.entry("grave.accent", "`"), Map.entry("left.bracket", "["),
            Map.entry("minus", "-"), Map.entry("period", "."), Map.entry("right.bracket", "]"), Map.entry("semicolon", ";"),
            Map.entry("slash", "/"), Map.entry("keypad.add", "Keypad +"), Map.entry("keypad.divide", "Keypad /"),
            Map.entry("keypad.equal", "Keypad ="), Map.entry("keypad.multiply", "Keypad *"), Map.entry("keypad.subtract", "Keypad -"),
            Map.entry("up", "Up Arrow"), Map.entry("down", "Down Arrow"), Map.entry("left", "Left Arrow"),
            Map.entry("right", "Right Arrow"), Map.entry("unknown", "Not Bound"));

    /** getKey: the key of a name the game writes (key.keyboard.space, key.keyboard.left.shift, key.mouse.left, key.mouse.4,
     * ...); another name is UNKNOWN */
    public static Key m_84851_(String name) {
        // A name that is neither listed nor a mouse number gives UNKNOWN here. Vanilla's getKey
        // also parses key.keyboard.<number> and throws IllegalArgumentException for an unknown
        // name.
        if (name.matches("key\\.mouse\\.\\d+")) return Type.MOUSE.m_84895_(Integer.parseInt(name.substring(10)) - 1);
        return Type.NAMES.getOrDefault(name, f_84822_);
    }

    /** isKeyDown */
    public static boolean m_84830_(long window, int key) {
        // A window handle of 0 gives false here without asking GLFW, while vanilla passes any
        // handle straight to glfwGetKey.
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

        /** getDisplayName: the key as the game shows it: J, Space, Left Shift, Keypad 7, Left Button, Button 4 */
        public Component m_84875_() {
            // The result is fixed English text, while vanilla's is a translatable component (or
            // GLFW's own key name), so it follows the game's language.
            String words = name.substring(type.prefix.length() + 1);
            if (type == Type.MOUSE) return Component.m_237113_(Character.isDigit(words.charAt(0)) ? "Button " + words : capitalized(words) + " Button");
            return Component.m_237113_(SHOWN.getOrDefault(words, capitalized(words)));
        }

        private static String capitalized(String words) {
            return WORD_START.matcher(words).replaceAll(m -> (m.start() == 0 ? "" : " ") + m.group(2).toUpperCase(Locale.ROOT));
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

        /** The keys by the names the game writes: GLFW's key names in lower case with dots (keypad for kp, win for super),
         * and the mouse's left, right and middle buttons; another key is named by its number (a mouse button's from 1). */
        private static final Map<String, Key> NAMES = new HashMap<>();
        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        static {
            for (Field field : GLFW.class.getFields()) {
                if (!field.getName().startsWith("GLFW_KEY_") || field.getName().equals("GLFW_KEY_LAST")) continue;
                String name = field.getName().substring(9).toLowerCase(Locale.ROOT).replace('_', '.');
                try {
                    KEYSYM.name(name.replace("kp.", "keypad.").replace("super", "win"), field.getInt(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            MOUSE.name("left", 0);
            MOUSE.name("right", 1);
            MOUSE.name("middle", 2);
        }

        Type(String prefix) {
            this.prefix = prefix;
        }

        private void name(String name, int value) {
            Key key = new Key(prefix + "." + name, this, value);
            keys.put(value, key);
            NAMES.put(key.name, key);
        }

        /** getOrCreate */
        public Key m_84895_(int value) {
            return keys.computeIfAbsent(value, v -> new Key(prefix + "." + (this == MOUSE ? v + 1 : v), this, v));
        }
    }
}
