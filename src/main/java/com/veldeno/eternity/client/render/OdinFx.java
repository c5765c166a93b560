/*
 * Draws client-only effects for Odin. Each nested Fx subclass gets a position, size, lifetime and
 * seed, and its render(camera, pt) rebuilds the geometry from elapsed time alone, in
 * camera-relative coordinates. Shapes come from WarlockFx strips, glows, rings and stars plus the
 * local flatLine, rune, bolt and triangle helpers. Glows use additive blending, and dark()
 * switches to alpha blending so SOOT layers darken the scene, then restores additive mode. Random
 * sources are re-seeded from the effect's seed, sometimes plus an age bucket, every frame, so
 * runes, cracks and motes stay put between frames. Spear and Raven are driven by update() calls
 * and end through end() or after five ticks without an update.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyRenderInfo;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.entity.EntityOdin;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

/**
 * Client-side effects for Odin: bright gold/ice glows over dark ink layers, runes, lightning and light columns, all
 * built on the WarlockFx flat-ribbon/glow-sprite primitives.
 */
@OnlyIn(Dist.CLIENT)
public final class OdinFx {

    /**
     * Shared vertical axis, used as the normal for ground rings and as the fallback heading when a
     * velocity is too short to normalise.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * RGB triples in 0..1 passed straight to the draw helpers; they are shared static arrays, so
     * callers must not write into them.
     */
    static final float[] WHITE = {1f, 1f, 1f};
    static final float[] GOLD = {1f, 0.8f, 0.35f};
    static final float[] PALE = {1f, 0.95f, 0.78f};
    static final float[] CYAN = {0.45f, 0.9f, 1f};
    static final float[] ICE = {0.75f, 0.95f, 1f};
    /** Dark ink colour for the alpha-blended layers drawn through dark(). */
    static final float[] SOOT = {0.03f, 0.03f, 0.04f};
    /** Height of the light columns above their ground point. */
    private static final double SKY = 320.0;

    private OdinFx() {
    }

    /** Rainbow colour for h (wraps every 1.0), lifted so no channel drops below 0.25. */
    static float[] hue(double h) {
        // Wrapping h into [0,1) first means negative inputs work too: -0.25 becomes 0.75.
        h -= Math.floor(h);
        // Each channel is a triangle wave over h*6 held to 0..1: for h = 0, r = 1 and g = b = 0;
        // for h = 1/3 (h*6 = 2), r = 0, g = 1 and b = 0.
        float r = (float) Mth.m_14008_(Math.abs(h * 6 - 3) - 1, 0, 1);
        float g = (float) Mth.m_14008_(2 - Math.abs(h * 6 - 2), 0, 1);
        float b = (float) Mth.m_14008_(2 - Math.abs(h * 6 - 4), 0, 1);
        // The 0.25 + 0.75 lift turns h = 0 into {1, 0.25, 0.25}, so no channel of a hued glow goes
        // fully dark.
        return new float[]{0.25f + 0.75f * r, 0.25f + 0.75f * g, 0.25f + 0.75f * b};
    }

    /**
     * Linear per-channel blend from a (k = 0) to b (k = 1), returned as a new array so the shared
     * colour constants stay untouched; k is not clamped.
     */
    private static float[] mix(float[] a, float[] b, float k) {
        return new float[]{a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k};
    }

    /**
     * Horizontal ribbon a -> b lying flat at the points' height, solid along its centre line and fading out toward
     * both edges.
     */
    static void flatLine(Vec3 a, Vec3 b, double width, float[] col, float alpha) {
        // Near-invisible ribbons are skipped before any buffer work.
        if (alpha <= 0.003f) return;
        Vec3 d = b.m_82546_(a);
        // Perpendicular to a->b in the horizontal plane; the vertical part is dropped, so the
        // ribbon lies flat whatever the slope.
        Vec3 side = new Vec3(-d.f_82481_, 0, d.f_82479_);
        // A purely vertical segment has no horizontal direction to spread along, so nothing is
        // drawn.
        if (side.m_82556_() < 1e-9) return;
        // Each half reaches width/2 from the centre line, so the whole ribbon is width across.
        side = side.m_82541_().m_82490_(width * 0.5);
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        // two triangle strips sharing the centre line, each going transparent at its outer edge
        buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
        // Vertices alternate outer edge (alpha 0) and centre (full alpha) at a, then at b, so the
        // strip forms two triangles with the fade running across the ribbon.
        buffer.pos(a.f_82479_ - side.f_82479_, a.f_82480_, a.f_82481_ - side.f_82481_)
                .color(col[0], col[1], col[2], 0f).endVertex();
        buffer.pos(a.f_82479_, a.f_82480_, a.f_82481_).color(col[0], col[1], col[2], alpha).endVertex();
        buffer.pos(b.f_82479_ - side.f_82479_, b.f_82480_, b.f_82481_ - side.f_82481_)
                .color(col[0], col[1], col[2], 0f).endVertex();
        buffer.pos(b.f_82479_, b.f_82480_, b.f_82481_).color(col[0], col[1], col[2], alpha).endVertex();
        // draw() flushes this strip, which is why begin() is called again before the mirrored one.
        tessellator.draw();
        // The second strip mirrors the first on the plus side, repeating the centre vertices at
        // full alpha.
        buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
        buffer.pos(a.f_82479_ + side.f_82479_, a.f_82480_, a.f_82481_ + side.f_82481_)
                .color(col[0], col[1], col[2], 0f).endVertex();
        buffer.pos(a.f_82479_, a.f_82480_, a.f_82481_).color(col[0], col[1], col[2], alpha).endVertex();
        buffer.pos(b.f_82479_ + side.f_82479_, b.f_82480_, b.f_82481_ + side.f_82481_)
                .color(col[0], col[1], col[2], 0f).endVertex();
        buffer.pos(b.f_82479_, b.f_82480_, b.f_82481_).color(col[0], col[1], col[2], alpha).endVertex();
        tessellator.draw();
    }

    /** Rune strokes on a 0..1 grid ({x0, y0, x1, y1}). */
    private static final double[][][] RUNES = {
            {{.3, 0, .3, 1}, {.3, 1, .75, .72}, {.3, .7, .75, .42}},
            {{.3, 0, .3, 1}, {.3, .75, .75, 1}, {.3, .45, .75, .75}},
            {{.3, 0, .3, 1}, {.3, .75, .72, .5}, {.72, .5, .3, .25}},
            {{.3, 0, .3, 1}, {.3, 1, .72, .78}, {.72, .78, .3, .55}, {.3, .55, .72, 0}},
            {{.72, 1, .3, .5}, {.3, .5, .72, 0}},
            {{.2, 0, .8, 1}, {.8, 0, .2, 1}},
            {{.25, 0, .25, 1}, {.75, 0, .75, 1}, {.25, .65, .75, .35}},
            {{.5, 0, .5, 1}, {.28, .66, .72, .36}},
            {{.5, 0, .5, 1}, {.2, .70, .5, 1}, {.5, 1, .8, .70}},
            {{.5, 0, .5, 1}, {.5, .55, .2, 1}, {.5, .55, .8, 1}},
            {{.72, 1, .3, .62}, {.3, .62, .72, .38}, {.72, .38, .3, 0}},
            {{.2, 0, .2, 1}, {.2, 1, .8, 0}, {.8, 0, .8, 1}, {.8, 1, .2, 0}},
            {{.5, 1, .8, .62}, {.8, .62, .5, .25}, {.5, .25, .2, .62}, {.2, .62, .5, 1}, {.5, .25, .2, 0}, {.5, .25, .8, 0}},
    };

