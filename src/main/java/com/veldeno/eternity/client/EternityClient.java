/*
 * Turns server messages into client-side presence, finale and doom effects, and drives them each
 * tick as sound, screen overlay, fog, camera motion, post shaders and world-space rendering.
 * handle() receives each message and updates shared fields: presence position and flags, rift and
 * fracture maps, effect levels and a timeline of delayed tasks. onClientTick advances the tick
 * counter, runs due timeline tasks, then smooths intensity, steps any finale or doom stage, decays
 * levels, sets ambient loop volumes and ticks rifts, fractures and effects. The render, fog,
 * camera, FOV and sound-event handlers only read that state; clearWorld and resetAll wipe it on
 * world unload and logout.
 */
package com.veldeno.eternity.client;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.render.Cosmic;
import com.veldeno.eternity.client.render.FractureRenderer;
import com.veldeno.eternity.client.render.FxRenderer;
import com.veldeno.eternity.client.render.GlSnapshot;
import com.veldeno.eternity.client.render.RenderEternity;
import com.veldeno.eternity.client.render.RiftRenderer;
import com.veldeno.eternity.client.render.ScreenFx;
import com.veldeno.eternity.client.sound.LoopSound;
import com.veldeno.eternity.client.sound.SoundFx;
import com.veldeno.eternity.compat.InfinityStones;
import com.veldeno.eternity.entity.EntityAstralRegulator;
import com.veldeno.eternity.entity.EntityEternity;
import com.veldeno.eternity.network.IMessage;
import com.veldeno.eternity.network.MsgCue;
import com.veldeno.eternity.network.MsgFinale;
import com.veldeno.eternity.network.MsgOmen;
import com.veldeno.eternity.network.MsgOpenRiftGate;
import com.veldeno.eternity.network.MsgPresence;
import com.veldeno.eternity.network.MsgRelicTarget;
import com.veldeno.eternity.network.MsgRift;
import com.veldeno.eternity.world.LoadedEntities;
import com.veldeno.eternity.world.gen.LegacyMaterial;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public final class EternityClient {

    /**
     * A task waiting in the timeline; at is the absolute tick at which runTimeline will run it,
     * set to tick plus the requested delay by later().
     */
    private static final class Timed {
        final int at;
        final Runnable task;
        Timed(int at, Runnable task) {
            this.at = at;
            this.task = task;
        }
    }

    /**
     * One looping ambient layer whose volume updateBeds sets each tick. It holds at most one
     * LoopSound and starts a fresh one when the current one is no longer alive, so the layer keeps
     * sounding while its volume stays above the off threshold.
     */
    private final class Bed {
        final Supplier<SoundEvent> event;
        final float fade;
        LoopSound sound;
        /**
         * Starts far in the past so the 40-tick restart guard in update never delays the very
         * first start.
         */
        int startedAt = -1000;

        Bed(Supplier<SoundEvent> event, float fade) {
            this.event = event;
            this.fade = fade;
        }

        void update(float volume) {
            var handler = mc.m_91106_();
            // A sound counts as alive when it has not stopped itself and either the handler
            // reports it or it was started under 40 ticks ago; the grace window keeps a
            // just-queued sound from being judged dead and queued again on the next tick.
            boolean alive = sound != null && !sound.m_7801_() && (handler.m_120403_(sound) || tick - startedAt < 40);
            // Volumes of 0.004 or less are treated as off.
            if (volume > 0.004f) {
                if (!alive) {
                    // A dead sound is not replaced within 40 ticks of the last start, so a layer
                    // restarts at most once per 40 ticks.
                    if (tick - startedAt < 40) {
                        return;
                    }
                    sound = new LoopSound(event.get(), SoundSource.AMBIENT, true, fade);
                    handler.m_120367_(sound);
                    startedAt = tick;
                }
                sound.setTarget(volume);
            } else if (sound != null) {
                // Turning off fades the sound; the reference is kept while it is still alive so a
                // later call with volume can retarget it instead of queuing a second copy.
                sound.fadeOut();
                if (!alive) {
                    sound = null;
                }
            }
        }

        /**
         * Stops the sound at once rather than fading it; resetAll uses this on logout.
         */
        void stop() {
            if (sound != null) {
                mc.m_91106_().m_120399_(sound);
                sound = null;
            }
        }
    }

    public static final EternityClient INSTANCE = new EternityClient();

    /**
     * Categories cut by stopWorldSounds. AMBIENT, HOSTILE and MASTER, the categories this class
     * plays its own sounds in, are not listed, so a silence leaves the beds and cues running.
     */
    private static final SoundSource[] WORLD_CATEGORIES = {SoundSource.MUSIC, SoundSource.RECORDS, SoundSource.WEATHER,
            SoundSource.BLOCKS, SoundSource.NEUTRAL, SoundSource.PLAYERS};

    private final Minecraft mc = Minecraft.m_91087_();
    private final Random rand = new Random();

    /**
     * Last values from MsgPresence; ex, ey and ez are the position the distance, whisper direction
     * and far figure are measured from.
     */
    private boolean present;
    private boolean hunted;
    private boolean space;
    private double ex;
    private double ey;
    private double ez;
    /**
     * Refreshed every 20 ticks by findNearby; null when no EntityEternity is within 160 of the
     * player.
     */
    @Nullable
    private EntityEternity nearby;

    /**
     * Smoothed presence level, eased toward a target by updateIntensity; it can exceed 1 because
     * the target is capped at 1.2 before the config strength multiplies it.
     */
    private float intensity;
    /**
     * Refreshed every 20 ticks from InfinityStones.countHeld; each stone adds 10% to the intensity
     * target.
     */
    private int heldStones;

    /**
     * Effect levels raised by messages and timeline tasks, mostly through Math.max so overlapping
     * events keep the strongest value instead of adding up, then shrunk each tick by decay().
     */
    private float darkBoost;
    private float skyBleed;
    private float cosmicPulse;
    private float finaleCosmic;
    private float vignettePulse;
    private float flash;
    /**
     * Flash colour components, set together by flashColour; the last caller wins, and they stay
     * set after the flash fades.
     */
    private float flashR = 1f;
    private float flashG = 1f;
    private float flashB = 1f;
    private float shake;
    private float cracks;
    private float fovPull;

    /**
     * isSilenced is true while tick is below this; silence() only ever pushes it later.
     */
    private int silenceUntil;
    /**
     * Client tick counter; it only advances on unpaused ticks with a level and player, so every
     * deadline stored in fields and the timeline freezes while paused.
     */
    private int tick;
    /**
     * The first whisper comes 600 counted ticks after presence begins.
     */
    private int whisperTimer = 600;

    /**
     * Tick window of a herald omen, during which updateIntensity ramps its target; -1 means none.
     */
    private int heraldStart = -1;
    private int heraldEnd = -1;
    /**
     * Entity the player is forced to look at and the tick the stare ends; stareUntil also drives
     * the FOV pull, vignette and shader.
     */
    private int stareEntity = -1;
    private int stareUntil = -1;

    /**
     * Name of the post shader this class loaded, or null; updateShader compares against it so a
     * shader is only reloaded when the wanted name changes.
     */
    @Nullable
    private String activeShader;
    /**
     * Current finale stage or -1; finaleTicks counts ticks since the stage was set and feeds each
     * stage's ramp in updateFinale.
     */
    private int finaleStage = -1;
    private int finaleTicks;
    @Nullable
    private LoopSound drums;
    @Nullable
    private LoopSound containLoop;
    /**
     * Containment progress from 0 upward; onContain and the regulator check only raise it, and
     * stage 0 and resetAll reset it.
     */
    private float containLevel;
    /**
     * Doom stage 9, 10 or 11, or -1; doomLevel is the server-sent progress within it and
     * doomWhisper counts down to the next doom cry.
     */
    private int doomStage = -1;
    private float doomLevel;
    private int doomWhisper = 200;

    /**
     * The last argument is each bed's fade rate; the encounter bed fades three times faster than
     * the others.
     */
    private final Bed drone = new Bed(EternitySounds.AMBIENT_DRONE, 0.01f);
    private final Bed wind = new Bed(EternitySounds.AMBIENT_WIND, 0.01f);
    private final Bed abyss = new Bed(EternitySounds.AMBIENT_ABYSS, 0.01f);
    private final Bed encounter = new Bed(EternitySounds.AMBIENT_ENCOUNTER, 0.03f);

    /**
     * Active rifts by id. Server rifts keep their message ids; rifts made on the client take
     * negative ids from localIds.
     */
    private final Map<Integer, Rift> rifts = new HashMap<>();

    /**
     * Insertion order is kept so onFracture can evict the oldest fracture first when the cap is
     * passed.
     */
    private final Map<Integer, SkyFracture> fractures = new LinkedHashMap<>();

    /**
     * Tick until which doom stages prefer the deconverge shader; a fracture sets it 18 ticks
     * ahead.
     */
    private int glitchUntil;

    private final List<FxRenderer.Fx> effects = new ArrayList<>();
    private final List<Timed> timeline = new ArrayList<>();

    /**
     * Counts down from -1 so each client-made rift gets a fresh negative id.
     */
    private int localIds = -1;
    /**
     * Starts far in the past so the first finale rift is never throttled by the 30-tick spacing in
     * onRift.
     */
    private int lastFarRiftSound = -1000;

    private EternityClient() {
    }

    /**
     * Routes each message by type. Every message, including gate and relic ones, is dropped rather
     * than queued when there is no level or player.
     */
    public void handle(IMessage message) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        if (message instanceof MsgPresence m) {
            present = m.present;
            hunted = m.hunted;
            space = m.space;
            ex = m.x;
            ey = m.y;
            ez = m.z;
        } else if (message instanceof MsgRift) {
            onRift((MsgRift) message);
        } else if (message instanceof MsgOmen) {
            onOmen((MsgOmen) message);
        } else if (message instanceof MsgCue) {
            onCue((MsgCue) message);
        } else if (message instanceof MsgFinale) {
            onFinale((MsgFinale) message);
        } else if (message instanceof MsgRelicTarget) {
            RelicTrackerAngle.receive((MsgRelicTarget) message);
        } else if (message instanceof MsgOpenRiftGate) {
            mc.m_91152_(new GuiRiftGate());
        }
    }

    private void onRift(MsgRift m) {
        // flag bit 2 marks a sky fracture, bit 1 a finale rift; action 1 closes
        if ((m.flags & 2) != 0) {
            // Only an open action creates a fracture; any other action on a fracture-flagged
            // message is ignored.
            if (m.action == 0) {
                onFracture(m);
            }
            return;
        }
        // A close marks the rift closing and fades its loop; tickRifts removes it once isDead
        // reports true.
        if (m.action == 1) {
            Rift rift = rifts.get(m.id);
            if (rift != null) {
                rift.close();
                if (rift.loop != null) {
                    rift.loop.fadeOut();
                }
            }
            return;
        }
        // Repeat opens for a known id are ignored, so a resent message never doubles a rift or its
        // loop.
        if (rifts.containsKey(m.id)) {
            return;
        }
        Rift rift = new Rift(m.id, m.x, m.y, m.z, m.height, m.seed, (m.flags & 1) != 0);
        rifts.put(m.id, rift);
        // Uses horizontal distance only, so height does not change which sound a rift gets.
        double dist = horizontalDistance(m.x, m.z);
        // A normal rift within 150 blocks gets its own positional loop; anything else gets a
        // distant carried sound. Finale rifts are spaced at least 31 ticks apart: rifts at ticks
        // 100, 110 and 140 sound at 100, skip 110 and sound again at 140.
        if (!rift.finale && dist < 150.0) {
            rift.loop = new LoopSound(EternitySounds.RIFT_LOOP.get(), SoundSource.HOSTILE, m.x, m.y, m.z, 0.05f);
            rift.loop.setTarget(4f);
            SoundFx.play(rift.loop);
        } else if (!rift.finale || tick - lastFarRiftSound > 30) {
            farRiftSound(m.x, m.z, dist);
        }
        if (!rift.finale) {
            darkBoost = Math.max(darkBoost, 0.05f);
        }
    }

    /**
     * Adds a sky fracture with a crack, an open sound, a delayed thunder, shake, a violet flash
     * and a glitch window; repeat ids are ignored.
     */
    private void onFracture(MsgRift m) {
        if (fractures.containsKey(m.id)) {
            return;
        }
        SkyFracture fracture = new SkyFracture(m.id, new Vec3(m.x, m.y, m.z), m.height, m.seed);
        fractures.put(m.id, fracture);
        // Caps the map at 14; the 15th fracture evicts the oldest entry.
        if (fractures.size() > 14) {
            fractures.remove(fractures.keySet().iterator().next());
        }
        // The direction is taken from the fracture's own x and z, unlike farRiftSound, which
        // measures from the player through SoundFx.angleTo.
        double angle = Math.atan2(m.z, m.x);
        SoundFx.carried(SoundEvents.f_11983_, 0.6f, 0.4f, angle);
        SoundFx.carried(EternitySounds.RIFT_OPEN.get(), 0.5f, 0.45f, angle);
        later(15, () -> thunder(0.45f, angle));
        shake = Math.max(shake, 0.6f);
        flashColour(0.75f, 0.6f, 1f);
        flash = Math.max(flash, 0.12f);
        glitchUntil = tick + 18;
    }

    private void tickFractures() {
        for (SkyFracture fracture : fractures.values()) {
            fracture.tick();
            // While a fracture's age is under 1400, each tick has a 1 in 90 chance of a faint
            // crack from its direction; silenced ticks skip the roll.
            if (fracture.age < 1400 && rand.nextInt(90) == 0 && !isSilenced()) {
                SoundFx.carried(SoundEvents.f_11983_, 0.25f, 0.35f + rand.nextFloat() * 0.2f,
                        Math.atan2(fracture.centre.f_82481_, fracture.centre.f_82479_));
            }
        }
    }

    /**
     * Spread factor passed to FractureRenderer: stage 10 at level 0.5 gives 1.5 + 0.75 = 2.25,
     * stage 9 at 0.5 gives 1.25, and any other state gives 1.
     */
    private float fractureSpread() {
        if (doomStage == 10) {
            return 1.5f + 1.5f * doomLevel;
        }
        return doomStage == 9 ? 1.0f + 0.5f * doomLevel : 1.0f;
    }

    private void farRiftSound(double x, double z, double dist) {
        double angle = SoundFx.angleTo(x, z);
        // Volume falls 0.12 per doubling of distance past 150 and stays between 0.12 and 0.6: 600
        // blocks is two doublings, giving 0.36; 4800 blocks computes to 0 and is raised to 0.12.
        float volume = (float) Mth.m_14008_(0.6 - 0.12 * Math.log(Math.max(1.0, dist / 150.0)) / Math.log(2.0), 0.12, 0.6);
        SoundFx.carried(EternitySounds.FAR_RIFT.get(), volume, 0.85f + rand.nextFloat() * 0.25f, angle);
        lastFarRiftSound = tick;
        // Outside space, 40% of distant rifts add a softer thunder 20 to 49 ticks later from the
        // same direction.
        if (!space && rand.nextFloat() < 0.4f) {
            later(20 + rand.nextInt(30), () -> thunder(volume * 0.7f, angle));
        }
    }

    /**
     * Plays an omen chosen by level; any level other than 1 to 5 runs the herald branch.
     */
    private void onOmen(MsgOmen m) {
        switch (m.level) {
            case 1: {
                // The shimmer at tick 70 still plays inside this 80-tick silence because
                // onPlaySound lets this mod's own non-music sounds through.
                silence(80);
                darkBoost = Math.max(darkBoost, 0.12f);
                later(70, () -> SoundFx.carried(EternitySounds.OMEN_SHIMMER.get(), 0.4f, 1.0f, SoundFx.angleBehind()));
                break;
            }
            case 2: {
                // Both thunders and the horn share one random direction, the second thunder offset
                // by 0.4 radians.
                double angle = rand.nextDouble() * Math.PI * 2.0;
                thunder(0.35f, angle);
                later(60, () -> thunder(0.25f, angle + 0.4));
                later(140, () -> SoundFx.carried(EternitySounds.FAR_HORN.get(), 0.35f, 0.85f, angle));
                break;
            }
            case 3:
                SoundFx.carried(EternitySounds.FAR_REVERSE.get(), 0.5f, 0.8f, SoundFx.angleBehind());
                skyBleed = Math.max(skyBleed, 0.3f);
                break;
            case 4: {
                // A glimpse rift 2600 blocks away in a random direction and 90 above the player,
                // living 520 ticks; it never gets a loop, so it is only seen.
                double angle = rand.nextDouble() * Math.PI * 2.0;
                double d = 2600.0;
                Rift glimpse = new Rift(localIds--, mc.f_91074_.m_20185_() + Math.cos(angle) * d,
                        mc.f_91074_.m_20186_() + 90.0, mc.f_91074_.m_20189_() + Math.sin(angle) * d,
                        170f, rand.nextLong(), false);
                glimpse.lifetime = 520;
                rifts.put(glimpse.id, glimpse);
                SoundFx.carried(EternitySounds.FAR_RIFT.get(), 0.4f, 0.9f, angle);
                later(120, () -> SoundFx.carried(EternitySounds.FAR_GROAN.get(), 0.35f, 0.8f, angle));
                break;
            }
            case 5: {
                // The stare sound lands 170 ticks in, near the end of the 220-tick silence, so it
                // comes out of quiet.
                silence(220);
                later(170, () -> {
                    SoundFx.everywhere(EternitySounds.OMEN_STARE.get(), SoundSource.AMBIENT, 0.3f, 0.85f);
                    vignettePulse = 0.8f;
                });
                break;
            }
            default: {
                // Three pulses at ticks 0, 8 and 18; cosmicPulse shrinks by 15% per tick between
                // them.
                cosmicPulse = 0.8f;
                later(8, () -> cosmicPulse = 0.6f);
                later(18, () -> cosmicPulse = 0.7f);
                SoundFx.carried(EternitySounds.FAR_NOISE.get(), 0.45f, 0.8f, SoundFx.angleBehind());
                int delay = m.delay;
                if (delay > 0) {
                    heraldStart = tick;
                    heraldEnd = tick + delay;
                    // Four steps at fifths of the delay: a delay of 1000 fires at 200, 400, 600
                    // and 800, with thunder from 0.4 to 0.7. Even steps carry chains, odd steps
                    // groans, and each adds 0.04 to darkBoost directly.
                    for (int k = 1; k <= 4; k++) {
                        int step = k;
                        later(delay * k / 5, () -> {
                            double angle = rand.nextDouble() * Math.PI * 2.0;
                            thunder(0.3f + 0.1f * step, angle);
                            SoundFx.carried(step % 2 == 0 ? EternitySounds.FAR_CHAINS.get() : EternitySounds.FAR_GROAN.get(), 0.25f + 0.1f * step, 0.8f, angle + 0.3);
                            darkBoost += 0.04f;
                        });
                    }
                    // Silences the last 200 ticks and 60 beyond the delay, e.g. ticks 800 to 1060
                    // for 1000; a delay under 200 starts the silence at once.
                    later(Math.max(0, delay - 200), () -> silence(260));
                }
                break;
            }
        }
    }

    /**
     * Plays a positioned event cue by type; at and other are the two points the message carries,
     * and dist is measured from the player's eye point used in feelBlackHoles.
     */
    private void onCue(MsgCue c) {
        Vec3 at = new Vec3(c.x, c.y, c.z);
        Vec3 other = new Vec3(c.a, c.b, c.c);
        double dist = mc.f_91074_.m_20299_(1f).m_82554_(at);
        switch (c.type) {
            case 0: {
                // Within 160 blocks the cue starts a forced stare; c.a is the length in ticks, and
                // the silence outlasts it by 10 ticks.
                if (dist < 160.0) {
                    stareEntity = c.entityId;
                    stareUntil = tick + (int) c.a;
                    silence((int) c.a + 10);
                    var entity = mc.f_91073_.m_6815_(c.entityId);
                    // The sound comes from 0.85 of the entity's height when it is loaded,
                    // otherwise from the cue's own y.
                    double sy = entity != null ? entity.m_20186_() + entity.m_20206_() * 0.85 : c.y;
                    SoundFx.at(EternitySounds.OMEN_STARE.get(), SoundSource.HOSTILE, c.x, sy, c.z, 5f, 0.9f);
                    vignettePulse = 0.7f;
                }
                break;
            }
            case 1: {
                // Two short rifts with bursts, one at each point of the pair.
                miniRift(at, 18f, 30);
                miniRift(other, 18f, 30);
                burst(at, 40, 2.5);
                burst(other, 40, 2.5);
                break;
            }
            case 2: {
                burst(at, 18, 0.8);
                if (dist < 6.0) {
                    cracks = Math.max(cracks, 0.2f);
                }
                break;
            }
            case 3: {
                miniRift(at, 4.5f, 44);
                // A 34-tick warning between the two points with a small rift that outlives it by
                // 10 ticks.
                effects.add(new FxRenderer.Warning(at, other, 34));
                SoundFx.at(EternitySounds.RIFT_OPEN.get(), SoundSource.HOSTILE, c.x, c.y, c.z, 1.5f, 1.6f);
                break;
            }
            case 4: {
                effects.add(new FxRenderer.Beam(at, other, 1.1));
                // Shake and flash only when the player is within 8 blocks of the beam's line from
                // at to other.
                if (distanceToSegment(mc.f_91074_.m_20299_(1f), at, other) < 8.0) {
                    shake = Math.max(shake, 0.8f);
                    flashColour(0.7f, 0.4f, 1f);
                    flash = Math.max(flash, 0.18f);
                }
                break;
            }
            case 5: {
                // c.a sets the black hole's size; feelBlackHoles applies its nearby shake,
                // vignette and dark on later ticks.
                effects.add(new FxRenderer.BlackHole(at, c.a));
                miniRift(at, 30f, 60);
                SoundFx.at(EternitySounds.RIFT_OPEN.get(), SoundSource.HOSTILE, c.x, c.y, c.z, 8f, 0.4f);
                if (dist < 120.0) {
                    flashColour(0.4f, 0.1f, 0.8f);
                    flash = Math.max(flash, 0.2f);
                    cracks = Math.max(cracks, 0.3f);
                }
                break;
            }
            case 6: {
                effects.add(new FxRenderer.Shockwave(at, c.a * 6.0, 50, true));
                effects.add(new FxRenderer.Shockwave(at, c.a * 3.0, 30, false));
                burst(at, 200, 6.0);
                // Effects fall off linearly to zero at 8 times c.a: with c.a 10 and dist 40, k is
                // 0.5, giving shake 1.1, flash 0.35 and cracks 0.35.
                if (dist < c.a * 8.0) {
                    float k = (float) (1.0 - dist / (c.a * 8.0));
                    shake = Math.max(shake, 2.2f * k);
                    flashColour(1f, 0.9f, 1f);
                    flash = Math.max(flash, 0.7f * k);
                    cracks = Math.max(cracks, 0.7f * k);
                }
                // Heard from up to 600 blocks, volume 1 - dist/600 with a floor of 0.2; at 40
                // blocks about 0.93.
                if (dist < 600.0) {
                    SoundFx.everywhere(EternitySounds.RIFT_IMPACT.get(), SoundSource.HOSTILE, (float) Math.max(0.2, 1.0 - dist / 600.0), 0.45f);
                    SoundFx.everywhere(SoundEvents.f_12090_, SoundSource.HOSTILE, (float) Math.max(0.2, 1.0 - dist / 600.0), 0.5f);
                }
                break;
            }
            case 7: {
                burst(at, 30, 1.5);
                if (dist < 3.5) {
                    shake = Math.max(shake, 1.6f);
                    flashColour(0.85f, 0.7f, 1f);
                    flash = Math.max(flash, 0.35f);
                    cracks = Math.max(cracks, 0.6f);
                }
                break;
            }
            case 8: {
                effects.add(new FxRenderer.GroundMark(at, 3.5, 40));
                miniRift(other, 16f, 50);
                // The open sound plays at the second point for one in three cues within 40 blocks.
                if (dist < 40.0 && rand.nextInt(3) == 0) {
                    SoundFx.at(EternitySounds.RIFT_OPEN.get(), SoundSource.HOSTILE, c.a, c.b, c.c, 4f, 1.2f);
                }
                break;
            }
            case 9: {
                // The rift sits 6 blocks above the beam's start point.
                miniRift(at.m_82520_(0.0, 6.0, 0.0), 14f, 30);
                effects.add(new FxRenderer.Beam(at, other, 1.6));
                burst(at, 25, 2.0);
                if (dist < 10.0) {
                    shake = Math.max(shake, 1.2f);
                }
                break;
            }
            case 10: {
                // Hits every player alike, with no distance check.
                flashColour(0.75f, 0.55f, 1f);
                flash = Math.max(flash, 0.8f);
                shake = Math.max(shake, 1.4f);
                cracks = Math.max(cracks, 0.5f);
                SoundFx.everywhere(EternitySounds.RIFT_OPEN.get(), SoundSource.MASTER, 0.8f, 1.3f);
                SoundFx.everywhere(EternitySounds.FAR_REVERSE.get(), SoundSource.MASTER, 0.6f, 1.2f);
                break;
            }
            default:
                break;
        }
    }

    private void onFinale(MsgFinale m) {
        // stage 7 is containment, stages 9 to 11 the doom sequence
        if (m.stage == 7) {
            onContain(m);
            return;
        }
        if (m.stage >= 9 && m.stage <= 11) {
            onDoom(m);
            return;
        }
        // Every other stage resets finaleTicks so that stage's ramp in updateFinale starts from
        // zero.
        finaleStage = m.stage;
        finaleTicks = 0;
        switch (m.stage) {
            case 0:
                // Stage 0 resets containment, cuts world sounds and starts the drums at full
                // volume with no fade-in.
                containLevel = 0f;
                stopWorldSounds();
                drums = new LoopSound(EternitySounds.FINALE_DRUMS.get(), SoundSource.MASTER, false, 0.06f);
                drums.setNow(0.9f);
                SoundFx.play(drums);
                SoundFx.everywhere(EternitySounds.ENTITY_GLITCH.get(), SoundSource.MASTER, 0.8f, 0.5f);
                cracks = Math.max(cracks, 0.15f);
                break;
            case 1:
                SoundFx.everywhere(EternitySounds.RIFT_OPEN.get(), SoundSource.MASTER, 0.7f, 0.6f);
                break;
            case 2:
                if (drums != null) {
                    drums.fadeOut();
                }
                SoundFx.everywhere(EternitySounds.FAR_REVERSE.get(), SoundSource.MASTER, 1.0f, 0.7f);
                break;
            case 3:
                // Stage 3 stops the drums outright, then sets every level to its peak for
                // updateFinale to ease down over 100 ticks.
                if (drums != null) {
                    mc.m_91106_().m_120399_(drums);
                    drums = null;
                }
                flashColour(1f, 0.96f, 1f);
                flash = 1f;
                shake = 2.5f;
                cracks = 1f;
                fovPull = -0.3f;
                SoundFx.everywhere(EternitySounds.RIFT_IMPACT.get(), SoundSource.MASTER, 1f, 0.5f);
                SoundFx.everywhere(EternitySounds.RIFT_CLOSE.get(), SoundSource.MASTER, 1f, 0.4f);
                SoundFx.everywhere(SoundEvents.f_12090_, SoundSource.MASTER, 1f, 0.6f);
                // The shockwave is only added when the player is in the message's dimension; the
                // flash and sounds play everywhere.
                if (mc.f_91073_.m_46472_() == m.dimension) {
                    effects.add(new FxRenderer.Shockwave(new Vec3(m.x, m.y, m.z), 900.0, 120, true));
                }
                break;
            case 4:
                silence(100);
                break;
            case 5: {
                LoopSound aftermath = new LoopSound(EternitySounds.FINALE_AFTERMATH.get(), SoundSource.MASTER, false, 0.02f);
                aftermath.setTarget(0.8f);
                SoundFx.play(aftermath);
                break;
            }
            // Stage 8 ends containment: its loop fades, any drums stop, cracks clear, and
            // updateFinale then eases the flash and shake away.
            case 8:
                if (containLoop != null) {
                    containLoop.fadeOut();
                    containLoop = null;
                }
                if (drums != null) {
                    mc.m_91106_().m_120399_(drums);
                    drums = null;
                }
                flashColour(1f, 0.95f, 0.8f);
                flash = 1f;
                shake = 2.0f;
                cracks = 0.0f;
                fovPull = -0.2f;
                SoundFx.everywhere(EternitySounds.RIFT_CLOSE.get(), SoundSource.MASTER, 1f, 0.4f);
                SoundFx.everywhere(EternitySounds.RIFT_IMPACT.get(), SoundSource.MASTER, 1f, 0.7f);
                SoundFx.everywhere(EternitySounds.OMEN_SHIMMER.get(), SoundSource.MASTER, 1f, 1.2f);
                break;
            // Stage 6 and any unlisted stage end both the finale and the doom state and clear all
            // fractures.
            default:
                finaleStage = -1;
                finaleCosmic = 0.0f;
                doomStage = -1;
                doomLevel = 0.0f;
                fractures.clear();
                break;
        }
    }

    /**
     * The first stage-7 message starts containment with a low-pitched loop; later ones only raise
     * containLevel, which never drops here.
     */
    private void onContain(MsgFinale m) {
        if (finaleStage != 7) {
            finaleStage = 7;
            finaleTicks = 0;
            if (drums != null) {
                drums.fadeOut();
            }
            SoundFx.everywhere(EternitySounds.FAR_REVERSE.get(), SoundSource.MASTER, 1f, 0.6f);
            containLoop = new LoopSound(EternitySounds.RIFT_LOOP.get(), SoundSource.MASTER, true, 0.05f).pitch(0.5f);
            containLoop.setTarget(0.9f);
            SoundFx.play(containLoop);
        }
        containLevel = Math.max(containLevel, m.level);
    }

    private void onDoom(MsgFinale m) {
        // Entry work runs only when the stage changes; repeated messages for the same stage just
        // update doomLevel, which, unlike containLevel, can fall.
        if (doomStage != m.stage) {
            // Entering doom from no doom ends any finale and stops the drums.
            if (doomStage < 0) {
                finaleStage = -1;
                finaleTicks = 0;
                if (drums != null) {
                    mc.m_91106_().m_120399_(drums);
                    drums = null;
                }
            }
            if (m.stage == 10) {
                SoundFx.everywhere(EternitySounds.FAR_REVERSE.get(), SoundSource.MASTER, 1f, 0.4f);
                SoundFx.everywhere(EternitySounds.RIFT_IMPACT.get(), SoundSource.MASTER, 1f, 0.3f);
            }
            // Stage 11 clears world sounds, effects and fractures once on entry.
            if (m.stage == 11) {
                stopWorldSounds();
                effects.clear();
                fractures.clear();
            }
            doomStage = m.stage;
        }
        doomLevel = m.level;
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick at END phase, and skips paused ticks and ticks without a level or
        // player, which freezes the counter and every deadline.
        if (event.phase != TickEvent.Phase.END || mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) {
            return;
        }
        tick++;
        // Due tasks run before the updates so anything they raise is smoothed and decayed in the
        // same tick.
        runTimeline();
        if (tick % 20 == 0) {
            heldStones = InfinityStones.countHeld(mc.f_91074_);
            nearby = findNearby();
        }
        // Finale and doom updates run before decay(), and decay skips shake, flash and cracks
        // while a finale runs, so stage values are not shrunk the tick they are set. Beds follow
        // so their volumes use this tick's intensity.
        updateIntensity();
        updateFinale();
        updateDoom();
        decay();
        updateBeds();
        updateWhispers();
        tickRifts();
        tickFractures();
        FxRenderer.tickAll(effects);
        feelBlackHoles();
        updateStare();
        updateShader();
    }

    private void updateIntensity() {
        float target = 0.0f;
        if (present) {
            double dist = horizontalDistance(ex, ez);
            // Proximity is 1 within 150 blocks and 0 past 3500. With 2 stones held at 150 blocks
            // the target is 1.0 × 1.2 = 1.2; past 3500 with none it is 0.18.
            float proximity = 1.0f - smoothstep(150f, 3500f, (float) dist);
            target = (0.18f + 0.82f * proximity) * (1.0f + 0.1f * heldStones);
            if (hunted) {
                target = Math.max(target, 0.75f);
            }
        }
        // A herald ramps the target from 0.3 at its start to 0.9 at its end.
        if (heraldEnd > tick) {
            float p = (float) (tick - heraldStart) / Math.max(1, heraldEnd - heraldStart);
            target = Math.max(target, 0.3f + 0.6f * p);
        }
        if (finaleStage >= 0 && finaleStage <= 2) {
            target = 1.0f;
        }
        target = Math.min(1.2f, target) * (float) EternityConfig.client.presenceStrength;
        // Eases 0.8% of the gap per tick; after 100 ticks about 55% of a step change has come
        // through.
        intensity += (target - intensity) * 0.008f;
    }

    private void decay() {
        // Per tick: darkBoost and skyBleed lose 0.7%, cosmicPulse 15%, vignettePulse 3%.
        darkBoost *= 0.993f;
        skyBleed *= 0.993f;
        cosmicPulse *= 0.85f;
        vignettePulse *= 0.97f;
        // During a finale its stages own shake, flash and cracks, so they are not decayed here.
        if (finaleStage < 0) {
            shake *= 0.9f;
            flash *= 0.9f;
            cracks *= 0.96f;
        }
        float fovTarget = 0.0f;
        if (stareUntil > tick) {
            fovTarget = 0.12f;
        }
        // Stage 2 pulls FOV in from 0 to 0.45 over its first 60 ticks.
        if (finaleStage == 2) {
            fovTarget = 0.45f * Math.min(1f, finaleTicks / 60f);
        }
        if (finaleStage == 7) {
            fovTarget = 0.1f;
        }
        if (doomStage == 9) {
            // Doom stage 9 adds a slow sway of up to 0.1 × doomLevel on top of the other target.
            fovTarget += Mth.m_14031_(tick * 0.03f) * 0.1f * doomLevel;
        }
        // fovPull closes 12% of the gap each tick, so the negative values set by finale stages 3
        // and 8 ease back to the target.
        fovPull += (fovTarget - fovPull) * 0.12f;
    }

    private void updateFinale() {
        if (finaleStage < 0) {
            return;
        }
        finaleTicks++;
        switch (finaleStage) {
            case 0: {
                // Over 200 ticks shake rises from 0.12 to 0.52 and cracks and sky toward 0.35 and
                // 0.25, with a glitch sound on about one tick in 25.
                float p = Math.min(1f, finaleTicks / 200f);
                shake = 0.12f + 0.4f * p;
                cracks = Math.max(cracks, 0.35f * p);
                finaleCosmic = 0.25f * p;
                darkBoost = Math.max(darkBoost, 0.1f * p);
                if (rand.nextInt(25) == 0) {
                    SoundFx.everywhere(EternitySounds.ENTITY_GLITCH.get(), SoundSource.MASTER, 0.5f + 0.4f * p, 0.5f + rand.nextFloat() * 0.5f);
                }
                break;
            }
            case 1: {
                // Over 300 ticks everything rises further; a random distant cry plays about once
                // per 30 ticks and a flash about once per 60.
                float p = Math.min(1f, finaleTicks / 300f);
                shake = 0.55f + 0.45f * p;
                cracks = 0.35f + 0.55f * p;
                finaleCosmic = 0.25f + 0.7f * p;
                if (rand.nextInt(30) == 0) {
                    SoundEvent[] cries = {EternitySounds.FAR_HORN.get(), EternitySounds.FAR_NOISE.get(), EternitySounds.FAR_GROAN.get(), EternitySounds.FAR_CHAINS.get()};
                    SoundFx.carried(cries[rand.nextInt(cries.length)], 0.5f + 0.3f * p, 0.6f + rand.nextFloat() * 0.3f, rand.nextDouble() * Math.PI * 2.0);
                }
                if (rand.nextInt(60) == 0) {
                    flashColour(0.8f, 0.6f, 1f);
                    flash = Math.max(flash, 0.12f);
                }
                flash *= 0.85f;
                break;
            }
            case 2: {
                float p = Math.min(1f, finaleTicks / 60f);
                shake = 1.0f + 1.2f * p;
                finaleCosmic = 1.0f;
                cracks = 0.9f + 0.1f * p;
                darkBoost = Math.max(darkBoost, 0.35f * p);
                break;
            }
            case 3: {
                // Flash and shake fade quadratically over 100 ticks: at tick 50 the flash is 0.25
                // and the shake 0.625.
                float p = Math.min(1f, finaleTicks / 100f);
                flash = (1f - p) * (1f - p);
                shake = 2.5f * (1f - p) * (1f - p);
                cracks = 1f - p;
                darkBoost = 0.0f;
                finaleCosmic = 1.0f;
                break;
            }
            case 4: {
                float p = Math.min(1f, finaleTicks / 100f);
                finaleCosmic = 1.0f - 0.3f * p;
                shake = 0.0f;
                cracks *= 0.9f;
                break;
            }
            case 5: {
                float p = Math.min(1f, finaleTicks / 500f);
                finaleCosmic = 0.7f * (1f - p);
                // Particles fall around the player on about half of the first 450 ticks.
                if (finaleTicks < 450 && rand.nextBoolean()) {
                    mc.f_91073_.m_7106_(ParticleTypes.f_123810_,
                            mc.f_91074_.m_20185_() + rand.nextGaussian() * 20.0,
                            mc.f_91074_.m_20186_() + 15.0 + rand.nextDouble() * 10.0,
                            mc.f_91074_.m_20189_() + rand.nextGaussian() * 20.0,
                            0.0, -0.06, 0.0);
                }
                break;
            }
            case 7: {
                // Searches loaded entities every tick; the hasAbsorption check adds the absorption
                // effect once, and it is given rifts::values so it reads the live rift collection.
                EntityAstralRegulator orb = findRegulator();
                if (orb != null) {
                    if (!hasAbsorption()) {
                        effects.add(new FxRenderer.Absorption(orb.m_19879_(), rifts::values));
                    }
                    if (orb.isAbsorbing()) {
                        containLevel = Math.max(containLevel, orb.getProgress());
                    }
                }
                // Containment progress drives everything: at 0.5, shake 0.95, cracks 0.45, sky
                // 0.7, and the loop pitch climbs from 0.5 to 2.0 as progress reaches 1.
                float p = containLevel;
                shake = 0.5f + 0.9f * p;
                cracks = 0.9f * (1f - p);
                finaleCosmic = 1.0f - 0.6f * p;
                darkBoost = Math.max(darkBoost, 0.15f * (1f - p));
                if (rand.nextInt(14) == 0) {
                    flashColour(0.85f, 0.9f, 1f);
                    flash = Math.max(flash, 0.15f + 0.25f * p);
                }
                flash *= 0.85f;
                if (containLoop != null) {
                    containLoop.pitch(0.5f + 1.5f * p);
                }
                break;
            }
            case 8: {
                // Cracks stay off while the sky fades out over 200 ticks and particles fall on
                // about one tick in three.
                float p = Math.min(1f, finaleTicks / 200f);
                flash *= 0.94f;
                shake *= 0.93f;
                cracks = 0.0f;
                finaleCosmic = 0.4f * (1f - p);
                if (rand.nextInt(3) == 0) {
                    mc.f_91073_.m_7106_(ParticleTypes.f_123810_,
                            mc.f_91074_.m_20185_() + rand.nextGaussian() * 16.0,
                            mc.f_91074_.m_20186_() + 12.0 + rand.nextDouble() * 8.0,
                            mc.f_91074_.m_20189_() + rand.nextGaussian() * 16.0,
                            0.0, -0.04, 0.0);
                }
                break;
            }
            default:
                break;
        }
    }

    private void updateDoom() {
        if (doomStage < 0) {
            return;
        }
        float p = doomLevel;
        switch (doomStage) {
            case 9: {
                finaleCosmic = 0.35f + 0.6f * p;
                darkBoost = Math.max(darkBoost, 0.08f + 0.3f * p);
                cracks = Math.max(cracks * 0.98f, (0.12f + 0.5f * p) * (0.6f + 0.4f * Mth.m_14031_(tick * 0.05f)));
                // Per-tick chances grow with level: at 0.5 a shake spike has a 2% chance, a flash
                // 1.4% and a short silence 0.23%.
                if (rand.nextFloat() < 0.01f + 0.02f * p) {
                    shake = Math.max(shake, 0.5f + 1.5f * p);
                }
                if (rand.nextFloat() < 0.004f + 0.02f * p) {
                    flashColour(0.75f, 0.6f, 1f);
                    flash = Math.max(flash, 0.25f + 0.4f * p);
                }
                if (rand.nextFloat() < 0.0008f + 0.003f * p) {
                    silence(60 + rand.nextInt(200));
                }
                // The counter drops even while silenced, so a cry that came due during silence
                // fires on the first tick after it.
                if (--doomWhisper <= 0 && !isSilenced()) {
                    // The next cry is 60 to 279 ticks scaled by 1.25 - p: at level 1 it comes 15
                    // to 69 ticks later.
                    doomWhisper = (int) ((60 + rand.nextInt(220)) * (1.25f - p));
                    doomCry(p);
                }
                break;
            }
            case 10: {
                finaleCosmic = 1.0f;
                darkBoost = 0.3f + 0.7f * p;
                vignettePulse = 1.0f;
                shake = 0.4f + 1.2f * p;
                cracks = 1f;
                // Above 0.9 the silence is pushed 40 ticks ahead every tick, so it holds until the
                // level drops or the stage changes.
                if (p > 0.9f) {
                    silenceUntil = tick + 40;
                } else if (--doomWhisper <= 0) {
                    doomWhisper = 20 + rand.nextInt(40);
                    doomCry(1f);
                }
                break;
            }
            case 11:
                finaleCosmic = 0.0f;
                shake = 0.0f;
                cracks = 0.0f;
                flash = 0.0f;
                darkBoost = 0.0f;
                // The void keeps the silence 40 ticks ahead every tick and zeroes all screen
                // effects.
                silenceUntil = tick + 40;
                break;
            default:
                break;
        }
    }

    private void doomCry(float p) {
        // 30% of cries are thunder; the rest pick one of six distant sounds, louder with p.
        double angle = rand.nextDouble() * Math.PI * 2.0;
        if (rand.nextFloat() < 0.3f) {
            thunder(0.3f + 0.4f * p, angle);
            return;
        }
        SoundEvent[] cries = {EternitySounds.FAR_HORN.get(), EternitySounds.FAR_NOISE.get(), EternitySounds.FAR_GROAN.get(),
                EternitySounds.FAR_CHAINS.get(), EternitySounds.FAR_REVERSE.get(), EternitySounds.ENTITY_GLITCH.get()};
        SoundFx.carried(cries[rand.nextInt(cries.length)], 0.25f + 0.5f * p, 0.5f + rand.nextFloat() * 0.6f, angle);
    }

    private void updateBeds() {
        boolean finale = finaleStage >= 0;
        boolean silenced = isSilenced();
        boolean sky = mc.f_91073_.m_6042_().f_223549_() && !space;
        // At intensity 0.5 outside space: drone 0.215, wind about 0.12 under open sky, abyss 0; in
        // space the abyss rises to 0.4. The encounter bed drops to 0.35 while FightMusic plays.
        float droneVolume = present && !finale ? 0.05f + 0.33f * intensity : 0.0f;
        float windVolume = sky && present && !finale ? 0.32f * Math.max(0.0f, intensity - 0.12f) : 0.0f;
        float abyssVolume = finale ? 0.0f : (space && present ? 0.15f + 0.5f * intensity : Math.max(0.0f, intensity - 0.55f) * 0.9f);
        float encounterVolume = hunted && nearby != null && !finale ? (FightMusic.INSTANCE.playing() ? 0.35f : 0.8f) : 0.0f;
        // Doom stages replace the computed volumes and no longer need presence; stage 10 fades
        // drone and abyss out as its level rises.
        if (doomStage == 9) {
            droneVolume = 0.3f + 0.4f * doomLevel;
            abyssVolume = 0.2f + 0.6f * doomLevel;
            windVolume = sky ? 0.3f * doomLevel : 0.0f;
        } else if (doomStage == 10) {
            droneVolume = 0.7f * (1f - doomLevel);
            abyssVolume = 0.9f * (1f - doomLevel);
            windVolume = 0.0f;
        } else if (doomStage == 11) {
            droneVolume = 0.0f;
            windVolume = 0.0f;
            abyssVolume = 0.15f;
        }
        // Silence scales volumes after the doom overrides, so it quiets doom beds too.
        if (silenced) {
            droneVolume *= 0.2f;
            windVolume = 0.0f;
            abyssVolume *= 0.3f;
        }
        drone.update(droneVolume);
        wind.update(windVolume);
        abyss.update(abyssVolume);
        encounter.update(encounterVolume);
    }

    private void updateWhispers() {
        // Whispers need presence, no finale and no silence; the timer only counts on such ticks.
        if (!present || finaleStage >= 0 || isSilenced()) {
            return;
        }
        if (--whisperTimer > 0) {
            return;
        }
        // The wait is 420 to 1619 ticks scaled by 1.4 - intensity: at intensity 1 that is 168 to
        // 647 ticks.
        whisperTimer = (int) ((420 + rand.nextInt(1200)) * (1.4f - Math.min(1f, intensity)));
        // 60% of whispers come from near the presence's direction with a Gaussian spread of 0.35
        // radians; the rest from anywhere.
        double angle = rand.nextFloat() < 0.6f ? SoundFx.angleTo(ex, ez) + rand.nextGaussian() * 0.35 : rand.nextDouble() * Math.PI * 2.0;
        float volume = (0.16f + 0.42f * Math.min(1f, intensity)) * (space ? 0.7f : 1f);
        float pitch = 0.78f + rand.nextFloat() * 0.27f;
        // relative weights of each distant sound
        float thunder = space ? 0f : 3f;
        float groan = 2f;
        float chains = 1.5f;
        float horn = 0.8f + intensity;
        float reverse = 1f;
        float noise = intensity > 0.45f ? 1.2f : 0f;
        // Weighted pick: at intensity 0.5 outside space the weights are 3, 2, 1.5, 1.3, 1 and 1.2,
        // total 10. A roll of 4.2 leaves 1.2 after thunder and goes negative at groan, so a groan
        // plays.
        float roll = rand.nextFloat() * (thunder + groan + chains + horn + reverse + noise);
        if ((roll -= thunder) < 0f) {
            thunder(volume * 0.9f, angle);
        } else if ((roll -= groan) < 0f) {
            SoundFx.carried(EternitySounds.FAR_GROAN.get(), volume, pitch, angle);
        } else if ((roll -= chains) < 0f) {
            SoundFx.carried(EternitySounds.FAR_CHAINS.get(), volume * 0.8f, pitch, angle);
        } else if ((roll -= horn) < 0f) {
            SoundFx.carried(EternitySounds.FAR_HORN.get(), volume * 0.85f, pitch * 0.95f, angle);
        } else if ((roll -= reverse) < 0f) {
            SoundFx.carried(EternitySounds.FAR_REVERSE.get(), volume, pitch, angle);
        } else {
            SoundFx.carried(EternitySounds.FAR_NOISE.get(), volume * 0.9f, pitch, angle);
        }
    }

    /**
     * In space thunder becomes the rift impact sound at half volume and a fixed pitch.
     */
    private void thunder(float volume, double angle) {
        if (space) {
            SoundFx.carried(EternitySounds.RIFT_IMPACT.get(), volume * 0.5f, 0.45f, angle);
        } else {
            SoundFx.carried(SoundEvents.f_12090_, volume, 0.5f + rand.nextFloat() * 0.2f, angle);
        }
    }

    private void tickRifts() {
        // Removal goes through the iterator so dead rifts leave the map without breaking the loop.
        var it = rifts.values().iterator();
        while (it.hasNext()) {
            Rift rift = it.next();
            rift.tick();
            // The loop starts fading on the tick closeAge reads 0 and is faded again when the rift
            // dies.
            if (rift.closeAge == 0 && rift.loop != null) {
                rift.loop.fadeOut();
            }
            if (rift.isDead()) {
                if (rift.loop != null) {
                    rift.loop.fadeOut();
                }
                it.remove();
            }
        }
    }

    private void updateStare() {
        // Does nothing when forcedGaze is off or the stare has ended; the entity must be loaded
        // and within 160 blocks.
        if (stareUntil <= tick || !EternityConfig.client.forcedGaze) {
            return;
        }
        var entity = mc.f_91073_.m_6815_(stareEntity);
        var player = mc.f_91074_;
        if (entity == null || entity.m_20270_(player) > 160.0f) {
            return;
        }
        double dx = entity.m_20185_() - player.m_20185_();
        double dz = entity.m_20189_() - player.m_20189_();
        // Aims at 0.88 of the entity's height from the player's eye height.
        double dy = entity.m_20186_() + entity.m_20206_() * 0.88 - (player.m_20186_() + player.m_20192_());
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f;
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        // Each tick turns the view 3.5% of the remaining angle, about 30% over 10 ticks, so the
        // player can still resist.
        player.m_146922_(player.m_146908_() + Mth.m_14177_(yaw - player.m_146908_()) * 0.035f);
        player.m_146926_(player.m_146909_() + (pitch - player.m_146909_()) * 0.035f);
    }

    @Nullable
    public String shaderName() {
        return activeShader;
    }

    private void updateShader() {
        // The first matching rule wins, from stare and early finale down to the other client
        // classes; with distortionShaders off, want stays null and any shader this class loaded is
        // removed.
        String want = null;
        if (EternityConfig.client.distortionShaders) {
            if (stareUntil > tick || (finaleStage >= 0 && finaleStage <= 2)) {
                want = "deconverge";
            } else if (finaleStage == 4 || (finaleStage == 3 && finaleTicks > 20) || (finaleStage == 5 && finaleTicks < 200)) {
                want = "desaturate";
            } else if (finaleStage == 7) {
                want = "deconverge";
            } else if (doomStage == 9) {
                want = pickDoomShader();
            } else if (doomStage == 10) {
                want = glitchUntil > tick ? "deconverge" : "desaturate";
            } else if (InBetweenerClient.INSTANCE.shader() != null) {
                want = InBetweenerClient.INSTANCE.shader();
            } else if (NexusClient.INSTANCE.sinking() > 0f) {
                want = NexusClient.INSTANCE.sinking() > 0.65f ? "desaturate" : "deconverge";
            } else if (OdinClient.INSTANCE.wantsShader()) {
                want = "eternity:odin";
            }
        }
        // Only a change in the wanted name touches the renderer.
        if (Objects.equals(want, activeShader)) {
            return;
        }
        if (want == null) {
            mc.f_91063_.m_109086_();
            activeShader = null;
        } else if (activeShader != null || mc.f_91063_.m_109149_() == null) {
            // A name with a colon is split into namespace and path: "eternity:odin" loads
            // shaders/post/odin.json in the eternity namespace, and "deconverge" loads
            // shaders/post/deconverge.json with no namespace given.
            int colon = want.indexOf(':');
            mc.f_91063_.m_109128_(colon < 0
                    ? new ResourceLocation("shaders/post/" + want + ".json")
                    : new ResourceLocation(want.substring(0, colon), "shaders/post/" + want.substring(colon + 1) + ".json"));
            activeShader = want;
        }
    }

    /**
     * Glitch windows win; otherwise desaturate past level 0.55 and no shader below it.
     */
    private String pickDoomShader() {
        if (glitchUntil > tick) {
            return "deconverge";
        }
        return doomLevel > 0.55f ? "desaturate" : null;
    }

    @SubscribeEvent
    public void onRenderWorldLast(RenderLevelStageEvent event) {
        // Draws once per frame, at the AFTER_WEATHER stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        LegacyGL.beginWorldLast(event);
        // The try/finally makes LegacyGL.end() run even on the early return when there is no view
        // entity.
        try {
            Entity view = mc.m_91288_();
            if (mc.f_91073_ == null || view == null) {
                return;
            }
            float pt = event.getPartialTick();
            // The camera point is interpolated by pt between the f_19790_, f_19791_ and f_19792_
            // values and the current position.
            Vec3 camera = new Vec3(view.f_19790_ + (view.m_20185_() - view.f_19790_) * pt,
                    view.f_19791_ + (view.m_20186_() - view.f_19791_) * pt,
                    view.f_19792_ + (view.m_20189_() - view.f_19792_) * pt);
            // GL state is captured before fog and culling changes and restored after all drawing.
            GlSnapshot before = GlSnapshot.take();
            LegacyGL.disableFog();
            // Intensity adds to the sky only past 0.8: finaleCosmic 0.5, pulse 0.2 and intensity
            // 1.0 sum to 0.75.
            float sky = finaleCosmic + cosmicPulse + skyBleed + Math.max(0.0f, intensity - 0.8f) * 0.25f;
            if (sky > 0.01f) {
                float amount = Math.min(1f, sky);
                // The sphere sits at 1.25 times the far plane, with culling off while it is drawn.
                double radius = RiftRenderer.farPlane() * 1.25;
                LegacyGL.disableCull();
                Cosmic.draw(() -> FxRenderer.skySphere(radius), 12, amount, amount * 1.3f, 1f, 0.8f, 1f, false);
                LegacyGL.enableCull();
            }
            FractureRenderer.renderAll(fractures.values(), pt, fractureSpread(), tick + pt);
            RiftRenderer.renderAll(rifts.values(), camera, pt);
            FxRenderer.renderAll(effects, camera, pt);
            renderFarColossus(camera, pt);
            before.restore();
        } finally {
            LegacyGL.end();
        }
    }

    private void renderFarColossus(Vec3 camera, float pt) {
        // The far figure is drawn only with presence in space, no nearby EntityEternity loaded,
        // and within 9000 blocks.
        if (!present || !space || nearby != null) {
            return;
        }
        double dx = ex - camera.f_82479_;
        double dy = ey - camera.f_82480_;
        double dz = ez - camera.f_82481_;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist > 9000.0) {
            return;
        }
        float scale = (float) EternityConfig.roaming.spaceScale;
        double[] p = RiftRenderer.project(dx, dy, dz, 7.4f * scale);
        // The figure faces the camera plus a slow sway of up to 40 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-dz, -dx)) - 90.0f + Mth.m_14031_((tick + pt) * 0.002f) * 40.0f;
        RenderEternity.drawFigure(p[0], p[1], p[2], yaw, 0f, 10.0f, (float) (scale * p[3]), 1f, tick + pt,
                EntityEternity.State.DRIFT, 0, dist * dist, false);
    }

    @SubscribeEvent
    public void onOverlay(RenderGuiEvent.Pre event) {
        // Always pairs beginGui with LegacyGL.end(), even on the early returns.
        LegacyGL.beginGui(event.getGuiGraphics());
        try {
            if (mc.f_91073_ == null) {
                return;
            }
            Window screen = event.getWindow();
            float now = tick + event.getPartialTick();
            // In doom stage 11 only the full void overlay is drawn.
            if (doomStage == 11) {
                ScreenFx.renderVoid(screen.m_85445_(), screen.m_85446_(), now, 1f);
                return;
            }
            float strength = (float) EternityConfig.client.presenceStrength;
            // At intensity 0.8, strength 1 and darkBoost 0.1, darkness is 0.22; a stare adds 0.5
            // to the vignette.
            float darkness = intensity * 0.15f * strength + darkBoost;
            float vignette = intensity * 0.5f * strength + vignettePulse + (stareUntil > tick ? 0.5f : 0.0f);
            // With reduceFlashing the drawn flash never exceeds 0.3; the stored flash is
            // unchanged.
            float shownFlash = EternityConfig.client.reduceFlashing ? Math.min(flash, 0.3f) : flash;
            if (darkness < 0.005f && vignette < 0.01f && cracks < 0.01f && shownFlash < 0.005f) {
                return;
            }
            ScreenFx.render(screen.m_85445_(), screen.m_85446_(), darkness, vignette, cracks, shownFlash, flashR, flashG, flashB, now);
            // In stage 10 past 0.75 the void fades in over the last quarter: alpha (level - 0.75)
            // × 4, so 0.875 gives 0.5.
            if (doomStage == 10 && doomLevel > 0.75f) {
                ScreenFx.renderVoid(screen.m_85445_(), screen.m_85446_(), now, (doomLevel - 0.75f) * 4.0f);
            }
        } finally {
            LegacyGL.end();
        }
    }

    @SubscribeEvent
    public void onFogColour(ViewportEvent.ComputeFogColor event) {
        // Blends the fog toward (0.02, 0, 0.05) by k, capped at 1: intensity 1 at strength 1 with
        // no finale gives k 0.4.
        float k = Math.min(1f, intensity * 0.4f * (float) EternityConfig.client.presenceStrength + finaleCosmic * 0.6f);
        if (k > 0.001f) {
            event.setRed(event.getRed() * (1f - k) + 0.02f * k);
            event.setGreen(event.getGreen() * (1f - k));
            event.setBlue(event.getBlue() * (1f - k) + 0.05f * k);
        }
        // Doom blends further toward (0.30, 0.13, 0.20) by up to 0.55, using the full weight in
        // stage 10.
        if (doomStage == 9 || doomStage == 10) {
            float d = doomStage == 10 ? 1f : doomLevel;
            float mix = 0.55f * d;
            event.setRed(event.getRed() * (1f - mix) + mix * 0.30f);
            event.setGreen(event.getGreen() * (1f - mix) + mix * 0.13f);
            event.setBlue(event.getBlue() * (1f - mix) + mix * 0.20f);
        }
    }

    @SubscribeEvent
    public void onFog(ViewportEvent.RenderFog event) {
        // Fog is left alone when the player has MobEffects.f_19610_ or the camera block is not
        // AIR.
        if (mc.f_91074_ == null || mc.f_91074_.m_21023_(MobEffects.f_19610_)
                || LegacyMaterial.of(event.getCamera().getBlockAtCamera()) != LegacyMaterial.AIR) {
            return;
        }
        float far = event.getFarPlaneDistance();
        // Doom stages 10 and 11 close the fog in: a far plane of 192 at level 0.5 becomes near
        // 38.4 and far 100.8, never below 2.
        if (doomStage == 10 || doomStage == 11) {
            float o = doomStage == 11 ? 1f : doomLevel;
            event.setNearPlaneDistance(far * 0.4f * (1f - o));
            event.setFarPlaneDistance(Math.max(2f, far * (1f - 0.95f * o)));
            // Forge only uses the changed fog distances when the event is cancelled.
            event.setCanceled(true);
            return;
        }
        // Ordinary fog thickens with k up to 0.7: at k 0.5 a far plane of 192 becomes near 86.4
        // and far 148.8.
        float k = Math.min(0.7f, intensity * 0.45f * (float) EternityConfig.client.presenceStrength + finaleCosmic * 0.3f
                + (doomStage == 9 ? 0.30f * doomLevel : 0f));
        if (k < 0.01f) {
            return;
        }
        event.setNearPlaneDistance(far * (0.75f - 0.6f * k));
        event.setFarPlaneDistance(far * (1f - 0.45f * k));
        event.setCanceled(true);
    }

    @SubscribeEvent
    public void onCamera(ViewportEvent.ComputeCameraAngles event) {
        // The screenShake setting also turns off the doom tilt.
        if (!EternityConfig.client.screenShake) {
            return;
        }
        float amp = shake;
        float t = tick + (float) event.getPartialTick();
        float tilt = 0f;
        if (doomStage == 9) {
            // Doom tilt is a slow roll of up to 9 degrees scaled by doomLevel.
            tilt = (Mth.m_14031_(t * 0.004f) * 7.0f + Mth.m_14031_(t * 0.017f) * 2.0f) * doomLevel;
        } else if (doomStage == 10) {
            tilt = 9.0f * Mth.m_14031_(t * 0.01f) * doomLevel;
        }
        if (amp < 0.001f && tilt == 0f) {
            return;
        }
        // Sums of sines at unrelated rates make the shake look irregular; roll gets twice the yaw
        // and pitch amplitude.
        event.setYaw(event.getYaw() + (Mth.m_14031_(t * 2.3f) + Mth.m_14031_(t * 5.1f) * 0.5f) * amp * 0.8f);
        event.setPitch(event.getPitch() + (Mth.m_14031_(t * 3.7f) + Mth.m_14031_(t * 1.3f) * 0.5f) * amp * 0.8f);
        event.setRoll(event.getRoll() + Mth.m_14031_(t * 1.1f) * amp * 1.6f + tilt);
    }

    @SubscribeEvent
    public void onFov(ComputeFovModifierEvent event) {
        if (Math.abs(fovPull) > 0.001f) {
            // A positive pull narrows the view and a negative one widens it: 0.45 multiplies the
            // modifier by 0.55.
            event.setNewFovModifier(event.getNewFovModifier() * (1f - fovPull));
        }
    }

    @SubscribeEvent
    public void onPlaySound(PlaySoundEvent event) {
        var sound = event.getSound();
        if (sound == null) {
            return;
        }
        // Fight music is never touched here, even during silence.
        if (FightMusic.isFightMusic(sound)) {
            return;
        }
        boolean music = sound.m_8070_() == SoundSource.MUSIC;
        // The mod's own non-music sounds always pass, which lets cues play inside a silence.
        if ("eternity".equals(sound.m_7904_().m_135827_()) && !music) {
            return;
        }
        if (isSilenced()) {
            event.setSound(null);
        } else if (music && holdsMusic()) {
            event.setSound(null);
        }
    }

    @SubscribeEvent
    public void onWorldUnload(LevelEvent.Unload event) {
        // Clears only for levels whose m_5776_ check passes.
        if (event.getLevel().m_5776_()) {
            clearWorld();
        }
    }

    @SubscribeEvent
    public void onDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // Runs through mc.execute so the reset happens on the client's main thread.
        mc.execute(this::resetAll);
    }

    /**
     * Drops per-world state only: rift loops stop at once, while the timeline, beds, shader and
     * finale or doom state carry over.
     */
    private void clearWorld() {
        for (Rift rift : rifts.values()) {
            if (rift.loop != null) {
                mc.m_91106_().m_120399_(rift.loop);
            }
        }
        rifts.clear();
        effects.clear();
        fractures.clear();
        present = false;
        hunted = false;
        nearby = null;
        stareUntil = -1;
    }

    /**
     * Full reset on logout: everything clearWorld does, plus the timeline, beds, contain loop, all
     * levels, finale and doom state, and any shader this class loaded.
     */
    private void resetAll() {
        clearWorld();
        timeline.clear();
        drone.stop();
        wind.stop();
        abyss.stop();
        encounter.stop();
        drums = null;
        if (containLoop != null) {
            mc.m_91106_().m_120399_(containLoop);
            containLoop = null;
        }
        containLevel = 0f;
        doomStage = -1;
        doomLevel = 0f;
        finaleStage = -1;
        finaleCosmic = 0f;
        fovPull = 0f;
        cracks = 0f;
        shake = 0f;
        flash = 0f;
        vignettePulse = 0f;
        cosmicPulse = 0f;
        skyBleed = 0f;
        darkBoost = 0f;
        intensity = 0f;
        heraldStart = heraldEnd = -1;
        silenceUntil = 0;
        if (activeShader != null) {
            mc.f_91063_.m_109086_();
            activeShader = null;
        }
    }

    private boolean isSilenced() {
        // Silence comes from a timed window, finale stage 4 or the doom void.
        return silenceUntil > tick || finaleStage == 4 || doomStage == 11;
    }

    /**
     * True when silence, intensity above 0.3, any finale or doom stage, or being hunted should
     * keep music off; onPlaySound uses it.
     */
    public boolean holdsMusic() {
        return isSilenced() || intensity > 0.3f || finaleStage >= 0 || doomStage >= 0 || hunted;
    }

    @Nullable
    public EntityEternity foe() {
        // Returns the nearby entity only while hunted, it is not dying, and no finale or doom
        // runs.
        return hunted && nearby != null && !nearby.isDying() && finaleStage < 0 && doomStage < 0 ? nearby : null;
    }

    public boolean inVoid() {
        return doomStage == 11;
    }

    /**
     * Extends the silence but never shortens it, and cuts already playing world sounds on every
     * call.
     */
    private void silence(int ticks) {
        silenceUntil = Math.max(silenceUntil, tick + ticks);
        stopWorldSounds();
    }

    private void stopWorldSounds() {
        var handler = mc.m_91106_();
        for (SoundSource category : WORLD_CATEGORIES) {
            handler.m_120386_(null, category);
        }
    }

    /**
     * The delay is counted from the current tick; a task added during handle() with delay 0 runs
     * at the start of the next tick.
     */
    private void later(int delay, Runnable task) {
        timeline.add(new Timed(tick + delay, task));
    }

    private void runTimeline() {
        if (timeline.isEmpty()) {
            return;
        }
        // Due tasks are collected before any runs, so a task that calls later() adds to the
        // timeline without disturbing the iteration; such a task runs on a following tick at the
        // earliest.
        List<Timed> due = new ArrayList<>();
        var it = timeline.iterator();
        while (it.hasNext()) {
            Timed timed = it.next();
            if (timed.at <= tick) {
                due.add(timed);
                it.remove();
            }
        }
        for (Timed timed : due) {
            timed.task.run();
        }
    }

    /**
     * Each black hole reaches 5 times its radius plus 20: radius 4 gives 40, and at 10 blocks k is
     * 0.75, so shake 0.975, vignette 0.45, dark 0.15.
     */
    private void feelBlackHoles() {
        Vec3 eyes = mc.f_91074_.m_20299_(1f);
        for (FxRenderer.Fx fx : effects) {
            if (fx instanceof FxRenderer.BlackHole) {
                FxRenderer.BlackHole hole = (FxRenderer.BlackHole) fx;
                double r = hole.radius(0f);
                double d = eyes.m_82554_(hole.centre);
                double reach = r * 5.0 + 20.0;
                if (d < reach) {
                    float k = (float) (1.0 - d / reach);
                    shake = Math.max(shake, 1.3f * k);
                    vignettePulse = Math.max(vignettePulse, 0.6f * k);
                    darkBoost = Math.max(darkBoost, 0.2f * k);
                }
            }
        }
    }

    /**
     * A short-lived client rift with a fresh negative id and no loop; tickRifts removes it when it
     * dies.
     */
    private void miniRift(Vec3 at, float height, int lifetime) {
        Rift rift = new Rift(localIds--, at.f_82479_, at.f_82480_, at.f_82481_, height, rand.nextLong(), false);
        rift.lifetime = lifetime;
        rifts.put(rift.id, rift);
    }

    /**
     * Spawns count particles plus one slower particle on every third index: a count of 40 adds 14.
     */
    private void burst(Vec3 at, int count, double speed) {
        for (int i = 0; i < count; i++) {
            mc.f_91073_.m_7106_(ParticleTypes.f_123760_, at.f_82479_, at.f_82480_, at.f_82481_,
                    rand.nextGaussian() * speed, rand.nextGaussian() * speed, rand.nextGaussian() * speed);
            if (i % 3 == 0) {
                mc.f_91073_.m_7106_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_, at.f_82481_,
                        rand.nextGaussian() * speed * 0.1, rand.nextGaussian() * speed * 0.1, rand.nextGaussian() * speed * 0.1);
            }
        }
    }

    /**
     * Sets only the colour; callers raise flash separately.
     */
    private void flashColour(float r, float g, float b) {
        flashR = r;
        flashG = g;
        flashB = b;
    }

    @Nullable
    private EntityAstralRegulator findRegulator() {
        // Returns the first regulator found among loaded entities, or null.
        for (Entity entity : LoadedEntities.of(mc.f_91073_)) {
            if (entity instanceof EntityAstralRegulator) {
                return (EntityAstralRegulator) entity;
            }
        }
        return null;
    }

    /**
     * True when an absorption effect already exists, so stage 7 adds only one.
     */
    private boolean hasAbsorption() {
        for (FxRenderer.Fx fx : effects) {
            if (fx instanceof FxRenderer.Absorption) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private EntityEternity findNearby() {
        // Returns the first EntityEternity whose m_20270_ to the player is under 160, or null.
        for (Entity entity : LoadedEntities.of(mc.f_91073_)) {
            if (entity instanceof EntityEternity && entity.m_20270_(mc.f_91074_) < 160f) {
                return (EntityEternity) entity;
            }
        }
        return null;
    }

    /**
     * Distance in the x-z plane only.
     */
    private double horizontalDistance(double x, double z) {
        double dx = x - mc.f_91074_.m_20185_();
        double dz = z - mc.f_91074_.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * t, held to 0..1, picks the point on the segment from a to b nearest p; a len near zero
     * treats the segment as the single point a.
     */
    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        double len = ab.m_82556_();
        double t = len < 1e-6 ? 0.0 : Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / len, 0.0, 1.0);
        return p.m_82554_(a.m_82549_(ab.m_82490_(t)));
    }

    /**
     * Standard smoothstep: with edges 150 and 3500, x 1825 gives t 0.5 and a result of 0.5, and x
     * 987.5 gives t 0.25 and 0.15625.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        float t = Mth.m_14036_((x - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }
}
