/*
 * Draws two nested, glowing, see-through cubes. renderByItem turns the system clock into ticks and
 * centres a 0.8-scaled copy in the item's block. draw, which other scenes can call directly, sets
 * additive, full-bright, untextured state. It builds the corners of a fixed outer cube and a
 * breathing, spinning inner one, and fills their faces. It then draws every edge and the joints
 * between matching corners in a single line batch. corners, faces and draw share one corner
 * numbering, in which bits 1, 2 and 4 pick the high x, y and z sides.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyItemRenderer;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.Util;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL11;

/**
 * The Tesseract: a glowing blue glass cube holding a smaller cube that turns inside it, their
 * corners joined as in a hypercube's shadow. Drawn as the item and, through draw, by the story's
 * ward scene.
 */
@OnlyIn(Dist.CLIENT)
public class TesseractRenderer extends LegacyItemRenderer {

    // RGB from 0 to 1: sky blue for the glass, a near-white blue for the core and edges.
    private static final float[] BLUE = {0.30F, 0.62F, 1.00F};
    private static final float[] PALE = {0.75F, 0.92F, 1.00F};

    @Override
    public void renderByItem(ItemStack stack, float partialTicks) {
        // The clock's milliseconds as ticks, 50 to a tick, wrapped each hour so the float keeps its
        // precision: an hour is 72,000 ticks.
        float time = (Util.m_137550_() % 3600000L) / 50.0F;
        // The push and pop keep the translate and scale local to this item.
        LegacyGL.pushMatrix();
        // Centred in the item's block at 0.8 across, so 0.1 stays free on each side.
        LegacyGL.translate(0.5F, 0.5F, 0.5F);
        LegacyGL.scale(0.8F, 0.8F, 0.8F);
        draw(time);
        LegacyGL.popMatrix();
    }

    /** Draws the cube centred on the origin, one unit across; age drives the turning and pulse. */
    public void draw(float age) {
        // The snapshot is taken before any state change and restored last; the line width is set
        // back separately.
        GlSnapshot before = GlSnapshot.take();
        LegacyGL.disableTexture2D();
        LegacyGL.disableLighting();
        // With culling off, the back faces of the glass show too and add to the glow.
        LegacyGL.disableCull();
        LegacyGL.disableAlpha();
        LegacyGL.enableBlend();
        // Additive blending with depth writes off makes the result independent of drawing order,
        // so the glass faces need no sorting and never hide one another.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.depthMask(false);
        // 33986 is LegacyGL.lightmapTexUnit; 240 on both axes is full light, so it glows in the
        // dark.
        LegacyGL.setLightmapTextureCoords(33986, 240.0F, 240.0F);

        // The glow swings between 0.7 and 1.0, once every 52 ticks (2π / 0.12).
        float pulse = 0.85F + 0.15F * Mth.m_14031_(age * 0.12F);
        // A half-size of 0.5 with no spin puts the outer cube from −0.5 to 0.5, one unit across.
        float[][] outer = corners(0.5F, 0.0F);
        // The inner cube breathes between 0.44 and 0.52 across and turns 0.035 radians a tick, a
        // full turn in about 180 ticks.
        float[][] inner = corners(0.24F + 0.02F * Mth.m_14031_(age * 0.2F), age * 0.035F);

        // Faint glass outside, at 0.22 alpha in full glow, round a brighter core at 0.45.
        faces(outer, BLUE, 0.22F * pulse);
        // The core is drawn after the glass, though with additive blending the order changes
        // nothing.
        faces(inner, PALE, 0.45F * pulse);

        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        // Edges 2 pixels wide, set back to 1 after.
        LegacyGL.glLineWidth(2.0F);
        buffer.begin(GL11.GL_LINES, LegacyFormat.POSITION_COLOR);

        // A corner's bits are its x, y and z sides, so setting one more gives a neighbour: corner 0's
        // are 1, 2 and 4. Each edge is drawn once, from its lower corner.
        for (int i = 0; i < 8; i++) {
            for (int bit = 1; bit < 8; bit <<= 1) {
                // Corner 5 (x and z high) with bit 2 gives 7. Bits 1 and 4 give 5 itself and are
                // skipped, since those edges are drawn from corners 4 and 1.
                int j = i | bit;

                if (j != i) {
                    line(buffer, outer[i], outer[j], PALE, 0.8F * pulse);
                    line(buffer, inner[i], inner[j], PALE, 0.9F * pulse);
                }
            }

            // The hypercube's extra edges, corner to corner.
            line(buffer, outer[i], inner[i], BLUE, 0.6F * pulse);
        }

        // One batch holds 12 outer edges, 12 inner edges and 8 joints: 32 lines.
        tessellator.draw();
        LegacyGL.glLineWidth(1.0F);
        before.restore();
    }

    /** The eight corners of a cube of the given half-size, turned about the vertical by spin. */
    private static float[][] corners(float half, float spin) {
        float cos = Mth.m_14089_(spin), sin = Mth.m_14031_(spin);
        float[][] out = new float[8][];

        for (int i = 0; i < 8; i++) {
            float x = (i & 1) == 0 ? -half : half;
            float y = (i & 2) == 0 ? -half : half;
            float z = (i & 4) == 0 ? -half : half;
            // The turn is about +Y: x′ = x cos − z sin, z′ = x sin + z cos. With spin 0, corner 5
            // stays at (half, −half, half).
            out[i] = new float[]{x * cos - z * sin, y, x * sin + z * cos};
        }

        return out;
    }

    /** The six faces, each as a quad of its four corners in order round it. */
    private static void faces(float[][] c, float[] col, float alpha) {
        // Corners by bits as in draw (x 1, y 2, z 4): {0, 1, 3, 2} is the face at low z.
        int[][] quads = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        // Each call opens and draws its own batch of six quads, so faces must not be called while
        // the line batch in draw is open.
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);

        for (int[] q : quads) {
            for (int k : q) {
                buffer.pos(c[k][0], c[k][1], c[k][2]).color(col[0], col[1], col[2], alpha).endVertex();
            }
        }

        tessellator.draw();
    }

    private static void line(LegacyBuffer buffer, float[] a, float[] b, float[] col, float alpha) {
        // Two vertices make one GL_LINES segment; this is only valid while a line batch is open.
        buffer.pos(a[0], a[1], a[2]).color(col[0], col[1], col[2], alpha).endVertex();
        buffer.pos(b[0], b[1], b[2]).color(col[0], col[1], col[2], alpha).endVertex();
    }
}
