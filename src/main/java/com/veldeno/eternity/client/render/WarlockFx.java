package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.entity.EntityAdamWarlock;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

/**
 * Client-side effects for the warlock boss: blasts, bolts and their splashes, the beam, the charge
 * orb, markers and more. Each builds its own geometry in camera-relative coordinates.
 *
 * <p>All positions are {@code fxPos - camera} vectors; alpha is multiplied into every vertex colour.
 */
@OnlyIn(Dist.CLIENT)
public final class WarlockFx {

    /**
     * Colours are RGB in 0 to 1 and shared by every effect; writing into one of these arrays
     * changes the colour everywhere it is used.
     */
    static final float[] WHITE = {1f, 0.97f, 0.86f};
    static final float[] GOLD = {1f, 0.8f, 0.3f};
    static final float[] AMBER = {1f, 0.52f, 0.12f};
    static final float[] EMBER = {0.95f, 0.25f, 0.05f};

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private WarlockFx() {}

    /**
     * A blast along {@code dir}: three rings pushed back along it, an early core flash, and streaks
     * thrown out behind the blast.
     */
    public static class Boom extends FxRenderer.Fx {

        final Vec3 at;
        final Vec3 dir;
        final long seed;

        public Boom(Vec3 at, Vec3 dir, int ticks, long seed) {
            super(ticks);
            this.at = at;
            // A zero or near-zero direction cannot be normalised, so it falls back to UP.
            this.dir = dir.m_82556_() < 1e-6 ? UP : dir.m_82541_();
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            float fade = 1F - p;
            Vec3 c = at.m_82546_(camera);
            // A cubic ease-out: fast at first, then settling at 1. At p = 0.5, grow is 0.875.
            double grow = 1 - Math.pow(1.0 - p, 3);

            ring(c, dir, 0.6 + 5.5 * grow, 0.35 + 0.6 * grow, WHITE, 0.85F * fade * fade);
            // These rings are pushed back against dir, further as the blast grows, so they trail
            // behind the front ring.
            ring(c.m_82546_(dir.m_82490_(1.2 * grow)), dir, 0.4 + 3.8 * grow, 0.6, GOLD, 0.6F * fade);
            ring(c.m_82546_(dir.m_82490_(2.6 * grow)), dir, 0.3 + 2.4 * grow, 0.5, AMBER, 0.45F * fade);

            // core flash, only during the first third of the effect
            if (p < 0.35F) {
                float f = 1F - p / 0.35F;
                glow(c, 2.4 * f + 0.4, WHITE, 0.9F * f);
                glow(c, 4.5 * f, GOLD, 0.35F * f);
            }

            // streaks starting around the axis and thrown back against the blast direction
            Random rand = new Random(seed);
            Vec3[] side = basis(dir);
            for (int i = 0; i < 14; i++) {
                double ang = rand.nextDouble() * Math.PI * 2;
                double rad = 0.4 + rand.nextDouble() * 1.4;
                Vec3 off = side[0].m_82490_(Math.cos(ang) * rad).m_82549_(side[1].m_82490_(Math.sin(ang) * rad));
                double len = (2 + rand.nextDouble() * 5) * grow;
                // Streaks start off the axis and move outward by grow·1.5 times their offset. The
                // far end is thrown back along −dir by len and a little further outward.
                Vec3 start = c.m_82549_(off.m_82490_(1 + grow * 1.5));
                strip(start, start.m_82546_(dir.m_82490_(len)).m_82549_(off.m_82490_(grow)), 0.07, GOLD,
                        0.7F * fade);
            }
        }
    }

    /** The thrown bolt. Persists until it bursts. */
    public static class Bolt extends FxRenderer.Fx {

        final Vec3 from;
        final Vec3 vel;
        /** Entity id of the bolt. */
        public final int id;
        /**
         * Set from outside once the bolt bursts; after that isDead is true.
         */
        public boolean burst;

        public Bolt(Vec3 from, Vec3 vel, int id, int ticks) {
            super(ticks);
            this.from = from;
            this.vel = vel;
            this.id = id;
        }

        @Override
        public boolean isDead() {
            // A bolt marked burst disappears at once; no fade-out is played.
            return burst || super.isDead();
        }

