// Stand-in for Minecraft 1.20.1's KeyMapping: a named key binding keeping its key, its held state and its queued clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final String category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.m_84895_(keyCode);
        // Kept in a list, so a second mapping with the same name is added beside the first;
        // Minecraft keys ALL by name, and the later mapping replaces the earlier.
        ALL.add(this);
    }

    /** click: a key went down, each mapping bound to it counts one click */
    public static void m_90835_(InputConstants.Key key) {
        for (KeyMapping mapping : ALL) {
            // Every mapping bound to this key counts, whatever its modifier or conflict context;
            // Forge checks both.
            if (mapping.key.equals(key)) mapping.clickCount++;
        }
    }

    /** set: a key's held state, for every mapping bound to it */
    public static void m_90837_(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key.equals(key)) mapping.m_7249_(down);
        }
    }

    /** releaseAll: every mapping comes up, its clicks dropped, as when a screen opens */
    public static void m_90847_() {
        for (KeyMapping mapping : ALL) {
            mapping.clickCount = 0;
            mapping.m_7249_(false);
        }
    }

    /** isDown */
    public boolean m_90857_() {
        return isDown;
    }

    /** setDown */
    public void m_7249_(boolean down) {
        this.isDown = down;
    }

    /** consumeClick */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** getName */
    public String m_90860_() {
        return name;
    }

    /** setKey */
    public void m_90848_(InputConstants.Key key) {
        this.key = key;
    }

    /** getTranslatedKeyMessage */
    public Component m_90863_() {
        return key.m_84875_();
    }

    public InputConstants.Key getKey() {
        return key;
    }
}
