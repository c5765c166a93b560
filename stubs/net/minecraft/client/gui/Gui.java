// Stand-in for Minecraft 1.20.1's in-game Gui: counts its ticks; the hotbar draws the player's items, other drawing (and the
// overlay message) does nothing.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;

public class Gui {
    private final Minecraft minecraft;
    private int tickCount;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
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

    /** renderHotbar: the items of the nine hotbar slots, and the offhand's beside them */
    public void renderHotbar(float partialTick, GuiGraphics graphics) {
        Player player = minecraft.f_91074_;
        if (player == null) return;
        int middle = graphics.m_280182_() / 2;
        int y = graphics.m_280206_() - 19;
        // Only the item models are drawn, with no stack counts, durability bars or selection
        // frame, unlike Minecraft's hotbar, which draws all three.
        for (int slot = 0; slot < 9; slot++) graphics.m_280480_(player.m_150109_().f_35974_.get(slot), middle - 88 + slot * 20, y);
        graphics.m_280480_(player.m_21206_(), player.m_5737_() == HumanoidArm.RIGHT ? middle - 117 : middle + 101, y);
    }
}
