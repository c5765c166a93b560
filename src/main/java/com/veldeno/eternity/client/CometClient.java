package com.veldeno.eternity.client;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.render.CometRenderer;
import com.veldeno.eternity.client.render.FxRenderer;
import com.veldeno.eternity.client.render.ScreenFx;
import com.veldeno.eternity.client.sound.LoopSound;
import com.veldeno.eternity.client.sound.SoundFx;
import com.veldeno.eternity.entity.EntityCosmicComet;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgComet;
import com.veldeno.eternity.network.MsgStrikeComet;
import com.veldeno.eternity.world.LoadedEntities;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Client side of the comet: tracks its position from {@link MsgComet} syncs,
 * plays the effects of the dispatched events, renders the body, the relic, the
 * effects and the glare, drives the screen overlay, the camera shake and the
 * looping roar, and forwards player attacks on the comet to the server.
 */
@OnlyIn(Dist.CLIENT)
public final class CometClient {

    /**
     * This is a single shared instance. The private constructor prevents others.
     */
    public static final CometClient INSTANCE = new CometClient();

    /**
     * The crack wind-up and the departure fade both run in ticks of stageTicks.
     */
    private static final int CRACK_TICKS = 100;
    private static final int DEPART_TICKS = 110;

    private final Minecraft mc = Minecraft.m_91087_();
    private final Random rand = new Random();
    private final List<FxRenderer.Fx> effects = new ArrayList<>();

    // ---- tracked presence -----------------------------------------------------

    private boolean active;
    private boolean space;
    private byte stage;
    private int stageTicks;
    private int sinceSync;

    // The raw target is advanced by the velocity every tick, the smoothed centre
    // chases it (0.3 per tick), and the previous centre is kept for lerping to
    // the render partial tick.
    private double px, py, pz;   // previous smoothed center
    private double x, y, z;      // smoothed current center
    private double tx, ty, tz;   // raw target position
    private double vx, vy, vz;   // tick-to-tick offset (advance the center between syncs)
    private Vec3 heading = new Vec3(1, 0, 0);
    private float radius = 7f;
    private float integrity = 1f;
    private float fade;
    private EntityCosmicComet body; // loaded comet entity; its position is used as the centre when present

    // ---- per-frame level state ------------------------------------------------

    private int tick;
    private float heat;
    private float shake;       // camera trauma
    private float flash;       // screen whiteout intensity, 0..1
    private float flashR = 1f, flashG = 1f, flashB = 1f;

    private LoopSound roar;

    private float glare;       // smoothed glare / corona strength
    private boolean occluded;  // something blocks the line of sight to the mass

    // The revealed relic, shown until removed or 200 ticks have passed.
    private Vec3 relic;
    private int relicSeen;

    private CometClient() {
    }

    // ---- network dispatch -----------------------------------------------------

