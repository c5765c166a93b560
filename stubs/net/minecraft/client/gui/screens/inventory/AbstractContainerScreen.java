// Stand-in for Minecraft 1.20.1's AbstractContainerScreen: a screen over a container menu, centred by its image size; ticks, draws and input go through the screen,
// and a click on a slot goes to the server's menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.client.event.ContainerScreenEvent;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.NetworkDirection;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    /** imageWidth */
    protected int f_97726_ = 176;
    /** imageHeight */
    protected int f_97727_ = 166;
    /** menu */
    protected final T f_97732_;
    /** hoveredSlot */
    protected Slot f_97734_;
    /** leftPos */
    protected int f_97735_;
    /** topPos */
    protected int f_97736_;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.f_97732_ = menu;
    }

    @Override
    protected void m_7856_() {
        this.f_97735_ = (f_96543_ - f_97726_) / 2;
        this.f_97736_ = (f_96544_ - f_97727_) / 2;
    }

    @Override
    public final void m_86600_() {
        super.m_86600_();
        m_181908_();
    }

    /** containerTick */
    protected void m_181908_() {
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Slots, their items and the carried stack are not drawn, unlike the game.
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        f_97734_ = m_97744_(mouseX, mouseY);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(f_97735_, f_97736_, 0.0F);
        m_280003_(graphics, mouseX, mouseY);
        MinecraftForge.EVENT_BUS.post(new ContainerScreenEvent.Render.Foreground(this, graphics, mouseX, mouseY));
        graphics.m_280168_().m_85849_();
    }

    /** renderBg */
    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    /** renderLabels: draws nothing */
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    /** renderTooltip: with nothing carried, the hovered slot's item posts Forge's RenderTooltipEvent.Pre (the tooltip draws nothing) */
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
        if (f_97734_ == null || !f_97734_.m_6657_() || !f_97732_.m_142621_().m_41619_()) return;
        MinecraftForge.EVENT_BUS.post(new RenderTooltipEvent.Pre(f_97734_.m_7993_(), graphics, mouseX, mouseY, graphics.m_280182_(),
                graphics.m_280206_(), f_96547_));
    }

    /** mouseClicked: a click the widgets don't take, on a slot, goes to the server's menu (shift-clicked, it quick-moves) */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        Slot slot = m_97744_(mouseX, mouseY);
        // A click off every slot does nothing, unlike the game, where a click outside the image
        // throws the carried stack.
        if (slot == null) return false;
        int menu = f_97732_.f_38840_, index = slot.f_40219_;
        boolean quickMove = m_96638_();
        LocalConnection.enqueue(NetworkDirection.PLAY_TO_SERVER, () -> {
            ServerPlayer player = LocalConnection.player();
            if (player.f_36096_.f_38840_ == menu) player.f_36096_.clicked(index, button, quickMove, player);
        });
        return true;
    }

    /** findSlot: the slot whose square (16 pixels and a pixel's border) holds the point, or null */
    protected Slot m_97744_(double mouseX, double mouseY) {
        // Inactive slots are found too, unlike the game, which skips a slot that is not active.
        for (Slot slot : f_97732_.f_38839_)
            if (mouseX >= f_97735_ + slot.f_40220_ - 1 && mouseX < f_97735_ + slot.f_40220_ + 17
                    && mouseY >= f_97736_ + slot.f_40221_ - 1 && mouseY < f_97736_ + slot.f_40221_ + 17) return slot;
        return null;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** onClose: the player closes its menu, which the server hears of */
    @Override
    public void m_7379_() {
        f_96541_.f_91074_.m_6915_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (super.m_7933_(keyCode, scanCode, modifiers)) return true;
        // Only the inventory key is checked, by key code alone; the game also swaps with the
        // hotbar number keys and drops with the drop key over a slot.
        if (f_96541_.f_91066_.f_92092_.getKey().m_84873_() == keyCode) {
            m_7379_();
            return true;
        }
        return false;
    }

    /** getMenu */
    public T m_6262_() {
        return f_97732_;
    }

    public Slot getSlotUnderMouse() {
        return f_97734_;
    }

    public int getXSize() {
        return f_97726_;
    }

    public int getYSize() {
        return f_97727_;
    }
}
