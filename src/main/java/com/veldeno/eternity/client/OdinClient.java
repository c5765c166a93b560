/*
 * Client-side driver for Odin's fight visuals: effect() turns each MsgTribunalFx packet into
 * FxRenderer.Fx objects, screen shake, white flash, a darkness target and a music choice.
 * onClientTick moves darkness toward its target, decays shake and flash, ticks all effects, prunes
 * dead spears and ravens, and adds hoofbeat stomps under any running EntityOdin nearby. The render
 * and viewport handlers then read the same fields to draw effects after weather, tint fog, set
 * post-shader uniforms, draw a GUI veil and wobble the camera. clear() resets all of this when
 * mc.f_91073_ is gone or on logout.
 */
package com.veldeno.eternity.client;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.client.render.FxRenderer;
import com.veldeno.eternity.client.render.GlSnapshot;
import com.veldeno.eternity.client.render.OdinFx;
import com.veldeno.eternity.entity.EntityOdin;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.world.LoadedEntities;
import com.mojang.blaze3d.shaders.Uniform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

@OnlyIn(Dist.CLIENT)
public final class OdinClient {
    /**
     * Single shared instance; the private constructor stops any other from being made, so the
     * packet handler and every event handler see the same state.
     */
    public static final OdinClient INSTANCE = new OdinClient();

    private final Minecraft mc = Minecraft.m_91087_();
    /**
     * Owns every live effect; spears and ravens below are lookups by id into objects that also sit
     * in this list.
     */
    private final List<FxRenderer.Fx> effects = new ArrayList<>();
    private final Map<Integer, OdinFx.Spear> spears = new HashMap<>();
    private final Map<Integer, OdinFx.Raven> ravens = new HashMap<>();
    private final Random rand = new Random();
    private int tick;
    /**
     * dark moves toward darkTo by darkStep each unpaused tick; dark is the value every fog, shader
     * and veil handler reads.
     */
    private float dark, darkTo, darkStep;
    /**
     * Music mode chosen by the packet: 1 and 2 pick a track in wantsMusic, anything else means
     * none.
     */
    private int music;
    /**
     * Both only grow through Math.max when packets arrive and shrink each tick, so overlapping
     * hits keep the strongest one instead of adding up.
     */
    private float shake, flash;

    private OdinClient() {}

    /* ---------- network in ---------- */