    public void handle(MsgComet m) {
        // Messages are ignored while there is no level or player, since every effect needs both.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        Vec3 at = new Vec3(m.x, m.y, m.z);
        // The distance is measured from the player's eyes. It scales the impact, blast and shatter
        // effects.
        double dist = mc.f_91074_.m_20299_(1f).m_82554_(at);

        switch (m.type) {
            case 0 -> onSync(m);
            case 1 -> hide();
            case 2 -> {
                // Appearance: a horn plus a rift carried from its direction,
                // and a chat announcement.
                double angle = SoundFx.angleTo(m.x, m.z);
                SoundFx.carried(EternitySounds.FAR_HORN.get(), 1.0f, 0.6f, angle);
                SoundFx.carried(EternitySounds.FAR_RIFT.get(), 0.6f, 1.4f, angle);
                announce(m.space ? "eternity.comet.appear_space" : "eternity.comet.appear");
            }
            case 3 -> {
                // Impact: a burst of sparks and a thunderclap scaled by how near
                // we are (silent when it lands across the world).
                sparks(at, 14, 0.4);
                // The impact is heard within radius + 96 blocks. With radius 7 at 51 blocks,
                // closeness is 0.5. Beyond that range stereo drops it.
                stereo(EternitySounds.COMET_IMPACT.get(), closeness(dist, m.radius + 96.0), 0.85f + rand.nextFloat() * 0.3f);
                if (dist < m.radius + 16.0) {
                    flash(0.12f, 1f, 0.85f, 0.6f);
                    shake = Math.max(shake, 0.4f);
                }
            }
            case 4 -> {
                // A small particle burst at the reported spot.
                for (int i = 0; i < 10; i++) {
                    mc.f_91073_.m_6493_(ParticleTypes.f_123755_, true, m.x, m.y, m.z,
                            rand.nextGaussian() * 0.1, rand.nextGaussian() * 0.1, rand.nextGaussian() * 0.1);
                    mc.f_91073_.m_6493_(ParticleTypes.f_123744_, true, m.x, m.y, m.z,
                            rand.nextGaussian() * 0.15, rand.nextGaussian() * 0.15, rand.nextGaussian() * 0.15);
                }
            }
            case 5 -> {
                // The blast: a shockwave of the blast radius, a deep boom,
                // a screen flash, and a shake that scales with proximity.
                float r = m.radius;
                effects.add(new FxRenderer.Shockwave(at, r, 40, true));
                // Closeness here spans twice the blast radius. The sound, flash and shake all grow
                // with it.
                float close = closeness(dist, r * 2.0);
                stereo(EternitySounds.COMET_BLAST.get(), 0.3f + 0.9f * close, 0.9f + rand.nextFloat() * 0.2f);
                flash(0.25f + 0.4f * close, 1f, 0.65f, 0.3f);
                shake = Math.max(shake, 0.6f + 2.0f * close);
            }
            case 6 -> {
                // A flash plus a far horn carried from its direction.
                flash(0.35f, 1f, 0.9f, 0.7f);
                SoundFx.carried(EternitySounds.FAR_HORN.get(), 1.0f, 0.45f, SoundFx.angleTo(m.x, m.z));
            }
            case 7 -> shatter(at, m.radius, dist);
            case 8 -> announce("eternity.comet.depart");
            // Revealing restarts the relic's 200-tick lifetime.
            case 9 -> { relic = at; relicSeen = 0; }   // the relic, revealed
            case 10 -> relic = null;                   // ...and gone
            default -> { }
        }
    }

    private void onSync(MsgComet m) {
        if (!active) {
            // First report: cut cleanly to the spot rather than gliding in from
            // wherever the smoothed position last sat.
            active = true;
            fade = 0f;
            // The previous, smoothed and target positions all start on the report, so the first
            // lerp has no jump and the chase starts with no gap.
            this.tx = this.x = this.px = m.x;
            this.ty = this.y = this.py = m.y;
            this.tz = this.z = this.pz = m.z;
        } else {
            tx = m.x;
            ty = m.y;
            tz = m.z;
        }
        vx = m.vx;
        vy = m.vy;
        vz = m.vz;
        // Only a real velocity is a meaningful heading; a stationary report
        // must not wipe the trail direction.
        if (vx * vx + vy * vy + vz * vz > 1.0E-6) {
            // The heading is normalised, so the trail offsets scale only with radius.
            heading = new Vec3(vx, vy, vz).m_82541_();
        }
        radius = m.radius;
        integrity = m.integrity;
        space = m.space;
        // The stage timer restarts only when the stage actually changes.
        if (m.stage != stage) {
            stage = m.stage;
            stageTicks = 0;
        }
        // This restarts the retire countdown in onClientTick.
        sinceSync = 0;
    }

    /** The mass breaking apart: shards, nebula, reveal, two shockwaves, flash, shake and sound, then the comet hides. */
    private void shatter(Vec3 at, float rock, double dist) {
        // The shatter scale is twice the rock radius. Rock 7 gives r 14, shockwaves of 196 and
        // 420, and closeness over 560 blocks.
        float r = rock * 2f;
        effects.add(new CometRenderer.Shards(at, r));
        effects.add(new CometRenderer.Nebula(at, r));
        effects.add(new CometRenderer.Reveal(at, r));
        effects.add(new FxRenderer.Shockwave(at, r * 14.0, 60, true));
        effects.add(new FxRenderer.Shockwave(at, r * 30.0, 140, true));
        float close = closeness(dist, r * 40.0);
        flash(1f, 1f, 1f, 1f);
        shake = Math.max(shake, 1.0f + 3.0f * close);
        stereo(EternitySounds.COMET_BLAST.get(), 0.5f + 1.0f * close, 0.6f);
        stereo(EternitySounds.COMET_IMPACT.get(), 0.4f + 1.0f * close, 0.5f);
        SoundFx.everywhere(SoundEvents.f_11913_, SoundSource.HOSTILE, 0.3f + 0.9f * close, 0.4f);
        SoundFx.carried(EternitySounds.FAR_HORN.get(), 1.0f, 0.5f,
                SoundFx.angleTo(at.f_82479_, at.f_82481_));
        sparks(at, 120, 2.0);
        // Hiding comes last. The effects just added stay in the list and keep rendering, and the
        // roar fades out.
        hide();
    }

