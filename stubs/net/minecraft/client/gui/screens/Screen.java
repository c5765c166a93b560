// Stand-in for Minecraft 1.20.1 (the host): a plain screen keeping its title, size, minecraft, font, widgets and focus, passing input to its children (Screen); drawing does nothing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public class Screen implements GuiEventListener, Renderable {
    /** title */
    protected final Component f_96539_;
    /** width, height */
    public int f_96543_, f_96544_;
    /** minecraft */
    protected Minecraft f_96541_;
    /** font */
    protected Font f_96547_;
    /** renderables, children */
    private final List<Renderable> f_169369_ = new ArrayList<>();
    private final List<GuiEventListener> f_96540_ = new ArrayList<>();
    private GuiEventListener focused;
    private boolean isDragging;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** init(Minecraft, width, height): the host opens or resizes the screen; its widgets are made again. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    /** init */
    protected void m_7856_() {}
    /** tick */
    public void m_86600_() {}
    /** removed */
    public void m_7861_() {}
    /** isPauseScreen */
    public boolean m_7043_() { return true; }
    /** shouldCloseOnEsc */
    public boolean m_6913_() { return true; }
    /** onClose: the host closes the screen (the stand-in Minecraft has no setScreen yet). */
    public void m_7379_() {}

    /** render: the renderables in order. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : new ArrayList<>(f_169369_)) r.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** renderBackground: draws nothing. */
    public void m_280273_(GuiGraphics graphics) {}

    /** addRenderableWidget, addWidget, clearWidgets */
    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        f_169369_.add(widget);
        f_96540_.add(widget);
        return widget;
    }
    protected <T extends GuiEventListener> T m_7787_(T listener) {
        f_96540_.add(listener);
        return listener;
    }
    protected void m_169413_() {
        f_169369_.clear();
        f_96540_.clear();
    }

    /** children */
    public List<? extends GuiEventListener> m_6702_() { return f_96540_; }

    /** setFocused(GuiEventListener): the old one loses focus, the new one takes it. */
    public void m_7522_(GuiEventListener listener) {
        if (focused != null) focused.m_93692_(false);
        if (listener != null) listener.m_93692_(true);
        this.focused = listener;
    }

    @Override public void m_93692_(boolean focused) {}
    @Override public boolean m_93696_() { return focused != null; }

    /** The first child that takes the click gets the focus. */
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
        for (GuiEventListener child : new ArrayList<>(f_96540_))
            if (child.m_5953_(mouseX, mouseY) && child.m_6348_(mouseX, mouseY, button)) return true;
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && isDragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener child : new ArrayList<>(f_96540_))
            if (child.m_5953_(mouseX, mouseY) && child.m_6050_(mouseX, mouseY, delta)) return true;
        return false;
    }

    /** Escape closes the screen when it allows it; other keys go to the focused child. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        return focused != null && focused.m_5534_(c, modifiers);
    }

    /** hasControlDown, hasShiftDown, hasAltDown: the host's keyboard state (see {@link #setModifiers}). */
    public static boolean m_96637_() { return (modifiers & 2) != 0; }
    public static boolean m_96638_() { return (modifiers & 1) != 0; }
    public static boolean m_96639_() { return (modifiers & 4) != 0; }

    private static volatile int modifiers;

    /** Host: the GLFW modifier bits held now (shift 1, control 2, alt 4). */
    public static void setModifiers(int held) { modifiers = held; }
}
