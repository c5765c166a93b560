package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

/**
 * The client effects of the tribunal, drawn in the world.
 *
 * Everything is built from simple legacy vertex primitives (discs, rings, lines,
 * billboard ribbons) on top of the engine's {@link FxRenderer}. Each effect is a
 * lifetime-bound {@link FxRenderer.Fx}.
 */
@OnlyIn(Dist.CLIENT)
public final class TribunalFx {

    private static final Vec3 UP = new Vec3(0.0D, 1.0D, 0.0D);

    private TribunalFx() {}

    /**
     * Sigil Circle: a wide warding circle that swells bright as its charge builds
     * and flares as it trips, dimming down to nothing afterwards.
     */
    public static class Sigil extends FxRenderer.Fx {
        final Vec3 centre;
        final double radius;

        /**
         * The lifetime is the charge plus an 8-tick trip; render recovers the charge as lifetime -
         * 8.
         */
        public Sigil(Vec3 centre, double radius, int charge) {
            super(charge + 8); // a little linger after the trip
            // The centre is lifted 0.06 so the circle sits just above the given point; the rings
            // and disc all share this height.
            this.centre = centre.m_82520_(0.0D, 0.06D, 0.0D);
            this.radius = radius;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float age = this.age + partialTicks;
            // Charging reaches 1 when age equals the charge.
            float charging = Mth.m_14036_(age / (this.lifetime - 8), 0.0F, 1.0F);
            // Trip falls from 1 to 0 over the last 8 ticks. With charge 20 the lifetime is 28, and
            // at age 24 trip is 1 - 4/8 = 0.5.
            float trip = age > this.lifetime - 8 ? 1.0F - (age - (this.lifetime - 8)) / 8.0F : 0.0F;
            // Fades in over the first 4 ticks, then follows trip once it has begun.
            float alpha = Math.min(1.0F, age / 4.0F) * (trip > 0.0F ? trip : 1.0F);
            Vec3 c = this.centre.m_82546_(camera);
            float spin = age * 0.04F;
            float r = 1.0F;
            float g = 0.78F + 0.20F * charging;
            float b = 0.30F + 0.60F * trip;

            ring(c, this.radius, this.radius * 0.06D, spin, r, g, b, 0.90F * alpha);
            ring(c, this.radius * 0.72D, this.radius * 0.04D, -spin * 1.6F, r, g, b, 0.75F * alpha);

            // rune ticks between the rings
            for (int i = 0; i < 24; i++) {
                double a = Math.PI * 2.0D * i / 24.0D + spin;
                // Inner ends cycle through 0.78, 0.82 and 0.86 of the radius. The outer end is
                // turned 0.06 rad further on, which slants each tick.
                double in = this.radius * (0.78D + 0.04D * (i % 3));
                double out = this.radius * 0.92D;
                line(c.m_82549_(polar(a, in)), c.m_82549_(polar(a + 0.06D, out)),
                        this.radius * 0.025D, r, g, b, 0.7F * alpha);
            }

            // emblem on the circle - two crossed triangles
            for (int k = 0; k < 2; k++) {
                for (int i = 0; i < 3; i++) {
                    // The second triangle is turned π/3 from the first, so together they form a
                    // six-pointed star at 0.70 of the radius. Each edge joins corners 120° apart.
                    double a0 = -spin * 0.5D + k * (Math.PI / 3.0D) + i * (Math.PI * 2.0D / 3.0D);
                    double a1 = a0 + Math.PI * 2.0D / 3.0D;
                    line(c.m_82549_(polar(a0, this.radius * 0.70D)),
                            c.m_82549_(polar(a1, this.radius * 0.70D)),
                            this.radius * 0.03D, r, g, b, 0.8F * alpha);
                }
            }

            disc(c, this.radius * (0.20D + 0.50D * charging), 1.0F, 0.85F, 0.45F, (0.15F + 0.50F * charging + trip) * alpha);
        }
    }

    /**
     * Cosmic Gaze: twin shafts of coloured light streaming out toward the target,
     * with bright discs and a halo where they land. Fades to half with age.
     */
    public static class Gaze extends FxRenderer.Fx {
        final Vec3 from;
        final Vec3 to;
        final double spread;

        public Gaze(Vec3 from, Vec3 to, double spread, int lifetime) {
            super(lifetime);
            this.from = from;
            this.to = to;
            this.spread = spread;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            // Alpha falls from full to half over the lifetime, never to zero.
            float fade = 1.0F - progress(partialTicks) * 0.5F;
            // Spread 3.6 gives scale 1. The scale never drops below a quarter, so spread 0.5 still
            // gives 0.25.
            double scale = Math.max(0.25D, this.spread / 3.6D);
            Vec3 eye = this.from.m_82546_(camera);
            Vec3 target = this.to.m_82546_(camera);
            Vec3 aim = eye.m_82546_(target);
            Vec3 side = aim.m_82537_(UP);
            // An aim straight up or down gives a near-zero side, so a fixed X axis stands in and
            // the two shafts still separate.
            if (side.m_82556_() < 1.0E-6D) {
                side = new Vec3(1.0D, 0.0D, 0.0D);
            } else {
                side = side.m_82541_();
            }

            for (int e = -1; e <= 1; e += 2) {
                // e takes only -1 and +1, placing one shaft origin on each side of the eye, spread
                // away from it.
                Vec3 origin = eye.m_82549_(side.m_82490_(e * this.spread));
                ribbon(origin, target, 2.6D * scale, 0.45F, 0.75F, 1.0F, 0.35F * fade);
                ribbon(origin, target, 1.0D * scale, 0.85F, 0.95F, 1.0F, 0.70F * fade);
                ribbon(origin, target, 0.30D * scale, 1.0F, 1.0F, 1.0F, 1.0F * fade);
            }
            disc(target.m_82520_(0.0D, 0.08D, 0.0D), 4.5D * scale, 1.0F, 0.95F, 0.8F, 0.6F * fade);
            disc(target.m_82520_(0.0D, 0.10D, 0.0D), 1.8D * scale, 1.0F, 1.0F, 1.0F, 0.9F * fade);
            halo(target.m_82520_(0.0D, 1.0D, 0.0D), 5.0D * scale, 0.8F, 0.9F, 1.0F, 0.5F * fade);
        }
    }

