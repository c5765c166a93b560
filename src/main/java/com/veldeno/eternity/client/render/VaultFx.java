/*
 * Draws the client-side effects of the vault fight, one nested FxRenderer.Fx per kind, each given
 * its lifetime in ticks through its super constructor. Every render call receives the camera
 * position and partial tick, shifts its world points into camera space by subtracting the camera,
 * and sizes and fades its shapes from progress(partialTicks), taken here as running 0 to 1, or
 * from age plus the partial tick. Effects tied to a creature look it up each frame and draw
 * nothing once it is gone. Any Random is rebuilt from a fixed seed every frame, so patterns hold
 * still between frames.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.entity.DestroyerBody;
import com.veldeno.eternity.entity.EntityDestroyerArmor;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Effects of Odin's vault: the Destroyer's blows, quakes, charging face and beam, molten stone,
 * the Einherjar's clashing shields, the casket's winter and the armour's sparks, arcs and
 * implosion. Fire colours for the Destroyer, frost colours for the casket.
 */
@OnlyIn(Dist.CLIENT)
public final class VaultFx {

    // RGB from 0 to 1: fire for the Destroyer and the armour, GOLD for the shields' clang, and the
    // casket's cold from FROST, the palest, to DEEP.
    public static final float[] ORANGE = {1.00F, 0.52F, 0.14F};
    public static final float[] RED = {0.95F, 0.16F, 0.05F};
    public static final float[] YELLOW = {1.00F, 0.86F, 0.38F};
    public static final float[] WHITE = {1.00F, 0.97F, 0.90F};
    public static final float[] GOLD = {1.00F, 0.76F, 0.30F};
    public static final float[] FROST = {0.78F, 0.92F, 1.00F};
    public static final float[] ICE = {0.50F, 0.78F, 1.00F};
    public static final float[] DEEP = {0.10F, 0.28F, 0.85F};

    // The direction of a blow, clang or spark that comes with none.
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Only a holder for the palette, the shared helpers and the effect classes; never
     * instantiated.
     */
    private VaultFx() {
    }

    /** A blow landing: a hot flash and sparks, with a ring pushed along the blow. */
    public static class Impact extends FxRenderer.Fx {
        /**
         * A world position, turned camera-relative on every frame rather than stored that way, so
         * the effect stays put as the camera moves.
         */
        final Vec3 at;
        final Vec3 dir;
        final float weight;
        final long seed;

        public Impact(Vec3 at, Vec3 dir, float weight, long seed) {
            // 12 ticks, just over half a second. A direction shorter than 0.001 counts as none.
            super(12);
            this.at = at;
            // Stored normalised because render pushes the ring out by dir times the size, so a
            // longer vector would carry it further; m_82556_ is the squared length, hence 1e-6
            // against a length of 0.001.
            this.dir = dir.m_82556_() < 1e-6 ? UP : dir.m_82541_();
            this.weight = weight;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            float fade = 1 - p;
            // The flash is gone a third of the way in, by tick 4. A blow of weight 1 is sized 1.2,
            // one of weight 0 is 0.5.
            float flash = Math.max(0, 1 - p * 3);
            double size = 0.5 + 0.7 * weight;
            Vec3 c = at.m_82546_(camera);
            // At p = 0 the white flash is twice the size at 0.9 alpha; by p = 0.2 it is 1.4 sizes
            // at 0.36.
            WarlockFx.glow(c, size * (1.0 + flash), WHITE, 0.9F * flash);
            WarlockFx.glow(c, size * 2.2, ORANGE, 0.35F * fade);
            // 12 rays, turning 0.04 radians a tick.
            WarlockFx.star(c, size * 0.2, size * (1.2 + 1.5 * p), 12, seed, (age + partialTicks) * 0.04F, YELLOW, 0.8F * fade);
            // Eases out: at p = 0.5 the ring is 82% grown. It rides out along the blow by up to
            // one size and widens from 0.4 to 2.6 sizes.
            double grow = 1.0 - Math.pow(1.0 - p, 2.5);
            // The ring faces along dir, so it opens across the line of the blow; at p = 0.5 with
            // weight 1 it sits about 0.99 along the blow and is sized about 2.65.
            WarlockFx.ring(c.m_82549_(dir.m_82490_(grow * size)), dir, size * (0.4 + 2.2 * grow), size * 0.4, ORANGE, 0.6F * fade);
        }
    }

