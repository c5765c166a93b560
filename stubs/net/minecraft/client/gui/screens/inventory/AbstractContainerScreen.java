// Stand-in for Minecraft 1.20.1 (the host): a plain screen over a container menu keeping the menu, its image size and position and the hovered slot (AbstractContainerScreen); drawing does nothing.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    /** imageWidth, imageHeight, leftPos, topPos */
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    protected int f_97735_;
    protected int f_97736_;
    /** menu */
    protected final T f_97732_;
    /** hoveredSlot */
    protected Slot f_97734_;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.f_97732_ = menu;
    }

    @Override
    protected void m_7856_() {
        this.f_97735_ = (f_96543_ - f_97726_) / 2;
        this.f_97736_ = (f_96544_ - f_97727_) / 2;
    }

    /** Background, widgets, then the hovered slot is found and the labels drawn. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        f_97734_ = null;
        for (Slot slot : f_97732_.f_38839_) {
            int x = mouseX - f_97735_, y = mouseY - f_97736_;
            if (x >= slot.f_40220_ - 1 && x < slot.f_40220_ + 17 && y >= slot.f_40221_ - 1 && y < slot.f_40221_ + 17) f_97734_ = slot;
        }
        m_280003_(graphics, mouseX, mouseY);
    }

    /** renderBg */
    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);
    /** renderLabels */
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {}
    /** renderTooltip: draws nothing. */
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {}

    @Override
    public void m_86600_() {
        super.m_86600_();
        m_181908_();
    }

    /** containerTick */
    protected void m_181908_() {}

    @Override
    public boolean m_7043_() { return false; }

    /** getMenu */
    public T m_6262_() { return f_97732_; }

    /** Forge: getSlotUnderMouse, getXSize, getYSize */
    public Slot getSlotUnderMouse() { return f_97734_; }
    public int getXSize() { return f_97726_; }
    public int getYSize() { return f_97727_; }
}
