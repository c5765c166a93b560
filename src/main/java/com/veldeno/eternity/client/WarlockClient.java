/*
 * Turns effect messages for the Warlock and Magus fights into client-side visuals and sound. The
 * effect, magus and jolt methods queue FxRenderer effects, spawn embers and vanilla particles, and
 * raise four shared intensities: shake, flash, rush and fovKick. The client tick advances
 * everything, decays those intensities, spawns more embers and keeps looping sounds on each
 * EntityAdamWarlock. Render and viewport handlers then read the same state to draw effects, embers
 * and screen overlays and to move the camera and FOV. The handlers and ticks all mutate one set of
 * lists, and the disconnect handler empties them.
 */
package com.veldeno.eternity.client;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyRenderInfo;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.client.render.FxRenderer;
import com.veldeno.eternity.client.render.GlSnapshot;
import com.veldeno.eternity.client.render.MagusFx;
import com.veldeno.eternity.client.render.WarlockFx;
import com.veldeno.eternity.client.sound.EntityLoopSound;
import com.veldeno.eternity.client.sound.SoundFx;
import com.veldeno.eternity.entity.EntityAdamWarlock;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.world.LoadedEntities;
import com.veldeno.eternity.world.gen.LegacyMaterial;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import org.lwjgl.opengl.GL11;

/**
 * Client side of the Warlock and Magus fights: staged attack effects, ember particles,
 * looping sounds that follow Adam, and screen shake, flash, rush streaks and FOV kicks.
 */
@OnlyIn(Dist.CLIENT)
public final class WarlockClient {

    /**
     * Single shared instance; the constructor is private, so all handlers and message paths reach
     * the same lists and intensities through this field.
     */
    public static final WarlockClient INSTANCE = new WarlockClient();

    private final Minecraft mc = Minecraft.m_91087_();
    /**
     * Live effects. They are appended by the message handlers, advanced by FxRenderer.tickAll each
     * tick and drawn by FxRenderer.renderAll.
     */
    private final List<FxRenderer.Fx> effects = new ArrayList<>();
    private final List<Ember> embers = new ArrayList<>();
    /**
     * Looping sound pair per warlock, keyed by that entity's m_19879_() value. An entry stays only
     * while follow keeps refreshing its seen tick.
     */
    private final Map<Integer, Sounds> sounds = new HashMap<>();
    /**
     * One generator for ember jitter and for the seeds handed to effects, so each effect instance
     * gets its own random layout.
     */
    private final Random rand = new Random();

    /**
     * Counts only unpaused in-world client ticks. It drives the parity throttles, the sound
     * timeout, the shake phase and the streak seed.
     */
    private int tick;
    /**
     * Each value is raised with Math.max, so a weaker hit never cuts a stronger one short. Each
     * decays by a fixed factor per tick; for example, shake 4.0 falls to about 1.1 after ten ticks
     * (4 × 0.88^10).
     */
    private float shake, flash, rush, fovKick;
    /**
     * Picks the overlay tint. tint() sets it to true, and every Warlock message resets it to
     * false, even one that leaves flash untouched.
     */
    private boolean flashCold;

    /**
     * Short-lived glowing mote. Position moves by velocity once per tick, and the ember is dropped
     * when age reaches life, both measured in ticks.
     */
    private static final class Ember {
        double x, y, z, vx, vy, vz;
        int age;
        final int life;
        final float size;

        Ember(double x, double y, double z, double vx, double vy, double vz, int life, float size) {
            this.x = x; this.y = y; this.z = z; this.vx = vx; this.vy = vy; this.vz = vz;
            this.life = life; this.size = size;
        }
    }

    /**
     * The wind and hum loops started for one warlock, plus the tick on which follow last saw him.
     */
    private static final class Sounds {
        EntityLoopSound wind, hum;
        int seen;
    }

    private WarlockClient() {}