        public Vec3 at(float partialTicks) {
            // Motion is a straight line with no gravity: from + vel·(age + partialTicks).
            return from.m_82549_(vel.m_82490_(age + partialTicks));
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            Vec3 c = at(partialTicks).m_82546_(camera);
            float time = age + partialTicks;
            // pulse swings between 0.7 and 1.0.
            float pulse = 0.85F + 0.15F * Mth.m_14031_(time * 2.3F);

            // trail — a long narrow line, camera-aligned, fading along its length
            double trailLen = Math.min(age + partialTicks, 2.2F);
            Vec3 tail = c.m_82546_(vel.m_82490_(trailLen));
            strip(c, tail, 0.30, 0.05, AMBER, EMBER, 0.55F, 0F);
            strip(c, tail, 0.10, 0.02, WHITE, GOLD, 0.85F, 0F);

            // core
            glow(c, 0.85 * pulse, GOLD, 0.75F);
            glow(c, 0.32, WHITE, 1.0F);
            // Seeding from the entity id keeps each bolt's star stable across frames and different
            // from other bolts'.
            star(c, 0.10, 0.70 * pulse, 6, id * 31L, time * 0.2F, WHITE, 0.6F);
        }
    }

    /** A circular splash. */
    public static class Burst extends FxRenderer.Fx {

        final Vec3 at;
        final double radius;
        final long seed;

        public Burst(Vec3 at, double radius, int ticks, long seed) {
            super(ticks);
            this.at = at;
            this.radius = radius;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            float fade = 1F - p;
            Vec3 c = at.m_82546_(camera);
            // flash starts at 1 and is gone by p = 0.4.
            float flash = Math.max(0, 1F - p * 2.5F);

            glow(c, radius * (0.5 + flash), WHITE, flash);
            glow(c, radius * 1.6, GOLD, 0.5F * fade);
            double grow = 1 - Math.pow(1.0 - p, 3);
            ring(c, UP, radius * grow, 0.3, GOLD, 0.7F * fade);
            // A normal pointing toward the camera makes this ring face the viewer.
            ring(c, c.m_82541_(), radius * 1.1 * grow, 0.35, WHITE, 0.5F * fade);
            star(c, radius * 0.10, radius * (0.8 + p), 10, seed, 0, AMBER, 0.7F * fade);
        }
    }

    // 1 — the beam -----------------------------------------------------------------------------

    /**
     * A held beam: a bright core, wider dimmer sheaths, and two thin helical ribbons winding around
     * it, faded where they pass close to the camera. Persists until it is replaced or runs out.
     */
    public static class Beam extends FxRenderer.Fx {

        final Vec3 from;
        final Vec3 to;
        final int phase;
        /** Set when a fresher beam takes this one's place. */
        public boolean replaced;

        public Beam(Vec3 from, Vec3 to, int phase, int ticks) {
            super(ticks);
            this.from = from;
            this.to = to;
            this.phase = phase;
        }

        @Override
        public boolean isDead() {
            return replaced || super.isDead();
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            // Only a natural end (age running out) plays the fade-out; replacement dies instantly.
            float fade = 1F - Math.max(0, p - 0.5F) * 2F;
            Vec3 a = from.m_82546_(camera);
            Vec3 b = to.m_82546_(camera);
            // Offsetting by phase keeps separate beams from pulsing in step.
            float time = phase + age + partialTicks;
            float pulse = 0.85F + 0.15F * Mth.m_14031_(time * 1.9F);

            Vec3 span = b.m_82546_(a);
            double len = span.m_82553_();
            Vec3 axis = span.m_82541_();
            Vec3[] side = basis(axis);

            // main beam body, chopped into pieces that fade near the camera
            int pieces = Math.max(1, (int) Math.ceil(len / 1.5));
            for (int i = 0; i < pieces; i++) {
                Vec3 p0 = a.m_82549_(axis.m_82490_(len * i / pieces));
                Vec3 p1 = a.m_82549_(axis.m_82490_(len * (i + 1) / pieces));
                float f0 = fade * nearBeam(p0);
                float f1 = fade * nearBeam(p1);
                // A piece invisible at both ends is skipped rather than drawn at zero alpha.
                if (f0 < 0.01F && f1 < 0.01F) {
                    continue;
                }
                strip(p0, p1, 0.90 * pulse, 0.90 * pulse, AMBER, AMBER, 0.35F * f0, 0.35F * f1);
                strip(p0, p1, 0.45 * pulse, 0.45 * pulse, GOLD, GOLD, 0.50F * f0, 0.50F * f1);
                strip(p0, p1, 0.14, 0.14, WHITE, WHITE, 0.80F * f0, 0.80F * f1);
            }

            // two helical ribbons wound around the core
            for (int k = 0; k < 2; k++) {
                Vec3 prev = null;
                float prevFade = 0;
                // Roughly three points per block, never fewer than 8. i runs to steps inclusive so
                // the ribbon reaches both ends of the beam.
                int steps = Math.max(8, (int) (len * 3));
                for (int i = 0; i <= steps; i++) {
                    double along = len * i / steps;
                    // The helix turns 1.6 radians per block and drifts with time. k·π places the
                    // second ribbon opposite the first.
                    double ang = along * 1.6 - time * 0.7 + k * Math.PI;
                    double rad = 0.55 + 0.12 * Math.sin(along * 0.9 + time);
                    Vec3 pt = a.m_82549_(axis.m_82490_(along))
                            .m_82549_(side[0].m_82490_(Math.cos(ang) * rad))
                            .m_82549_(side[1].m_82490_(Math.sin(ang) * rad));
                    float f = fade * nearBeam(pt);
                    // A segment is kept if either end is visible, so a ribbon fades smoothly into
                    // the hidden stretch instead of stopping abruptly.
                    if (prev != null && (f > 0.01F || prevFade > 0.01F)) {
                        strip(prev, pt, 0.07, 0.07, GOLD, GOLD, 0.5F * prevFade, 0.5F * f);
                    }
                    prev = pt;
                    prevFade = f;
                }
            }

            // hot ends
            glow(a, 0.9 * pulse, WHITE, 0.6F * fade);
            glow(a, 1.6, GOLD, 0.3F * fade);
            glow(b, 1.4 * pulse, WHITE, 0.55F * fade);
            glow(b, 2.4, AMBER, 0.3F * fade);
            // The seed depends only on phase, so the end star keeps its spike layout across frames
            // while spin turns it.
            star(b, 0.3, 1.8 * pulse, 10, phase * 13L, time * 0.1F, GOLD, 0.5F * fade);
        }
    }

