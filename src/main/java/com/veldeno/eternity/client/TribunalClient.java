/*
 * Drives the client half of a scripted court encounter from two kinds of server message: handle()
 * moves a small state machine (abduction, trial, dialogue node, return, end), and effect() spawns
 * renderable spell effects and bumps the shared shake, flash and blackout intensities.
 * onClientTick advances every counter once per tick, decays those intensities, re-checks for a
 * risen tribunal entity every 10 ticks and keeps the chamber's looping ambience alive. The render,
 * overlay, camera and FOV handlers only read that state, so they stay consistent whatever order
 * the events arrive in. Screens call typed(), doneSpeaking(), hurry() and answer() instead of
 * keeping their own dialogue state, and logout clears everything.
 */
package com.veldeno.eternity.client;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.client.render.FxRenderer;
import com.veldeno.eternity.client.render.InBetweenerFx;
import com.veldeno.eternity.client.render.TribunalFx;
import com.veldeno.eternity.client.render.TribunalRenderer;
import com.veldeno.eternity.client.sound.LoopSound;
import com.veldeno.eternity.client.sound.SoundFx;
import com.veldeno.eternity.entity.EntityLivingTribunal;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgStrikeTribunal;
import com.veldeno.eternity.network.MsgTribunal;
import com.veldeno.eternity.network.MsgTribunalAnswer;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.world.LoadedEntities;
import com.veldeno.eternity.world.StarChamber;
import com.veldeno.eternity.world.TribunalDialogue;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Client side of the tribunal: the abduction, the court dialogue, the spell
 * effects sent by the server, screen shake, flash and blackout, and the
 * chamber's ambient hall sound. Strikes on the risen form are forwarded to
 * the server.
 */
@OnlyIn(Dist.CLIENT)
public final class TribunalClient {

    /**
     * Single shared instance; the constructor is private, so every handler and screen works on
     * this one set of fields.
     */
    public static final TribunalClient INSTANCE = new TribunalClient();

    /** Characters of speech revealed per tick; screens mirror it. */
    public static final float WORDS_PER_TICK = 1.4F;

    /** Abduction tick at which the player is taken and the screen goes black. */
    private static final int GRAB_AT = 56;

    /**
     * Client instance cached once at construction; mc.f_91073_ is the world the chamber and entity
     * checks read, and mc.f_91074_ is the local player whose position scales effects.
     */
    private final Minecraft mc = Minecraft.m_91087_();

    /**
     * Client tick counter; it drives effect timing, the 10-tick risen scan and the camera wobble
     * phase, and it is not reset on logout.
     */
    private int tick;
    /** Ticks since the abduction began; -1 when none is in progress. */
    private int abductTicks = -1;
    /**
     * Ticks since the return began, or -1; wormhole() fades in over 15 ticks and out by tick 100.
     */
    private int returnTicks = -1;
    /**
     * Set by message type 1 and cleared by type 4 or logout; the public onTrial() also requires
     * being in the chamber.
     */
    private boolean onTrial;
    /**
     * Current dialogue node index, or -1 when no speech is shown; typed() and doneSpeaking() treat
     * -1 as idle.
     */
    private int node = -1;
    /**
     * Ticks since the current node began; typed() derives the revealed character count from it.
     */
    private int speakTicks;

    /**
     * Start point of the looming figure, 30 blocks ahead of and 45.65 below the player's eyes at
     * abduction.
     */
    private Vec3 loomAt;
    private float loomYaw;

    /**
     * Camera shake strength; handlers raise it with Math.max so a weak effect never cuts a
     * stronger one short, and each tick multiplies it by 0.92.
     */
    private float shake;
    /**
     * White flash alpha from 0 to 1, decaying by a factor of 0.9 each tick.
     */
    private float flash;
    /**
     * Black overlay alpha, falling linearly by 0.03 per tick, so a full blackout clears in about
     * 33 ticks.
     */
    private float black;

    /**
     * Chamber ambience loop, or null when not playing; only updateHall creates or fades it.
     */
    @Nullable private LoopSound hall;
    /**
     * Live effects, ticked in onClientTick and drawn in onRenderWorldLast against the interpolated
     * camera.
     */
    private final List<FxRenderer.Fx> effects = new ArrayList<>();

    /** Cached "is a risen tribunal currently loaded in the client world". */
    private boolean risen;

    private TribunalClient() {
    }

