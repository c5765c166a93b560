// Stand-in for Minecraft 1.20.1's KeyboardHandler: the game window's key presses and typed characters as GLFW reports them. With
// a screen open the screen has the press or character unless Forge's ScreenEvent.KeyPressed.Pre or CharacterTyped.Pre is
// canceled; else the key mappings bound to the key go down or up, and a press counts a click (a release reaches them over a
// screen too); then Forge's InputEvent.Key.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** keyPress: action is GLFW's press, release or repeat */
    public void m_90893_(long window, int key, int scanCode, int action, int modifiers) {
        // The window handle is never checked; Minecraft ignores keys from any window but its own.
        Screen screen = minecraft.f_91080_;
        InputConstants.Key pressed = InputConstants.Type.KEYSYM.m_84895_(key);
        if (screen != null) {
            // None of Minecraft's own key handling happens here: no F3 combinations, no F1, no
            // screenshots and no Escape for the pause menu.
            if (action != GLFW.GLFW_RELEASE && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, key, scanCode, modifiers)))
                screen.m_7933_(key, scanCode, modifiers);
        } else if (action == GLFW.GLFW_PRESS) KeyMapping.m_90835_(pressed);
        if (screen == null || action == GLFW.GLFW_RELEASE) KeyMapping.m_90837_(pressed, action != GLFW.GLFW_RELEASE);
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
    }

    /** charTyped: the typed character goes to the open screen, unless Forge's ScreenEvent.CharacterTyped.Pre is canceled */
    public void m_90889_(long window, int codePoint, int modifiers) {
        Screen screen = minecraft.f_91080_;
        if (screen == null) return;
        for (char c : Character.toChars(codePoint))
            if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.CharacterTyped.Pre(screen, c, modifiers))) screen.m_5534_(c, modifiers);
    }

    /** setup: the window's key and character callbacks */
    public void m_90887_(long window) {
        GLFW.glfwSetKeyCallback(window, (handle, key, scanCode, action, modifiers) -> m_90893_(handle, key, scanCode, action, modifiers));
        GLFW.glfwSetCharModsCallback(window, (handle, codePoint, modifiers) -> m_90889_(handle, codePoint, modifiers));
    }
}