    /** Warlock FX handler (types 30-41). */
    public void effect(MsgTribunalFx m) {
        // Every branch below reads f_91074_ or spawns into the world, so a message arriving
        // without both is ignored.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        Vec3 at = new Vec3(m.x, m.y, m.z);
        Vec3 to = new Vec3(m.a, m.b, m.c);
        double dist = mc.f_91074_.m_20182_().m_82554_(at);
        // Drawn once per message even when the chosen case needs no seed.
        long seed = rand.nextLong();
        // Reset for every Warlock message, so any flash still fading from a Magus hit switches to
        // the warm tint.
        flashCold = false;
        switch (m.type) {
            case 30 -> {
                effects.add(new WarlockFx.Boom(at, to, m.time, seed));
                shake = Math.max(shake, 1.6F * closeness(dist, 30));
                burst(at, 26, 0.6, to.m_82490_(-0.5)); // dust curling backwards
            }
            case 31 -> {
                boolean me = m.id == mc.f_91074_.m_19879_();
                // A message time of 0 marks the lighter hit: the same effects play at 60 percent
                // strength, e.g. self shake 4.0 × 0.6 = 2.4.
                float weight = m.time == 0 ? 0.6F : 1.0F;
                if (me) { // the hit lands on YOU
                    shake = Math.max(shake, 4.0F * weight);
                    flash = Math.max(flash, 0.45F * weight);
                    // Only the heavier hit on the local player adds the streaks and the FOV kick.
                    if (m.time > 0) {
                        rush = 1.0F;
                        fovKick = Math.max(fovKick, 0.25F);
                    }
                    burst(at.m_82549_(to.m_82490_(1.5)), 12, 0.6, to.m_82490_(0.8));
                } else {
                    effects.add(new WarlockFx.Impact(at, to, m.time, seed));
                    shake = Math.max(shake, 2.0F * weight * closeness(dist, 24));
                    flash = Math.max(flash, 0.2F * weight * closeness(dist, 12));
                    burst(at, m.time == 0 ? 10 : 30, m.time == 0 ? 0.35 : 0.7, to.m_82490_(0.6));
                }
            }
            case 32 -> {
                effects.add(new WarlockFx.Land(at, m.a, m.time));
                shake = Math.max(shake, 2.2F * closeness(dist, 40));
                flash = Math.max(flash, 0.25F * closeness(dist, 16));
                burst(at, 30, 0.5, Vec3.f_82478_);
                dust(at.m_82492_(0, 2.5, 0), m.a * 0.8, 30);
            }
            case 33 -> effects.add(new WarlockFx.Charge(at, m.a, m.id, m.time, seed));
            case 34 -> effects.add(new WarlockFx.Bolt(at, to, m.id, m.time));
            case 35 -> {
                // Flags every bolt sharing this id, not just the first, before the burst effect is
                // added.
                for (FxRenderer.Fx fx : effects)
                    if (fx instanceof WarlockFx.Bolt bolt && bolt.id == m.id) bolt.burst = true;
                effects.add(new WarlockFx.Burst(at, m.a, m.time, seed));
                shake = Math.max(shake, 1.2F * closeness(dist, 14));
                burst(at, 22, 0.45, Vec3.f_82478_);
            }
            case 36 -> {
                // Marks every existing beam, whatever its id, so at most one beam is unmarked
                // after this message.
                for (FxRenderer.Fx fx : effects)
                    if (fx instanceof WarlockFx.Beam beam) beam.replaced = true;
                effects.add(new WarlockFx.Beam(at, to, m.id, m.time));
                shake = Math.max(shake, 0.5F * closeness(dist, 20));
                Vec3 eye = mc.f_91074_.m_20299_(1);
                Vec3 axis = to.m_82546_(at);
                // Projects the eye onto the at-to segment as a fraction along it, kept between 0
                // and 1. The 1.0E-6 floor stops a zero-length beam from dividing by zero. The
                // distance is then measured from that nearest point.
                double along = Mth.m_14008_(eye.m_82546_(at).m_82526_(axis)
                        / Math.max(1.0E-6, axis.m_82556_()), 0, 1);
                if (at.m_82549_(axis.m_82490_(along)).m_82554_(eye) < 1.8) { // the beam passes through your eye
                    shake = Math.max(shake, 1.6F);
                    flash = Math.max(flash, 0.22F);
                    rush = Math.max(rush, 0.35F);
                }
                // Spray at the beam end is throttled to even ticks, so messages that land on odd
                // ticks add no embers or dust.
                if (tick % 2 == 0) {
                    burst(to, 4, 0.4, at.m_82546_(to).m_82541_().m_82490_(0.3));
                    dust(to, 1.2, 2);
                }
            }
            case 37 -> effects.add(new WarlockFx.Mark(at, m.a, m.time));
            case 38 -> {
                effects.add(new WarlockFx.Slam(at, m.a, m.time, seed));
                shake = Math.max(shake, 4.0F * closeness(dist, 40));
                flash = Math.max(flash, 0.35F * closeness(dist, 14));
                burst(at.m_82520_(0, 0.5, 0), 40, 0.8, new Vec3(0, 0.4, 0));
                dust(at, m.a, 90);
            }
            case 39 -> {
                effects.add(new WarlockFx.Blink(at, to, m.time));
                burst(at, 10, 0.3, Vec3.f_82478_);
                burst(to, 14, 0.4, Vec3.f_82478_);
            }
            case 40 -> {
                effects.add(new WarlockFx.Shards(at, true, m.a, m.time, seed));
                shake = Math.max(shake, 3.5F * closeness(dist, 50));
                flash = Math.max(flash, 0.7F * closeness(dist, 30));
                burst(at, 80, 1.1, Vec3.f_82478_);
            }
            case 41 -> {
                effects.add(new WarlockFx.Shards(at, false, 4.0, m.time, seed));
                shake = Math.max(shake, 1.5F * closeness(dist, 20));
                burst(at, 30, 0.5, Vec3.f_82478_);
            }
            default -> {}
        }
    }