    /** One rune laid flat as ribbons, x along {@code along} and y along {@code out}, centered at c. */
    static void rune(int which, Vec3 c, Vec3 along, Vec3 out, double size, double width, float[] col, float alpha) {
        // floorMod maps any index onto the 13 glyphs, including negatives: -1 picks the last glyph
        // and 13 wraps back to the first.
        double[][] strokes = RUNES[Math.floorMod(which, RUNES.length)];
        for (double[] s : strokes) {
            // Grid 0.5 lands on c, and x is squeezed to 0.7 of size so glyphs are taller than
            // wide; for stroke {.3, 0, .3, 1} at size 1, a sits 0.14 back along `along` and 0.5
            // back along `out`.
            Vec3 a = c.m_82549_(along.m_82490_((s[0] - .5) * size * 0.7)).m_82549_(out.m_82490_((s[1] - .5) * size));
            Vec3 b = c.m_82549_(along.m_82490_((s[2] - .5) * size * 0.7)).m_82549_(out.m_82490_((s[3] - .5) * size));
            // Each stroke is its own ribbon, so strokes overlap where they meet and those spots
            // are drawn twice.
            flatLine(a, b, width, col, alpha);
        }
    }

    /** A vertical billboard rune at c (faces the camera). */
    static void runeUp(int which, Vec3 c, double size, double width, float[] col, float alpha) {
        double[][] strokes = RUNES[Math.floorMod(which, RUNES.length)];
        // Only the horizontal rotation components are used, so the glyph turns about the vertical
        // axis to face the camera but never tilts.
        float rx = LegacyRenderInfo.getRotationX(), rz = LegacyRenderInfo.getRotationZ();
        Vec3 right = new Vec3(rx, 0, rz);
        for (double[] s : strokes) {
            // Unlike rune(), grid y maps straight to world height, so the glyph always stands
            // upright.
            Vec3 a = c.m_82549_(right.m_82490_((s[0] - .5) * size * 0.7)).m_82520_(0, (s[1] - .5) * size, 0);
            Vec3 b = c.m_82549_(right.m_82490_((s[2] - .5) * size * 0.7)).m_82520_(0, (s[3] - .5) * size, 0);
            // Strokes go through WarlockFx.strip rather than flatLine, because flatLine draws
            // nothing for a vertical segment and most glyphs have vertical strokes.
            WarlockFx.strip(a, b, width, col, alpha);
        }
    }

    /** Ring of runes around c. */
    static void runeRing(Vec3 c, double radius, int count, double size, double spin, long seed, float[] col, float alpha) {
        // A new Random from the same seed gives the same glyph sequence every frame, so only spin
        // moves the ring; another seed reshuffles the glyphs.
        java.util.Random rand = new java.util.Random(seed);
        for (int i = 0; i < count; i++) {
            // Glyphs are evenly spaced (count 18 gives 20-degree steps), and the whole set is
            // offset by spin radians.
            double a = spin + Math.PI * 2 * i / count;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            // along is the tangent and out the radial direction, so each glyph's top points away
            // from the centre; stroke width is size*0.12.
            Vec3 along = new Vec3(-out.f_82481_, 0, out.f_82479_);
            rune(rand.nextInt(RUNES.length), c.m_82549_(out.m_82490_(radius)), along, out, size, size * 0.12, col, alpha);
        }
    }

    /** Jagged lightning bolt a -> b (white core + colored sheath). */
    static void bolt(Vec3 a, Vec3 b, java.util.Random rand, double width, float[] col, float alpha) {
        Vec3 d = b.m_82546_(a);
        double len = d.m_82553_();
        // Degenerate or nearly invisible bolts are skipped, which also keeps len away from zero
        // before it is divided into.
        if (len < 1e-3 || alpha <= 0.01f) return;
        // Two sideways axes from WarlockFx.basis, used to scatter each joint off the straight
        // line.
        Vec3[] side = WarlockFx.basis(d.m_82490_(1 / len));
        // At least three segments, two per block of length: a 4-block bolt gets 8 segments.
        int steps = Math.max(3, (int) (len * 2));
        Vec3 prev = a;
        for (int s = 1; s <= steps; s++) {
            double f = (double) s / steps;
            // Jitter follows a sine along the bolt, peaking mid-way at 0.12*len per axis; the last
            // joint gets none, so the bolt ends exactly at b.
            double jag = s == steps ? 0 : Math.sin(f * Math.PI) * len * 0.12;
            // The two Gaussian draws per joint come from the caller's Random, so the caller's
            // seeding decides how long one bolt shape lasts.
            Vec3 p = a.m_82549_(d.m_82490_(f)).m_82549_(side[0].m_82490_(rand.nextGaussian() * jag))
                    .m_82549_(side[1].m_82490_(rand.nextGaussian() * jag));
            // The wide tinted sheath goes down first, then the thin white core over it.
            WarlockFx.strip(prev, p, width * 3, col, 0.35f * alpha);
            WarlockFx.strip(prev, p, width, WHITE, 0.9f * alpha);
            prev = p;
        }
    }

    /** Dark ink layer (alpha blend), then back to additive glow. */
    static void dark(Runnable draw) {
        // Standard alpha blending lets dark SOOT cover what lies behind it; additive blending
        // would add almost nothing for such a dark colour.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        draw.run();
        // Additive mode is restored afterwards whatever draw did, so callers rely on additive
        // blending outside dark().
        WarlockFx.additive();
    }

    /** Rainbow light column from the sky to the ground point: it drops in when {@code dir > 0}, otherwise fades in,
     *  and lifts away into the sky over its last 16 ticks. */
    public static class Bifrost extends FxRenderer.Fx {
        final Vec3 ground;
        final double radius;
        final boolean falls;
        final long seed;

