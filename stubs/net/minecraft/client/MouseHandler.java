// Stand-in for Minecraft 1.20.1's MouseHandler: the game window's mouse buttons, cursor and wheel as GLFW reports them. A button
// first posts Forge's InputEvent.MouseButton.Pre; unless a listener cancels it, an open screen has the click at the cursor (a
// release, a drag with the button held and a turn of the wheel over it post Forge's ScreenEvent Pre events first), or with none
// the key mappings bound to the button go down or up, and a press counts a click (a release reaches them over a screen too).
// With no screen open a turn posts Forge's InputEvent.MouseScrollingEvent; unless a listener cancels it, the hotbar's selection
// moves a slot against the turn on the client's player at once, and the server's player is told (the carried-item packet).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.NetworkDirection;
import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    private final Minecraft minecraft;
    private int activeButton = -1;
    private double lastX, lastY;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** onPress: action is GLFW's press or release */
    public void onPress(long window, int button, int action, int modifiers) {
        // Events from any window are handled here, unlike Minecraft, which acts only on its own
        // game window; and no InputEvent.MouseButton.Post is posted after the click, as Forge
        // does.
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, modifiers))) return;
        Screen screen = minecraft.f_91080_;
        InputConstants.Key pressed = InputConstants.Type.MOUSE.m_84895_(button);
        if (screen != null) {
            double[] x = new double[1], y = new double[1];
            GLFW.glfwGetCursorPos(window, x, y);
            double mouseX = x[0] * scaleX(), mouseY = y[0] * scaleY();
            if (action == GLFW.GLFW_PRESS) {
                activeButton = button;
                lastX = x[0];
                lastY = y[0];
                // The screen gets the press with no ScreenEvent.MouseButtonPressed.Pre posted
                // first, unlike Forge, whose listeners can cancel the click there.
                screen.m_6375_(mouseX, mouseY, button);
            } else {
                activeButton = -1;
                if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, mouseX, mouseY, button)))
                    screen.m_6348_(mouseX, mouseY, button);
            }
        } else if (action == GLFW.GLFW_PRESS) KeyMapping.m_90835_(pressed);
        if (screen == null || action == GLFW.GLFW_RELEASE) KeyMapping.m_90837_(pressed, action == GLFW.GLFW_PRESS);
    }

    /** onMove: with a button held over the open screen, the cursor drags, unless Forge's ScreenEvent.MouseDragged.Pre is canceled */
    public void onMove(long window, double x, double y) {
        Screen screen = minecraft.f_91080_;
        if (screen != null && activeButton != -1) {
            double scaleX = scaleX(), scaleY = scaleY();
            double dragX = (x - lastX) * scaleX, dragY = (y - lastY) * scaleY;
            if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseDragged.Pre(screen, x * scaleX, y * scaleY, activeButton, dragX, dragY)))
                screen.m_7979_(x * scaleX, y * scaleY, activeButton, dragX, dragY);
        }
        // Movement never turns the player's view here, unlike Minecraft, which turns it by the
        // cursor's travel while the mouse is grabbed.
        lastX = x;
        lastY = y;
    }

    /**
     * onScroll: yOffset is the wheel's turn, positive away from the player; over an open screen it scrolls at the cursor,
     * unless Forge's ScreenEvent.MouseScrolled.Pre is canceled
     */
    public void onScroll(long window, double xOffset, double yOffset) {
        double[] x = new double[1], y = new double[1];
        GLFW.glfwGetCursorPos(window, x, y);
        Screen screen = minecraft.f_91080_;
        if (screen != null) {
            double mouseX = x[0] * scaleX(), mouseY = y[0] * scaleY();
            if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, mouseX, mouseY, yOffset)))
                screen.m_6050_(mouseX, mouseY, yOffset);
            return;
        }
        if (minecraft.f_91074_ == null || yOffset == 0.0) return;
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(yOffset, x[0], y[0]))) return;
        int slot = minecraft.f_91074_.m_150109_().f_35977_ = Math.floorMod(minecraft.f_91074_.m_150109_().f_35977_ - (int) Math.signum(yOffset), 9);
        LocalConnection.enqueue(NetworkDirection.PLAY_TO_SERVER, () -> LocalConnection.player().f_8906_.handleSetCarriedItem(slot));
    }

    /** The screen's scaled units per window pixel, across and down. */
    private double scaleX() {
        Window frame = minecraft.m_91268_();
        return (double) frame.m_85445_() / frame.m_85441_();
    }

    private double scaleY() {
        Window frame = minecraft.m_91268_();
        return (double) frame.m_85446_() / frame.m_85442_();
    }

    /** setup: the window's button and scroll callbacks */
    public void setup(long window) {
        GLFW.glfwSetMouseButtonCallback(window, (handle, button, action, modifiers) -> onPress(handle, button, action, modifiers));
        GLFW.glfwSetScrollCallback(window, (handle, xOffset, yOffset) -> onScroll(handle, xOffset, yOffset));
        GLFW.glfwSetCursorPosCallback(window, (handle, x, y) -> onMove(handle, x, y));
    }
}
