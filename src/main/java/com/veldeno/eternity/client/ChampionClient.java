/*
 * Client half of the champion fight. Server effect messages come in through effect(), which queues
 * renderable effects, spawns particles and sparks, and raises the shared overlay levels (shake,
 * flash, white-out, rush, FOV kick). The end-of-tick handler decays those levels, updates every
 * loaded champion's hum, footsteps and sparks, ages the sparks and, once broken, steers the
 * airborne player. Separate render and view events read the same fields to draw effects and
 * sparks, the screen overlays, camera shake and FOV widening. Logging out clears the lists, the
 * hums, the levels and the broken flag on the client thread.
 */
package com.veldeno.eternity.client;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyRenderInfo;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.client.render.ChampionFx;
import com.veldeno.eternity.client.render.FxRenderer;
import com.veldeno.eternity.client.render.GlSnapshot;
import com.veldeno.eternity.client.sound.EntityLoopSound;
import com.veldeno.eternity.client.sound.SoundFx;
import com.veldeno.eternity.entity.EntityChampion;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.world.LoadedEntities;
import com.veldeno.eternity.world.Tamarata;
import com.veldeno.eternity.world.gen.LegacyMaterial;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import org.lwjgl.opengl.GL11;

/**
 * Client side of the champion fight: turns the server's {@link MsgTribunalFx effect messages}
 * into effects, keeps a looping hum, footsteps and sparks for every loaded champion, renders
 * effects and sparks in the world pass, and drives the overlays (white-out, rush lines, shake,
 * FOV kick). Also handles movement in the Tamarata dimension.
 */
@OnlyIn(Dist.CLIENT)
public final class ChampionClient {
    /**
     * The single shared instance; the constructor is private, so every event handler and effect()
     * call works on this one set of lists and levels.
     */
    public static final ChampionClient INSTANCE = new ChampionClient();

    private final Minecraft mc = Minecraft.m_91087_();

    /**
     * Effects queued by effect(), advanced by FxRenderer.tickAll each tick and drawn by
     * FxRenderer.renderAll in the world pass.
     */
    private final List<FxRenderer.Fx> effects = new ArrayList<>();
    /**
     * Live sparks in insertion order, so the oldest sit at the front; the size cap in onClientTick
     * trims from the front.
     */
    private final List<Spark> sparks = new ArrayList<>();
    /**
     * Sound state keyed by entity id, one entry per champion seen recently; entries not refreshed
     * for more than 5 ticks are faded and removed.
     */
    private final Map<Integer, Sounds> sounds = new HashMap<>();
    private final Random rand = new Random();

    /**
     * Counts client ticks while a world is loaded and the game is not paused; it dates the Sounds
     * entries and drives the shake sines and the rush-line seed.
     */
    private int tick;
    private float shake; // screen shake strength, decays every tick
    private float flash; // impact flash
    private float whiteout; // white-out after the break
    private float rush; // rush lines
    private float fovKick; // brief FOV widening
    private boolean broken; // set by the break effect or the server's broken message

    private int jumpWait; // jump cooldown in ticks
    private int flyToggle; // double-tap window for toggling flight
    private boolean jumpWas; // last tick's jump key, for edge detection

    /**
     * Short-lived billboard particles. Dust is tan-brown and falls; fire sparks are
     * pink-white to violet and drift upward.
     */
    private static final class Spark {
        /**
         * Position and per-tick velocity are mutable because onClientTick integrates and damps
         * them every tick; life, size and kind never change.
         */
        double x;
        double y;
        double z;
        double vx;
        double vy;
        double vz;
        /**
         * Ticks lived so far; the spark is removed once age reaches life, and the renderer fades
         * it using (age + partial tick) / life.
         */
        int age;
        final int life;
        final float size;
        final boolean dust;

