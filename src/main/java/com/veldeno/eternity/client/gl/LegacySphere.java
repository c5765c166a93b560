/*
 * Draws a sphere centred on the origin through the shared LegacyTessellator, as one quad strip per
 * stack from the pole at rho 0 to the opposite pole at rho pi. Each strip is begun, filled with
 * slices + 1 vertex pairs and drawn before the next starts. The inside flag negates normals, swaps
 * each vertex pair and mirrors z, so the surface faces inward.
 */
package com.veldeno.eternity.client.gl;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

@OnlyIn(Dist.CLIENT)
public final class LegacySphere
{
    private LegacySphere()
    {
    }

    public static void draw(float radius, int slices, int stacks, boolean inside)
    {
        float rho;
        float theta;
        float nsign;

        // Mirrors z for the inside case: with radius 1 the rho 0 pole lands at z 1 outside and at
        // z -1 inside.
        nsign=(inside?-1.0F:1.0F);

        // With stacks 4 each strip spans pi/4 of latitude; stacks 0 leaves the loop empty, so
        // nothing is drawn.
        float drho = (float)3.141592653589793 / stacks;
        float dtheta = (float)2.0 * (float)3.141592653589793 / slices;

        float x1, y1, z1, x2, y2, z2;
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();

        for (int i = 0; i < stacks; ++i) {
            rho = i * drho;
            // one strip of quads between the rings at rho and rho + drho
            buffer.begin(GL11.GL_QUAD_STRIP, LegacyFormat.POSITION_NORMAL);
            for (int j = 0; j <= slices; ++j) {
                float sinCache2;
                float sinCache1;
                float cosCache2;
                float cosCache1;
                // The last column reuses theta 0 instead of 2pi, so the seam closes on the same
                // coordinates as the first column.
                theta = (j == slices) ? 0.0f : (j * dtheta);
                cosCache1 = -(float)Math.sin((double)theta) * (float)Math.sin((double)rho);
                sinCache1 = (float)Math.cos((double)theta) * (float)Math.sin((double)rho);
                cosCache2 = nsign * (float)Math.cos((double)rho);
                sinCache2 = -(float)Math.sin((double)theta) * (float)Math.sin((double)(rho + drho));
                float cosCache1b = (float)Math.cos((double)theta) * (float)Math.sin((double)(rho + drho));
                float cosCache2b = nsign * (float)Math.cos((double)(rho + drho));
                // Inside emits the lower ring before the upper one, which reverses the strip's
                // winding.
                if (inside)
                {
                    x1 = sinCache2 * radius;
                    y1 = cosCache1b * radius;
                    z1 = cosCache2b * radius;

                    x2 = cosCache1 * radius;
                    y2 = sinCache1 * radius;
                    z2 = cosCache2 * radius;
                } else
                {
                    x1 = cosCache1 * radius;
                    y1 = sinCache1 * radius;
                    z1 = cosCache2 * radius;

                    x2 = sinCache2 * radius;
                    y2 = cosCache1b * radius;
                    z2 = cosCache2b * radius;
                }
                if (inside)
                {
                    buffer.pos(x1, y1, z1).normal(-sinCache2, -cosCache1b, -cosCache2b).endVertex();
                    buffer.pos(x2, y2, z2).normal(-cosCache1, -sinCache1, -cosCache2).endVertex();
                } else
                {
                    buffer.pos(x1, y1, z1).normal(cosCache1, sinCache1, cosCache2).endVertex();
                    buffer.pos(x2, y2, z2).normal(sinCache2, cosCache1b, cosCache2b).endVertex();
                }
            }
            tessellator.draw();
        }

    }

}
