/*
 * Turns effect packets into client-side visuals, sound and screen jolts, then ticks and draws them
 * each frame. effect() decodes a packet by its type number and appends objects to the shared
 * effects list, fires particles and asks WarlockClient for jolts. For beam packets it also keeps a
 * looping hum per owner. onClientTick advances the effects, ends stale hums and sheds particles
 * from nearby synths. onRenderWorldLast draws a per-frame copy of the list plus synth auras, and
 * onLogout empties both collections.
 */
package com.veldeno.eternity.client;

import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.render.FxRenderer;
import com.veldeno.eternity.client.render.GlSnapshot;
import com.veldeno.eternity.client.render.SynthFx;
import com.veldeno.eternity.client.sound.EntityLoopSound;
import com.veldeno.eternity.entity.EntitySynthezoid;
import com.veldeno.eternity.entity.SynthPlayer;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.world.LoadedEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

/**
 * Client side of the synth's effects: turns {@link MsgTribunalFx} packets into rendered effects,
 * particles, sounds and screen jolts, and draws them in the world render stage.
 */
@OnlyIn(Dist.CLIENT)
public final class SynthClient {

    /**
     * Single shared instance; the constructor is private, so every packet and event handler works
     * on this one object's lists and maps.
     */
    public static final SynthClient INSTANCE = new SynthClient();

    private final Minecraft mc = Minecraft.m_91087_();
    /**
     * Live effects, shared by all handlers: effect() and splash() add to it, onClientTick advances
     * it through FxRenderer.tickAll, rendering copies it each frame, and logout clears it.
     */
    private final List<FxRenderer.Fx> effects = new ArrayList<>();
    private final Random rand = new Random();
    /**
     * Looping beam hums keyed by the owner number of the beam packet, so each owner has at most
     * one entry at a time.
     */
    private final Map<Integer, Hum> hums = new HashMap<>();
    private static final float BEAM_RANGE = 40.0F;

    private SynthClient() {
    }