        public Bifrost(Vec3 ground, double radius, int dir, int lifetime, long seed) {
            super(lifetime);
            this.ground = ground;
            this.radius = radius;
            // Only the sign of dir is kept: positive makes the column fall from the sky, zero or
            // negative fades it in where it stands.
            falls = dir > 0;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float pt) {
            float t = age + pt;
            // When falling, fallen eases from 0 to 1 over 7 ticks: at t = 3.5 it is 0.5^1.6 ≈
            // 0.33, so the front is about 106 blocks below the top.
            double top = ground.f_82480_ + SKY, fallen = falls ? Math.min(1, Math.pow(t / 7.0, 1.6)) : 1;
            // over the last 16 ticks the column's bottom lifts off into the sky
            double rise = smooth((t - (lifetime - 16)) / 16f);
            // bottom climbs from the ground to the top as rise goes from 0 to 1; with lifetime 60,
            // at t = 52 rise = smooth(0.25) ≈ 0.156 and the bottom is about 50 blocks up.
            double bottom = ground.f_82480_ + (top - ground.f_82480_) * rise;
            double front = top - (top - ground.f_82480_) * fallen;
            // The visible foot is the higher of the two: the falling front early on, the lifting
            // bottom at the end.
            double foot = Math.max(bottom, front);
            // Nothing is drawn while less than a block of column remains, as at t = 0 of a falling
            // column where front equals top; this also keeps span at least 1 for the modulo below.
            if (foot >= top - 1) return;
            float in = falls ? 1 : Mth.m_14036_(t / 3f, 0, 1);
            float out = (float) (1 - rise * rise);
            // The lift fade is floored at 0.2 so the column stays visible while it rises away; a
            // non-falling column ramps in over 3 ticks.
            float a = in * Math.max(.2f, out);
            Vec3 base = new Vec3(ground.f_82479_, foot, ground.f_82481_).m_82546_(camera);
            Vec3 high = new Vec3(ground.f_82479_, top, ground.f_82481_).m_82546_(camera);
            // The radius breathes by ±6% over time.
            double r = radius * (1 + 0.06 * Mth.m_14031_(t * 0.9f));
            // halo, core band, helix ribbons, inner column
            WarlockFx.strip(base, high, r * 2.6, ICE, 0.14f * a);
            for (int i = 0; i < 7; i++) {
                // Seven hued bands, each with its own slow sideways wobble, narrow from 1.55r to
                // 0.71r and cycle through the rainbow with time.
                double wob = Mth.m_14031_(t * 0.35f + i * 1.3f) * r * 0.12;
                Vec3 off = new Vec3(wob, 0, -wob);
                WarlockFx.strip(base.m_82549_(off), high.m_82549_(off), r * (1.55 - i * 0.14), hue(t * 0.015 + i / 7.0), 0.2f * a);
            }
            WarlockFx.strip(base, high, r * 0.62, CYAN, 0.55f * a);
            WarlockFx.strip(base, high, r * 0.28, WHITE, 0.95f * a);
            // streaks rise up the column
            double span = Math.min(top - foot, 90);
            for (int k = 0; k < 14; k++) {
                // Golden-angle steps (about 137.5 degrees) spread the 14 streaks around the axis
                // without lining up; seed % 7 rotates the set.
                double ang = k * 2.39996 + (seed % 7);
                // Each streak climbs 4.5 blocks per tick and wraps back to the foot, and k*37.3
                // staggers their starting heights.
                double y0 = foot + ((t * 4.5 + k * 37.3) % span);
                Vec3 side = new Vec3(Math.cos(ang) * r * 0.55, 0, Math.sin(ang) * r * 0.55);
                Vec3 s1 = new Vec3(ground.f_82479_, y0 + 6, ground.f_82481_).m_82549_(side).m_82546_(camera);
                Vec3 s0 = new Vec3(ground.f_82479_, y0, ground.f_82481_).m_82549_(side).m_82546_(camera);
                // Every third streak is hued; the rest are white.
                WarlockFx.strip(s0, s1, r * 0.08, k % 3 == 0 ? hue(k * 0.13 + t * 0.01) : WHITE, 0.55f * a);
            }
            // rising embers: climb, fade, drift
            for (int k = 0; k < 46; k++) {
                double ang = k * 2.39996 + t * (.08 + (k % 5) * .02);
                // Ember height loops through 0..22 blocks above the foot at per-ember speeds;
                // alpha drops linearly to zero at the top of the loop, and the orbit widens
                // slightly as the ember rises.
                double h = (k * 13.7 + t * (.8 + k % 3 * .5)) % 22;
                double rr = r * (1.1 + (k % 4) * .35) + h * 0.05;
                Vec3 m = new Vec3(ground.f_82479_ + Math.cos(ang) * rr, foot + h, ground.f_82481_ + Math.sin(ang) * rr).m_82546_(camera);
                WarlockFx.glow(m, .18 + (k % 3) * .06, hue(k * 0.071 + t * 0.004), 0.75f * a * (1 - (float) (h / 22)));
            }
            // ground impact while it holds: flash and rings
            if (front <= ground.f_82480_ + 0.5 && rise < .98) {
                Vec3 g = new Vec3(ground.f_82479_, ground.f_82480_ + .1, ground.f_82481_).m_82546_(camera);
                // hit is 1 at t = 7, when the fall lands, and decays to about 0.49 by t = 13; a
                // column that fades in gets no burst.
                float hit = falls ? (float) Math.exp(-Math.max(0, t - 7) * 0.12) : 0f;
                WarlockFx.glow(g.m_82520_(0, .8, 0), r * (2.4 + 4 * hit), WHITE, (0.6f + 0.4f * hit) * a);
                WarlockFx.glow(g.m_82520_(0, .5, 0), r * 3.5, CYAN, 0.35f * a);
                for (int p = 0; p < 3; p++) {
                    // Three rings share one cycle a third apart; each expands from r to 6r over
                    // about 16.7 ticks as it fades.
                    double ph = (t * 0.06 + p / 3.0) % 1;
                    WarlockFx.ring(g, UP, r * (1 + ph * 5), r * 0.35, hue(ph + t * 0.01), 0.5f * (1 - (float) ph) * a);
                }
            }
        }
    }

    /** Ground seal: rune-ringed wards over an ink disc, cooling from ice-white to gold. */
    public static class Seal extends FxRenderer.Fx {
        final Vec3 at;
        final double radius;
        final long seed;

