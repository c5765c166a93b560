// Stand-in for Palladium: one tab of the power screen, showing one power holder. Drawing does nothing.
package net.threetag.palladium.client.screen.power;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.threetag.palladium.power.IPowerHolder;

public abstract class PowerTab {
    protected final Minecraft minecraft;
    protected final PowersScreen screen;
    protected final PowerTabType type;
    protected final int index;
    final IPowerHolder powerHolder;
    /** How far the tab has faded in or out; the screen that animates it is not stood in for, so it stays 0. */
    protected float fade;

    public PowerTab(Minecraft minecraft, PowersScreen screen, PowerTabType type, int index, IPowerHolder powerHolder) {
        this.minecraft = minecraft;
        this.screen = screen;
        this.type = type;
        this.index = index;
        this.powerHolder = powerHolder;
    }

    public PowerTabType getType() {
        return this.type;
    }

    public int getIndex() {
        return this.index;
    }

    public abstract void populate();

    public void onOpened() {
    }

    public void onClosed() {
    }

    public void drawTab(GuiGraphics gui, int offsetX, int offsetY, boolean isSelected) {
    }

    public void drawIcon(GuiGraphics gui, int offsetX, int offsetY) {
    }

    public void drawContents(GuiGraphics gui, int x, int y, int mouseX, int mouseY, float partialTick) {
    }

    public void drawTooltips(GuiGraphics gui, int mouseX, int mouseY, int offsetX, int offsetY, float partialTick, boolean overlayActive) {
    }

    public void drawWindow(GuiGraphics gui, int x, int y) {
    }

    public void mouseClicked(double mouseX, double mouseY, int button) {
    }
}