    /**
     * Judgement Bolt: a jagged strike with a forking branch that flickers as it
     * fades, and a landing flash at the target.
     */
    public static class Bolt extends FxRenderer.Fx {
        final Vec3[] path;
        final Vec3[] branch;

        public Bolt(Vec3 from, Vec3 to, int seed, int lifetime) {
            super(lifetime);
            Random random = new Random(seed);
            // The path has 15 points. The random draws come in a fixed order: path wander, then
            // the branch's end offset, then the branch wander. The same seed gives the same bolt
            // only while that order holds.
            this.path = jagged(from, to, 14, 3.5D, random);
            // The branch forks from the seventh point of the path. It ends 8 to 16 blocks lower
            // and up to 7 to either side in x and z.
            Vec3 split = this.path[6];
            this.branch = jagged(split, split.m_82520_((random.nextDouble() - 0.5D) * 14.0D,
                    -8.0D - random.nextDouble() * 8.0D, (random.nextDouble() - 0.5D) * 14.0D), 7, 2.0D, random);
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            // dim every other tick for a flickering arc
            float flicker = (this.age % 2 == 0 ? 1.0F : 0.6F) * (1.0F - p);
            // this.age counts whole ticks, so the flicker steps once per tick rather than blending
            // with partialTicks.
            draw(this.path, camera, 1.4D, flicker);
            draw(this.branch, camera, 0.7D, flicker * 0.7F);
            Vec3 impact = this.path[this.path.length - 1].m_82546_(camera);
            halo(impact.m_82520_(0.0D, 1.0D, 0.0D), 6.0D, 0.7F, 0.55F, 1.0F, 0.7F * flicker);
            disc(impact.m_82520_(0.0D, 0.08D, 0.0D), 3.5D, 0.85F, 0.75F, 1.0F, 0.6F * flicker);
        }

        private static void draw(Vec3[] points, Vec3 camera, double width, float alpha) {
            for (int i = 0; i + 1 < points.length; i++) {
                Vec3 a = points[i].m_82546_(camera);
                Vec3 b = points[i + 1].m_82546_(camera);
                ribbon(a, b, width * 2.2D, 0.55F, 0.35F, 1.0F, 0.4F * alpha);
                ribbon(a, b, width * 0.5D, 0.95F, 0.92F, 1.0F, alpha);
            }
        }

        private static Vec3[] jagged(Vec3 from, Vec3 to, int segments, double wander, Random random) {
            Vec3[] points = new Vec3[segments + 1];
            for (int i = 0; i <= segments; i++) {
                double t = i / (double) segments;
                Vec3 p = from.m_82549_(to.m_82546_(from).m_82490_(t));
                // The first and last points are never displaced, so the strike starts and lands
                // exactly on from and to.
                if (i > 0 && i < segments) {
                    // The sine taper is zero at the ends and full midway. Sideways offsets reach
                    // ±w and vertical ones ±w/2. With wander 3.5 at t = 0.5, x and z may shift up
                    // to 3.5 and y up to 1.75.
                    double w = wander * Math.sin(t * Math.PI);
                    p = p.m_82520_((random.nextDouble() - 0.5D) * 2.0D * w, (random.nextDouble() - 0.5D) * w,
                            (random.nextDouble() - 0.5D) * 2.0D * w);
                }
                points[i] = p;
            }
            return points;
        }
    }

    /**
     * Soul Absorption: swirling gold and white streams drawn from a point into the
     * holder's weapon hand.
     */
    public static class Absorb extends FxRenderer.Fx {
        final Vec3 from;
        final int holder;

