/*
 * Draws winter effects around the camera by positioning geometry relative to it and passing it to
 * the WarlockFx shape helpers or straight to the shared tessellator: a frost beam with spirals,
 * moving streaks and an impact; a timed expanding storm wall; a wind-driven snow field; and a
 * full-screen frost and flash overlay. begin() sets up untextured additive drawing with depth
 * writes off, and torrent switches blend functions on its own and ends with additive blending set.
 * frost() sets its own GL state and restores depth and alpha testing at the end. The rime texture
 * for the overlay is generated on the first frost call and kept in a static field.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyDynamicTexture;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

/**
 * Winter effects: the frost torrent, the Fimbulwinter storm front, the blizzard haze and the screen
 * frost overlay.
 */
@OnlyIn(Dist.CLIENT)
public final class WinterFx {

    /**
     * RGB triples handed to strip, glow and the vertex colours. FROST, ICE and DEEP refer to the
     * same arrays as VaultFx, so any change to their contents shows in both.
     */
    static final float[] FROST = VaultFx.FROST;
    static final float[] ICE = VaultFx.ICE;
    static final float[] DEEP = VaultFx.DEEP;
    static final float[] WHITE = {1f, 1f, 1f};

    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * STREAKS is the streak count per torrent, FLAKES the flake count at strength 1, and SNOW_BOX
     * the edge length of the cube of snow that repeats around the camera.
     */
    private static final int STREAKS = 90;
    private static final int FLAKES = 700;
    private static final double SNOW_BOX = 26;

    /**
     * Built by ProcTex on the first frost call with strength above 0.01 and reused after that.
     */
    private static LegacyDynamicTexture rime;

    private WinterFx() {
    }

    /**
     * Additive blending (SRC_ALPHA, ONE) makes overlapping glows brighten one another. Depth
     * writes are off so translucent layers do not hide each other, but depth testing is left
     * alone. Smooth shading lets colour and alpha blend across each strip.
     */
    public static void begin() {
        LegacyGL.disableTexture2D();
        LegacyGL.disableLighting();
        LegacyGL.disableCull();
        LegacyGL.enableBlend();
        LegacyGL.disableAlpha();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.depthMask(false);
        LegacyGL.shadeModel(GL11.GL_SMOOTH);
    }

