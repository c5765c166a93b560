// Stand-in for the Infinity mod: its client drawing hooks (the stone frame of the power screen). Drawing does
// nothing in the stand-in.
package net.pugmeowla.infinity.forge;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.client.screen.power.PowersScreen;

public class InfinityClientScripts {
    private static void renderPowerScreen(PowersScreen screen, GuiGraphics gui, int mouseX, int mouseY, float partialTick, ResourceLocation power) {
    }
}