        public Absorb(Vec3 from, int holder, int lifetime) {
            super(lifetime);
            this.from = from;
            this.holder = holder;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            Minecraft mc = Minecraft.m_91087_();
            Entity e = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(this.holder);
            // Draws nothing in a frame where there is no level or the holder is not a Player.
            if (!(e instanceof Player player)) {
                return;
            }
            Vec3 look = player.m_20252_(partialTicks);
            Vec3 right = look.m_82537_(UP);
            right = right.m_82556_() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : right.m_82541_();
            // Each coordinate is blended from the f_ field toward the matching m_ getter by
            // partialTicks. The point is then lowered 0.45 from eye height and moved 0.7 along the
            // look and 0.35 to the right.
            Vec3 hand = new Vec3(player.f_19790_ + (player.m_20185_() - player.f_19790_) * partialTicks,
                    player.f_19791_ + (player.m_20186_() - player.f_19791_) * partialTicks
                            + player.m_20192_() - 0.45D,
                    player.f_19792_ + (player.m_20189_() - player.f_19792_) * partialTicks)
                    .m_82549_(look.m_82490_(0.7D)).m_82549_(right.m_82490_(0.35D));

            float fade = 1.0F - progress(partialTicks);
            // The swirl turns with the holder's tick counter, not with this effect's age.
            float age = player.f_19797_ + partialTicks;
            Vec3 from = this.from.m_82546_(camera);
            Vec3 target = hand.m_82546_(camera);
            Vec3 axis = target.m_82546_(from);
            Vec3 perp = axis.m_82537_(UP);
            perp = perp.m_82556_() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : perp.m_82541_();
            Vec3 perp2 = axis.m_82537_(perp).m_82541_();

            // six helixing streams wound around the axis
            for (int s = 0; s < 6; s++) {
                Vec3 prev = null;
                for (int i = 0; i <= 24; i++) {
                    double t = i / 24.0D;
                    // The six streams are spaced π/3 apart, and each winds 9 rad, nearly a turn
                    // and a half, along the axis.
                    double a = s * Math.PI / 3.0D + t * 9.0D - age * 0.30D;
                    // The radius is zero at both ends, so every stream leaves from and meets the
                    // hand. Midway it is 6 × 1 × 0.7 = 4.2.
                    double r = 6.0D * Math.sin(t * Math.PI) * (1.0D - t * 0.6D);
                    Vec3 p = from.m_82549_(axis.m_82490_(t)).m_82549_(perp.m_82490_(Math.cos(a) * r))
                            .m_82549_(perp2.m_82490_(Math.sin(a) * r));
                    if (prev != null) {
                        // Even streams are gold and odd ones white.
                        boolean gold = (s % 2) == 0;
                        ribbon(prev, p, 0.5D, 1.0F, gold ? 0.82F : 0.95F, gold ? 0.4F : 1.0F, 0.6F * fade);
                    }
                    prev = p;
                }
            }

            ribbon(from, target, 0.6D, 1.0F, 1.0F, 1.0F, 0.7F * fade);
            halo(target, 1.6D, 1.0F, 0.95F, 0.8F, 0.9F * fade);
        }
    }

    /**
     * Celestial Pan: a golden weighing-pan descends over the given ticks and
     * strikes, then a halo blooms on impact while it fades over ten more.
     */
    public static class Pan extends FxRenderer.Fx {
        final Vec3 centre;
        final double radius;
        final int fall;

        public Pan(Vec3 centre, double radius, int lifetime) {
            // render uses fall, clamped to at least 1 so the divisions by it never hit zero. The
            // final 10 ticks are the impact.
            super(lifetime + 10); // fall + a moment of impact
            this.centre = centre;
            this.radius = radius;
            this.fall = Math.max(1, lifetime);
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float age = this.age + partialTicks;
            float t = Mth.m_14036_(age / this.fall, 0.0F, 1.0F);
            // Impact runs from 0 to 1 over the 10 ticks after the fall and drives the fade to
            // zero.
            float impact = age > this.fall ? (age - this.fall) / 10.0F : 0.0F;
            float fade = Math.min(1.0F, age / 5.0F) * (1.0F - impact);

            // fall: the pan drops from 4R above the impact point
            double drop = this.radius * 4.0D * (1.0D - t * t);
            // The drop starts at 4R and eases to zero, speeding up as t grows. With R = 2 and t =
            // 0.5, drop is 8 × 0.75 = 6.
            Vec3 pan = this.centre.m_82546_(camera).m_82520_(0.0D, 0.1D + drop, 0.0D);
            // Three chains run from rim points 120° apart up to this point, 2.6R above the dish.
            Vec3 scales = pan.m_82520_(0.0D, this.radius * 2.6D, 0.0D);

            // the pan - rim, three chains, and the dish itself
            disc(pan, this.radius, 1.0F, 0.8F, 0.35F, 0.55F * fade);
            ring(pan, this.radius, this.radius * 0.05D, age * 0.02F, 1.0F, 0.88F, 0.5F, 0.9F * fade);
            ring(pan.m_82520_(0.0D, this.radius * 0.25D, 0.0D), this.radius * 0.8D,
                    this.radius * 0.03D, -age * 0.02F, 1.0F, 0.85F, 0.45F, 0.6F * fade);
            for (int i = 0; i < 3; i++) {
                double a = Math.PI * 2.0D * i / 3.0D;
                ribbon(pan.m_82549_(polar(a, this.radius)), scales, this.radius * 0.04D,
                        1.0F, 0.9F, 0.6F, 0.8F * fade);
            }

            // shaft of light up into the heavens
            ribbon(scales, scales.m_82520_(0.0D, 200.0D, 0.0D), this.radius * 0.06D, 1.0F, 0.95F, 0.7F, 0.5F * fade);

            // impact: expanding halo around the strike point
            if (impact > 0.0F) {
                Vec3 ground = this.centre.m_82546_(camera).m_82520_(0.0D, 1.0D, 0.0D);
                halo(ground, this.radius * (1.0D + impact * 1.5D), 1.0F, 0.9F, 0.6F, 0.8F * (1.0F - impact));
            }
        }
    }

    /**
     * Divine Confinement: pillars of golden light rise in a cage of radius R that
     * tightens as it holds and bursts on release.
     */
    public static class Cage extends FxRenderer.Fx {
        final Vec3 centre;
        final double radius;
        final int hold;

