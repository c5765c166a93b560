package com.veldeno.eternity.client.render;

import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.client.Rift;
import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.client.sound.LoopSound;
import com.veldeno.eternity.client.sound.SoundFx;
import com.veldeno.eternity.entity.EntityAstralRegulator;
import com.veldeno.eternity.world.Singularity;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

/**
 * Procedural immediate-mode effects drawn with additive blending: warning lines, beams, the
 * black hole, ground marks, absorption streams and shockwaves.
 */
@OnlyIn(Dist.CLIENT)
public final class FxRenderer {
    /**
     * Every Fx is drawn with positions relative to the camera; each render subtracts the camera
     * position itself.
     */
    private FxRenderer() {}
    // a sphere around the origin, for callers drawing in camera-relative space
    public static void skySphere(double r) { sphere(Vec3.f_82478_, r); }

    /** A timed effect; {@link #tickAll} ages it and drops it once it is dead. */
    public abstract static class Fx {
        public int age;
        public final int lifetime;

        /**
         * A lifetime of zero makes the effect dead after its first tick, and progress() divides by
         * it.
         */
        protected Fx(int lifetime) { this.lifetime = lifetime; }

        public boolean isDead() { return age >= lifetime; }

        /** Fraction of the lifetime elapsed, clamped to [0, 1]. */
        protected float progress(float partialTicks) {
            // Example: age 7, partialTicks 0.5, lifetime 14 gives 7.5 / 14 ≈ 0.54.
            return Mth.m_14036_((age + partialTicks) / lifetime, 0F, 1F);
        }

        void tick() {}

        void onRemoved() {}

        abstract void render(Vec3 camera, float partialTicks);
    }

    /** A flickering line that brightens and widens as its lifetime runs out. */
    public static class Warning extends Fx {
        final Vec3 from, to;
        public Warning(Vec3 from, Vec3 to, int ttl) { super(ttl); this.from = from; this.to = to; }
        @Override
        void render(Vec3 cam, float partialTicks) {
            float progress = progress(partialTicks);
            // Flicker swings between 0.2 and 1.0, so the line dims but never vanishes.
            float flicker = 0.6F + 0.4F * Mth.m_14031_((age + partialTicks) * 1.3F);
            float alpha = (0.15F + 0.35F * progress) * flicker;
            // Half-width grows from 0.05 to 0.13 and base alpha from 0.15 to 0.5 over the
            // lifetime.
            ribbon(from.m_82546_(cam), to.m_82546_(cam), 0.05 + 0.08 * progress, 0.8F, 0.25F, 1.0F, alpha);
        }
    }

    /** A short-lived beam that narrows and fades: a Cosmic core plus a violet glow and a white centre. */
    public static class Beam extends Fx {
        final Vec3 from, to;
        final double thickness;
        public Beam(Vec3 from, Vec3 to, double thickness) {
            super(14); this.from = from; this.to = to; this.thickness = thickness;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            float fade = 1f - p;
            // At the end of the 14-tick life the width is 30% of thickness, e.g. 2.0 shrinks to
            // 0.6.
            double width = thickness * (1.0 - p * 0.7);
            Vec3 a = from.m_82546_(camera);
            Vec3 b = to.m_82546_(camera);
            Cosmic.draw(() -> ribbonGeometry(a, b, width), 10, fade, 1.5f * fade, 1f, 0.7f, 1f, false);
            // Re-applies the additive state after the Cosmic pass, so the two ribbons do not
            // depend on what that pass left set.
            additive();
            ribbon(a, b, width * 1.8, 0.55f, 0.15f, 1f, 0.45f * fade);
            ribbon(a, b, width * 0.25, 1f, 0.95f, 1f, 0.95f * fade);
        }
    }

    /**
     * The black hole: a tilted, spinning accretion disk, a lensing ring and glow at the rim, and a
     * Cosmic sphere for the horizon. While alive it plays a rumble and pulls portal particles inward.
     */
    public static class BlackHole extends Fx {
        public final Vec3 centre;
        final double maxRadius;
        /**
         * Created in tick() before the level check, so the rumble starts even on a tick with no
         * level.
         */
        LoopSound hum;                        // started on the first tick, faded out on removal

