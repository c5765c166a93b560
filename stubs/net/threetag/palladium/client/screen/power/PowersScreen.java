// Stand-in for Palladium: the power screen, its tabs and the selected one. Its first init makes one tab for each power
// the player has that isn't hidden (a tree when the power's gui display type says so, or, by default, when each of
// its abilities has a GUI position; else a list) and selects the first. It draws only through its selected tab (contents,
// window, tooltips) and the RENDER_POWER_SCREEN listeners; with more than one tab a click on a tab's header selects it,
// and a click the widgets and headers don't take goes to the selected tab.
package net.threetag.palladium.client.screen.power;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.threetag.palladium.event.PalladiumClientEvents;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.util.icon.IIcon;

public class PowersScreen extends Screen {
    private final List<PowerTab> tabs = new ArrayList<>();
    public PowerTab selectedTab;

    public PowersScreen() {
        super(Component.m_237115_("gui.palladium.powers"));
    }

    /** init */
    @Override
    protected void m_7856_() {
        Minecraft mc = this.f_96541_;
        if (!this.tabs.isEmpty() || mc.f_91074_ == null) return;
        PowerManager.getPowerHandler(mc.f_91074_).ifPresent(handler -> {
            for (IPowerHolder holder : handler.getPowerHolders().values()) {
                if (holder.getPower().isHidden()) continue;
                Power.GuiDisplayType type = holder.getPower().getGuiDisplayType();
                boolean tree = type == Power.GuiDisplayType.TREE || (type == Power.GuiDisplayType.AUTO && TreePowerTab.canBeTree(holder));
                PowerTab tab = tree ? TreePowerTab.create(mc, this, this.tabs.size(), holder) : ListPowerTab.create(mc, this, this.tabs.size(), holder);
                if (tab == null) continue;
                tab.populate();
                this.tabs.add(tab);
            }
        });
        if (!this.tabs.isEmpty()) {
            this.selectedTab = this.tabs.get(0);
            this.selectedTab.onOpened();
        }
    }

    /** The window, drawn centred: 252 wide and 196 high, the 234 by 169 inside and its frame. */
    private static final int WINDOW_WIDTH = 252, WINDOW_HEIGHT = 196;

    /**
     * render: the selected tab's contents in the inside (9 and 18 in from the window's corner), its window, then its
     * tooltips over them (drawn from the inside's corner, the mouse given from there too), then the listeners of
     * RENDER_POWER_SCREEN with that tab's power
     */
    @Override
    public void m_88315_(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        int offsetX = (this.f_96543_ - WINDOW_WIDTH) / 2, offsetY = (this.f_96544_ - WINDOW_HEIGHT) / 2;
        if (this.selectedTab != null) this.selectedTab.drawContents(gui, offsetX + 9, offsetY + 18, mouseX, mouseY, partialTick);
        renderWindow(gui, offsetX, offsetY);
        if (this.selectedTab != null) {
            gui.m_280168_().m_85836_();
            gui.m_280168_().m_252880_(offsetX + 9, offsetY + 18, 400.0F);
            this.selectedTab.drawTooltips(gui, mouseX - offsetX - 9, mouseY - offsetY - 18, offsetX, offsetY, partialTick, false);
            gui.m_280168_().m_85849_();
        }
        if (this.selectedTab != null) {
            for (PalladiumClientEvents.RenderPowerScreen listener : PalladiumClientEvents.RENDER_POWER_SCREEN.getListeners())
                listener.renderPowerScreen(this, gui, mouseX, mouseY, partialTick, this.selectedTab.powerHolder.getPower().getId());
        }
        super.m_88315_(gui, mouseX, mouseY, partialTick);
    }

    /** mouseClicked: the widgets, else a tab's header (which selects that tab), else the selected tab, have the click */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        int offsetX = (this.f_96543_ - WINDOW_WIDTH) / 2, offsetY = (this.f_96544_ - WINDOW_HEIGHT) / 2;
        for (PowerTab tab : this.tabs) {
            if (this.tabs.size() > 1 && tab.getType().isMouseOver(offsetX, offsetY, tab.getIndex(), mouseX, mouseY)) {
                if (tab != this.selectedTab) {
                    if (this.selectedTab != null) this.selectedTab.onClosed();
                    this.selectedTab = tab;
                    tab.onOpened();
                }
                return true;
            }
        }
        if (this.selectedTab != null) this.selectedTab.mouseClicked(mouseX, mouseY, button);
        return true;
    }

    private void renderWindow(GuiGraphics gui, int offsetX, int offsetY) {
        if (this.selectedTab != null) this.selectedTab.drawWindow(gui, offsetX, offsetY);
    }

    /** The button that shows the icon of the power the screen opened with. */
    public static class RotatingIconButton extends AbstractWidget {
        private final IIcon icon;

        public RotatingIconButton(IIcon icon) {
            super(0, 0, 0, 0, Component.m_237119_());
            this.icon = icon;
        }

        @Override
        protected void m_87963_(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        }

        public IIcon getIcon() {
            return this.icon;
        }
    }
}
