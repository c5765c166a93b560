/*
 * Owns one LegacyBuffer per instance and submits it: draw finishes the buffer, passes it to
 * LegacyGL.draw, then resets it so the next begin starts empty; getInstance hands out one shared
 * instance.
 */
package com.veldeno.eternity.client.gl;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class LegacyTessellator
{
    private static final LegacyTessellator INSTANCE = new LegacyTessellator();
    private final LegacyBuffer buffer;

    public LegacyTessellator()
    {
        this.buffer = new LegacyBuffer();
    }

    public static LegacyTessellator getInstance()
    {
        return INSTANCE;
    }

    public LegacyBuffer getBuffer()
    {
        return this.buffer;
    }

    public void draw()
    {
        buffer.finishDrawing();
        LegacyGL.draw(buffer);
        buffer.reset();
    }
}