        public BlackHole(Vec3 centre, double maxRadius) {
            super(436);
            this.centre = centre; this.maxRadius = maxRadius;
        }

        public double radius(float pt) { return Singularity.radius(maxRadius, age + pt); }

        @Override
        void tick() {
            var mc = Minecraft.m_91087_();
            if (hum == null) {
                hum = new LoopSound(EternitySounds.AMBIENT_RUMBLE.get(), SoundSource.HOSTILE,
                        centre.f_82479_, centre.f_82480_, centre.f_82481_, 0.05F).pitch(0.5F);
                SoundFx.play(hum);
            }
            double r = radius(0);
            // louder as the hole grows
            hum.setTarget((float) Math.min(16.0, 4.0 + r * 0.3));
            if (mc.f_91073_ == null) return;

            // pulling matter inward as it opens
            RandomSource rand = mc.f_91073_.f_46441_;
            // Truncated and capped; e.g. r = 10.7 gives 14 particles, and any r of 36 or more
            // gives 40.
            int count = (int) Math.min(40, 4 + r);
            for (int i = 0; i < count; i++) {
                // Particles spawn in a band between 1.6r and 3.6r from the centre, within ±0.3r
                // vertically.
                double a = rand.m_188500_() * Math.PI * 2, dist = r * (1.6 + rand.m_188500_() * 2);
                double px = centre.f_82479_ + Math.cos(a) * dist;
                double py = centre.f_82480_ + (rand.m_188500_() - 0.5) * r * 0.6;
                double pz = centre.f_82481_ + Math.sin(a) * dist;
                double pull = 0.9;
                // The offset to the centre, scaled by pull, is passed as the particle's velocity
                // arguments.
                mc.f_91073_.m_7106_(ParticleTypes.f_123760_, px, py, pz,
                        (centre.f_82479_ - px) * pull, (centre.f_82480_ - py) * pull, (centre.f_82481_ - pz) * pull);
            }
        }

        @Override
        void onRemoved() {
            if (hum != null) {
                hum.fadeOut();
            }
        }

        @Override
        void render(Vec3 camera, float pt) {
            double r = radius(pt);
            Vec3 c = centre.m_82546_(camera);
            float time = age + pt;

            // the accretion disk, tilted and spinning around the centre
            LegacyGL.pushMatrix();
            LegacyGL.translate(c.f_82479_, c.f_82480_, c.f_82481_);
            LegacyGL.rotate(18, 1, 0, 0.3f);
            // 2.2 degrees per tick, about 44 degrees a second at 20 ticks a second.
            LegacyGL.rotate(time * 2.2f, 0, 1, 0);
            disk(r * 1.25, r * 3.2, time);
            LegacyGL.popMatrix();

            // a lensing ring at the rim and a soft outer glow
            ring(c, r * 1.06, r * 0.08 + 0.2, 1.0f, 0.9f, 1.0f, 0.9f);
            ring(c, r * 1.15, r * 0.6,        0.45f, 0.15f, 0.95f, 0.3f);

            // the horizon itself, drawn through the Cosmic pass
            Cosmic.draw(() -> sphere(c, r), 6, 1.0f, 0.25f, 0.6f, 0.4f, 1.0f, true);

        }
    }

    /**
     * Streams of light drawn in from every direction toward an absorbing regulator, plus beams tying
     * each open rift to it. Lives as long as the regulator does.
     */
    public static class Absorption extends Fx {
        final int entityId;
        final Supplier<Collection<Rift>> rifts;

        public Absorption(int entityId, Supplier<Collection<Rift>> rifts) {
            // The lifetime is effectively unused; isDead() below decides instead.
            super(Integer.MAX_VALUE);
            this.entityId = entityId;
            this.rifts = rifts;
        }

        /**
         * Reset to 0 on any tick the regulator is found, so only an unbroken absence kills the
         * effect.
         */
        private int missing;                 // consecutive ticks the regulator has been gone

        /** Dies once the regulator has been missing for more than 40 ticks. */
        @Override
        public boolean isDead() { return missing > 40; }

        @Override
        void tick() {
            var world = Minecraft.m_91087_().f_91073_;
            missing = (world != null && world.m_6815_(entityId) instanceof EntityAstralRegulator) ? 0 : missing + 1;
        }