        public Seal(Vec3 at, double radius, int lifetime, long seed) {
            super(lifetime);
            this.at = at;
            this.radius = radius;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float pt) {
            float t = age + pt, p = progress(pt);
            // Fades in over 6 ticks; heat falls from 1 at spawn to about 0.37 at t = 90, shifting
            // the colour from the ice-white mix toward GOLD.
            float in = Mth.m_14036_(t / 6f, 0, 1), heat = (float) Math.exp(-t / 90.0);
            // The fade starts once progress passes 0.7 and is eased by smooth().
            float fade = 1 - smooth((p - .7f) / .3f), a = in * fade;
            // Lifted 0.06 so the rings sit above the ground; the ink disc goes 0.01 below that to
            // stay underneath.
            Vec3 c = at.m_82546_(camera).m_82520_(0, .06, 0);
            float[] col = mix(GOLD, mix(ICE, WHITE, 0.4f), heat);
            // The ink disc is drawn first, so the glowing wards drawn afterwards land on the
            // darkened area.
            dark(() -> WarlockFx.flat(c.m_82520_(0, -0.01, 0), radius * 1.15, SOOT, 0.55f * a));
            double spin = t * .004;
            // wards
            WarlockFx.ring(c, UP, radius, 0.18, col, 0.9f * a);
            WarlockFx.ring(c, UP, radius * 0.93, 0.08, col, 0.7f * a);
            WarlockFx.ring(c, UP, radius * 0.62, 0.12, col, 0.8f * a);
            WarlockFx.ring(c, UP, radius * 0.30, 0.10, col, 0.7f * a);
            // rotating rune bands
            runeRing(c, radius * 0.78, 18, radius * 0.17, spin, seed, col, 0.85f * a);
            runeRing(c, radius * 0.46, 10, radius * 0.12, -spin * 1.5, seed + 3, col, 0.75f * a);
            // curved veins across the floor
            for (int i = 0; i < 12; i++) {
                double ang = Math.PI * 2 * i / 12 + spin;
                for (int s = 0; s < 6; s++) {
                    double f0 = s / 6.0, f1 = (s + 1) / 6.0;
                    // Along its six segments each vein's radius swings between 0.32 and 0.60 of
                    // radius, starting at 0.46, while its angle sweeps 0.6 radians, which curves
                    // the stroke.
                    double r0 = radius * (0.32 + 0.28 * (.5 + .5 * Math.sin(f0 * Math.PI * 2))), r1 = radius * (0.32 + 0.28 * (.5 + .5 * Math.sin(f1 * Math.PI * 2)));
                    Vec3 q0 = c.m_82520_(Math.cos(ang + f0 * .6) * r0, 0, Math.sin(ang + f0 * .6) * r0);
                    Vec3 q1 = c.m_82520_(Math.cos(ang + f1 * .6) * r1, 0, Math.sin(ang + f1 * .6) * r1);
                    flatLine(q0, q1, radius * 0.03, col, 0.6f * a);
                }
            }
            // The central glow lasts only while heat is above 0.2, which is about the first 145
            // ticks.
            if (heat > .2f) WarlockFx.glow(c.m_82520_(0, .3, 0), radius * 1.2, col, 0.25f * heat * a);
        }
    }

    /** Swirling vortex hanging {@code height} above its anchor: spiral arms wind down, bolts crackle out. */
    public static class Vortex extends FxRenderer.Fx {
        final Vec3 at;
        final double height, radius;
        final long seed;

        public Vortex(Vec3 at, double height, double radius, int lifetime, long seed) {
            super(lifetime);
            this.at = at;
            this.height = height;
            this.radius = radius;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float pt) {
            float t = age + pt, p = progress(pt);
            // Grows over the first 55% of progress and fades over the last 15%; a multiplies the
            // two.
            float grow = smooth(p / .55f), fade = 1 - smooth((p - .85f) / .15f), a = grow * fade;
            // The radius starts at a quarter of full size and reaches it when grow hits 1.
            double r = radius * (0.25 + 0.75 * grow);
            // The centre hangs height blocks above the anchor.
            Vec3 c = at.m_82520_(0, height, 0).m_82546_(camera);
            double spin = t * 0.025;

            dark(() -> {  // dark rings under the swirl
                for (int k = 0; k < 6; k++) {
                    // Six soot rings step outward from 0.35r to 1.0r, each darker than the one
                    // inside it.
                    WarlockFx.ring(c, UP, r * (0.35 + k * 0.13), r * 0.12, SOOT, (0.25f + k * 0.06f) * a);
                }
            });
            // spiral veins winding down from the centre
            for (int arm = 0; arm < 4; arm++) {
                // The four arms start 90 degrees apart and all turn with spin.
                double a0 = arm * Math.PI / 2 + spin;
                Vec3 prev = c;
                for (int s = 1; s <= 18; s++) {
                    double f = s / 18.0, ang = a0 + f * 3.2;
                    // Along an arm each joint moves out to r, down 4 blocks and round 3.2 radians;
                    // width tapers toward the tip but never drops below 0.3.
                    Vec3 q = c.m_82520_(Math.cos(ang) * r * f, -f * 4, Math.sin(ang) * r * f);
                    WarlockFx.strip(prev, q, r * 0.06 * (1.2 - f) + 0.3, hue(f * 0.8 + t * 0.01 + arm * 0.25), 0.4f * a * (float) (1 - f * 0.6));
                    prev = q;
                }
            }
            WarlockFx.glow(c, r * 0.45, WHITE, 0.85f * a);
            WarlockFx.glow(c, r * 0.9, CYAN, 0.35f * a);
            // star burst and an occasional bolt
            WarlockFx.star(c, r * 0.1, r * (0.6 + 0.2 * Mth.m_14031_(t * 0.3f)), 16, seed, (float) spin, ICE, 0.6f * a);
            // Integer age / 3 re-seeds every three ticks, so a bolt keeps its shape for three
            // ticks, and about one bucket in three shows a bolt.
            java.util.Random rand = new java.util.Random(seed + age / 3);
            if (rand.nextInt(3) == 0) {
                double ang = rand.nextDouble() * Math.PI * 2;
                // The same Random also shapes the bolt's jag, tying it to the same bucket.
                OdinFx.bolt(c, c.m_82520_(Math.cos(ang) * r * .9, -rand.nextDouble() * 4, Math.sin(ang) * r * .9), rand, 0.12, CYAN, a);
            }
        }
    }

    /** Brief blinding flare. */
    public static class Flare extends FxRenderer.Fx {
        final Vec3 at;
        final double size;
        final long seed;

        public Flare(Vec3 at, double size, long seed) {
            // Fixed 28-tick lifetime.
            super(28);
            this.at = at;
            this.size = size;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float pt) {
            // f decays from 1 at the start to about 0.14 halfway and 0.02 at the end.
            float p = progress(pt), f = (float) Math.exp(-p * 4);
            Vec3 c = at.m_82546_(camera);
            // Camera-right in the horizontal plane, so the streaks lie across the view.
            Vec3 right = new Vec3(LegacyRenderInfo.getRotationX(), 0, LegacyRenderInfo.getRotationZ());
            // Streak half-length grows from 10 to about 23.7 times size as f decays.
            double len = size * (10 + 14 * (1 - f));
            WarlockFx.glow(c, size * (1.5 + 2.5 * f), WHITE, 0.95f * f);
            WarlockFx.glow(c, size * 4, CYAN, 0.45f * f);
            // horizontal flare streaks across the view
            WarlockFx.strip(c.m_82546_(right.m_82490_(len)), c.m_82549_(right.m_82490_(len)), size * 0.35, size * 0.35, CYAN, CYAN, 0.7f * f, 0.7f * f);
            WarlockFx.strip(c.m_82546_(right.m_82490_(len * 0.6)), c.m_82549_(right.m_82490_(len * 0.6)), size * 0.12, WHITE, 0.95f * f);
            WarlockFx.star(c, size * 0.3, size * (2.5 + 2 * p), 12, seed, p, WHITE, 0.8f * f);
        }
    }