    /** Network entry point for effect packets. */
    public void effect(MsgTribunalFx m) {
        // Nothing is spawned while there is no level or local player, because every branch below
        // reads them.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        Vec3 at = new Vec3(m.x, m.y, m.z);
        Vec3 to = new Vec3(m.a, m.b, m.c);
        double dist = mc.f_91074_.m_20182_().m_82554_(at);
        // One fresh random seed per packet, handed to the effects that take one.
        long seed = rand.nextLong();
        switch (m.type) {
            case 96 -> effects.add(new SynthFx.Charge(at, m.a, (int) m.b, m.id, m.time, seed));
            case 97 -> {
                // Earlier beams of the same owner are flagged as replaced before the new segment
                // is added, so only the newest one is current.
                for (FxRenderer.Fx fx : effects)
                    if (fx instanceof SynthFx.Beam b && b.owner == m.id) b.replaced = true;
                // low 12 bits: beam tick, bit 12: unstable stance
                int tick = m.time & 0xFFF;
                // Example: time 0x1005 gives tick 5 and sets the unstable flag; time 0x0001 gives
                // tick 1, stable, and triggers the start jolt below.
                boolean unstable = (m.time & 0x1000) != 0;
                hum(m.id, unstable);
                effects.add(new SynthFx.Beam(at, to, m.id, tick, 3, unstable));
                splash(at, to, m.id, tick, unstable);
                if (tick == 1) // one jolt at beam start
                    WarlockClient.INSTANCE.jolt(1.4F * closeness(dist, 20), 0.0F, false);
            }
            case 98 -> {
                // The low four bits pick the kind and the rest pick the palette. Example: time
                // 0x23 gives kind 3, weight 1.3 (any kind above 1 weighs 1.3) and palette 2.
                int kind = m.time & 0xF;
                float weight = kind == 0 ? 0.6F : kind == 1 ? 1.0F : 1.3F;
                // When the packet's id is the local player's number, the player only gets a strong
                // jolt, with a second value and a flag set for kinds above 0; the impact visual,
                // distance jolt and sparks are skipped.
                if (m.id == mc.f_91074_.m_19879_()) {
                    WarlockClient.INSTANCE.jolt(3.5F * weight, 0.35F * weight, kind > 0);
                } else {
                    effects.add(new SynthFx.Impact(at, to, kind, SynthFx.palette(m.time >> 4), seed));
                    WarlockClient.INSTANCE.jolt(1.8F * weight * closeness(dist, 24), 0.0F, false);
                    sparks(at, kind == 0 ? 8 : 20, m.time >> 4);
                }
            }
            case 99 -> effects.add(new SynthFx.Phase(at, to, SynthFx.paletteOf(m.id), m.time, seed));
            case 100 -> effects.add(new SynthFx.Solid(at, SynthFx.paletteOf(m.id), m.time));
            case 101 -> effects.add(new SynthFx.Mark(at, m.a, SynthFx.paletteOf(m.id), m.time));
            // The slam pairs its visual with a jolt whose two parts fade over different ranges (40
            // and 12) and with 60 ground-dust bursts spread over the same reach.
            case 102 -> {
                effects.add(new SynthFx.Slam(at, m.a, SynthFx.paletteOf(m.id), m.time, seed));
                WarlockClient.INSTANCE.jolt(4.0F * closeness(dist, 40), 0.3F * closeness(dist, 12), false);
                dust(at, m.a, 60);
            }
            // Bolt and burst packets pack two fields into id: the high bits are the bolt number
            // and the low four bits the palette. Example: 0x35 gives bolt 3 and palette 5.
            case 103 -> effects.add(new SynthFx.Bolt(at, to, m.id >> 4,
                    SynthFx.palette(m.id & 0xF), m.time));
            case 104 -> {
                // Bolts with the matching number are flagged as burst, so the burst packet
                // finishes the bolt it belongs to.
                for (FxRenderer.Fx fx : effects)
                    if (fx instanceof SynthFx.Bolt b && b.id == m.id >> 4) b.burst = true;
                effects.add(new SynthFx.Burst(at, m.a, SynthFx.palette(m.id & 0xF), m.time, seed));
                WarlockClient.INSTANCE.jolt(1.2F * closeness(dist, 14), 0.0F, false);
                sparks(at, 14, m.id & 0xF);
            }
            case 105 -> {
                effects.add(new SynthFx.Boom(at, to, SynthFx.paletteOf(m.id), m.time, seed));
                WarlockClient.INSTANCE.jolt(1.2F * closeness(dist, 24), 0.0F, false);
            }
            case 106 -> effects.add(new SynthFx.Density(at, m.a, SynthFx.paletteOf(m.id), m.time));
            case 107 -> effects.add(new SynthFx.Project(at, m.id, m.a > 0.5, m.time));
            case 108 -> {
                effects.add(new SynthFx.Grip(m.id, (int) m.a, (int) m.b, m.time, seed));
                // The jolt fires only when the truncated a value equals the local player's number
                // and id does not, so a packet whose id is the local player's number never jolts.
                if ((int) m.a == mc.f_91074_.m_19879_() && m.id != mc.f_91074_.m_19879_())
                    WarlockClient.INSTANCE.jolt(2.5F, 0.2F, false);
            }
            case 109 -> {
                effects.add(new SynthFx.Nova(at, m.a, SynthFx.paletteOf(m.id), m.time, seed));
                WarlockClient.INSTANCE.jolt(6.0F * closeness(dist, 48), 0.5F * closeness(dist, 14), true);
                // Spark colour comes from the entity with the packet's id when it is a synth,
                // falling back to palette 0 otherwise; ground dust starts 2 blocks below the
                // centre.
                sparks(at, 30, mc.f_91073_.m_6815_(m.id) instanceof EntitySynthezoid s ? s.palette() : 0);
                dust(at.m_82520_(0, -2, 0), m.a, 40);
            }
            case 110 -> effects.add(new SynthFx.Portal(at, to, SynthFx.paletteOf(m.id), m.time, seed));
            default -> {
            }
        }
    }

