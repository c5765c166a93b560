/*
 * Draws full-screen 2D overlays at depth -90 through the shared LegacyTessellator batch. render
 * layers a multiplied vignette, a dark tint, additive violet cracks and an additive colour flash.
 * renderVoid fades to black under drifting motes, and renderCorruption calls render, then draws
 * glitch bands, grains and a collapsing cell grid, handing over to renderVoid above 0.85. Each
 * public method turns off depth, culling and alpha test first and restores them with a white
 * current colour at its end. The one static Random is reseeded before every pattern, so the same
 * seed and inputs give the same picture each frame.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

/**
 * Full-screen effects drawn in screen space.
 *
 * <p>The vignette reuses the vanilla vignette texture under multiply
 * blending.
 */
@OnlyIn(Dist.CLIENT)
public final class ScreenFx {

    /**
     * Applied only as a multiply mask, so its bright texels darken the screen while black texels
     * leave it unchanged.
     */
    private static final ResourceLocation VIGNETTE =
            new ResourceLocation("textures/misc/vignette.png");

    /** Reseeded before each use so the patterns are deterministic. */
    private static final Random CRACKS = new Random();

    /** Glitch palette for corruption blocks (r, g, b). */
    private static final float[][] CORRUPT = {
            { 0.9F, 0.1F, 0.7F }, { 0.1F, 0.9F, 0.95F }, { 0.0F, 0.0F, 0.0F }, { 0.6F, 0.0F, 0.1F },
    };

    private ScreenFx() {}

    /**
     * @param darkness dark tint strength, clamped to 0..0.92.
     * @param vignette vignette strength, 0..1.
     * @param cracks   violet fracture strength, 0..1.
     * @param flash    additive flash strength, 0..1, in colour
     *                 {@code flashR, flashG, flashB}.
     */
    public static void render(double width, double height, float darkness, float vignette, float cracks,
                              float flash, float flashR, float flashG, float flashB, float time) {
        // Depth test and depth writes are off so overlays are never hidden and leave no depth
        // behind; alpha test is off so very faint fragments still blend.
        LegacyGL.disableDepth();
        LegacyGL.disableCull();
        LegacyGL.depthMask(false);
        LegacyGL.disableAlpha();
        LegacyGL.enableBlend();

        // Vanilla vignette, darkening the screen edges.
        if (vignette > 0.01F) {
            // RGB blending is dest * (1 - src colour), so the texture darkens rather than paints;
            // the separate alpha factors keep the source alpha and discard the old one.
            LegacyGL.bindTexture(VIGNETTE);
            LegacyGL.enableTexture2D();
            LegacyGL.tryBlendFuncSeparate(GlStateManager.SourceFactor.ZERO,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);

            // The current colour scales the texels, so it sets how strongly the edges darken;
            // renderCorruption may pass up to 1.2, which the clamp caps at 1.0.
            float v = Mth.m_14036_(vignette, 0.0F, 1.0F);
            LegacyGL.color(v, v, v, 1.0F);

            LegacyTessellator tess = LegacyTessellator.getInstance();
            LegacyBuffer buffer = tess.getBuffer();
            buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_TEX);
            buffer.pos(0, height, -90.0).tex(0, 1).endVertex();
            buffer.pos(width, height, -90.0).tex(1, 1).endVertex();
            buffer.pos(width, 0, -90.0).tex(1, 0).endVertex();
            buffer.pos(0, 0, -90.0).tex(0, 0).endVertex();
            tess.draw();
        }