        @Override
        void render(Vec3 camera, float pt) {
            var world = Minecraft.m_91087_().f_91073_;
            Entity entity = world == null ? null : world.m_6815_(entityId);
            // Nothing is drawn while the regulator is missing, even during the 40-tick grace
            // period.
            if (!(entity instanceof EntityAstralRegulator orb)) return;

            float progress = orb.isAbsorbing() ? orb.getProgress() : 0;
            // Growth ramps over the first 40 ticks of this effect's age, not of the absorption; an
            // idle regulator gets a faint 0.15.
            float growth = orb.isAbsorbing() ? Math.min(1, (age + pt) / 40F) : 0.15F;

            var centre = new Vec3(
                    entity.f_19790_ + (entity.m_20185_() - entity.f_19790_) * pt,
                    entity.f_19791_ + (entity.m_20186_() - entity.f_19791_) * pt + 0.3,
                    entity.f_19792_ + (entity.m_20189_() - entity.f_19792_) * pt)
                    .m_82546_(camera);
            float time = age + pt;
            // Must stay after the early return and be paired with enableDepth at the end; a return
            // in between would leave depth testing off.
            LegacyGL.disableDepth();         // drawn through terrain

            // Streamers spread evenly over a sphere (golden-angle spiral), each curling in toward
            // the regulator and brightening as it gets closer.
            int streams = 56;
            double reach = 60.0;
            for (int stream = 0; stream < streams; stream++) {
                // y runs from 1 - 1/56 down to -(1 - 1/56), so no streamer sits exactly on a pole.
                double y = 1.0 - 2.0 * (stream + 0.5) / streams;
                double ring = Math.sqrt(1 - y * y), phi = stream * 2.399963;
                var dir = new Vec3(Math.cos(phi) * ring, y, Math.sin(phi) * ring);
                // Neighbouring streamers swirl in opposite directions, 0.015 to 0.055 radians per
                // tick.
                double spin = (stream % 2 == 0 ? 1 : -1) * (0.015 + progress * 0.04);

                Vec3 last = null;
                int steps = 18;
                for (int step = 0; step <= steps; step++) {
                    double t = (double) step / steps;
                    double angle = (1 - t) * 2.4 + time * spin;
                    // Step 0 starts 60.2 out and step 18 ends 0.2 from the centre; the 1.3 power
                    // bunches steps near the centre.
                    double radius = reach * Math.pow(1 - t, 1.3) + 0.2;
                    double cos = Math.cos(angle), sin = Math.sin(angle);
                    // Rotates dir about the vertical axis, keeping its height.
                    Vec3 right = new Vec3(dir.f_82479_ * cos - dir.f_82481_ * sin, dir.f_82480_,
                            dir.f_82479_ * sin + dir.f_82481_ * cos);
                    var pos = centre.m_82549_(right.m_82490_(radius));

                    // The first point only seeds last, so each streamer is 18 segments: 1008
                    // ribbons for all 56.
                    if (last != null) {
                        float flow = 0.5f + 0.5f * Mth.m_14031_((float) (t * 14.0 - time * 0.45 + stream));
                        // Alpha climbs from 10% at the outer end to full at the regulator, before
                        // flow, progress and growth scale it.
                        float a = (float) (0.10 + 0.90 * t) * flow * (0.35f + 0.65f * progress) * growth;
                        float hot = (float) t;
                        double width = (0.12 + 0.7 * (1 - t)) * (0.6 + progress);
                        ribbon(last, pos, width, 0.55f + 0.45f * hot, 0.3f + 0.7f * hot, 1f, a);
                    }
                    last = pos;
                }
            }

            // A wide sheet and a brighter inner beam from every open rift seen through the world
            // to the regulator.
            for (var rift : rifts.get()) {
                // Closing rifts (closeAge of 0 or more) and ones not seen through the world get no
                // beam.
                if (rift.closeAge >= 0 || !rift.seenThroughWorld()) continue;
                double[] p = RiftRenderer.project(rift.x - camera.f_82479_, rift.y - camera.f_82480_,
                        rift.z - camera.f_82481_, rift.height);
                var anchor = new Vec3(p[0], p[1], p[2]);
                // Adding rift.id offsets each rift's pulse so they do not surge in unison.
                float surge = 0.6f + 0.4f * Mth.m_14031_(time * 0.7f + rift.id);
                ribbon(anchor, centre, 1.5 + progress * 3.0, 0.7f, 0.4f, 1f, 0.35f * surge * growth);
                ribbon(anchor, centre, 0.3 + progress, 1f, 0.95f, 1f, 0.6f * surge * growth);
            }
            LegacyGL.enableDepth();
        }
    }