    // 2 — the building charge orb --------------------------------------------------------------

    /**
     * Energy gathering in: the orb follows the boss's position — a crowd of short trailing spokes
     * streaming INTO it as it swells. Reads the entity's live position each frame (see
     * {@link #fallback} for the unresolved case).
     */
    public static class Charge extends FxRenderer.Fx {

        final Vec3 fallback;
        final double radius;
        final int entityId;
        final long seed;

        public Charge(Vec3 at, double radius, int entityId, int ticks, long seed) {
            super(ticks);
            this.fallback = at;
            this.radius = radius;
            this.entityId = entityId;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            Vec3 centre = fallback;
            // Follow the boss if the entity still resolves; fall back to the cue position otherwise.
            Entity entity = Minecraft.m_91087_().f_91073_.m_6815_(entityId);
            // Only a warlock entity moves the orb. A missing id or any other entity type leaves it
            // at the cue position.
            if (entity instanceof EntityAdamWarlock) {
                // Blends the entity's two stored coordinates by partialTicks for smooth motion
                // between ticks, then lifts the orb 1.3 blocks.
                centre = new Vec3(
                        entity.f_19790_ + (entity.m_20185_() - entity.f_19790_) * partialTicks,
                        entity.f_19791_ + (entity.m_20186_() - entity.f_19791_) * partialTicks + 1.3,
                        entity.f_19792_ + (entity.m_20189_() - entity.f_19792_) * partialTicks);
            }
            Vec3 c = centre.m_82546_(camera);
            float time = age + partialTicks;

            // stream particles in: short radial spokes whose alpha drops to zero at the core, so
            // they read as falling INTO it — brighter as the charge nears full
            Random rand = new Random(seed);
            int particles = 18;
            for (int i = 0; i < particles; i++) {
                Vec3 d = new Vec3(rand.nextGaussian(), rand.nextGaussian() * 0.7, rand.nextGaussian())
                        .m_82541_();
                float speed = 0.09F;
                // Each particle cycles every 1 / 0.09 ≈ 11.1 ticks. Both terms are non-negative,
                // so phase stays in [0, 1). dist shrinks from radius to 0, which is what makes the
                // motion inward.
                float phase = (time * speed + rand.nextFloat()) % 1F;
                double dist = radius * (1.0 - phase);
                // The inner end trails 0.35·radius behind the head. It is clamped at zero so a
                // spoke never crosses through the centre.
                Vec3 seg = d.m_82490_(Math.max(0, dist - radius * 0.35));
                Vec3 head = d.m_82490_(dist);
                // sin(phase·π) is zero at both ends of a cycle, so a particle appears and vanishes
                // without a pop and peaks at phase 0.5. That peak is 0.4 at p = 0 and 1.0 at p =
                // 1.
                float a = Mth.m_14031_(phase * (float) Math.PI) * (0.4F + 0.6F * p);
                strip(c.m_82549_(head), c.m_82549_(seg), 0.05, GOLD, a);
            }

            // the gathering core
            glow(c, 0.3 + 0.7 * p, WHITE, 0.4F + 0.5F * p);
            glow(c, 1.2 + 1.2 * p, GOLD, 0.25F * p);
        }
    }

    // 3 — impact burst -------------------------------------------------------------------------

    /**
     * Where the strike lands: a bright core that flashes hard and dies, two counter-spinning flare
     * stars, and an outward wave along the surface normal — a second wave for the larger kinds.
     */
    public static class Impact extends FxRenderer.Fx {

        final Vec3 at;
        final Vec3 dir;
        final int kind;
        final long seed;

