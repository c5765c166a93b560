/*
 * Draws a custom sky each frame. render sets up untextured, blended GL state with no depth writes.
 * It draws an amber dome of coloured quads unless the Champion's world is broken, then adds a star
 * field on top with additive blending. The stars are compiled into a list on the first call and
 * replayed every frame under a slow rotation driven by the world clock. The broken flag, read from
 * ChampionClient each frame, decides both whether the dome shows and how bright the stars are.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.ChampionClient;
import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Random;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

/**
 * The Tamarata's sky: a dusty amber dome with a few faint stars, and once the Champion's world is
 * broken, black space full of them. The stars turn slowly with the world's clock.
 */
@OnlyIn(Dist.CLIENT)
public final class TamarataSky {

    /**
     * The single instance keeps the compiled list between frames.
     */
    public static final TamarataSky INSTANCE = new TamarataSky();

    // RGB from 0 to 1: amber overhead, paler and yellower at the horizon.
    private static final float[] SKY = {0.79F, 0.47F, 0.29F};
    private static final float[] HORIZON = {0.86F, 0.58F, 0.38F};

    /**
     * This is −1 until the first render compiles the stars; after that the same list number is
     * replayed every frame.
     */
    private int starList = -1;

    private TamarataSky() {
    }

    public void render(float partialTicks, ClientLevel world, PoseStack pose) {
        boolean broken = ChampionClient.INSTANCE.broken();
        // World time plus the partial tick, so the rotation moves smoothly between ticks.
        float time = world.m_46467_() + partialTicks;

        // begin and end bracket the whole draw, as do pushMatrix and popMatrix, so the rotation
        // below doesn't reach anything drawn later.
        LegacyGL.begin(pose);
        LegacyGL.pushMatrix();
        LegacyGL.disableFog();
        LegacyGL.disableAlpha();
        // With culling off, the dome's quads show from inside whichever way they wind.
        LegacyGL.disableCull();
        LegacyGL.disableLighting();
        // The sky writes no depth, so everything drawn later shows in front of it.
        LegacyGL.depthMask(false);
        // Texturing is off because the dome carries only position and colour, and the stars only
        // position.
        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // 7425 is GL_SMOOTH, so the dome's colours blend between its vertices. 7424, GL_FLAT, is
        // set back at the end.
        LegacyGL.shadeModel(7425);

        if (!broken) {
            // Once the world is broken there is no dome, and the stars stand against whatever lies
            // behind them.
            dome();
        }

        if (starList < 0) {
            // This compiles on the first render only; stars begins and draws the tessellator
            // itself.
            starList = NexusRenderer.compile(TamarataSky::stars);
        }

        // Faint through the dust, bright once there is nothing left to hide them.
        float stars = broken ? 1.0F : 0.15F;
        // Stars add their light to what is behind them.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // 0.004 degrees a tick about a tilted axis: a full turn takes 90,000 ticks, 3.75 days.
        LegacyGL.rotate(time * 0.004F, 0.2F, 1.0F, 0.1F);
        // The star geometry has no colour of its own, so this warm white tints every star, and its
        // alpha carries the 0.15 or 1.0 brightness.
        LegacyGL.color(1.0F, 0.95F, 0.9F, stars);
        LegacyGL.callList(starList);
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);

