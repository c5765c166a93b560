// Stand-in for Palladium: the power screen, its tabs and the selected one. Drawing does nothing.
package net.threetag.palladium.client.screen.power;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.threetag.palladium.util.icon.IIcon;

public class PowersScreen extends Screen {
    private final List<PowerTab> tabs = new ArrayList<>();
    public PowerTab selectedTab;

    public PowersScreen() {
        super(Component.m_237115_("gui.palladium.powers"));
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