    /** A beam's looping hum, kept alive by each beam packet. */
    private static final class Hum {
        /**
         * The loop instance; its state is polled to detect a loop that stopped on its own.
         */
        final EntityLoopSound loop;
        /**
         * Level time of the last beam packet for this owner; tickHums compares it with the current
         * time.
         */
        long last;
        /**
         * Sounds for the local player's own beam are played unpositioned; see once().
         */
        final boolean own;
        final float pitch;
        final SoundSource category;
        final boolean mind; // whether the beam carries the Mind stone - picks the end sound

        Hum(EntityLoopSound loop, long last, boolean own, float pitch, SoundSource category, boolean mind) {
            this.loop = loop;
            this.last = last;
            this.own = own;
            this.pitch = pitch;
            this.category = category;
            this.mind = mind;
        }
    }

    /** Refreshes a running beam hum, or starts a new loop with its start sound. */
    private void hum(int owner, boolean unstable) {
        // Level time stamps the hum so tickHums can tell when packets stop arriving.
        long now = mc.f_91073_.m_46467_();
        Hum hum = hums.get(owner);
        // A running hum is only refreshed. A stopped one falls through and is replaced, because
        // put below overwrites the map entry.
        if (hum != null && !hum.loop.m_7801_()) {
            hum.last = now;
            return;
        }
        var source = mc.f_91073_.m_6815_(owner);
        // Without a resolvable entity there is nothing to bind the loop to, so no hum starts and
        // the next packet tries again.
        if (source == null) return;
        boolean own = source == mc.f_91074_;
        // the unstable stance detunes the hum
        float pitch = unstable ? 0.80F : 1.0F;
        // Players' beams play in the PLAYERS category and any other entity's in HOSTILE; the
        // choice is stored so the end sound uses the same category.
        SoundSource category = source instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        // the stone is read from the source: a player's stone or a synth's carried stone
        net.minecraft.world.entity.player.Player sp = source instanceof net.minecraft.world.entity.player.Player pl ? pl : null;
        EnumInfinityStone stone = sp != null ? SynthPlayer.stone(sp)
                : source instanceof EntitySynthezoid sz ? sz.stone() : null;
        boolean beamMind = stone == EnumInfinityStone.MIND;
        var loop = new EntityLoopSound(
                (beamMind ? EternitySounds.SYNTH_BEAM_MIND_LOOP : EternitySounds.SYNTH_BEAM_LOOP).get(), category,
                source, own ? 1.0F : 2.5F, 0.3F).pitch(pitch);
        if (own) loop.own();
        mc.m_91106_().m_120367_(loop);
        // The start sound and the loop share category and pitch, and the Mind stone switches both
        // to their Mind variants.
        once((beamMind ? EternitySounds.SYNTH_BEAM_MIND_START : EternitySounds.SYNTH_BEAM_START).get(), category, source, own, pitch);
        hums.put(owner, new Hum(loop, now, own, pitch, category, beamMind));
    }