        Spark(double x, double y, double z, double vx, double vy, double vz, int life, float size, boolean dust) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
            this.life = life;
            this.size = size;
            this.dust = dust;
        }
    }

    /** Per-champion sound state: the looping hum, the tick it was last seen and the last footstep. */
    private static final class Sounds {
        /**
         * Loop sound created on first sight with a volume of 0 and retargeted every tick by
         * follow().
         */
        EntityLoopSound hum;
        /**
         * Value of tick when follow() last refreshed this entry.
         */
        int seen;
        /**
         * Last half-cycle index that produced a footstep, so each half walk cycle steps only once.
         */
        int lastStep;
    }

    private ChampionClient() {
    }

    /** True once the break has happened, as far as this client knows. */
    public boolean broken() {
        return broken;
    }

    /** Handles a server-sent effect message. */
    public void effect(MsgTribunalFx msg) {
        // Messages can arrive while no level or player exists, and every branch below needs the
        // player's position or the level.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }

        Vec3 at = new Vec3(msg.x, msg.y, msg.z);
        Vec3 to = new Vec3(msg.a, msg.b, msg.c);
        // Distance from the local player to the effect point; most branches scale shake and flash
        // by it through closeness().
        double dist = mc.f_91074_.m_20182_().m_82554_(at);
        // One random seed per message, passed to effects that take one.
        long seed = rand.nextLong();

        switch (msg.type) {
            // A blow landing on an entity. For example time 12 gives plain, kind 2 and weight 1.4,
            // so a hit on this player sets shake to at least 6.3 and flash to at least 0.56. A hit
            // elsewhere 13 blocks away gives 1.8 × 1.4 × closeness(13, 26) = 1.26 shake.
            case 42 -> {
                boolean me = msg.id == mc.f_91074_.m_19879_();

                // time >= 10 marks a plain source, time % 10 the kind of blow;
                // higher kinds land harder
                boolean plain = msg.time >= 10;
                int kind = msg.time % 10;
                float weight = kind == 0 ? 0.5f : kind == 1 ? 1.0f : 1.4f;

                if (me) {
                    // Math.max keeps a stronger effect that is still decaying from being cut short
                    // by a weaker one; the other branches combine levels the same way.
                    shake = Math.max(shake, 4.5f * weight);
                    flash = Math.max(flash, 0.4f * weight);
                    if (kind > 0) {
                        // harder blows add rush lines and an FOV kick
                        rush = 1.0f;
                        fovKick = Math.max(fovKick, 0.2f * weight);
                    }
                    // Sparks spray from 1.5 units along the direction vector from the hit point
                    // and drift along 0.8 of that vector.
                    burst(at.m_82549_(to.m_82490_(1.5)), 8, 0.5, to.m_82490_(0.8));
                } else {
                    effects.add(new ChampionFx.Impact(at, to, kind, seed).plain(plain));
                    shake = Math.max(shake, 1.8f * weight * closeness(dist, 26));
                    flash = Math.max(flash, 0.15f * weight * closeness(dist, 12));
                }
            }
            case 43 -> {
                effects.add(new ChampionFx.Guard(at, to, msg.time % 10, seed));
                // a counter restarts the counter timing of nearby champions
                if (msg.time % 10 == 2) {
                    for (Entity entity : LoadedEntities.of(mc.f_91073_)) {
                        // Only champions within 4 blocks count, since 16 is the squared distance.
                        if (entity instanceof EntityChampion cc && cc.m_20275_(msg.x, msg.y, msg.z) < 16.0D) {
                            cc.counterTick = cc.clientStateTicks;
                        }
                    }
                }
                if (msg.id == mc.f_91074_.m_19879_()) {
                    // Guard kind 0 shakes this player harder (1.0) than the other kinds (0.4).
                    shake = Math.max(shake, msg.time % 10 == 0 ? 1.0f : 0.4f);
                }
            }
            case 44 -> {
                effects.add(new ChampionFx.Quake(at, msg.a, msg.id, msg.time));
                // Here msg.a sets the quake size: shake is 0.4 × a, capped at 5, and fades to
                // nothing at 4 × a blocks; the dust ring reaches 0.8 × a and uses 8 × a particles.
                // For example a = 5 gives shake 2.0 at the centre, falling to 0 at 20 blocks, and
                // 40 dust particles.
                shake = Math.max(shake, (float) Math.min(5.0, msg.a * 0.4) * closeness(dist, msg.a * 4));
                dust(at, msg.a * 0.8, (int) (msg.a * 8));
            }
            case 45 -> effects.add(new ChampionFx.Crack(at, msg.a, msg.id, msg.time));
            case 46 -> {
                // a champion not wearing stone roars plain
                Entity roarer = mc.f_91073_.m_6815_(msg.id);
                effects.add(new ChampionFx.Roar(at, msg.a, msg.id, msg.time).plain(roarer instanceof EntityChampion rp && !rp.wearsStone()));
                shake = Math.max(shake, 2.5f * closeness(dist, msg.a * 2));
                // Rush lines and the FOV kick only apply when the player stands within msg.a of
                // the roar, while shake reaches out to twice that distance.
                if (dist < msg.a) {
                    rush = Math.max(rush, 0.7f * closeness(dist, msg.a));
                    fovKick = Math.max(fovKick, 0.1f);
                }
            }
            case 47 -> {
                effects.add(new ChampionFx.Leap(at, to, msg.id, msg.time));
                shake = Math.max(shake, 1.2f * closeness(dist, 30));
                dust(at, 3.0, 30);
            }
            case 48 -> effects.add(new ChampionFx.Arcs(at, msg.id, (float) msg.a, msg.time));
            case 49 -> {
                effects.add(new ChampionFx.Break(at, msg.a, seed, msg.time));
                // The break shakes across 400 blocks, far wider than any other effect, and sets
                // white-out outright instead of through max, using a smaller value when reduced
                // flashing is on.
                shake = Math.max(shake, 9f * closeness(dist, 400));
                whiteout = EternityConfig.client.reduceFlashing ? 0.25f : 1.0f;
                // Setting broken switches on drift() in the Tamarata and switches off
                // onLivingUpdate's jump handling there.
                broken = true;
                dust(at, 14.0, 160);
            }
            case 50 -> effects.add(new ChampionFx.Mark(at, msg.a, msg.time));
            case 51 -> effects.add(new ChampionFx.StoneFlight(at, msg.id, msg.time));
            case 52 -> {
                // A values above 0.5 mark a lifting exhaust, which shakes nearby players and makes
                // exhaust() emit six times as many particles.
                effects.add(new ChampionFx.Exhaust(at, msg.id, msg.a > 0.5, msg.time));
                if (msg.a > 0.5) {
                    shake = Math.max(shake, 1.5f * closeness(dist, 40));
                }
            }
            case 53 -> dust(at, 2.0, 20);
            // The server can set or clear the flag directly: id 1 means broken, any other id means
            // not broken.
            case 54 -> broken = msg.id == 1;
            // Unknown message types are ignored.
            default -> {
            }
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so all state advances once per client tick; while paused
        // nothing moves, the levels don't decay and hums aren't dropped.
        if (event.phase != TickEvent.Phase.END || mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) {
            return;
        }

        tick++;
        FxRenderer.tickAll(effects);

        // Exponential decay per tick. For example shake 6.3 falls to about 1.75 after 10 ticks and
        // flash 0.56 to about 0.12. White-out decays slowest, so it lingers for over a hundred
        // ticks before it is negligible.
        shake *= 0.88f;
        flash *= 0.86f;
        whiteout *= 0.965f;
        rush *= 0.9f;
        fovKick *= 0.85f;

        // follow() refreshes each champion's Sounds.seen, which must happen before the sweep below
        // or every hum would be dropped.
        for (Entity entity : LoadedEntities.of(mc.f_91073_)) {
            if (entity instanceof EntityChampion champ) {
                follow(champ);
            }
        }

        // continuous particles under every active exhaust
        for (FxRenderer.Fx fx : effects) {
            if (fx instanceof ChampionFx.Exhaust ex) {
                exhaust(ex);
            }
        }

        // fade out and drop hums of champions not seen for more than 5 ticks
        Iterator<Map.Entry<Integer, Sounds>> it = sounds.entrySet().iterator();
        while (it.hasNext()) {
            Sounds s = it.next().getValue();
            if (tick - s.seen > 5) {
                s.hum.fadeOut();
                it.remove();
            }
        }

        Iterator<Spark> si = sparks.iterator();
        while (si.hasNext()) {
            Spark s = si.next();

            // dust slows and falls; fire sparks slow faster and drift upward
            s.x += s.vx;
            s.y += s.vy;
            s.z += s.vz;
            s.vx *= s.dust ? 0.94 : 0.9;
            // Dust gains 0.004 downward speed per tick while fire sparks gain 0.006 upward, each
            // on top of damping.
            s.vy = s.dust ? s.vy * 0.94 - 0.004 : s.vy * 0.9 + 0.006;
            s.vz *= s.dust ? 0.94 : 0.9;

            if (++s.age >= s.life) {
                si.remove();
            }
        }

        // cheap guard against runaway effects counts
        if (sparks.size() > 1500) {
            sparks.subList(0, sparks.size() - 1500).clear();
        }

        // Runs after everything else, and only once broken and while the player is in the Tamarata
        // dimension.
        if (inWreck()) {
            drift(mc.f_91074_);
        }
    }

    /** Per-tick client work for one champion: hum, footsteps, sparks and rush dust. */
    private void follow(EntityChampion c) {
        // The first time a champion is seen, its silent hum is created, started and stored under
        // the entity id.
        Sounds s = sounds.get(c.m_19879_());
        if (s == null) {
            s = new Sounds();
            s.hum = new EntityLoopSound(SoundEvents.f_12286_, SoundSource.HOSTILE, c, 0.0f, 0.1f).pitch(0.45f);
            SoundFx.play(s.hum);
            sounds.put(c.m_19879_(), s);
        }
        s.seen = tick;
        // The hum is only heard while the champion wears stone; its volume target follows glow
        // clamped to 0..1.6 and scaled by 0.8, so at most 1.28.
        s.hum.setTarget(c.wearsStone() ? Mth.m_14036_(c.glow, 0.0f, 1.6f) * 0.8f : 0.0f);

        // one footstep per half walk cycle, alternating feet
        int step = Mth.m_14143_(c.walkPhase / 3.1415927f);
        // A step needs a new half-cycle index, a walk amount above 0.25 and the condition checked
        // by m_20096_.
        if (step != s.lastStep && c.walkAmount > 0.25f && c.m_20096_()) {
            s.lastStep = step;
            float weight = Math.min(1.0f, c.walkAmount);
            SoundFx.at(SoundEvents.f_12010_, SoundSource.HOSTILE, c.m_20185_(), c.m_20186_(), c.m_20189_(),
                    1.4f * weight, 0.55f + rand.nextFloat() * 0.1f);
            float yaw = (float) Math.toRadians(c.m_146908_());
            double side = step % 2 == 0 ? 0.5 : -0.5;
            // The foot offset is sideways to the body: cos and sin of the yaw give a horizontal
            // vector across the facing direction.
            double fx = c.m_20185_() + Mth.m_14089_(yaw) * side;
            double fz = c.m_20189_() + Mth.m_14031_(yaw) * side;
            dust(new Vec3(fx, c.m_20186_(), fz), 0.7, 5);
            if (c.m_20270_(mc.f_91074_) < 10.0) {
                shake = Math.max(shake, 0.35f * weight);
            }
        } else if (c.walkAmount <= 0.25f) {
            s.lastStep = step;
        }

        // sparks from the brow, and from the body when raging; the fraction is a chance
        float rage = c.getRage();
        // Sparks per tick, only while wearing stone. For example rage 0.75 and glow 1.5 give 0.5 ×
        // 2.2 + 0.5 × 4 = 3.1, which means three sparks plus a 10 % chance of a fourth.
        double rate = c.wearsStone() ? Math.max(0.0, rage - 0.25f) * 2.2 + Math.max(0.0f, c.glow - 1.0f) * 4.0 : 0.0;
        int count = (int) rate;
        if (rand.nextFloat() < rate - count) {
            count++;
        }
        Vec3 brow = c.brow();
        for (int i = 0; i < count; i++) {
            // Above rage 0.6, two of three sparks start from random points in a 1.6-wide, 3.2-tall
            // box around the body; the rest start at the brow.
            boolean body = rand.nextInt(3) > 0 && rage > 0.6f;
            double px = body ? c.m_20185_() + (rand.nextDouble() - 0.5) * 1.6 : brow.f_82479_;
            double py = body ? c.m_20186_() + rand.nextDouble() * 3.2 : brow.f_82480_;
            double pz = body ? c.m_20189_() + (rand.nextDouble() - 0.5) * 1.6 : brow.f_82481_;
            sparks.add(new Spark(px, py, pz, rand.nextGaussian() * 0.05, rand.nextGaussian() * 0.04 + 0.02,
                    rand.nextGaussian() * 0.05, 10 + rand.nextInt(16), 0.04f + rand.nextFloat() * 0.05f, false));
        }

        // a fast rush kicks up the ground and rattles a nearby player
        double speed = Math.sqrt(c.velX * c.velX + c.velZ * c.velZ);
        if (c.getState() == EntityChampion.State.RUSH && speed > 0.4) {
            BlockPos under = BlockPos.m_274561_(c.m_20185_(), c.m_20186_() - 0.5, c.m_20189_());
            BlockState state = mc.f_91073_.m_8055_(under);
            // Block-dust particles need a non-air block state, so nothing is thrown over air.
            if (LegacyMaterial.of(state) != LegacyMaterial.AIR) {
                for (int i = 0; i < 5; i++) {
                    // Debris is thrown backward against the champion's motion at 0.4 of its speed,
                    // plus upward kick and noise.
                    mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                            c.m_20185_() + rand.nextGaussian() * 0.5, c.m_20186_() + 0.1,
                            c.m_20189_() + rand.nextGaussian() * 0.5, -c.velX * 0.4 + rand.nextGaussian() * 0.15,
                            0.25 + rand.nextDouble() * 0.3, -c.velZ * 0.4 + rand.nextGaussian() * 0.15);
                }
            }
            double d = c.m_20270_(mc.f_91074_);
            if (d < 8.0) {
                // Both levels scale linearly with closeness inside 8 blocks. For example at 2
                // blocks the factor is 0.75, giving rush 0.45 and shake 0.75.
                rush = Math.max(rush, (float) (1.0 - d / 8.0) * 0.6f);
                shake = Math.max(shake, 1.0f * (float) (1.0 - d / 8.0));
            }
        }

        // Near-maximum rage keeps a constant low rumble within 20 blocks, reset by max each tick.
        if (rage > 0.9f && c.m_20270_(mc.f_91074_) < 20.0) {
            shake = Math.max(shake, 0.25f);
        }
    }

    /** Particles below an exhaust nozzle; heavier while lifting. */
    private void exhaust(ChampionFx.Exhaust fx) {
        // Nozzle position at partial tick 0, since this runs on the tick and not during rendering.
        Vec3 at = fx.nozzle(0.0f);
        int count = fx.lifting() ? 6 : 1;
        for (int i = 0; i < count; i++) {
            // Each particle falls 0.3 to 0.6 per tick; while lifting, a second kind also spawns
            // 1.5 lower with wider spread.
            mc.f_91073_.m_7106_(fx.lifting() ? ParticleTypes.f_123744_ : ParticleTypes.f_123762_,
                    at.f_82479_ + rand.nextGaussian() * 0.2, at.f_82480_ - 0.3, at.f_82481_ + rand.nextGaussian() * 0.2,
                    rand.nextGaussian() * 0.05, -0.3 - rand.nextDouble() * 0.3, rand.nextGaussian() * 0.05);
            if (fx.lifting()) {
                mc.f_91073_.m_7106_(ParticleTypes.f_123759_, at.f_82479_ + rand.nextGaussian() * 0.4, at.f_82480_ - 1.5,
                        at.f_82481_ + rand.nextGaussian() * 0.4, rand.nextGaussian() * 0.08, -0.2,
                        rand.nextGaussian() * 0.08);
            }
        }
    }

    /** A spray of fire sparks in random directions, carried along by {@code drift}. */
    private void burst(Vec3 at, int count, double force, Vec3 drift) {
        for (int i = 0; i < count; i++) {
            // A Gaussian vector, normalised, gives a uniformly random direction; its length is
            // force × 0.3 to 1.3.
            Vec3 d = new Vec3(rand.nextGaussian(), rand.nextGaussian(), rand.nextGaussian()).m_82541_()
                    .m_82490_(force * (0.3 + rand.nextDouble()));
            sparks.add(new Spark(at.f_82479_, at.f_82480_, at.f_82481_, d.f_82479_ + drift.f_82479_,
                    d.f_82480_ + drift.f_82480_, d.f_82481_ + drift.f_82481_, 10 + rand.nextInt(12),
                    0.05f + rand.nextFloat() * 0.05f, false));
        }
    }

    /** Ground debris, smoke and dust sparks thrown outward within {@code reach} of a point. */
    private void dust(Vec3 at, double reach, int count) {
        for (int i = 0; i < count; i++) {
            // Uniform angle and uniform radius, so points bunch toward the centre instead of
            // spreading evenly over the disc.
            double a = rand.nextDouble() * Math.PI * 2.0;
            double r = rand.nextDouble() * reach;
            double x = at.f_82479_ + Math.cos(a) * r;
            double z = at.f_82481_ + Math.sin(a) * r;
            BlockPos ground = BlockPos.m_274561_(x, at.f_82480_ - 0.5, z);
            BlockState state = mc.f_91073_.m_8055_(ground);
            // If the block just below the point is air, the one beneath is sampled, so debris
            // still picks a state on a one-block step down.
            if (state.m_60795_()) {
                state = mc.f_91073_.m_8055_(ground.m_7495_());
            }
            double out = 0.15 + rand.nextDouble() * 0.35;
            if (LegacyMaterial.of(state) != LegacyMaterial.AIR) {
                mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, state), x, at.f_82480_ + 0.2, z,
                        Math.cos(a) * out, 0.3 + rand.nextDouble() * 0.5, Math.sin(a) * out);
            }
            // Of every twelve points, four add a smoke-like particle, three add a dust spark and
            // the rest only block debris. Dust sparks last 30 to 59 ticks, much longer than fire
            // sparks.
            if (i % 3 == 0) {
                mc.f_91073_.m_7106_(ParticleTypes.f_123759_, x, at.f_82480_ + 0.3, z, Math.cos(a) * out * 0.5, 0.05,
                        Math.sin(a) * out * 0.5);
            }
            if (i % 4 == 0) {
                sparks.add(new Spark(x, at.f_82480_ + 0.3, z, Math.cos(a) * out * 0.6, 0.1 + rand.nextDouble() * 0.2,
                        Math.sin(a) * out * 0.6, 30 + rand.nextInt(30), 0.06f + rand.nextFloat() * 0.08f, true));
            }
        }
    }

    private boolean inWreck() {
        // Needs the break seen and the player in the Tamarata dimension; drift() only runs when
        // both hold.
        return broken && mc.f_91074_.m_9236_().m_46472_() == Tamarata.dimension();
    }

    /**
     * Airborne, non-flying movement in the broken Tamarata: thrust along the look direction
     * and strafe, jump rises, sneak sinks, light drag, speed capped at 0.7, no fall damage.
     */
    private void drift(LocalPlayer player) {
        // Returns early in the cases the doc comment excludes, so this runs only for an airborne,
        // non-flying player.
        if (player.m_20096_() || player.m_150110_().f_35935_ || player.m_5833_()) {
            return;
        }

        // Forward and strafe impulses come from the player's input; the look vector below is the
        // usual unit vector built from yaw and pitch.
        float forward = player.f_108618_.f_108567_;
        float strafe = player.f_108618_.f_108566_;
        float yaw = (float) Math.toRadians(player.m_146908_());
        float pitch = (float) Math.toRadians(player.m_146909_());

        Vec3 look = new Vec3(-Mth.m_14031_(yaw) * Mth.m_14089_(pitch), -Mth.m_14031_(pitch), Mth.m_14089_(yaw) * Mth.m_14089_(pitch));
        Vec3 side = new Vec3(Mth.m_14089_(yaw), 0, Mth.m_14031_(yaw));

        // Thrust per tick per unit of input. Jump and sneak add the same amount up or down; if
        // both are held, jump wins.
        double push = 0.018;
        Vec3 thrust = look.m_82490_(forward * push).m_82549_(side.m_82490_(strafe * push));
        double up = player.f_108618_.f_108572_ ? push : (player.f_108618_.f_108573_ ? -push : 0);

        // Each axis gets thrust added and then 0.985 drag. For example, with no input, 1.0 falls
        // to about 0.22 after 100 ticks.
        player.m_20256_(player.m_20184_().m_193103_(Direction.Axis.X, (player.m_20184_().f_82479_ + thrust.f_82479_) * 0.985));
        player.m_20256_(player.m_20184_().m_193103_(Direction.Axis.Y, (player.m_20184_().f_82480_ + thrust.f_82480_ + up) * 0.985));
        player.m_20256_(player.m_20184_().m_193103_(Direction.Axis.Z, (player.m_20184_().f_82481_ + thrust.f_82481_) * 0.985));

        double speed = Math.sqrt(player.m_20184_().f_82479_ * player.m_20184_().f_82479_ + player.m_20184_().f_82480_ * player.m_20184_().f_82480_
                + player.m_20184_().f_82481_ * player.m_20184_().f_82481_);
        // The whole velocity is scaled by 0.7 / speed. For example speed 1.0 scales each axis by
        // 0.7. speed is computed once before the three lines, so the direction stays the same.
        if (speed > 0.7) {
            player.m_20256_(player.m_20184_().m_82542_(0.7 / speed, 1, 1));
            player.m_20256_(player.m_20184_().m_82542_(1, 0.7 / speed, 1));
            player.m_20256_(player.m_20184_().m_82542_(1, 1, 0.7 / speed));
        }

        // Zeroing the fall distance every tick is what gives no fall damage.
        player.f_19789_ = 0;
    }

    /**
     * Jump handling in the Tamarata before the break: a double-tap toggles flight for players
     * allowed to fly, jumping on the ground has a 10-tick cooldown, holding jump in water or
     * lava lifts, and a fresh press while falling deploys a usable elytra.
     */
    @SubscribeEvent
    public void onLivingUpdate(LivingEvent.LivingTickEvent event) {
        // Only the local player, only in the Tamarata, and only before the break; after the break,
        // drift() takes over movement.
        if (event.getEntity() != mc.f_91074_ || broken || mc.f_91074_.m_9236_().m_46472_() != Tamarata.dimension()) {
            return;
        }

        LocalPlayer player = mc.f_91074_;
        boolean jump = player.f_108618_.f_108572_;
        // A press is a rising edge of the jump key. It is computed before the early return below,
        // so jumpWas stays current even while that return is taken.
        boolean pressed = jump && !jumpWas;
        jumpWas = jump;

        if (jumpWait > 0) {
            jumpWait--;
        }
        if (flyToggle > 0) {
            flyToggle--;
        }

        // Players in the states checked by m_5833_, m_20159_ or m_5803_ skip all jump handling,
        // but the timers above still count down.
        if (player.m_5833_() || player.m_20159_() || player.m_5803_()) {
            return;
        }

        // double-tap jump toggles flight
        if (pressed && player.m_150110_().f_35936_) {
            // The first press opens a 7-tick window; a second press inside it flips flight, tells
            // the game through m_6885_ and closes the window.
            if (flyToggle == 0) {
                flyToggle = 7;
            } else {
                player.m_150110_().f_35935_ = !player.m_150110_().f_35935_;
                player.m_6885_();
                flyToggle = 0;
            }
        }

        // While flying, the jump key is left to normal flight controls.
        if (player.m_150110_().f_35935_) {
            return;
        }

        if (jump) {
            if (!player.m_20069_() && !player.m_20077_()) {
                // A grounded jump is allowed once per 10 ticks while held.
                if (player.m_20096_() && jumpWait == 0) {
                    player.m_6135_();
                    jumpWait = 10;
                }
            } else {
                // in water or lava: a gentle lift
                player.m_20256_(player.m_20184_().m_82520_(0, 0.04, 0));
            }
        } else {
            // Releasing jump clears the cooldown, so only holding the key is slowed; separate taps
            // can jump at once.
            jumpWait = 0;
        }

        // a fresh press while falling deploys the elytra
        if (pressed && !player.m_20096_() && player.m_20184_().f_82480_ < 0 && !player.m_21255_() && !player.m_6147_()) {
            ItemStack chest = player.m_6844_(EquipmentSlot.CHEST);
            if (chest.m_41720_() == Items.f_42741_ && ElytraItem.m_41140_(chest)) {
                // Gliding is requested from the server with a player command packet.
                player.f_108617_.m_104955_(new ServerboundPlayerCommandPacket(player, ServerboundPlayerCommandPacket.Action.START_FALL_FLYING));
            }
        }
    }

    @SubscribeEvent
    public void onRenderWorldLast(RenderLevelStageEvent event) {
        // Drawing only at this one stage avoids running the effects more than once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }

        // begin is paired with end in the finally block, so the early return below still closes
        // the frame.
        LegacyGL.beginWorldLast(event);
        try {
            Entity view = mc.m_91288_();
            if (mc.f_91073_ == null || view == null || (effects.isEmpty() && sparks.isEmpty())) {
                return;
            }

            float pt = event.getPartialTick();
            // Camera position interpolated between the last and current tick positions by the
            // partial tick, so effect vertices can be made camera-relative.
            Vec3 camera = new Vec3(
                    view.f_19790_ + (view.m_20185_() - view.f_19790_) * pt,
                    view.f_19791_ + (view.m_20186_() - view.f_19791_) * pt,
                    view.f_19792_ + (view.m_20189_() - view.f_19792_) * pt);

            // full brightness: the effects are emissive
            GlSnapshot before = GlSnapshot.take();
            LegacyGL.setLightmapTextureCoords(33986, 240, 240F);

            FxRenderer.renderAll(effects, camera, pt);
            renderSparks(camera, pt);

            before.restore();
        } finally {
            LegacyGL.end();
        }
    }

    /**
     * Batched camera-facing sparks: one begin/draw per blend mode, vertex alpha carrying
     * the life envelope. Fire sparks (additive) start pink-white and turn violet; dust
     * (alpha blended) stays tan, fades out and grows.
     */
    private void renderSparks(Vec3 camera, float pt) {
        if (sparks.isEmpty()) {
            return;
        }

        // Camera orientation terms used to build billboard corners that face the camera.
        float rx = LegacyRenderInfo.getRotationX();
        float rz = LegacyRenderInfo.getRotationZ();
        float ryz = LegacyRenderInfo.getRotationYZ();
        float rxy = LegacyRenderInfo.getRotationXY();
        float rxz = LegacyRenderInfo.getRotationXZ();

        LegacyGL.pushMatrix();
        LegacyGL.disableTexture2D();
        LegacyGL.disableLighting();
        LegacyGL.disableFog();
        LegacyGL.disableCull();
        LegacyGL.enableBlend();
        // Depth writes are off, so overlapping translucent sparks don't hide each other, while
        // depth testing still lets terrain cover them.
        LegacyGL.depthMask(false);
        LegacyGL.shadeModel(GL11.GL_SMOOTH);

        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();

        // Dust in pass 0 is alpha blended and fire in pass 1 is additive. Each pass loops over all
        // sparks but keeps only its own kind, so there is one draw per blend mode.
        for (int pass = 0; pass < 2; pass++) {
            boolean dust = pass == 0;
            if (dust) {
                LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            } else {
                LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            }
            buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);

            for (Spark e : sparks) {
                if (e.dust != dust) {
                    continue;
                }

                // Life fraction including the partial tick. For example age 5, partial tick 0.5
                // and life 20 give 0.275. A spark that reaches 1 between ticks is skipped before
                // removal.
                float life = (e.age + pt) / e.life;
                if (life >= 1) {
                    continue;
                }

                float r, g, b, a;
                if (dust) {
                    // tan-brown, fading out over its life
                    r = 0.72f;
                    g = 0.46f;
                    b = 0.32f;
                    a = 0.55f * (1 - life);
                } else {
                    // green drops with age; alpha ramps in briefly, then fades
                    r = life < 0.3f ? 1.0f - life * 0.2f : 0.94f - (life - 0.3f) * 0.25f;
                    g = life < 0.2f ? 0.85f - life * 3.0f : Math.max(0.12f, 0.25f - life * 0.15f);
                    b = 1.0f;
                    a = (1 - life) * (life < 0.1f ? life / 0.1f : 1.0f);
                }
                // Dust grows to twice its size over its life, while fire shrinks to half.
                float s = e.size * (dust ? 1 + life : 1 - life * 0.5f);

                // Same extrapolation as the tick update (position + velocity × partial tick),
                // relative to the camera.
                double x = e.x + e.vx * pt - camera.f_82479_;
                double y = e.y + e.vy * pt - camera.f_82480_;
                double z = e.z + e.vz * pt - camera.f_82481_;

                // fade out sparks close to the camera
                double dc = Math.sqrt(x * x + y * y + z * z);
                // Sparks within 1 block of the camera are invisible and reach full alpha at 4
                // blocks. For example 2.5 blocks gives a factor of 0.5.
                a *= (float) Mth.m_14008_((dc - 1.0) / 3.0, 0, 1);
                if (a < 0.01f) {
                    continue;
                }

                // a soft quad: four triangles from the opaque centre to transparent corners
                double[][] corners = {
                        {x - rx * s - ryz * s, y - rxz * s, z - rz * s - rxy * s},
                        {x - rx * s + ryz * s, y + rxz * s, z - rz * s + rxy * s},
                        {x + rx * s + ryz * s, y + rxz * s, z + rz * s + rxy * s},
                        {x + rx * s - ryz * s, y - rxz * s, z + rz * s - rxy * s},
                };

                // Each of the four triangles has the opaque centre and two neighbouring
                // transparent corners, so colour smoothing gives a soft round-ish fade.
                for (int i = 0; i < 4; i++) {
                    double[] c0 = corners[i], c1 = corners[(i + 1) % 4];
                    buffer.pos(x, y, z).color(r, g, b, a).endVertex();
                    buffer.pos(c0[0], c0[1], c0[2]).color(r, g, b, 0).endVertex();
                    buffer.pos(c1[0], c1[1], c1[2]).color(r, g, b, 0).endVertex();
                }
            }

            tessellator.draw();
        }

        LegacyGL.popMatrix();
    }

    /** White-out (capped when reduced flashing is on) and rush lines. */
    @SubscribeEvent
    public void onOverlay(RenderGuiEvent.Pre event) {
        LegacyGL.beginGui(event.getGuiGraphics());
        try {
            if (mc.f_91073_ == null) {
                return;
            }

            // With reduced flashing the impact flash is capped at 0.15; white-out is already
            // lowered where the break sets it.
            float shownFlash = EternityConfig.client.reduceFlashing ? Math.min(flash, 0.15f) : flash;
            float white = Math.max(shownFlash, whiteout);
            // Skips all GL work when neither overlay would be visible.
            if (white < 0.01f && rush < 0.02f) {
                return;
            }

            Window window = event.getWindow();
            int w = window.m_85445_();
            int h = window.m_85446_();

            GlSnapshot before = GlSnapshot.take();
            LegacyGL.disableTexture2D();
            LegacyGL.enableBlend();
            LegacyGL.disableAlpha();
            LegacyGL.shadeModel(GL11.GL_SMOOTH);
            LegacyTessellator tessellator = LegacyTessellator.getInstance();
            LegacyBuffer buffer = tessellator.getBuffer();

            if (white > 0.01f) {
                // a flash is plain white; the break white-out tints toward purple as it fades
                float purple = whiteout > shownFlash ? (1.0f - whiteout) : 0.0f;
                float r = 1.0f;
                float g = 1.0f - purple * 0.7f;
                float b = 1.0f;
                LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
                // Full-screen quad in GUI coordinates with alpha capped at 1.
                buffer.pos(0, h, 0).color(r, g, b, Math.min(1.0f, white)).endVertex();
                buffer.pos(w, h, 0).color(r, g, b, Math.min(1.0f, white)).endVertex();
                buffer.pos(w, 0, 0).color(r, g, b, Math.min(1.0f, white)).endVertex();
                buffer.pos(0, 0, 0).color(r, g, b, Math.min(1.0f, white)).endVertex();
                tessellator.draw();
            }

            if (rush > 0.02f) {
                // radial streaks toward the screen edges, leaving the centre clear
                LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                // Seeded by tick, so the 46 lines are the same for every frame within a tick and
                // jump to a new pattern each tick.
                Random lines = new Random(tick * 7919L);
                double cx = w / 2.0, cy = h / 2.0;
                double reach = Math.sqrt(cx * cx + cy * cy);
                buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);
                for (int i = 0; i < 46; i++) {
                    double a = lines.nextDouble() * Math.PI * 2.0;
                    // Lines start between 45 % and 75 % of the half-diagonal and end just past it,
                    // which keeps the centre clear and reaches past the corners.
                    double r0 = reach * (0.45 + lines.nextDouble() * 0.3);
                    double r1 = reach * (1.05);
                    double spread = 0.004 + lines.nextDouble() * 0.008; // angular width of one thin wedge
                    float alpha = rush * (0.25f + lines.nextFloat() * 0.35f);
                    // The inner point is transparent and the outer edge carries the alpha;
                    // additive blending brightens the streaks.
                    buffer.pos(cx + Math.cos(a) * r0, cy + Math.sin(a) * r0, 0).color(1, 0.95f, 1, 0).endVertex();
                    buffer.pos(cx + Math.cos(a + spread) * r1, cy + Math.sin(a + spread) * r1, 0).color(1, 0.9f, 1, alpha).endVertex();
                    buffer.pos(cx + Math.cos(a - spread) * r1, cy + Math.sin(a - spread) * r1, 0).color(1, 0.9f, 1, alpha).endVertex();
                }
                tessellator.draw();
            }

            before.restore();
        } finally {
            LegacyGL.end();
        }
    }

    /** Screen shake: layered incommensurate sines, cheap and seamless. */
    @SubscribeEvent
    public void onCamera(ViewportEvent.ComputeCameraAngles event) {
        // Shake can be turned off in the client config; it keeps decaying even while not applied.
        if (!EternityConfig.client.screenShake || shake < 0.001f) {
            return;
        }

        // The partial tick makes the motion continuous between ticks; because each sine has its
        // own rate, the pattern doesn't visibly repeat.
        float t = tick + (float) event.getPartialTick();
        event.setYaw(event.getYaw() + (Mth.m_14031_(t * 3.7f) + Mth.m_14031_(t * 8.3f) * 0.5f) * shake * 0.5f);
        event.setPitch(event.getPitch() + (Mth.m_14031_(t * 3.1f) + Mth.m_14031_(t * 6.9f) * 0.5f) * shake * 0.5f);
        event.setRoll(event.getRoll() + Mth.m_14031_(t * 2.3f) * shake * 0.8f);
    }

    /** A brief FOV widening that eases back. */
    @SubscribeEvent
    public void onFov(ComputeFovModifierEvent event) {
        if (fovKick > 0.005f) {
            // Multiplies the FOV modifier. For example a kick of 0.2 widens it by 20 %, easing
            // back at 0.85 per tick.
            event.setNewFovModifier(event.getNewFovModifier() * (1.0f + fovKick));
        }
    }

    /** Clears all client state when leaving a world. */
    @SubscribeEvent
    public void onDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // The clear runs through the client's task queue, so it happens on the client thread that
        // also runs the tick and render handlers reading these lists.
        mc.execute(() -> {
            effects.clear();
            sparks.clear();
            sounds.clear();
            shake = flash = whiteout = rush = fovKick = 0;
            broken = false;
        });
    }

    /** 1 at distance 0, falling linearly to 0 at {@code full}. */
    private static float closeness(double dist, double full) {
        // Example: closeness(13, 26) = 0.5. Distances past full clamp to 0 and never go negative.
        return (float) Mth.m_14008_(1.0 - dist / full, 0, 1);
    }

}