    /** Thrown spear: gold comet with a bright core and a rune-marked wake; ends when updates stop. */
    public static class Spear extends FxRenderer.Fx {
        public final int id;
        /**
         * pos is the latest update and prev the one before; render blends between them by pt. vel
         * starts at zero, which render treats as pointing up.
         */
        Vec3 pos, prev, vel = Vec3.f_82478_;
        boolean returning;
        int sinceUpdate;
        /**
         * Recent positions, newest first, capped at ten by update().
         */
        final Deque<Vec3> trail = new ArrayDeque<>();

        public Spear(int id, Vec3 pos) {
            // A very long lifetime, because the effect is closed through end() or tick() instead.
            super(100000);
            this.id = id;
            this.prev = pos;
            this.pos = pos;
        }

        public void update(Vec3 at, Vec3 vel, boolean returning) {
            // The old position joins the wake before pos is replaced.
            trail.addFirst(pos);
            while (trail.size() > 10) trail.removeLast();
            prev = pos;
            pos = at;
            this.vel = vel;
            this.returning = returning;
            // Resetting the counter stops tick() from ending the effect while updates keep
            // arriving.
            sinceUpdate = 0;
        }

        public void end() {
            // Sets age to lifetime, the same state the effect would reach by ageing out.
            age = lifetime;
        }

        @Override
        void tick() {
            // Five ticks in a row with no update end the spear.
            if (++sinceUpdate > 4) end();
        }

        @Override
        void render(Vec3 camera, float pt) {
            // Interpolated between the last two updates by pt, then made camera-relative.
            Vec3 p = prev.m_82549_(pos.m_82546_(prev).m_82490_(pt)).m_82546_(camera);
            // Near-zero velocity falls back to UP, so normalising never meets a zero vector.
            Vec3 dir = vel.m_82556_() < 1e-6 ? UP : vel.m_82541_();
            // The shaft runs 3.4 blocks behind the point and 0.6 ahead.
            Vec3 tail = p.m_82546_(dir.m_82490_(3.4)), head = p.m_82549_(dir.m_82490_(0.6));
            // soft outer shaft, then the bright core
            WarlockFx.strip(tail, head, 0.06, 0.32, GOLD, GOLD, 0.15f, 0.65f);
            WarlockFx.strip(tail, head, 0.03, 0.10, PALE, WHITE, 0.4f, 0.95f);
            WarlockFx.glow(head, 0.55, WHITE, 0.9f);
            WarlockFx.glow(head, 1.4, GOLD, 0.40f);
            // wake fades with age; every other point carries a rune
            Vec3 last = tail;
            int i = 0;
            for (Vec3 q : trail) {
                // Wake points are shifted back by the same 3.4 so the wake trails from the tail;
                // they use the current dir, so the whole wake swings when the spear turns.
                Vec3 qc = q.m_82546_(camera).m_82546_(dir.m_82490_(3.4));
                // k falls from 1 at the newest point to 0.1 at the tenth, shrinking width, rune
                // size and alpha.
                float k = 1 - i / 10f;
                WarlockFx.strip(last, qc, 0.25 * k, GOLD, 0.35f * k);
                // Runes sit on points 0, 2, 4 and so on; id*7 + i gives each spear its own glyph
                // sequence, tied to the index rather than to the point.
                if (i % 2 == 0) runeUp(id * 7 + i, qc, 0.45 * k, 0.04, PALE, 0.6f * k);
                last = qc;
                i++;
            }
        }
    }

    /** Spear impact: gold burst, expanding ring, rising runes and bolts (one-shot). */
    public static class SpearHit extends FxRenderer.Fx {
        final Vec3 at;
        final double size;
        final long seed;

        public SpearHit(Vec3 at, double size, long seed) {
            super(22);
            this.at = at;
            this.size = size;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float pt) {
            // flash is gone after the first third of the effect; fade is linear.
            float p = progress(pt), fade = 1 - p, flash = Math.max(0, 1 - p * 3);
            Vec3 c = at.m_82546_(camera);
            WarlockFx.glow(c, size * (1.2 + 2 * flash), WHITE, 0.95f * flash);
            WarlockFx.glow(c, size * 2.8, GOLD, 0.5f * fade);
            WarlockFx.star(c, size * 0.2, size * (1.5 + 2 * p), 14, seed, p * 0.5f, PALE, 0.85f * fade);
            // expanding impact ring
            double grow = 1 - Math.pow(1 - p, 2.5);
            WarlockFx.ring(c, UP, size * (0.4 + grow * 2.6), size * 0.3, GOLD, 0.7f * fade);
            // glyphs flying up
            for (int i = 0; i < 8; i++) {
                // seed % 5 adds a per-seed angle offset in radians.
                double ang = Math.PI * 2 * i / 8 + seed % 5;
                Vec3 q = c.m_82520_(Math.cos(ang) * size * (0.6 + grow * 2.4), 0.3 + grow, Math.sin(ang) * size * (0.6 + grow * 2.4));
                runeUp((int) (seed + i), q, size * 0.5, 0.05, PALE, 0.8f * fade);
            }
            // gold bolts, mostly upward
            java.util.Random rand = new java.util.Random(seed + age / 2);
            for (int i = 0; i < 4; i++) {
                // A Gaussian direction with y shrunk and raised by 0.3 tilts bolts upward; their
                // length is 1.5 to 3 times size.
                Vec3 d = new Vec3(rand.nextGaussian(), rand.nextGaussian() * 0.6 + 0.3, rand.nextGaussian()).m_82541_();
                bolt(c, c.m_82549_(d.m_82490_(size * (1.5 + rand.nextDouble() * 1.5))), rand, 0.05, GOLD, fade);
            }
        }
    }

    /** Expanding ground ring with gold stakes and runes, reaching {@code max} radius over {@code ticks}. */
    public static class Ring extends FxRenderer.Fx {
        final Vec3 at;
        final double max;
        final long seed;