        public Cage(Vec3 centre, double radius, int lifetime) {
            super(lifetime + 8);
            this.centre = centre;
            this.radius = radius;
            // Clamped to at least 1 so the divisions by hold never hit zero.
            this.hold = Math.max(1, lifetime);
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float age = this.age + partialTicks;
            float t = Mth.m_14036_(age / this.hold, 0.0F, 1.0F);
            // Burst runs from 0 to 1 over the 8 extra ticks and drives the fade out.
            float burst = age > this.hold ? (age - this.hold) / 8.0F : 0.0F;
            float fade = Math.min(1.0F, age / 6.0F) * (1.0F - burst);

            // The cage tightens to 45% of R by the end of the hold.
            double r = this.radius * (1.0D - 0.55D * t * t);
            // The pillars grow to 2.4R over the first 8 ticks.
            double top = this.radius * 2.4D * Math.min(1.0F, age / 8.0F);
            Vec3 c = this.centre.m_82546_(camera);
            int pillars = 16;
            for (int i = 0; i < pillars; i++) {
                double a = Math.PI * 2.0D * i / pillars + age * 0.01D;
                Vec3 foot = c.m_82549_(polar(a, r));
                ribbon(foot, foot.m_82520_(0.0D, top, 0.0D), this.radius * 0.05D, 1.0F, 0.85F, 0.4F, 0.85F * fade);
            }
            // floor and ceiling rings
            ring(c.m_82520_(0.0D, 0.1D, 0.0D), r, this.radius * 0.06D, 0.0F, 1.0F, 0.85F, 0.45F, fade);
            ring(c.m_82520_(0.0D, top, 0.0D), r, this.radius * 0.06D, 0.0F, 1.0F, 0.85F, 0.45F, fade);
            ring(c.m_82520_(0.0D, top * 0.5D, 0.0D), r, this.radius * 0.03D, age * 0.05F, 1.0F, 0.95F, 0.7F, 0.5F * fade);

            if (burst > 0.0F) {
                halo(c.m_82520_(0.0D, top * 0.5D, 0.0D), this.radius * (1.0D + burst * 2.0D),
                        1.0F, 0.95F, 0.75F, 0.9F * (1.0F - burst));
            }
        }
    }

    /**
     * Void Pool: a flat disc of violet void drawn through Cosmic that opens and
     * closes with its lifetime, with turning rim rings and inward-spiralling streaks.
     */
    public static class VoidPool extends FxRenderer.Fx {
        final Vec3 centre;
        final double radius;

        public VoidPool(Vec3 centre, double radius, int lifetime) {
            super(lifetime);
            this.centre = centre;
            this.radius = radius;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float age = this.age + partialTicks;
            // The pool opens over the first 10 ticks and closes over the last 10. A lifetime under
            // 20 never reaches full size: with 12, bloom at age 6 is 0.6 × 0.6 = 0.36.
            float bloom = Math.min(1.0F, age / 10.0F) * Math.min(1.0F, (this.lifetime - age) / 10.0F);
            double r = this.radius * bloom;
            Vec3 c = this.centre.m_82546_(camera).m_82520_(0.0D, 0.07D, 0.0D);

            // the pool itself - a cosmic fan
            Cosmic.draw(() -> fan(c, r), 10, bloom, 1.6F * bloom, 0.8F, 0.5F, 1.0F, false);

            // arcane rim and a slowly turning outer ring
            FxRenderer.additiveState();
            ring(c.m_82520_(0.0D, 0.02D, 0.0D), r, this.radius * 0.06D, age * 0.05F, 0.7F, 0.35F, 1.0F, 0.9F * bloom);
            ring(c.m_82520_(0.0D, 0.03D, 0.0D), r * 1.25D, this.radius * 0.03D, -age * 0.08F, 0.55F, 0.25F, 1.0F, 0.5F * bloom);
            for (int i = 0; i < 10; i++) {
                double a0 = Math.PI * 2.0D * i / 10.0D - age * 0.06D;
                Vec3 prev = null;
                for (int k = 0; k <= 8; k++) {
                    double t = k / 8.0D;
                    // Each streak spirals inward from 1.6r to the centre over 2.2 rad. Its alpha
                    // grows with t, so it brightens as it nears the centre.
                    Vec3 p = c.m_82549_(polar(a0 + t * 2.2D, r * 1.6D * (1.0D - t)));
                    if (prev != null) {
                        line(prev, p, this.radius * 0.02D, 0.75F, 0.5F, 1.0F, 0.6F * bloom * (float) t);
                    }
                    prev = p;
                }
            }
        }
    }

    /**
     * Vortex Blades: a ring of spinning blades closes from radius R toward the
     * target, then bursts in a halo of light on arrival.
     */
    public static class Blades extends FxRenderer.Fx {
        final Vec3 centre;
        final double radius;
        final int close;