        // From here the state is set to fixed values, not to what it was before, so cull and alpha
        // are left on and flat shading in force even if they were otherwise on entry.
        LegacyGL.depthMask(true);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.disableBlend();
        LegacyGL.enableTexture2D();
        LegacyGL.shadeModel(7424);
        LegacyGL.enableCull();
        LegacyGL.enableAlpha();
        LegacyGL.popMatrix();
        LegacyGL.end();
    }

    /** The amber dome, paler toward the horizon. */
    private static void dome() {
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        // 12 bands from straight down to straight up and 24 slices round, 15 degrees each, 100
        // blocks out, beyond the stars at 90.
        int stacks = 12;
        int slices = 24;
        double radius = 100;
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);

        for (int i = 0; i < stacks; i++) {
            // From -90 degrees, straight down, to 90, straight up.
            double t0 = -Math.PI / 2 + Math.PI * i / stacks;
            double t1 = -Math.PI / 2 + Math.PI * (i + 1) / stacks;

            for (int j = 0; j < slices; j++) {
                double p0 = 2 * Math.PI * j / slices;
                double p1 = 2 * Math.PI * (j + 1) / slices;
                // Each quad goes round from (t0, p0) through (t0, p1) and (t1, p1) to (t1, p0),
                // for 12 × 24 = 288 quads in all.
                vertex(buffer, t0, p0, radius);
                vertex(buffer, t0, p1, radius);
                vertex(buffer, t1, p1, radius);
                vertex(buffer, t1, p0, radius);
            }
        }

        tessellator.draw();
    }

    private static void vertex(LegacyBuffer buffer, double theta, double phi, double r) {
        double cos = Math.cos(theta);
        // The share of SKY: 0 at the horizon and 1 from about 39 degrees up or down, where
        // sin × 1.6 reaches 1.
        float k = (float) Math.min(1.0, Math.abs(Math.sin(theta)) * 1.6);
        // phi is the angle round the vertical, and y is up, at distance r from the centre.
        buffer.pos(cos * Math.cos(phi) * r, Math.sin(theta) * r, cos * Math.sin(phi) * r)
                .color(HORIZON[0] + (SKY[0] - HORIZON[0]) * k, HORIZON[1] + (SKY[1] - HORIZON[1]) * k,
                        HORIZON[2] + (SKY[2] - HORIZON[2]) * k, 1.0F)
                .endVertex();
    }

    /** 1200 small square stars scattered over a sphere, in a fixed layout. */
    private static void stars() {
        // A fixed seed: the stars lie the same on every start and for every player.
        Random random = new Random(10842L);
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        // Position only: render sets the colour before the list is called.
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION);

        // Of the 1200 points in the cube only those in the ball are kept, about 52%: some 630 stars.
        for (int i = 0; i < 1200; i++) {
            // Every pass draws x, y, z and then size, whether the point is kept or not, so the
            // same seed always gives the same layout.
            double x = random.nextFloat() * 2 - 1;
            double y = random.nextFloat() * 2 - 1;
            double z = random.nextFloat() * 2 - 1;
            // Half-widths from 0.15 to 0.27 blocks.
            double size = 0.15 + random.nextFloat() * 0.12;
            double len = x * x + y * y + z * z;

            // Points outside the ball would crowd the cube's corners; those within 0.1 of the
            // centre have no clear direction.
            if (len >= 1.0 || len < 0.01) {
                continue;
            }

            // Scaled to unit length, giving a direction from the centre.
            len = 1.0 / Math.sqrt(len);
            x *= len;
            y *= len;
            z *= len;
            // Pushed out to 90 blocks, inside the dome's 100.
            double px = x * 90, py = y * 90, pz = z * 90;
            // A square facing the centre: two axes across the direction to the star.
            double ux = -z, uz = x;
            // (−z, 0, x) is level and at right angles to the direction, as their dot product −zx +
            // xz is 0.
            double ul = Math.sqrt(ux * ux + uz * uz);

            // Straight up or down the first axis vanishes, so any level one will do.
            if (ul < 1.0e-4) {
                ux = 1;
                uz = 0;
                ul = 1;
            }

            ux = ux / ul * size;
            uz = uz / ul * size;
            // The second axis is the direction crossed with the first.
            double vx = y * uz, vy = z * ux - x * uz, vz = -y * ux;
            // The first axis is nonzero and at right angles to the unit direction, so this
            // cross-product length is not zero.
            double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
            vx = vx / vl * size;
            vy = vy / vl * size;
            vz = vz / vl * size;
            // The corners are the centre plus or minus each axis, taken in order round the square;
            // a half-width of 0.2 makes a star 0.4 blocks across.
            buffer.pos(px - ux - vx, py - vy, pz - uz - vz).endVertex();
            buffer.pos(px + ux - vx, py - vy, pz + uz - vz).endVertex();
            buffer.pos(px + ux + vx, py + vy, pz + uz + vz).endVertex();
            buffer.pos(px - ux + vx, py + vy, pz - uz + vz).endVertex();
        }

        tessellator.draw();
    }
}
