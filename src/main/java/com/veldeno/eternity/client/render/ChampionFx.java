/*
 * Draws short-lived client-side effects for a boss entity's attacks. Shared colour triples and a
 * few static helpers (a ring wall, a flat ribbon, a smoothstep curve and a brow-position lookup)
 * serve nested effect classes, each extending FxRenderer.Fx and overriding render with the camera
 * position and partial tick. Each effect places its geometry relative to the camera, drives its
 * animation from progress(partialTicks) and age, and draws through the LegacyTessellator buffer or
 * WarlockFx's glow, ring, star, strip and flat helpers. Break owns a Crack, renders it itself and
 * copies its own age into it on each tick. Dust layers are drawn under normal alpha blending and
 * bright layers under additive blending, so the blend function is switched between them.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.entity.EntityChampion;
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
 * Visual effects for the champion's attacks: dust, fire, breaking stone and white flashes,
 * in violet and magenta.
 */
@OnlyIn(Dist.CLIENT)
public final class ChampionFx {

    /**
     * Shared RGB triples in the 0 to 1 range, read as col[0], col[1] and col[2]. They are passed
     * by reference, so writing into one would change every effect that uses it.
     */
    static final float[] VIOLET = {0.765f, 0.165f, 0.820f};
    static final float[] MAGENTA = {0.945f, 0.165f, 1.00f};
    static final float[] PALE = {1.00f, 0.820f, 1.00f};
    static final float[] WHITE = {1.00f, 0.980f, 0.950f};
    static final float[] HEAT = {1.00f, 0.880f, 0.700f};
    static final float[] DUST = {0.820f, 0.520f, 0.360f};
    static final float[] DUST_DARK = {0.500f, 0.300f, 0.200f};
    static final float[] FLAME = {1.00f, 0.600f, 0.180f};
    /**
     * Fallback for degenerate directions and the axis for horizontal rings.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Holds only static members and nested classes, so it is never instantiated.
     */
    private ChampionFx() {
    }

    /**
     * A ring-shaped wall of the colour at the given radius around c, fading out towards its top, with a
     * ground skirt fading inward. It fades away while the camera is close to the wall.
     */
    static void wall(Vec3 c, double radius, double height, double thickness, float[] col, float alpha) {
        // A non-positive radius or a nearly invisible alpha draws nothing at all.
        if (radius <= 0 || alpha <= 0.003f) {
            return;
        }
        // c is relative to the camera, so its horizontal length is the camera's distance from the
        // ring's centre, with height ignored.
        double toCamera = Math.sqrt(c.f_82479_ * c.f_82479_ + c.f_82481_ * c.f_82481_);
        double nearWall = Math.abs(toCamera - radius);
        // The factor is 0 within 0.8 of the wall and rises linearly to 1 at 3.3, held between 0
        // and 1. For example, nearWall 2.05 gives 1.25 / 2.5 = 0.5. When the camera is more than
        // height + 1 above or below the base, the added 1 keeps the wall fully visible.
        alpha *= (float) Mth.m_14008_((nearWall - 0.8) / 2.5 + (Math.abs(c.f_82480_) > height + 1.0 ? 1.0 : 0.0), 0, 1);
        // The proximity fade can push alpha back under the cut-off, so it is checked again.
        if (alpha <= 0.003f) {
            return;
        }
        final LegacyTessellator tesselator = LegacyTessellator.getInstance();
        final LegacyBuffer b = tesselator.getBuffer();
        // Three segments per block of radius, kept between 24 and 96. Radius 5 gives 15, raised to
        // 24; radius 20 gives 60; radius 40 gives 120, cut to 96.
        int segments = Math.max(24, Math.min(96, (int) (radius * 3.0)));
        // First strip is the wall itself: a full-alpha base ring paired with a top ring that is
        // widened outward by half the thickness and has alpha 0.
        b.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
        // i runs up to segments inclusive, so the last pair repeats angle 0 and closes the loop.
        for (int i = 0; i <= segments; i++) {
            double a = 2 * Math.PI * i / segments;
            double cos = Math.cos(a), sin = Math.sin(a);
            b.pos(c.f_82479_ + cos * radius, c.f_82480_, c.f_82481_ + sin * radius).color(col[0], col[1], col[2], alpha).endVertex();
            b.pos(c.f_82479_ + cos * (radius + thickness * 0.5), c.f_82480_ + height, c.f_82481_ + sin * (radius + thickness * 0.5))
                    .color(col[0], col[1], col[2], 0).endVertex();
        }
        // Both strips share the one buffer, so the first must be drawn before begin is called
        // again.
        tesselator.draw();
        // Second strip is the ground skirt, running from alpha 0 at radius − thickness (not below
        // 0) to full alpha at the wall's base.
        b.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
        for (int i = 0; i <= segments; i++) {
            double a = 2 * Math.PI * i / segments;
            double cos = Math.cos(a), sin = Math.sin(a);
            b.pos(c.f_82479_ + cos * Math.max(0, radius - thickness), c.f_82480_, c.f_82481_ + sin * Math.max(0, radius - thickness))
                    .color(col[0], col[1], col[2], 0).endVertex();
            b.pos(c.f_82479_ + cos * radius, c.f_82480_, c.f_82481_ + sin * radius).color(col[0], col[1], col[2], alpha).endVertex();
        }
        tesselator.draw();
    }

