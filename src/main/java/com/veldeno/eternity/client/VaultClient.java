/*
 * Turns tribunal effect messages and per-tick client state into particles, sounds, camera shake,
 * fog and a custom drawn layer for Odin's Vault. effect() decodes one message and spawns particles
 * at once. It also appends long-lived effects to a shared list that onClientTick advances and
 * onRenderWorldLast draws, along with the vault's treasures, hall, light shafts and dust motes.
 * The shake value works as a running maximum: effect() raises it, each unpaused tick decays it,
 * and onCamera reads it. Most vault-only work is gated on inVault(), while queued effects keep
 * ticking and drawing in any dimension, and onDisconnect resets the shared state on the client
 * thread.
 */
package com.veldeno.eternity.client;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.client.render.FxRenderer;
import com.veldeno.eternity.client.render.GlSnapshot;
import com.veldeno.eternity.client.render.VaultFx;
import com.veldeno.eternity.client.render.VaultHall;
import com.veldeno.eternity.client.render.VaultTreasures;
import com.veldeno.eternity.entity.ArmorPowers;
import com.veldeno.eternity.entity.EntityDestroyer;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.item.EternityItems;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.world.LoadedEntities;
import com.veldeno.eternity.world.OdinsVault;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import org.lwjgl.opengl.GL11;

/**
 * Client side of Odin's Vault: tribunal effects, ambient particles and
 * sounds, the atmosphere pass, fog and screen shake.
 */
@OnlyIn(Dist.CLIENT)
public final class VaultClient {

    /**
     * Single shared instance; the constructor is private, so every event handler and caller works
     * on this one set of fields.
     */
    public static final VaultClient INSTANCE = new VaultClient();

    /**
     * Target mote count; drift() refills to exactly this many each tick, counting motes that were
     * added already expired.
     */
    private static final int MOTES = 140;

    private final Minecraft mc = Minecraft.m_91087_();
    /**
     * Appended to by effect() and by ArmorWounds, advanced by FxRenderer.tickAll and drawn by
     * FxRenderer.renderAll; here it is only cleared on disconnect.
     */
    private final List<FxRenderer.Fx> effects = new ArrayList<>();
    /**
     * Each entry is the eight-slot array described on drift(); filled and culled there, drawn by
     * motes(), and emptied whenever the player is outside the vault.
     */
    private final List<double[]> motes = new ArrayList<>();
    /**
     * One generator for particle jitter, per-message seeds and groan timing.
     */
    private final Random rand = new Random();

    /**
     * Counts unpaused ticks while a world is loaded; it drives frost's every-other-tick rhythm and
     * the time base of the shafts, hall and shake.
     */
    private int tick;
    /**
     * effect() only ever raises this with Math.max, and onClientTick multiplies it by 0.86 each
     * tick: from 5.0 it falls to about 1.1 after ten ticks and below onCamera's 0.001 cut-off
     * after about 57.
     */
    private float shake;
    /** Casket flag from the tribunal's start message, passed to the treasure renderer. */
    private boolean casket = true;
    /** The most recent beam; marked replaced when a new one arrives. */
    private VaultFx.Ray lastRay;

    /**
     * Ticks until the next ambient groan; starts at 400, then is redrawn from 500 to 1399 after
     * each one.
     */
    private int nextGroan = 400;

    private VaultClient() {}

    /**
     * Compares the loaded level's dimension with the vault's; false whenever no level is loaded.
     */
    public boolean inVault() {
        return mc.f_91073_ != null
            && mc.f_91073_.m_46472_() == OdinsVault.dimension();
    }