        public Blades(Vec3 centre, double radius, int lifetime) {
            super(lifetime + 8);
            this.centre = centre;
            this.radius = radius;
            // Clamped to at least 1 so the divisions by close never hit zero.
            this.close = Math.max(1, lifetime);
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float age = this.age + partialTicks;
            float t = Mth.m_14036_(age / this.close, 0.0F, 1.0F);
            float burst = age > this.close ? (age - this.close) / 8.0F : 0.0F;
            float fade = Math.min(1.0F, age / 6.0F) * (1.0F - burst);

            // The radius follows a cube, so the ring barely moves at first and closes fast at the
            // end. At t = 0.5 it is still at 87.5% of R.
            double r = this.radius * (1.0D - t * t * t); // accelerating close
            double blade = this.radius * 0.3D;
            double spin = age * (0.03D + 0.12D * t * t); // and twirling faster as it nears
            // The centre is lifted 0.8 blade, so each vertical ribbon runs from 0.2 blade below
            // the centre to 1.8 blade above it. With R = 10, blade is 3 and the ribbon spans -0.6
            // to 5.4.
            Vec3 c = this.centre.m_82546_(camera).m_82520_(0.0D, blade * 0.8D, 0.0D);

            int blades = 12;
            for (int i = 0; i < blades; i++) {
                double a = Math.PI * 2.0D * i / blades + spin;
                Vec3 at = c.m_82549_(polar(a, r));
                // each blade is a short vertical ribbon plus a horizontal cross-ribbon
                Vec3 tangent = polar(a + Math.PI / 2.0D, blade * 0.6D);
                ribbon(at.m_82492_(0.0D, blade, 0.0D), at.m_82520_(0.0D, blade, 0.0D),
                        blade * 0.18D, 1.0F, 0.85F, 0.4F, 0.9F * fade);
                ribbon(at.m_82546_(tangent), at.m_82549_(tangent), blade * 0.05D, 1.0F, 0.95F, 0.7F, 0.5F * fade);
            }
            // The ground ring uses the unlifted centre and the current closing radius.
            ring(this.centre.m_82546_(camera).m_82520_(0.0D, 0.08D, 0.0D), r, this.radius * 0.02D,
                    0.0F, 1.0F, 0.85F, 0.45F, 0.4F * fade);

            if (burst > 0.0F) {
                // The halo grows from 0.4R to 1.6R as burst reaches 1.
                halo(c, this.radius * 0.4D * (1.0D + burst * 3.0D), 1.0F, 0.95F, 0.7F, 1.0F - burst);
            }
        }
    }
    /**
     * Sacred Pillar: a towering shaft of holy light rises at the strike point -
     * a bright core inside a wider golden glow, a glowing disc at its base and a
     * halo at its top - then burns out as the pillar fades.
     */
    public static class Pillar extends FxRenderer.Fx {
        final Vec3 base;
        final double height;

        public Pillar(Vec3 base, double height, int lifetime) {
            super(lifetime);
            this.base = base;
            this.height = height;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float age = this.age + partialTicks;
            // The shaft reaches full height in 4 ticks.
            float rise = Math.min(1.0F, age / 4.0F);
            float fade = 1.0F - progress(partialTicks);
            // The radius is a twelfth of the height but never below 0.6: height 24 gives 2, and
            // height 6 gives 0.6.
            double radius = Math.max(0.6D, this.height / 12.0D);

            Vec3 foot = this.base.m_82546_(camera);
            Vec3 top = foot.m_82520_(0.0D, this.height * rise, 0.0D);

            ribbon(foot, top, radius * 1.8D, 0.95F, 0.80F, 0.45F, 0.45F * fade); // wide glow
            ribbon(foot, top, radius * 0.6D, 1.0F, 0.97F, 0.85F, 1.0F * fade);   // burning core
            disc(foot.m_82520_(0.0D, 0.1D, 0.0D), radius * 3.0D, 1.0F, 0.90F, 0.6F, 0.7F * fade);
            halo(top, radius * 2.5D, 1.0F, 0.95F, 0.80F, 0.6F * fade);
        }
    }

    /**
     * Judgement Nova: a flash of radiant force blooming out from the centre -
     * an expanding bright rim and a soft inner flash.
     */
    public static class Nova extends FxRenderer.Fx {
        final Vec3 centre;
        final double reach;

        public Nova(Vec3 centre, double reach, int lifetime) {
            super(lifetime);
            this.centre = centre;
            this.reach = reach;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float t = progress(partialTicks);
            double r = this.reach * t;
            // Alpha falls from 1 to 0.4 while the radius grows linearly from zero to reach.
            float fade = 1.0F - t * 0.6F;
            Vec3 c = this.centre.m_82546_(camera).m_82520_(0.0D, 0.05D, 0.0D);

            wall(c, r, 2.4D, 1.0F, 0.88F, 0.55F, 0.8F * fade);        // glowing cylinder
            ring(c, r, 0.35D, 0.0F, 1.0F, 1.0F, 0.9F, fade);          // bright leading rim
            ring(c, r * 0.97D, 1.4D, 0.0F, 1.0F, 0.8F, 0.4F, 0.35F * fade); // soft flash band
        }
    }

    /**
     * Sweep: two walls of light advancing along Z from fromZ to toZ, leaving a gap
     * around gapX, with guide lines marking the gap's edges so a dodger can step
     * into it.
     */
    public static class Sweep extends FxRenderer.Fx {
        final double gapX;   // world x of the spared gap
        final double floorY; // world y of the floor the walls stand on
        final double fromZ;
        final double toZ;

        public Sweep(double gapX, double floorY, double fromZ, double toZ, int lifetime) {
            super(lifetime);
            this.gapX = gapX;
            this.floorY = floorY;
            this.fromZ = fromZ;
            this.toZ = toZ;
        }

