/*
 * Model part that can hide its own boxes while still drawing its children, stretch them per axis,
 * tint them, and force back-face culling. When nothing differs from the defaults it defers to the
 * base render; otherwise it repeats the part transform by hand so scale and tint wrap only its own
 * boxes.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyModel;
import com.veldeno.eternity.client.gl.LegacyModelBox;
import com.veldeno.eternity.client.gl.LegacyModelPart;
import com.veldeno.eternity.client.gl.LegacyTessellator;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class Peel extends LegacyModelPart
{
    private static final float DEG = 57.295776F;

    boolean peeled;
    float sx = 1.0F, sy = 1.0F, sz = 1.0F, grow = 1.0F;
    boolean sheet;
    float r = 1.0F, g = 1.0F, b = 1.0F;

    Peel(LegacyModel model, String name)
    {
        super(model, name);
    }

    /**
     * Resets every option except sheet.
     */
    void plain()
    {
        peeled = false;
        sx = sy = sz = grow = r = g = b = 1.0F;
    }

    @Override
    public void render(float scale)
    {
        if (!sheet)
        {
            draw(scale);
            return;
        }

        // Remembers whether culling was on so it can be turned back off afterwards.
        boolean culled = LegacyGL.isCullEnabled();
        LegacyGL.enableCull();
        draw(scale);

        if (!culled)
        {
            LegacyGL.disableCull();
        }
    }

    private void draw(float scale)
    {
        // grow multiplies sy, so sy = 2 with grow = 0.5 counts as unstretched.
        boolean stretched = sx != 1.0F || sy * grow != 1.0F || sz != 1.0F;
        boolean tinted = r != 1.0F || g != 1.0F || b != 1.0F;

        if (!peeled && !stretched && !tinted)
        {
            super.render(scale);
            return;
        }

        if (isHidden || !showModel)
        {
            return;
        }

        LegacyGL.translate(offsetX, offsetY, offsetZ);
        LegacyGL.pushMatrix();
        LegacyGL.translate(rotationPointX * scale, rotationPointY * scale, rotationPointZ * scale);

        // Angles are in radians; DEG (180/π) converts them for LegacyGL.rotate, applied in Z, Y, X
        // order.
        if (rotateAngleZ != 0.0F) LegacyGL.rotate(rotateAngleZ * DEG, 0.0F, 0.0F, 1.0F);
        if (rotateAngleY != 0.0F) LegacyGL.rotate(rotateAngleY * DEG, 0.0F, 1.0F, 0.0F);
        if (rotateAngleX != 0.0F) LegacyGL.rotate(rotateAngleX * DEG, 1.0F, 0.0F, 0.0F);

        if (!peeled)
        {
            LegacyGL.pushMatrix();
            // The clamp turns grow = 0 into a Y scale of 0.001 instead of zero.
            LegacyGL.scale(sx, Math.max(0.001F, sy * grow), sz);

            if (tinted) LegacyGL.color(r, g, b, 1.0F);
            renderOwn(scale);
            if (tinted) LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);

            LegacyGL.popMatrix();
        }

        // Children render even when peeled, outside the scaled matrix, so they are never
        // stretched.
        if (childModels != null)
        {
            for (LegacyModelPart child : childModels)
            {
                child.render(scale);
            }
        }

        LegacyGL.popMatrix();
        LegacyGL.translate(-offsetX, -offsetY, -offsetZ);
    }

    void renderOwn(float scale)
    {
        for (LegacyModelBox box : cubeList)
        {
            box.render(LegacyTessellator.getInstance().getBuffer(), scale);
        }
    }
}
