// Stand-in for Blaze3D's Window (Minecraft 1.20.1): the game's GLFW window, opened with its OpenGL context current on the
// client's thread; its framebuffer size (kept as GLFW reports it) and GUI scale.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

public final class Window {
    private final long window;
    private int width;
    private int height;
    /**
     * Fixed at 2 here, while vanilla's scale follows the GUI scale option and the window size.
     */
    private final double guiScale = 2.0;

    /** GLFW starts (on X11, as the game's GLFW 3.3 does), then the window opens as the game's: an OpenGL 3.2 core context, made current here. */
    public Window(int width, int height) {
        GLFWErrorCallback.createPrint(System.err).set();
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_X11);
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW couldn't start: no display (run under xvfb-run -a)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_OPENGL_API);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_CREATION_API, GLFW.GLFW_NATIVE_CONTEXT_API);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        this.window = GLFW.glfwCreateWindow(width, height, "Minecraft* 1.20.1", 0L, 0L);
        if (window == 0L) throw new IllegalStateException("GLFW couldn't open the game's window");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        int[] w = new int[1];
        int[] h = new int[1];
        GLFW.glfwGetFramebufferSize(window, w, h);
        this.width = w[0];
        this.height = h[0];
        // Only the new size is kept, while vanilla's callback also has the game resize its main
        // render target.
        GLFW.glfwSetFramebufferSizeCallback(window, (handle, newWidth, newHeight) -> {
            this.width = newWidth;
            this.height = newHeight;
        });
    }

    /** getWindow: the GLFW handle */
    public long m_85439_() {
        return window;
    }

    /** getWidth: of the framebuffer */
    public int m_85441_() {
        return width;
    }

    /** getHeight: of the framebuffer */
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

    /** updateDisplay: the frame drawn is shown, then the window's events are handled (a resize among them) */
    public void m_85435_() {
        GLFW.glfwSwapBuffers(window);
        GLFW.glfwPollEvents();
    }
}