        @Override
        void render(Vec3 camera, float pt) {
            float t = progress(pt);
            double z = this.fromZ + (this.toZ - this.fromZ) * t - camera.f_82481_;
            double floor = this.floorY - camera.f_82480_;
            double sector = 4.5D;      // half-width of the spared gap
            // Fades in over 6 ticks. In the last 5% of the lifetime it scales by (1 - t) × 20: 1
            // at t = 0.95, 0.5 at 0.975 and 0 at 1.
            float fade = Math.min(1.0F, (this.age + pt) / 6.0F) * (t > 0.95F ? (1.0F - t) * 20.0F : 1.0F);

            // the two walls flanking the spared gap
            panel(-30.0D - camera.f_82479_, this.gapX - sector - camera.f_82479_, floor, z, 1.0F, 0.85F, 0.45F, fade);
            // The walls span world x -30 to 30 whatever gapX is. A wall whose gap edge lies past
            // its far end has zero or negative width, and panel skips it.
            panel(this.gapX + sector - camera.f_82479_, 30.0D - camera.f_82479_, floor, z, 1.0F, 0.85F, 0.45F, fade);

            // guide lines along the gap's edges, from the sweep line to its end
            line(new Vec3(this.gapX - sector - camera.f_82479_, floor + 0.08D, z),
                    new Vec3(this.gapX - sector - camera.f_82479_, floor + 0.08D, this.toZ - camera.f_82481_),
                    0.15D, 1.0F, 0.95F, 0.7F, 0.5F * fade);
            // The guides run from the current sweep line to toZ, so they shorten as the walls
            // advance.
            line(new Vec3(this.gapX + sector - camera.f_82479_, floor + 0.08D, z),
                    new Vec3(this.gapX + sector - camera.f_82479_, floor + 0.08D, this.toZ - camera.f_82481_),
                    0.15D, 1.0F, 0.95F, 0.7F, 0.5F * fade);
        }

        /**
         * A vertical wall along X from x0 to x1 at sweep depth z: a coloured sheet
         * fading out upward, with a bright white strip along the floor.
         */
        private static void panel(double x0, double x1, double floor, double z,
                                  float r, float g, float b, float a) {
            // An empty or inverted span draws nothing.
            if (x1 <= x0) return;
            double h = 22.0D;
            LegacyTessellator t = LegacyTessellator.getInstance();
            LegacyBuffer buf = t.getBuffer();
            buf.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
            buf.pos(x0, floor, z).color(r, g, b, 0.85F * a).endVertex();
            buf.pos(x1, floor, z).color(r, g, b, 0.85F * a).endVertex();
            buf.pos(x1, floor + h, z).color(r, g, b, 0.0F).endVertex();
            buf.pos(x0, floor + h, z).color(r, g, b, 0.0F).endVertex();
            // The second quad in the same batch is a white strip 1.2 tall over the 22-tall
            // coloured sheet. Both fade to zero alpha at the top.
            buf.pos(x0, floor, z).color(1.0F, 1.0F, 1.0F, a).endVertex();
            buf.pos(x1, floor, z).color(1.0F, 1.0F, 1.0F, a).endVertex();
            buf.pos(x1, floor + 1.2D, z).color(1.0F, 1.0F, 1.0F, 0.0F).endVertex();
            buf.pos(x0, floor + 1.2D, z).color(1.0F, 1.0F, 1.0F, 0.0F).endVertex();
            t.draw();
        }
    }

    /**
     * Echo: a ghost of the Tribunal model in the gavel pose at the given position,
     * fading in and out.
     */
    public static class Echo extends FxRenderer.Fx {
        private static final ModelTribunal MODEL = new ModelTribunal();

        final Vec3 at;
        final float yaw;

        public Echo(Vec3 at, float yaw, int lifetime) {
            super(lifetime);
            this.at = at;
            this.yaw = yaw;
        }

        @Override
        void render(Vec3 camera, float pt) {
            float t = progress(pt);
            // Fades in over the first sixth of the lifetime and out over the last fifth.
            float fade = Math.min(1.0F, t * 6.0F) * Math.min(1.0F, (1.0F - t) * 5.0F);
            Vec3 c = this.at.m_82546_(camera);

            LegacyGL.pushMatrix();
            LegacyGL.translate(c.f_82479_, c.f_82480_, c.f_82481_);
            LegacyGL.rotate(-this.yaw, 0.0F, 1.0F, 0.0F);
            float s = 1.2F;
            LegacyGL.scale(s, -s, -s); // entity convention: y-down flip

            // The pose completes at 80% of the lifetime and holds there.
            MODEL.drawGhost(ModelTribunal.Pose.GAVEL, Math.min(1.0F, t * 1.25F), fade, this.age + pt);

            LegacyGL.popMatrix();
            FxRenderer.additiveState();
        }
    }

    /**
     * Gravity Maelstrom: a circle with wisps falling through it and a rim ring
     * marking its reach.
     */
    public static class Gravity extends FxRenderer.Fx {
        final Vec3 centre;
        final double radius;

        public Gravity(Vec3 centre, double radius, int lifetime) {
            super(lifetime);
            this.centre = centre;
            this.radius = radius;
        }