        public Impact(Vec3 at, Vec3 dir, int kind, long seed) {
            // Lifetime is 8 ticks for kind 0 and 14 for any other kind.
            super(kind == 0 ? 8 : 14);
            this.at = at;
            this.dir = dir.m_82556_() < 1e-6 ? UP : dir.m_82541_();
            this.kind = kind;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            float fade = 1F - p;
            // Kind 0 gets the small size and kind 1 the medium; any other value uses 1.0. The
            // second wave needs a kind above 0.
            double size = kind == 0 ? 0.45 : kind == 1 ? 0.8 : 1.0;
            Vec3 c = at.m_82546_(camera);
            float flash = Math.max(0, 1F - p * 3F);

            glow(c, size * (1 + 1.2 * flash), WHITE, 0.85F * flash);
            glow(c, size * 2.2, GOLD, 0.35F * fade);
            star(c, size * 0.25, size * (1.2 + p * 1.2), 12, seed, (age + partialTicks) * 0.05F,
                    WHITE, 0.8F * fade);
            // seed + 7 gives this star different spikes, and the negative spin turns it the other
            // way.
            star(c, size * 0.25, size * (1.8 + p * 1.6), 9, seed + 7, -(age + partialTicks) * 0.03F,
                    GOLD, 0.45F * fade);

            // wave travels outward along the surface normal
            double grow = 1 - Math.pow(1.0 - p, 2.5);
            ring(c.m_82549_(dir.m_82490_(grow * size * 1.5)), dir, size * (0.4 + 2.6 * grow),
                    size * 0.5, GOLD, 0.7F * fade);
            if (kind > 0) {
                ring(c.m_82549_(dir.m_82490_(grow * size * 3.0)), dir, size * (0.3 + 1.8 * grow),
                        size * 0.4, AMBER, 0.6F * fade);
            }
        }
    }

    // 4 — landing ------------------------------------------------------------------------------

    /** A landing: expanding ground rings and a flash at the centre. */
    public static class Land extends FxRenderer.Fx {

        final Vec3 at;
        final double reach;

        public Land(Vec3 at, double reach, int ticks) {
            super(ticks);
            this.at = at;
            this.reach = reach;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            float fade = 1F - p;
            Vec3 c = at.m_82546_(camera);
            double grow = 1 - Math.pow(1.0 - p, 3);

            ring(c, UP, reach * 1.4 * grow + 0.5, 0.3 + 0.5 * grow, WHITE, 0.6F * fade * fade);
            ring(c.m_82520_(0, -0.6, 0), UP, reach * grow + 0.3, 0.5, GOLD, 0.4F * fade);
            float flash = Math.max(0, 1F - p * 3F);
            glow(c, 2.2 * flash + 0.4, WHITE, 0.7F * flash);
            glow(c, 3.5 * fade, GOLD, 0.2F * fade);
        }
    }

    // 5 — shards -------------------------------------------------------------------------------

    /** Spinning shards flung outward that slow down and fall, with rings and a flash when hatched. */
    public static class Shards extends FxRenderer.Fx {

        final Vec3 at;
        final boolean hatched;
        final double reach;
        final double[][] shards;

