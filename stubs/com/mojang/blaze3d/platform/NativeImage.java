// Stand-in for Blaze3D's NativeImage (Minecraft 1.20.1): an RGBA image held in a Java array (ABGR ints as in vanilla), read from PNG with ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** read: a PNG stream */
    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("Could not load image");
        NativeImage result = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                result.m_84988_(x, y, (argb & 0xFF00FF00) | ((argb & 0x00FF0000) >>> 16) | ((argb & 0x000000FF) << 16));
            }
        }
        return result;
    }

    /** getWidth */
    public int m_84982_() {
        return width;
    }

    /** getHeight */
    public int m_85084_() {
        return height;
    }

    /** getPixelRGBA (ABGR) */
    public int m_84985_(int x, int y) {
        check(x, y);
        return pixels[x + y * width];
    }

    /** setPixelRGBA (ABGR) */
    public void m_84988_(int x, int y, int abgr) {
        check(x, y);
        pixels[x + y * width] = abgr;
    }

    private void check(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image: " + width + "x" + height);
        }
    }

    /**
     * Closing frees nothing and the pixels stay readable, while vanilla's close releases the
     * native memory, after which pixel access throws.
     */
    @Override
    public void close() {
    }
}