        public Ring(Vec3 at, double max, int ticks, long seed) {
            // Ten extra ticks let the ring hold at full size while it fades.
            super(ticks + 10);
            this.at = at;
            this.max = max;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float pt) {
            // run reaches 1 at t = ticks, and the radius goes from 1 to max: max 11 over 20 ticks
            // grows half a block per tick.
            float t = age + pt, run = Mth.m_14036_(t / (lifetime - 10), 0, 1);
            // The fade covers the last 12 ticks, starting 2 ticks before expansion ends.
            float fade = 1 - smooth((t - (lifetime - 12)) / 12f);
            double r = 1 + run * (max - 1);
            Vec3 c = at.m_82546_(camera).m_82520_(0, 0.08, 0);
            WarlockFx.ring(c, UP, r, 0.9, PALE, 0.9f * fade);
            WarlockFx.ring(c, UP, r * 0.97, 0.3, WHITE, 0.95f * fade);
            WarlockFx.ring(c, UP, r * 0.80, 0.5, GOLD, 0.35f * fade);
            WarlockFx.ring(c, UP, r * 0.55, 0.4, GOLD, 0.18f * fade);
            // gold stakes around the rim
            int n = (int) Math.max(12, r * 4);
            for (int i = 0; i < n; i++) {
                double ang = Math.PI * 2 * i / n;
                Vec3 foot = c.m_82520_(Math.cos(ang) * r, 0, Math.sin(ang) * r);
                // Each stake tapers from 0.35 to 0.05 wide, runs from GOLD at its foot to PALE at
                // its top with alpha 0.55 down to 0, and bobs in height.
                WarlockFx.strip(foot, foot.m_82520_(0, 1.2 + 0.4 * Mth.m_14031_(t * 0.8f + i), 0), 0.35, 0.05, GOLD, PALE, 0.55f * fade, 0f);
            }
            // Runes sit 0.6 inside the rim: at least six, and 1.2 per block of radius.
            runeRing(c, r - 0.6, (int) Math.max(6, r * 1.2), 0.90, t * 0.01, seed, PALE, 0.8f * fade);
        }
    }

    /** Power gathering at Odin's blade: motes converge, runes orbit, and bolts grow with progress. */
    public static class Gather extends FxRenderer.Fx {
        final int entity;
        final long seed;

        public Gather(int entity, int ticks, long seed) {
            super(ticks);
            this.entity = entity;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float pt) {
            // The entity is looked up by id every frame; while it is missing or not an EntityOdin,
            // nothing is drawn.
            Entity e = Minecraft.m_91087_().f_91073_.m_6815_(entity);
            if (!(e instanceof EntityOdin)) return;
            float t = age + pt, p = progress(pt), fade = 1 - smooth((p - .85f) / .15f);
            // lerpOffset moves the blade point from the entity's current position back to where it
            // is drawn at pt.
            Vec3 blade = ((EntityOdin) e).bladeAt().m_82546_(camera).m_82549_(lerpOffset(e, pt));
            WarlockFx.glow(blade, 0.6 + 1.4 * p, WHITE, (0.5f + 0.4f * p) * fade);
            WarlockFx.glow(blade, 1.6 + 2.5 * p, GOLD, 0.35f * fade);
            // The star's seed changes every two ticks, so its rays flicker at that rate.
            WarlockFx.star(blade, 0.15, 1.2 + 2.2 * p, 10, seed + age / 2, t * 0.05f, PALE, 0.6f * fade);
            // Re-created from the bare seed every frame, so each mote keeps its start phase, speed
            // and direction; the order of draws in the loop must stay the same, or every mote
            // jumps.
            java.util.Random rand = new java.util.Random(seed);
            for (int i = 0; i < 24; i++) {   // motes gliding into the blade, each on its own cycle
                // Phase cycles through 0..1 at 0.03 to 0.06 per tick; a mote flies from 5 blocks
                // out at phase 0 into the blade at phase 1, growing and brightening as it arrives.
                double phase = (rand.nextDouble() + t * (.03 + rand.nextDouble() * .03)) % 1;
                Vec3 d = new Vec3(rand.nextGaussian(), rand.nextGaussian(), rand.nextGaussian()).m_82541_();
                Vec3 q = blade.m_82549_(d.m_82490_((1 - phase) * 5.0));
                WarlockFx.glow(q, 0.12 + 0.10 * phase, i % 2 == 0 ? PALE : GOLD, 0.8f * (float) phase * fade);
            }
            // rune chorus orbiting the blade
            for (int i = 0; i < 8; i++) {
                double ang = Math.PI * 2 * i / 8 + t * 0.08;
                // Eight runes orbit 1.6 blocks out, bobbing ±0.4 in height.
                runeUp((int) seed + i, blade.m_82520_(Math.cos(ang) * 1.6, Math.sin(t * 0.1 + i) * 0.4, Math.sin(ang) * 1.6), 0.45, 0.04, PALE, 0.7f * fade);
            }
            java.util.Random bolts = new java.util.Random(seed + age / 2);
            for (int i = 0; i < 2; i++) {    // bolts grow longer and brighter with progress
                Vec3 d = new Vec3(bolts.nextGaussian(), bolts.nextGaussian(), bolts.nextGaussian()).m_82541_();
                // Bolt length is 1.5 at progress 0 and up to 3.5 at the end; alpha is scaled by p,
                // so the bolts start invisible.
                OdinFx.bolt(blade, blade.m_82549_(d.m_82490_(1.5 + bolts.nextDouble() * 2.0 * p)), bolts, 0.04, GOLD, fade * p);
            }
        }
    }

    /** Offset from the entity's current position to its position interpolated at pt. */
    private static Vec3 lerpOffset(Entity e, float pt) {
        // (old - current) * (1 - pt): at pt = 0 the offset lands on the previous tick's position,
        // and at pt = 1 it is zero.
        return new Vec3((e.f_19790_ - e.m_20185_()) * (1 - pt), (e.f_19791_ - e.m_20186_()) * (1 - pt), (e.f_19792_ - e.m_20189_()) * (1 - pt));
    }

    /** Ground mark: pulsing rune ring, a white ring closing inward, and a light beam growing with progress. */
    public static class Mark extends FxRenderer.Fx {
        final Vec3 at;
        final double radius;
        final long seed;

        public Mark(Vec3 at, double radius, int ticks, long seed) {
            super(ticks);
            this.at = at;
            this.radius = radius;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float pt) {
            float t = age + pt, p = progress(pt);
            Vec3 c = at.m_82546_(camera).m_82520_(0, 0.07, 0);
            // Pulse speed rises with progress, from 0.4 to 1.4 radians per tick.
            float pulse = 0.7f + 0.3f * Mth.m_14031_(t * (0.4f + p));
            float[] col = hue(t * .02 + (seed % 10) * .1);   // cycling colour, offset per seed
            WarlockFx.ring(c, UP, radius, 0.15, col, 0.85f * pulse);
            // The white ring closes from radius to 0.08 of radius at full progress and is never
            // faded.
            WarlockFx.ring(c, UP, radius * (1 - p * 0.92), 0.12, WHITE, 0.9f);
            runeRing(c, radius * 0.7, 8, radius * 0.25, t * 0.03, seed, col, 0.7f * pulse);
            WarlockFx.glow(c.m_82520_(0, .2, 0), radius * .8, col, 0.2f + 0.3f * p);
            // light pillar widening and brightening with progress
            WarlockFx.strip(c, c.m_82520_(0, 60, 0), radius * .12 * p, col, 0.25f * p);
        }
    }

