/*
 * Client-only helper that draws one square icon from a shared icon sheet texture, picking the icon
 * by its row and column in a grid of 16 by 16 pixel cells.
 */
package com.veldeno.eternity.lib.heroes.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class HEIconHelper {

    public static final ResourceLocation ICON_TEX = new ResourceLocation("eternity",
            "textures/gui/heroes_icons.png");

    private HEIconHelper() {
    }

    public static void drawIcon(Minecraft mc, GuiGraphics gui, int x, int y, int row, int column) {
        // The texture offset is (column * 16, row * 16) with a 16 by 16 size, so row 2, column 3
        // takes the cell at offset (48, 32).
        gui.m_280218_(ICON_TEX, x, y, column * 16, row * 16, 16, 16);
    }
}