        // Back to untextured, ordinary alpha blending for the solid tint.
        LegacyGL.disableTexture2D();
        LegacyGL.tryBlendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);

        // Capped at 0.92 so the tint never hides the scene completely; the colour is a near-black
        // violet.
        if (darkness > 0.005F) {
            rect(width, height, 0.01F, 0.0F, 0.025F, Mth.m_14036_(darkness, 0.0F, 0.92F));
        }

        if (cracks > 0.01F) {
            // Additive blending makes the cracks brighten; normal blending returns straight after
            // because the flash sets its own blend mode.
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            drawCracks(width, height, cracks, time);
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        }

        if (flash > 0.005F) {
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            rect(width, height, flashR, flashG, flashB, Mth.m_14036_(flash, 0.0F, 1.0F));
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        }

        // Restore default render state.
        LegacyGL.enableTexture2D();
        LegacyGL.depthMask(true);
        LegacyGL.enableDepth();
        LegacyGL.enableAlpha();
        LegacyGL.enableCull();
        // Resets the grey current colour left by the vignette step.
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** Fades the screen to black with faint drifting motes. */
    public static void renderVoid(double width, double height, float time, float fade) {
        LegacyGL.disableDepth();
        LegacyGL.depthMask(false);
        LegacyGL.disableAlpha();
        LegacyGL.disableCull();
        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);

        // At fade 1 the black rect is fully opaque and the motes are the only thing visible.
        rect(width, height, 0.0F, 0.0F, 0.0F, Mth.m_14036_(fade, 0.0F, 1.0F));

        // Sparse faint motes drifting sideways and pulsing.
        LegacyTessellator tess = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tess.getBuffer();
        // A fixed seed makes every frame draw the same 40 motes; each mote takes four random draws
        // in a fixed order, so inserting another draw shifts every mote after it.
        CRACKS.setSeed(4242L);
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        for (int i = 0; i < 40; i++) {
            // Each mote drifts right at 0.02 to 0.07 units per time unit and wraps at the right
            // edge, e.g. width 400, start 390, speed 0.05, time 400 gives 410 % 400 = 10.
            double x = (CRACKS.nextDouble() * width + time * (0.02 + CRACKS.nextDouble() * 0.05)) % width;
            double y = CRACKS.nextDouble() * height;
            // Each mote pulses on its own phase; cubing life keeps most motes dim, e.g. life 0.5
            // gives 0.35 * 0.125 = 0.044 before fade.
            float life = 0.5F + 0.5F * Mth.m_14031_(time * 0.01F + i * 1.7F);
            float a = 0.35F * life * life * life * fade;
            double s = 0.5 + CRACKS.nextDouble();
            buffer.pos(x - s, y + s, -90.0).color(0.7F, 0.65F, 1.0F, a).endVertex();
            buffer.pos(x + s, y + s, -90.0).color(0.7F, 0.65F, 1.0F, a).endVertex();
            buffer.pos(x + s, y - s, -90.0).color(0.7F, 0.65F, 1.0F, a).endVertex();
            buffer.pos(x - s, y - s, -90.0).color(0.7F, 0.65F, 1.0F, a).endVertex();
        }
        tess.draw();

        LegacyGL.enableTexture2D();
        LegacyGL.depthMask(true);
        LegacyGL.enableDepth();
        LegacyGL.enableAlpha();
        LegacyGL.enableCull();
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Screen corruption: darkening, vignette, glitch bands, noise grains and a
     * grid of cells dropping to black as {@code amount} rises; above 0.85 it
     * fades into the void. {@code masked} slows the pattern refresh and halves
     * the glitch alpha.
     */
    public static void renderCorruption(double width, double height, float amount,
                                        float time, boolean masked) {
        float visibility = Mth.m_14036_(amount, 0.0F, 1.0F);

        // Darken and vignette in proportion to the amount.
        render(width, height, visibility * 0.35F, visibility * 1.2F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, time);

        // render has just restored depth, culling and texture, so the overlay state is set again
        // here.
        LegacyGL.disableDepth();
        LegacyGL.depthMask(false);
        LegacyGL.disableAlpha();
        LegacyGL.disableCull();
        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);

        // The random pattern changes once per step of the quantized clock.
        int tick = (int) (time / (masked ? 24.0F : 3.0F));
        // The seed depends only on the tick, so bands, grains and grid colours stay fixed for 3
        // time units (24 when masked) and then jump to a new pattern.
        CRACKS.setSeed(tick * 341873128712L + 77L);
        float mute = masked ? 0.5F : 1.0F;

        LegacyTessellator tess = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tess.getBuffer();
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);

        // Horizontal glitch bands in palette colours.
        int bands = 2 + (int) (14.0F * visibility);
        // From 2 bands at visibility 0 up to 16 at 1; e.g. 0.5 gives 2 + 7 = 9.
        for (int b = 0; b < bands; b++) {
            double y = CRACKS.nextDouble() * height;
            double h = 1.0 + CRACKS.nextDouble() * (3.0 + 10.0 * visibility);
            // About half the bands start at the left edge; the rest may extend past the right
            // edge.
            double x0 = CRACKS.nextBoolean() ? 0.0 : CRACKS.nextDouble() * width;
            double x1 = x0 + width * (0.2 + CRACKS.nextDouble() * 0.8);
            float[] c = CORRUPT[CRACKS.nextInt(CORRUPT.length)];
            quad(buffer, x0, y, x1, y + h, c[0], c[1], c[2], (0.15F + 0.45F * visibility) * mute);
        }

        // Small noise grains.
        int motes = (int) (400.0F * visibility * visibility);
        // Grain count rises with the square of visibility: 0.5 gives 100 grains, 1.0 gives 400.
        for (int m = 0; m < motes; m++) {
            double x = CRACKS.nextDouble() * width;
            double y = CRACKS.nextDouble() * height;
            double s = 0.5 + CRACKS.nextDouble() * 1.5;
            float g = CRACKS.nextFloat();
            quad(buffer, x, y, x + s, y + s, g, g * 0.8F, g, (0.1F + 0.4F * visibility) * mute);
        }

        // Grid of cells, each with a fixed hashed threshold biased so the
        // centre goes last. Cells below the threshold turn black; those just
        // above flash a dimmed palette colour.
        int cols = 32;
        // Rows follow the aspect ratio so cells stay roughly square, e.g. 640 x 360 gives 18 rows
        // of 20 x 20 cells; at least one row is kept.
        int rows = Math.max(1, (int) Math.round(cols * height / width));
        double cw = width / cols;
        double ch = height / rows;
        // The threshold runs from -0.1 at visibility 0, where no cell collapses, to 1.05 at 1,
        // above the largest possible fall, so every cell is black; 0.5 gives 0.1875.
        float collapsed = visibility * visibility * 1.15F - 0.1F;
        for (int cx = 0; cx < cols; cx++) {
            for (int cy = 0; cy < rows; cy++) {
                // The hash uses only the cell coordinates, so each cell keeps the same threshold
                // across frames and ticks; int overflow wraps and stays deterministic.
                int hash = cx * 73856093 ^ cy * 19349663;
                hash ^= hash >>> 13;
                hash *= 1540483477;
                hash ^= hash >>> 15;
                double dx = (cx + 0.5) / cols - 0.5;
                double dy = (cy + 0.5) / rows - 0.5;
                // writhe is 1 at the screen centre and drops to 0 at a normalized distance of 2/3,
                // raising the threshold of central cells so they collapse last.
                double writhe = 1.0 - Math.min(1.0, Math.sqrt(dx * dx + dy * dy) * 1.5);
                // fall lies in [0, 1): 16 hash bits scaled to at most 0.55 plus 0.45 * writhe, so
                // a cell with writhe 0.9 never falls below 0.405.
                double fall = 0.55 * ((hash >>> 8) & 0xFFFF) / 65536.0 + 0.45 * writhe;
                // Cells under the threshold are solid black; a 0.06 band just above it shows the
                // collapse front in a dimmed palette colour.
                if (fall < collapsed) {
                    quad(buffer, cx * cw, cy * ch, (cx + 1) * cw, (cy + 1) * ch, 0, 0, 0, 1.0F);
                } else if (fall < collapsed + 0.06) {
                    // floorMod keeps the index in range when the hash is negative; adding tick
                    // changes the front's colours on each tick.
                    float[] c = CORRUPT[Math.floorMod(hash + tick, CORRUPT.length)];
                    quad(buffer, cx * cw, cy * ch, (cx + 1) * cw, (cy + 1) * ch,
                            c[0] * 0.6F, c[1] * 0.6F, c[2] * 0.6F, 0.75F);
                }
            }
        }

        // Bands, grains and cells go out in one batch, so cells are drawn over the grains and
        // bands.
        tess.draw();

        LegacyGL.enableTexture2D();
        LegacyGL.depthMask(true);
        LegacyGL.enableDepth();
        LegacyGL.enableAlpha();
        LegacyGL.enableCull();
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);

        // Near full corruption, fade into the void.
        if (visibility > 0.85F) {
            // Void fade goes from 0 at 0.85 to 1 at full visibility, e.g. 0.925 gives 0.5.
            renderVoid(width, height, time, (visibility - 0.85F) / 0.15F);
        }
    }

    /**
     * Adds one axis-aligned quad to a batch the caller has begun as GL_QUADS with position and
     * colour.
     */
    private static void quad(LegacyBuffer buffer, double x0, double y0, double x1, double y1,
                             float r, float g, float b, float a) {
        buffer.pos(x0, y1, -90.0).color(r, g, b, a).endVertex();
        buffer.pos(x1, y1, -90.0).color(r, g, b, a).endVertex();
        buffer.pos(x1, y0, -90.0).color(r, g, b, a).endVertex();
        buffer.pos(x0, y0, -90.0).color(r, g, b, a).endVertex();
    }

    /**
     * Fills the whole screen in its own batch, using the blend mode the caller has set.
     */
    private static void rect(double width, double height, float r, float g, float b, float a) {
        LegacyTessellator tess = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tess.getBuffer();
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        buffer.pos(0, height, -90.0).color(r, g, b, a).endVertex();
        buffer.pos(width, height, -90.0).color(r, g, b, a).endVertex();
        buffer.pos(width, 0, -90.0).color(r, g, b, a).endVertex();
        buffer.pos(0, 0, -90.0).color(r, g, b, a).endVertex();
        tess.draw();
    }

    private static void drawCracks(double width, double height, float amount, float time) {
        LegacyTessellator tess = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tess.getBuffer();
        // A fixed seed keeps every crack path the same each frame; amount only decides how far
        // along each path is drawn.
        CRACKS.setSeed(9001L);
        float flicker = 0.7F + 0.3F * Mth.m_14031_(time * 1.7F);
        double midX = width / 2.0;
        double midY = height / 2.0;
        double diag = Math.sqrt(width * width + height * height);

        int cracks = 14;
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        for (int c = 0; c < cracks; c++) {
            // Each crack starts on a random screen edge and heads for the centre.
            double x;
            double y;
            switch (CRACKS.nextInt(4)) {
                case 0 -> {
                    x = CRACKS.nextDouble() * width;
                    y = 0;
                }
                case 1 -> {
                    x = CRACKS.nextDouble() * width;
                    y = height;
                }
                case 2 -> {
                    x = 0;
                    y = CRACKS.nextDouble() * height;
                }
                default -> {
                    x = width;
                    y = CRACKS.nextDouble() * height;
                }
            }
            double angle = Math.atan2(midY - y, midX - x);
            int steps = 9;
            // Number of segments shown: amount * 9 times a per-crack factor of 0.6 to 1.0; e.g.
            // 0.5 * 9 * 0.8 = 3.6 draws segments 0 to 2 fully and segment 3 at 60%.
            float appear = amount * steps * (0.6F + CRACKS.nextFloat() * 0.4F);
            for (int s = 0; s < steps; s++) {
                // The random walk bends up to 0.6 rad each step and takes its draws even for
                // hidden segments, so the path shape does not change as amount grows.
                angle += (CRACKS.nextDouble() - 0.5) * 1.2;
                // Each segment is 2.5% to 5.5% of the screen diagonal long.
                double length = diag * (0.025 + CRACKS.nextDouble() * 0.03);
                double nx = x + Math.cos(angle) * length;
                double ny = y + Math.sin(angle) * length;

                if (s < appear) {
                    float t = Math.min(1.0F, appear - s);
                    double ex = x + (nx - x) * t;
                    double ey = y + (ny - y) * t;
                    // Alpha fades toward the tip and follows the shared flicker.
                    float a = 0.85F * flicker * (1.0F - (float) s / steps);
                    // A wide, dim violet glow first, then a thin bright core along the same
                    // segment.
                    segment(buffer, x, y, ex, ey, 3.5, 0.55F, 0.25F, 1.0F, a * 0.35F);
                    segment(buffer, x, y, ex, ey, 0.9, 1.0F, 0.92F, 1.0F, a);
                }
                // Always moves on to the full endpoint, so a partly drawn segment does not shorten
                // the rest of the path.
                x = nx;
                y = ny;
            }
        }
        tess.draw();
    }

    private static void segment(LegacyBuffer buffer, double x0, double y0, double x1, double y1,
                                double w, float r, float g, float b, float a) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        double len = Math.sqrt(dx * dx + dy * dy);
        // Skips near-zero segments so the normal below never divides by almost zero.
        if (len < 1.0E-4) {
            return;
        }
        // Unit perpendicular scaled by w, so the quad is 2w wide, centred on the segment.
        double nx = -dy / len * w;
        double ny = dx / len * w;
        buffer.pos(x0 - nx, y0 - ny, -90.0).color(r, g, b, a).endVertex();
        buffer.pos(x1 - nx, y1 - ny, -90.0).color(r, g, b, a).endVertex();
        buffer.pos(x1 + nx, y1 + ny, -90.0).color(r, g, b, a).endVertex();
        buffer.pos(x0 + nx, y0 + ny, -90.0).color(r, g, b, a).endVertex();
    }
}