        @Override
        void render(Vec3 camera, float pt) {
            float age = this.age + pt;
            float fade = Math.min(1.0F, age / 6.0F) * Math.min(1.0F, (this.lifetime - age) / 6.0F);
            Vec3 c = this.centre.m_82546_(camera);
            // The generator is rebuilt with the same seed every frame, so the 40 wisps draw the
            // same angles, radii, speeds and offsets each time and keep their places. A fresh or
            // shared generator would scatter them anew each frame. The draws per wisp must also
            // stay in this order.
            Random rng = new Random(77L);

            // falling wisps: each holds its own angle/radius and sinks on a looped timeline
            for (int i = 0; i < 40; i++) {
                double a = rng.nextDouble() * Math.PI * 2.0D;
                // The square root spreads wisps evenly over the circle's area instead of bunching
                // them near the centre.
                double r = Math.sqrt(rng.nextDouble()) * this.radius;
                double speed = 1.5D + rng.nextDouble() * 1.5D;
                // Phase loops through 0 to 30, so each wisp falls from 30 blocks above the circle
                // to its floor and then wraps back to the top. With an offset of 12, speed 2 and
                // age 10, phase is (12 + 20) % 30 = 2 and the wisp's top sits 28 above.
                double phase = (rng.nextDouble() * 30.0D + age * speed) % 30.0D;
                double falling = 30.0D - phase;
                Vec3 top = c.m_82549_(polar(a, r)).m_82520_(0.0D, falling, 0.0D);
                ribbon(top, top.m_82520_(0.0D, -4.0D, 0.0D), 0.12D, 0.7F, 0.45F, 1.0F, 0.7F * fade);
            }

            ring(c.m_82520_(0.0D, 0.08D, 0.0D), this.radius, 0.4D, age * 0.03F, 0.65F, 0.35F, 1.0F, 0.8F * fade);
            disc(c.m_82520_(0.0D, 0.06D, 0.0D), this.radius, 0.45F, 0.2F, 0.85F, 0.3F * fade);
        }
    }

    // ---- shared primitives ----

