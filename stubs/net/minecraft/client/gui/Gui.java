// Stand-in for Minecraft 1.20.1's in-game Gui: counts its ticks; drawing (and the overlay message) does nothing.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Gui {
    private int tickCount;

    public Gui(Minecraft minecraft) {
    }

    /** tick */
    public void m_93066_() {
        tickCount++;
    }

    /** getGuiTicks */
    public int m_93079_() {
        return tickCount;
    }

    /** setOverlayMessage */
    public void m_93063_(Component message, boolean animate) {
    }
}