    /** A slam into the ground: rings running out over the floor, a glow and cracks. */
    public static class Quake extends FxRenderer.Fx {
        final Vec3 at;
        final double radius;
        final int kind;

        /** kind 3 is the two-armed hammer, with a second ring; smaller kinds are stamps. */
        public Quake(Vec3 at, double radius, int kind, int lifetime) {
            // A lifetime of zero or less is raised to one tick, so a bad caller value still gives
            // an effect that runs and ends; the other effects below do the same.
            super(Math.max(1, lifetime));
            this.at = at;
            this.radius = radius;
            this.kind = kind;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            float fade = 1 - p;
            Vec3 c = at.m_82546_(camera);
            // Eases out faster: at p = 0.5 the rings are 88% out. A radius-10 quake's ring is 1.4
            // wide, and the hammer's second ring runs at 0.6 of the first.
            double grow = 1.0 - Math.pow(1.0 - p, 3.0);
            WarlockFx.ring(c, UP, radius * grow, 0.6 + radius * 0.08, ORANGE, 0.75F * fade);

            // Any kind of 3 or more gets the inner yellow ring, not only 3 itself.
            if (kind >= 3) {
                WarlockFx.ring(c, UP, radius * 0.6 * grow, 0.4 + radius * 0.05, YELLOW, 0.5F * fade);
            }

            // A red pool 0.02 above the floor so it does not flicker into it, and a flash gone a
            // quarter of the way in.
            WarlockFx.flat(c.m_82520_(0, 0.02, 0), radius * 0.45, RED, 0.45F * fade);
            // The flash sits 0.3 up and is 1 + 0.2 × radius across, so 3 for a radius-10 quake.
            WarlockFx.glow(c.m_82520_(0, 0.3, 0), 1.0 + radius * 0.2, WHITE, 0.7F * Math.max(0, 1 - p * 4));

            // Cracks: fixed jagged lines out from the centre, glowing as they cool.
            Random random = new Random(Double.doubleToLongBits(at.f_82479_ * 31 + at.f_82481_));
            // 5 cracks for a kind 0 stamp, 11 for the hammer's kind 3.
            int cracks = 5 + kind * 2;

            for (int i = 0; i < cracks; i++) {
                // Evenly spaced, each pushed up to half a step round. A crack reaches 0.35 to 0.75
                // of the radius, all of it once the rings are half out.
                double a = Math.PI * 2 * (i + random.nextDouble() * 0.5) / cracks;
                // Cracks grow with the rings until grow reaches 0.5, then hold: on a radius-10
                // quake at grow 0.25, a crack drawn at 0.5 of the radius reaches 2.5 blocks.
                double len = radius * (0.35 + random.nextDouble() * 0.4) * Math.min(1.0, grow * 2.0);
                // Each crack starts at the centre 0.03 up, just above the red pool at 0.02, so the
                // lines draw over it.
                Vec3 prev = c.m_82520_(0, 0.03, 0);

                // Four segments, each bent up to a quarter radian either way; the inner two glow
                // yellow, the outer two orange.
                for (int s = 1; s <= 4; s++) {
                    // r runs 0.25, 0.5, 0.75 and 1 times len, so each segment end lies further out
                    // than the one before.
                    double r = len * s / 4;
                    // Every end is bent from the crack's base angle a, not from the previous end,
                    // so a crack wanders but stays near its line.
                    double bend = a + (random.nextDouble() - 0.5) * 0.5;
                    Vec3 next = c.m_82520_(Math.cos(bend) * r, 0.03, Math.sin(bend) * r);
                    ChampionFx.flatStrip(prev, next, 0.08, s < 3 ? YELLOW : ORANGE, 0.6F * fade);
                    prev = next;
                }
            }
        }
    }

    /** Light gathering at a Destroyer's face before it fires. */
    public static class Charge extends FxRenderer.Fx {
        /**
         * The entity id is kept rather than the entity, and looked up anew each frame through
         * face().
         */
        final int id;
        final long seed;

