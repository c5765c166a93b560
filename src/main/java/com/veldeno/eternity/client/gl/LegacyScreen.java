package com.veldeno.eternity.client.gl;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Maps the Screen callbacks onto overridable hooks (initGui, drawScreen, mouseClicked, keyTyped
 * and so on). The callbacks that are final only forward, so subclasses override the hooks instead.
 */
@OnlyIn(Dist.CLIENT)
public abstract class LegacyScreen extends Screen
{
    protected final Minecraft mc;
    protected Font fontRenderer;   /* Reference to the font renderer */
    protected final ItemRender itemRender;

    protected float zLevel;


    /* List of buttons that are drawn on the screen. */
    protected final List<LegacyButton> buttonList;
    @Nullable
    private LegacyButton selectedButton;

    /* The mouse button that is currently held, or -1. */
    private int eventButton;

    /* The system time in milliseconds of the last mouse click. */
    private long lastMouseEvent;

    /* Variables to hold some event statistics. */
    private int eventWheel;
    private int eventX;
    private int eventY;
    private int eventDX;
    private int eventDY;

    /**
     * This is non-null only while m_88315_ runs. Every drawing helper checks it and does nothing
     * when called outside a render pass.
     */
    @Nullable
    protected GuiGraphics graphics;

    private double lastX, lastY;

    protected LegacyScreen()
    {
        this(Component.m_237119_());
    }
    protected LegacyScreen(Component title)
    {
        super(title);
        this.mc = Minecraft.m_91087_();
        this.fontRenderer = this.mc.f_91062_;
        this.itemRender = new ItemRender();
        this.buttonList = new ArrayList<>();
        this.eventButton = -1;
    }

    /**
     * Adds the buttons (and other controls) to the screen in question.
     */
    protected final void m_7856_()
    {
        // The font is re-read before initGui runs so that initGui sees the current one. Clearing
        // the list first keeps repeated calls from stacking duplicate buttons.
        this.fontRenderer = f_96547_;
        this.buttonList.clear();
        this.initGui();
    }

    public void initGui()
    {
    }

    public final void m_86600_()
    {
        this.updateScreen();
    }

    /**
     * Called from the main game loop to update the screen.
     */
    public void updateScreen() {}

    /**
     * Called when the screen is unloaded.
     */
    public final void m_7861_() {
        this.onGuiClosed();
    }

    public void onGuiClosed() {}

    public final boolean m_7043_() {
        return this.doesGuiPauseGame();
    }

    /**
     * Returns true if this GUI should pause the game when it is displayed in
     * single-player
     */
    public boolean doesGuiPauseGame()
    {
        return true;
    }

    protected <B extends LegacyButton> B addButton(B button)
    {
        this.buttonList.add(button);
        return button;
    }