    /** Flat position-only disc in the horizontal plane. */
    private static void fan(Vec3 c, double radius) {
        LegacyTessellator t = LegacyTessellator.getInstance();
        LegacyBuffer buf = t.getBuffer();
        int segments = 32;
        buf.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION);
        buf.pos(c.f_82479_, c.f_82480_, c.f_82481_).endVertex();
        for (int i = 0; i <= segments; i++) {
            double a = Math.PI * 2.0D * i / segments;
            buf.pos(c.f_82479_ + Math.cos(a) * radius, c.f_82480_, c.f_82481_ + Math.sin(a) * radius).endVertex();
        }
        t.draw();
    }

    /** An open cylinder along the Y axis, bright at its foot and faded at its top. */
    private static void wall(Vec3 c, double radius, double height, float r, float g, float b, float a) {
        LegacyTessellator t = LegacyTessellator.getInstance();
        LegacyBuffer buf = t.getBuffer();
        int segments = 64;
        buf.begin(GL11.GL_QUAD_STRIP, LegacyFormat.POSITION_COLOR);
        // The inclusive bound repeats the first column so the strip closes. The foot has alpha a
        // and the top zero.
        for (int i = 0; i <= segments; i++) {
            double a0 = Math.PI * 2.0D * i / segments;
            double x = c.f_82479_ + Math.cos(a0) * radius;
            double z = c.f_82481_ + Math.sin(a0) * radius;
            buf.pos(x, c.f_82480_, z).color(r, g, b, a).endVertex();
            buf.pos(x, c.f_82480_ + height, z).color(r, g, b, 0.0F).endVertex();
        }
        t.draw();
    }

    /** Vector in the horizontal plane at the given angle, scaled to radius. */
    private static Vec3 polar(double angle, double radius) {
        return new Vec3(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
    }

    private static void line(Vec3 a, Vec3 b, double width, float r, float g, float bl, float alpha) {
        Vec3 side = b.m_82546_(a).m_82537_(UP);
        // Corners take y straight from a and b, so the quad lies flat between them, with width as
        // a half-width on each side. A near-zero side falls back to an X offset.
        side = side.m_82556_() < 1.0E-8D ? new Vec3(width, 0.0D, 0.0D) : side.m_82541_().m_82490_(width);
        LegacyTessellator t = LegacyTessellator.getInstance();
        LegacyBuffer buf = t.getBuffer();
        buf.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        buf.pos(a.f_82479_ - side.f_82479_, a.f_82480_, a.f_82481_ - side.f_82481_).color(r, g, bl, alpha).endVertex();
        buf.pos(a.f_82479_ + side.f_82479_, a.f_82480_, a.f_82481_ + side.f_82481_).color(r, g, bl, alpha).endVertex();
        buf.pos(b.f_82479_ + side.f_82479_, b.f_82480_, b.f_82481_ + side.f_82481_).color(r, g, bl, alpha).endVertex();
        buf.pos(b.f_82479_ - side.f_82479_, b.f_82480_, b.f_82481_ - side.f_82481_).color(r, g, bl, alpha).endVertex();
        t.draw();
    }

    /** A flat ring in the horizontal plane, broken by regular gaps that turn with it. */
    private static void ring(Vec3 c, double radius, double thickness, float spin, float r, float g, float bl, float a) {
        LegacyTessellator t = LegacyTessellator.getInstance();
        LegacyBuffer buf = t.getBuffer();
        int segments = 72;
        buf.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        for (int i = 0; i < segments; i++) {
            // One of every nine segments is skipped, giving 8 gaps of 5° each, 40° apart. The gaps
            // rotate with spin.
            if (i % 9 == 8) {
                continue; // a gap in the ring, rotating with it
            }
            double a0 = Math.PI * 2.0D * i / segments + spin;
            double a1 = Math.PI * 2.0D * (i + 1) / segments + spin;
            Vec3 i0 = c.m_82549_(polar(a0, radius - thickness));
            Vec3 o0 = c.m_82549_(polar(a0, radius + thickness));
            Vec3 o1 = c.m_82549_(polar(a1, radius + thickness));
            Vec3 i1 = c.m_82549_(polar(a1, radius - thickness));
            buf.pos(i0.f_82479_, i0.f_82480_, i0.f_82481_).color(r, g, bl, a).endVertex();
            buf.pos(o0.f_82479_, o0.f_82480_, o0.f_82481_).color(r, g, bl, a).endVertex();
            buf.pos(o1.f_82479_, o1.f_82480_, o1.f_82481_).color(r, g, bl, a).endVertex();
            buf.pos(i1.f_82479_, i1.f_82480_, i1.f_82481_).color(r, g, bl, a).endVertex();
        }
        t.draw();
    }

    /** Radial gradient disc lying flat, for flashes and floors. */
    private static void disc(Vec3 c, double radius, float r, float g, float bl, float a) {
        LegacyTessellator t = LegacyTessellator.getInstance();
        LegacyBuffer buf = t.getBuffer();
        int segments = 32;
        buf.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
        buf.pos(c.f_82479_, c.f_82480_, c.f_82481_).color(r, g, bl, a).endVertex();
        // Running to segments inclusive repeats the first rim vertex so the fan closes. The centre
        // carries the alpha and the rim zero.
        for (int i = 0; i <= segments; i++) {
            double ang = Math.PI * 2.0D * i / segments;
            buf.pos(c.f_82479_ + Math.cos(ang) * radius, c.f_82480_, c.f_82481_ + Math.sin(ang) * radius)
                    .color(r, g, bl, 0.0F).endVertex();
        }
        t.draw();
    }

    /** Camera-facing radial flare at a point in space. */
    private static void halo(Vec3 c, double radius, float r, float g, float bl, float a) {
        // c is camera-relative, so normalising it gives the view direction the flare is built
        // square to. A point at the eye itself falls back to +Z.
        Vec3 toEye = c.m_82556_() < 1.0E-8D ? new Vec3(0.0D, 0.0D, 1.0D) : c.m_82541_();
        Vec3 right = toEye.m_82537_(UP);
        // A flare straight above or below the eye gives a near-zero right vector, so a fixed X
        // axis stands in.
        right = right.m_82556_() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : right.m_82541_();
        Vec3 up = right.m_82537_(toEye).m_82541_();
        LegacyTessellator t = LegacyTessellator.getInstance();
        LegacyBuffer buf = t.getBuffer();
        int segments = 24;
        buf.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
        buf.pos(c.f_82479_, c.f_82480_, c.f_82481_).color(r, g, bl, a).endVertex();
        for (int i = 0; i <= segments; i++) {
            double ang = Math.PI * 2.0D * i / segments;
            Vec3 edge = c.m_82549_(right.m_82490_(Math.cos(ang) * radius)).m_82549_(up.m_82490_(Math.sin(ang) * radius));
            buf.pos(edge.f_82479_, edge.f_82480_, edge.f_82481_).color(r, g, bl, 0.0F).endVertex();
        }
        t.draw();
    }

    /**
     * A billboard ribbon from A to B, bright at its core and soft at its edges as
     * seen from the camera - the workhorse of beams, bolts and streams.
     */
    private static void ribbon(Vec3 a, Vec3 b, double width, float r, float g, float bl, float alpha) {
        // Positions are camera-relative, so the midpoint is also the direction from the eye to the
        // ribbon. Taking the side from it and the segment turns the ribbon to face the camera.
        Vec3 toEye = a.m_82549_(b).m_82490_(0.5D);
        Vec3 side = b.m_82546_(a).m_82537_(toEye);
        // When side comes out near zero, as when the segment runs along the view, a vertical side
        // of the same width stands in.
        side = side.m_82556_() < 1.0E-10D ? UP.m_82490_(width) : side.m_82541_().m_82490_(width);
        LegacyTessellator t = LegacyTessellator.getInstance();
        LegacyBuffer buf = t.getBuffer();
        // The two strips share the centreline, one per side. Alpha runs from full on the
        // centreline to zero at each edge, so width is a half-width.
        for (int s = -1; s <= 1; s += 2) {
            buf.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
            buf.pos(a.f_82479_ + side.f_82479_ * s, a.f_82480_ + side.f_82480_ * s, a.f_82481_ + side.f_82481_ * s)
                    .color(r, g, bl, 0.0F).endVertex();
            buf.pos(a.f_82479_, a.f_82480_, a.f_82481_).color(r, g, bl, alpha).endVertex();
            buf.pos(b.f_82479_ + side.f_82479_ * s, b.f_82480_ + side.f_82480_ * s, b.f_82481_ + side.f_82481_ * s)
                    .color(r, g, bl, 0.0F).endVertex();
            buf.pos(b.f_82479_, b.f_82480_, b.f_82481_).color(r, g, bl, alpha).endVertex();
            t.draw();
        }
    }
}
