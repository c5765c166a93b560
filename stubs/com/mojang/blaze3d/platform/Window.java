// Stand-in for Blaze3D's Window (Minecraft 1.20.1): the window's size and GUI scale; no native window is opened.
package com.mojang.blaze3d.platform;

public final class Window {
    private final long window;
    private final int width;
    private final int height;
    private final double guiScale = 2.0;

    public Window(int width, int height) {
        this.window = 0L;
        this.width = width;
        this.height = height;
    }

    /** getWindow: the GLFW handle (0: none) */
    public long m_85439_() {
        return window;
    }

    /** getWidth */
    public int m_85441_() {
        return width;
    }

    /** getHeight */
    public int m_85442_() {
        return height;
    }

    /** getGuiScaledWidth */
    public int m_85445_() {
        int scaled = (int) (width / guiScale);
        return width / guiScale > scaled ? scaled + 1 : scaled;
    }

    /** getGuiScaledHeight */
    public int m_85446_() {
        int scaled = (int) (height / guiScale);
        return height / guiScale > scaled ? scaled + 1 : scaled;
    }

    /** getGuiScale */
    public double m_85449_() {
        return guiScale;
    }
}