    /** Plays one tribunal effect message. */
    public void effect(MsgTribunalFx m) {
        // Messages that arrive before a level and player exist are dropped, not queued.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        // Most types treat to as a second point, but 57 and 59 read m.a as a scalar, and 63 and 64
        // use to's x and z as a direction.
        Vec3 at = new Vec3(m.x, m.y, m.z);
        Vec3 to = new Vec3(m.a, m.b, m.c);
        double dist = mc.f_91074_.m_20182_().m_82554_(at);
        // One random seed per message, handed to the effects that take one.
        long seed = rand.nextLong();

        // True when the message id equals the player's entity id; only types 58 and 64 read it,
        // and other types give id their own meaning.
        boolean me = m.id == mc.f_91074_.m_19879_();

        switch (m.type) {
            case 55 -> {
                // Only id 1 sets the flag and any other id clears it; disconnect sets it back to
                // true.
                casket = m.id == 1;
            }
            case 56 -> {
                // At 15 blocks into the 60-block range closeness gives 0.75, so shake becomes at
                // least 0.6.
                shake = Math.max(shake, 0.8F * closeness(dist, 60));
                dust(at.m_82520_(0.0, 0.2, 0.0), 2.0, 30);
            }
            case 57 -> {
                // m.a is the weight. At 0.5 the shake peaks at 1.7 over a 43-block range, and 38
                // dust puffs spread 2.05 blocks; the extra burst below needs a weight of at least
                // 1.
                float weight = (float) m.a;
                shake = Math.max(shake, (0.4F + 2.6F * weight)
                    * closeness(dist, 28.0 + 30.0 * weight));
                dust(at, 0.8 + 2.5 * weight, (int) (8 + 60 * weight));
                if (weight >= 1.0F) {
                    for (int i = 0; i < 40; i++) {
                        // Forty particles with a Gaussian spread of 1.2 across, up to 2 blocks
                        // high, rising at 0.05.
                        mc.f_91073_.m_7106_(ParticleTypes.f_123755_,
                            at.f_82479_ + rand.nextGaussian() * 1.2,
                            at.f_82480_ + rand.nextDouble() * 2.0,
                            at.f_82481_ + rand.nextGaussian() * 1.2, 0, 0.05, 0);
                    }
                }
            }
            case 58 -> {
                // time 2 makes the hit 1.4 times heavier. A hit on the player gives a flat shake
                // of 5.0 (7.0 when heavy) and sparks at at plus to scaled by 1.2, with no Impact.
                // Any other hit queues an Impact, with shake fading out over 30 blocks.
                float weight = m.time == 2 ? 1.4F : 1.0F;
                if (me) {
                    shake = Math.max(shake, 5.0F * weight);
                    sparks(at.m_82549_(to.m_82490_(1.2)), 10, 0.5);
                } else {
                    effects.add(new VaultFx.Impact(at, to, weight, seed));
                    shake = Math.max(shake, 2.0F * weight
                        * closeness(dist, 30));
                    sparks(at, 16, 0.6);
                }
            }
            case 59 -> {
                // m.a sets the quake size: at 10 the shake peaks at min(5, 4.5) = 4.5 and reaches
                // zero at 40 blocks, with 90 dust puffs spread 7 blocks.
                effects.add(new VaultFx.Quake(at, m.a, m.id, m.time));
                shake = Math.max(shake, (float) Math.min(5.0, m.a * 0.45)
                    * closeness(dist, m.a * 4.0));
                dust(at, m.a * 0.7, (int) (m.a * 9));
            }
            case 60 -> {
                effects.add(new VaultFx.Charge(m.id, seed, m.time));
            }
            case 61 -> {
                // Only one beam is tracked; the previous one is flagged replaced, and onClientTick
                // drops the reference once the beam reports dead.
                if (lastRay != null) lastRay.replaced = true;
                // Low 24 bits carry the phase, the top byte the charge.
                int phase = m.id & 0xFFFFFF;
                // The unsigned shift keeps charge in 0 to 255 even when the top bit is set.
                int charge = m.id >>> 24;
                lastRay = new VaultFx.Ray(at, to, phase, m.time);
                // swell runs from 1.0 at zero charge toward 4.0: charge 40 gives 1 + 3 × (1 − e⁻¹)
                // ≈ 2.90, and charge 255 gives about 3.99.
                lastRay.swell = 1.0F + 3.0F * (1.0F - (float) Math.exp(-charge / 40f));
                effects.add(lastRay);
                // Even phases leave molten stone where the beam lands.
                if (phase % 2 == 0) {
                    // Patch size is random between 0.9 and 1.3.
                    effects.add(new VaultFx.Molten(to, 0.9 + rand.nextDouble() * 0.4, 70));
                }
                for (int i = 0; i < 3; i++) {
                    mc.f_91073_.m_7106_(ParticleTypes.f_123756_, to.f_82479_,
                        to.f_82480_ + 0.1, to.f_82481_, 0, 0, 0);
                    mc.f_91073_.m_7106_(ParticleTypes.f_123755_,
                        to.f_82479_ + rand.nextGaussian() * 0.3,
                        to.f_82480_ + 0.2, to.f_82481_ + rand.nextGaussian() * 0.3,
                        0, 0.08, 0);
                }
                // Shake by the eye's distance to the nearest point on the beam.
                Vec3 near = closest(at, to, mc.f_91074_.m_20299_(1f));
                shake = Math.max(shake, 0.9F * closeness(
                    near.m_82554_(mc.f_91074_.m_20299_(1f)), 8));
            }
            case 62 -> {
                dust(at, 3.0, 80);
            }
            case 63 -> {
                // Here to feeds particle velocity: its x and z, scaled by 0.3 plus jitter, push
                // eight particles sideways.
                effects.add(new VaultFx.Clang(at, to, seed));
                for (int i = 0; i < 8; i++) {
                    mc.f_91073_.m_7106_(ParticleTypes.f_123797_, at.f_82479_,
                        at.f_82480_, at.f_82481_, to.f_82479_ * 0.3 + rand.nextGaussian() * 0.2,
                        rand.nextDouble() * 0.3, to.f_82481_ * 0.3 + rand.nextGaussian() * 0.2);
                }
            }
            case 64 -> {
                // Only a hit on the player itself shakes, at a flat 1.6 with no distance falloff;
                // the ten particles take to's x and z scaled by 0.4.
                if (me) shake = Math.max(shake, 1.6F);
                for (int i = 0; i < 10; i++) {
                    mc.f_91073_.m_7106_(ParticleTypes.f_123797_, at.f_82479_,
                        at.f_82480_, at.f_82481_, to.f_82479_ * 0.4 + rand.nextGaussian() * 0.25,
                        rand.nextDouble() * 0.3, to.f_82481_ * 0.4 + rand.nextGaussian() * 0.25);
                }
            }
            case 65 -> {
                // id 2 goes entirely to CasketClient, with no burst, particles or shake from here.
                if (m.id == 2) {
                    CasketClient.INSTANCE.unleashed(m);
                    return;
                }
                effects.add(new VaultFx.Burst(at, m.a, m.time, seed));
                // 120 particles on random horizontal headings at speeds of 0.4 to 1.0, lifted at
                // 0.05 to 0.25.
                for (int i = 0; i < 120; i++) {
                    double a = rand.nextDouble() * Math.PI * 2;
                    double s = 0.4 + rand.nextDouble() * 0.6;
                    mc.f_91073_.m_7106_(ParticleTypes.f_123810_, at.f_82479_,
                        at.f_82480_ + 0.3, at.f_82481_,
                        Math.cos(a) * s, 0.05 + rand.nextDouble() * 0.2, Math.sin(a) * s);
                }
                shake = Math.max(shake, 1.2F * closeness(dist, 20));
            }
            case 66 -> {
                effects.add(new VaultFx.Shell(m.id, m.a, m.b, m.time));
            }
            // stones reads id as a bit mask and ignores messages with a non-zero time.
            case 67 -> stones(m, at, to);
            case 68 -> {
                // The id names the struck entity; if it is missing on this client or is not a
                // Destroyer armor, the message does nothing.
                Entity hit = mc.f_91073_.m_6815_(m.id);
                if (!(hit instanceof EntityDestroyerArmor armor)) return;
                // time is severity in hundredths. For example, 250 gives 2.5 and an Impact weight
                // of 0.25 + 0.2 × 2 = 0.65, since severity is capped at 2 there. When the hit
                // check against the player holds, it also gives a shake of 1.5 + 1.5 × 2.5 = 5.25,
                // capped at severity 3.
                float severity = m.time / 100f;
                ArmorWounds.burst(armor, at, to.m_82541_(), effects, rand, severity);
                effects.add(new VaultFx.Impact(at, to, 0.25F
                    + 0.2F * Math.min(severity, 2), seed));
                if (hit.m_20363_(mc.f_91074_)) {
                    shake = Math.max(shake, 1.5F + 1.5F * Math.min(severity, 3));
                }
            }
            case 69 -> {
                // Shake peaks at 3.0 and reaches zero at 40 blocks.
                effects.add(new VaultFx.Implosion(at, m.a, 24, m.time, seed));
                shake = Math.max(shake, 3.0F * closeness(dist, 40));
            }
        }
    }