    /** Magus FX handler (types 70-80). */
    public void magus(MsgTribunalFx m) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        Vec3 at = new Vec3(m.x, m.y, m.z);
        Vec3 to = new Vec3(m.a, m.b, m.c);
        double dist = mc.f_91074_.m_20182_().m_82554_(at);
        long seed = rand.nextLong();
        switch (m.type) {
            case 70 -> {
                // Three strength tiers from the message time: 0 → 0.6, 1 → 1.0, anything higher →
                // 1.6. At the top tier a self hit gives shake 5.6 and flash at least 0.56.
                float weight = m.time == 0 ? 0.6F : m.time == 1 ? 1.0F : 1.6F;
                effects.add(new MagusFx.Impact(at, to, m.time, seed));
                if (m.id == mc.f_91074_.m_19879_()) {
                    shake = Math.max(shake, 3.5F * weight);
                    // tint both writes flash and switches the overlay to the cold colours;
                    // Math.max keeps a brighter flash already showing.
                    tint(Math.max(flash, 0.35F * weight));
                    if (m.time > 0) {
                        rush = Math.max(rush, 0.8F);
                        fovKick = Math.max(fovKick, 0.2F);
                    }
                } else {
                    shake = Math.max(shake, 2.2F * weight * closeness(dist, 30));
                    tint(Math.max(flash, 0.22F * weight * closeness(dist, 16)));
                    if (m.time > 0) fovKick = Math.max(fovKick, 0.06F * weight * closeness(dist, 20));
                }
            }
            case 71 -> effects.add(new MagusFx.Grasp(m.id, (int) m.a, m.time));
            case 72 -> effects.add(new MagusFx.Soul(at, m.time, seed));
            case 73 -> {
                effects.add(new MagusFx.Breach(at, m.a, m.time, seed, m.b > 0.5));
                shake = Math.max(shake, 6.0F * closeness(dist, 60));
                tint(Math.max(flash, 0.6F * closeness(dist, 40)));
                rush = Math.max(rush, 0.6F * closeness(dist, 30));
            }
            case 74 -> { // move an existing shard with this id, or spawn a new one
                // If several shards share the id, the last one in list order is moved.
                MagusFx.Shard same = null;
                for (FxRenderer.Fx fx : effects)
                    if (fx instanceof MagusFx.Shard sd && sd.id == m.id) same = sd;
                if (same != null) same.set(at, to);
                else effects.add(new MagusFx.Shard(at, to, m.id, m.time));
            }
            case 75 -> { // the shard is spent: it dies with a light puff
                // Marks every shard with this id, then adds a small impact with zero direction at
                // the same point.
                for (FxRenderer.Fx fx : effects)
                    if (fx instanceof MagusFx.Shard sd && sd.id == m.id) sd.gone = true;
                effects.add(new MagusFx.Impact(at, Vec3.f_82478_, 0, seed));
                shake = Math.max(shake, 0.8F * closeness(dist, 14));
            }
            case 76 -> effects.add(new MagusFx.Gather(at, m.id, m.a, m.b, m.c, m.time, seed));
            case 77 -> effects.add(new MagusFx.Orb(at, to, m.id, m.time, seed));
            case 78 -> { // the orb collapses into this burst
                for (FxRenderer.Fx fx : effects)
                    if (fx instanceof MagusFx.Orb ob && ob.id == m.id) ob.gone = true;
                effects.add(new MagusFx.Nova(at, m.a, seed));
                shake = Math.max(shake, 3.0F * closeness(dist, 36));
                tint(Math.max(flash, 0.4F * closeness(dist, 14)));
                fovKick = Math.max(fovKick, 0.1F * closeness(dist, 16));
                dust(at.m_82492_(0, 1, 0), m.a * 0.7, 30);
            }
            case 79 -> effects.add(new MagusFx.Mark(at, m.a, m.time));
            case 80 -> {
                effects.add(new MagusFx.Slam(at, m.a, seed));
                shake = Math.max(shake, 4.5F * closeness(dist, 44));
                tint(Math.max(flash, 0.45F * closeness(dist, 16)));
                rush = Math.max(rush, 0.5F * closeness(dist, 12));
                dust(at, m.a * 1.1, 110);
            }
            default -> {}
        }
    }

    /**
     * Assigns rather than maxes, so callers pass the already-maxed value.
     */
    private void tint(float amount) {
        flash = amount;
        flashCold = true;
    }

    /** A hit you FEEL: shake and a cold flash (rush only on the big ones). */
    public void jolt(float shakeBy, float flashBy, boolean big) {
        // Public entry for other code to add a felt hit. It uses the same max rules as the message
        // handlers and always gives the cold tint.
        shake = Math.max(shake, shakeBy);
        tint(Math.max(flash, flashBy));
        if (big) {
            rush = 1.0F;
            fovKick = Math.max(fovKick, 0.2F);
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick at END, and only in-world with f_91074_ present, and not while
        // m_91104_() is true. Effects, embers and intensities therefore freeze rather than advance
        // in those states.
        if (event.phase != TickEvent.Phase.END || mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) return;
        tick++;
        FxRenderer.tickAll(effects);
        // Geometric decay per tick. The rates differ, so flash (0.86) dies faster than rush (0.9).
        shake *= 0.88F;
        flash *= 0.86F;
        rush *= 0.9F;
        fovKick *= 0.85F;

        // Every other tick each bolt sheds a mote at its head.
        for (FxRenderer.Fx fx : effects) {
            // The parity test sits inside the loop, so on odd ticks no bolt sheds a mote.
            if (fx instanceof WarlockFx.Bolt && tick % 2 == 0) {
                Vec3 p = ((WarlockFx.Bolt) fx).at(0);
                embers.add(new Ember(p.f_82479_, p.f_82480_, p.f_82481_,
                        rand.nextGaussian() * 0.03, rand.nextGaussian() * 0.03, rand.nextGaussian() * 0.03,
                        8 + rand.nextInt(8), 0.08F));
            }
        }

        // Refreshes the sounds, embers and debris for every warlock currently loaded in the world.
        for (Entity entity : LoadedEntities.of(mc.f_91073_))
            if (entity instanceof EntityAdamWarlock) follow((EntityAdamWarlock) entity);

        var it = sounds.entrySet().iterator();
        while (it.hasNext()) { // the loops fade out 5 ticks after the entity was last seen
            Sounds s = it.next().getValue();
            // A warlock not followed for more than five ticks has both loops faded out and its
            // entry removed, so a later sighting starts a new pair.
            if (tick - s.seen > 5) {
                s.wind.fadeOut();
                s.hum.fadeOut();
                it.remove();
            }
        }

        var ei = embers.iterator();
        while (ei.hasNext()) {
            Ember e = ei.next();
            e.x += e.vx; e.y += e.vy; e.z += e.vz;
            // Horizontal speed damps by 10 percent per tick, while vertical speed also gains
            // 0.004. Embers that start at rest therefore drift upward.
            e.vx *= 0.9; e.vy = e.vy * 0.9 + 0.004; e.vz *= 0.9;
            if (++e.age >= e.life) ei.remove();
        }
        // Embers are appended, so the front of the list holds the oldest. With 1600 embers the
        // first 100 are dropped to keep 1500.
        if (embers.size() > 1500) embers.subList(0, embers.size() - 1500).clear();
    }

    private void follow(EntityAdamWarlock w) {
        // First sighting of this id creates and starts both loops at volume 0; later calls only
        // retarget them.
        Sounds s = sounds.get(w.m_19879_());
        if (s == null) {
            s = new Sounds();
            s.wind = new EntityLoopSound(SoundEvents.f_11886_, SoundSource.HOSTILE, w, 0, 0.3F).pitch(1.1F);
            s.hum = new EntityLoopSound(SoundEvents.f_12286_, SoundSource.HOSTILE, w, 0, 0.1F).pitch(0.7F);
            SoundFx.play(s.wind);
            SoundFx.play(s.hum);
            sounds.put(w.m_19879_(), s);
        }
        // Marks him as seen this tick, which keeps the timeout check in onClientTick from fading
        // his loops.
        s.seen = tick;
        double speed = Math.sqrt(w.velX * w.velX + w.velY * w.velY + w.velZ * w.velZ);
        // Wind stays silent at or below speed 0.25 and grows with speed up to 2.5. For example,
        // speed 1.0 gives (1.0 − 0.25) × 1.4 = 1.05.
        s.wind.setTarget((float) Mth.m_14008_((speed - 0.25) * 1.4, 0, 2.5));
        // While cocooned the hum holds at 1.2; otherwise it follows power, bounded between 0 and
        // 1.2 and scaled by 0.9.
        s.hum.setTarget(w.getState() == EntityAdamWarlock.State.COCOON
                ? 1.2F : Mth.m_14036_(w.power, 0, 1.2F) * 0.9F);

        // Embers shed around him, scaled by power and speed.
        float power = w.power;
        // Ember rate per tick. For example, power 0.7 and speed 0.5 give 0.5 × 1.6 + 0.5 × 0.7 ×
        // 2.5 = 1.675.
        double rate = Math.max(0, power - 0.2F) * 1.6 + speed * power * 2.5;
        int count = (int) rate;
        // The fractional part becomes the chance of one extra ember, so 1.675 yields two embers
        // 67.5 percent of the time and one otherwise.
        if (rand.nextFloat() < (rate - count)) count++;
        boolean cocooned = w.getState() == EntityAdamWarlock.State.COCOON;
        // A cocooned warlock spawns none of these; the rising-essence ember below replaces them.
        for (int i = 0; i < count && !cocooned; i++) {
            double px = w.m_20185_() + (rand.nextDouble() - 0.5) * 0.8;
            double py = w.m_20186_() + rand.nextDouble() * 2.0;
            double pz = w.m_20189_() + (rand.nextDouble() - 0.5) * 0.8;
            embers.add(new Ember(px, py, pz,
                    -w.velX * 0.25 + rand.nextGaussian() * 0.04,
                    -w.velY * 0.25 + rand.nextGaussian() * 0.04 + 0.01,
                    -w.velZ * 0.25 + rand.nextGaussian() * 0.04,
                    10 + rand.nextInt(18), 0.045F + rand.nextFloat() * 0.06F));
        }
        // One slow upward ember every third tick, with a fixed life of 25 ticks.
        if (cocooned && tick % 3 == 0) { // his essence rises out of the cocoon
            embers.add(new Ember(w.m_20185_() + rand.nextGaussian() * 0.5,
                    w.m_20186_() + 0.2 + rand.nextDouble() * 2.2,
                    w.m_20189_() + rand.nextGaussian() * 0.5, 0, 0.02, 0, 25, 0.06F));
        }

        // When he moves fast, the solid blocks around him kick up debris.
        if (speed > 0.8) {
            // Samples the block at his mid-height and the two positions returned by m_7495_ and
            // m_7494_. Each solid one throws six block particles, so at most 18 per tick.
            BlockPos at = BlockPos.m_274561_(w.m_20185_(), w.m_20186_() + 0.5, w.m_20189_());
            for (BlockPos pos : new BlockPos[]{at, at.m_7495_(), at.m_7494_()}) {
                BlockState state = mc.f_91073_.m_8055_(pos);
                // Only non-air materials that report solid throw debris; its block state is passed
                // through its numeric id to the particle.
                if (LegacyMaterial.of(state) != LegacyMaterial.AIR && LegacyMaterial.of(state).isSolid()) {
                    int id = Block.m_49956_(state);
                    for (int i = 0; i < 6; i++) {
                        mc.f_91073_.m_7106_(
                                new BlockParticleOption(ParticleTypes.f_123794_, Block.m_49803_(id)),
                                w.m_20185_() + rand.nextGaussian() * 0.5, pos.m_123342_() + 1.0,
                                w.m_20189_() + rand.nextGaussian() * 0.5,
                                w.velX * 0.4 + rand.nextGaussian() * 0.3,
                                0.3 + rand.nextDouble() * 0.4,
                                w.velZ * 0.4 + rand.nextGaussian() * 0.3);
                    }
                }
            }
        }

        // You feel him PASSING.
        if (speed > 1.0) {
            // Within seven blocks the pass effect scales linearly. At d = 3.5, near = 0.5, so rush
            // rises to at least 0.5, fovKick to 0.06 and shake to 0.6.
            double d = w.m_20270_(mc.f_91074_);
            if (d < 7.0) {
                float near = (float) (1.0 - d / 7.0);
                rush = Math.max(rush, near);
                fovKick = Math.max(fovKick, 0.12F * near);
                shake = Math.max(shake, 1.2F * near);
                // The whoosh sound plays only within five blocks and only on every sixth tick, so
                // a close pass repeats it at most about three times a second.
                if (d < 5.0 && tick % 6 == 0) {
                    SoundFx.at(SoundEvents.f_12317_, SoundSource.HOSTILE,
                            w.m_20185_(), w.m_20186_() + 1.0, w.m_20189_(), 1.5F, 0.5F);
                }
            }
        }
    }

    private void burst(Vec3 at, int count, double force, Vec3 drift) {
        for (int i = 0; i < count; i++) {
            // Direction comes from three Gaussian samples passed through m_82541_. The length is
            // then set by force × a random factor between 0.3 and 1.3.
            Vec3 d = new Vec3(rand.nextGaussian(), rand.nextGaussian(), rand.nextGaussian())
                    .m_82541_().m_82490_(force * (0.3 + rand.nextDouble()));
            // Drift is added on top of the random spray, which lets callers bias a burst, such as
            // backwards from an attack.
            embers.add(new Ember(at.f_82479_, at.f_82480_, at.f_82481_,
                    d.f_82479_ + drift.f_82479_, d.f_82480_ + drift.f_82480_, d.f_82481_ + drift.f_82481_,
                    12 + rand.nextInt(16), 0.045F + rand.nextFloat() * 0.06F));
        }
    }

    /** Rubble around a point: real block particles from the ground, plus some flame kicked up. */
    private void dust(Vec3 at, double reach, int count) {
        for (int i = 0; i < count; i++) {
            // The radius is uniform in 0..reach rather than area-weighted, so rubble clusters
            // toward the centre.
            double a = rand.nextDouble() * Math.PI * 2;
            // A reach of 0 puts every particle on the centre column.
            double r = rand.nextDouble() * reach;
            double x = at.f_82479_ + Math.cos(a) * r;
            double z = at.f_82481_ + Math.sin(a) * r;
            BlockPos ground = BlockPos.m_274561_(x, at.f_82480_ - 0.5, z);
            BlockState state = mc.f_91073_.m_8055_(ground);
            if (state.m_60795_()) state = mc.f_91073_.m_8055_(ground.m_7495_()); // fall back to the block below
            // Outward speed between 0.15 and 0.5, along the same angle as the spawn offset, so
            // debris flies away from the centre.
            double out = 0.15 + rand.nextDouble() * 0.35;
            if (LegacyMaterial.of(state) != LegacyMaterial.AIR) {
                mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                        x, at.f_82480_ + 0.2, z,
                        Math.cos(a) * out, 0.3 + rand.nextDouble() * 0.5, Math.sin(a) * out);
            }
            // Every third iteration (i = 0, 3, 6, …) also adds a second particle type, so count 30
            // adds 10 of them.
            if (i % 3 == 0) {
                mc.f_91073_.m_7106_(ParticleTypes.f_123759_, x, at.f_82480_ + 0.3, z,
                        Math.cos(a) * out * 0.5, 0.05, Math.sin(a) * out * 0.5);
            }
        }
    }

    @SubscribeEvent
    public void onRenderWorldLast(RenderLevelStageEvent event) {
        // Only the AFTER_WEATHER stage draws; the stage check comes before beginWorldLast, so
        // skipped stages never open a begin/end pair.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        LegacyGL.beginWorldLast(event);
        // The finally keeps LegacyGL.end paired with beginWorldLast, including the early returns
        // below.
        try {
        Entity view = mc.m_91288_();
        if (mc.f_91073_ == null || view == null) return;
        if (effects.isEmpty() && embers.isEmpty()) return;
        float pt = event.getPartialTick();
        // The camera point is interpolated by pt between the stored f_19790_/f_19791_/f_19792_
        // values and the current position. This matches the render frame rather than the last
        // tick.
        Vec3 camera = new Vec3(view.f_19790_ + (view.m_20185_() - view.f_19790_) * pt,
                view.f_19791_ + (view.m_20186_() - view.f_19791_) * pt,
                view.f_19792_ + (view.m_20189_() - view.f_19792_) * pt);

        // The GL state is captured before the lightmap and blend changes and restored after both
        // passes.
        GlSnapshot before = GlSnapshot.take();
        LegacyGL.setLightmapTextureCoords(33986, 240, 240); // GL_TEXTURE2: full-bright lightmap
        FxRenderer.renderAll(effects, camera, pt);
        renderEmbers(camera, pt);
        before.restore();
        } finally {
            LegacyGL.end();
        }
    }

    /**
     * Each ember is drawn as a camera-facing four-pointed star of four triangles. Each triangle
     * runs from a centre vertex at full alpha to two corners at zero alpha, in one batch with
     * additive blending and no depth writes.
     */
    private void renderEmbers(Vec3 camera, float pt) {
        if (embers.isEmpty()) return;
        // Billboard axes from the game's own camera.
        float rx = LegacyRenderInfo.getRotationX(), rz = LegacyRenderInfo.getRotationZ();
        float ryz = LegacyRenderInfo.getRotationYZ(), rxy = LegacyRenderInfo.getRotationXY();
        float rxz = LegacyRenderInfo.getRotationXZ();
        // Texturing, lighting, fog and culling are turned off so plain vertex colours show from
        // both sides. Additive blending with depth writes off lets overlapping embers brighten
        // each other without hiding each other.
        LegacyGL.pushMatrix();
        LegacyGL.disableTexture2D();
        LegacyGL.disableLighting();
        LegacyGL.disableFog();
        LegacyGL.disableCull();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.depthMask(false);
        LegacyGL.shadeModel(7425); // GL_SMOOTH

        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        // Twelve vertices per visible ember (four triangles × three).
        buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);
        for (Ember e : embers) {
            // Age is advanced by the partial tick, so an ember can reach its end between ticks and
            // be skipped before removal.
            float life = (e.age + pt) / e.life;
            if (life >= 1) continue;
            // white-hot -> orange -> ember dark: heat cooling as it rises
            float r = 1;
            // Green falls from 0.95 at birth to 0.77 at life 0.3, then to a floor of 0.2. Blue
            // drops fast from 0.75 until life 0.2, then follows 0.12 × (1 − life).
            float g = life < 0.3F ? 0.95F - life * 0.6F : Math.max(0.2F, 0.77F - (life - 0.3F) * 0.9F);
            float b = Math.max(0, life < 0.2F ? 0.75F - life * 3.0F : 0.12F * (1 - life));
            // Alpha fades in over the first tenth of life and then out linearly. At life 0.05, for
            // example, (1 − 0.05) × 0.5 = 0.475.
            float a = (1 - life) * (life < 0.1F ? life / 0.1F : 1);
            // Stars shrink to half size by the end of life.
            float s = e.size * (1 - life * 0.5F);
            // Position is extrapolated by velocity × pt, the same step the next tick applies, and
            // made camera-relative.
            double x = e.x + e.vx * pt - camera.f_82479_;
            double y = e.y + e.vy * pt - camera.f_82480_;
            double z = e.z + e.vz * pt - camera.f_82481_;
            // Embers within one block of the camera are hidden, and full alpha is reached at four
            // blocks. At 2.5 blocks, alpha is halved ((2.5 − 1) / 3).
            a *= (float) Mth.m_14008_((Math.sqrt(x * x + y * y + z * z) - 1.0) / 3.0, 0, 1);
            if (a < 0.01F) continue;
            // a four-sided star, fading to the edge
            double[][] corners = {
                    {x - rx * s - ryz * s, y - rxz * s, z - rz * s - rxy * s},
                    {x - rx * s + ryz * s, y + rxz * s, z - rz * s + rxy * s},
                    {x + rx * s + ryz * s, y + rxz * s, z + rz * s + rxy * s},
                    {x + rx * s - ryz * s, y - rxz * s, z + rz * s - rxy * s}
            };
            // Consecutive corner pairs wrap with (i + 1) % 4, so the fourth triangle closes the
            // star.
            for (int i = 0; i < 4; i++) {
                double[] c0 = corners[i], c1 = corners[(i + 1) % 4];
                buffer.pos(x, y, z).color(r, g, b, a).endVertex();
                buffer.pos(c0[0], c0[1], c0[2]).color(r, g, b, 0).endVertex();
                buffer.pos(c1[0], c1[1], c1[2]).color(r, g, b, 0).endVertex();
            }
        }
        tessellator.draw();
        LegacyGL.popMatrix();
    }

    @SubscribeEvent
    public void onOverlay(RenderGuiEvent.Pre event) {
        LegacyGL.beginGui(event.getGuiGraphics()); // before the null-check so the end() in finally stays balanced
        try {
        if (mc.f_91073_ == null) return;
        // With reduceFlashing on, the shown flash is capped at 0.15 while the stored value decays
        // as usual.
        float shownFlash = EternityConfig.client.reduceFlashing ? Math.min(flash, 0.15F) : flash;
        // Nothing is drawn once both overlays are too faint; the finally still closes beginGui.
        if (shownFlash < 0.01F && rush < 0.02F) return;
        Window screen = event.getWindow();
        int w = screen.m_85445_(), h = screen.m_85446_();
        GlSnapshot before = GlSnapshot.take();
        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.disableAlpha();
        LegacyGL.shadeModel(7425); // GL_SMOOTH
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        if (shownFlash > 0.01F) {
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            // A full-screen tint: cold after Magus hits, warm otherwise.
            float r = flashCold ? 0.9F : 1, g = flashCold ? 0.82F : 0.85F, b = flashCold ? 1.0F : 0.5F;
            // A single quad spans the full GUI width and height, with flash as its alpha and
            // ordinary alpha blending.
            buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
            buffer.pos(0, h, 0).color(r, g, b, shownFlash).endVertex();
            buffer.pos(w, h, 0).color(r, g, b, shownFlash).endVertex();
            buffer.pos(w, 0, 0).color(r, g, b, shownFlash).endVertex();
            buffer.pos(0, 0, 0).color(r, g, b, shownFlash).endVertex();
            tessellator.draw();
        }
        if (rush > 0.02F) {
            // The slipstream: streaks running from mid-screen out past the edges.
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            // Seeded from the tick, so every frame within one tick draws the same streaks, and the
            // pattern changes only when the tick advances.
            Random lines = new Random(tick * 7919L);
            double cx = w / 2.0, cy = h / 2.0, reach = Math.sqrt(cx * cx + cy * cy);
            buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);
            for (int i = 0; i < 46; i++) {
                double a = lines.nextDouble() * Math.PI * 2;
                // Streaks start between 45 and 75 percent of the half-diagonal and end at 105
                // percent, past the screen corners.
                double r0 = reach * (0.45 + lines.nextDouble() * 0.3);
                double r1 = reach * 1.05;
                // Half-width in radians, 0.004 to 0.012, so each streak is a thin wedge.
                double spread = 0.004 + lines.nextDouble() * 0.008;
                float alpha = rush * (0.25F + lines.nextFloat() * 0.35F);
                // The inner vertex has zero alpha and the outer two carry the streak alpha, so
                // each streak fades in toward the edge.
                buffer.pos(cx + Math.cos(a) * r0, cy + Math.sin(a) * r0, 0).color(1, 0.95F, 0.8F, 0).endVertex();
                buffer.pos(cx + Math.cos(a + spread) * r1, cy + Math.sin(a + spread) * r1, 0).color(1, 0.9F, 0.7F, alpha).endVertex();
                buffer.pos(cx + Math.cos(a - spread) * r1, cy + Math.sin(a - spread) * r1, 0).color(1, 0.9F, 0.7F, alpha).endVertex();
            }
            tessellator.draw();
        }
        before.restore();
        } finally {
            LegacyGL.end();
        }
    }

    @SubscribeEvent
    public void onCamera(ViewportEvent.ComputeCameraAngles event) {
        // Skipped when the config disables shake or shake has decayed below 0.001.
        if (!EternityConfig.client.screenShake || shake < 0.001F) return;
        float t = tick + (float) event.getPartialTick();
        // Two sines at unrelated rates make a non-repeating wobble. The yaw offset stays within
        // 0.75 × shake degrees, e.g. 3 degrees at shake 4.
        event.setYaw(event.getYaw() + (Mth.m_14031_(t * 3.7F) + 0.5F * Mth.m_14031_(t * 8.3F)) * shake * 0.5F);
        event.setPitch(event.getPitch() + (Mth.m_14031_(t * 3.1F) + 0.5F * Mth.m_14031_(t * 6.9F)) * shake * 0.5F);
        // Roll uses one sine with a larger factor, up to 0.8 × shake degrees.
        event.setRoll(event.getRoll() + Mth.m_14031_(t * 2.3F) * shake * 0.8F);
    }

    @SubscribeEvent
    public void onFov(ComputeFovModifierEvent event) {
        // Multiplies rather than adds, so fovKick 0.25 widens the current modifier by 25 percent.
        if (fovKick > 0.005F) event.setNewFovModifier(event.getNewFovModifier() * (1 + fovKick));
    }

    @SubscribeEvent
    public void onDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // The reset is queued through mc.execute so it runs on the client thread that also ticks
        // and draws these lists.
        mc.execute(() -> {
            effects.clear();
            embers.clear();
            sounds.clear();
            fovKick = 0;
            rush = 0;
            flash = 0;
            shake = 0;
        });
    }

    /**
     * Linear falloff from 1 at the source to 0 at range, bounded to 0 and 1. For example, 12
     * blocks away with range 30 gives 0.6.
     */
    private static float closeness(double dist, double range) {
        return (float) Mth.m_14008_(1 - dist / range, 0, 1);
    }
}