        public Shards(Vec3 at, boolean hatched, double reach, int ticks, long seed) {
            super(ticks);
            this.at = at;
            this.hatched = hatched;
            this.reach = reach;
            Random rand = new Random(seed);
            // Each row holds velocity x, y and z, a start spin angle in [0, 6), a size in [0.15,
            // 0.55) and a spin rate in [−0.5, 0.5). render reads them by these indices, so the
            // order must stay.
            shards = new double[hatched ? 34 : 22][];
            for (int i = 0; i < shards.length; i++) {
                // The +0.3 on y biases shards upward before normalising. The length then sets the
                // initial speed: 0.5 to 0.8 when hatched, 0.25 to 0.55 otherwise.
                Vec3 d = new Vec3(rand.nextGaussian(), rand.nextGaussian() * 0.8 + 0.3, rand.nextGaussian())
                        .m_82541_()
                        .m_82490_((hatched ? 0.5 : 0.25) + rand.nextDouble() * 0.3);
                shards[i] = new double[]{
                        d.f_82479_, d.f_82480_, d.f_82481_,
                        rand.nextDouble() * 6, rand.nextDouble() * 0.4 + 0.15,
                        rand.nextDouble() - 0.5
                };
            }
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            float time = age + partialTicks;
            float fade = 1F - p;
            Vec3 c = at.m_82546_(camera);

            if (hatched) {
                // hatched only — the crossed rings and core flash
                double grow = 1 - Math.pow(1.0 - p, 3);
                ring(c, UP, reach * 0.8 * grow, 0.5 + grow, WHITE, 0.75F * fade * fade);
                ring(c, new Vec3(0, 0, 1), reach * 0.5 * grow, 0.4, GOLD, 0.55F * fade);
                ring(c, new Vec3(1, 0, 0), reach * 0.5 * grow, 0.4, GOLD, 0.55F * fade);
                float flash = Math.max(0, 1F - p * 2.5F);
                glow(c, 4.5 * flash + 0.8, WHITE, 0.9F * flash);
                glow(c, 7.0 * fade, GOLD, 0.22F * fade);
            } else {
                float flash = Math.max(0, 1F - p * 4F);
                glow(c, 3.0 * flash + 0.5, GOLD, 0.7F * flash);
            }

            // shards, one triangle each
            LegacyTessellator tessellator = LegacyTessellator.getInstance();
            LegacyBuffer buffer = tessellator.getBuffer();
            // GL_TRIANGLES draws separate triangles, so every shard must emit exactly three vertices or
            // the rest of the batch falls out of step.
            buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);
            for (double[] s : shards) {
                // Displacement is vel·(1 − e^(−0.12t)) / 0.12, so speed decays exponentially. The
                // total throw approaches about 8.3 times the stored velocity; at t = 10 the factor
                // is about 5.8. The separate 0.012·t² term adds the fall, 4.8 blocks by t = 20.
                double spread = 1 - Math.exp(-time * 0.12);
                Vec3 pos = c.m_82549_(new Vec3(s[0], s[1], s[2]).m_82490_(spread / 0.12))
                        .m_82520_(0, -0.012 * time * time, 0);
                double spin = s[3] + time * s[5] * 0.6;
                double size = s[4];
                Vec3 u = new Vec3(Math.cos(spin), Math.sin(spin * 0.7), Math.sin(spin))
                        .m_82541_().m_82490_(size);
                Vec3 v = new Vec3(-Math.sin(spin), Math.cos(spin * 1.3), Math.cos(spin))
                        .m_82541_().m_82490_(size * 0.7);
                float[] col = hatched ? GOLD : AMBER;
                float a = 0.85F * fade;
                buffer.pos(pos.f_82479_ + u.f_82479_, pos.f_82480_ + u.f_82480_, pos.f_82481_ + u.f_82481_)
                        .color(col[0], col[1], col[2], a).endVertex();
                buffer.pos(pos.f_82479_ + v.f_82479_, pos.f_82480_ + v.f_82480_, pos.f_82481_ + v.f_82481_)
                        .color(WHITE[0], WHITE[1], WHITE[2], a).endVertex();
                // The third corner sits at −u − v, opposite the first two, at half alpha, so each
                // shard fades toward one point.
                buffer.pos(pos.f_82479_ - u.f_82479_ - v.f_82479_,
                        pos.f_82480_ - u.f_82480_ - v.f_82480_,
                        pos.f_82481_ - u.f_82481_ - v.f_82481_)
                        .color(col[0], col[1], col[2], a * 0.5F).endVertex();
            }
            tessellator.draw();
        }
    }

    // 6 — drop-slam ----------------------------------------------------------------------------

    /**
     * A drop-slam: three staggered shockwaves, a pale flash blooming and dying above the epicentre,
     * a fading ground disc, and a crown of jagged radial fractures splintering away from the centre.
     */
    public static class Slam extends FxRenderer.Fx {

        final Vec3 at;
        final double reach;
        final long seed;

        public Slam(Vec3 at, double reach, int ticks, long seed) {
            super(ticks);
            this.at = at;
            this.reach = reach;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            float fade = 1F - p;
            Vec3 c = at.m_82546_(camera).m_82520_(0, 0.12, 0);

            // Three staggered shockwaves — each later one lags behind the first blast.
            for (int i = 0; i < 3; i++) {
                // Each wave starts 0.1125 of p after the one before and runs for 1/1.6 of the
                // effect. Wave 0 covers p 0 to 0.625, wave 1 covers 0.1125 to 0.7375, and wave 2
                // covers 0.225 to 0.85. Alpha uses the wave's own q, so each wave is gone when its
                // growth finishes.
                float q = Mth.m_14036_(p * 1.6F - i * 0.18F, 0F, 1F);
                double grow = 1 - Math.pow(1.0 - q, 3);
                ring(c.m_82520_(0, 0.3 * i, 0), UP, reach * (1.3 + i * 0.5) * grow, 0.6 + i * 0.3,
                        i == 0 ? WHITE : (i == 1 ? GOLD : AMBER), 0.8F * (1F - q));
            }

            // centre flash + dust disc
            float flash = Math.max(0, 1F - p * 3F);
            glow(c.m_82520_(0, 1.0, 0), 5.0 * flash + 1.0, WHITE, flash);
            flat(c, reach * 0.6, GOLD, 0.5F * fade * fade);

            // radial fractures — jagged segments marching out from the centre, then freezing
            Random rand = new Random(seed);
            int arms = 9;
            for (int a = 0; a < arms; a++) {
                double ang = (Math.PI * 2 * a / arms) + rand.nextDouble() * 0.5;
                Vec3 prev = c;
                double dist = 0;
                // len reaches its full value at p = 1/6 and stays there. At p = 0 it is 0 and no
                // segment is drawn. The last step may overshoot len by up to 1.6 blocks.
                double len = reach * (0.6 + rand.nextDouble() * 0.5) * Math.min(1.0, p * 6.0);
                while (dist < len) {
                    dist += 0.8 + rand.nextDouble() * 0.8;
                    ang += (rand.nextDouble() - 0.5) * 0.6;
                    Vec3 next = c.m_82520_(Math.cos(ang) * dist, 0, Math.sin(ang) * dist);
                    strip(prev, next, 0.12, p < 0.4F ? WHITE : GOLD, 0.9F * fade);
                    prev = next;
                }
            }
        }
    }

    // 7 — displacement -------------------------------------------------------------------------

    /** A displacement: a bright streak and flashes at both ends. */
    public static class Blink extends FxRenderer.Fx {

        final Vec3 from;
        final Vec3 to;

        public Blink(Vec3 from, Vec3 to, int ticks) {
            super(ticks);
            this.from = from;
            this.to = to;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            // The fade is squared: at p = 0.5 the alpha is a quarter.
            float fade = (1F - p) * (1F - p);
            Vec3 a = from.m_82546_(camera);
            Vec3 b = to.m_82546_(camera);
            strip(a, b, 0.60 * (1F - p), GOLD, 0.6F * fade);
            strip(a, b, 0.15, WHITE, 0.9F * fade);
            glow(a, 1.5 * (1F - p) + 0.3, GOLD, 0.7F * fade);
            glow(b, 2.0 * (1F - p) + 0.3, WHITE, 0.8F * fade);
        }
    }

    // 8 — placed-marker ring -------------------------------------------------------------------

    /** A placed marker: a lying ring that tightens as the effect runs out. */
    public static class Mark extends FxRenderer.Fx {

        final Vec3 at;
        final double radius;

        public Mark(Vec3 at, double radius, int ticks) {
            super(ticks);
            this.at = at;
            this.radius = radius;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            float time = age + partialTicks;
            // The pulse quickens as the mark runs out, rising from 0.6 to 2.0 radians per tick.
            float pulse = 0.6F + 0.4F * Mth.m_14031_(time * (0.6F + p * 1.4F));
            Vec3 c = at.m_82546_(camera).m_82520_(0, 0.08, 0);
            // fade in over the first four ticks
            float in = Math.min(1F, time / 4F);

            ring(c, UP, radius, 0.25, GOLD, 0.8F * in);                            // static scope ring
            // Contracts from radius + 0.6 down to 0.6 at the end.
            ring(c, UP, radius * (1.0 - p) + 0.6, 0.4, WHITE, 0.9F * pulse * in); // contracting blast ring
            ring(c, UP, radius * 0.45, 0.15, AMBER, 0.6F * in);                   // inner ring
            for (int i = 0; i < 4; i++) {
                double ang = i * Math.PI / 2 + time * 0.02;
                Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                strip(c.m_82549_(dir.m_82490_(radius * 0.55)), c.m_82549_(dir.m_82490_(radius * 1.15)),
                        0.12, GOLD, 0.8F * in);
            }
            flat(c, radius, GOLD, 0.12F * pulse * in);
            // tall beacon column so the marker reads from afar
            strip(c, c.m_82520_(0, 40, 0), 0.25 + 0.3 * p, GOLD, 0.35F * pulse * in);
        }
    }

    // geometry helpers -------------------------------------------------------------------------

    /** Two unit vectors spanning the plane perpendicular to {@code d}. */
    static Vec3[] basis(Vec3 d) {
        // Crossing d with a nearly parallel vector gives an almost zero result, so a near-vertical
        // d uses the x axis instead. The 0.9 test assumes d is unit length, and every caller here
        // passes a normalised vector.
        Vec3 helper = Math.abs(d.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : UP;
        Vec3 u = d.m_82537_(helper).m_82541_();
        Vec3 v = d.m_82537_(u).m_82541_();
        return new Vec3[]{u, v};
    }

    /**
     * Alpha factor that fades out effects right at the camera: zero closer than 0.6 blocks, full
     * from 2.6 blocks out.
     */
    static float nearFade(double camDist) {
        // At 1.6 blocks the factor is 0.5.
        return (float) Mth.m_14008_((camDist - 0.6) / 2.0, 0.0, 1.0);
    }

    /**
     * Per-segment alpha for long effects that may pass close to the camera: full from 5 blocks out,
     * zero by 1 block. Applied per point rather than to the whole effect, so the far part of a beam
     * stays visible.
     */
    static float nearBeam(Vec3 camOffset) {
        // At 3 blocks the factor is 0.5.
        return (float) Mth.m_14008_((camOffset.m_82553_() - 1.0) / 4.0, 0.0, 1.0);
    }

    /** A camera-facing additive disc. */
    static void glow(Vec3 c, double radius, float[] col, float alpha) {
        alpha *= nearFade(c.m_82553_());
        // Draws below this alpha would not show, so they are skipped.
        if (radius <= 0 || alpha <= 0.003F) {
            return;
        }
        Vec3 normal = c.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : c.m_82541_();
        Vec3[] b = basis(normal);

        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        // triangle fan
        buffer.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
        // Only the centre carries alpha, clamped to 1, and every rim vertex has zero, so the disc
        // fades radially. The loop runs to segments inclusive to close the fan.
        buffer.pos(c.f_82479_, c.f_82480_, c.f_82481_).color(col[0], col[1], col[2], Math.min(1, alpha)).endVertex();
        int segments = 20;
        for (int i = 0; i <= segments; i++) {
            double a = 2 * Math.PI * i / segments;
            Vec3 p = b[0].m_82490_(Math.cos(a) * radius).m_82549_(b[1].m_82490_(Math.sin(a) * radius));
            buffer.pos(c.f_82479_ + p.f_82479_, c.f_82480_ + p.f_82480_, c.f_82481_ + p.f_82481_)
                    .color(col[0], col[1], col[2], 0).endVertex();
        }
        tessellator.draw();
    }

    /** A camera-facing spiky starburst. */
    static void star(Vec3 c, double inner, double outer, int spikes, long seed, float spin,
                     float[] col, float alpha) {
        // The distance is reduced by half the outer radius, so a large star starts fading further
        // from the camera than a small one.
        alpha *= nearFade(c.m_82553_() - outer * 0.5);
        if (alpha <= 0.003F) {
            return;
        }
        Vec3 normal = c.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : c.m_82541_();
        Vec3[] b = basis(normal);
        Random rand = new Random(seed);

        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        // triangles
        buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);
        for (int i = 0; i < spikes; i++) {
            // Spikes jitter by up to 0.6 of their spacing, and the whole star turns by spin.
            double a = 2 * Math.PI * (i + rand.nextDouble() * 0.6) / spikes + spin;
            double len = outer * (0.45 + rand.nextDouble() * 0.55);
            // w is the half-angle, in radians, of each spike's base on the inner circle.
            double w = 0.08 + rand.nextDouble() * 0.06;
            Vec3 tip = b[0].m_82490_(Math.cos(a) * len).m_82549_(b[1].m_82490_(Math.sin(a) * len));
            Vec3 l = b[0].m_82490_(Math.cos(a - w) * inner).m_82549_(b[1].m_82490_(Math.sin(a - w) * inner));
            Vec3 r = b[0].m_82490_(Math.cos(a + w) * inner).m_82549_(b[1].m_82490_(Math.sin(a + w) * inner));
            buffer.pos(c.f_82479_ + l.f_82479_, c.f_82480_ + l.f_82480_, c.f_82481_ + l.f_82481_)
                    .color(col[0], col[1], col[2], alpha).endVertex();
            buffer.pos(c.f_82479_ + r.f_82479_, c.f_82480_ + r.f_82480_, c.f_82481_ + r.f_82481_)
                    .color(col[0], col[1], col[2], alpha).endVertex();
            buffer.pos(c.f_82479_ + tip.f_82479_, c.f_82480_ + tip.f_82480_, c.f_82481_ + tip.f_82481_)
                    .color(col[0], col[1], col[2], 0).endVertex();
        }
        tessellator.draw();
    }

    /**
     * A flat ring in the plane perpendicular to {@code normal}: solid at {@code radius}, fading out
     * over {@code thickness} on both sides.
     */
    static void ring(Vec3 c, Vec3 normal, double radius, double thickness, float[] col, float alpha) {
        if (radius <= 0 || alpha <= 0.003F) {
            return;
        }
        Vec3 n = normal.m_82541_();
        // Fade by the camera's distance from the ring's circle itself, so a ring passing through
        // the viewpoint doesn't smear across the screen.
        Vec3 relative = c.m_82490_(-1);
        // proximity is the camera's distance from the nearest point of the ring's circle. axial is
        // the height off the ring's plane, and aligned − radius is the gap within that plane.
        double axial = relative.m_82526_(n);
        double aligned = relative.m_82546_(n.m_82490_(axial)).m_82553_();
        double proximity = Math.sqrt(axial * axial + (aligned - radius) * (aligned - radius));
        // Alpha is zero within thickness + 0.8 of the circle and full beyond thickness + 3.3. With
        // thickness 0.5, a camera 2.55 blocks from the circle gets half alpha.
        alpha *= (float) Mth.m_14008_((proximity - thickness - 0.8) / 2.5, 0.0, 1.0);
        if (alpha <= 0.003F) {
            return;
        }
        Vec3[] b = basis(n);
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        int segments = 48;
        for (int pass = 0; pass < 2; pass++) {
            // The first pass fades in from radius − thickness to the solid edge at radius; the
            // second fades out to radius + thickness. The inner radius is clamped at 0 so a small
            // ring does not fold over its centre.
            double r0 = pass == 0 ? Math.max(0, radius - thickness) : radius;
            double r1 = pass == 0 ? radius : radius + thickness;
            float a0 = pass == 0 ? 0 : alpha;
            float a1 = pass == 0 ? alpha : 0;
            // triangle strip
            buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
            for (int i = 0; i <= segments; i++) {
                double ang = 2 * Math.PI * i / segments;
                Vec3 dir = b[0].m_82490_(Math.cos(ang)).m_82549_(b[1].m_82490_(Math.sin(ang)));
                buffer.pos(c.f_82479_ + dir.f_82479_ * r0, c.f_82480_ + dir.f_82480_ * r0, c.f_82481_ + dir.f_82481_ * r0)
                        .color(col[0], col[1], col[2], a0).endVertex();
                buffer.pos(c.f_82479_ + dir.f_82479_ * r1, c.f_82480_ + dir.f_82480_ * r1, c.f_82481_ + dir.f_82481_ * r1)
                        .color(col[0], col[1], col[2], a1).endVertex();
            }
            tessellator.draw();
        }
    }

    /** A flat ground disc that fades toward the rim. */
    static void flat(Vec3 c, double radius, float[] col, float alpha) {
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        // triangle fan
        buffer.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
        buffer.pos(c.f_82479_, c.f_82480_, c.f_82481_).color(col[0], col[1], col[2], alpha).endVertex();
        int segments = 32;
        for (int i = 0; i <= segments; i++) {
            double a = 2 * Math.PI * i / segments;
            // The disc lies flat in the horizontal plane through c, whatever the view direction.
            buffer.pos(c.f_82479_ + Math.cos(a) * radius, c.f_82480_, c.f_82481_ + Math.sin(a) * radius)
                    .color(col[0], col[1], col[2], 0).endVertex();
        }
        tessellator.draw();
    }

    /**
     * A camera-facing ribbon between two points with its own alpha at each end. The ribbon spans
     * the segment and the direction across it as seen from the camera.
     */
    static void strip(Vec3 a, Vec3 b, double width, float[] col, float alpha) {
        strip(a, b, width, width, col, col, alpha, alpha);
    }

    static void strip(Vec3 a, Vec3 b, double wa, double wb, float[] ca, float[] cb, float alphaA, float alphaB) {
        if (alphaA <= 0.003F && alphaB <= 0.003F) {
            return;
        }
        Vec3 dir = b.m_82546_(a);
        // camera sits at the origin in this frame, so the view direction is just "towards" the mid
        Vec3 side = dir.m_82537_(a.m_82549_(b).m_82490_(0.5));
        side = side.m_82556_() < 1e-10 ? UP : side.m_82541_();
        Vec3 sa = side.m_82490_(wa);
        Vec3 sb = side.m_82490_(wb);

        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        // Passes −1 and +1 each draw one half of the ribbon as two triangles. Colour peaks along
        // the centre line and falls to zero at both edges.
        for (int pass = -1; pass <= 1; pass += 2) {
            // edge (faded) - centre (solid) - edge (faded): a soft ribbon, drawn as a triangle strip
            buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
            buffer.pos(a.f_82479_ + sa.f_82479_ * pass, a.f_82480_ + sa.f_82480_ * pass, a.f_82481_ + sa.f_82481_ * pass)
                    .color(ca[0], ca[1], ca[2], 0).endVertex();
            buffer.pos(a.f_82479_, a.f_82480_, a.f_82481_).color(ca[0], ca[1], ca[2], alphaA).endVertex();
            buffer.pos(b.f_82479_ + sb.f_82479_ * pass, b.f_82480_ + sb.f_82480_ * pass, b.f_82481_ + sb.f_82481_ * pass)
                    .color(cb[0], cb[1], cb[2], 0).endVertex();
            buffer.pos(b.f_82479_, b.f_82480_, b.f_82481_).color(cb[0], cb[1], cb[2], alphaB).endVertex();
            tessellator.draw();
        }
    }

    /** Sets up additive blending with texturing and depth writes off. */
    static void additive() {
        // Blending is SRC_ALPHA, ONE: each vertex adds its colour scaled by its alpha. Overlapping
        // layers only brighten, so draw order between effects does not matter. With depth writes
        // off, one translucent layer never hides another drawn after it.
        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.depthMask(false);
    }
}