    /** Applies a tribunal state message from the server. */
    public void handle(MsgTribunal m) {
        // Messages arriving without a world or player are dropped, not queued.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        switch (m.type) {
            // Type 0 starts the abduction sequence.
            case 0 -> abduct();
            case 1 -> {
                // Type 1: the trial starts, so the abduction and return counters stop and any node
                // is cleared, and the screen opens fully black with a flash on top.
                onTrial = true;
                abductTicks = -1;
                returnTicks = -1;
                node = -1;
                black = 1.0F;
                flash = 0.8F;
            }
            case 2 -> {
                // Type 2 shows a new node and restarts its typing; non-question nodes count as
                // verdicts and get a lower voice pitch, drums and a flash.
                node = m.value;
                speakTicks = 0;
                boolean verdict = !TribunalDialogue.isQuestion(node);
                SoundFx.everywhere(EternitySounds.ENTITY_VOICE.get(), SoundSource.MASTER,
                        1.6F, verdict ? 0.3F : 0.4F);
                if (verdict) {
                    SoundFx.everywhere(EternitySounds.FINALE_DRUMS.get(), SoundSource.MASTER,
                            0.9F, 0.7F);
                    flash = 0.6F;
                }
            }
            case 3 -> {
                // Type 3 starts the return wormhole and closes any open court screen.
                returnTicks = 0;
                closeCourt();
                SoundFx.everywhere(EternitySounds.RIFT_OPEN.get(), SoundSource.MASTER,
                        1.2F, 0.6F);
            }
            case 4 -> {
                // Type 4 ends the trial without a wormhole and hides the change behind a full
                // black and white flash.
                onTrial = false;
                returnTicks = -1;
                closeCourt();
                black = 1.0F;
                flash = 1.0F;
            }
            case 5 -> {
                // Type 5 closes the court and adds a strong shake and flash but leaves onTrial
                // unchanged.
                closeCourt();
                shake = 2.5F;
                flash = 0.5F;
                SoundFx.everywhere(SoundEvents.f_11894_, SoundSource.MASTER,
                        1.5F, 0.35F);
            }
            default -> {
            }
        }
    }

    /** Spawns the client-side effect described by a server message. */
    public void effect(MsgTribunalFx m) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        // The message carries two points: x,y,z is the effect origin and a,b,c a target; many
        // cases reuse a alone as a radius or size.
        Vec3 at = new Vec3(m.x, m.y, m.z);
        Vec3 to = new Vec3(m.a, m.b, m.c);
        // Distance from the player to the origin, fed to closeness() so distant effects shake
        // less; e.g. 15 blocks against range 60 gives 0.75, so case 1 shakes at 2.25.
        double dist = mc.f_91074_.m_20182_().m_82554_(at);

        switch (m.type) {
            case 0 ->
                    effects.add(new TribunalFx.Sigil(at, m.a, m.time));

            case 1 -> {
                // Two rings from one impact: a fast inner one at radius a over 18 ticks and a
                // slower one 2.2 times wider over 34 ticks.
                effects.add(new FxRenderer.Shockwave(at.m_82520_(0, 0.2, 0), m.a, 18, false));
                effects.add(new FxRenderer.Shockwave(at.m_82520_(0, 0.3, 0), m.a * 2.2, 34, false));
                shake = Math.max(shake, 3.0F * closeness(dist, 60));
                flash = Math.max(flash, 0.35F * closeness(dist, 30));
                for (int i = 0; i < 24; i++) {
                    // 24 particles spread over an a-wide square around the origin and up to 2
                    // blocks above it.
                    mc.f_91073_.m_6493_(ParticleTypes.f_123813_, true,
                            at.f_82479_ + (mc.f_91073_.f_46441_.m_188500_() - 0.5) * m.a,
                            at.f_82480_ + mc.f_91073_.f_46441_.m_188500_() * 2.0,
                            at.f_82481_ + (mc.f_91073_.f_46441_.m_188500_() - 0.5) * m.a,
                            0.0, 0.0, 0.0);
                }
            }

            case 2 -> {
                // Here the id field carries a tenth-scaled width, and shake depends on distance to
                // the target point, not the origin.
                effects.add(new TribunalFx.Gaze(at, to, m.id / 10.0, m.time));
                shake = Math.max(shake, 0.6F * closeness(
                        mc.f_91074_.m_20182_().m_82554_(to), 20));
            }

            case 3 -> {
                effects.add(new TribunalFx.Bolt(at, to, m.id, m.time));
                flash = Math.max(flash, 0.25F * closeness(
                        mc.f_91074_.m_20182_().m_82554_(to), 12));
            }

            case 4 -> {
                effects.add(new TribunalFx.Absorb(at, m.id, m.time));
                shake = Math.max(shake, 0.8F);
            }

            case 5 -> {
                shake = Math.max(shake, 3.0F);
                flash = Math.max(flash, 0.5F);
            }

            case 6 -> {
                // id scales this blast: id 2 gives shake 4.0, flash 0.7 and a 60-block ring, and
                // raises drum pitch to 0.8.
                shake = Math.max(shake, 2.0F + m.id);
                flash = Math.max(flash, 0.3F + 0.2F * m.id);
                effects.add(new FxRenderer.Shockwave(at.m_82520_(0, 0.3, 0),
                        30.0 + 15.0 * m.id, 40, false));
                SoundFx.everywhere(EternitySounds.FINALE_DRUMS.get(), SoundSource.MASTER,
                        0.8F, 0.6F + 0.1F * m.id);
            }

            case 7 ->
                    effects.add(new TribunalFx.Pan(at, m.a, m.time));

            case 8 ->
                    effects.add(new TribunalFx.Cage(at, m.a, m.time));

            case 9 ->
                    effects.add(new TribunalFx.VoidPool(at, m.a, m.time));

            case 10 ->
                    effects.add(new TribunalFx.Blades(at, m.a, m.time));

            case 11 -> {
                effects.add(new TribunalFx.Pillar(at, m.a, m.time));
                shake = Math.max(shake, 0.8F * closeness(dist, 20));
            }

            case 12 -> {
                effects.add(new TribunalFx.Nova(at, m.a, m.time));
                shake = Math.max(shake, 1.5F);
            }

            case 13 ->
                    effects.add(new TribunalFx.Sweep(m.x, m.y, m.z, m.c, m.time));

            case 14 -> {
                effects.add(new TribunalFx.Echo(at, (float) m.a, m.time));
                flash = Math.max(flash, 0.2F);
            }

            case 15 -> {
                effects.add(new TribunalFx.Gravity(at, m.a, m.time));
                shake = Math.max(shake, 1.0F);
            }

            case 16 ->
                    effects.add(new InBetweenerFx.ChaosBurst(at, m.a, m.time));

            case 17 -> {
                // Seed mixes the tick with id, so two mouths sent with the same id on different
                // ticks still differ.
                effects.add(new InBetweenerFx.ChaosMaw(at, to, tick * 31L + m.id, m.time));
            }

            case 18 -> {
                effects.add(new InBetweenerFx.ChaosFlash(at, to, m.time));
                shake = Math.max(shake, 1.0F * closeness(dist, 30));
            }

            case 19 -> {
                effects.add(new InBetweenerFx.EdictRing(mc.f_91074_, m.time));
                // Edict also notifies InBetweenerClient with the id and duration; the ring follows
                // the player rather than a fixed point.
                InBetweenerClient.INSTANCE.edict(m.id, m.time);
                shake = Math.max(shake, 1.5F);
            }

            case 20 -> {
                effects.add(new InBetweenerFx.OrderBolt(at, m.time));
                flash = Math.max(flash, 0.3F * closeness(dist, 12));
            }

            case 21 ->
                    effects.add(new InBetweenerFx.Tiles(at, m.a, m.id, m.time, false));

            case 22 -> {
                effects.add(new InBetweenerFx.Tiles(at, m.a, m.id, m.time, true));
                shake = Math.max(shake, 1.2F * closeness(dist, 30));
            }

            case 23 ->
                    effects.add(new InBetweenerFx.AlignLine(at, to, m.time, false));

            case 24 -> {
                effects.add(new InBetweenerFx.AlignLine(at, to, m.time, true));
                shake = Math.max(shake, 1.5F);
            }

            case 25 ->
                    effects.add(new InBetweenerFx.Dice(at, m.id, m.time));

            case 26 ->
                    effects.add(new InBetweenerFx.ChaosStar(at, to, m.time));

            case 27 ->
                    effects.add(new InBetweenerFx.Wanderer(at, m.a, m.time));

            case 28 ->
                    effects.add(new InBetweenerFx.ChaosBeam(at, to, m.time));

            case 29 ->
                    effects.add(new InBetweenerFx.ParadoxRings(at, m.a, m.time));
            default -> {
            }
        }
    }

    private void abduct() {
        // Restarting at 0 also replays the abduction if one is already running.
        abductTicks = 0;
        Vec3 eyes = mc.f_91074_.m_20299_(1.0F);
        Vec3 look = mc.f_91074_.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // When the player looks straight up or down the horizontal look is near zero and cannot be
        // normalised, so +Z is used instead.
        flat = flat.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flat.m_82541_();
        loomAt = eyes.m_82549_(flat.m_82490_(30.0)).m_82492_(0, 45.65F, 0);
        // Yaw that points the figure back along -flat, toward the player.
        loomYaw = (float) Math.toDegrees(Math.atan2(-flat.f_82479_, -flat.f_82481_));
        shake = 3.0F;
        flash = 1.0F;
        SoundFx.everywhere(EternitySounds.ENTITY_GLITCH.get(), SoundSource.MASTER, 2.0F, 0.5F);
        SoundFx.everywhere(EternitySounds.RIFT_IMPACT.get(), SoundSource.MASTER, 2.0F, 0.5F);
        SoundFx.everywhere(SoundEvents.f_11894_, SoundSource.MASTER, 1.5F, 0.4F);
        SoundFx.everywhere(EternitySounds.ENTITY_VOICE.get(), SoundSource.MASTER, 2.0F, 0.35F);
    }

    private void closeCourt() {
        node = -1;
        // Clears the screen only when the court GUI is the one open, so other screens stay up.
        if (mc.f_91080_ instanceof GuiTribunal) mc.m_91152_(null);
    }

    // ---- dialogue popup mirror (screens stay thin) --------------------------

    /** Characters shown so far of the current node's speech; 0 when idle. */
    public int typed() {
        // e.g. 10 ticks into a node gives (int)(10 * 1.4) = 14 characters.
        return node < 0 ? 0 : (int) (speakTicks * WORDS_PER_TICK);
    }

    public boolean doneSpeaking() {
        // Idle counts as done, so callers need no separate node check.
        return node < 0 || typed() >= TribunalDialogue.node(node).speech.length();
    }

    public void hurry() {
        // Jumps speakTicks to the first tick that reveals the whole line: a 70-character speech
        // gives ceil(70 / 1.4) = 50 ticks, and typed() then returns 70.
        if (node >= 0) {
            speakTicks = (int) Math.ceil(
                    TribunalDialogue.node(node).speech.length() / WORDS_PER_TICK);
        }
    }

    /** Sends the chosen answer to the server and closes the court screen. */
    public void answer(int question, int choice) {
        EternityNetwork.sendToServer(new MsgTribunalAnswer(question, choice));
        // The node is cleared locally at once, so typing and shake stop before the server replies.
        node = -1;
        mc.m_91152_(null);
    }

    // ---- client tick --------------------------------------------------------

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick at the END phase, and only while a world and player exist.
        if (event.phase != TickEvent.Phase.END
                || mc.f_91073_ == null || mc.f_91074_ == null) return;
        tick++;
        FxRenderer.tickAll(effects);

        if (tick % 10 == 0) risen = findRisen();

        shake *= 0.92F;
        flash *= 0.9F;
        black = Math.max(0, black - 0.03F);

        if (abductTicks >= 0) {
            abductTicks++;
            if (abductTicks == GRAB_AT) {
                SoundFx.everywhere(EternitySounds.COMET_IMPACT.get(), SoundSource.MASTER,
                        1.5F, 0.6F);
                SoundFx.everywhere(EternitySounds.RIFT_OPEN.get(), SoundSource.MASTER,
                        1.5F, 0.5F);
            }
            // Before the grab the screen keeps shaking at least 1.5; for the six ticks after it
            // stays fully black; afterwards abductTicks keeps growing until a type 1 message
            // resets it.
            if (abductTicks < GRAB_AT) shake = Math.max(shake, 1.5F);
            else if (abductTicks < GRAB_AT + 6) black = 1.0F;
        }
        if (returnTicks >= 0) returnTicks++;

        if (node >= 0) {
            speakTicks++;
            // Shake and a rumble every 40 ticks last only while text is still typing; verdict
            // lines shake harder than questions.
            if (!doneSpeaking()) {
                shake = Math.max(shake, TribunalDialogue.isQuestion(node) ? 1.1F : 1.8F);
                if (speakTicks % 40 == 0) {
                    SoundFx.everywhere(EternitySounds.AMBIENT_RUMBLE.get(),
                            SoundSource.MASTER, 0.8F, 0.5F);
                }
            }
        }

        updateHall();
    }

    private void updateHall() {
        boolean inChamber = inChamber();
        // A new loop starts in the chamber when none exists or the old one reports m_7801_,
        // starting quiet at 0.03 volume and then moving toward the 0.8 target.
        if (inChamber && (hall == null || hall.m_7801_())) {
            hall = new LoopSound(EternitySounds.AMBIENT_ABYSS.get(), SoundSource.AMBIENT,
                    true, 0.03F).pitch(0.7F);
            SoundFx.play(hall);
        }
        if (hall != null) {
            hall.setTarget(inChamber ? 0.8F : 0.0F);
            // On leaving, the target is dropped to 0 before fadeOut and the reference is let go,
            // so re-entering starts a fresh loop.
            if (!inChamber) {
                hall.fadeOut();
                hall = null;
            }
        }
    }

    /** Where the seated tribunal speaks from, or null when not in the chamber or risen. */
    @Nullable
    public Vec3 speakerAt() {
        // Fixed chamber coordinates; nothing is returned once the risen entity has been detected.
        if (!inChamber() || risen) return null;
        return new Vec3(0.5, 114.5, -41.0);
    }

    public boolean inChamber() {
        return mc.f_91073_ != null && mc.f_91073_.m_46472_() == StarChamber.dimension();
    }

    public boolean onTrial() {
        return onTrial && inChamber();
    }

    /** Wormhole intensity: rises after the abduction grab, fades in and out on return. */
    private float wormhole(float pt) {
        // The abduction branch wins: from the grab it rises over 15 ticks, e.g. abductTicks 63.5
        // gives 0.5, and stays at 1 until the counter is reset.
        if (abductTicks >= GRAB_AT) {
            return Math.min(1.0F, (abductTicks + pt - GRAB_AT) / 15.0F);
        }
        if (returnTicks >= 0) {
            float t = returnTicks + pt;
            // Ramps up over 15 ticks and down over the last 10 before tick 100: t = 5 gives 0.33,
            // t = 95 gives 0.5, and past 100 the value turns negative, which callers treat as off.
            return Math.min(1.0F, t / 15.0F) * Math.min(1.0F, (100.0F - t) / 10.0F);
        }
        return 0.0F;
    }

    // ---- rendering ----------------------------------------------------------

    @SubscribeEvent
    public void onRenderWorldLast(RenderLevelStageEvent event) {
        // Draws once per frame at the AFTER_WEATHER stage; the finally block closes LegacyGL even
        // on the early return below.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        LegacyGL.beginWorldLast(event);
        try {
            Entity view = mc.m_91288_();
            if (mc.f_91073_ == null || view == null) return;
            float pt = event.getPartialTick();
            float time = tick + pt;
            // Interpolates between the entity's previous and current position so drawing does not
            // jitter between ticks; every position below is passed relative to this.
            Vec3 camera = new Vec3(
                    view.f_19790_ + (view.m_20185_() - view.f_19790_) * pt,
                    view.f_19791_ + (view.m_20186_() - view.f_19791_) * pt,
                    view.f_19792_ + (view.m_20189_() - view.f_19792_) * pt);

            // Not risen yet: the tribunal sits on its throne.
            if (inChamber() && !risen) {
                // The throne figure's eyes are brightest while a line is typing, dimmer during the
                // trial, dimmest otherwise.
                float eyes = node >= 0 && !doneSpeaking() ? 1.0F : onTrial ? 0.7F : 0.4F;
                Vec3 throne = new Vec3(0.5, 65.0, -45.5);
                TribunalRenderer.seated(throne.m_82546_(camera), eyes, time);
            }

            // Looming form drawing closer while the abduction builds up.
            if (abductTicks >= 0 && abductTicks < GRAB_AT && loomAt != null) {
                float t = abductTicks + pt;
                // Approach eases from 0 at tick 8 to 1 at the grab: tick 32 gives t = 0.5 and
                // reach 0.5, i.e. 5 of 10 blocks toward the camera horizontally.
                float reach = smoothstep(8, GRAB_AT, t);
                Vec3 toward = camera.m_82546_(loomAt);
                Vec3 flat = new Vec3(toward.f_82479_, 0, toward.f_82481_).m_82541_();
                Vec3 at = loomAt.m_82549_(flat.m_82490_(10.0 * reach));
                TribunalRenderer.looming(at.m_82546_(camera), loomYaw, reach, time);
            }

            FxRenderer.renderAll(effects, camera, pt);

            float hole = wormhole(pt);
            if (hole > 0.01F) {
                TribunalRenderer.wormhole(view.m_20252_(pt), hole, time);
            }
        } finally {
            LegacyGL.end();
        }
    }

    private boolean findRisen() {
        // Any EntityLivingTribunal loaded in the client world counts; the result is cached because
        // this runs only every 10 ticks.
        for (Entity entity : LoadedEntities.of(mc.f_91073_)) {
            if (entity instanceof EntityLivingTribunal) return true;
        }
        return false;
    }

    // ---- strike and HUD plumbing -------------------------------------------

    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        // Only attacks by the local player in a world whose f_46443_ flag is set are forwarded;
        // the server gets just the target's m_19879_ value.
        if (event.getEntity() != mc.f_91074_ || !event.getEntity().m_9236_().f_46443_) return;
        Entity target = event.getTarget();
        if (target instanceof EntityLivingTribunal) {
            EternityNetwork.sendToServer(new MsgStrikeTribunal(target.m_19879_()));
        }
    }

    @SubscribeEvent
    public void onOverlay(RenderGuiEvent.Pre event) {
        LegacyGL.beginGui(event.getGuiGraphics());
        try {
            if (mc.f_91073_ == null) return;
            // With reduceFlashing on, the white flash is capped at 0.3 alpha; blackout is not
            // affected.
            float shownFlash = EternityConfig.client.reduceFlashing
                    ? Math.min(flash, 0.3F) : flash;
            if (black < 0.01F && shownFlash < 0.01F) return;
            Window screen = event.getWindow();
            int w = screen.m_85445_();
            int h = screen.m_85446_();
            if (black > 0.01F) {
                // Alpha in the top byte with zero colour bits gives black; e.g. black 0.5 gives
                // alpha 127.
                LegacyGui.drawRect(0, 0, w, h, (int) (Math.min(1, black) * 255) << 24);
            }
            if (shownFlash > 0.01F) {
                // The same alpha over a pale fixed colour draws the flash, on top of any blackout.
                LegacyGui.drawRect(0, 0, w, h,
                        (int) (Math.min(1, shownFlash) * 255) << 24 | 0xF0EEFF);
            }
        } finally {
            LegacyGL.end();
        }
    }

    @SubscribeEvent
    public void onCamera(ViewportEvent.ComputeCameraAngles event) {
        if (!EternityConfig.client.screenShake || shake < 0.001F) return;
        // Phase comes from the tick counter, so the wobble is continuous across frames.
        float t = tick + (float) event.getPartialTick();
        // Yaw and pitch each add two Mth terms of different frequency scaled by shake, and roll
        // adds one slower term, so the motion looks uneven rather than periodic.
        event.setYaw(event.getYaw() + (Mth.m_14031_(t * 3.1F) + Mth.m_14031_(t * 7.3F) * 0.5F)
                * shake * 0.6F);
        event.setPitch(event.getPitch() + (Mth.m_14031_(t * 2.7F) + Mth.m_14031_(t * 5.9F) * 0.5F)
                * shake * 0.6F);
        event.setRoll(event.getRoll() + Mth.m_14031_(t * 1.7F) * shake * 1.1F);
    }

    @SubscribeEvent
    public void onFov(ComputeFovModifierEvent event) {
        // Partial tick 0 is used here, so the FOV follows the wormhole once per tick; at full
        // strength the modifier is 1.35 times wider.
        float hole = wormhole(0.0F);
        if (hole > 0.01F) {
            event.setNewFovModifier(event.getNewFovModifier() * (1.0F + 0.35F * hole));
        }
    }

    @SubscribeEvent
    public void onWorldUnload(LevelEvent.Unload event) {
        // Only client-side level unloads reset; the hall reference is dropped without fadeOut.
        if (event.getLevel().m_5776_()) {
            abductTicks = -1;
            hall = null;
        }
    }

    @SubscribeEvent
    public void onDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logout may not arrive on the client thread, so the reset is queued with mc.execute
        // rather than touching the fields directly.
        mc.execute(() -> {
            abductTicks = -1;
            returnTicks = -1;
            onTrial = false;
            node = -1;
            black = 0;
            flash = 0;
            shake = 0;
            hall = null;
            effects.clear();
            risen = false;
        });
    }

    private static float closeness(double dist, double range) {
        // Linear falloff clamped to 0..1: 1 at the origin, 0 at or past range.
        return (float) Mth.m_14008_(1.0 - dist / range, 0.0, 1.0);
    }

    private static float smoothstep(float edge0, float edge1, float x) {
        // Hermite easing with clamped input, flat at both ends; edge1 must differ from edge0 or
        // the division fails.
        float t = Mth.m_14036_((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }
}