    /**
     * Draws a widening frost torrent from {@code from} along {@code dir} up to {@code end}, with a
     * glowing impact and expanding rings when it stops short of {@code reach}.
     */
    public static void torrent(Vec3 camera, Vec3 from, Vec3 dir, double reach, Vec3 end, float full, float time, int seed) {
        // Positions are made camera-relative. Example: full 1 gives spread 0.32 and power 1.0,
        // while full 0 gives spread 0.16 and power 0.55.
        Vec3 start = from.m_82546_(camera);
        Vec3 axis = dir.m_82541_();
        double length = end.m_82546_(from).m_82553_();
        double spread = 0.16 + 0.16 * full;
        float power = 0.55f + 0.45f * full;
        Vec3[] frame = WarlockFx.basis(axis);

        // Slices the beam into pieces of about 1.5 blocks so the fades and widths can change along
        // it, with at least one piece. Example: length 10 gives ceil(6.67) = 7 pieces.
        int pieces = Math.max(1, (int) Math.ceil(length / 1.5));

        // This first pass uses ordinary alpha blending, so the outer haze and the dark spirals
        // cover what lies behind them instead of only adding light.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);

        for (int i = 0; i < pieces; i++) {
            double s0 = length * i / pieces;
            double s1 = length * (i + 1) / pieces;
            Vec3 a = start.m_82549_(axis.m_82490_(s0));
            Vec3 b = start.m_82549_(axis.m_82490_(s1));
            // Each end of a piece has its own fade: nearBeam of that point, times power, times
            // ramp, which stays at zero for the first 0.8 blocks.
            float f0 = WarlockFx.nearBeam(a) * power * ramp(s0);
            float f1 = WarlockFx.nearBeam(b) * power * ramp(s1);
            double r0 = girth(s0, spread);
            double r1 = girth(s1, spread);
            // Shimmer swings between 0.5 and 1.0 and travels along the beam as time grows.
            float shimmer0 = 0.75f + 0.25f * Mth.m_14031_((float) (s0 * 0.6) - time * 0.9f);
            float shimmer1 = 0.75f + 0.25f * Mth.m_14031_((float) (s1 * 0.6) - time * 0.9f);

            WarlockFx.strip(a, b, r0 * 1.8, r1 * 1.8, ICE, ICE, 0.30f * f0 * shimmer0, 0.30f * f1 * shimmer1);
            WarlockFx.strip(a, b, r0 * 0.8, r1 * 0.8, FROST, FROST, 0.40f * f0 * shimmer0, 0.35f * f1 * shimmer1);
        }

        // Two DEEP spirals half a turn apart (c * PI), each made of 40 segments. Their radius
        // widens with distance, and their alpha falls linearly toward the end of the beam.
        for (int c = 0; c < 2; c++) {
            Vec3 last = null;
            for (int i = 0; i <= 40; i++) {
                double s = length * i / 40.0;
                double radius = 0.25 + s * spread * 0.7;
                double ang = s * 0.75 - time * 0.35 + c * Math.PI;
                Vec3 p = start.m_82549_(axis.m_82490_(s)).m_82549_(frame[0].m_82490_(Math.cos(ang) * radius))
                        .m_82549_(frame[1].m_82490_(Math.sin(ang) * radius));
                if (last != null) {
                    WarlockFx.strip(last, p, 0.09 + s * 0.01, DEEP,
                            0.40f * WarlockFx.nearBeam(p) * power * ramp(s) * (float) (1.0 - s / (length + 2.0)));
                }
                last = p;
            }
        }

        // The remaining layers are drawn additively, so they brighten the darker first pass.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        for (int i = 0; i < pieces; i++) {
            double s0 = length * i / pieces;
            double s1 = length * (i + 1) / pieces;
            Vec3 a = start.m_82549_(axis.m_82490_(s0));
            Vec3 b = start.m_82549_(axis.m_82490_(s1));
            float f0 = WarlockFx.nearBeam(a) * power * ramp(s0);
            float f1 = WarlockFx.nearBeam(b) * power * ramp(s1);
            double r0 = girth(s0, spread) * 0.8;
            double r1 = girth(s1, spread) * 0.8;
            float pulse0 = 0.85f + 0.15f * Mth.m_14031_((float) (s0 * 0.9) - time * 1.6f);
            float pulse1 = 0.85f + 0.15f * Mth.m_14031_((float) (s1 * 0.9) - time * 1.6f);

            WarlockFx.strip(a, b, r0 * 1.8, r1 * 1.8, DEEP, DEEP, 0.12f * f0, 0.12f * f1);
            WarlockFx.strip(a, b, r0 * 1.3, r1 * 1.3, ICE, ICE, 0.22f * f0 * pulse0, 0.22f * f1 * pulse1);
            WarlockFx.strip(a, b, r0 * 0.45, r1 * 0.45, FROST, FROST, 0.45f * f0 * pulse0, 0.40f * f1 * pulse1);
            // A white core of constant width that does not widen along the beam.
            WarlockFx.strip(a, b, 0.06 + 0.05 * full, 0.06 + 0.05 * full, WHITE, WHITE, 0.80f * f0, 0.50f * f1);
        }