    public void effect(MsgTribunalFx m) {
        // Packets arriving while either is null are dropped, since later branches spawn particles
        // into mc.f_91073_ and measure from mc.f_91074_.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        Vec3 at = new Vec3(m.x, m.y, m.z);
        Vec3 to = new Vec3(m.a, m.b, m.c);
        double dist = mc.f_91074_.m_20182_().m_82554_(at);
        long seed = rand.nextLong();

        switch (m.type) {
            case 81 -> {
                effects.add(new OdinFx.Bifrost(at, m.a, (int) m.b, m.time, seed));
                if (m.b > 0) {
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(
                            EternitySounds.ODIN_BIFROST.get(), 1.0f));
                    // Shake and flash scale with nearness; at dist 45, closeness(45, 90) is 0.5,
                    // so shake rises to at least 7 * 0.5 + 1.5 = 5.
                    shake = Math.max(shake, 7 * closeness(dist, 90) + 1.5f);
                    flash = Math.max(flash, 0.9f * closeness(dist, 120));
                } else {
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(
                            EternitySounds.ODIN_BIFROST.get(), 1.15f));
                    shake = Math.max(shake, 3 * closeness(dist, 60));
                }
            }
            case 82 -> effects.add(new OdinFx.Seal(at, m.a, m.time, seed));
            case 83 -> { // darkness target, fade length and music
                darkTo = (float) Mth.m_14008_(m.a, 0, 1);
                // The step is sized so the fade takes m.b ticks from the current value: going from
                // 0 to 1 with m.b = 40 moves 0.025 per tick. An m.b of 1 or less makes the whole
                // change happen in one tick.
                darkStep = (float) (Math.abs(darkTo - dark) / Math.max(1, m.b));
                music = (int) m.c;
            }
            case 84 -> {
                OdinFx.Spear s = spears.get(m.id);
                // An existing spear for this id is reused unless it has died, so a stream of
                // updates moves one effect instead of spawning duplicates.
                if (s == null || s.isDead()) {
                    s = new OdinFx.Spear(m.id, at);
                    spears.put(m.id, s);
                    effects.add(s);
                }
                s.update(at, to, m.time == 1);
            }
            case 85 -> {
                OdinFx.Spear s = spears.get(m.id);
                if (s != null) {
                    // Ending only removes the id lookup; the spear stays in effects until tickAll
                    // reports it dead.
                    s.end();
                    spears.remove(m.id);
                }
                // A non-positive size from the packet falls back to 1.2.
                double size = m.a > 0 ? m.a : 1.2;
                effects.add(new OdinFx.SpearHit(at, size, seed));
                shake = Math.max(shake, 3 * closeness(dist, 24));
                flash = Math.max(flash, 0.25f * closeness(dist, 14));
            }
            case 86 -> {
                effects.add(new OdinFx.Ring(at, m.a, m.time, seed));
                shake = Math.max(shake, 4 * closeness(dist, 30));
            }
            case 87 -> effects.add(new OdinFx.Mark(at, m.a, Math.max(1, m.time), seed));
            case 88 -> {
                effects.add(new OdinFx.Strike(at, m.a, seed));
                effects.add(new OdinFx.Flare(at.m_82520_(0, 1, 0), 1.2, seed));
                shake = Math.max(shake, 3.5f * closeness(dist, 30));
                flash = Math.max(flash, 0.3f * closeness(dist, 16));
            }
            case 89 -> {
                OdinFx.Raven r = ravens.get(m.id);
                // m.time 2 ends the raven and puts out 12 particles; otherwise the raven is moved,
                // and m.time 1 also adds a burst of 6.
                if (m.time == 2) {
                    if (r != null) {
                        r.end();
                        ravens.remove(m.id);
                    }
                    for (int i = 0; i < 12; i++) {
                        mc.f_91073_.m_7106_(ParticleTypes.f_123755_, m.x, m.y, m.z,
                                rand.nextGaussian() * 0.05, 0.05, rand.nextGaussian() * 0.05);
                    }
                } else {
                    if (r == null || r.isDead()) {
                        r = new OdinFx.Raven(m.id, at);
                        ravens.put(m.id, r);
                        effects.add(r);
                    }
                    r.update(at, to, m.time == 1);
                    if (m.time == 1) {
                        for (int i = 0; i < 6; i++) {
                            mc.f_91073_.m_7106_(ParticleTypes.f_123762_, m.x, m.y, m.z,
                                    rand.nextGaussian() * 0.08, rand.nextGaussian() * 0.08,
                                    rand.nextGaussian() * 0.08);
                        }
                    }
                }
            }
            case 90 -> {
                boolean step = m.time == 1;
                // m.time 1 is a light step with a fixed size of 0.9 and faint shake; any other
                // value is a full stomp of radius m.a with block debris.
                effects.add(new OdinFx.Stomp(at, step ? 0.9 : m.a, step, seed));
                if (!step) {
                    shake = Math.max(shake, 5 * closeness(dist, 28));
                    BlockParticleOption state = new BlockParticleOption(ParticleTypes.f_123794_,
                            mc.f_91073_.m_8055_(BlockPos.m_274446_(at).m_7495_()));
                    for (int i = 0; i < 40; i++) {
                        double ang = rand.nextDouble() * Math.PI * 2;
                        // Each of the 40 particles starts at a random angle and radius up to m.a
                        // and moves outward along that angle while rising 0.3 to 0.6.
                        double r = rand.nextDouble() * m.a;
                        mc.f_91073_.m_7106_(state, at.f_82479_ + Math.cos(ang) * r, at.f_82480_ + 0.1,
                                at.f_82481_ + Math.sin(ang) * r, Math.cos(ang) * 0.2,
                                0.3 + rand.nextDouble() * 0.3, Math.sin(ang) * 0.2);
                    }
                } else {
                    shake = Math.max(shake, 0.6f * closeness(dist, 10));
                }
            }
            // Math.max(1, m.time) keeps a zero or negative duration from reaching the effect; the
            // same guard appears on Mark, Vortex and Pull.
            case 91 -> effects.add(new OdinFx.Gather(m.id, Math.max(1, m.time), seed));
            case 92 -> {
                effects.add(new OdinFx.Flare(at, m.a, seed));
                flash = Math.max(flash, 0.5f * closeness(dist, 40));
            }
            case 93 -> effects.add(new OdinFx.Vortex(at, m.b, m.a, Math.max(1, m.time), seed));
            case 94 -> effects.add(new OdinFx.Pull((int) m.a, at, m.id, Math.max(1, m.time), seed));
            case 95 -> {
                Entity e = mc.f_91073_.m_6815_(m.id);
                // Centres on the entity with id m.id when it is loaded, otherwise on the packet
                // position.
                Vec3 c = e != null ? e.m_20182_() : at;
                BlockParticleOption sand = new BlockParticleOption(ParticleTypes.f_123814_,
                        Blocks.f_50135_.m_49966_());
                for (int i = 0; i < 160; i++) {
                    mc.f_91073_.m_7106_(sand, c.f_82479_ + rand.nextGaussian() * 1.2,
                            c.f_82480_ + rand.nextDouble() * 3.6,
                            c.f_82481_ + rand.nextGaussian() * 1.4, 0, 0, 0);
                }
            }
            default -> {
            }
        }
    }

    public float darkness() { return dark; }

    @Nullable
    public SoundEvent wantsMusic() {
        if (music == 1) return EternitySounds.MUSIC_PRISMS.get();
        // Mode 2 only asks for music while an EntityOdin is within 192 blocks; with none near it
        // returns null like any unknown mode.
        if (music == 2 && odinNear()) return EternitySounds.MUSIC_ODIN.get();
        return null;
    }

    /**
     * The 0.01 threshold stops the shader from being requested for the last tiny remnant of a
     * fade.
     */
    public boolean wantsShader() { return dark > 0.01f; }

    private boolean odinNear() {
        for (Entity e : LoadedEntities.of(mc.f_91073_)) {
            if (e instanceof EntityOdin && !e.m_213877_()
                    && e.m_20280_(mc.f_91074_) < 192.0 * 192.0) return true;
        }
        return false;
    }

    /* ---------- tick ---------- */

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Work runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        if (mc.f_91073_ == null) {
            // Once mc.f_91073_ is null, leftover effects or darkness are wiped so nothing carries
            // into the next world.
            if (!effects.isEmpty() || dark > 0) clear();
            return;
        }
        // While mc.m_91104_() is true, nothing below runs, so fades, decay and effects all hold
        // still.
        if (mc.m_91104_()) return;
        tick++;

        if (dark < darkTo) dark = Math.min(darkTo, dark + darkStep);
        else if (dark > darkTo) dark = Math.max(darkTo, dark - darkStep);

        // Per-tick decay: shake 5 falls to about 0.25 after 20 ticks, and flash falls a little
        // faster.
        shake *= 0.86f;
        flash *= 0.85f;

        FxRenderer.tickAll(effects);
        // Dead entries are dropped here so the next update for that id builds a fresh effect.
        spears.values().removeIf(FxRenderer.Fx::isDead);
        ravens.values().removeIf(FxRenderer.Fx::isDead);

        for (Entity e : LoadedEntities.of(mc.f_91073_)) {
            if (!(e instanceof EntityOdin o) || e.m_213877_()
                    || e.m_20280_(mc.f_91074_) > 96.0 * 96.0) continue;
            double speed = Math.sqrt(o.velX * o.velX + o.velZ * o.velZ);
            // A hoof stomp is added at most every third tick, and only while the Odin is running
            // and its horizontal speed is above 0.25.
            if (o.running > 0.5f && speed > 0.25 && tick % 3 == 0) {
                Vec3 fwd = o.forwardOf();
                // Turns the forward vector 90 degrees in the horizontal plane to get a sideways
                // axis.
                Vec3 right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
                double along = rand.nextBoolean() ? 1.3 : -0.9;
                // Picks a hoof 1.3 ahead or 0.9 behind the body and 0.3 to either side, lifted
                // 0.02 to sit just above the ground.
                Vec3 hoof = o.m_20182_().m_82549_(fwd.m_82490_(along))
                        .m_82549_(right.m_82490_(rand.nextBoolean() ? 0.3 : -0.3));
                effects.add(new OdinFx.Stomp(hoof.m_82520_(0, 0.02, 0), 0.9, true, rand.nextLong()));
            }
        }
    }

    /* ---------- render ---------- */

    @SubscribeEvent
    public void onRenderWorldLast(RenderLevelStageEvent event) {
        // Effects are drawn once per frame, at the AFTER_WEATHER stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        LegacyGL.beginWorldLast(event);
        // The finally block makes LegacyGL.end() run even on the early return below, keeping begin
        // and end paired.
        try {
            Entity view = mc.m_91288_();
            if (mc.f_91073_ == null || view == null || effects.isEmpty()) return;
            float pt = event.getPartialTick();
            // Camera position is interpolated by pt between the f_19790_ to f_19792_ values and
            // the current coordinates; pt 0.5 gives the midpoint.
            Vec3 camera = new Vec3(view.f_19790_ + (view.m_20185_() - view.f_19790_) * pt,
                    view.f_19791_ + (view.m_20186_() - view.f_19791_) * pt,
                    view.f_19792_ + (view.m_20189_() - view.f_19792_) * pt);
            // GL state is captured before drawing and restored afterwards, so effect rendering
            // leaves no state changes for later stages.
            GlSnapshot before = GlSnapshot.take();
            LegacyGL.setLightmapTextureCoords(33986, 240.0f, 240.0f);
            FxRenderer.renderAll(effects, camera, pt);
            before.restore();
        } finally {
            LegacyGL.end();
        }
    }

    @SubscribeEvent
    public void onRenderTick(TickEvent.RenderTickEvent event) {
        // Uniforms are only written when the active shader name is eternity:odin.
        if (event.phase != TickEvent.Phase.START
                || !"eternity:odin".equals(EternityClient.INSTANCE.shaderName())) return;
        PostChain group = mc.f_91063_.m_109149_();
        if (group == null) return;
        float k = dark;
        try {
            // The pass list is read from a private field by reflection; any runtime failure there
            // or below is swallowed, leaving the frame with its previous uniforms.
            List<PostPass> passes = ObfuscationReflectionHelper.getPrivateValue(PostChain.class, group, "f_110009_");
            for (PostPass pass : passes) {
                Uniform scale = pass.m_110074_().m_108952_("ColorScale");
                Uniform offset = pass.m_110074_().m_108952_("Offset");
                Uniform saturation = pass.m_110074_().m_108952_("Saturation");
                // Passes lacking any of the three uniforms are skipped.
                if (scale == null || offset == null || saturation == null) continue;
                // With full darkness (k = 1) colours scale by 1.42 and 1.50, shift down by about a
                // quarter, and saturation drops to 0.62.
                scale.m_5889_(1.0f + 0.42f * k, 1.0f + 0.42f * k, 1.0f + 0.50f * k);
                offset.m_5889_(-0.27f * k, -0.26f * k, -0.22f * k);
                saturation.m_5985_(1.0f - 0.38f * k);
            }
        } catch (RuntimeException ignored) {
        }
    }

    @SubscribeEvent
    public void onFogColour(ViewportEvent.ComputeFogColor event) {
        if (dark <= 0.001f) return;
        float k = dark * 0.88f;
        // Each channel moves toward a near-black blue by k; at dark 1 it goes 88 percent of the
        // way.
        event.setRed(event.getRed() + (0.020f - event.getRed()) * k);
        event.setGreen(event.getGreen() + (0.025f - event.getGreen()) * k);
        event.setBlue(event.getBlue() + (0.050f - event.getBlue()) * k);
    }

    @SubscribeEvent
    public void onFog(ViewportEvent.RenderFog event) {
        if (dark <= 0.001f) return;
        float far = event.getFarPlaneDistance();
        // At dark 1 and a far plane of 192, near becomes 9.6 and far 105.6, pulling fog in close.
        event.setNearPlaneDistance(far * (0.75f - 0.55f * dark) * 0.25f);
        event.setFarPlaneDistance(far * (1.0f - 0.45f * dark));
        // Cancelling the event is how Forge's fog event applies the changed distances.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public void onCamera(ViewportEvent.ComputeCameraAngles event) {
        // The config switch turns shake off entirely; values under 0.001 are treated as none.
        if (!EternityConfig.client.screenShake || shake < 0.001f) return;
        float t = tick + (float) event.getPartialTick();
        // Adding two sines at unrelated rates makes the wobble irregular; partial ticks in t keep
        // it smooth between ticks.
        event.setYaw(event.getYaw() + (Mth.m_14031_(t * 3.9f) + Mth.m_14031_(t * 8.1f) * 0.5f) * shake * 0.5f);
        event.setPitch(event.getPitch() + (Mth.m_14031_(t * 3.3f) + Mth.m_14031_(t * 7.3f) * 0.5f) * shake * 0.5f);
        event.setRoll(event.getRoll() + Mth.m_14031_(t * 2.1f) * shake * 0.7f);
    }

    @SubscribeEvent
    public void onOverlay(RenderGuiEvent.Post event) {
        LegacyGL.beginGui(event.getGuiGraphics());
        try {
            // With the eternity:odin shader active the veil is skipped, since the shader already
            // darkens; otherwise it is half the darkness.
            float veil = "eternity:odin".equals(EternityClient.INSTANCE.shaderName()) ? 0 : dark * 0.5f;
            if (veil < 0.005f && flash < 0.01f) return;
            int w = event.getWindow().m_85445_();
            int h = event.getWindow().m_85446_();
            LegacyGL.disableDepth();
            LegacyGL.enableBlend();
            // Alpha sits in the top byte: veil 0.5 gives 127, and flash is clamped to 1 so its
            // alpha never exceeds 200.
            if (veil >= 0.005f) LegacyGui.drawRect(0, 0, w, h, ((int) (veil * 255) << 24) | 0x04060C);
            if (flash >= 0.01f) LegacyGui.drawRect(0, 0, w, h, ((int) (Math.min(1, flash) * 200) << 24) | 0xEAF6FF);
            LegacyGL.enableDepth();
        } finally {
            LegacyGL.end();
        }
    }

    @SubscribeEvent
    public void onDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // The reset is handed to mc.execute, so it runs as a task on Minecraft's executor rather
        // than inside the event call.
        mc.execute(this::clear);
    }

    private void clear() {
        effects.clear();
        spears.clear();
        ravens.clear();
        // darkStep is left as is; with dark equal to darkTo, the tick step does nothing until a
        // new target arrives.
        darkTo = dark = 0;
        music = 0;
        flash = shake = 0;
    }

    /** 1 at point blank, 0 at {@code range}. */
    private static float closeness(double dist, double range) {
        // Linear falloff clamped to 0..1; dist 6 with range 24 gives 0.75, and anything beyond
        // range gives 0.
        return (float) Mth.m_14008_(1.0 - dist / range, 0, 1);
    }
}
