package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Magus's spell effects, assembled from the primitives in {@link WarlockFx}
 * with colours from {@link RenderMagus}. Drawing is additive except for the
 * dyed parts.
 */
@OnlyIn(Dist.CLIENT)
public final class MagusFx {

    /**
     * Holds only static helpers and nested effect types.
     */
    private MagusFx() {
    }

    /**
     * A spell striking home: a flash, two counter-turning stars and rings pushed
     * out along the hit direction. The heaviest kind adds a third ring and arcs.
     */
    public static class Impact extends FxRenderer.Fx {
        final Vec3 at;
        final Vec3 dir;
        final int kind; // 0, 1 or 2: growing size and lifetime
        final long seed;

        public Impact(Vec3 at, Vec3 dir, int kind, long seed) {
            // Lifetime in ticks by kind: 9, 16, or 24 for any other value. Size follows the same
            // split below, and only kind 2 adds the third ring and arcs.
            super(kind == 0 ? 9 : kind == 1 ? 16 : 24);
            this.at = at;
            // A near-zero hit direction falls back to UP, so the rings always have an axis to
            // face.
            this.dir = dir.m_82556_() < 1.0e-6 ? UP : dir.m_82541_();
            this.kind = kind;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            float fade = 1f - p;
            double size = kind == 0 ? 0.5 : kind == 1 ? 0.9 : 1.5;
            Vec3 c = at.m_82546_(camera);
            // The flash is gone by a third of the way through. For kind 0 that is about three of
            // its 9 ticks.
            float flash = Math.max(0, 1f - p * 3f);

            // Dyed layers go down before the additive glows, so the glows brighten over them
            // rather than being covered.
            MagusFx.dyed(() -> WarlockFx.glow(c, size * 2.2, MagusFx.DYE, 0.4f * fade));
            WarlockFx.glow(c, size * (1.2 + 1.4 * flash), RenderMagus.WHITE, 0.9f * flash);
            WarlockFx.glow(c, size * 2.6, RenderMagus.VIOLET, 0.4f * fade);
            WarlockFx.star(c, size * 0.25, size * (1.3 + p * 1.4), 14, seed, (age + partialTicks) * 0.04f,
                    RenderMagus.WHITE, 0.85f * fade);
            // The negative turn rate spins this star against the white one, and the offset seed
            // gives it different spikes.
            WarlockFx.star(c, size * 0.3, size * (2.0 + p * 2.0), 10, seed + 7L, -(age + partialTicks) * 0.03f,
                    RenderMagus.VIOLET, 0.5f * fade);

            // Rings carried out along the hit direction as they widen.
            double grow = 1 - Math.pow(1 - p, 2.5);
            WarlockFx.ring(c.m_82549_(dir.m_82490_(grow * size * 1.4)), dir, size * (0.4 + 2.8 * grow), size * 0.45,
                    RenderMagus.WHITE, 0.75f * fade);
            WarlockFx.ring(c.m_82549_(dir.m_82490_(grow * size * 3.0)), dir, size * (0.3 + 2.0 * grow), size * 0.4,
                    RenderMagus.VIOLET, 0.6f * fade);
            if (kind == 2) {
                WarlockFx.ring(c.m_82549_(dir.m_82490_(grow * size * 5.0)), dir, size * (0.2 + 1.4 * grow), size * 0.35,
                        RenderMagus.DEEP, 0.55f * fade);
                // Integer division makes the seed change only every second tick. The arcs hold one
                // shape across all frames of two ticks instead of re-rolling each frame. For
                // example, ages 6 and 7 both seed with seed + 3.
                Random rand = new Random(seed + age / 2);
                for (int i = 0; i < 6; i++) {
                    Vec3 d = new Vec3(rand.nextGaussian(), rand.nextGaussian(), rand.nextGaussian()).m_82541_();
                    MagusFx.arc(c, c.m_82549_(d.m_82490_(size * (2.0 + rand.nextDouble() * 2.0))), rand, 0.05, 0.9f * fade);
                }
            }
        }
    }

    /**
     * Streaks converging on a point that can follow an entity, with arcs and a
     * core that grow as it nears completion.
     */
    public static class Gather extends FxRenderer.Fx {
        final int entityId;                 // tracked entity; the fallback is used when it is absent
        final Vec3 fallback;
        final double radius;
        final double up;
        final double forward;
        final long seed;

        public Gather(Vec3 at, int entityId, double radius, double up, double forward, int ticks, long seed) {
            super(ticks);
            this.fallback = at;
            this.entityId = entityId;
            this.radius = radius;
            this.up = up;
            this.forward = forward;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);