        // The fixed seed gives the same streak layout every frame, so the streaks move only with
        // time and do not flicker.
        Random rand = new Random(seed);
        for (int i = 0; i < STREAKS; i++) {
            double ang = rand.nextDouble() * Math.PI * 2;
            double off = Math.sqrt(rand.nextDouble()) * spread * 1.1;
            double speed = 1.4 + rand.nextDouble() * 1.2;
            double phase = rand.nextDouble();
            Vec3 dirS = axis.m_82549_(frame[0].m_82490_(Math.cos(ang) * off)).m_82549_(frame[1].m_82490_(Math.sin(ang) * off))
                    .m_82541_();
            // Each streak head runs from 0 to reach and then starts again. Example: reach 20 and
            // speed 2 give a cycle of 10; at time 5 with phase 0.2, (0.5 + 0.2) % 1 = 0.7, so
            // travel is 14. Heads more than one block past the actual end are skipped.
            double cycle = reach / speed;
            double travel = ((time / cycle) + phase) % 1.0 * reach;
            if (travel > length + 1.0) {
                continue;
            }
            double head = travel;
            // The tail trails 2.2 + 1.5 * full behind the head and is clamped so it never starts
            // behind the emitter.
            double tail = Math.max(0, head - 2.2 - full * 1.5);
            Vec3 ps = start.m_82549_(dirS.m_82490_(head));
            Vec3 pt = start.m_82549_(dirS.m_82490_(tail));
            float fade = (float) (1.0 - head / (reach + 1.0)) * WarlockFx.nearBeam(ps) * power * ramp(head);
            // Tapers from 0.03 wide and fully transparent at the tail to a wider, brighter head.
            WarlockFx.strip(pt, ps, 0.03, 0.08 + head * 0.015, ICE, FROST, 0, 0.70f * fade);
        }

        // Additive bright threads along the same angles and radii as the dark spirals above, so
        // each lies over its dark twin.
        for (int c = 0; c < 2; c++) {
            Vec3 last = null;
            for (int i = 0; i <= 40; i++) {
                double s = length * i / 40.0;
                double radius = 0.25 + s * spread * 0.7;
                double ang = s * 0.75 - time * 0.35 + c * Math.PI;
                Vec3 p = start.m_82549_(axis.m_82490_(s)).m_82549_(frame[0].m_82490_(Math.cos(ang) * radius))
                        .m_82549_(frame[1].m_82490_(Math.sin(ang) * radius));
                if (last != null) {
                    float fade = WarlockFx.nearBeam(p) * power * ramp(s)
                            * (float) (1.0 - s / (length + 2.0));
                    WarlockFx.strip(last, p, 0.06 + s * 0.008, ICE, 0.45f * fade);
                    WarlockFx.strip(last, p, 0.025, FROST, 0.60f * fade);
                }
                last = p;
            }
        }

        // Nine glows drift from start to end, each wrapping after about 9.1 time units (1 / 0.11).
        // Their sine fade is zero at both ends, and Math.max(1, length) keeps the divisor at least
        // 1 for very short beams.
        for (int i = 0; i < 9; i++) {
            double s = ((time * 0.11) + i / 9.0) % 1.0 * length;
            double radius = 0.6 + s * spread * 1.6;
            float fade = (float) Math.sin(Math.PI * s / Math.max(1, length));
            Vec3 p = start.m_82549_(axis.m_82490_(s)).m_82549_(frame[0].m_82490_(Math.sin(i * 2.3 + time * 0.05) * radius * 0.3));
            WarlockFx.glow(p, radius, FROST, 0.07f * fade * power);
        }

        // Two glows at the emitter whose size grows with full.
        WarlockFx.glow(start, 0.5 + 0.6 * full, WHITE, 0.60f * power);
        WarlockFx.glow(start, 1.2 + 1.4 * full, ICE, 0.25f * power);

