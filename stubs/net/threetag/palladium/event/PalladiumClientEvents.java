// Stand-in for Palladium: client events other mods listen to.
package net.threetag.palladium.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.client.screen.power.PowersScreen;
import net.threetag.palladiumcore.event.Event;

public interface PalladiumClientEvents {
    Event<RenderPowerScreen> RENDER_POWER_SCREEN = new Event<>();

    @FunctionalInterface
    interface RenderPowerScreen {
        void renderPowerScreen(PowersScreen screen, GuiGraphics gui, int mouseX, int mouseY, float partialTick, ResourceLocation tab);
    }
}