        public Charge(int id, long seed, int time) {
            super(Math.max(1, time));
            this.id = id;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            Vec3 face = face(id, partialTicks);

            // Once the creature is gone the effect draws nothing for the rest of its lifetime
            // instead of ending early.
            if (face == null) {
                return;
            }

            float p = progress(partialTicks);
            Vec3 c = face.m_82546_(camera);
            float t = age + partialTicks;
            // As the charge fills (p from 0 to 1) the glow grows from 0.3 to 1.4 and brightens; the
            // star's 10 rays turn 0.08 radians a tick.
            WarlockFx.glow(c, 0.3 + 1.1 * p, ORANGE, 0.3F + 0.5F * p);
            WarlockFx.glow(c, 0.15 + 0.4 * p, WHITE, 0.4F + 0.5F * p);
            WarlockFx.star(c, 0.1, 0.6 + 1.6 * p, 10, seed, t * 0.08F, YELLOW, 0.6F * p);

            // Streaks drawn in toward the face, each on its own short cycle.
            Random random = new Random(seed);

            // 10 streaks, each falling from 3.8 blocks out to the face every 8.3 ticks (1 / 0.12),
            // brighter as they near it.
            for (int i = 0; i < 10; i++) {
                Vec3 d = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).m_82541_();
                // For a streak with offset 0.5 at t = 0, phase is 0.5: its inner end is 1.5 blocks
                // out at half the brightness it has at the face; as phase nears 1 it reaches the
                // face, then wraps back out to 3.
                float phase = (t * 0.12F + random.nextFloat()) % 1.0F;
                double far = 3.0 * (1 - phase);
                Vec3 a = c.m_82549_(d.m_82490_(far + 0.8));
                Vec3 b = c.m_82549_(d.m_82490_(far));
                WarlockFx.strip(a, b, 0.04, 0.02, ORANGE, YELLOW, 0.0F, 0.7F * p * phase);
            }
        }
    }

    /** The Destroyer's beam for one tick of its sweep; a newer beam takes over from it. */
    public static class Ray extends FxRenderer.Fx {
        final Vec3 from;
        final Vec3 to;
        final int phase;
        /** Set when a newer beam has arrived; this one then stops drawing. */
        public boolean replaced;
        /** Width multiplier, growing with the charge behind the beam. */
        public float swell = 1.0F;

        public Ray(Vec3 from, Vec3 to, int phase, int time) {
            super(Math.max(1, time));
            this.from = from;
            this.to = to;
            this.phase = phase;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            // A replaced beam keeps its lifetime but draws nothing, so the older and newer beams
            // never show together.
            if (replaced) {
                return;
            }

            // Flickers between 0.7 and 1.0 about every 3 ticks (2π / 2.1).
            float flicker = 0.85F + 0.15F * Mth.m_14031_((phase + age + partialTicks) * 2.1F);
            Vec3 a = from.m_82546_(camera);
            Vec3 b = to.m_82546_(camera);
            // Four layers, each narrower and hotter: red 4 widths across, orange 2, yellow 1 and a
            // white core of 0.35, where a width is 0.12 at a swell of 1.
            double w = 0.12 * swell;
            WarlockFx.strip(a, b, w * 4.0, RED, 0.25F * flicker);
            WarlockFx.strip(a, b, w * 2.0, ORANGE, 0.5F * flicker);
            WarlockFx.strip(a, b, w, YELLOW, 0.8F * flicker);
            // The white core alone ignores the flicker and stays at 0.95.
            WarlockFx.strip(a, b, w * 0.35, WHITE, 0.95F);
            // The muzzle glows 0.5 and the struck end 0.9. phase × 31 gives each tick's beam its own
            // 8-rayed star.
            WarlockFx.glow(a, 0.5 * swell, YELLOW, 0.7F * flicker);
            WarlockFx.glow(b, 0.9 * swell, ORANGE, 0.6F * flicker);
            // Seeding from phase rather than a fresh random value keeps the star still across the
            // frames of one beam; it turns 0.3 radians a tick.
            WarlockFx.star(b, 0.15, 0.8 * swell, 8, phase * 31L, (age + partialTicks) * 0.3F, WHITE, 0.6F * flicker);
        }
    }

    /** Stone melted where the beam struck, cooling from yellow through red. */
    public static class Molten extends FxRenderer.Fx {
        final Vec3 at;
        final double radius;

        public Molten(Vec3 at, double radius, int lifetime) {
            super(Math.max(1, lifetime));
            this.at = at;
            this.radius = radius;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            float fade = 1 - p;
            // 0.03 up, clear of the ground. Yellow cools to red over the first 62% of its life
            // (1 / 1.6), and it seethes between 0.8 and 1.0 every 9 ticks (2π / 0.7).
            Vec3 c = at.m_82546_(camera).m_82520_(0, 0.03, 0);
            // At p = 0.3 the mix weight is 0.48, about half-way to red; from p = 0.625 on it is
            // pure red.
            float[] hot = CradlePrint.mix(YELLOW, RED, Math.min(1, p * 1.6F));
            float bubble = 0.9F + 0.1F * Mth.m_14031_((age + partialTicks) * 0.7F);
            WarlockFx.flat(c, radius, hot, 0.8F * fade * bubble);
            // A dim red rim 1.7 times as wide, and a glow that fades with the square of the fade.
            WarlockFx.flat(c, radius * 1.7, RED, 0.3F * fade);
            // Raised 0.2 off the pool; at p = 0.5 it shows at a quarter of its 0.25 alpha.
            WarlockFx.glow(c.m_82520_(0, 0.2, 0), radius * 1.2, ORANGE, 0.25F * fade * fade);
        }
    }

    /** Blade on shield: a short white-gold burst thrown along the glance. */
    public static class Clang extends FxRenderer.Fx {
        final Vec3 at;
        final Vec3 dir;
        final long seed;

        public Clang(Vec3 at, Vec3 dir, long seed) {
            // 7 ticks, about a third of a second.
            super(7);
            this.at = at;
            // Normalised as in Impact; the ring below is oriented by it.
            this.dir = dir.m_82556_() < 1e-6 ? UP : dir.m_82541_();
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            float fade = 1 - p;
            Vec3 c = at.m_82546_(camera);
            // The flash fades with the square: half-way, it is a quarter as bright.
            WarlockFx.glow(c, 0.6 + 0.4 * p, WHITE, 0.9F * fade * fade);
            // The star's rotation is fixed at 0, so its ten rays do not turn; they only lengthen
            // from 0.5 to 1.4.
            WarlockFx.star(c, 0.05, 0.5 + 0.9 * p, 10, seed, 0.0F, GOLD, 0.85F * fade);
            // The ring faces along the glance and opens from 0.2 to 1.1.
            WarlockFx.ring(c, dir, 0.2 + 0.9 * p, 0.15, WHITE, 0.5F * fade);
        }
    }

    /** The casket's burst: frost racing out over the ground with a cold flash. */
    public static class Burst extends FxRenderer.Fx {
        final Vec3 at;
        final double radius;
        final long seed;

        public Burst(Vec3 at, double radius, int lifetime, long seed) {
            super(Math.max(1, lifetime));
            this.at = at;
            this.radius = radius;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            float fade = 1 - p;
            // 0.05 up. As the quake, at p = 0.5 the frost is 88% out; a radius-8 burst's outer ring
            // is 1.28 wide.
            Vec3 c = at.m_82546_(camera).m_82520_(0, 0.05, 0);
            double grow = 1.0 - Math.pow(1.0 - p, 3.0);
            WarlockFx.ring(c, UP, radius * grow, 0.8 + radius * 0.06, FROST, 0.8F * fade);
            // The inner ice ring keeps a fixed 0.5 width whatever the radius and runs at 0.7 of
            // the outer one.
            WarlockFx.ring(c, UP, radius * 0.7 * grow, 0.5, ICE, 0.5F * fade);
            // The deep blue disc grows with the outer ring and fills it.
            WarlockFx.flat(c, radius * grow, DEEP, 0.35F * fade);
            // A flash 0.6 up, gone a third of the way in, over a 16-rayed star.
            WarlockFx.glow(c.m_82520_(0, 0.6, 0), 1.5 + radius * 0.2, FROST, 0.8F * Math.max(0, 1 - p * 3));
            // For a radius-8 burst the star reaches 1 + 3.2 × grow, so 4.2 once fully out; its
            // rotation is fixed at 0.
            WarlockFx.star(c.m_82520_(0, 0.6, 0), 0.3, 1.0 + radius * 0.4 * grow, 16, seed, 0.0F, ICE, 0.5F * fade);
        }
    }

    /** Ice closing round a frozen creature of the given width and height, for the freeze. */
    public static class Shell extends FxRenderer.Fx {
        final int id;
        final double width;
        final double height;

        public Shell(int id, double width, double height, int lifetime) {
            super(Math.max(1, lifetime));
            this.id = id;
            this.width = width;
            this.height = height;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            Entity entity = entity(id);

            if (entity == null) {
                return;
            }

            float t = age + partialTicks;
            // Closes over five ticks, thaws over the last ten.
            float alpha = Math.min(1.0F, t / 5.0F) * Math.min(1.0F, (lifetime - t) / 10.0F);

            // Alpha is zero at t = 0 and from t = lifetime on, where nothing would show.
            if (alpha <= 0.0F) {
                return;
            }

            // Drawn at the interpolated position, so the shell follows a moving creature smoothly
            // between ticks.
            Vec3 c = position(entity, partialTicks).m_82546_(camera);
            // 0.15 out from three-quarters of the width: a player 0.6 wide gets a wall 0.6 out. It
            // rises 0.3 over the head; an inner wall 0.9 as wide climbs 0.6 of the height.
            double r = width * 0.75 + 0.15;
            // For a 0.6-wide, 1.8-tall player the outer wall is 0.6 out and 2.1 tall, the inner
            // 0.54 out and 1.08 tall.
            ChampionFx.wall(c, r, height + 0.3, 0.3, ICE, 0.45F * alpha);
            ChampionFx.wall(c, r * 0.9, height * 0.6, 0.2, FROST, 0.35F * alpha);
            WarlockFx.glow(c.m_82520_(0, height * 0.5, 0), Math.max(width, height) * 0.8, FROST, 0.2F * alpha);
        }
    }

    /** The armour's core giving way: streaks and a ring rushing in, then a flash. */
    public static class Implosion extends FxRenderer.Fx {
        final Vec3 at;
        final double radius;
        final int streaks;
        final long seed;

        public Implosion(Vec3 at, double radius, int streaks, int lifetime, long seed) {
            super(Math.max(1, lifetime));
            this.at = at;
            this.radius = radius;
            this.streaks = streaks;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            Vec3 c = at.m_82546_(camera);
            // Rushes in ever faster: half-way, it is still 75% of the radius out.
            double in = radius * (1.0 - p * p);
            // Rebuilt from the seed each frame, so each streak keeps its direction and start
            // fraction while in shrinks.
            Random random = new Random(seed);

            for (int i = 0; i < streaks; i++) {
                // Squashed to 0.6 in height, so most streaks come in near level. Each starts 0.7 to
                // 1.0 of the way out, with a tail 1 block long.
                Vec3 d = new Vec3(random.nextGaussian(), random.nextGaussian() * 0.6, random.nextGaussian()).m_82541_();
                double r = in * (0.7 + 0.3 * random.nextDouble());
                // Streak brightness falls from 0.7 at the start to 0.35 at the end.
                WarlockFx.strip(c.m_82549_(d.m_82490_(r + 1.0)), c.m_82549_(d.m_82490_(r)), 0.06, 0.03, RED, YELLOW,
                        0.0F, 0.7F * (1 - p * 0.5F));
            }

            // The ring stays at full 0.6 alpha to the last frame rather than fading.
            WarlockFx.ring(c, UP, in, 0.4, ORANGE, 0.6F);
            WarlockFx.glow(c, 0.4 + 1.2 * p, ORANGE, 0.4F + 0.5F * p);
            // The flash fills the last 15%: at p = 0.925 it is half.
            float flash = Math.max(0, (p - 0.85F) / 0.15F);
            WarlockFx.glow(c, radius * 0.6 * flash, WHITE, 0.9F * flash);
        }
    }

    /** Sparks thrown from a point along a direction, falling as they fly. */
    public static class Sparks extends FxRenderer.Fx {
        final Vec3 at;
        final Vec3[] velocity;

        public Sparks(Vec3 at, Vec3 dir, int n, double speed, long seed) {
            // 14 ticks, 0.7 of a second.
            super(14);
            this.at = at;
            Vec3 d = dir.m_82556_() < 1e-6 ? UP : dir.m_82541_();
            Random random = new Random(seed);
            // A negative count gives an empty array and so no sparks.
            velocity = new Vec3[Math.max(0, n)];

            for (int i = 0; i < velocity.length; i++) {
                // Scattered 0.45 a side round the direction and thrown at 0.5 to 1.5 times speed.
                Vec3 spread = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).m_82490_(0.45);
                // Velocities are in blocks per tick: with speed 0.5, each spark flies off at 0.25
                // to 0.75 a tick along its own direction.
                velocity[i] = d.m_82549_(spread).m_82541_().m_82490_(speed * (0.5 + random.nextDouble()));
            }
        }

        /** Falling 0.02 t²: after 10 ticks a spark has dropped 2 blocks. */
        private Vec3 at(Vec3 v, float t) {
            return at.m_82520_(v.f_82479_ * t, v.f_82480_ * t - 0.02 * t * t, v.f_82481_ * t);
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float t = age + partialTicks;
            float fade = 1 - progress(partialTicks);

            for (Vec3 v : velocity) {
                Vec3 head = at(v, t).m_82546_(camera);
                // The streak runs from where the spark was 1.5 ticks ago.
                Vec3 tail = at(v, Math.max(0, t - 1.5F)).m_82546_(camera);
                WarlockFx.strip(tail, head, 0.015, 0.03, ORANGE, YELLOW, 0.0F, 0.9F * fade);
            }
        }
    }

    /** A crackling arc between two points on the armour, held in its belt frame so it moves with it. */
    public static class Arc extends FxRenderer.Fx {
        /**
         * Holds the armour object itself rather than an id, so the arc tracks that instance until
         * it is removed.
         */
        final EntityDestroyerArmor armor;
        final Vec3 a;
        final Vec3 b;
        final long seed;

        /** a and b are belt-local, already scaled: x across the body, y up, z along the facing. */
        public Arc(EntityDestroyerArmor armor, Vec3 a, Vec3 b, int lifetime, long seed) {
            super(Math.max(1, lifetime));
            this.armor = armor;
            this.a = a;
            this.b = b;
            this.seed = seed;
        }

        private Vec3 world(Vec3 local, float partialTicks) {
            Vec3 base = position(armor, partialTicks);
            // The facing is (-sin yaw, cos yaw): at yaw 0, local z points south, along +z.
            float yaw = (float) Math.toRadians(armor.m_146908_());
            double fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw);
            // Local x maps to (-fz, fx) and local z to (fx, fz): at yaw 0, local (1, 0, 0) lands 1
            // block toward -x; at yaw 90, local z points toward -x.
            return base.m_82520_(-fz * local.f_82479_ + fx * local.f_82481_, local.f_82480_,
                    fx * local.f_82479_ + fz * local.f_82481_);
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            // A removed armour stops the arc at once, though the effect itself lives out its
            // lifetime.
            if (armor.m_213877_()) {
                return;
            }

            float fade = 1 - progress(partialTicks);
            // The bolt re-jags every tick.
            Random random = new Random(seed + age * 7919L);
            OdinFx.bolt(world(a, partialTicks).m_82546_(camera), world(b, partialTicks).m_82546_(camera), random,
                    0.02, ORANGE, fade);
        }
    }

    /** A Destroyer's face by entity id, or null when it is gone. */
    private static Vec3 face(int id, float partialTicks) {
        Entity entity = entity(id);

        // A DestroyerBody supplies its own face point; any other entity falls back to its eye
        // position for the partial tick.
        if (entity instanceof DestroyerBody body) {
            return body.face();
        }

        return entity == null ? null : entity.m_20299_(partialTicks);
    }

    /** Where an entity stands between its last and current tick. */
    private static Vec3 position(Entity entity, float partialTicks) {
        // Mth.m_14139_ blends from the old position toward the current one by partialTicks: at
        // 0.5, an entity that moved from x 10 to 11 is drawn at 10.5.
        return new Vec3(Mth.m_14139_(partialTicks, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTicks, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTicks, entity.f_19792_, entity.m_20189_()));
    }

    private static Entity entity(int id) {
        Minecraft mc = Minecraft.m_91087_();
        // Null when no client world is loaded or the id is not known there, which every caller
        // treats as the creature being gone.
        return mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(id);
    }
}
