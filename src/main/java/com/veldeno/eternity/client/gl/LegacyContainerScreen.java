/*
 * Each final override forwards to a legacy-named hook whose default body calls the matching super
 * method. A subclass that overrides a hook and still wants vanilla behaviour must call the hook's
 * super version. Drawing hooks run between LegacyGL.beginGui and LegacyGL.end. The graphics field
 * is set only while the top-level render call runs, and every helper that draws through it checks
 * it first. Input events are recorded with their double coordinates and extra arguments, passed to
 * int-based hooks, then replayed to super from the recorded values.
 */
package com.veldeno.eternity.client.gl;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

// Routes vanilla container screen callbacks to legacy-style overridable GUI methods.
@OnlyIn(Dist.CLIENT)
public abstract class LegacyContainerScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {

    protected final Minecraft mc = Minecraft.m_91087_();
    /**
     * Replaced in the init override by the inherited f_96547_ field, so it follows whatever font
     * the screen holds at that point.
     */
    protected Font fontRenderer;
    protected float zLevel;
    protected final List<LegacyButton> buttonList = new ArrayList<>();

    /**
     * Set when a left click hits a button and cleared on the next left release, so that button
     * alone receives the release.
     */
    @Nullable
    private LegacyButton selectedButton;
    @Nullable
    protected GuiGraphics graphics;

    /**
     * eventWheel is non-zero only while handleMouseInput runs for a scroll event.
     */
    private int eventWheel, eventX, eventY;
    private double lastMouseX, lastMouseY, lastDragX, lastDragY;
    private int lastScanCode, lastModifiers;

    protected LegacyContainerScreen(M menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        fontRenderer = mc.f_91062_;
    }

    @Override
    protected final void m_7856_() {
        fontRenderer = f_96547_;
        // Clearing first keeps buttons from piling up when the screen is initialised more than
        // once.
        buttonList.clear();
        initGui();
    }

    public void initGui() {
        super.m_7856_();
    }

    @Override
    protected final void m_181908_() {
        updateScreen();
    }

    public void updateScreen() {}

    @Override
    public final void m_7861_() {
        onGuiClosed();
    }

    public void onGuiClosed() {
        super.m_7861_();
    }

    public final boolean m_7043_() {
        return doesGuiPauseGame();
    }

    public boolean doesGuiPauseGame() {
        return false;
    }

    protected <B extends LegacyButton> B addButton(B button) {
        buttonList.add(button);
        return button;
    }

