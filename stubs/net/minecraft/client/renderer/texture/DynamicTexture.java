// Stand-in for Minecraft 1.20.1's DynamicTexture: a texture over an image kept in memory; uploading does nothing.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage image) {
        // Vanilla uploads the image to the GPU at this point, but nothing is sent here.
        this.pixels = image;
    }

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
    }

    /** getPixels */
    public NativeImage m_117991_() {
        return pixels;
    }

    /** upload */
    public void m_117985_() {
    }
}