    /* --- tick ---------------------------------------------------------- */

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Client tick events fire in two phases; only the end phase runs, so the work happens once
        // per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        // Returning before tick++ also freezes every animation keyed on tick while paused.
        if (mc.m_91104_()) return; // paused: nothing decays

        tick++;
        // Effects advance before lastRay's dead check, so a beam that expires this tick is
        // released in the same tick.
        FxRenderer.tickAll(effects);
        if (lastRay != null && lastRay.isDead()) lastRay = null;
        // The decay shrinks shake toward zero without reaching it, which is why onCamera stops at
        // 0.001.
        shake *= 0.86F;
        frost();
        // Armor wound effects run in every dimension, for each Destroyer armor within 96 blocks,
        // compared as a squared distance of 9216.
        for (Entity ce : LoadedEntities.of(mc.f_91073_)) {
            if (ce instanceof EntityDestroyerArmor c
                && ce.m_20280_(mc.f_91074_) < 96 * 96) {
                ArmorWounds.tick(c, effects, rand);
                ArmorWounds.core(c, effects, rand);
            }
        }

        // Outside the vault the motes and hall state are dropped, so re-entering starts fresh;
        // queued effects are kept.
        if (!inVault()) {
            motes.clear();
            VaultHall.clear();
            return;
        }

        VaultTreasures.tick(mc);
        VaultHall.tick(mc, rand);
        drift();
        embers();

