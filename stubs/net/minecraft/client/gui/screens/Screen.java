// Stand-in for Minecraft 1.20.1's Screen: keeps its title, size, widgets and children; init, render, input and closing go through them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class Screen implements Renderable, GuiEventListener {
    /** title */
    protected final Component f_96539_;
    /** children */
    private final List<GuiEventListener> f_96540_ = new ArrayList<>();
    /** renderables */
    private final List<Renderable> f_169369_ = new ArrayList<>();
    /** minecraft */
    protected Minecraft f_96541_;
    /** font */
    protected Font f_96547_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    /** width and height by their Mojang names: set together with f_96543_ and f_96544_ */
    public int width, height;
    private GuiEventListener focused;
    private boolean isDragging;
    private boolean screenFocused;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** init(minecraft, width, height): clears the widgets and builds them again, with Forge's init events around it */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = this.width = width;
        this.f_96544_ = this.height = height;
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Pre(this, f_96540_, this::addEventWidget, this::m_169411_))) {
            m_169413_();
            m_7856_();
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, f_96540_, this::addEventWidget, this::m_169411_));
        }
    }

    /** init */
    protected void m_7856_() {
    }

    /** tick */
    public void m_86600_() {
    }

    /** removed */
    public void m_7861_() {
    }

    /** isPauseScreen */
    public boolean m_7043_() {
        return true;
    }

    /** shouldCloseOnEsc */
    public boolean m_6913_() {
        return true;
    }

    /** onClose */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : new ArrayList<>(f_169369_)) renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** renderBackground: draws nothing */
    public void m_280273_(GuiGraphics graphics) {
    }

    /** addRenderableWidget */
    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        f_169369_.add(widget);
        return m_7787_(widget);
    }

    /** A widget added by an init event listener: drawn too when it is renderable. */
    private void addEventWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) f_169369_.add(renderable);
        f_96540_.add(listener);
    }

    /** addWidget */
    protected <T extends GuiEventListener> T m_7787_(T listener) {
        f_96540_.add(listener);
        return listener;
    }

    /** removeWidget */
    protected void m_169411_(GuiEventListener listener) {
        f_96540_.remove(listener);
        f_169369_.remove(listener);
    }

    /** clearWidgets */
    protected void m_169413_() {
        f_96540_.clear();
        f_169369_.clear();
    }

    /** setFocused */
    public void m_7522_(GuiEventListener listener) {
        if (focused != null) focused.m_93692_(false);
        if (listener != null) listener.m_93692_(true);
        focused = listener;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.screenFocused = focused;
    }

    @Override
    public boolean m_93696_() {
        return screenFocused;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : new ArrayList<>(f_96540_)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) isDragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0) isDragging = false;
        for (GuiEventListener child : new ArrayList<>(f_96540_)) {
            if (child.m_5953_(mouseX, mouseY) && child.m_6348_(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && isDragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener child : new ArrayList<>(f_96540_)) {
            if (child.m_5953_(mouseX, mouseY) && child.m_6050_(mouseX, mouseY, delta)) return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Only escape is handled here, unlike the game, where Tab and the arrow keys move focus
        // between children.
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }

    /** hasControlDown */
    public static boolean m_96637_() {
        // Checks the control keys on every system, unlike the game, which checks the command keys
        // on macOS instead.
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        return com.mojang.blaze3d.platform.InputConstants.m_84830_(window, 341) || com.mojang.blaze3d.platform.InputConstants.m_84830_(window, 345);
    }

    /** hasShiftDown */
    public static boolean m_96638_() {
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        return com.mojang.blaze3d.platform.InputConstants.m_84830_(window, 340) || com.mojang.blaze3d.platform.InputConstants.m_84830_(window, 344);
    }

    /** hasAltDown */
    public static boolean m_96639_() {
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        return com.mojang.blaze3d.platform.InputConstants.m_84830_(window, 342) || com.mojang.blaze3d.platform.InputConstants.m_84830_(window, 346);
    }
}
