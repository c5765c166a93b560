/*
 * Static helpers that draw textured quads, solid and gradient rectangles, lines, text, items and
 * entities for GUI code written in the older immediate style. Every quad helper takes the shared
 * LegacyTessellator buffer, begins a GL_QUADS batch, adds four vertices and draws it before
 * returning. zLevel is the one piece of mutable state, and it is read by the 256-pixel textured
 * quad and by the gradient. The item, overlay and entity helpers go through LegacyGL.graphics(),
 * flush LegacyGL first, and do nothing when that returns null.
 */
package com.veldeno.eternity.client.gl;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

@OnlyIn(Dist.CLIENT)
public final class LegacyGui {

    public static final ResourceLocation ICONS = new ResourceLocation("textures/gui/icons.png");

    /**
     * Depth shared by every caller. drawTexturedModalRect(float…) and drawGradientRect place their
     * vertices at this depth, while the two custom-size helpers always use 0.
     */
    public static float zLevel;

    private LegacyGui() {
    }

    public static void drawTexturedModalRect(int x, int y, int u, int v, int width, int height) {
        drawTexturedModalRect((float) x, (float) y, u, v, width, height);
    }

    /**
     * UVs are texture pixels divided by 256, so the texture is treated as 256 by 256: u=16 and
     * width=32 map to 0.0625..0.1875. Vertices go bottom-left, bottom-right, top-right, then
     * top-left.
     */
    public static void drawTexturedModalRect(float x, float y, int u, int v, int width, int height) {
        float scale = 1.0F / 256.0F;
        LegacyBuffer buffer = LegacyTessellator.getInstance().getBuffer();
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_TEX);
        buffer.pos(x, y + height, zLevel).tex(u * scale, (v + height) * scale).endVertex();
        buffer.pos(x + width, y + height, zLevel).tex((u + width) * scale, (v + height) * scale).endVertex();
        buffer.pos(x + width, y, zLevel).tex((u + width) * scale, v * scale).endVertex();
        buffer.pos(x, y, zLevel).tex(u * scale, v * scale).endVertex();
        LegacyTessellator.getInstance().draw();
    }

    /**
     * Draws the same quad at depth 0, but UVs are divided by the given texture size, so u=32 and
     * width=16 on a 64-wide texture give 0.5..0.75.
     */
    public static void drawModalRectWithCustomSizedTexture(int x, int y, float u, float v, int width, int height,
                                                           float textureWidth, float textureHeight) {
        float scaleU = 1.0F / textureWidth;
        float scaleV = 1.0F / textureHeight;
        LegacyBuffer buffer = LegacyTessellator.getInstance().getBuffer();
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_TEX);
        buffer.pos(x, y + height, 0.0D).tex(u * scaleU, (v + height) * scaleV).endVertex();
        buffer.pos(x + width, y + height, 0.0D).tex((u + width) * scaleU, (v + height) * scaleV).endVertex();
        buffer.pos(x + width, y, 0.0D).tex((u + width) * scaleU, v * scaleV).endVertex();
        buffer.pos(x, y, 0.0D).tex(u * scaleU, v * scaleV).endVertex();
        LegacyTessellator.getInstance().draw();
    }

    /**
     * The sampled region (uWidth by vHeight) is separate from the drawn size (width by height), so
     * the region is stretched: a 16 by 16 region drawn at 32 by 32 is doubled.
     */
    public static void drawScaledCustomSizeModalRect(int x, int y, float u, float v, int uWidth, int vHeight,
                                                     int width, int height, float tileWidth, float tileHeight) {
        float scaleU = 1.0F / tileWidth;
        float scaleV = 1.0F / tileHeight;
        LegacyBuffer buffer = LegacyTessellator.getInstance().getBuffer();
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_TEX);
        buffer.pos(x, y + height, 0.0D).tex(u * scaleU, (v + vHeight) * scaleV).endVertex();
        buffer.pos(x + width, y + height, 0.0D).tex((u + uWidth) * scaleU, (v + vHeight) * scaleV).endVertex();
        buffer.pos(x + width, y, 0.0D).tex((u + uWidth) * scaleU, v * scaleV).endVertex();
        buffer.pos(x, y, 0.0D).tex(u * scaleU, v * scaleV).endVertex();
        LegacyTessellator.getInstance().draw();
    }

    public static void drawRect(int left, int top, int right, int bottom, int color) {
        int temp;
        // The swaps make left the larger x and top the larger y, so the corners come out in the
        // same order whichever way round the caller passes them.
        if (left < right) {
            temp = left;
            left = right;
            right = temp;
        }
        if (top < bottom) {
            temp = top;
            top = bottom;
            bottom = temp;
        }
        // Color is packed ARGB, so 0x80FF0000 gives alpha 128/255 (about 0.5) and red 1.0. The
        // mask after each shift keeps one byte, so a negative int still yields alpha in 0..1.
        float alpha = (float) (color >> 24 & 255) / 255.0F;
        float red = (float) (color >> 16 & 255) / 255.0F;
        float green = (float) (color >> 8 & 255) / 255.0F;
        float blue = (float) (color & 255) / 255.0F;
        LegacyBuffer buffer = LegacyTessellator.getInstance().getBuffer();
        // Texturing is off and blending is on while the flat quad draws. Afterwards the caller
        // always gets texturing on and blending off.
        LegacyGL.enableBlend();
        LegacyGL.disableTexture2D();
        LegacyGL.tryBlendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        LegacyGL.color(red, green, blue, alpha);
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION);
        buffer.pos(left, bottom, 0.0D).endVertex();
        buffer.pos(right, bottom, 0.0D).endVertex();
        buffer.pos(right, top, 0.0D).endVertex();
        buffer.pos(left, top, 0.0D).endVertex();
        LegacyTessellator.getInstance().draw();
        LegacyGL.enableTexture2D();
        LegacyGL.disableBlend();
    }

    /**
     * Draws a vertical gradient. Both ARGB colors are split as in drawRect; the two vertices at
     * top get startColor and the two at bottom get endColor.
     */
    public static void drawGradientRect(int left, int top, int right, int bottom, int startColor, int endColor) {
        float alpha1 = (float) (startColor >> 24 & 255) / 255.0F;
        float red1 = (float) (startColor >> 16 & 255) / 255.0F;
        float green1 = (float) (startColor >> 8 & 255) / 255.0F;
        float blue1 = (float) (startColor & 255) / 255.0F;
        float alpha2 = (float) (endColor >> 24 & 255) / 255.0F;
        float red2 = (float) (endColor >> 16 & 255) / 255.0F;
        float green2 = (float) (endColor >> 8 & 255) / 255.0F;
        float blue2 = (float) (endColor & 255) / 255.0F;
        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.disableAlpha();
        LegacyGL.tryBlendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        // The shade model is set to one value for the colored quad and to another after it. Alpha,
        // blending and texturing are likewise switched after the draw.
        LegacyGL.shadeModel(7425);
        LegacyBuffer buffer = LegacyTessellator.getInstance().getBuffer();
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        buffer.pos(right, top, zLevel).color(red1, green1, blue1, alpha1).endVertex();
        buffer.pos(left, top, zLevel).color(red1, green1, blue1, alpha1).endVertex();
        buffer.pos(left, bottom, zLevel).color(red2, green2, blue2, alpha2).endVertex();
        buffer.pos(right, bottom, zLevel).color(red2, green2, blue2, alpha2).endVertex();
        LegacyTessellator.getInstance().draw();
        LegacyGL.shadeModel(7424);
        LegacyGL.disableBlend();
        LegacyGL.enableAlpha();
        LegacyGL.enableTexture2D();
    }

    public static void drawHorizontalLine(int startX, int endX, int y, int color) {
        if (endX < startX) {
            int temp = startX;
            startX = endX;
            endX = temp;
        }
        // Adds one on x and y so that endX is included and the line is one pixel tall: 5 to 10
        // fills x 5 through 10.
        drawRect(startX, y, endX + 1, y + 1, color);
    }

    public static void drawVerticalLine(int x, int startY, int endY, int color) {
        if (endY < startY) {
            int temp = startY;
            startY = endY;
            endY = temp;
        }
        // The rectangle runs from startY+1 up to endY and is one pixel wide, so 2 to 8 fills rows
        // 3 through 7.
        drawRect(x, startY + 1, x + 1, endY, color);
    }

    public static int drawString(Font font, String text, float x, float y, int color) {
        return drawString(font, text, x, y, color, false);
    }

    public static int drawStringWithShadow(Font font, String text, float x, float y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    /**
     * Draws through the font into LegacyGL.buffers() with the current LegacyGL pose matrix. It
     * then calls LegacyGL.flush() before returning the int the font call produced.
     */
    public static int drawString(Font font, String text, float x, float y, int color, boolean shadow) {
        int end = font.m_271703_(text, x, y, color, shadow, LegacyGL.pose().m_85850_().m_252922_(), LegacyGL.buffers(),
                Font.DisplayMode.NORMAL, 0, 15728880);
        LegacyGL.flush();
        return end;
    }

    public static void renderItemAndEffectIntoGUI(ItemStack stack, int x, int y) {
        GuiGraphics graphics = LegacyGL.graphics();
        // Without a GuiGraphics from LegacyGL nothing is drawn. Otherwise LegacyGL is flushed
        // first, so earlier legacy output comes before the item.
        if (graphics != null) {
            LegacyGL.flush();
            graphics.m_280480_(stack, x, y);
            graphics.m_280262_();
        }
    }

    public static void renderItemOverlayIntoGUI(Font font, ItemStack stack, int x, int y, @Nullable String text) {
        GuiGraphics graphics = LegacyGL.graphics();
        if (graphics != null) {
            LegacyGL.flush();
            graphics.m_280302_(font, stack, x, y, text);
            graphics.m_280262_();
        }
    }

    public static void drawEntityOnScreen(int x, int y, int scale, float lookX, float lookY, LivingEntity entity) {
        GuiGraphics graphics = LegacyGL.graphics();
        if (graphics != null) {
            LegacyGL.flush();
            InventoryScreen.m_274545_(graphics, x, y, scale, lookX, lookY, entity);
            graphics.m_280262_();
        }
    }

    /**
     * Wraps text to width with the font's splitter and keeps each line's plain string, so style
     * information is dropped.
     */
    public static List<String> listFormattedStringToWidth(Font font, String text, int width) {
        List<String> lines = new ArrayList<>();
        for (FormattedText line : font.m_92865_().m_92432_(text, width, Style.f_131099_)) {
            lines.add(line.getString());
        }
        return lines;
    }

    public static void drawCenteredString(Font font, String text, int x, int y, int color) {
        // Shifts x left by half of font.m_92895_(text) and always uses the shadow variant. With
        // x=100 and a value of 40, the text starts at 80.
        drawStringWithShadow(font, text, x - font.m_92895_(text) / 2.0F, y, color);
    }

}