    /** A horizontal ribbon between two points, solid along its centre line and fading out to its edges. */
    static void flatStrip(Vec3 a, Vec3 b, double width, float[] col, float alpha) {
        if (alpha <= 0.003f) {
            return;
        }
        // The side offset is the horizontal perpendicular of a→b, made by turning (dx, dz) into
        // (−dz, dx) and dropping y.
        Vec3 side = b.m_82546_(a);
        side = new Vec3(-side.f_82481_, 0, side.f_82479_);
        // When a and b coincide horizontally the squared length is under 1e-10, so (1, 0, 0) is
        // used unscaled. Otherwise the offset is normalised to width.
        side = (side.m_82556_() < 1e-10) ? new Vec3(1, 0, 0) : side.m_82541_().m_82490_(width);
        final LegacyTessellator tesselator = LegacyTessellator.getInstance();
        final LegacyBuffer b2 = tesselator.getBuffer();
        // Each pass gives four vertices: the outer edge at alpha 0 and the centre line at full
        // alpha, at a and then at b, forming two triangles per side.
        for (int side2 = -1; side2 <= 1; side2 += 2) { // one strip per side of the centre line
            b2.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
            b2.pos(a.f_82479_ + side.f_82479_ * side2, a.f_82480_, a.f_82481_ + side.f_82481_ * side2).color(col[0], col[1], col[2], 0).endVertex();
            b2.pos(a.f_82479_, a.f_82480_, a.f_82481_).color(col[0], col[1], col[2], alpha).endVertex();
            b2.pos(b.f_82479_ + side.f_82479_ * side2, b.f_82480_, b.f_82481_ + side.f_82481_ * side2).color(col[0], col[1], col[2], 0).endVertex();
            b2.pos(b.f_82479_, b.f_82480_, b.f_82481_).color(col[0], col[1], col[2], alpha).endVertex();
            // Each half is drawn on its own, so the two strips never join across the centre line.
            tesselator.draw();
        }
    }

