// Stand-in for Minecraft 1.20.1's client I18n: no language is loaded (as in the chat stand-in), so a key has no translation and stands for itself.
package net.minecraft.client.resources.language;

public class I18n {
    /** get: the key, formatted with the arguments */
    public static String m_118938_(String key, Object... args) {
        try {
            return String.format(key, args);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + key;
        }
    }

    public static boolean exists(String key) {
        return false;
    }
}