            // The centre follows the entity, offset ahead of it by its facing.
            Vec3 centre = fallback;
            Entity e = Minecraft.m_91087_().f_91073_.m_6815_(entityId);
            if (e != null) {
                float yaw = (float) Math.toRadians(e.m_146908_());
                // The offset turns with the entity's yaw, so `forward` stays ahead of where it
                // faces and `up` is added straight up.
                centre = lerp(e, partialTicks).m_82520_(-Mth.m_14031_(yaw) * forward, up, Mth.m_14089_(yaw) * forward);
            }
            Vec3 c = centre.m_82546_(camera);
            float t = age + partialTicks;
            Random rand = new Random(seed);

            // Streaks running inward along fixed headings, fading in and out on the way.
            for (int i = 0; i < 22; i++) {
                // Headings come from a generator reseeded with `seed` every frame, so they stay
                // fixed for the whole effect. Adding or reordering draws from `rand` reshuffles
                // every later streak.
                Vec3 d = new Vec3(rand.nextGaussian(), rand.nextGaussian() * 0.8, rand.nextGaussian()).m_82541_();
                // Each streak runs its own 10-tick cycle, offset by a fixed random start. The sine
                // weighting below is zero at phase 0 and 1, so the wrap from the centre back to
                // the rim is never visible.
                float phase = (t * 0.1f + rand.nextFloat()) % 1f;
                double r0 = radius * (1.0 - phase);
                // The tail is clamped at the centre, so short streaks near the end of their run
                // never poke out the far side.
                double r1 = Math.max(0, r0 - radius * 0.3);
                float strength = Mth.m_14031_(phase * 3.1415927f) * (0.35f + 0.65f * p);
                WarlockFx.strip(c.m_82549_(d.m_82490_(r0)), c.m_82549_(d.m_82490_(r1)), 0.045,
                        i % 3 == 0 ? RenderMagus.WHITE : RenderMagus.VIOLET, strength);
            }

            // Arcs from the centre, more of them as it nears completion.
            Random crackle = new Random(seed + age / 2);
            // Arc count is 2 + (int)(p * 3): 2 arcs below p = 1/3, 3 below 2/3, 4 after that, and
            // 5 only at p = 1. The crackle generator is reseeded every two ticks, like the Impact
            // arcs.
            for (int i = 0; i < 2 + (int) (p * 3); i++) {
                Vec3 d = new Vec3(crackle.nextGaussian(), crackle.nextGaussian(), crackle.nextGaussian()).m_82541_();
                MagusFx.dyedArc(c, c.m_82549_(d.m_82490_(radius * (0.3 + crackle.nextDouble() * 0.5))), crackle, 0.03, 0.6f * p);
            }