    /**
     * Smoothstep: x is held between 0 and 1, then 3x² − 2x³ is returned. For example, 0.25 gives
     * 0.15625. Callers pass (p − start) / span to get an eased fade that begins at start, and
     * inputs below start give 0.
     */
    static float smooth(float x) {
        x = Mth.m_14036_(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    /**
     * The champion's brow: 2.95 above its interpolated position and slightly ahead along its yaw;
     * the fallback when the entity is not a loaded champion.
     */
    static Vec3 brow(int entityId, float partialTicks, Vec3 fallback) {
        // The id is resolved through the client world on every frame. A missing entity fails the
        // instanceof test, so it also returns the fallback.
        Entity entity = Minecraft.m_91087_().f_91073_.m_6815_(entityId);
        if (!(entity instanceof EntityChampion c)) {
            return fallback;
        }
        // Yaw is interpolated by partialTicks from the previous-tick value toward the current yaw,
        // then converted to radians.
        float yaw = (float) Math.toRadians(c.f_19859_ + Mth.m_14177_(c.m_146908_() - c.f_19859_) * partialTicks);
        // Position is interpolated between the previous-tick fields and the current coordinates,
        // so the effect moves smoothly between ticks.
        double x = c.f_19790_ + (c.m_20185_() - c.f_19790_) * partialTicks;
        double y = c.f_19791_ + (c.m_20186_() - c.f_19791_) * partialTicks;
        double z = c.f_19792_ + (c.m_20189_() - c.f_19792_) * partialTicks;
        // The offset (−sin yaw, cos yaw) × 0.35 puts the point slightly ahead along the yaw. Yaw 0
        // gives +0.35 on z.
        return new Vec3(x - Mth.m_14031_(yaw) * 0.35, y + 2.95, z + Mth.m_14089_(yaw) * 0.35);
    }

    /** A hit landing: a white flash, spinning stars and rings pushed along the blow; heavier kinds add rings. */
    public static class Impact extends FxRenderer.Fx {

        final Vec3 at;
        final Vec3 dir;
        final int kind;
        final long seed;
        /**
         * When set, some layers are drawn in HEAT instead of PALE or MAGENTA.
         */
        boolean plain;

        /**
         * Returns this so it can be chained onto the constructor.
         */
        public Impact plain(boolean plain) {
            this.plain = plain;
            return this;
        }

        public Impact(Vec3 at, Vec3 dir, int kind, long seed) {
            // Lifetime follows kind: 0 gives 8 ticks, 1 gives 14, and any other value gives 18.
            // Kind 3, for example, lasts 18 ticks with size 1.5 and the second ring, but without
            // the kind-2 third ring.
            super(kind == 0 ? 8 : kind == 1 ? 14 : 18);
            this.at = at;
            // A near-zero direction falls back to UP so the rings always have a defined
            // orientation.
            this.dir = dir.m_82556_() < 1e-6 ? ChampionFx.UP : dir.m_82541_();
            this.kind = kind;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            float fade = 1 - p;
            double size = kind == 0 ? 0.6 : kind == 1 ? 1.05 : 1.5;
            Vec3 c = at.m_82546_(camera);
            // The flash is gone after the first third of the lifetime; p = 0.2 leaves 0.4.
            float flash = Math.max(0, 1 - p * 3);
            // The glow shrinks from 2.4 × size to size as the flash dies.
            WarlockFx.glow(c, size * (1.0 + 1.4 * flash), ChampionFx.WHITE, 0.9f * flash);
            WarlockFx.glow(c, size * 2.4, ChampionFx.HEAT, 0.3f * fade);
            // The two stars spin in opposite directions at different speeds. Their seeds differ by
            // 7, so their spike patterns differ.
            WarlockFx.star(c, size * 0.25, size * (1.3 + p * 1.4), 14, seed, (age + partialTicks) * 0.05f, ChampionFx.WHITE, 0.85f * fade);
            WarlockFx.star(c, size * 0.2, size * (1.9 + p * 1.8), 9, seed + 7L, -(age + partialTicks) * 0.03f,
                    plain ? ChampionFx.HEAT : ChampionFx.PALE, 0.35f * fade);
            // An ease-out curve: p = 0.5 gives 1 − 0.5^2.5 ≈ 0.82, so most of the growth happens
            // early.
            double grow = 1.0 - Math.pow(1.0 - p, 2.5);
            // The rings are pushed along dir by 1.5, 3.2 and 5.0 × grow × size, so heavier kinds
            // send rings further along the blow.
            WarlockFx.ring(c.m_82549_(dir.m_82490_(grow * size * 1.5)), dir, size * (0.5 + 2.8 * grow), size * 0.55, ChampionFx.WHITE, 0.7f * fade);
            if (kind > 0) {
                WarlockFx.ring(c.m_82549_(dir.m_82490_(grow * size * 3.2)), dir, size * (0.35 + 2.0 * grow), size * 0.45, ChampionFx.HEAT, 0.55f * fade);
            }
            if (kind == 2) {
                WarlockFx.ring(c.m_82549_(dir.m_82490_(grow * size * 5.0)), dir, size * (0.3 + 1.4 * grow), size * 0.4,
                        plain ? ChampionFx.HEAT : ChampionFx.MAGENTA, 0.4f * fade);
            }
        }
    }

    /** Jagged magenta arcs crackling out from the champion's brow; wilder means more and longer arcs. */
    public static class Arcs extends FxRenderer.Fx {

        final int entityId;
        final float wild;
        final Vec3 fallback;

        public Arcs(Vec3 at, int entityId, float wild, int ticks) {
            super(ticks);
            this.fallback = at;
            this.entityId = entityId;
            this.wild = wild;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            // Fades in over the first 4 ticks and out over the last 30 % of the lifetime. For
            // example, p = 0.85 gives smooth(0.5) = 0.5.
            float fade = Math.min(1, (age + partialTicks) / 4) * (1 - smooth((p - 0.7f) / 0.3f));
            Vec3 brow = ChampionFx.brow(entityId, partialTicks, fallback);
            Vec3 c = brow.m_82546_(camera);
            // The seed uses entityId and the integer age / 2. The jagged shape is therefore
            // rebuilt identically on every frame for two ticks, then jumps to a new one.
            Random rand = new Random(entityId * 31L + (age / 2) * 7919L);
            // wild 0 gives 2 forks, 0.5 gives 5, and 1 gives 8.
            int forks = 2 + (int) (wild * 6);
            for (int i = 0; i < forks; i++) {
                // Even-numbered forks are pushed 0.9 downward before normalising, so about half
                // the arcs lean toward the ground.
                Vec3 d = new Vec3(rand.nextGaussian(), rand.nextGaussian() * 0.8 - (i % 2 == 0 ? 0.9 : 0), rand.nextGaussian()).m_82541_();
                // Length runs from 0.8 up to 2.0 + 2.4 × wild.
                double len = 0.8 + rand.nextDouble() * (1.2 + 2.4 * wild);
                Vec3 last = c;
                int segs = 5;
                // Each of the five joints sits at s/5 of the length along d, jittered by a
                // Gaussian of 0.15, so the segments zigzag around a straight line.
                for (int s = 1; s <= segs; s++) {
                    Vec3 next = c.m_82549_(d.m_82490_(len * s / segs))
                            .m_82520_(rand.nextGaussian() * 0.15, rand.nextGaussian() * 0.15, rand.nextGaussian() * 0.15);
                    // Alpha drops along the arc, from 5/6 on the first segment to 1/6 on the last.
                    float a = fade * (1 - (float) s / (segs + 1));
                    // A wide magenta strip sits under a thin pale core along the same segment.
                    WarlockFx.strip(last, next, 0.09, ChampionFx.MAGENTA, 0.5f * a);
                    WarlockFx.strip(last, next, 0.03, ChampionFx.PALE, 0.9f * a);
                    last = next;
                }
            }
            WarlockFx.glow(c, 0.45 + 0.35 * wild, ChampionFx.MAGENTA, 0.5f * fade);
        }
    }

    /** A glowing stone arcing from a point to the target entity in a spark tail, and the burst where it lands. */
    public static class StoneFlight extends FxRenderer.Fx {

        final Vec3 from;
        final int targetId;

        public StoneFlight(Vec3 from, int targetId, int ticks) {
            // The 14 extra ticks are the landing burst that follows the given flight time.
            super(ticks + 14);
            this.from = from;
            this.targetId = targetId;
        }

        /**
         * A quadratic Bézier curve by repeated interpolation. The control point is raised 2.5 +
         * 0.2 × distance above the midpoint, and the curve peaks at half that. A 10-block throw
         * peaks 2.25 above the chord's midpoint.
         */
        private Vec3 arc(Vec3 to, float p) {
            Vec3 mid = from.m_82549_(to).m_82490_(0.5).m_82520_(0, 2.5 + from.m_82554_(to) * 0.2, 0);
            Vec3 a = from.m_82549_(mid.m_82546_(from).m_82490_(p));
            Vec3 b = mid.m_82549_(to.m_82546_(mid).m_82490_(p));
            return a.m_82549_(b.m_82546_(a).m_82490_(p));
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            // With no target found, to equals from and the stone stays at its start.
            Entity target = Minecraft.m_91087_().f_91073_.m_6815_(targetId);
            // Aimed at the target's torso.
            Vec3 to = target == null ? from : new Vec3(
                    target.f_19790_ + (target.m_20185_() - target.f_19790_) * partialTicks,
                    target.f_19791_ + (target.m_20186_() - target.f_19791_) * partialTicks + target.m_20206_() * 0.55,
                    target.f_19792_ + (target.m_20189_() - target.f_19792_) * partialTicks);
            // Equals the ticks given to the constructor. When that is 0, t < flight is never true
            // and only the burst is drawn.
            int flight = lifetime - 14;
            float t = age + partialTicks;
            if (t < flight) {
                // Smoothstep eases the stone's departure and arrival.
                float p = smooth(t / flight);
                Vec3 prev = null;
                // The tail uses nine samples, each stepping 0.025 back in p (not below 0). The
                // eight strips between them taper in width and alpha down to 1/9 at the end.
                for (int i = 0; i <= 8; i++) {
                    float q = Math.max(0, p - i * 0.025f);
                    Vec3 pt = arc(to, q).m_82546_(camera);
                    if (prev != null) {
                        WarlockFx.strip(prev, pt, 0.18 * (1 - i / 9.0), ChampionFx.MAGENTA, 0.7f * (1 - i / 9.0f));
                    }
                    prev = pt;
                }
                Vec3 c = arc(to, p).m_82546_(camera);
                // Flicker swings between 0.7 and 1.0.
                float flicker = 0.85f + 0.15f * Mth.m_14031_(t * 2.3f);
                WarlockFx.glow(c, 1.1 * flicker, ChampionFx.MAGENTA, 0.75f);
                WarlockFx.glow(c, 0.4, ChampionFx.WHITE, 1.0f);
                // The star's seed comes from targetId, so its pattern stays the same for the whole
                // flight.
                WarlockFx.star(c, 0.10, 0.9 * flicker, 8, targetId * 13L, t * 0.15f, ChampionFx.PALE, 0.7f);
            } else {
                // b runs from 0 to 1 over the 14 landing ticks. The glow grows from 0.6 to 2.8 and
                // the ring from 0.5 to 3.0 while both fade out.
                float b = (t - flight) / 14.0f;
                Vec3 c = to.m_82546_(camera);
                WarlockFx.glow(c, 0.6 + 2.2 * b, ChampionFx.MAGENTA, 0.8f * (1 - b));
                WarlockFx.ring(c, ChampionFx.UP, 0.5 + 2.5 * b, 0.3, ChampionFx.PALE, 0.7f * (1 - b));
            }
        }
    }

    /** The world being damaged for good: cracks tearing outward, rising rings and a tower of violet light. */
    public static class Break extends FxRenderer.Fx {

        final Vec3 at;
        final double reach;
        final Crack cracks;

        public Break(Vec3 at, double reach, long seed, int ticks) {
            super(ticks);
            this.at = at;
            this.reach = reach;
            // The crack's reach is 40 % of this one's, capped at 60. This effect renders it
            // itself.
            this.cracks = new Crack(at, Math.min(60, reach * 0.4), seed, ticks);
        }

        @Override
        void tick() {
            // Crack's progress and fade read its own age, so it is set from this effect's age on
            // each tick.
            cracks.age = age;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            float time = age + partialTicks;
            Vec3 c = at.m_82546_(camera);
            // The cracks leave the blend state to their last call, so additive blending is set
            // again before the rings.
            cracks.render(camera, partialTicks);
            WarlockFx.additive();
            for (int i = 0; i < 5; i++) {
                // Five rings with durations of 30, 48, 66, 84 and 102 ticks, timed from age rather
                // than p. Each one is skipped once its q reaches 1.
                float q = Mth.m_14036_(time / (30.0f + i * 18), 0, 1);
                if (q >= 1) {
                    continue;
                }
                // The radius eases from 15 % to 100 % of reach and is scaled by 25 % more per
                // ring, so ring 4 ends at 2 × reach.
                double r = reach * (0.15 + 0.85 * (1 - Math.pow(1 - q, 2))) * (1 + i * 0.25);
                float fade = (1 - q) * (1 - q);
                // Ring 0 is white, even-numbered rings are magenta and odd-numbered rings are
                // pale.
                WarlockFx.ring(c.m_82520_(0, 0.5 + i * 1.5, 0), ChampionFx.UP, r, 2.0 + i * 1.2, i == 0 ? ChampionFx.WHITE : (i % 2 == 0 ? ChampionFx.MAGENTA : ChampionFx.PALE), 0.7f * fade);
            }
            // The pillar rises over the first 6 ticks and collapses between p = 0.3 and p = 0.8.
            float pillar = smooth(time / 6.0f) * (1 - smooth((p - 0.3f) / 0.5f));
            WarlockFx.strip(c, c.m_82520_(0, 220, 0), 6.0 * pillar, ChampionFx.VIOLET, 0.35f * pillar);
            WarlockFx.strip(c, c.m_82520_(0, 220, 0), 2.0 * pillar, ChampionFx.PALE, 0.6f * pillar);
            // The flash fades over 20 ticks as its glow shrinks from radius 34 to 4.
            float flash = Math.max(0, 1 - time / 20.0f);
            // Depth testing is off so the flash glows show through terrain. It is turned back on
            // afterwards so that later drawing is depth-tested again.
            LegacyGL.disableDepth();
            WarlockFx.glow(c.m_82520_(0, 3, 0), 30.0 * flash + 4.0, ChampionFx.WHITE, flash);
            WarlockFx.glow(c.m_82520_(0, 3, 0), 60.0 * (1 - p), ChampionFx.MAGENTA, 0.18f * (1 - p) * (1 - p));
            LegacyGL.enableDepth();
        }
    }

    /** The roar: expanding rings thrown out from the champion's brow, and a flash there. */
    public static class Roar extends FxRenderer.Fx {

        final Vec3 fallback;
        final double reach;
        final int entityId;
        /**
         * When set, the flat ring and the flash use WHITE or HEAT instead of PALE or MAGENTA.
         */
        boolean plain;

        public Roar plain(boolean plain) {
            this.plain = plain;
            return this;
        }

        public Roar(Vec3 at, double reach, int entityId, int ticks) {
            super(ticks);
            this.fallback = at;
            this.reach = reach;
            this.entityId = entityId;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            // Centred on the brow, so it follows the champion.
            Vec3 centre = brow(entityId, partialTicks, fallback);
            Vec3 c = centre.m_82546_(camera);
            for (int i = 0; i < 4; i++) {
                // Four rings staggered by 0.18 on 1.6p. Ring 0 lives from p = 0 to 0.625, and ring
                // 3 from p = 0.3375 to 0.9625.
                float q = Mth.m_14036_(p * 1.6f - i * 0.18f, 0, 1);
                if (q <= 0 || q >= 1) {
                    continue;
                }
                // The radius eases out to the full reach. The fade is quadratic and capped at 0.4.
                double r = reach * (1 - Math.pow(1 - q, 2));
                float fade = (1 - q) * (1 - q) * 0.40f;
                // One ring around the vertical, one facing the camera, one around the x axis.
                WarlockFx.ring(c, ChampionFx.UP, r, 0.20 + r * 0.05, plain ? ChampionFx.WHITE : ChampionFx.PALE, fade);
                // The normal points from the camera toward the centre, so this ring faces the
                // viewer. With the camera at the centre it uses UP instead.
                WarlockFx.ring(c, c.m_82556_() < 1e-4 ? ChampionFx.UP : c.m_82541_(), r, 0.30 + r * 0.06, ChampionFx.WHITE, fade * 0.8f);
                WarlockFx.ring(c, new Vec3(1, 0, 0), r * 0.92, 0.20, plain ? ChampionFx.HEAT : ChampionFx.MAGENTA, fade * 0.5f);
            }
            // The flash is gone after 40 % of the lifetime.
            float flash = Math.max(0, 1 - p * 2.5f);
            WarlockFx.glow(c, 1.5 + 2.0 * flash, plain ? ChampionFx.HEAT : ChampionFx.MAGENTA, (plain ? 0.2f : 0.5f) * flash);
        }
    }

    /** A leap: a dust wall and ring bursting out at the take-off point, and for kind 1 a beam to the destination. */
    public static class Leap extends FxRenderer.Fx {

        final Vec3 from;
        final Vec3 to;
        final int kind; // 1 also draws a beam from take-off to destination

        public Leap(Vec3 from, Vec3 to, int kind, int ticks) {
            // Lasts at least 20 ticks, whatever value is passed in.
            super(Math.max(ticks, 20));
            this.from = from;
            this.to = to;
            this.kind = kind;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            float fade = 1 - p;
            Vec3 c = from.m_82546_(camera).m_82520_(0, 0.2, 0);
            // A cubic ease-out that completes at p = 0.5. For example, p = 0.25 gives 1 − 0.5³ =
            // 0.875.
            double grow = 1 - Math.pow(1 - Math.min(1, p * 2), 3);
            // The dust wall needs normal alpha blending to read as dust rather than light.
            // Additive blending is restored before the ring and beam.
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            // The wall grows from radius 1.5 to 5 and from height 0.3 to 1.5.
            ChampionFx.wall(c, 1.5 + 3.5 * grow, 0.3 + 1.2 * grow, 1.2, ChampionFx.DUST, 0.5f * fade * fade);
            WarlockFx.additive();
            WarlockFx.ring(c, ChampionFx.UP, 1.0 + 4.0 * grow, 0.3, ChampionFx.WHITE, 0.5f * fade * fade);
            if (kind == 1) {
                Vec3 t = to.m_82546_(camera);
                // The outer beam narrows as it fades, while the pale core keeps a width of 0.25.
                WarlockFx.strip(c, t, 0.9 * fade, ChampionFx.VIOLET, 0.35f * fade);
                WarlockFx.strip(c, t, 0.25, ChampionFx.PALE, 0.6f * fade);
            }
        }
    }

    /** A blocked blow: a curved arc of strips for how 1, otherwise a flash, ring and star (magenta for how 2). */
    public static class Guard extends FxRenderer.Fx {

        final Vec3 at;
        final Vec3 dir;
        final int how;
        final long seed;

        public Guard(Vec3 at, Vec3 dir, int how, long seed) {
            // how 1 lasts 9 ticks; any other value lasts 11.
            super(how == 1 ? 9 : 11);
            this.at = at;
            this.dir = dir.m_82556_() < 1e-6 ? ChampionFx.UP : dir.m_82541_();
            this.how = how;
            this.seed = seed;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            float fade = 1 - p;
            Vec3 c = at.m_82546_(camera);
            if (how == 1) {
                // An arc bending around the blow's direction, drifting upward as it fades.
                Vec3[] b = WarlockFx.basis(dir);
                Vec3 last = null;
                for (int i = 0; i <= 10; i++) {
                    // Eleven points cover −1.2 to 1.2 radians. The middle point sits 0.5 ahead
                    // along dir, and the ends curve back to about −0.07. The whole arc rises from
                    // −0.3 to +0.3 over the lifetime.
                    double a = -1.2 + 2.4 * i / 10;
                    Vec3 pt = c.m_82549_(b[0].m_82490_(Math.sin(a) * 1.4)).m_82549_(dir.m_82490_(Math.cos(a) * 0.9 - 0.4)).m_82520_(0, -0.3 + 0.6 * p, 0);
                    if (last != null) {
                        // The sin(πi/10) factor tapers the arc, so segments near the ends are dim
                        // and those near the middle are brightest.
                        WarlockFx.strip(last, pt, 0.06, ChampionFx.WHITE, 0.55f * fade * Mth.m_14031_(i / 10.0f * 3.1415927f));
                    }
                    last = pt;
                }
                // This stops the flash, ring and star from being drawn for how 1.
                return;
            }
            float flash = Math.max(0, 1 - p * 3.5f);
            // how 2 is magenta; any value other than 1 or 2 is white.
            float[] col = how == 2 ? ChampionFx.MAGENTA : ChampionFx.WHITE;
            WarlockFx.glow(c, 0.5 + 0.9 * flash, col, 0.85f * flash);
            WarlockFx.ring(c, dir, 0.3 + 1.1 * (1 - Math.pow(1 - p, 2)), 0.25, col, 0.65f * fade);
            // An angle of 0 keeps this star still.
            WarlockFx.star(c, 0.08, 0.55 + 0.5 * p, 8, seed, 0, how == 2 ? ChampionFx.PALE : ChampionFx.HEAT, 0.8f * fade);
        }
    }

    /**
     * A ground shockwave: dust walls racing outward in staggered rings, a white ring riding the first,
     * and a hot flash at the centre.
     */
    public static class Quake extends FxRenderer.Fx {

        final Vec3 at;
        final double reach;
        final int rings;

        public Quake(Vec3 at, double reach, int rings, int ticks) {
            super(ticks);
            this.at = at;
            this.reach = reach;
            // At least one ring is always drawn.
            this.rings = Math.max(1, rings);
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            Vec3 c = at.m_82546_(camera).m_82520_(0, 0.15, 0);
            for (int i = 0; i < rings; i++) {
                // Ring i is visible while 1.5p lies between 0.16i and 1 + 0.16i. Rings from index
                // 4 on never finish: ring 4 reaches only q = 0.86 at p = 1.
                float q = Mth.m_14036_(p * 1.5f - i * 0.16f, 0, 1);
                if (q <= 0 || q >= 1) {
                    continue;
                }
                // Each later ring spreads 35 % further. The 2.6 exponent makes the outward rush
                // ease out.
                double r = reach * (1 + i * 0.35) * (1 - Math.pow(1 - q, 2.6));
                float fade = (1 - q) * (1 - q);
                // The blend is switched inside the loop because each ring's dust wall needs alpha
                // blending and its white ring needs additive.
                LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                // Later rings get shorter walls, with the height factor falling 20 % per index and
                // reaching zero at index 5. They also get thicker walls and darker dust.
                ChampionFx.wall(c, r, 0.4 + 1.3 * q * (1 - i * 0.2), 0.9 + i * 0.3, i == 0 ? ChampionFx.DUST : ChampionFx.DUST_DARK, 0.55f * fade);
                WarlockFx.additive();
                if (i == 0) {
                    WarlockFx.ring(c, ChampionFx.UP, r, 0.35, ChampionFx.WHITE, 0.55f * fade);
                }
            }
            float flash = Math.max(0, 1 - p * 4);
            // The flash radius falls from 0.5 × reach + 0.5 down to 0.5 over the first quarter of
            // the lifetime.
            WarlockFx.glow(c.m_82520_(0, 0.5, 0), reach * 0.5 * flash + 0.5, ChampionFx.HEAT, 0.6f * flash);
        }
    }

    /** Fractures spreading outward over the floor from a point. */
    public static class Crack extends FxRenderer.Fx {

        final Vec3 at;
        final double reach;
        final long seed;
        /**
         * Per line, an array of points, each holding x and z offsets and the fraction of the line
         * reached at that point.
         */
        final double[][][] lines;

        public Crack(Vec3 at, double reach, long seed, int ticks) {
            super(ticks);
            this.at = at;
            this.reach = reach;
            this.seed = seed;
            // The lines are built once from the seed, so the same seed always yields the same
            // pattern.
            Random rand = new Random(seed);
            // reach 10 gives 11 lines. A Break with reach 200 gives its crack a reach of 60, and
            // so 31 lines.
            int count = 7 + (int) (reach / 2.5);
            lines = new double[count][][];
            for (int i = 0; i < count; i++) {
                // Angles are evenly spaced around the circle, each shifted by up to 0.4 radians.
                double a = i * Math.PI * 2 / count + rand.nextDouble() * 0.4;
                double length = reach * (0.55 + rand.nextDouble() * 0.6);
                // Length runs from 55 % to 115 % of reach. For example, length 6 gives 4 + 5 = 9
                // steps.
                int steps = 4 + (int) (length / 1.2);
                lines[i] = new double[steps + 1][];
                double x = 0, z = 0;
                lines[i][0] = new double[]{0, 0, 0};
                for (int s = 1; s <= steps; s++) {
                    // The heading wanders by up to ±0.35 radians per step.
                    a += (rand.nextDouble() - 0.5) * 0.7;
                    double step = length / steps;
                    x += Math.cos(a) * step;
                    z += Math.sin(a) * step;
                    // The third value, s/steps, drives both the reveal and the width taper. Point
                    // 0 sits at the origin.
                    lines[i][s] = new double[]{x, z, (double) s / steps};
                }
            }
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            // The cracks run out to their full length over the first six ticks.
            float open = Math.min(1, (age + partialTicks) / 6);
            // The fade starts at the halfway point of the lifetime.
            float fade = 1 - smooth((p - 0.5f) / 0.5f);
            // Lifted 0.06 so the cracks sit just above the floor.
            Vec3 c = at.m_82546_(camera).m_82520_(0, 0.06, 0);
            for (double[][] line : lines) {
                for (int s = 1; s < line.length; s++) {
                    double along = line[s][2];
                    // Fractions rise along each line, so once one point is beyond the opened
                    // fraction the rest are too.
                    if (along > open) {
                        break;
                    }
                    Vec3 a = c.m_82520_(line[s - 1][0], 0, line[s - 1][1]);
                    Vec3 b = c.m_82520_(line[s][0], 0, line[s][1]);
                    // Width tapers from 0.22 at the origin to 0.066 at the tip.
                    double width = 0.22 * (1 - along * 0.7);
                    // Each segment is drawn as a dark alpha-blended underlay followed by an
                    // additive core, so the blend is switched on every segment.
                    LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                    ChampionFx.flatStrip(a, b, width * 2.2, ChampionFx.DUST_DARK, 0.7f * fade);
                    WarlockFx.additive();
                    // Heat is highest near the origin and early on. The core is pale for the first
                    // quarter of the lifetime and magenta afterwards.
                    float hot = (float) (1 - along) * (1 - p * 0.8f);
                    ChampionFx.flatStrip(a, b, width, p < 0.25f ? ChampionFx.PALE : ChampionFx.MAGENTA, 0.9f * fade * (0.4f + 0.6f * hot));
                }
            }
            WarlockFx.flat(c, reach * 0.35, ChampionFx.VIOLET, 0.35f * fade * (1 - p));
        }
    }

    /** A marked spot on the ground: pulsing rings, one closing in over the lifetime, and a beam rising from it. */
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
            // The pulse speeds up from 0.5 to 2.1 radians per tick over the lifetime and swings
            // between 0.2 and 1.0.
            float pulse = 0.6f + 0.4f * Mth.m_14031_(time * (0.5f + p * 1.6f));
            Vec3 c = at.m_82546_(camera).m_82520_(0, 0.1, 0);
            // Fades in over the first 5 ticks.
            float in = Math.min(1, time / 5.0f);
            WarlockFx.ring(c, ChampionFx.UP, radius, 0.4, ChampionFx.VIOLET, 0.8f * in);
            // this ring draws in over the lifetime
            WarlockFx.ring(c, ChampionFx.UP, radius * (1 - p) + 0.8, 0.5, ChampionFx.PALE, 0.9f * pulse * in);
            WarlockFx.ring(c, ChampionFx.UP, radius * 0.5, 0.25, ChampionFx.MAGENTA, 0.6f * in);
            WarlockFx.flat(c, radius, ChampionFx.VIOLET, 0.15f * pulse * in);
            // A 70-block beam that widens from 0.3 to 0.8.
            WarlockFx.strip(c, c.m_82520_(0, 70, 0), 0.3 + 0.5 * p, ChampionFx.MAGENTA, 0.35f * pulse * in);
        }
    }

