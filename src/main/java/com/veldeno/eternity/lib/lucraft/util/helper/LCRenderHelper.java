/*
 * Small client-side drawing helpers: icons cut from a 16-pixel grid sheet, outlined text, and a
 * save-then-restore pair for LegacyGL lightmap coordinates. The two lightmap calls share static
 * state and must be called in order, set before restore.
 */
package com.veldeno.eternity.lib.lucraft.util.helper;

import com.veldeno.eternity.client.gl.LegacyGL;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class LCRenderHelper
{
	public static ResourceLocation iconTex = new ResourceLocation("eternity", "textures/gui/lucraft_icons.png");

	/**
	 * Holds the LegacyGL brightness that was active before the last setLightmapTextureCoords call.
	 * Only one level is kept, so a nested set overwrites it.
	 */
	private static float lastLightmapX;
	private static float lastLightmapY;
	
	private LCRenderHelper()
	{
	}
	
	public static void drawIcon(Minecraft mc, GuiGraphics gui, int x, int y, int row, int column)
	{
		// Each icon is a 16x16 cell. Row 2, column 3 samples the sheet at u = 48, v = 32.
		gui.m_280218_(iconTex, x, y, column * 16, row * 16, 16, 16);
	}
	
	/**
	 * Sets the lightmap coordinates, remembering the previous ones for {@link #restoreLightmapTextureCoords()}.
	 */
	public static void setLightmapTextureCoords(float lightmapBlock, float lightmapSky)
	{
		lastLightmapX = LegacyGL.lastBrightnessX;
		lastLightmapY = LegacyGL.lastBrightnessY;
		LegacyGL.setLightmapTextureCoords('\u84c2', lightmapBlock, lightmapSky);
	}
	
	public static void restoreLightmapTextureCoords()
	{
		// Writes back whatever the last set captured; calling it without a prior set writes the
		// default 0, 0.
		LegacyGL.setLightmapTextureCoords('\u84c2', lastLightmapX, lastLightmapY);
	}
	
	public static void drawStringWithOutline(GuiGraphics gui, String string, int posX, int posY, int fontColor, int outlineColor)
	{
		Minecraft mc = Minecraft.m_91087_();
		// Four copies shifted one pixel right, left, down and up form the outline. The fill is
		// drawn last so it sits on top of them.
		gui.m_280056_(mc.f_91062_, string, posX + 1, posY, outlineColor, false);
		gui.m_280056_(mc.f_91062_, string, posX - 1, posY, outlineColor, false);
		gui.m_280056_(mc.f_91062_, string, posX, posY + 1, outlineColor, false);
		gui.m_280056_(mc.f_91062_, string, posX, posY - 1, outlineColor, false);
		gui.m_280056_(mc.f_91062_, string, posX, posY, fontColor, false);
	}
}