    /** Sky strike: a rainbow light column slamming down, a ground flash and ring, then a scorched ink disc. */
    public static class Strike extends FxRenderer.Fx {
        final Vec3 at;
        final double radius;
        final long seed;

        public Strike(Vec3 at, double radius, long seed) {
            super(20);
            this.at = at;
            this.radius = radius;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float pt) {
            float t = age + pt, p = progress(pt);
            // Brightness decays from 1 to about 0.17 at t = 10 and 0.03 at t = 20.
            float a = (float) Math.exp(-t * 0.18);
            Vec3 g = at.m_82546_(camera).m_82520_(0, 0.1, 0);
            Vec3 top = g.m_82520_(0, SKY, 0);
            // The column narrows from 1.3 to nearly 0.7 of radius as a decays.
            double r = radius * (0.7 + 0.6 * a);
            WarlockFx.strip(g, top, r * 2.2, ICE, 0.2f * a);
            for (int i = 0; i < 5; i++) {
                WarlockFx.strip(g, top, r * (1.3 - i * 0.18), hue(t * 0.03 + i / 5.0), 0.25f * a);
            }
            WarlockFx.strip(g, top, r * 0.35, WHITE, 0.95f * a);
            WarlockFx.glow(g.m_82520_(0, 0.6, 0), r * 3, WHITE, 0.8f * a);
            // expanding ground ring
            double grow = 1 - Math.pow(1 - p, 2.5);
            // The ring's hue shifts with progress, offset by the seed's last digit, and its alpha
            // fades linearly with p.
            WarlockFx.ring(g, UP, r * (0.5 + 3 * grow), r * 0.4, hue(p + (seed % 10) * 0.1), 0.7f * (1 - p));
            // The ink scorch appears only after 15% of progress and fades out by the end.
            if (p > .15f) {
                dark(() -> WarlockFx.flat(g.m_82520_(0, -0.04, 0), radius * 1.1, SOOT, 0.5f * (1 - p)));
            }
        }
    }

    /** Raven: ink silhouette with flapping wings and a soot trail, a gold eye, and a flash when it pecks; ends when
     *  updates stop. */
    public static class Raven extends FxRenderer.Fx {
        public final int id;
        /**
         * vel starts as a unit heading and update() accepts only non-zero velocities, so render
         * can always normalise it.
         */
        Vec3 pos, prev, vel = new Vec3(0, 0, 1);
        int sinceUpdate;
        /**
         * Starting far in the past keeps the peck flash off at spawn, since `since` is then over
         * 100.
         */
        int peck = -100;
        final Deque<Vec3> trail = new ArrayDeque<>();

        public Raven(int id, Vec3 pos) {
            super(100000);
            this.id = id;
            this.prev = pos;
            this.pos = pos;
        }

        public void update(Vec3 at, Vec3 vel, boolean pecked) {
            trail.addFirst(pos);
            while (trail.size() > 6) trail.removeLast();
            prev = pos;
            pos = at;
            // keep the last heading while hovering
            if (vel.m_82556_() > 1e-6) this.vel = vel;
            // Stores the tick of the peck; render shows an 8-tick flash counted from it.
            if (pecked) peck = age;
            sinceUpdate = 0;
        }

        public void end() {
            age = lifetime;
        }

        @Override
        void tick() {
            // Five ticks in a row with no update end the raven.
            if (++sinceUpdate > 4) end();
        }

        @Override
        void render(Vec3 camera, float pt) {
            float t = age + pt;
            Vec3 c = prev.m_82549_(pos.m_82546_(prev).m_82490_(pt)).m_82546_(camera);
            Vec3 fwd = vel.m_82541_();
            // across is perpendicular to both the heading and UP; it vanishes when flying straight
            // up or down, hence the (1,0,0) fallback.
            Vec3 across = fwd.m_82537_(UP);
            Vec3 side = across.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : across.m_82541_();
            // up completes a frame tied to the body, so the wings flap relative to the raven
            // rather than the world.
            Vec3 up = side.m_82537_(fwd).m_82541_();
            // flap swings ±0.9 radians; adding id puts different ravens out of step.
            double flap = Math.sin(t * 1.3 + id) * 0.9, span = 0.75;
            // Wingtips sit span out along side, raised or lowered by the flap angle, and 0.15
            // back.
            Vec3 wingL = c.m_82549_(side.m_82490_(span * Math.cos(flap))).m_82549_(up.m_82490_(span * Math.sin(flap))).m_82546_(fwd.m_82490_(0.15));
            Vec3 wingR = c.m_82546_(side.m_82490_(span * Math.cos(flap))).m_82549_(up.m_82490_(span * Math.sin(flap))).m_82546_(fwd.m_82490_(0.15));
            Vec3 head = c.m_82549_(fwd.m_82490_(0.32)).m_82549_(up.m_82490_(0.04));
            Vec3 tail = c.m_82546_(fwd.m_82490_(0.42));
            // The whole silhouette is drawn with alpha blending so it reads as dark; only the eye
            // and the peck flash below are additive.
            dark(() -> {
                // soot trail
                Vec3 last = tail;
                int i = 0;
                for (Vec3 q : trail) {
                    Vec3 qc = q.m_82546_(camera);
                    // The trail narrows and fades linearly over its six points.
                    WarlockFx.strip(last, qc, 0.18 * (1 - i / 6.0), SOOT, 0.25f * (1 - i / 6f));
                    last = qc;
                    i++;
                }
                // wings
                triangle(c, wingL, c.m_82546_(fwd.m_82490_(0.3)), SOOT, 0.95f);
                triangle(c, wingR, c.m_82546_(fwd.m_82490_(0.3)), SOOT, 0.95f);
                // A second, narrower triangle per wing fills the trailing edge behind the tip.
                triangle(c.m_82549_(fwd.m_82490_(0.1)), wingL, wingL.m_82546_(fwd.m_82490_(0.25)).m_82549_(side.m_82490_(0.05)), SOOT, 0.9f);
                triangle(c.m_82549_(fwd.m_82490_(0.1)), wingR, wingR.m_82546_(fwd.m_82490_(0.25)).m_82546_(side.m_82490_(0.05)), SOOT, 0.9f);
                // body, tail fan, beak
                WarlockFx.strip(head, tail, 0.13, SOOT, 0.98f);
                WarlockFx.strip(tail, tail.m_82546_(fwd.m_82490_(0.25)), 0.12, 0.2, SOOT, SOOT, 0.95f, 0.7f);
                // The beak tapers to a point 0.18 ahead of the head.
                WarlockFx.strip(head, head.m_82549_(fwd.m_82490_(0.18)), 0.05, 0.01, SOOT, SOOT, 1f, 1f);
            });
            // eye
            WarlockFx.glow(head.m_82549_(side.m_82490_(0.06)), 0.06, GOLD, 0.9f);
            // since counts ticks from the last peck; the flash shrinks and fades linearly over 8
            // ticks.
            float since = age - peck + pt;
            if (since >= 0 && since < 8) {
                float k = 1 - since / 8f;
                WarlockFx.glow(head.m_82549_(fwd.m_82490_(0.3)), 0.6 * k, PALE, 0.7f * k);
            }
        }
    }

