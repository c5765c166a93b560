// Stand-in for Minecraft 1.20.1's PlayerFaceRenderer: drawing a player's face does nothing.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws nothing, unlike the game, which draws the skin's face.
 */
public class PlayerFaceRenderer {
    /** draw */
    public static void m_280354_(GuiGraphics graphics, ResourceLocation skin, int x, int y, int size) {
    }
}
