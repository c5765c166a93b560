/*
 * A button object that a screen keeps and drives. drawButton draws it and records hovered,
 * mousePressed tests a click, and the screen then calls playPressSound and, on release,
 * mouseReleased. Every position and state field is public, so the owner can move, relabel, disable
 * or hide the button between frames. Nothing here acts on a click by itself; id is only stored for
 * the owner to read.
 */
package com.veldeno.eternity.client.gl;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Port of {@code GuiButton}: a clickable, labelled button drawn from the vanilla widget sheet,
 * owned by a LegacyScreen or LegacyContainerScreen, which call the four hooks below.
 */
@OnlyIn(Dist.CLIENT)
public class LegacyButton {

    private static final ResourceLocation BUTTON_TEXTURES = new ResourceLocation("textures/gui/widgets.png");

    public int id;
    public int x;
    public int y;
    public int width;
    public int height;
    public String displayString;
    /**
     * A disabled button still draws, greyed, but never reports a press.
     */
    public boolean enabled = true;
    /**
     * A hidden button neither draws nor reports a press.
     */
    public boolean visible = true;
    /**
     * Refreshed only by drawButton, so it reflects the last frame drawn.
     */
    protected boolean hovered;

    public LegacyButton(int buttonId, int x, int y, int width, int height, String buttonText) {
        this.id = buttonId;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.displayString = buttonText;
    }

    /**
     * Draws the left and right halves of the 200-wide button texture, row 46 when disabled, 66
     * when idle and 86 under the mouse, and the label centred on it.
     */
    public void drawButton(Minecraft mc, int mouseX, int mouseY, float partialTicks) {
        if (!visible) {
            return;
        }

        hovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        // 0, 1 or 2 picks the texture row; the rows are 20 apart.
        int state = !enabled ? 0 : hovered ? 2 : 1;
        LegacyGL.bindTexture(BUTTON_TEXTURES);
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
        LegacyGL.enableBlend();
        LegacyGL.tryBlendFuncSeparate(770, 771, 1, 0);
        LegacyGui.drawTexturedModalRect(x, y, 0, 46 + state * 20, width / 2, height);
        // The right half comes from the texture's last width / 2 pixels, so a button narrower than
        // 200 keeps both end caps. At width 150 it uses 0 to 75 and 125 to 200.
        LegacyGui.drawTexturedModalRect(x + width / 2, y, 200 - width / 2, 46 + state * 20, width / 2, height);
        int color = !enabled ? 0xA0A0A0 : hovered ? 0xFFFFA0 : 0xE0E0E0;
        // (height - 8) / 2 down: 6 on a 20-high button.
        LegacyGui.drawCenteredString(mc.f_91062_, displayString, x + width / 2, y + (height - 8) / 2, color);
    }

    /** Whether a click at the point lands on this button while it is enabled and shown. */
    public boolean mousePressed(Minecraft mc, int mouseX, int mouseY) {
        return enabled && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /**
     * Does nothing here; a subclass can override it.
     */
    public void mouseReleased(int mouseX, int mouseY) {
    }

    public void playPressSound(SoundManager soundHandler) {
        // Plays the vanilla UI click through the given sound manager.
        soundHandler.m_120367_(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }
}
