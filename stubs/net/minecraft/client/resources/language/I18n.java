// Stand-in for Minecraft 1.20.1 (the host): client translations (I18n); no language is loaded, so a key stands for itself, as in TranslatableContents.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

public class I18n {
    /** get: the key, formatted with the arguments. */
    public static String m_118938_(String key, Object... args) {
        try {
            return String.format(key, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + key;
        }
    }

    /** exists: no language holds any key. */
    public static boolean exists(String key) { return false; }
}
