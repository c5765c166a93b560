package com.veldeno.eternity.client.gl;

import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

/**
 * Replacement for the old {@code RenderHelper}: standard item/GUI lighting and billboard
 * nameplate text, routed through {@link LegacyGL}.
 */
@OnlyIn(Dist.CLIENT)
public final class LegacyRenderHelper {

    private LegacyRenderHelper() {
    }

    /** Draws an item with the given display transform via the item renderer into the current buffers. */
    public static void renderItem(ItemStack stack, ItemDisplayContext transform) {
        // Draws into the shared buffers and flushes right away, so the item is drawn before the
        // caller changes any more LegacyGL state.
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91291_().m_269128_(stack, transform, LegacyGL.light(), OverlayTexture.f_118083_,
                LegacyGL.pose(), LegacyGL.buffers(), mc.f_91073_, 0);
        LegacyGL.flush();
    }

    /** Disables item lighting for a flat/GUI pass. */
    public static void disableStandardItemLighting() {
        LegacyGL.disableLighting();
    }

    /** Enables item lighting with the standard light setup. */
    public static void enableStandardItemLighting() {
        LegacyGL.enableLighting();
        LegacyGL.setStandardLights();
    }

    /** Same as {@link #enableStandardItemLighting()} but with the lights rotated for GUI/inventory item rendering. */
    public static void enableGUIStandardItemLighting() {
        // The push/pop limits the two rotations to the light setup inside, so the caller's pose
        // comes back unchanged and only the light directions are turned.
        LegacyGL.pushMatrix();
        LegacyGL.rotate(-30.0F, 0.0F, 1.0F, 0.0F);
        LegacyGL.rotate(165.0F, 1.0F, 0.0F, 0.0F);
        enableStandardItemLighting();
        LegacyGL.popMatrix();
    }

    /**
     * Draws an entity nameplate (billboard text over a translucent backdrop quad) at the given
     * offset. The pitch is inverted in the third-person frontal view so the text faces the viewer.
     */
    public static void drawNameplate(Font font, String str, float x, float y, float z, int verticalShift,
            float viewerYaw, float viewerPitch, boolean isThirdPersonFrontal, boolean isSneaking) {
        LegacyGL.pushMatrix();
        LegacyGL.translate(x, y, z);
        LegacyGL.rotate(-viewerYaw, 0.0F, 1.0F, 0.0F);
        LegacyGL.rotate((isThirdPersonFrontal ? -1 : 1) * viewerPitch, 1.0F, 0.0F, 0.0F);
        // Negative X and Y flip the text so it reads upright and unmirrored. At 0.025 a
        // 40-pixel-wide name spans one block.
        LegacyGL.scale(-0.025F, -0.025F, 0.025F);
        LegacyGL.disableLighting();
        // Depth writes stay off for the backdrop and the see-through pass so the label never hides
        // what is drawn behind it. When not sneaking, the depth test is also off so the label
        // shows through walls.
        LegacyGL.depthMask(false);
        if (!isSneaking) {
            LegacyGL.disableDepth();
        }
        LegacyGL.enableBlend();
        LegacyGL.tryBlendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ZERO);
        // The backdrop alpha is opacity / 1024, so 256 gives 0.25.
        int opacity = 256;
        // Integer division: a 41-pixel name gives 20, and the backdrop then spans -21 to 21 with
        // one pixel of margin.
        int halfWidth = font.m_92895_(str) / 2;
        LegacyGL.disableTexture2D();
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        buffer.pos(-halfWidth - 1, -1 + verticalShift, 0.0F).color(0.0F, 0.0F, 0.0F, (float) opacity / 1024.0F).endVertex();
        buffer.pos(-halfWidth - 1, 8 + verticalShift, 0.0F).color(0.0F, 0.0F, 0.0F, (float) opacity / 1024.0F).endVertex();
        buffer.pos(halfWidth + 1, 8 + verticalShift, 0.0F).color(0.0F, 0.0F, 0.0F, (float) opacity / 1024.0F).endVertex();
        buffer.pos(halfWidth + 1, -1 + verticalShift, 0.0F).color(0.0F, 0.0F, 0.0F, (float) opacity / 1024.0F).endVertex();
        tessellator.draw();
        LegacyGL.enableTexture2D();
        if (!isSneaking) {
            // A faint see-through pass (alpha 0x20) first, then depth on again and an opaque
            // normal pass on top. A sneaking entity gets only the faint normal pass, hidden by
            // walls.
            drawString(font, str, -halfWidth, verticalShift, 0x20FFFFFF, Font.DisplayMode.SEE_THROUGH);
            LegacyGL.enableDepth();
        }
        LegacyGL.depthMask(true);
        drawString(font, str, -halfWidth, verticalShift, isSneaking ? 0x20FFFFFF : -1, Font.DisplayMode.NORMAL);
        LegacyGL.enableLighting();
        LegacyGL.disableBlend();
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
        LegacyGL.popMatrix();
    }

    /**
     * Draws a chunk of text in batch with the current pose, at full brightness.
     */
    public static void drawString(Font font, String str, float x, float y, int color, Font.DisplayMode mode) {
        font.m_271703_(str, x, y, color, false, LegacyGL.pose().m_85850_().m_252922_(), LegacyGL.buffers(), mode, 0, 0xF000F0);
        LegacyGL.flush();
    }
}