    private void hide() {
        active = false;
        body = null;
        heat = 0;
        // The roar reference is dropped so a later appearance starts a fresh loop.
        if (roar != null) {
            roar.fadeOut();
            roar = null;
        }
    }

    // ---- ticking --------------------------------------------------------------

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, and nothing runs while paused, so decays and timers freeze
        // with the game.
        if (event.phase != TickEvent.Phase.END || mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) {
            return;
        }
        tick++;
        FxRenderer.tickAll(effects);

        // Trauma and whiteout bleed off even while the comet is absent.
        shake *= 0.90f;
        flash *= 0.88f;

        // The relic expires 200 ticks after it is revealed. A new reveal resets the count.
        if (relic != null && ++relicSeen > 200) {
            relic = null;
        }

        // Glare is zeroed so the corona and dazzle vanish as soon as the comet hides.
        if (!active) {
            glare = 0f;
            return;
        }

        // sinceSync is reset by every sync report.
        if (++sinceSync > 100) { // ~5 seconds with no report: gently retire
            hide();
            return;
        }
        stageTicks++;

        // Advance the drawn center along the velocity every logic tick so it
        // glides continuously between position reports. The raw target carries
        // the velocity; the smoothed center chases it.
        tx += vx;
        // The target keeps moving with the last reported velocity, so the comet keeps gliding
        // between reports instead of stopping and jumping.
        ty += vy;
        tz += vz;
        px = x;
        py = y;
        pz = z;
        // The smoothed centre closes 30% of the gap each tick. After 5 ticks about 17% of a sudden
        // jump remains (0.7^5 ≈ 0.17).
        x += (tx - x) * 0.3;
        y += (ty - y) * 0.3;
        z += (tz - z) * 0.3;

        // The departing comet fades out over DEPART_TICKS.
        float target = (stage == 2) ? Math.max(0f, 1f - stageTicks / (float) DEPART_TICKS) : 1f;
        fade += (target - fade) * (stage == 2 ? 0.2f : 0.04f);

        // A removed entity, or one from another level, is dropped. Drawing then falls back to the
        // tracked position.
        if (body != null && (body.m_213877_() || body.m_9236_() != mc.f_91073_)) {
            body = null;
        }
        // The entity is rescanned only every 10 ticks to limit the cost of walking loaded
        // entities.
        if (body == null && tick % 10 == 0) {
            body = findBody();
        }

        Vec3 c = centre(1f);
        double dist = mc.f_91074_.m_20299_(1f).m_82554_(c);
        double range = space ? EternityConfig.comet.spaceHeatRange : EternityConfig.comet.overworldHeatRange;
        // 1 at the surface, falling linearly to 0 over the heat range.
        heat = (float) Mth.m_14008_(1.0 - (dist - radius) / range, 0.0, 1.0);

        // Heat is squared, so shake from heat stays small until close. Heat 0.5 gives only 0.2.
        shake = Math.max(shake, heat * heat * 0.8f);
        if (stage == 1) { // cracking: the shake winds up over CRACK_TICKS
            // The wind-up caps at 1 after CRACK_TICKS. At point-blank the shake reaches 0.5 + 2.5
            // = 3.0.
            float p = Math.min(1f, stageTicks / (float) CRACK_TICKS);
            shake = Math.max(shake, p * (0.5f + 2.5f * closeness(dist, radius * 20.0)));
        }