    @Override
    public final void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // graphics is cleared in finally, so drawDefaultBackground and the tooltip helpers do
        // nothing outside this render call.
        this.graphics = graphics;
        LegacyGL.beginGui(graphics);
        try {
            drawScreen(mouseX, mouseY, partialTicks);
        } finally {
            LegacyGL.end();
            this.graphics = null;
        }
    }

    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        // Pending LegacyGL output is flushed before the vanilla pass, and graphics.m_280262_()
        // follows it. The helpers below keep the same flush, draw, m_280262_ order.
        LegacyGL.flush();
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
        graphics.m_280262_();
    }

    @Override
    protected final void m_7286_(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        LegacyGL.beginGui(graphics);
        try {
            drawGuiContainerBackgroundLayer(partialTicks, mouseX, mouseY);
            // Buttons are drawn after the background layer, in list order, still inside the
            // LegacyGL bracket.
            for (LegacyButton button : buttonList) {
                button.drawButton(mc, mouseX, mouseY, partialTicks);
            }
        } finally {
            LegacyGL.end();
        }
    }

    protected abstract void drawGuiContainerBackgroundLayer(float partialTicks, int mouseX, int mouseY);

    @Override
    protected final void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        LegacyGL.beginGui(graphics);
        try {
            drawGuiContainerForegroundLayer(mouseX, mouseY);
        } finally {
            LegacyGL.end();
        }
    }

    protected void drawGuiContainerForegroundLayer(int mouseX, int mouseY) {}

    public void drawDefaultBackground() {
        if (graphics != null) {
            m_280273_(graphics);
            graphics.m_280262_();
        }
    }

    public void drawString(Font font, String text, int x, int y, int color) {
        LegacyGui.drawStringWithShadow(font, text, x, y, color);
    }

    protected void renderHoveredToolTip(int mouseX, int mouseY) {
        if (graphics != null) {
            LegacyGL.flush();
            m_280072_(graphics, mouseX, mouseY);
            graphics.m_280262_();
        }
    }

    protected void renderToolTip(ItemStack stack, int x, int y) {
        if (graphics != null) {
            LegacyGL.flush();
            graphics.m_280153_(fontRenderer, stack, x, y);
            graphics.m_280262_();
        }
    }

    public void drawHoveringText(List<String> lines, int x, int y) {
        // Nothing is drawn outside a render call or for an empty list. Each string is wrapped with
        // Component.m_237113_ as one line.
        if (graphics == null || lines.isEmpty()) {
            return;
        }

        List<Component> text = new ArrayList<>(lines.size());
        for (String line : lines) {
            text.add(Component.m_237113_(line));
        }
        LegacyGL.flush();
        graphics.m_280666_(fontRenderer, text, x, y);
        graphics.m_280262_();
    }

    public static boolean isShiftKeyDown() {
        return m_96638_();
    }

    public static boolean isCtrlKeyDown() {
        return m_96637_();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        mouseClicked((int)mouseX, (int)mouseY, button);
        // Always reports the event as handled, whatever the hooks do.
        return true;
    }

    protected void mouseClicked(int mouseX, int mouseY, int mouseButton) {
        if (mouseButton == 0) {
            // Only the left button is tested. Iterating a copy lets actionPerformed add or remove
            // buttons. The first button that accepts the press takes it, and vanilla never sees
            // that click.
            for (LegacyButton button : new ArrayList<>(buttonList)) {
                if (button.mousePressed(mc, mouseX, mouseY)) {
                    selectedButton = button;
                    button.playPressSound(mc.m_91106_());
                    actionPerformed(button);
                    return;
                }
            }
        }
        // The recorded double coordinates go to super, not the truncated ints the hook received.
        super.m_6375_(lastMouseX, lastMouseY, mouseButton);
    }

    protected void actionPerformed(LegacyButton button) {}

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        mouseReleased((int)mouseX, (int)mouseY, button);
        return true;
    }

    protected void mouseReleased(int mouseX, int mouseY, int state) {
        // A left release after a button press goes only to that button. Any other release reaches
        // vanilla.
        if (selectedButton != null && state == 0) {
            selectedButton.mouseReleased(mouseX, mouseY);
            selectedButton = null;
            return;
        }
        super.m_6348_(lastMouseX, lastMouseY, state);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        lastDragX = dragX;
        lastDragY = dragY;
        // The legacy time-since-click argument is always 0 here.
        mouseClickMove((int)mouseX, (int)mouseY, button, 0);
        return true;
    }

    protected void mouseClickMove(int mouseX, int mouseY, int clickedMouseButton, long timeSinceLastClick) {
        super.m_7979_(lastMouseX, lastMouseY, clickedMouseButton, lastDragX, lastDragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        double scale = mc.m_91268_().m_85449_();
        // Converts to window pixels with y counted from the bottom. With a factor of 2, a height
        // of 480 and mouseY of 10, eventY is 480 - 20 - 1 = 459.
        eventX = (int)(mouseX * scale);
        eventY = mc.m_91268_().m_85442_() - (int)(mouseY * scale) - 1;
        // Only the direction survives: any positive delta gives 120, any negative one gives -120,
        // and zero gives 0.
        eventWheel = (int)Math.signum(delta) * 120;
        handleMouseInput();
        // Reset so that getEventDWheel reads 0 outside the scroll callback.
        eventWheel = 0;
        return true;
    }

    public void handleMouseInput() {}

    protected int getEventDWheel() {
        return eventWheel;
    }

    protected int getEventX() {
        return eventX;
    }

    protected int getEventY() {
        return eventY;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        lastScanCode = scanCode;
        lastModifiers = modifiers;
        // Key presses arrive with char 0, and character input arrives with key code 0; keyTyped
        // uses the char to tell them apart.
        keyTyped((char)0, keyCode);
        return true;
    }

    @Override
    public boolean m_5534_(char typedChar, int modifiers) {
        lastModifiers = modifiers;
        keyTyped(typedChar, 0);
        return true;
    }

    protected void keyTyped(char typedChar, int keyCode) {
        // A character event whose char is 0 takes the key path with key code 0.
        if (typedChar != '\0') {
            super.m_5534_(typedChar, lastModifiers);
        } else {
            super.m_7933_(keyCode, lastScanCode, lastModifiers);
        }
    }
}
