/*
 * Builds small procedural textures on the client by sampling a per-pixel color function, and
 * supplies the tileable noise used to shape them. texture fills the pixel array row by row,
 * uploads it, then sets linear filtering and repeat wrap on it. glow and wisp each build a
 * 64-pixel texture on their first call and return that same texture afterwards. fbm sums octaves
 * of perlin, which blends gradient values from the four surrounding lattice corners; gradient and
 * cells wrap lattice coordinates by period so the patterns tile.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyDynamicTexture;
import com.veldeno.eternity.client.gl.LegacyGL;

import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL11;

/**
 * Small, cached procedural textures built from noise, plus the noise helpers used to generate them.
 */
@OnlyIn(Dist.CLIENT)
final class ProcTex {

    private ProcTex() {}

    /**
     * Returns a packed ARGB color for a sample point whose u and v lie strictly inside 0 to 1.
     */
    @FunctionalInterface
    interface Pixel {
        int argb(float u, float v);
    }

    static LegacyDynamicTexture texture(int size, Pixel pixel) {
        return texture(size, size, pixel);
    }

    static LegacyDynamicTexture texture(int width, int height, Pixel pixel) {
        LegacyDynamicTexture tex = new LegacyDynamicTexture(width, height);
        int[] data = tex.getTextureData();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Samples at pixel centers, so for width 64 column 0 gets u = 0.5/64 ≈ 0.0078 and
                // column 63 gets ≈ 0.992; rows are stored at y * width + x.
                data[y * width + x] = pixel.argb((x + 0.5F) / width, (y + 0.5F) / height);
            }
        }
        tex.updateDynamicTexture();
        // Binding comes after the upload so the parameter calls below apply to this texture; it
        // stays bound on return.
        LegacyGL.bindTexture(tex.getGlTextureId());
        LegacyGL.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        LegacyGL.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        // Repeat wrap lets period-wrapped noise continue across the texture edge without a seam.
        LegacyGL.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        LegacyGL.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
        return tex;
    }

    /**
     * Each is filled on its first request and reused afterwards; both need a GL context when first
     * built.
     */
    private static LegacyDynamicTexture glow;
    private static LegacyDynamicTexture wisp;

    /** Soft white radial glow. */
    static LegacyDynamicTexture glow() {
        if (glow == null) {
            glow = texture(64, (u, v) -> {
                float dx = u - 0.5F;
                float dy = v - 0.5F;
                float d = Mth.m_14116_(dx * dx + dy * dy) * 2.0F;
                // Alpha is 0 once d reaches 1; at d = 0.5, a = 0.5^2.2 ≈ 0.22.
                float a = d >= 1.0F ? 0.0F : (float) Math.pow(1.0F - d, 2.2F);
                // Alpha goes in the top byte and RGB is fixed white.
                return ((int) (a * 255.0F)) << 24 | 0xFFFFFF;
            });
        }
        return glow;
    }

    /** Ragged, noise-dissolved white wisp. */
    static LegacyDynamicTexture wisp() {
        if (wisp == null) {
            wisp = texture(64, (u, v) -> {
                float dx = (u - 0.5F) * 2.0F;
                float dy = (v - 0.5F) * 2.0F;
                float d = Mth.m_14116_(dx * dx + dy * dy);
                float body = d >= 1.0F ? 0.0F : (float) Math.pow(1.0F - d, 1.3F);
                // u and v are scaled by 4 with period 4, so the noise wraps exactly once across
                // the texture; the result is centered on 0.5 and clamped to 0..1 before it erodes
                // the body.
                float fray = Mth.m_14036_(0.5F + fbm(u * 4.0F, v * 4.0F, 4, 4, 71) * 0.9F, 0.0F, 1.0F);
                // The 1.5 gain pushes the solid middle to full opacity after clamping.
                float a = Mth.m_14036_(body * fray * 1.5F, 0.0F, 1.0F);
                return ((int) (a * 255.0F)) << 24 | 0xFFFFFF;
            });
        }
        return wisp;
    }

    // --- noise helpers ---

    static int argb(float a, float r, float g, float b) {
        // Each channel is clamped to 0..1 and truncated to 0..255, so 1.0 gives 255 and 0.5 gives
        // 127.
        return ((int) (Mth.m_14036_(a, 0.0F, 1.0F) * 255.0F)) << 24
            | ((int) (Mth.m_14036_(r, 0.0F, 1.0F) * 255.0F)) << 16
            | ((int) (Mth.m_14036_(g, 0.0F, 1.0F) * 255.0F)) << 8
            | (int) (Mth.m_14036_(b, 0.0F, 1.0F) * 255.0F);
    }

    static float smooth(float x) {
        x = Mth.m_14036_(x, 0.0F, 1.0F);
        // For x = 0.25 this gives 0.0625 * 2.5 = 0.15625; inputs outside 0..1 give 0 or 1.
        return x * x * (3.0F - 2.0F * x);
    }

    /** Periodic fractal Perlin noise, wrapping over {@code period}. */
    static float fbm(float x, float y, int period, int octaves, int seed) {
        float sum = 0.0F;
        float amp = 0.65F;
        for (int o = 0; o < octaves; o++) {
            // Frequency and period double together, so every octave wraps at the same coordinate,
            // while amplitude halves: 0.65, 0.325, 0.1625 and so on.
            sum += amp * perlin(x * (1 << o), y * (1 << o), period << o, seed + o);
            amp *= 0.5F;
        }
        // The 1.4 gain rescales the sum; the result is not clamped.
        return sum * 1.4F;
    }

    /** Periodic Perlin gradient noise, roughly in [-1, 1]. */
    static float perlin(float x, float y, int period, int seed) {
        int x0 = Mth.m_14143_(x);
        int y0 = Mth.m_14143_(y);
        float fx = x - x0;
        float fy = y - y0;
        // Quintic fade 6t^5 - 15t^4 + 10t^3: at t = 0.5 it gives 0.5, and its slope is zero at 0
        // and 1, so cell borders show no creases.
        float u = fx * fx * fx * (fx * (fx * 6.0F - 15.0F) + 10.0F);
        float v = fy * fy * fy * (fy * (fy * 6.0F - 15.0F) + 10.0F);
        float n00 = gradient(x0, y0, period, seed, fx, fy);
        float n10 = gradient(x0 + 1, y0, period, seed, fx - 1.0F, fy);
        float n01 = gradient(x0, y0 + 1, period, seed, fx, fy - 1.0F);
        float n11 = gradient(x0 + 1, y0 + 1, period, seed, fx - 1.0F, fy - 1.0F);
        // Blends along x first, then along y.
        float a = n00 + u * (n10 - n00);
        float b = n01 + u * (n11 - n01);
        return (a + v * (b - a)) * 1.41F;
    }

    private static float gradient(int x, int y, int period, int seed, float dx, float dy) {
        // floorMod maps corners into 0..period-1, so corner period matches corner 0 and negative
        // corners wrap too; a period of 0 throws ArithmeticException.
        int h = Math.floorMod(x, period) * 374761393 + Math.floorMod(y, period) * 668265263 + seed * 1442695041;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        // The low 10 bits pick one of 1024 evenly spaced directions; the return is that direction
        // dotted with the offset from the corner.
        double angle = ((h & 1023) / 1024.0D) * Math.PI * 2.0D;
        return (float) (Math.cos(angle) * dx + Math.sin(angle) * dy);
    }

    /** Deterministic [0,1) hash of an integer cell. */
    static float hash(int x, int y, int seed) {
        int h = x * 374761393 + y * 668265263 + seed * 1442695041;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        // The low 24 bits over 2^24 give a value in [0, 1); x and y are not wrapped here, so
        // callers wrap them first.
        return (h & 0xFFFFFF) / 16777216.0F;
    }

    /** Periodic cellular (Worley) distances: {@code {f1, f2, cellId}} for the nearest and second-nearest feature points. */
    static float[] cells(float x, float y, int period, int seed) {
        int cx = Mth.m_14143_(x);
        int cy = Mth.m_14143_(y);
        // Distances are compared squared; 9 exceeds any squared distance within the 3x3
        // neighborhood, which stays under 8, so the first candidates always replace it.
        float d1 = 9.0F;
        float d2 = 9.0F;
        float id = 0.0F;
        for (int j = -1; j <= 1; j++) {
            for (int i = -1; i <= 1; i++) {
                int gx = cx + i;
                int gy = cy + j;
                // Only the hash inputs are wrapped, so feature points keep their unwrapped
                // positions near x and y while repeating every period cells.
                int wx = Math.floorMod(gx, period);
                int wy = Math.floorMod(gy, period);
                float px = gx + hash(wx, wy, seed);
                float py = gy + hash(wx, wy, seed + 7);
                float d = (px - x) * (px - x) + (py - y) * (py - y);
                if (d < d1) {
                    d2 = d1;
                    d1 = d;
                    // The id follows the nearest point; the previous nearest was moved to
                    // second-nearest above.
                    id = hash(wx, wy, seed + 13);
                } else if (d < d2) {
                    d2 = d;
                }
            }
        }
        return new float[] { Mth.m_14116_(d1), Mth.m_14116_(d2), id };
    }

}