    /** Rocket exhaust under the nozzle: a long flame while lifting, a short one otherwise. */
    public static class Exhaust extends FxRenderer.Fx {

        final int rocketId;
        final boolean lifting;
        final Vec3 fallback;

        public Exhaust(Vec3 at, int rocketId, boolean lifting, int ticks) {
            super(ticks);
            this.fallback = at;
            this.rocketId = rocketId;
            this.lifting = lifting;
        }

        /**
         * The nozzle is 0.2 below the rocket's interpolated position. It falls back to the given
         * point when the rocket isn't found.
         */
        public Vec3 nozzle(float partialTicks) {
            Entity rocket = Minecraft.m_91087_().f_91073_.m_6815_(rocketId);
            if (rocket == null) {
                return fallback;
            }
            return new Vec3(rocket.f_19790_ + (rocket.m_20185_() - rocket.f_19790_) * partialTicks,
                    rocket.f_19791_ + (rocket.m_20186_() - rocket.f_19791_) * partialTicks - 0.2,
                    rocket.f_19792_ + (rocket.m_20189_() - rocket.f_19792_) * partialTicks);
        }

        public boolean lifting() {
            return lifting;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float time = age + partialTicks;
            // fades in over the first ten ticks and out over the last ten
            float in = Math.min(1, time / 10.0f) * (1 - smooth((time - lifetime + 10.0f) / 10.0f));
            Vec3 c = nozzle(partialTicks).m_82546_(camera);
            // The two sine terms give a flicker between 0.5 and 1.1.
            float flicker = 0.8f + 0.2f * Mth.m_14031_(time * 3.1f) + 0.1f * Mth.m_14031_(time * 7.3f);
            double length = (lifting ? 7.0 : 1.2) * flicker;
            Vec3 end = c.m_82520_(0, -length, 0);
            // Uses the eight-argument WarlockFx.strip with widths 1.1 (halved when not lifting)
            // and 0.2, one colour, and alphas 0.6 × in and 0.
            WarlockFx.strip(c, end, 1.1 * (lifting ? 1.0 : 0.5), 0.2, ChampionFx.FLAME, ChampionFx.FLAME, 0.6f * in, 0);
            WarlockFx.strip(c, end, 0.45 * (lifting ? 1.0 : 0.5), 0.05, ChampionFx.WHITE, ChampionFx.HEAT, 0.9f * in, 0);
            WarlockFx.glow(c, (lifting ? 3.5 : 1.2) * flicker, ChampionFx.FLAME, 0.5f * in);
            WarlockFx.glow(c, lifting ? 1.2 : 0.5, ChampionFx.WHITE, 0.8f * in);
        }
    }
}