    /** Ends hums that got no beam packet for more than two ticks or whose loop stopped: fade out and play the end sound. */
    private void tickHums() {
        long now = mc.f_91073_.m_46467_();
        var it = hums.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Hum> entry = it.next();
            Hum hum = entry.getValue();
            // Example: a hum last refreshed at time 100 survives through 102 and ends at 103, once
            // now minus last exceeds 2.
            if (now - hum.last > 2 || hum.loop.m_7801_()) {
                hum.loop.fadeOut();
                var source = mc.f_91073_.m_6815_(entry.getKey());
                if (source != null)
                    once((hum.mind ? EternitySounds.SYNTH_BEAM_MIND_END : EternitySounds.SYNTH_BEAM_END).get(), hum.category, source, hum.own, hum.pitch);
                // Removal goes through the iterator, since removing from the map directly while
                // iterating would fail.
                it.remove();
            }
        }
    }

    private void once(SoundEvent sound, SoundSource category, Entity source, boolean own, float pitch) {
        // Own sounds are played at full volume with no attenuation and the relative flag set, so
        // they do not depend on position; everyone else's are bound to their entity at volume 2.5.
        if (own) mc.m_91106_().m_120367_(new SimpleSoundInstance(sound.m_11660_(), category, 1.0F, pitch, RandomSource.m_216327_(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
        else mc.m_91106_().m_120367_(
                new EntityBoundSoundInstance(sound, category, 2.5F, pitch, source, rand.nextLong()));
    }

    /** Full jolt right at the epicenter, zero at {@code range}. */
    private static float closeness(double dist, double range) {
        // Example: dist 10 with range 20 gives 0.5, and dist 0 gives 1; the call with 0.0 and 1.0
        // holds the result to that interval, so anything at or past range gives 0.
        return (float) Mth.m_14008_(1.0 - dist / range, 0.0, 1.0);
    }

    /**
     * Where the beam ends: sparks, a splash effect, and on a block face block scatter, smoke,
     * embers and a hiss; in the air smoke and a sound, and a jolt for a player caught at the end.
     */
    private void splash(Vec3 from, Vec3 end, int owner, int tick, boolean unstable) {
        Vec3 dir = end.m_82546_(from);
        // A zero-length beam has no direction to normalise, so nothing is spawned for it.
        if (dir.m_82556_() < 1.0E-6) return;
        dir = dir.m_82541_();
        // trace around the beam end to find the struck block face, if any
        BlockHitResult wall = mc.f_91073_.m_45547_(new ClipContext(
                end.m_82546_(dir.m_82490_(0.3)), end.m_82549_(dir.m_82490_(0.6)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
        boolean block = wall.m_6662_() == HitResult.Type.BLOCK;
        // On a block the face direction is the normal; in the air the reversed beam direction
        // stands in, so spray flies back toward the source.
        Vec3 normal = block ? Vec3.m_82528_(wall.m_82434_().m_122436_()) : dir.m_82490_(-1);
        Vec3 at = block ? wall.m_82450_() : end;
        float[][] col = SynthFx.paletteOf(owner);
        var light = new DustParticleOptions(new Vector3f(col[1][0], col[1][1], col[1][2]), 1.0F);
        // Particles start 0.08 out along the normal so they are not spawned inside the struck
        // block.
        Vec3 off = at.m_82549_(normal.m_82490_(0.08));
        int sparks = unstable ? 5 : 3;
        for (int i = 0; i < sparks; i++) {
            Vec3 v = normal.m_82490_(0.10 + rand.nextDouble() * 0.25)
                    .m_82520_(rand.nextGaussian() * 0.12, rand.nextGaussian() * 0.1 + 0.06, rand.nextGaussian() * 0.12);
            // The first spark of each burst uses a different particle type; the rest use
            // palette-coloured dust.
            mc.f_91073_.m_7106_(i == 0 ? ParticleTypes.f_175830_ : light, off.f_82479_, off.f_82480_, off.f_82481_, v.f_82479_, v.f_82480_, v.f_82481_);
        }
        // Packets arrive every beam tick, so the work below is thinned by tick number. Example:
        // tick 12 adds a splash, debris, smoke of the multiple-of-6 kind and an ember, but no
        // hiss.
        if (tick % 4 == 0)
            effects.add(new SynthFx.Splash(at, normal, col, unstable, !block, rand.nextLong()));
        if (block) {
            var state = mc.f_91073_.m_8055_(wall.m_82425_());
            // Block debris comes every second tick and only when the struck state passes the
            // check, with three pieces for the unstable stance and two otherwise.
            if (!state.m_60795_() && tick % 2 == 0)
                for (int i = 0; i < (unstable ? 3 : 2); i++) {
                    Vec3 v = normal.m_82490_(0.12 + rand.nextDouble() * 0.2)
                            .m_82520_(rand.nextGaussian() * 0.1, 0.12 + rand.nextDouble() * 0.15, rand.nextGaussian() * 0.1);
                    mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, state), off.f_82479_, off.f_82480_, off.f_82481_, v.f_82479_, v.f_82480_, v.f_82481_);
                }
            if (tick % 3 == 0) // smoke off the struck surface
                mc.f_91073_.m_7106_(tick % 6 == 0 ? ParticleTypes.f_123755_ : ParticleTypes.f_123762_, off.f_82479_, off.f_82480_, off.f_82481_, normal.f_82479_ * 0.03, normal.f_82480_ * 0.03 + 0.04, normal.f_82481_ * 0.03);
            if (tick % 2 == 0)
                effects.add(new SynthFx.Ember(at, normal, col, 60 + rand.nextInt(40), rand.nextLong()));
            if (tick % 5 == 0)
                mc.f_91073_.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11937_, SoundSource.HOSTILE, 0.3F, 1.5F + rand.nextFloat() * 0.5F, false);
        } else {
            if (tick % 3 == 0)
                mc.f_91073_.m_7106_(ParticleTypes.f_123762_, off.f_82479_, off.f_82480_, off.f_82481_, normal.f_82479_ * 0.04, 0.05, normal.f_82481_ * 0.04);
            if (tick % 5 == 0) {
                mc.f_91073_.m_7106_(ParticleTypes.f_123756_, off.f_82479_, off.f_82480_, off.f_82481_, 0, 0, 0);
                mc.f_91073_.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11909_, SoundSource.HOSTILE, 0.35F, 1.3F + rand.nextFloat() * 0.4F, false);
            }
            // jolt the local player caught at the end of someone else's beam
            if (owner != mc.f_91074_.m_19879_() && mc.f_91074_.m_20191_().m_82400_(0.6).m_82390_(end))
                WarlockClient.INSTANCE.jolt(unstable ? 1.4F : 0.9F, tick % 4 == 0 ? 0.12F : 0.0F, false);
        }
    }

    private void sparks(Vec3 at, int count, int palette) {
        float[] c = SynthFx.palette(palette)[1];
        var dust = new DustParticleOptions(new Vector3f(c[0], c[1], c[2]), 0.8F);
        // Every third particle uses the alternate type. Example: a count of 8 gives three of them,
        // at i = 0, 3 and 6.
        for (int i = 0; i < count; i++)
            mc.f_91073_.m_7106_(i % 3 == 0 ? ParticleTypes.f_175830_ : dust, at.f_82479_, at.f_82480_, at.f_82481_, rand.nextGaussian() * 0.25, rand.nextGaussian() * 0.25 + 0.05, rand.nextGaussian() * 0.25);
    }

    private void dust(Vec3 at, double reach, int count) {
        for (int i = 0; i < count; i++) {
            double a = rand.nextDouble() * Math.PI * 2;
            // Radius is uniform in 0..reach, so bursts bunch toward the centre rather than
            // spreading evenly over the disc.
            double r = rand.nextDouble() * reach;
            double x = at.f_82479_ + Math.cos(a) * r, z = at.f_82481_ + Math.sin(a) * r;
            var ground = BlockPos.m_274561_(x, at.f_82480_ - 0.5, z);
            var state = mc.f_91073_.m_8055_(ground);
            // When the first sampled state fails the check, the block one lower is tried, so dust
            // still finds the ground across small drops.
            if (state.m_60795_()) state = mc.f_91073_.m_8055_(ground.m_7495_());
            double out = 0.15 + rand.nextDouble() * 0.35;
            if (!state.m_60795_())
                mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                        x, at.f_82480_ + 0.2, z, Math.cos(a) * out, 0.3 + rand.nextDouble() * 0.5, Math.sin(a) * out);
            // Every third point also gets a slower particle at half the outward speed.
            if (i % 3 == 0)
                mc.f_91073_.m_7106_(ParticleTypes.f_123759_, x, at.f_82480_ + 0.3, z, Math.cos(a) * out * 0.5, 0.05, Math.sin(a) * out * 0.5);
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        // Also skipped when the check on mc reports the game paused, so effects and hums do not
        // advance then.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) return;
        // Order matters: effects advance first, then hums are checked, then synths shed; only this
        // last step adds particles.
        FxRenderer.tickAll(effects);
        tickHums();
        // only synths within 64 blocks shed particles
        for (Entity entity : LoadedEntities.of(mc.f_91073_))
            if (entity instanceof EntitySynthezoid s && s.m_20280_(mc.f_91074_) < 64.0 * 64.0) shed(s);
    }

    /**
     * Particles off a synth: stone dust from the brow while it carries a stone and isn't
     * projecting, more with power; extra particles while phasing or dense.
     */
    private void shed(EntitySynthezoid s) {
        float[][] col = SynthFx.palette(s.palette());
        // The chance grows with power. Example: power 0.5 gives 0.35 per tick and a dust size of
        // 0.7.
        if (s.stone() != null && !s.isProjecting() && rand.nextFloat() < 0.15F + s.power * 0.4F) {
            // The stored browDrawn position is preferred, and brow() is used when it is not yet
            // set.
            Vec3 b = s.browDrawn != null ? s.browDrawn : s.brow();
            var dust = new DustParticleOptions(new Vector3f(col[1][0], col[1][1], col[1][2]), 0.5F + s.power * 0.4F);
            // Dust drifts against the synth's velocity, at a fifth of its speed, so it trails
            // behind.
            mc.f_91073_.m_7106_(dust, b.f_82479_ + rand.nextGaussian() * 0.08, b.f_82480_ + rand.nextGaussian() * 0.08, b.f_82481_ + rand.nextGaussian() * 0.08, -s.velX * 0.2, 0.01, -s.velZ * 0.2);
        }
        // Phasing and dense particles each have a one-in-two chance per tick, independently.
        if (s.isPhasing() && rand.nextInt(2) == 0)
            mc.f_91073_.m_7106_(ParticleTypes.f_123810_, s.m_20208_(0.7), s.m_20187_(), s.m_20262_(0.7), -s.velX * 0.1, 0.005, -s.velZ * 0.1);
        if (s.isDense() && rand.nextInt(2) == 0)
            mc.f_91073_.m_7106_(ParticleTypes.f_123762_, s.m_20208_(0.5), s.m_20186_() + rand.nextDouble() * 1.8, s.m_20262_(0.5), 0, -0.06, 0);
    }

    @SubscribeEvent
    public void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        effects.clear();
        // Loops are faded before the map is cleared, so no hum outlives the session and the map
        // starts empty next time.
        hums.values().forEach(h -> h.loop.fadeOut());
        hums.clear();
    }

    @SubscribeEvent
    public void onRenderWorldLast(RenderLevelStageEvent event) {
        // Drawing happens only in the AFTER_WEATHER stage of the level render.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        // begin/try/end: the legacy GL frame is closed even if drawing throws
        LegacyGL.beginWorldLast(event);
        // The early returns below still run the finally block, so each begin is matched by an end.
        try {
            Entity view = mc.m_91288_();
            if (mc.f_91073_ == null || view == null) return;
            float pt = event.getPartialTick();
            // this frame's effects plus an aura for each visible synth within 96 blocks
            List<FxRenderer.Fx> frame = new ArrayList<>(effects);
            for (Entity entity : LoadedEntities.of(mc.f_91073_))
                if (entity instanceof EntitySynthezoid s && s.m_20280_(view) < 96.0 * 96.0 && !s.m_20145_())
                    frame.add(new SynthFx.Aura(s));
            // With nothing to draw, no GL state is saved or changed.
            if (frame.isEmpty()) return;
            // snapshot the GL state so the effects leave it as they found it
            GlSnapshot before = GlSnapshot.take();
            // full-bright lightmap coordinates for the effects
            LegacyGL.setLightmapTextureCoords(33986, 240, 240);
            // The camera position is built from each axis pair of the view entity blended by the
            // partial tick, matching where the frame is drawn between ticks.
            FxRenderer.renderAll(frame, new Vec3(Mth.m_14139_(pt, view.f_19790_, view.m_20185_()),
                    Mth.m_14139_(pt, view.f_19791_, view.m_20186_()),
                    Mth.m_14139_(pt, view.f_19792_, view.m_20189_())), pt);
            // The saved state is put back before the legacy frame is closed in the finally block.
            before.restore();
        } finally {
            LegacyGL.end();
        }
    }
}