        // Counts down once per tick; the sound plays at a random spot around 20 blocks from the
        // player and 6 above, pitched from 0.5 to 0.7.
        if (--nextGroan <= 0) {
            nextGroan = 500 + rand.nextInt(900);
            Vec3 p = mc.f_91074_.m_20182_().m_82520_(
                rand.nextGaussian() * 20, 6, rand.nextGaussian() * 20);
            mc.f_91073_.m_7785_(p.f_82479_, p.f_82480_, p.f_82481_,
                SoundEvents.f_11689_.m_203334_(), SoundSource.AMBIENT,
                0.6F, 0.5F + rand.nextFloat() * 0.2F, false);
        }
    }

    /**
     * Cold breath from the casket in the hands of any player within 48 blocks,
     * every other tick.
     */
    private void frost() {
        // Odd ticks are skipped, halving the particle rate.
        if (tick % 2 != 0) return;
        for (Player p : mc.f_91073_.m_6907_()) {
            // Uses the true distance, not the squared form.
            if (p.m_20270_(mc.f_91074_) > 48) continue;
            // Both hands are checked, so a player holding a casket in each hand emits two streams.
            for (InteractionHand hand : InteractionHand.values()) {
                if (p.m_21120_(hand).m_41720_() != EternityItems.CASKET.get()) continue;
                float yaw = (float) Math.toRadians(p.f_20883_);
                // The holding hand and the main arm pick the side.
                double side = (hand == InteractionHand.MAIN_HAND)
                    == (p.m_5737_() == HumanoidArm.RIGHT) ? -0.4 : 0.4;
                // side is applied along (cos, sin) of the yaw and 0.3 along (−sin, cos): at yaw 0
                // the point lies side blocks along x and 0.3 along z from the player.
                double x = p.m_20185_() + Math.cos(yaw) * side
                    - Math.sin(yaw) * 0.3;
                double z = p.m_20189_() + Math.sin(yaw) * side
                    + Math.cos(yaw) * 0.3;
                mc.f_91073_.m_7106_(ParticleTypes.f_123810_,
                    x + rand.nextGaussian() * 0.1, p.m_20186_() + 0.8,
                    z + rand.nextGaussian() * 0.1,
                    rand.nextGaussian() * 0.01, -0.03,
                    rand.nextGaussian() * 0.01);
            }
        }
    }

    private void embers() {
        // Embers over the eternal flame until it has been spent.
        Vec3 flame = VaultTreasures.at(OdinsVault.Relic.ETERNAL_FLAME, 34.5);
        // Squared distance against 48 squared; StoryClient decides whether the flame is spent.
        if (flame.m_82557_(mc.f_91074_.m_20182_()) < 48 * 48
            && !StoryClient.INSTANCE.flameSpent()) {
            if (rand.nextInt(3) == 0) {
                mc.f_91073_.m_7106_(ParticleTypes.f_123744_,
                    flame.f_82479_ + rand.nextGaussian() * 0.15, flame.f_82480_ + 0.2,
                    flame.f_82481_ + rand.nextGaussian() * 0.15,
                    0, 0.04 + rand.nextDouble() * 0.03, 0);
            }
            if (rand.nextInt(5) == 0) {
                mc.f_91073_.m_7106_(ParticleTypes.f_123756_,
                    flame.f_82479_, flame.f_82480_ + 0.1, flame.f_82481_, 0, 0, 0);
            }
        }
        // The crown only glimmers.
        Vec3 crown = VaultTreasures.at(OdinsVault.Relic.CROWN, 22.0);
        // About one tick in four, and only within 40 blocks.
        if (rand.nextInt(4) == 0
            && crown.m_82557_(mc.f_91074_.m_20182_()) < 40 * 40) {
            mc.f_91073_.m_7106_(ParticleTypes.f_123762_,
                crown.f_82479_ + rand.nextGaussian() * 0.2, crown.f_82480_ + 0.3,
                crown.f_82481_ + rand.nextGaussian() * 0.2, 0, 0.02, 0);
        }
    }

    /**
     * Moves the motes around the player, drops those past their lifetime or
     * more than 20 blocks away, and refills up to {@link #MOTES}.
     * Layout: x, y, z, vx, vy, vz, age, lifetime.
     */
    private void drift() {
        // Culling below uses only horizontal distance from this position; height is never checked.
        Vec3 me = mc.f_91074_.m_20182_();
        Iterator<double[]> it = motes.iterator();
        while (it.hasNext()) {
            double[] m = it.next();
            // Velocity is applied before it is jittered, so each random nudge shows up on the next
            // tick.
            m[6] += 1; // age
            m[0] += m[3];
            m[1] += m[4];
            m[2] += m[5];
            m[3] += rand.nextGaussian() * 0.0008;
            m[4] += rand.nextGaussian() * 0.0006;
            m[5] += rand.nextGaussian() * 0.0008;
            // A placeholder has age 9999 and lifetime 0, so it is removed on the first pass after
            // it was added.
            if (m[6] > m[7]
                || (m[0] - me.f_82479_) * (m[0] - me.f_82479_)
                    + (m[2] - me.f_82481_) * (m[2] - me.f_82481_) > (20 * 20)) {
                it.remove();
            }
        }
        // Placeholders count toward MOTES, so with little open space around the player fewer motes
        // are visible until the next tick's cull frees room.
        while (motes.size() < MOTES) {
            // Horizontal spread is Gaussian with sigma 9 blocks; height is uniform from 1 below
            // the player to 8 above.
            double x = me.f_82479_ + rand.nextGaussian() * 9;
            double y = me.f_82480_ + rand.nextDouble() * 9 - 1;
            double z = me.f_82481_ + rand.nextGaussian() * 9;
            // A mote spawned inside a block is added already expired.
            if (mc.f_91073_.m_46859_(BlockPos.m_274561_(x, y, z))) {
                motes.add(new double[]{x, y, z,
                    rand.nextGaussian() * 0.004, rand.nextGaussian() * 0.002 - 0.001,
                    rand.nextGaussian() * 0.004, 0, 200 + rand.nextInt(300)});
            } else motes.add(new double[]{x, y, z, 0, 0, 0, 9999, 0});
        }
    }

    /* --- the in-world pass: treasures, hall, atmosphere, effects ------- */

    @SubscribeEvent
    public void onRenderWorldLast(RenderLevelStageEvent event) {
        // Every other stage returns before any GL work begins.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;

        // Paired with LegacyGL.end in the finally block, so the early returns below still end the
        // pass.
        LegacyGL.beginWorldLast(event);
        try {
        Entity view = mc.m_91288_();
        if (mc.f_91073_ == null || view == null) return;

        boolean vault = inVault();
        // Outside the vault, drawing happens only while effects are queued; inside, the atmosphere
        // is always drawn.
        if (!vault && effects.isEmpty()) return; // nothing to draw

        float pt = event.getPartialTick();
        // Interpolates the view entity between its previous-tick and current coordinates by the
        // partial tick; all drawing below is relative to this point.
        Vec3 camera = new Vec3(
            view.f_19790_ + (view.m_20185_() - view.f_19790_) * pt,
            view.f_19791_ + (view.m_20186_() - view.f_19791_) * pt,
            view.f_19792_ + (view.m_20189_() - view.f_19792_) * pt);

        // State is captured only after the early returns and put back by restore() once drawing is
        // done.
        GlSnapshot before = GlSnapshot.take();

        if (vault) {
            VaultTreasures.render(mc.f_91073_, camera, pt, casket);
            VaultHall.render(mc.f_91073_, camera, pt, tick + pt);
            // Full-bright lightmap coordinates for the atmosphere; they are set again below so
            // effects drawn outside the vault get them too.
            LegacyGL.setLightmapTextureCoords(org.lwjgl.opengl.GL13.GL_TEXTURE2,
                240, 240);
            atmosphere(camera, pt);
        }
        LegacyGL.setLightmapTextureCoords(org.lwjgl.opengl.GL13.GL_TEXTURE2, 240, 240);
        FxRenderer.renderAll(effects, camera, pt);

        before.restore();
        } finally {
            LegacyGL.end();
        }
    }

    private void atmosphere(Vec3 camera, float pt) {
        LegacyGL.pushMatrix();
        LegacyGL.disableTexture2D();
        LegacyGL.disableLighting();
        LegacyGL.disableCull();
        LegacyGL.enableBlend();
        // Additive blending makes overlapping shafts and motes brighten rather than cover each
        // other, and with depth writes off none of them hides another.
        LegacyGL.blendFunc(
            GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.depthMask(false);
        LegacyGL.shadeModel(GL11.GL_SMOOTH);

        // Same time base as the hall: ticks plus the partial tick.
        float t = tick + pt;

        // Warm columns along the nave, each breathing on its own phase.
        for (int z = 32; z >= -58; z -= 6) {
            // z runs 32, 26, … −58, giving 16 columns 6 blocks apart; breathe swings from 0.7 to
            // 1.0 with a per-column phase and scales a base alpha of 0.04.
            float breathe = 0.85F + 0.15F * Mth.m_14031_(t * 0.013F + z * 0.4F);
            shaft(new Vec3(0.5, 91.5, z + 0.5).m_82546_(camera),
                25.5, 2.6, 0.6, new float[]{1.0F, 0.86F, 0.6F}, 0.04F * breathe);
        }

        // A light column down into each relic bay, and a cold glow at the
        // far end of the hall.
        for (OdinsVault.Relic relic : OdinsVault.Relic.values()) {
            // Relics with a negative bay are skipped; each other relic gets a column running from
            // 9.5 above its base down to the base.
            if (relic.bay < 0) continue;
            Vec3 top = relic.base().m_82520_(0, 9.5, 0);
            shaft(top.m_82546_(camera), 9.5, 0.7, 2.1,
                new float[]{1.0F, 0.88F, 0.66F}, 0.07F);
        }
        // A disc of radius 3.5 at a fixed spot in the hall.
        glowAt(new Vec3(0.5, 61.5, 58.6).m_82546_(camera),
            3.5, new float[]{0.9F, 0.92F, 1.0F}, 0.18F);

        motes(camera, pt);

        // Puts back flat shading, depth writes and standard alpha blending before the matrix is
        // popped.
        LegacyGL.shadeModel(GL11.GL_FLAT);
        LegacyGL.depthMask(true);
        LegacyGL.blendFunc(
            GlStateManager.SourceFactor.SRC_ALPHA,
            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.popMatrix();
    }

    /**
     * A light column facing the camera: full alpha along the centre line at
     * the top, a quarter at the foot, fading to nothing at the edges. Drawn
     * as two strips, one to either side of the centre line.
     */
    private static void shaft(Vec3 top, double length, double topWidth,
            double footWidth, float[] col, float alpha) {
        // Turning the camera-relative top by 90° about the vertical gives a horizontal direction
        // across the line of sight, so the column faces the camera around the vertical axis.
        Vec3 side = new Vec3(top.f_82481_, 0, -top.f_82479_);
        // Directly above or below the top, the horizontal offset vanishes and no side direction
        // exists, so nothing is drawn.
        if (side.m_82556_() < 1.0E-6) return;
        side = side.m_82541_();
        Vec3 foot = top.m_82520_(0, -length, 0);

        LegacyTessellator tess = LegacyTessellator.getInstance();
        LegacyBuffer buf = tess.getBuffer();
        // half is −1 then +1; each strip runs top centre, top edge, foot centre, foot edge, making
        // two triangles per side with alpha falling to 0 at the edges.
        for (int half = -1; half <= 1; half += 2) {
            buf.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
            buf.pos(top.f_82479_, top.f_82480_, top.f_82481_)
                .color(col[0], col[1], col[2], alpha).endVertex();
            buf.pos(top.f_82479_ + side.f_82479_ * topWidth * half, top.f_82480_,
                top.f_82481_ + side.f_82481_ * topWidth * half)
                .color(col[0], col[1], col[2], 0f).endVertex();
            buf.pos(foot.f_82479_, foot.f_82480_, foot.f_82481_)
                .color(col[0], col[1], col[2], alpha * 0.25F).endVertex();
            buf.pos(foot.f_82479_ + side.f_82479_ * footWidth * half, foot.f_82480_,
                foot.f_82481_ + side.f_82481_ * footWidth * half)
                .color(col[0], col[1], col[2], 0f).endVertex();
            tess.draw();
        }
    }

    /** A disc of light around one point, facing the camera, fading to its rim. */
    private static void glowAt(Vec3 c, double radius, float[] col, float alpha) {
        // c is camera-relative, so n is the line of sight, and u and v span the plane that faces
        // the camera.
        Vec3 n = c.m_82541_();
        // The helper axis switches to x when n is nearly vertical, because crossing with a
        // near-parallel y axis would give a near-zero vector.
        Vec3 u = n.m_82537_(Math.abs(n.f_82480_) > 0.9
            ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
        Vec3 v = n.m_82537_(u).m_82541_();
        LegacyTessellator tess = LegacyTessellator.getInstance();
        LegacyBuffer buf = tess.getBuffer();
        buf.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
        buf.pos(c.f_82479_, c.f_82480_, c.f_82481_)
            .color(col[0], col[1], col[2], alpha).endVertex();
        // 25 rim vertices, the last repeating the first at 2π, so the fan closes.
        for (int i = 0; i <= 24; i++) {
            double a = Math.PI * 2 * i / 24.0;
            Vec3 o = u.m_82490_(Math.cos(a) * radius)
                .m_82549_(v.m_82490_(Math.sin(a) * radius));
            buf.pos(c.f_82479_ + o.f_82479_, c.f_82480_ + o.f_82480_,
                c.f_82481_ + o.f_82481_).color(col[0], col[1], col[2], 0f).endVertex();
        }
        tess.draw();
    }

    /** Motes as two small crossed diamonds, brighter where block light reaches them. */
    private void motes(Vec3 camera, float pt) {
        LegacyTessellator tess = LegacyTessellator.getInstance();
        LegacyBuffer buf = tess.getBuffer();
        buf.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        BlockPos.MutableBlockPos bp = new BlockPos.MutableBlockPos();
        for (double[] m : motes) {
            // Placeholders with lifetime 0 are skipped, which also keeps life from dividing by
            // zero.
            if (m[7] <= 0) continue;
            // Stored positions are as of the last tick; velocity times the partial tick moves them
            // smoothly between ticks.
            double x = m[0] + m[3] * pt - camera.f_82479_;
            double y = m[1] + m[4] * pt - camera.f_82480_;
            double z = m[2] + m[5] * pt - camera.f_82481_;
            float life = (float) (m[6] / m[7]);
            // Fade in and out rather than pop.
            float fade = Math.min(1.0F, life * 6) * Math.min(1.0F, (1.0F - life) * 6);
            // Block light, 0 to 15, read at the uninterpolated position.
            int light = mc.f_91073_.m_45517_(LightLayer.BLOCK,
                bp.m_122169_(m[0], m[1], m[2]));
            // Alpha runs from 0.08 in darkness to 0.58 at light 15, times the fade.
            float a = (0.08F + 0.5F * light / 15.0F) * fade;
            double s = 0.025;
            // Two quads of half-width 0.025, one in the x–y plane and one in the z–y plane.
            buf.pos(x - s, y, z).color(1f, 0.95F, 0.85F, a).endVertex();
            buf.pos(x, y + s, z).color(1f, 0.95F, 0.85F, a).endVertex();
            buf.pos(x + s, y, z).color(1f, 0.95F, 0.85F, a).endVertex();
            buf.pos(x, y - s, z).color(1f, 0.95F, 0.85F, a).endVertex();
            buf.pos(x, y, z - s).color(1f, 0.95F, 0.85F, a).endVertex();
            buf.pos(x, y + s, z).color(1f, 0.95F, 0.85F, a).endVertex();
            buf.pos(x, y, z + s).color(1f, 0.95F, 0.85F, a).endVertex();
            buf.pos(x, y - s, z).color(1f, 0.95F, 0.85F, a).endVertex();
        }
        tess.draw();
    }

    /* ---------------- fog ---------------- */

    @SubscribeEvent
    public void onFog(ViewportEvent.RenderFog event) {
        if (!inVault()) return;
        // Close fog inside the vault, capped at 115 blocks.
        float far = event.getFarPlaneDistance();
        // Near plane at half the far distance but never beyond 8 blocks; far plane never beyond
        // 115.
        event.setNearPlaneDistance(Math.min(far * 0.5F, 8.0F));
        event.setFarPlaneDistance(Math.min(far, 115.0F));
        // Forge applies the changed distances only when this event is cancelled.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public void onFogColour(ViewportEvent.ComputeFogColor event) {
        if (!inVault()) return;
        // Near-black, slightly blue.
        event.setRed(0.035F);
        event.setGreen(0.04F);
        event.setBlue(0.052F);
    }

    @SubscribeEvent
    public void onCamera(ViewportEvent.ComputeCameraAngles event) {
        // When screen shake is off in the config or shake has decayed below 0.001, the camera is
        // left untouched.
        if (!EternityConfig.client.screenShake || shake < 0.001F) return;
        // Two summed sines per axis.
        float t = tick + (float) event.getPartialTick();
        // Each of yaw and pitch sums two sines for a peak of 0.75 × shake degrees, while roll
        // peaks at 0.6 × shake; a shake of 5 tilts the view by up to 3.75 degrees.
        event.setYaw(event.getYaw() + (Mth.m_14031_(t * 3.7F) + Mth.m_14031_(t * 8.3F) * 0.5F) * shake * 0.5F);
        event.setPitch(event.getPitch() + (Mth.m_14031_(t * 3.1F) + Mth.m_14031_(t * 6.9F) * 0.5F) * shake * 0.5F);
        event.setRoll(event.getRoll() + Mth.m_14031_(t * 2.3F) * shake * 0.6F);
    }

    /* ---------------- housekeeping ---------------- */

    @SubscribeEvent
    public void onDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // The reset is queued on the client executor, the thread the tick and render handlers run
        // on; tick and nextGroan keep their values.
        mc.execute(() -> {
            effects.clear();
            motes.clear();
            shake = 0f;
            casket = true;
            lastRay = null;
        });
    }

    /** Whether an awake Destroyer is within 90 blocks of the player in the vault. */
    public boolean destroyerFighting() {
        if (mc.f_91073_ == null || mc.f_91074_ == null) return false;
        if (!inVault()) return false;
        // Returns at the first match; 90 is a true distance, not squared.
        for (Entity e : LoadedEntities.of(mc.f_91073_)) {
            if (e instanceof EntityDestroyer d
                    && d.isAwake() && e.m_20270_(mc.f_91074_) < 90)
                return true;
        }
        return false;
    }

    /** Coloured particles along the line for each stone set in the message's mask. */
    private void stones(MsgTribunalFx m, Vec3 at, Vec3 to) {
        if (m.time != 0) return;
        // Bits 0 to 5 of id each select one ArmorPowers.RGB entry: a mask of 0b101 picks stones 0
        // and 2 and spawns six particles.
        for (int i = 0; i < 6; i++) {
            if ((m.id & (1 << i)) == 0) continue;
            float[] c = rgb(ArmorPowers.RGB[i]);
            for (int j = 0; j < 3; j++) {
                // Each particle sits at a uniform random point on the segment at→to, jittered by
                // 0.25; the three velocity arguments carry the stone colour.
                Vec3 p = at.m_82549_(to.m_82546_(at).m_82490_(rand.nextDouble()));
                mc.f_91073_.m_7106_(ParticleTypes.f_123811_, p.f_82479_
                    + rand.nextGaussian() * 0.25, p.f_82480_ + rand.nextGaussian() * 0.25,
                    p.f_82481_ + rand.nextGaussian() * 0.25, c[0], c[1], c[2]);
            }
        }
    }

    /**
     * Unpacks 0xRRGGBB into three floats from 0 to 1: 0xFF8000 gives 1.0, about 0.502 and 0.0.
     */
    private static float[] rgb(int packed) {
        return new float[]{((packed >> 16) & 255) / 255f, ((packed >> 8) & 255) / 255f,
            (packed & 255) / 255f};
    }

    /** Sparks flung in random directions from one point. */
    private void sparks(Vec3 at, int count, double force) {
        for (int i = 0; i < count; i++) {
            // A normalised Gaussian vector gives a uniformly random direction, scaled to 0.3 to
            // 1.3 times force; the first particle moves at 0.3 of that speed.
            Vec3 d = new Vec3(rand.nextGaussian(), rand.nextGaussian(),
                rand.nextGaussian()).m_82541_().m_82490_(force * (0.3 + rand.nextDouble()));
            mc.f_91073_.m_7106_(ParticleTypes.f_123744_, at.f_82479_, at.f_82480_,
                at.f_82481_, d.f_82479_ * 0.3, d.f_82480_ * 0.3, d.f_82481_ * 0.3);
            mc.f_91073_.m_7106_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_,
                at.f_82481_, d.f_82479_, d.f_82480_, d.f_82481_);
        }
    }

    /** Dust made from the block under each point. */
    private void dust(Vec3 at, double reach, int count) {
        for (int i = 0; i < count; i++) {
            double a = rand.nextDouble() * Math.PI * 2;
            // Radius is uniform in [0, reach), so puffs cluster toward the centre more than a
            // uniform disc would.
            double r = rand.nextDouble() * reach;
            double x = at.f_82479_ + Math.cos(a) * r;
            double z = at.f_82481_ + Math.sin(a) * r;
            // The block half a block below at supplies the texture; where that spot is empty, no
            // block particle is made.
            BlockPos bp = BlockPos.m_274561_(x, at.f_82480_ - 0.5, z);
            BlockState state = mc.f_91073_.m_8055_(bp);
            double out = 0.1 + rand.nextDouble() * 0.25;
            if (!mc.f_91073_.m_46859_(bp)) {
                mc.f_91073_.m_7106_(new BlockParticleOption(
                    ParticleTypes.f_123794_, state), x, at.f_82480_ + 0.1, z,
                    Math.cos(a) * out, 0.2 + rand.nextDouble() * 0.3, Math.sin(a) * out);
            }
            // Every third puff (i = 0, 3, 6, …) adds a slower second particle, so 30 puffs give 10
            // of them.
            if (i % 3 == 0) {
                mc.f_91073_.m_7106_(ParticleTypes.f_123759_, x, at.f_82480_ + 0.2, z,
                    Math.cos(a) * out * 0.4, 0.03, Math.sin(a) * out * 0.4);
            }
        }
    }

    /**
     * Nearest point to p on the segment a→b. len is the squared length, so the dot product divided
     * by it is the fraction along the segment, clamped to the ends: a=(0,0,0), b=(10,0,0),
     * p=(15,3,0) gives 150/100 = 1.5, clamped to 1, which is b.
     */
    private static Vec3 closest(Vec3 a, Vec3 b, Vec3 p) {
        Vec3 ab = b.m_82546_(a);
        double len = ab.m_82556_();
        // A zero-length segment collapses to a.
        if (len < 1.0E-8) return a;
        double t = Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / len, 0, 1);
        return a.m_82549_(ab.m_82490_(t));
    }

    /**
     * Linear falloff, 1 at distance 0 and 0 from range onward: dist 10 with range 40 gives 0.75.
     */
    private static float closeness(double dist, double range) {
        return (float) Mth.m_14008_(1 - dist / range, 0, 1);
    }
}