        updateRoar(dist);
        updateGlare(c, dist);
        // Particles are spawned only within radius * 6 + 300. With radius 7 that is 342 blocks.
        if (dist < radius * 6.0 + 300.0) {
            trail(c);
        }
    }

    /**
     * Glare strength: grows when looking toward the comet and with distance
     * from it, scaled by the fade, and drops to zero while a line-of-sight ray
     * cast finds something in the way.
     */
    private void updateGlare(Vec3 c, double dist) {
        Vec3 eyes = mc.f_91074_.m_20299_(1f);
        Vec3 toward = c.m_82546_(eyes).m_82541_();
        // The occlusion ray cast runs only every 5 ticks.
        if (tick % 5 == 0) {
            // The ray is capped at 256 blocks. A farther comet counts as visible when the first
            // 256 blocks are clear. Between casts the last result is reused for up to 4 ticks.
            occluded = mc.f_91073_.m_45547_(new ClipContext(eyes,
                    eyes.m_82549_(toward.m_82490_(Math.min(dist, 256))),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null)).m_6662_() != HitResult.Type.MISS;
        }
        // Facing: ramps in as the view direction comes within about 35 degrees.
        float facing = smoothstep(0.82f, 1.0f, (float) mc.f_91074_.m_20252_(1f).m_82526_(toward));
        // With radius 7 the glare ramps in from 124 to 480 blocks away, so a near comet does not
        // dazzle.
        float distant = smoothstep((float) (radius * 12.0 + 40.0), (float) (radius * 40.0 + 200.0), (float) dist);
        float target = occluded ? 0f : facing * fade * distant * 0.85f;
        glare += (target - glare) * 0.3f;
    }

    /**
     * The looping roar of a nearby comet: a squared linear falloff with
     * distance, louder while it is cracking open, scaled by the fade.
     */
    private void updateRoar(double dist) {
        // With radius 7 the roar falls silent at 880 blocks. At 440 it is 0.5, which squared and
        // scaled gives 0.325. The cracking bonus can push the volume above 1 before the fade
        // applies.
        float volume = (float) Mth.m_14008_(1.0 - dist / (radius * 40.0 + 600.0), 0.0, 1.0);
        volume = volume * volume * 1.3f + (stage == 1 ? 0.6f : 0f);
        volume *= fade;
        // A new loop starts whenever there is none or the current one reports it is done. The
        // target volume is then updated every tick.
        if (roar == null || roar.m_7801_()) {
            roar = new LoopSound(EternitySounds.COMET_FLYBY.get(), SoundSource.HOSTILE, true, 0.05f)
                    .pitch(space ? 0.75f : 1.0f);
            SoundFx.play(roar);
        }
        roar.setTarget(volume);
    }

    /** The trail: particles around the surface and a wake streaming out behind it. */
    private void trail(Vec3 c) {
        for (int i = 0; i < 8; i++) {
            Vec3 dir = new Vec3(rand.nextGaussian(), rand.nextGaussian(), rand.nextGaussian()).m_82541_();
            Vec3 at = c.m_82549_(dir.m_82490_(radius * (1.05 + rand.nextDouble() * 0.5)));
            mc.f_91073_.m_6493_(ParticleTypes.f_123815_, true, at.f_82479_, at.f_82480_, at.f_82481_,
                    dir.f_82479_ * 0.1 - heading.f_82479_ * 0.4,
                    dir.f_82480_ * 0.1 - heading.f_82480_ * 0.4,
                    dir.f_82481_ * 0.1 - heading.f_82481_ * 0.4);
        }
        for (int i = 0; i < 10; i++) {
            // Multiplying two uniform values skews u toward 0. The wake can reach up to 41 radii
            // behind, and its spread grows from 0.5 to 5.5 radii.
            double u = rand.nextDouble() * rand.nextDouble(); // clustered near the body
            double spread = radius * (0.5 + u * 5.0);
            Vec3 at = c.m_82546_(heading.m_82490_(radius * (1.0 + u * 40.0)))
                    .m_82520_(rand.nextGaussian() * spread, rand.nextGaussian() * spread, rand.nextGaussian() * spread);
            mc.f_91073_.m_6493_(i % 3 == 0 ? ParticleTypes.f_123815_ : ParticleTypes.f_123810_, true,
                    at.f_82479_, at.f_82480_, at.f_82481_,
                    -heading.f_82479_ * 0.2, -heading.f_82480_ * 0.2, -heading.f_82481_ * 0.2);
        }
    }

    // ---- world rendering ------------------------------------------------------

    @SubscribeEvent
    public void onRenderWorldLast(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        LegacyGL.beginWorldLast(event);
        try {
        Entity view = mc.m_91288_();
        // Returning here still reaches the finally block, so LegacyGL.end always pairs with
        // beginWorldLast.
        if (mc.f_91073_ == null || view == null || (!active && effects.isEmpty() && relic == null)) {
            return;
        }
        float pt = event.getPartialTick();
        Vec3 camera = new Vec3(
                view.f_19790_ + (view.m_20185_() - view.f_19790_) * pt,
                view.f_19791_ + (view.m_20186_() - view.f_19791_) * pt,
                view.f_19792_ + (view.m_20189_() - view.f_19792_) * pt);

        // A nearly faded comet is not drawn at all.
        if (active && fade > 0.003f) {
            // Crack progress is shown only during stage 1, over CRACK_TICKS.
            float cracking = (stage == 1) ? Math.min(1f, (stageTicks + pt) / (float) CRACK_TICKS) : 0f;
            CometRenderer.render(centre(pt).m_82546_(camera), heading, radius, integrity,
                    cracking, fade, tick + pt);
        }
        FxRenderer.renderAll(effects, camera, pt);

        // The revealed relic.
        if (relic != null) {
            CometRenderer.relic(relic.m_82546_(camera), tick + pt);
        }

        // The corona last, over whatever it floats in front of.
        if (active && glare > 0.01f) {
            CometRenderer.flare(centre(pt).m_82546_(camera), view.m_20252_(pt),
                    radius, glare, tick + pt);
        }
        } finally {
            LegacyGL.end();
        }
    }

    /** Draw centre: the loaded comet entity when present, else the smoothed tracked position. */
    private Vec3 centre(float pt) {
        if (body != null) {
            // This is lifted by half the entity height so it is the middle of the body, not its
            // base.
            return new Vec3(body.f_19790_ + (body.m_20185_() - body.f_19790_) * pt,
                    body.f_19791_ + (body.m_20186_() - body.f_19791_) * pt + body.m_20206_() / 2.0,
                    body.f_19792_ + (body.m_20189_() - body.f_19792_) * pt);
        }
        return new Vec3(px + (x - px) * pt, py + (y - py) * pt, pz + (z - pz) * pt);
    }

    // ---- screen overlay -------------------------------------------------------

    @SubscribeEvent
    public void onOverlay(RenderGuiEvent.Pre event) {
        LegacyGL.beginGui(event.getGuiGraphics());
        try {
        if (mc.f_91073_ == null) {
            return;
        }
        float burn = heat * heat * 0.35f;
        // Reduced flashing caps the whiteout at 0.30 and lowers the glare dazzle.
        float shown = EternityConfig.client.reduceFlashing ? Math.min(flash, 0.30f) : flash;
        float dazzle = glare * glare * (EternityConfig.client.reduceFlashing ? 0.12f : 0.30f);
        Window screen = event.getWindow();
        // Glare whiteout first so the heat / flash tint draws over it.
        if (dazzle > 0.005f) {
            ScreenFx.render(screen.m_85445_(), screen.m_85446_(),
                    0f, 0f, 0f, dazzle, 0.75f, 0.88f, 1f, tick + event.getPartialTick());
        }
        // Returning here still runs the finally block that ends the GUI state.
        if (burn < 0.005f && shown < 0.005f) {
            return;
        }
        // The flash colour is used only while it outweighs the heat burn. Otherwise the orange
        // heat tint (1, 0.5, 0.15) shows.
        boolean flashing = shown > burn;
        ScreenFx.render(screen.m_85445_(), screen.m_85446_(),
                0f, heat * 0.6f, 0f, Math.max(shown, burn),
                flashing ? flashR : 1f, flashing ? flashG : 0.5f, flashing ? flashB : 0.15f,
                tick + event.getPartialTick());
        } finally {
            LegacyGL.end();
        }
    }

    // ---- camera shake ---------------------------------------------------------

    @SubscribeEvent
    public void onCamera(ViewportEvent.ComputeCameraAngles event) {
        // Off when screen shake is disabled in the client config.
        if (!EternityConfig.client.screenShake || shake < 0.001f) {
            return;
        }
        float t = tick + (float) event.getPartialTick();
        // Sines at unrelated rates are summed so the shake does not visibly repeat. Yaw and pitch
        // swing up to 1.05 * shake, and roll up to 1.2 * shake.
        event.setYaw(event.getYaw() + (Mth.m_14031_(t * 2.9f) + Mth.m_14031_(t * 6.3f) * 0.5f) * shake * 0.7f);
        event.setPitch(event.getPitch() + (Mth.m_14031_(t * 3.3f) + Mth.m_14031_(t * 1.7f) * 0.5f) * shake * 0.7f);
        event.setRoll(event.getRoll() + Mth.m_14031_(t * 1.3f) * shake * 1.2f);
    }

    // ---- input: strike to fracture --------------------------------------------

    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        // Only the local player's attacks in the client level are forwarded. Just the entity id is
        // sent and the server decides the result.
        if (event.getEntity() == mc.f_91074_ && event.getEntity().m_9236_().f_46443_
                && event.getTarget() instanceof EntityCosmicComet) {
            EternityNetwork.sendToServer(new MsgStrikeComet(event.getTarget().m_19879_()));
        }
    }

    // ---- lifecycle ------------------------------------------------------------

    @SubscribeEvent
    public void onWorldUnload(LevelEvent.Unload event) {
        // Only the client's own level triggers a reset.
        if (event.getLevel().m_5776_()) {
            clear();
        }
    }

    @SubscribeEvent
    public void onDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // The comet fields are read and written by ticking and rendering, so clearing is queued
        // onto that same thread.
        mc.execute(this::clear); // run on the client thread
    }

    /**
     * The relic, effects, shake and flash are cleared here as well, because hide keeps them.
     */
    private void clear() {
        hide();
        relic = null;
        effects.clear();
        shake = 0f;
        flash = 0f;
    }

    // ---- helpers --------------------------------------------------------------

    private EntityCosmicComet findBody() {
        for (Entity e : LoadedEntities.of(mc.f_91073_)) {
            if (e instanceof EntityCosmicComet && !e.m_213877_()) {
                return (EntityCosmicComet) e;
            }
        }
        return null;
    }

    private void sparks(Vec3 at, int count, double speed) {
        for (int i = 0; i < count; i++) {
            mc.f_91073_.m_6493_(ParticleTypes.f_123815_, true, at.f_82479_, at.f_82480_, at.f_82481_,
                    rand.nextGaussian() * speed, rand.nextGaussian() * speed, rand.nextGaussian() * speed);
            if (i % 3 == 0) {
                mc.f_91073_.m_6493_(ParticleTypes.f_123810_, true, at.f_82479_, at.f_82480_, at.f_82481_,
                        rand.nextGaussian() * speed * 0.3, rand.nextGaussian() * speed * 0.3, rand.nextGaussian() * speed * 0.3);
            }
        }
    }

    private static void stereo(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        // Volumes of 0.02 or less are skipped, so a closeness of 0 stays silent.
        if (volume > 0.02f) {
            SoundFx.everywhere(sound, SoundSource.HOSTILE, volume, pitch);
        }
    }

    /** Keeps the strongest recent flash rather than letting a quiet late one clobber a bright one. */
    private void flash(float amount, float r, float g, float b) {
        // An equal flash also replaces the colour, so the latest of equal strength wins.
        if (amount >= flash) {
            flash = amount;
            flashR = r;
            flashG = g;
            flashB = b;
        }
    }

    private void announce(String key) {
        mc.f_91065_.m_93063_(Component.m_237113_(String.valueOf(ChatFormatting.AQUA)
                + String.valueOf(ChatFormatting.ITALIC) + I18n.m_118938_(key)), false);
    }

    private static float smoothstep(float edge0, float edge1, float x) {
        float t = Mth.m_14036_((x - edge0) / (edge1 - edge0), 0f, 1f);
        // Example: halfway between the edges gives t = 0.5 and a result of 0.5. The ends ease in
        // and out.
        return t * t * (3 - 2 * t);
    }

    /** 1 at point-blank, 0 at {@code range} away (linear). */
    private static float closeness(double dist, double range) {
        return (float) Mth.m_14008_(1.0 - dist / range, 0.0, 1.0);
    }
}