    public final void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks)
    {
        // The graphics field is set before LegacyGL.beginGui and drawScreen so that helpers called
        // from drawScreen can reach it.
        this.graphics = graphics;
        LegacyGL.beginGui(graphics);
        try
        {
            this.drawScreen(mouseX, mouseY, partialTicks);
        } finally
        {
            LegacyGL.end();
            this.graphics = null;
        }
    }

    /**
     * Draws the screen and all the components in it.
     */
    public void drawScreen(int mouseX, int mouseY, float partialTick)
    {
        for (LegacyButton guibutton : this.buttonList)
        {
            guibutton.drawButton(this.mc, mouseX, mouseY, partialTick);
        }
    }
    public void drawDefaultBackground()
    {
        if (this.graphics != null)
        {
            this.m_280273_(this.graphics);
            this.graphics.m_280262_();
        }
    }

    public void drawWorldBackground(int tint)
    {
        this.drawDefaultBackground();
    }

    public void drawString(Font font, String text, int x, int y, int color) {
        LegacyGui.drawStringWithShadow(font, text, x, y, color);
    }

    public void drawHoveringText(List<String> lines, int x, int y)
    {
        this.drawHoveringText(lines, x, y, this.fontRenderer);
    }

    public void drawHoveringText(List<String> lines, int x, int y, Font font)
    {
        if (this.graphics == null || lines.isEmpty())
        {
            return;
        }
        List<Component> text = new ArrayList<>(lines.size());
        for (String string : lines)
        {
            text.add(Component.m_237113_(string));
        }
        // LegacyGL is flushed before drawing through graphics, keeping the two paths in call
        // order. The same pattern appears before each direct graphics draw.
        LegacyGL.flush();
        this.graphics.m_280666_(font, text, x, y);
        this.graphics.m_280262_();
    }

    public void drawHoveringText(String line, int x, int y)
    {
        this.drawHoveringText(List.of(line), x, y);
    }

    protected void renderToolTip(ItemStack stack, int x, int y)
    {
        if (this.graphics != null)
        {
            LegacyGL.flush();
            this.graphics.m_280153_(this.fontRenderer, stack, x, y);
            this.graphics.m_280262_();
        }
    }


    /**
     * Draws an entity on the screen looking toward the cursor.
     */
    public void drawEntityOnScreen(int posX, int posY, int scale, float mouseX, float mouseY, LivingEntity ent)
    {
        LegacyGui.drawEntityOnScreen(posX, posY, scale, mouseX, mouseY, ent);
    }

    public static boolean isShiftKeyDown()
    {
        return Screen.m_96638_();
    }

    public static boolean isCtrlKeyDown()
    {
        return Screen.m_96637_();
    }

    public static boolean isAltKeyDown()
    {
        return Screen.m_96639_();
    }

    /**
     * Called whenever the mouse is clicked.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button)
    {
        this.eventButton = button;
        this.lastMouseEvent = System.currentTimeMillis();
        this.mouseClicked((int) mouseX, (int) mouseY, this.eventButton);
        // This always returns true, so the click counts as handled even when no button was hit.
        return true;
    }

    /**
     * Called when the mouse is clicked. Args : mouseX, mouseY, clickedButton
     */
    protected void mouseClicked(int mouseX, int mouseY, int mouseButton)
    {
        // Only button 0 reaches the buttons; other buttons return without doing anything.
        if (mouseButton != 0)
        {
            return;
        }
        // The loop runs over a copy because actionPerformed may add or remove buttons, which would
        // throw ConcurrentModificationException on the live list.
        for (LegacyButton button : new ArrayList<>(this.buttonList))
        {
            if (button.mousePressed(this.mc, mouseX, mouseY))
            {
                this.selectedButton = button;
                button.playPressSound(this.mc.m_91106_());
                this.actionPerformed(button);
                // Once an action has replaced this screen, the remaining buttons get no press.
                if (this.mc.f_91080_ != this)
                {
                    return;
                }
            }
        }
    }
    protected void actionPerformed(LegacyButton button)
    {
    }
    /**
     * Called whenever a mouse button is released.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button)
    {
        this.eventButton = -1;
        this.mouseReleased((int) mouseX, (int) mouseY, button);
        return true;
    }

    /**
     * Called when a mouse button is released.  Args : mouseX, mouseY, releaseButton
     */
    protected void mouseReleased(int mouseX, int mouseY, int state)
    {
        // Only the release of button 0 goes to the pressed button, and it is cleared so a later
        // release can't reach it twice.
        if (this.selectedButton != null && state == 0)
        {
            this.selectedButton.mouseReleased(mouseX, mouseY);
            this.selectedButton = null;
        }
    }

    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY)
    {
        this.mouseEvent(mouseX, mouseY, dragX, dragY, 0);
        // The time since the last click is measured from lastMouseEvent, which only m_6375_ sets;
        // it is 0 until the first click.
        this.mouseClickMove((int) mouseX, (int) mouseY, button, System.currentTimeMillis() - lastMouseEvent);
        return true;
    }

    protected void mouseClickMove(int mouseX, int mouseY, int clickedMouseButton, long timeSinceLastClick)
    {
    }

    public void m_94757_(double mouseX, double mouseY)
    {
        // The delta is taken from the last position mouseEvent saw. lastX and lastY start at 0, so
        // the first move measures from the origin.
        this.mouseEvent(mouseX, mouseY, (mouseX - lastX), (mouseY - lastY), 0);
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta)
    {
        // Any scroll amount becomes ±120 per event, or 0 for no scroll. For example, 2.5 gives
        // 120.
        this.mouseEvent(mouseX, mouseY, 0, 0, (int) Math.signum(delta) * 120);
        return true;
    }

    /**
     * Converts GUI coordinates to window pixels from the lower-left and dispatches them to handleMouseInput.
     */
    private void mouseEvent(double mouseX, double mouseY, double dx, double dy, int wheel)
    {
        // GUI units are scaled to pixels and Y is flipped so 0 is the bottom row. For example,
        // scale 2, window height 480 and mouseY 10 give eventY = 480 - 20 - 1 = 459. dy is negated
        // to match.
        double scaleFactor = mc.m_91268_().m_85449_();
        this.lastX = mouseX;
        this.lastY = mouseY;
        this.eventX = (int) (mouseX * scaleFactor);
        this.eventY = mc.m_91268_().m_85442_() - (int) (mouseY * scaleFactor) - 1;
        this.eventDX = (int) (dx * scaleFactor);
        this.eventDY = (int) (-dy * scaleFactor);
        this.eventWheel = wheel;
        this.handleMouseInput();
        // The wheel and deltas are reset after dispatch so the getters read 0 outside an event; X
        // and Y keep their last values.
        this.eventWheel = 0;
        this.eventDX = 0;
        this.eventDY = 0;
    }

    public void handleMouseInput()
    {
    }

    /**
     * @return the dwheel value for this event.
     */
    protected int getEventDWheel()
    {
        return this.eventWheel;
    }

    /**
     * @return the x coordinate for this event, in pixels from the lower-left.  Relative to current resolution.
     */
    protected int getEventX()
    {
        return this.eventX;
    }

    /**
     * @return the y coordinate for this event, in pixels from the lower-left.  Relative to current resolution.
     */
    protected int getEventY()
    {
        return this.eventY;
    }

    /**
     * @return the delta X value for this mouse event.
     */
    protected int getEventDX()
    {
        return this.eventDX;
    }

    /**
     * @return the delta Y value for this mouse event.
     */
    protected int getEventDY()
    {
        return this.eventDY;
    }

    /**
     * @return the mouse button held for this event, or -1 if none.
     */
    protected int getEventButton()
    {
        return this.eventButton;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers)
    {
        // Key presses pass '\0' and typed characters pass keyCode 0; keyTyped and LegacyTextField
        // rely on this to tell them apart.
        this.keyTyped('\0', keyCode);
        return true;
    }

    @Override
    public boolean m_5534_(char keyChar, int modifiers)
    {
        this.keyTyped(keyChar, 0);
        return true;
    }

    /**
     * Fired when a key is pressed or a character is typed. Args : character ('\0' for key presses),
     * keyCode (GLFW key code, 0 for typed characters)
     */
    protected void keyTyped(char typedChar, int keyCode)
    {
        // 256 is the escape key
        if (keyCode == 256 && this.m_6913_())
        {
            this.m_7379_();
        }
    }

    public final class ItemRender
    {
        public float zLevel;

        public void renderItemAndEffectIntoGUI(ItemStack stack, int x, int y)
        {
            if (LegacyScreen.this.graphics == null)
            {
                return;
            }
            LegacyGL.flush();
            // The push and pop must pair up; the translation lifts the item by zLevel for this
            // draw only.
            LegacyScreen.this.graphics.m_280168_().m_85836_();
            LegacyScreen.this.graphics.m_280168_().m_252880_(0.0F, 0.0F, this.zLevel);
            LegacyScreen.this.graphics.m_280480_(stack, x, y);
            LegacyScreen.this.graphics.m_280168_().m_85849_();
            LegacyScreen.this.graphics.m_280262_();
        }

        public void renderItemIntoGUI(ItemStack stack, int x, int y)
        {
            this.renderItemAndEffectIntoGUI(stack, x, y);
        }

        public void renderItemOverlayIntoGUI(Font font, ItemStack stack, int xOffset, int yOffset, @Nullable String text)
        {
            if (LegacyScreen.this.graphics == null)
            {
                return;
            }
            LegacyGL.flush();
            LegacyScreen.this.graphics.m_280168_().m_85836_();
            LegacyScreen.this.graphics.m_280168_().m_252880_(0.0F, 0.0F, this.zLevel);
            LegacyScreen.this.graphics.m_280302_(font, stack, xOffset, yOffset, text);
            LegacyScreen.this.graphics.m_280168_().m_85849_();
            LegacyScreen.this.graphics.m_280262_();
        }

        public void renderItemOverlays(Font font, ItemStack stack, int xPosition, int yPosition)
        {
            this.renderItemOverlayIntoGUI(font, stack, xPosition, yPosition, null);
        }
    }

}