        // The impact appears only when the beam stops more than 0.5 short of reach. Its three
        // rings are staggered by a third of a cycle, grow to 1.5 + 3 * full, fade as they grow,
        // and face back along the axis.
        if (length < reach - 0.5) {
            Vec3 at = end.m_82546_(camera);
            float boil = 0.7f + 0.3f * Mth.m_14031_(time * 0.9f);
            WarlockFx.glow(at, 1.5 + 2.5 * full, FROST, 0.35f * boil * power);
            for (int w = 0; w < 3; w++) {
                float s = (time * 0.06f + w / 3f) % 1f;
                WarlockFx.ring(at, axis.m_82490_(-1), (0.5 + 3.0 * full + 1.0) * s, 0.35, FROST,
                        0.5f * (1f - s) * power);
            }
        }
    }

    /**
     * Radius grows linearly with distance and is capped at 0.9. Example: spread 0.32 at 10 blocks
     * gives 0.22 + 0.704 = 0.924, which is capped to 0.9.
     */
    private static double girth(double along, double spread) {
        return Math.min(0.9, 0.22 + along * spread * 0.22);
    }

    /**
     * 0 up to 0.8 blocks, then a linear rise to 1 at 3.8 blocks, which keeps the beam from filling
     * the view right at its source.
     */
    private static float ramp(double along) {
        return (float) Mth.m_14008_((along - 0.8) / 3.0, 0.0, 1.0);
    }

    /**
     * Fimbulwinter: a column burst at the centre and an expanding frost wall with a leading ring of ice
     * shards, fading out over 40 ticks once it reaches its full radius.
     */
    public static class Fimbul extends FxRenderer.Fx {

        final Vec3 at;
        final double radius;
        final double speed;
        final long seed;

        /**
         * Lifetime is the ticks the front needs to reach radius plus 40 ticks of fade. Example:
         * radius 60 and speed 1.5 give 40 + 40 = 80.
         */
        public Fimbul(Vec3 at, double radius, double speed, long seed) {
            super((int) Math.ceil(radius / speed) + 40);
            this.at = at;
            this.radius = radius;
            this.speed = speed;
            this.seed = seed;
        }

        /**
         * The front's radius at the given frame.
         */
        public double front(float partialTicks) {
            // Grows by speed each tick, interpolated with partialTicks, and holds at radius once
            // it gets there.
            return Math.min(radius, speed * (age + partialTicks));
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float time = age + partialTicks;
            double r = front(partialTicks);
            boolean running = r < radius;
            // fade stays 1 while the front moves and then falls linearly to 0 over the 40 ticks
            // after radius / speed.
            float fade = running ? 1 : 1 - Mth.m_14036_((float) ((time - radius / speed) / 40.0), 0, 1);
            Vec3 c = at.m_82546_(camera);

            // The column burst runs on its own clock and falls from 1 to 0 over 45 ticks. It
            // stacks 12 segments of 12 blocks up to 144 above the centre, each fainter than the
            // one below.
            float burst = 1 - Mth.m_14036_(time / 45.0f, 0, 1);
            if (burst > 0) {
                for (int i = 0; i < 12; i++) {
                    Vec3 a = c.m_82520_(0, i * 12.0, 0);
                    Vec3 b = c.m_82520_(0, (i + 1) * 12.0, 0);
                    float f = burst * (1 - i / 12.0f);
                    WarlockFx.strip(a, b, 3.5 * burst + 0.6, ICE, 0.30f * f);
                    WarlockFx.strip(a, b, 1.2 * burst + 0.2, FROST, 0.60f * f);
                    WarlockFx.strip(a, b, 0.35, WHITE, 0.90f * f);
                }
                WarlockFx.glow(c.m_82520_(0, 1, 0), 4.0 + 18.0 * (1 - burst), WHITE, 0.90f * burst * burst);
                WarlockFx.glow(c.m_82520_(0, 1, 0), 10.0 + 30.0 * (1 - burst), ICE, 0.35f * burst);
            }
            // Returns only after the burst has had its chance to draw, once the wall has fully
            // faded.
            if (fade <= 0) {
                return;
            }

            LegacyTessellator tessellator = LegacyTessellator.getInstance();
            LegacyBuffer buffer = tessellator.getBuffer();
            int segments = 160;
            double height = 26 + radius * 0.12;
            // The wall drops to 60% brightness once the front has stopped, on top of the fade.
            float strength = fade * (running ? 1 : 0.6f);

            // Three curtains stand 2.2 blocks apart behind the front. A layer is skipped while its
            // radius is 0.5 or less, which happens in the first frames.
            for (int layer = 0; layer < 3; layer++) {
                double layerRadius = r - layer * 2.2;
                if (layerRadius <= 0.5) {
                    continue;
                }
                float[] colour = layer == 0 ? FROST : (layer == 1 ? ICE : DEEP);
                float alpha = (layer == 0 ? 0.32f : (layer == 1 ? 0.22f : 0.14f)) * strength;
                double layerHeight = height * (1 - layer * 0.18);
                // A quad strip of 161 vertex pairs. Pair 160 lands back on angle 0 and closes the
                // loop. The bottom sits 6 below the centre at the layer alpha, and the top is
                // fully transparent.
                buffer.begin(GL11.GL_QUAD_STRIP, LegacyFormat.POSITION_COLOR);
                for (int i = 0; i <= segments; i++) {
                    double ang = Math.PI * 2 * i / segments;
                    double cos = Math.cos(ang);
                    double sin = Math.sin(ang);

                    // noise lies between 0.1 and 1.0, so the ragged top ranges from 0.64 to 1.0 of
                    // the layer height.
                    float noise = 0.55f + 0.45f * Mth.m_14031_((float) (ang * 7 + time * 0.05 + layer))
                            * Mth.m_14031_((float) (ang * 13 - time * 0.08));
                    double top = layerHeight * (0.6 + 0.4 * noise);

                    double x = c.f_82479_ + cos * layerRadius;
                    double z = c.f_82481_ + sin * layerRadius;

                    // x and z are camera-relative, so this hides the curtain within 2 horizontal
                    // blocks of the camera and reaches full alpha at 12, keeping the wall from
                    // covering the view as it passes through the viewer.
                    float near = (float) Mth.m_14008_((Math.sqrt(x * x + z * z) - 2.0) / 10.0, 0.0, 1.0);
                    float a = alpha * near * (0.6f + 0.4f * noise);
                    buffer.pos(x, c.f_82480_ - 6, z).color(colour[0], colour[1], colour[2], a).endVertex();
                    buffer.pos(x, c.f_82480_ + top, z).color(colour[0], colour[1], colour[2], 0).endVertex();
                }
                tessellator.draw();
            }

            // Ground rings at the front: a narrow bright one and a wider, fainter one 4 blocks
            // behind it.
            WarlockFx.ring(c.m_82520_(0, 0.3, 0), UP, r, 3.0, FROST, 0.60f * strength);
            WarlockFx.ring(c.m_82520_(0, 0.3, 0), UP, Math.max(0, r - 4.0), 6.0, ICE, 0.25f * strength);

            if (running) {
                // Seeding with seed + age keeps the shards fixed within a tick and reshuffles them
                // on each new tick.
                Random rand = new Random(seed + age);
                buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);
                for (int i = 0; i < 120; i++) {
                    double ang = rand.nextDouble() * Math.PI * 2;
                    // Shards fill a 3-block band just inside the front and lean 0.8 outward. The
                    // side vector is tangent to the circle, giving each shard a base 0.6 wide.
                    double d = r - rand.nextDouble() * 3;
                    double h = 0.8 + rand.nextDouble() * 4;
                    Vec3 base = c.m_82520_(Math.cos(ang) * d, rand.nextDouble() * 2 - 1, Math.sin(ang) * d);
                    Vec3 tip = base.m_82520_(Math.cos(ang) * 0.8, h, Math.sin(ang) * 0.8);
                    Vec3 side = new Vec3(-Math.sin(ang), 0, Math.cos(ang)).m_82490_(0.3);
                    // Shards within 3 blocks of the camera are invisible, and they reach full
                    // alpha at 11.
                    float near = (float) Mth.m_14008_((base.m_82553_() - 3.0) / 8.0, 0.0, 1.0);
                    buffer.pos(base.f_82479_ - side.f_82479_, base.f_82480_, base.f_82481_ - side.f_82481_).color(ICE[0], ICE[1], ICE[2], 0.6f * near).endVertex();
                    buffer.pos(base.f_82479_ + side.f_82479_, base.f_82480_, base.f_82481_ + side.f_82481_).color(ICE[0], ICE[1], ICE[2], 0.6f * near).endVertex();
                    buffer.pos(tip.f_82479_, tip.f_82480_, tip.f_82481_).color(FROST[0], FROST[1], FROST[2], 0.85f * near).endVertex();
                }
                tessellator.draw();

                // 24 glows sit 5 blocks inside the front and turn slowly with time.
                for (int i = 0; i < 24; i++) {
                    double ang = Math.PI * 2 * i / 24 + time * 0.004;
                    WarlockFx.glow(c.m_82520_(Math.cos(ang) * (r - 5), 3, Math.sin(ang) * (r - 5)), 7, FROST,
                            0.10f * strength);
                }
            }
        }
    }

    /**
     * The blizzard: driving snow streaked by the wind.
     */
    public static void blizzard(Vec3 camera, float time, float strength) {
        // Nothing is drawn when strength is 0.01 or less.
        if (strength <= 0.01f) {
            return;
        }

        Vec3 wind = new Vec3(0.55, -0.28, 0.22);
        // The wind direction is fixed. A streak's length goes from 0.35 at strength 0 to 0.6 at
        // strength 1.
        Vec3 streak = wind.m_82541_().m_82490_(0.35 + 0.25 * strength);

        // The fixed seed rebuilds the same flakes every frame, and time moves them, so motion is
        // smooth. The order of the random draws per flake (speed, then x, y, z) has to stay the
        // same or every flake jumps.
        Random rand = new Random(4242);
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);

        // Example: strength 0.5 draws 350 flakes.
        int count = (int) (FLAKES * strength);
        for (int i = 0; i < count; i++) {
            double speed = 0.6 + rand.nextDouble() * 0.6;
            double sx = rand.nextDouble() * SNOW_BOX + wind.f_82479_ * time * speed;
            double sy = rand.nextDouble() * SNOW_BOX + wind.f_82480_ * time * speed;
            double sz = rand.nextDouble() * SNOW_BOX + wind.f_82481_ * time * speed;

            // Wrapping places every flake inside a SNOW_BOX cube centred on the camera, so the
            // snow repeats in every direction and always surrounds the viewer.
            double x = wrap(sx - camera.f_82479_);
            double y = wrap(sy - camera.f_82480_);
            double z = wrap(sz - camera.f_82481_);
            double dist = Math.sqrt(x * x + y * y + z * z);

            // Flakes closer than 0.8 would fill the screen, so they are skipped.
            if (dist < 0.8) {
                continue;
            }

            // Alpha rises between distances 0.8 and 2.8 and reaches zero at 15.6 (26 * 0.6).
            // Example: distance 10 gives 0.55 * strength * (1 - 0.641), about 0.197 * strength.
            // Corner flakes beyond 15.6 go negative and are dropped by the next check.
            float alpha = (float) (0.55 * strength * Math.min(1.0, (dist - 0.8) / 2.0)
                    * (1.0 - dist / (SNOW_BOX * 0.6)));
            if (alpha <= 0.01f) {
                continue;
            }

            Vec3 point = new Vec3(x, y, z);
            // Crossing the streak with the direction to the flake gives a width vector that faces
            // the camera. The half-width is 0.025, 0.035 or 0.045 depending on i % 3.
            Vec3 side = streak.m_82537_(point).m_82541_().m_82490_(0.025 + 0.01 * (i % 3));
            Vec3 tail = point.m_82546_(streak);

            // The head is opaque-tinted white and the tail transparent pale blue, so each flake
            // trails off against the wind.
            buffer.pos(point.f_82479_ - side.f_82479_, point.f_82480_ - side.f_82480_, point.f_82481_ - side.f_82481_).color(1f, 1f, 1f, alpha).endVertex();
            buffer.pos(point.f_82479_ + side.f_82479_, point.f_82480_ + side.f_82480_, point.f_82481_ + side.f_82481_).color(1f, 1f, 1f, alpha).endVertex();
            buffer.pos(tail.f_82479_ + side.f_82479_, tail.f_82480_ + side.f_82480_, tail.f_82481_ + side.f_82481_).color(0.8f, 0.9f, 1f, 0f).endVertex();
            buffer.pos(tail.f_82479_ - side.f_82479_, tail.f_82480_ - side.f_82480_, tail.f_82481_ - side.f_82481_).color(0.8f, 0.9f, 1f, 0f).endVertex();
        }
        tessellator.draw();
    }

    /**
     * Maps any value into [-13, 13) for SNOW_BOX 26, correcting Java's negative remainder.
     * Example: -5 becomes 21 and then 8, while 30 becomes 4 and then -9.
     */
    private static double wrap(double v) {
        double m = v % SNOW_BOX;
        if (m < 0) {
            m += SNOW_BOX;
        }
        return m - SNOW_BOX / 2;
    }

    /**
     * Winter's bite on the screen: a cached frost rime growing inward from the edges, and a white
     * flash.
     */
    public static void frost(float strength, float flash) {
        Minecraft mc = Minecraft.m_91087_();
        Window window = mc.m_91268_();
        // The quads below span from 0 to these sizes, so they cover the whole window in this
        // coordinate space.
        double width = window.m_85445_();
        double height = window.m_85446_();

        LegacyGL.enableBlend();
        LegacyGL.disableAlpha();
        LegacyGL.disableDepth();
        LegacyGL.depthMask(false);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);

        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();

        // The rime is drawn through a global colour whose alpha is strength capped at 1. Texture v
        // is 1 at y = height and 0 at y = 0.
        if (strength > 0.01f) {
            LegacyGL.enableTexture2D();
            if (rime == null) {
                rime = ProcTex.texture(256, WinterFx::rimePixel);
            }
            LegacyGL.bindTexture(rime.getGlTextureId());
            LegacyGL.color(0.85f, 0.93f, 1f, Math.min(1f, strength));
            buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_TEX);
            buffer.pos(0, height, 0).tex(0, 1).endVertex();
            buffer.pos(width, height, 0).tex(1, 1).endVertex();
            buffer.pos(width, 0, 0).tex(1, 0).endVertex();
            buffer.pos(0, 0, 0).tex(0, 0).endVertex();
            tessellator.draw();
        }

        // The flash is an untextured pale quad with alpha flash. Texturing is turned back on after
        // it.
        if (flash > 0.01f) {
            LegacyGL.disableTexture2D();
            buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
            buffer.pos(0, height, 0).color(0.92f, 0.97f, 1f, flash).endVertex();
            buffer.pos(width, height, 0).color(0.92f, 0.97f, 1f, flash).endVertex();
            buffer.pos(width, 0, 0).color(0.92f, 0.97f, 1f, flash).endVertex();
            buffer.pos(0, 0, 0).color(0.92f, 0.97f, 1f, flash).endVertex();
            tessellator.draw();
            LegacyGL.enableTexture2D();
        }

        // Resets the colour and turns depth writes, depth testing and alpha testing back on.
        // Blending stays on with the blend function set above.
        LegacyGL.color(1f, 1f, 1f, 1f);
        LegacyGL.depthMask(true);
        LegacyGL.enableDepth();
        LegacyGL.enableAlpha();
    }

    // The rime: a rounded-square (L4 norm) vignette roughened by noise and limned with crystal veins
    // and scattered sparkles.
    private static int rimePixel(float u, float v) {
        // px and py run from -1 to 1. ring is an L4 norm: 1 at the edge midpoints, about 1.19 at
        // the corners and 0 at the centre, so the frost forms a rounded square. The noise term
        // shifts where the vignette begins.
        float px = (u - 0.5f) * 2;
        float py = (v - 0.5f) * 2;
        float ring = (float) Math.pow(Math.pow(Math.abs(px), 4) + Math.pow(Math.abs(py), 4), 0.25);
        float n = ProcTex.fbm(u * 5, v * 5, 5, 5, 61) * 0.5f + 0.5f;
        float vignette = ProcTex.smooth((ring - 0.68f - 0.25f * n) / 0.30f);

        // vein is 1 where the first two values from cells are equal and falls to 0 at a gap of
        // 0.07, with the cell lookup warped by noise. About 3% of texels, those whose hash is
        // above 0.97, gain 0.5 extra alpha as sparkles.
        float[] cell = ProcTex.cells(u * 22 + n * 3, v * 22 - n * 3, 22, 63);
        float vein = Mth.m_14036_(1 - (cell[1] - cell[0]) / 0.07f, 0, 1) * (0.4f + 0.6f * n);
        float crystal = ProcTex.hash((int) (u * 256), (int) (v * 256), 5) > 0.97f ? 0.5f : 0;

        // Alpha is capped at 0.90, so the frost never fully blocks the screen. Red and green rise
        // with vein while blue stays 1, giving bluish white.
        float a = Mth.m_14036_(vignette * (0.45f + 0.30f * vein + 0.25f * n) + vignette * crystal, 0, 0.90f);
        float w = 0.75f + 0.25f * vein;
        return ProcTex.argb(a, w, w, 1f);
    }
}
