/*
 * Wraps a vanilla EditBox behind a legacy text-field interface carrying a numeric id. Setters and
 * getters forward straight to the box, while input follows the LegacyScreen convention: a typed
 * character arrives with key code 0, and a key press arrives with character '\0'. Drawing flushes
 * pending LegacyGL geometry first, so earlier legacy drawing stays beneath the box.
 */
package com.veldeno.eternity.client.gl;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public class LegacyTextField
{
    public final int id;
    private final EditBox box;

    public LegacyTextField(int id, Font font, int x, int y, int w, int h)
    {
        this.id = id;
        this.box = new EditBox(font, x, y, w, h, Component.m_237119_());
    }

    public void setMaxStringLength(int length)
    {
        this.box.m_94199_(length);
    }

    public void setText(String text)
    {
        this.box.m_94144_(text);
    }

    public String getText()
    {
        return this.box.m_94155_();
    }

    public void setFocused(boolean focused)
    {
        this.box.m_93692_(focused);
    }

    public boolean isFocused()
    {
        return this.box.m_93696_();
    }

    public void setEnabled(boolean enabled)
    {
        this.box.m_94186_(enabled);
    }

    public void setVisible(boolean visible)
    {
        this.box.m_94194_(visible);
    }

    public void setTextColor(int color)
    {
        this.box.m_94202_(color);
    }

    public void setEnableBackgroundDrawing(boolean background)
    {
        this.box.m_94182_(background);
    }

    public void updateCursorCounter()
    {
        this.box.m_94120_();
    }

    /**
     * An unfocused field ignores all input and returns false. A non-zero character goes to the
     * box's character path with no modifiers; otherwise the key code goes to its key path, with
     * modifiers rebuilt from the current Shift and Ctrl state only.
     */
    public boolean textboxKeyTyped(char typedChar, int keyCode)
    {
        if (!this.box.m_93696_())
        {
            return false;
        }
        if (typedChar != 0)
        {
            return this.box.m_5534_(typedChar, 0);
        } else
        {
            return this.box.m_7933_(keyCode, 0, ((LegacyScreen.isShiftKeyDown() ? GLFW.GLFW_MOD_SHIFT : 0) | (LegacyScreen.isCtrlKeyDown() ? GLFW.GLFW_MOD_CONTROL : 0)));
        }
    }

    /**
     * Focus is set to whether the point lies over the box, so a click elsewhere unfocuses it. Only
     * a click inside is forwarded.
     */
    public boolean mouseClicked(int mouseX, int mouseY, int button)
    {
        boolean flag = this.box.m_5953_(mouseX, mouseY);
        this.box.m_93692_(flag);
        if (flag)
        {
            return this.box.m_6375_(mouseX, mouseY, button);
        }
        return false;
    }

    /**
     * Renders with mouse 0,0 and partial tick 0, so hover state does not track the real cursor.
     */
    public void drawTextBox(GuiGraphics graphics)
    {
        LegacyGL.flush();
        this.box.m_88315_(graphics, 0, 0, 0f);
        graphics.m_280262_();
    }

    public EditBox box()
    {
        return this.box;
    }
}