    /** A pulsing ring marker on the ground. */
    public static class GroundMark extends Fx {
        final Vec3 at;
        final double radius;
        public GroundMark(Vec3 at, double radius, int ttl) { super(ttl); this.at = at; this.radius = radius; }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            float pulse = 0.6f + 0.4f * Mth.m_14031_((age + partialTicks) * 1.2f);
            // Lifted 0.1 above the mark point.
            Vec3 c = at.m_82546_(camera).m_82520_(0, 0.1, 0);
            // contracting pull ring + a faint outward pulse
            ring(c, radius * (1.2 - p * 0.4), 0.6, 1f, 0.5f, 1f, 0.7f * pulse * (p));
            // At p = 0 the radius is 0 and ring() skips it.
            ring(c, radius * (0.4 * p), 0.3, 1f, 0.9f, 1f, 0.5f * p);
        }
    }

    /** An expanding cosmic shockwave ring. */
    public static class Shockwave extends Fx {
        final Vec3 centre;
        final double maxRadius;
        final boolean projected;
        public Shockwave(Vec3 centre, double maxRadius, int ttl, boolean projected) {
            super(ttl); this.centre = centre; this.maxRadius = maxRadius; this.projected = projected;
        }

        @Override
        void render(Vec3 camera, float partialTicks) {
            float p = progress(partialTicks);
            // Example: at p = 0.5 the wave has already reached 87.5% of maxRadius.
            double radius = maxRadius * (1.0 - Math.pow(1.0 - p, 3)); // fast out, slow settle
            Vec3 c = centre.m_82546_(camera);
            double scale = 1;
            // projected waves are placed and scaled through RiftRenderer.project
            if (projected) {
                double[] pr = RiftRenderer.project(c.f_82479_, c.f_82480_, c.f_82481_, maxRadius);
                c = new Vec3(pr[0], pr[1], pr[2]);
                // pr[3] scales both the radius and the thickness of the projected rings.
                scale = pr[3];
            }
            float fade = 1f - p;
            com.veldeno.eternity.client.gl.LegacyGL.disableTexture2D();
            // bright rim + a wider violet glow
            ring(c, radius * scale, (3.0 + radius * 0.08) * scale, 0.85f, 0.6f, 1f, 0.8f * fade);
            ring(c, radius * scale * 0.97, (8.0 + radius * 0.2) * scale, 0.4f, 0.1f, 0.9f, 0.35f * fade);
        }
    }


    // Frame

    /** Renders all active effects in one additive pass, restoring the usual state afterwards. */
    public static void renderAll(List<Fx> effects, Vec3 camera, float partialTicks) {
        // An empty list touches no GL state at all.
        if (effects.isEmpty()) return;
        LegacyGL.pushMatrix();
        LegacyGL.disableFog();
        LegacyGL.disableLighting();
        LegacyGL.disableCull();
        LegacyGL.enableBlend();
        LegacyGL.shadeModel(7425);

        // The additive state is re-applied before every effect so anything one render changes does
        // not carry into the next.
        for (Fx fx : effects) {
            // Additive "energy" blend for every effect, written without depth so they layer into a hot core.
            LegacyGL.disableTexture2D();
            LegacyGL.enableBlend();
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            LegacyGL.depthMask(false);
            fx.render(camera, partialTicks);
        }

        // Puts back fixed defaults rather than whatever was set before the call.
        LegacyGL.shadeModel(7424);
        LegacyGL.depthMask(true);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.disableBlend();
        LegacyGL.enableTexture2D();
        LegacyGL.enableCull();
        LegacyGL.enableLighting();
        LegacyGL.popMatrix();
    }

    /** Additive blending without depth writes - for callers that interleave their own GL work. */
    public static void additiveState() { additive(); }

    private static void additive() {
        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.depthMask(false);
    }

    /**
     * Order per effect: tick, then age, then the death check. An effect with lifetime L survives L
     * calls, and onRemoved runs before it leaves the list.
     */
    public static void tickAll(List<Fx> effects) {
        Iterator<Fx> it = effects.iterator();
        while (it.hasNext()) {
            Fx fx = it.next();
            fx.tick();
            fx.age++;
            if (fx.isDead()) {
                fx.onRemoved();
                // Removal must go through the iterator; removing from the list while iterating
                // would fail.
                it.remove();
            }
        }
    }


    // Procedural geometry (immediate mode, additive)

    /** A flat ribbon from a to b, bright along its axis and fading to transparent at its edges. */
    private static void ribbon(Vec3 a, Vec3 b, double width, float r, float g, float bl, float alpha) {
        // width is the half-width: the ribbon spans width on each side of the axis, 2 × width in
        // all.
        Vec3 side = sideVector(a, b).m_82490_(width);
        var tessellator = LegacyTessellator.getInstance();
        var buffer = tessellator.getBuffer();
        // Each half is a strip from a transparent edge to the opaque axis, so the colour fades
        // sideways.
        buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
        buffer.pos(a.f_82479_ - side.f_82479_, a.f_82480_ - side.f_82480_, a.f_82481_ - side.f_82481_).color(r, g, bl, 0).endVertex();
        buffer.pos(a.f_82479_, a.f_82480_, a.f_82481_).color(r, g, bl, alpha).endVertex();
        buffer.pos(b.f_82479_ - side.f_82479_, b.f_82480_ - side.f_82480_, b.f_82481_ - side.f_82481_).color(r, g, bl, 0).endVertex();
        buffer.pos(b.f_82479_, b.f_82480_, b.f_82481_).color(r, g, bl, alpha).endVertex();
        tessellator.draw();
        // the other half, from the axis out to the opposite edge
        buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
        buffer.pos(a.f_82479_, a.f_82480_, a.f_82481_).color(r, g, bl, alpha).endVertex();
        buffer.pos(a.f_82479_ + side.f_82479_, a.f_82480_ + side.f_82480_, a.f_82481_ + side.f_82481_).color(r, g, bl, 0).endVertex();
        buffer.pos(b.f_82479_, b.f_82480_, b.f_82481_).color(r, g, bl, alpha).endVertex();
        buffer.pos(b.f_82479_ + side.f_82479_, b.f_82480_ + side.f_82480_, b.f_82481_ + side.f_82481_).color(r, g, bl, 0).endVertex();
        tessellator.draw();
    }

    /** The same ribbon outline as {@link #ribbon}, but as bare POSITION geometry for the Cosmic pass. */
    private static void ribbonGeometry(Vec3 a, Vec3 b, double width) {
        Vec3 side = sideVector(a, b).m_82490_(width);
        var tessellator = LegacyTessellator.getInstance();
        var buffer = tessellator.getBuffer();
        // One flat quad over the full ±side span, with no colour fade.
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION);
        buffer.pos(a.f_82479_ - side.f_82479_, a.f_82480_ - side.f_82480_, a.f_82481_ - side.f_82481_).endVertex();
        buffer.pos(a.f_82479_ + side.f_82479_, a.f_82480_ + side.f_82480_, a.f_82481_ + side.f_82481_).endVertex();
        buffer.pos(b.f_82479_ + side.f_82479_, b.f_82480_ + side.f_82480_, b.f_82481_ + side.f_82481_).endVertex();
        buffer.pos(b.f_82479_ - side.f_82479_, b.f_82480_ - side.f_82480_, b.f_82481_ - side.f_82481_).endVertex();
        tessellator.draw();
    }

    /** Unit vector perpendicular to ab and to the line of sight to its midpoint; straight up if degenerate. */
    private static Vec3 sideVector(Vec3 a, Vec3 b) {
        Vec3 dir = b.m_82546_(a);
        // Crossing with the midpoint makes the ribbon face the viewer; this only holds for
        // camera-relative a and b.
        Vec3 cross = dir.m_82537_(a.m_82549_(b).m_82490_(0.5));
        // Zero-length segments, or ones pointing straight at the camera, fall back to straight up.
        if (cross.m_82556_() < 1.0e-8) cross = new Vec3(0, 1, 0);
        return cross.m_82541_();
    }

    /** Flat streaked accretion disk in the local XZ plane, fading out toward its outer edge. */
    private static void disk(double inner, double outer, float time) {
        var tessellator = LegacyTessellator.getInstance();
        var buffer = tessellator.getBuffer();
        int steps = 96;
        buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
        // i runs to steps inclusive, so the last pair repeats the first and closes the strip.
        for (int i = 0; i <= steps; i++) {
            double angle = Math.PI * 2 * i / steps;
            // Swirl stays between 0.1 and 1.0, streaking the disk without fully blacking out any
            // part.
            float swirl = 0.55f + 0.45f * Mth.m_14031_((float) angle * 7 + time * 0.3f)
                    * Mth.m_14031_((float) angle * 3 - time * 0.11f);
            double cos = Math.cos(angle), sin = Math.sin(angle);
            buffer.pos(cos * inner, 0, sin * inner).color(1f, 0.85f, 1f, 0.85f * swirl).endVertex();
            buffer.pos(cos * outer, 0, sin * outer).color(0.35f, 0.05f, 0.9f, 0).endVertex();
        }
        tessellator.draw();
    }

    /** A soft-edged flat annulus in the XZ plane (i.e. horizontal ring at c). */
    private static void ring(Vec3 c, double radius, double thickness, float r, float g, float b, float a) {
        // Also skips invisible or inside-out rings, such as the first GroundMark frame.
        if (radius <= 0 || a <= 0) return;
        var tessellator = LegacyTessellator.getInstance();
        var buffer = tessellator.getBuffer();
        int segs = 64;
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 fades in from radius - thickness to radius and pass 1 fades out to radius +
            // thickness, so the total width is 2 × thickness.
            double inner = pass == 0 ? radius - thickness : radius;
            double outer = pass == 0 ? radius : radius + thickness;
            float innerA = pass == 0 ? 0 : a;
            float outerA = pass == 0 ? a : 0;
            buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
            for (int i = 0; i <= segs; i++) {
                double angle = Math.PI * 2 * i / segs;
                double cos = Math.cos(angle), sin = Math.sin(angle);
                // The inner edge is clamped at 0 when thickness exceeds radius.
                buffer.pos(c.f_82479_ + cos * Math.max(0, inner), c.f_82480_, c.f_82481_ + sin * Math.max(0, inner))
                        .color(r, g, b, innerA).endVertex();
                buffer.pos(c.f_82479_ + cos * outer, c.f_82480_, c.f_82481_ + sin * outer)
                        .color(r, g, b, outerA).endVertex();
            }
            tessellator.draw();
        }
    }

    /** A low-poly UV sphere. */
    private static void sphere(Vec3 c, double radius) {
        var tessellator = LegacyTessellator.getInstance();
        var buffer = tessellator.getBuffer();
        // 12 × 18 = 216 quads, latitude running from -90 to +90 degrees.
        int stacks = 12, slices = 18;
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION);
        for (int i = 0; i < stacks; i++) {
            double t0 = Math.PI * i / stacks - Math.PI / 2;
            double t1 = Math.PI * (i + 1) / stacks - Math.PI / 2;
            for (int j = 0; j < slices; j++) {
                double p0 = Math.PI * 2 * j / slices, p1 = Math.PI * 2 * (j + 1) / slices;
                vertex(buffer, c, radius, t0, p0);
                vertex(buffer, c, radius, t0, p1);
                vertex(buffer, c, radius, t1, p1);
                vertex(buffer, c, radius, t1, p0);
            }
        }
        tessellator.draw();
    }

    private static void vertex(LegacyBuffer buffer, Vec3 c, double radius, double theta, double phi) {
        double cos = Math.cos(theta);
        buffer.pos(c.f_82479_ + radius * cos * Math.cos(phi), c.f_82480_ + radius * Math.sin(theta),
                c.f_82481_ + radius * cos * Math.sin(phi)).endVertex();
    }
}
