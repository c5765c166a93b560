// Stand-in for Minecraft 1.20.1's in-game Gui: counts its ticks and keeps the overlay message; drawing does nothing.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Gui {
    private int tickCount;
    private Component overlayMessageString;
    private int overlayMessageTime;

    public Gui(Minecraft minecraft) {
    }

    /** tick */
    public void m_93066_() {
        tickCount++;
        if (overlayMessageTime > 0) overlayMessageTime--;
    }

    /** getGuiTicks */
    public int m_93079_() {
        return tickCount;
    }

    /** setOverlayMessage */
    public void m_93063_(Component message, boolean animate) {
        this.overlayMessageString = message;
        this.overlayMessageTime = 60;
    }
}
