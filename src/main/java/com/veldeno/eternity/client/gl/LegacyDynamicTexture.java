/*
 * Gives callers a row-major ARGB int array of width times height pixels, and copies it into the
 * texture's native image on request. Red and blue are swapped on the way, so 0xFF112233 is written
 * as 0xFF332211. Nothing is written or uploaded if the image is absent.
 */
package com.veldeno.eternity.client.gl;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class LegacyDynamicTexture extends DynamicTexture {

    private final int width, height;
    private final int[] data;

    public LegacyDynamicTexture(int width, int height) {
        super(width, height, true);
        this.width = width;
        this.height = height;
        this.data = new int[width * height];
    }

    public int[] getTextureData() {
        return data;
    }

    public void updateDynamicTexture() {
        // Pending LegacyGL draws are flushed before the pixels are rewritten.
        LegacyGL.flushDraws();
        NativeImage image = m_117991_();
        if (image == null) {
            return;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = data[y * width + x];
                int abgr = (argb & 0xFF00FF00) | ((argb & 0x00FF0000) >>> 16) | ((argb & 0x000000FF) << 16);
                image.m_84988_(x, y, abgr);
            }
        }
        m_117985_();
    }

    public int getGlTextureId() {
        return m_117963_();
    }
}