    /** Single triangle, slightly more transparent at b. */
    private static void triangle(Vec3 a, Vec3 b, Vec3 c, float[] col, float alpha) {
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        // GL_TRIANGLES draws the three vertices as one independent triangle.
        buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);
        buffer.pos(a.f_82479_, a.f_82480_, a.f_82481_).color(col[0], col[1], col[2], alpha).endVertex();
        // b is drawn at 85% alpha for a faint gradient toward that corner; Raven passes its
        // wingtips as b.
        buffer.pos(b.f_82479_, b.f_82480_, b.f_82481_).color(col[0], col[1], col[2], alpha * 0.85f).endVertex();
        buffer.pos(c.f_82479_, c.f_82480_, c.f_82481_).color(col[0], col[1], col[2], alpha).endVertex();
        tessellator.draw();
    }

    /** Ground stomp: a single glowing rune for a step, otherwise expanding rings over dark cracks. */
    public static class Stomp extends FxRenderer.Fx {
        final Vec3 at;
        final double radius;
        final boolean step;
        final long seed;

        public Stomp(Vec3 at, double radius, boolean step, long seed) {
            // A step lasts 30 ticks, a full stomp 24.
            super(step ? 30 : 24);
            this.at = at;
            this.radius = radius;
            this.step = step;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float pt) {
            float p = progress(pt), fade = 1 - p;
            Vec3 c = at.m_82546_(camera).m_82520_(0, 0.05, 0);
            if (step) {
                // Seeded fresh every frame, so the glyph and its orientation stay fixed for the
                // whole effect.
                java.util.Random rand = new java.util.Random(seed);
                Vec3 out = new Vec3(rand.nextGaussian(), 0, rand.nextGaussian());
                // Fallback heading in case both Gaussians come out zero.
                out = out.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : out.m_82541_();
                // The rune spans radius, with out as its upright axis.
                rune(rand.nextInt(RUNES.length), c, new Vec3(-out.f_82481_, 0, out.f_82479_), out, radius, 0.08, GOLD, 0.8f * fade);
                WarlockFx.glow(c, radius * 0.8, GOLD, 0.25f * fade);
                return;
            }
            // Ease-out growth: the two rings expand by radius and by 0.7 radius.
            double grow = 1 - Math.pow(1 - p, 2.2);
            WarlockFx.ring(c, UP, radius * (0.3 + grow), radius * 0.18, GOLD, 0.75f * fade);
            WarlockFx.ring(c, UP, radius * (0.2 + grow * 0.7), radius * 0.1, PALE, 0.6f * fade);
            dark(() -> {  // radial cracks, fixed per seed
                // The same seed every frame keeps the 14 cracks in place; each starts 0.6 blocks
                // from the centre and reaches 0.4 to 1.1 of radius.
                java.util.Random rand = new java.util.Random(seed);
                for (int i = 0; i < 14; i++) {
                    double ang = rand.nextDouble() * Math.PI * 2;
                    double len = radius * (0.4 + rand.nextDouble() * 0.7);
                    Vec3 a = c.m_82520_(Math.cos(ang) * 0.6, 0, Math.sin(ang) * 0.6);
                    Vec3 b = c.m_82520_(Math.cos(ang) * len, 0, Math.sin(ang) * len);
                    // Cracks fade only to 30% of their alpha by the end.
                    flatLine(a, b, 0.18, SOOT, 0.8f * (1 - p * 0.7f));
                }
            });
            // The central flash decays fast, to about 0.05 of its start by p = 0.5.
            WarlockFx.glow(c.m_82520_(0, 0.5, 0), radius * 0.9, PALE, 0.6f * (float) Math.exp(-p * 6));
        }
    }

    /** Gold tether from a source entity (or a fixed point) to a target, with motes running along it. */
    public static class Pull extends FxRenderer.Fx {
        final int from, to;
        final Vec3 fromAt;
        final long seed;

        public Pull(int from, Vec3 fromAt, int to, int ticks, long seed) {
            super(ticks);
            this.from = from;
            this.fromAt = fromAt;
            this.to = to;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float pt) {
            Entity target = Minecraft.m_91087_().f_91073_.m_6815_(to);
            // Without a target nothing is drawn.
            if (target == null) return;
            // A negative source id means the tether starts at fromAt; a source id that no longer
            // resolves also falls back to fromAt.
            Entity source = from >= 0 ? Minecraft.m_91087_().f_91073_.m_6815_(from) : null;
            // Entity ends are lifted by 0.6 times m_20206_().
            Vec3 a = (source != null ? source.m_20182_().m_82520_(0, source.m_20206_() * 0.6, 0) : fromAt).m_82546_(camera);
            // Odin targets attach at chest(); only the target end is shifted by lerpOffset, the
            // source end is not.
            Vec3 b = (target instanceof EntityOdin ? ((EntityOdin) target).chest()
                    : target.m_20182_().m_82520_(0, target.m_20206_() * 0.6, 0)).m_82546_(camera).m_82549_(lerpOffset(target, pt));
            // Fades over the last 20% of progress.
            float t = age + pt, fade = 1 - smooth((progress(pt) - .8f) / .2f);
            WarlockFx.strip(a, b, 0.25, GOLD, 0.35f * fade);
            WarlockFx.strip(a, b, 0.06, PALE, 0.8f * fade);
            for (int i = 0; i < 10; i++) {
                // Ten motes a tenth apart slide toward the target at 0.05 of the length per tick
                // and wrap, so each crosses in 20 ticks.
                double f = (i / 10.0 + t * 0.05) % 1;
                WarlockFx.glow(a.m_82549_(b.m_82546_(a).m_82490_(f)), 0.2, PALE, 0.8f * fade);
            }
            WarlockFx.glow(a, 0.8, GOLD, 0.5f * fade);
        }
    }

    /** Smoothstep of x clamped to [0,1]. */
    private static float smooth(float x) {
        x = Mth.m_14036_(x, 0, 1);
        // 3x² - 2x³: 0.25 gives 0.156, 0.5 gives 0.5 and 0.75 gives 0.844.
        return x * x * (3 - 2 * x);
    }

    private static float smooth(double x) {
        // Narrows to float so callers can pass double expressions, such as Bifrost's rise,
        // directly.
        return smooth((float) x);
    }

}
