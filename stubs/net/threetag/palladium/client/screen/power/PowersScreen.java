// Stand-in for Palladium: the power screen, its tabs and the selected one. It draws only through its tabs and the
// RENDER_POWER_SCREEN listeners.
package net.threetag.palladium.client.screen.power;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.threetag.palladium.event.PalladiumClientEvents;
import net.threetag.palladium.util.icon.IIcon;

public class PowersScreen extends Screen {
    private final List<PowerTab> tabs = new ArrayList<>();
    public PowerTab selectedTab;

    public PowersScreen() {
        super(Component.m_237115_("gui.palladium.powers"));
    }

    /** The window, drawn centred: 252 wide and 196 high, the 234 by 169 inside and its frame. */
    private static final int WINDOW_WIDTH = 252, WINDOW_HEIGHT = 196;

    /** render: the selected tab's window, then the listeners of RENDER_POWER_SCREEN with that tab's power */
    @Override
    public void m_88315_(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        renderWindow(gui, (this.f_96543_ - WINDOW_WIDTH) / 2, (this.f_96544_ - WINDOW_HEIGHT) / 2);
        if (this.selectedTab != null) {
            for (PalladiumClientEvents.RenderPowerScreen listener : PalladiumClientEvents.RENDER_POWER_SCREEN.getListeners())
                listener.renderPowerScreen(this, gui, mouseX, mouseY, partialTick, this.selectedTab.powerHolder.getPower().getId());
        }
        super.m_88315_(gui, mouseX, mouseY, partialTick);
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
