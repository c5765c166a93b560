/*
 * Immutable pair of texture offsets, set once in the constructor and read directly through its
 * public final fields.
 */
package com.veldeno.eternity.client.gl;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class LegacyTextureOffset
{
    public final int textureOffsetX;
    public final int textureOffsetY;

    public LegacyTextureOffset(int x, int y)
    {
        this.textureOffsetX = x;
        this.textureOffsetY = y;
    }
}
