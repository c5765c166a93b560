// Stand-in for Minecraft 1.20.1's MouseHandler: the game window's mouse wheel as GLFW reports it. With no screen open a turn
// posts Forge's InputEvent.MouseScrollingEvent; unless a listener cancels it, the hotbar's selection moves a slot against the
// turn (the server's player is told, and the client's follows it).
package net.minecraft.client;

import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.NetworkDirection;
import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    private final Minecraft minecraft;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** onScroll: yOffset is the wheel's turn, positive away from the player */
    public void onScroll(long window, double xOffset, double yOffset) {
        if (minecraft.f_91080_ != null || minecraft.f_91074_ == null || yOffset == 0.0) return;
        double[] x = new double[1], y = new double[1];
        GLFW.glfwGetCursorPos(window, x, y);
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(yOffset, x[0], y[0]))) return;
        int slot = Math.floorMod(minecraft.f_91074_.m_150109_().f_35977_ - (int) Math.signum(yOffset), 9);
        LocalConnection.enqueue(NetworkDirection.PLAY_TO_SERVER, () -> LocalConnection.player().m_150109_().f_35977_ = slot);
    }

    /** setup: the window's scroll callback */
    public void setup(long window) {
        GLFW.glfwSetScrollCallback(window, (handle, xOffset, yOffset) -> onScroll(handle, xOffset, yOffset));
    }
}