            // The core growing at the centre.
            MagusFx.dyed(() -> WarlockFx.glow(c, 0.5 + 1.1 * p, MagusFx.DYE, 0.5f * p));
            WarlockFx.glow(c, 0.25 + 0.6 * p, RenderMagus.WHITE, 0.45f + 0.5f * p);
            WarlockFx.glow(c, 0.8 + 1.4 * p, RenderMagus.VIOLET, 0.3f * p);
        }
    }

    /**
     * A rising soul: a beating mote tied to where it rose from, with sparks
     * circling it.
     */
    public static class Soul extends FxRenderer.Fx {
        final Vec3 at;
        final long seed;

        public Soul(Vec3 at, int ticks, long seed) {
            super(ticks);
            this.at = at;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            // Fades in over the first fifth of life, then out along 1 - p². At p = 0.2 alpha is
            // 0.96, and at p = 1 it is 0.
            float alpha = Math.min(1f, p * 5f) * (1f - p * p);
            // Rises fast at first, easing out.
            double rise = 4.5 * (1 - Math.pow(1 - p, 1.6));
            float t = age + partialTicks;
            Vec3 c = at.m_82520_(Math.sin(t * 0.07) * 0.25, rise, Math.cos(t * 0.05) * 0.25).m_82546_(camera);

            float beat = 0.85f + 0.15f * Mth.m_14031_(t * 0.3f);
            WarlockFx.glow(c, 0.35 * beat, SOUL_WHITE, 0.95f * alpha);
            WarlockFx.glow(c, 0.9 * beat, SOUL_GOLD, 0.45f * alpha);
            WarlockFx.glow(c, 2.2, SOUL_GOLD, 0.12f * alpha);
            // A thread back down to where it rose from, fading out first.
            Vec3 below = at.m_82520_(0, 0.3, 0).m_82546_(camera);
            // The lower end's alpha also carries (1 - p), so the thread vanishes from the ground
            // up before the mote fades.
            WarlockFx.strip(below, c, 0.02, 0.08, SOUL_GOLD, SOUL_WHITE, 0.2f * alpha * (1 - p), 0.5f * alpha);

            // Reseeded each frame, so each spark keeps its own angle, radius and height, and only
            // the shared t·0.04 term turns them.
            Random rand = new Random(seed);
            for (int i = 0; i < 8; i++) {
                double angle = rand.nextDouble() * Math.PI * 2 + t * 0.04;
                double r = 0.3 + rand.nextDouble() * 0.5;
                double y = (rand.nextDouble() - 0.5) * 0.8;
                WarlockFx.glow(c.m_82520_(Math.cos(angle) * r, y, Math.sin(angle) * r), 0.08, SOUL_WHITE, 0.7f * alpha);
            }
        }
    }

    /**
     * Warm colours for soul effects and gold breaches. EMBER takes the place of the deep tier.
     */
    private static final float[] SOUL_WHITE = {1f, 0.97f, 0.88f};
    private static final float[] SOUL_GOLD = {1f, 0.86f, 0.5f};
    private static final float[] EMBER = {1f, 0.45f, 0.1f};

    /**
     * A burst from the ground: a flash, rising rings and streaks thrown outward,
     * in the Magus's violet or, when gold, in soul colours.
     */
    public static class Breach extends FxRenderer.Fx {
        final Vec3 at;
        final double radius;
        final long seed;
        final boolean gold;

        public Breach(Vec3 at, double radius, int ticks, long seed, boolean gold) {
            super(ticks);
            this.at = at;
            this.radius = radius;
            this.seed = seed;
            this.gold = gold;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            float fade = 1f - p;
            Vec3 c = at.m_82546_(camera);
            float flash = Math.max(0, 1f - p * 2.5f);

            // Gold swaps all three tiers together, so the same drawing serves both palettes.
            float[] white = gold ? SOUL_WHITE : RenderMagus.WHITE;
            float[] mid = gold ? SOUL_GOLD : RenderMagus.VIOLET;
            float[] deep = gold ? EMBER : RenderMagus.DEEP;

            WarlockFx.glow(c, radius * (0.6 + 0.8 * flash), white, 0.95f * flash);
            WarlockFx.glow(c, radius * 1.6, mid, 0.35f * fade);

            double grow = 1 - Math.pow(1 - p, 3);
            // Three fronts: a bright ring at the ground sweeping out, two dimmer ones rising above it.
            WarlockFx.ring(c, UP, radius * 0.3 + radius * 2.2 * grow, 1.2 + 2.0 * grow, white, 0.7f * fade * fade);
            WarlockFx.ring(c.m_82520_(0, 2 * grow, 0), UP, radius * 0.2 + radius * 1.6 * grow, 1.5, mid, 0.55f * fade);
            WarlockFx.ring(c.m_82520_(0, 5 * grow, 0), UP, radius * 0.1 + radius * 1.1 * grow, 1.2, deep, 0.45f * fade);

            Random rand = new Random(seed);
            for (int i = 0; i < 26; i++) {
                double angle = rand.nextDouble() * Math.PI * 2;
                double up = 0.5 + rand.nextDouble() * 1.2;
                Vec3 d = new Vec3(Math.cos(angle), up, Math.sin(angle)).m_82541_();
                double len = radius * (0.8 + rand.nextDouble() * 1.4) * grow;
                Vec3 s = c.m_82549_(d.m_82490_(radius * 0.25));
                // The width stays at least 0.05 at the base even as `fade` reaches zero. Each
                // streak starts a quarter radius out from the centre.
                WarlockFx.strip(s, s.m_82549_(d.m_82490_(len)), 0.35 * fade + 0.05, 0.05, white, mid, 0.75f * fade, 0);
            }
        }
    }

    /**
     * A ground marker: a sigil of rings and spokes, a ring closing inward and a
     * column of light rising from the centre.
     */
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
            float p = progress(partialTicks); // -> 1 as it nears the end
            float t = age + partialTicks;
            // Fully in after four ticks. Every layer is scaled by it, so the sigil fades in as one
            // piece.
            float in = Math.min(1f, t / 4f); // fades in
            // Pulse rate rises from 0.5 to 2.1 radians per tick as p goes from 0 to 1.
            float pulse = 0.6f + 0.4f * Mth.m_14031_(t * (0.5f + p * 1.6f));
            Vec3 c = at.m_82546_(camera).m_82520_(0, 0.08, 0);

            MagusFx.dyed(() -> {
                WarlockFx.flat(c, radius * 1.05, MagusFx.DYE, 0.3f * in);
                WarlockFx.ring(c, UP, radius, 0.45, MagusFx.DYE, 0.8f * in);
                WarlockFx.ring(c, UP, radius * 0.55, 0.2, MagusFx.DYE, 0.6f * in);
            });
            WarlockFx.ring(c, UP, radius, 0.3, RenderMagus.VIOLET, 0.85f * in);
            // The ring closing inward, pulsing faster as it nears the end.
            WarlockFx.ring(c, UP, radius * (1 - p) + 0.4, 0.35, RenderMagus.WHITE, 0.9f * pulse * in);
            WarlockFx.ring(c, UP, radius * 0.55, 0.12, RenderMagus.DEEP, 0.7f * in);

            // Spokes of the sigil, turning faster as it nears the end.
            for (int i = 0; i < 6; i++) {
                double angle = i * Math.PI / 3 + t * (0.02 + 0.08 * p);
                Vec3 o = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                WarlockFx.strip(c.m_82549_(o.m_82490_(radius * 0.6)), c.m_82549_(o.m_82490_(radius * 1.1)), 0.1, RenderMagus.WHITE, 0.6f * in);
                WarlockFx.strip(c.m_82549_(o.m_82490_(radius * 0.15)), c.m_82549_(o.m_82490_(radius * 0.5)), 0.06, RenderMagus.VIOLET, 0.5f * in);
            }
            WarlockFx.flat(c, radius, RenderMagus.VIOLET, 0.16f * pulse * in);

            // A column of light above the centre, widening as it nears the end.
            WarlockFx.strip(c, c.m_82520_(0, 30, 0), 0.15 + 0.4 * p, 0.05,
                    RenderMagus.WHITE, RenderMagus.VIOLET, 0.5f * pulse * in, 0);
        }
    }

    /**
     * A ground slam: a flash, shock rings, a column of light and streaks thrown
     * up from the ground.
     */
    public static class Slam extends FxRenderer.Fx {
        final Vec3 at;
        final double radius;
        final long seed;

        public Slam(Vec3 at, double radius, long seed) {
            super(32);
            this.at = at;
            this.radius = radius;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            float fade = 1f - p;
            float flash = Math.max(0, 1f - p * 3f);
            double grow = 1 - Math.pow(1 - p, 3);
            Vec3 c = at.m_82546_(camera).m_82520_(0, 0.1, 0);

            WarlockFx.glow(c.m_82520_(0, 1, 0), radius * (0.7 + 0.8 * flash), RenderMagus.WHITE, 0.95f * flash);
            MagusFx.dyed(() -> {
                WarlockFx.flat(c, radius * (0.6 + 0.9 * grow), MagusFx.DYE, 0.55f * fade);
                WarlockFx.ring(c, UP, radius * (0.25 + 1.5 * grow), 1.4, MagusFx.DYE, 0.85f * fade);
                WarlockFx.ring(c, UP, radius * (0.15 + 1.1 * grow), 1.2, MagusFx.DYE, 0.75f * fade);
            });
            WarlockFx.ring(c, UP, radius * (0.3 + 1.7 * grow), 0.6, RenderMagus.WHITE, 0.6f * fade * fade);
            WarlockFx.ring(c, UP, radius * (0.2 + 1.2 * grow), 1.1, RenderMagus.VIOLET, 0.65f * fade);
            WarlockFx.ring(c.m_82520_(0, 0.6 * grow, 0), UP, radius * (0.1 + 0.8 * grow), 0.7, RenderMagus.DEEP, 0.5f * fade);

            // A column of light shooting up and thinning.
            WarlockFx.strip(c, c.m_82520_(0, 16 * grow, 0), 1.4 * fade + 0.1, 0.1, RenderMagus.WHITE, RenderMagus.VIOLET, 0.8f * fade, 0);

            Random rand = new Random(seed);
            for (int i = 0; i < 18; i++) {
                double angle = rand.nextDouble() * Math.PI * 2;
                double r = radius * (0.3 + rand.nextDouble() * 0.8);
                Vec3 base = c.m_82520_(Math.cos(angle) * r, 0, Math.sin(angle) * r);
                Vec3 d = new Vec3(Math.cos(angle) * 0.35, 1, Math.sin(angle) * 0.35).m_82541_();
                // Streaks shoot to full length over the first sixth of life, then shrink to 40% by
                // the end, while width and alpha follow `fade` to zero.
                double len = (1.5 + rand.nextDouble() * 3.0) * Math.min(1, p * 6) * (1 - p * 0.6);
                WarlockFx.strip(base, base.m_82549_(d.m_82490_(len)), 0.28 * fade, 0.02, RenderMagus.WHITE, RenderMagus.VIOLET, 0.85f * fade, 0);
            }

            // Arcs thrown outward across the ground.
            Random crackle = new Random(seed + age / 2);
            // Reseeded every two ticks, so the arcs hold their layout for two ticks at a time.
            for (int i = 0; i < 6; i++) {
                double angle = crackle.nextDouble() * Math.PI * 2;
                Vec3 end = c.m_82520_(Math.cos(angle) * radius * 1.3 * grow, 0.2, Math.sin(angle) * radius * 1.3 * grow);
                MagusFx.dyedArc(c.m_82520_(0, 0.3, 0), end, crackle, 0.05, 0.85f * fade);
            }
        }
    }

    /**
     * A crystal shard that either hangs trembling in place or flies with a trail
     * behind it.
     */
    public static class Shard extends FxRenderer.Fx {
        public final int id;
        Vec3 from; // where the current leg began
        Vec3 vel;  // world units per tick; ZERO while it hangs
        Vec3 dir;  // where the tip points
        boolean hung;
        public boolean gone;

        public Shard(Vec3 at, Vec3 vel, int id, int ticks) {
            super(ticks);
            this.id = id;
            set(at, vel);
        }

        /** Re-target the flight; speed zero means it hangs where it is pointed. */
        public void set(Vec3 at, Vec3 vel) {
            this.from = at;
            // The hang threshold (1.0e-4) is far above the heading threshold (1.0e-12), so a very
            // slow velocity still sets which way a hanging shard points while leaving it in place.
            this.hung = vel.m_82556_() < 1.0e-4;
            this.dir = vel.m_82556_() < 1.0e-12 ? UP : vel.m_82541_();
            // A hung shard stores a zero velocity, so at() returns `from` for every age. A new
            // flight leg sets age back to 0 so at() measures from the new `from` instead of
            // jumping ahead by the time already lived.
            this.vel = hung ? Vec3.f_82478_ : vel;
            // A new flight leg restarts the clock; a hung shard keeps its age.
            if (hung) age = age;
            else age = 0;
        }

        @Override
        public boolean isDead() {
            // `gone` lets the owner end the shard before its lifetime runs out.
            return gone || super.isDead();
        }

        public Vec3 at(float partialTicks) {
            return from.m_82549_(vel.m_82490_(age + partialTicks));
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float t = age + partialTicks;
            Vec3 c = at(partialTicks).m_82546_(camera);

            if (hung) {
                // Hanging: a trembling crystal growing in over the first ticks.
                float in = Math.min(1f, t / 6f);
                Vec3 shake = new Vec3(Mth.m_14031_(t * 2.7f + id), Mth.m_14031_(t * 3.3f + id * 2), Mth.m_14031_(t * 2.1f + id * 3)).m_82490_(0.02);
                Vec3 mid = c.m_82549_(shake);
                MagusFx.dyed(() -> WarlockFx.glow(mid, 0.8, MagusFx.DYE, 0.45f * in));
                MagusFx.crystal(mid.m_82549_(dir.m_82490_(0.95 * in)), mid.m_82546_(dir.m_82490_(0.7 * in)), 0.2 * in, 1f);
                WarlockFx.glow(mid, 0.7, RenderMagus.VIOLET, 0.35f * in);
                WarlockFx.glow(mid, 0.25, RenderMagus.WHITE, 0.7f * in);

                // A faint, flickering thread running ahead along its heading.
                float thread = in * (0.25f + 0.15f * Mth.m_14031_(t * 1.7f));
                WarlockFx.strip(mid.m_82549_(dir.m_82490_(0.8)), mid.m_82549_(dir.m_82490_(9)), 0.035,
                        0.005, RenderMagus.WHITE, RenderMagus.VIOLET, thread, 0);

                // Motes drawn inward while it forms.
                if (t < 6f) {
                    // Seeded from the id, so each shard's motes keep fixed directions from frame
                    // to frame. The motes start 1.4 out and reach the crystal as it finishes
                    // forming at t = 6.
                    Random rand = new Random(id * 131L);
                    for (int i = 0; i < 8; i++) {
                        Vec3 d = new Vec3(rand.nextGaussian(), rand.nextGaussian(), rand.nextGaussian()).m_82541_();
                        double r = 1.4 * (1 - in);
                        WarlockFx.strip(mid.m_82549_(d.m_82490_(r + 0.3)), mid.m_82549_(d.m_82490_(r)), 0.03, RenderMagus.VIOLET, 0.6f * (1 - in));
                    }
                }
                return;
            }

            // In flight: a crystal head with a trail behind it.
            double tail = Math.min(t, 3.0f);
            Vec3 back = c.m_82546_(vel.m_82490_(tail));
            MagusFx.dyed(() -> {
                WarlockFx.strip(c, back, 0.3, 0.03, MagusFx.DYE, MagusFx.DYE, 0.6f, 0f);
            });
            WarlockFx.strip(c, back, 0.22, 0.02, RenderMagus.VIOLET, RenderMagus.DEEP, 0.5f, 0f);
            WarlockFx.strip(c, back, 0.07, 0.01, RenderMagus.WHITE, RenderMagus.VIOLET, 0.85f, 0f);
            MagusFx.crystal(c.m_82549_(dir.m_82490_(0.7)), c.m_82546_(dir.m_82490_(0.5)), 0.15, 1f);
            WarlockFx.glow(c, 0.6, RenderMagus.VIOLET, 0.5f);
        }
    }

    /**
     * A conjured orb drifting at a constant velocity, ringed and crackling, with
     * a trail behind it.
     */
    public static class Orb extends FxRenderer.Fx {
        public final int id;
        final Vec3 from;
        final Vec3 vel;
        final long seed;
        public boolean gone;

        public Orb(Vec3 from, Vec3 vel, int id, int ticks, long seed) {
            super(ticks);
            this.from = from;
            this.vel = vel;
            this.id = id;
            this.seed = seed;
        }

        @Override
        public boolean isDead() {
            // `gone` lets the owner end the orb before its lifetime runs out.
            return gone || super.isDead();
        }

        public Vec3 at(float partialTicks) {
            return from.m_82549_(vel.m_82490_(age + partialTicks));
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float t = age + partialTicks;
            Vec3 c = at(partialTicks).m_82546_(camera);
            float in = Math.min(1f, t / 3f);
            float pulse = 0.88f + 0.12f * Mth.m_14031_(t * 1.3f);

            MagusFx.dyed(() -> {
                WarlockFx.glow(c, 2.2 * pulse * in, MagusFx.DYE, 0.6f);
                WarlockFx.ring(c, new Vec3(Math.sin(t * 0.05), 1, Math.cos(t * 0.05)), 1.25 * in, 0.18, MagusFx.DYE, 0.7f);
            });
            WarlockFx.glow(c, 2.4 * pulse * in, RenderMagus.DEEP, 0.45f);
            WarlockFx.glow(c, 1.3 * pulse * in, RenderMagus.VIOLET, 0.75f);
            WarlockFx.glow(c, 0.6 * in, RenderMagus.WHITE, 1f);
            WarlockFx.star(c, 0.25, 1.9 * pulse * in, 12, seed, t * 0.08f, RenderMagus.WHITE, 0.55f);

            // Three orbital rings, slowly out of phase.
            for (int k = 0; k < 3; k++) {
                double a = t * (0.09 + k * 0.04) + k * 2.1;
                // cos(a) and sin(a) are never both zero, so this axis is never a zero vector.
                Vec3 axis = new Vec3(Math.cos(a), Math.sin(a * 0.7 + k), Math.sin(a));
                WarlockFx.ring(c, axis, 1.05 * in, 0.09, k == 1 ? RenderMagus.WHITE : RenderMagus.VIOLET, 0.7f);
            }

            Random rand = new Random(seed + age / 2);
            for (int i = 0; i < 4; i++) {
                Vec3 d = new Vec3(rand.nextGaussian(), rand.nextGaussian(), rand.nextGaussian()).m_82541_();
                MagusFx.dyedArc(c.m_82549_(d.m_82490_(0.5)), c.m_82549_(d.m_82490_(1.4 + rand.nextDouble() * 1.4)), rand, 0.035, 0.8f * in);
            }

            // A trail behind it.
            Vec3 back = c.m_82546_(vel.m_82490_(Math.min(t, 6f)));
            MagusFx.dyed(() -> {
                WarlockFx.strip(c, back, 1.0, 0.1, MagusFx.DYE, MagusFx.DYE, 0.5f, 0f);
            });
            WarlockFx.strip(c, back, 0.9, 0.1, RenderMagus.VIOLET, RenderMagus.DEEP, 0.45f, 0f);
        }
    }

    /**
     * A beam of arcs from the caster's hand into the target, with rings turning
     * about the point where it strikes.
     */
    public static class Grasp extends FxRenderer.Fx {
        final int from;
        final int to;

        public Grasp(int from, int to, int ticks) {
            super(ticks);
            this.from = from;
            this.to = to;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            Minecraft mc = Minecraft.m_91087_();
            Entity caster = mc.f_91073_.m_6815_(from);
            Entity target = mc.f_91073_.m_6815_(to);
            // When either entity is not found, this frame draws nothing, but the effect keeps
            // ageing.
            if (caster == null || target == null)
                return;
            float p = progress(partialTicks);
            // Ramps in over the first eighth of life and out over the last sixth. It is 1 in
            // between.
            float alpha = Math.min(1f, p * 8f) * Math.min(1f, (1f - p) * 6f);

            float yaw = (float) Math.toRadians(caster.m_146908_());
            Vec3 forward = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
            // Horizontal and at right angles to `forward`. The hand sits 1.6 up, 0.85 ahead and
            // 0.37 along this vector.
            Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_); // sideways, toward the hand
            Vec3 hand = lerp(caster, partialTicks).m_82520_(0, 1.6, 0).m_82549_(forward.m_82490_(0.85)).m_82549_(right.m_82490_(0.37)).m_82546_(camera);
            Vec3 into = lerp(target, partialTicks).m_82520_(0, target.m_20206_() * 0.62, 0).m_82546_(camera);

            // Five strands; the first is the widest and brightest.
            Random rand = new Random(age * 977L + from);
            for (int i = 0; i < 5; i++) {
                float strandAlpha = alpha * (i == 0 ? 1f : 0.6f);
                MagusFx.arc(hand, into, rand, i == 0 ? 0.07 : 0.04, strandAlpha);
            }
            WarlockFx.glow(hand, 0.7, RenderMagus.WHITE, 0.8f * alpha);
            WarlockFx.glow(hand, 1.4, RenderMagus.VIOLET, 0.4f * alpha);
            WarlockFx.glow(into, 1.1, RenderMagus.VIOLET, 0.45f * alpha);

            // Three rings on differently tilted axes, turning about the strike point.
            for (int k = 0; k < 3; k++) {
                double r = 0.75 + 0.1 * Mth.m_14031_((age + partialTicks) * 0.5f + k * 2f);
                Vec3 axis = new Vec3(Math.cos(k * 1.05 + age * 0.05), 0.6, Math.sin(k * 1.05 + age * 0.05));
                WarlockFx.ring(into, axis, r, 0.08, RenderMagus.VIOLET, 0.55f * alpha);
            }
        }
    }

    /**
     * A spherical burst: a flash, expanding rings at random tilts, a star and
     * arcs thrown outward.
     */
    public static class Nova extends FxRenderer.Fx {
        final Vec3 at;
        final double radius;
        final long seed;

        public Nova(Vec3 at, double radius, long seed) {
            super(22);
            this.at = at;
            this.radius = radius;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            float fade = 1f - p;
            float flash = Math.max(0, 1f - p * 3.5f);
            // Cubic ease-out: fast at first, settling at full radius. At p = 0.5, grow = 0.875.
            double grow = 1 - Math.pow(1 - p, 3);
            Vec3 c = at.m_82546_(camera);

            WarlockFx.glow(c, radius * (0.5 + 0.6 * flash), RenderMagus.WHITE, 0.95f * flash);
            // The dye rings draw from their own generator (seed + 3). This leaves the main ring
            // generator's sequence untouched. At 0.97 of the radius they sit just inside the
            // additive rings.
            MagusFx.dyed(() -> {
                WarlockFx.glow(c, radius * 1.15 * grow, MagusFx.DYE, 0.4f * fade);
                Random dye = new Random(seed + 3);
                for (int k = 0; k < 4; k++)
                    WarlockFx.ring(c, new Vec3(dye.nextGaussian(), dye.nextGaussian(), dye.nextGaussian()),
                            radius * grow * 0.97, 0.5 + 0.6 * fade, MagusFx.DYE, 0.6f * fade);
            });
            WarlockFx.glow(c, radius * 1.3 * grow, RenderMagus.VIOLET, 0.35f * fade);

            // Expanding rings at random tilts, alternating white and violet.
            Random rand = new Random(seed);
            for (int k = 0; k < 7; k++) {
                Vec3 n = new Vec3(rand.nextGaussian(), rand.nextGaussian(), rand.nextGaussian());
                WarlockFx.ring(c, n, radius * grow, 0.25 + 0.5 * fade, k % 2 == 0 ? RenderMagus.WHITE : RenderMagus.VIOLET, 0.6f * fade * fade);
            }
            WarlockFx.ring(c, UP, radius * 1.25 * grow, 0.6, RenderMagus.DEEP, 0.55f * fade);
            WarlockFx.star(c, radius * 0.1, radius * (0.7 + grow), 16, seed, p * 0.6f, RenderMagus.WHITE, 0.7f * fade);

            Random crackle = new Random(seed + age / 2);
            for (int i = 0; i < 7; i++) {
                Vec3 d = new Vec3(crackle.nextGaussian(), crackle.nextGaussian(), crackle.nextGaussian()).m_82541_();
                MagusFx.dyedArc(c.m_82549_(d.m_82490_(radius * 0.2)), c.m_82549_(d.m_82490_(radius * (0.6 + 0.6 * grow))), crackle, 0.05, 0.9f * fade);
            }
        }
    }

    // ---- shared crystal glyph ----

    /**
     * A crystal from tip to tail, widest near the tip: a dyed body, a violet
     * layer and a white core.
     */
    static void crystal(Vec3 tip, Vec3 tail, double width, float alpha) {
        // The body is widest 35% of the way from tip to tail, so the crystal bulges near its tip.
        Vec3 mid = tip.m_82549_(tail.m_82546_(tip).m_82490_(0.35));
        MagusFx.dyed(() -> {
            // Layer widths are 2.8, 2.2 and 1 times `width`. Dye goes first, then violet and white
            // add over it.
            WarlockFx.strip(tip, mid, 0, width * 2.8, MagusFx.DYE, MagusFx.DYE, 0.7f * alpha, 0.7f * alpha);
            WarlockFx.strip(mid, tail, width * 2.8, 0, MagusFx.DYE, MagusFx.DYE, 0.7f * alpha, 0.3f * alpha);
        });
        WarlockFx.strip(tip, mid, 0, width * 2.2, RenderMagus.VIOLET, RenderMagus.VIOLET, 0.55f * alpha, 0.55f * alpha);
        WarlockFx.strip(mid, tail, width * 2.2, 0, RenderMagus.VIOLET, RenderMagus.DEEP, 0.55f * alpha, 0.2f * alpha);
        WarlockFx.strip(tip, mid, 0, width, RenderMagus.WHITE, RenderMagus.WHITE, alpha, alpha);
        WarlockFx.strip(mid, tail, width, 0, RenderMagus.WHITE, RenderMagus.VIOLET, alpha, 0.5f * alpha);
    }

    /**
     * Linear blend from the first coordinate triple toward the second by pt: 0 gives the first, 1
     * the second.
     */
    private static Vec3 lerp(Entity e, float pt) {
        return new Vec3(e.f_19790_ + (e.m_20185_() - e.f_19790_) * pt, e.f_19791_ + (e.m_20186_() - e.f_19791_) * pt,
                e.f_19792_ + (e.m_20189_() - e.f_19792_) * pt);
    }

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A jagged arc: segments displaced sideways at random, most in the middle. */
    static void arc(Vec3 start, Vec3 end, Random rand, double width, float alpha) {
        // The early returns happen before any draw from `rand`. A skipped arc therefore leaves the
        // shared generator unadvanced, which shifts every later arc that uses it.
        if (alpha <= 0.01f)
            return;
        Vec3 d = end.m_82546_(start);
        double len = d.m_82553_();
        if (len < 0.001)
            return;
        // The direction is divided by `len` here, which the length check above keeps away from
        // zero.
        Vec3[] side = WarlockFx.basis(d.m_82490_(1 / len));
        // At least three segments, about 2.5 per unit of length. A 4-long arc gets 10 segments.
        int steps = Math.max(3, (int) (len * 2.5));
        Vec3 last = start;
        for (int s = 1; s <= steps; s++) {
            double f = (double) s / steps;
            // The sideways offset follows sin(f·π), so it is largest mid-arc and scaled by 12% of
            // the length. It is forced to zero on the last step so the arc ends exactly at `end`.
            // The start is exact because `last` begins there.
            double jag = s == steps ? 0 : Math.sin(f * Math.PI) * len * 0.12;
            Vec3 next = start.m_82549_(d.m_82490_(f))
                    .m_82549_(side[0].m_82490_(rand.nextGaussian() * jag))
                    .m_82549_(side[1].m_82490_(rand.nextGaussian() * jag));
            WarlockFx.strip(last, next, width * 2.6, RenderMagus.VIOLET, 0.45f * alpha);
            WarlockFx.strip(last, next, width, RenderMagus.WHITE, alpha);
            last = next;
        }
    }

    /** Violet drawn with normal alpha blending (see {@link #dyed}). */
    static final float[] DYE = {0.46f, 0.06f, 0.90f};

    /** Runs the drawing with normal alpha blending, then switches back to additive. */
    static void dyed(Runnable draw) {
        // Callers are expected to be in additive mode. The draw always returns in additive mode,
        // whatever mode it was entered in.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        draw.run();
        WarlockFx.additive();
    }

    /** A jagged arc with a dyed underlay beneath its violet and white strokes. */
    static void dyedArc(Vec3 a, Vec3 b, Random rand, double width, float alpha) {
        if (alpha <= 0.01f)
            return;
        Vec3 dir = b.m_82546_(a);
        double len = dir.m_82553_();
        if (len < 0.001)
            return;
        Vec3[] side = WarlockFx.basis(dir.m_82490_(1 / len));
        int steps = Math.max(3, (int) (len * 2.5));
        // Points are generated once so the dyed underlay and both additive strokes follow the same
        // jagged path. The generator is also consumed the same way as in arc().
        Vec3[] pts = new Vec3[steps + 1];
        pts[0] = a;
        for (int s = 1; s <= steps; s++) {
            double f = (double) s / steps;
            double jag = s == steps ? 0 : Math.sin(f * Math.PI) * len * 0.12;
            pts[s] = a.m_82549_(dir.m_82490_(f)).m_82549_(side[0].m_82490_(rand.nextGaussian() * jag)).m_82549_(side[1].m_82490_(rand.nextGaussian() * jag));
        }
        // One dyed() call covers every segment, so the blend mode switches only twice per arc. The
        // underlay is drawn first so the additive strokes land on top of it.
        MagusFx.dyed(() -> {
            for (int s = 1; s <= steps; s++)
                WarlockFx.strip(pts[s - 1], pts[s], width * 3.0, DYE, 0.55f * alpha);
        });
        for (int s = 1; s <= steps; s++) {
            WarlockFx.strip(pts[s - 1], pts[s], width * 2.0, RenderMagus.VIOLET, 0.4f * alpha);
            WarlockFx.strip(pts[s - 1], pts[s], width, RenderMagus.WHITE, alpha);
        }
    }
}
