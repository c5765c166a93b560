/*
 * Keeps the client-side mind-control visuals, updates them each tick and draws them. aura()
 * records, repaints or ends a hold on a mob, keyed by the mob's UUID; an ended hold queues a
 * one-shot Burst and plays sounds. cast() queues a Lance. onClientTick advances a shared tick
 * counter, ages lances and bursts while the game is unpaused, re-links each hold to its live
 * entity and sprinkles motes. onRenderLiving draws a crown and gem over each held mob in that
 * mob's pose, and onRenderLevel draws tethers, lances and bursts in one additive quad batch placed
 * relative to the viewer. `ticks` plus the partial tick drives every animation, and all state is
 * dropped when no level is loaded.
 */
package com.veldeno.eternity.stones.client;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyRenderInfo;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.client.render.GlSnapshot;
import com.veldeno.eternity.stones.mind.MindControlManager;
import com.veldeno.eternity.stones.network.MsgMindControlAura;
import com.veldeno.eternity.stones.network.MsgMindControlCast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Client-side visuals for mind control: crowns over held mobs, tethers to
 * their owners or anchors, cast lances, and one-shot bursts when a hold ends.
 */
@OnlyIn(Dist.CLIENT)
public final class MindControlFx {

    /**
     * The constructor is private, so this is the only instance; the intake methods and every event
     * handler share its maps and lists.
     */
    public static final MindControlFx INSTANCE = new MindControlFx();

    // --- the hue: gold, blue, with white-hot cores ---
    private static final float[] GOLD = {1f, 0.78f, 0.25f};
    /**
     * Colours are RGB channels from 0 to 1, and vertex() clamps each channel to 1, so tinted
     * values such as the gem's GOLD[0] * shade + 0.1 never exceed full intensity.
     */
    private static final float[] HOT = {1f, 0.96f, 0.8f};
    private static final float[] BLUE = {0.37f, 0.78f, 1f};

    /**
     * Dust options take an RGB vector and then a particle scale; the tick, aura and lance code all
     * share these three.
     */
    private static final DustParticleOptions GOLD_DUST =
            new DustParticleOptions(new Vector3f(1f, 0.8f, 0.3f), 0.8f);
    private static final DustParticleOptions BLUE_DUST =
            new DustParticleOptions(new Vector3f(0.4f, 0.8f, 1f), 0.6f);
    private static final DustParticleOptions RED_DUST =
            new DustParticleOptions(new Vector3f(1f, 0.35f, 0.2f), 0.9f);

    /**
     * Number of lance ticks before arrival; the impact effects in ageLances fire on the single
     * tick where age equals this value.
     */
    private static final int LANCE_TRAVEL = 4;
    /**
     * Total lance lifetime in ticks; drawLances fades the lance out over the 12 ticks between
     * LANCE_TRAVEL and this value.
     */
    private static final int LANCE_LIFE = 16;
    /**
     * Squared so that it can be compared directly with the squared separation of a tether's two
     * ends; 576 means 24 blocks.
     */
    private static final double TETHER_RANGE_SQ = 24 * 24;

    /** A controlled mob and what it is doing for its master. */
    static final class Held {
        /**
         * Compared with the local player's UUID to pick tether brightness, and used to find the
         * owner player when the tether runs to the owner.
         */
        final UUID owner;
        /**
         * Holds an enum ordinal, checked against MindControlManager.Stance.HOLD.ordinal(), so
         * reordering that enum changes which holds draw an anchor glyph.
         */
        final int stance;
        /** Where a held mob is being kept — its anchor in space. */
        @Nullable
        final Vec3 hold;
        /** Client tick when the hold set — drives the crown's settle-in. */
        final int since;
        /** Cached instance. */
        @Nullable
        LivingEntity entity;

        /**
         * Leaves entity null; aura() copies the old link across, and onClientTick fills it in on
         * the next tick.
         */
        Held(MsgMindControlAura msg, int since) {
            this.owner = msg.owner;
            this.stance = msg.stance;
            this.hold = msg.hold;
            this.since = since;
        }
    }

    /** One edict in flight. */
    private static final class Lance {
        /**
         * caster and target are entity ids that are looked up again every frame; a negative target
         * means there is none, and the fixed end point is used instead.
         */
        final int caster, target, outcome;
        final Vec3 end;
        /** Per-cast phase of the lance's electrical wander. */
        final float seed;
        /**
         * Advanced once per unpaused client tick in ageLances.
         */
        int age;

        Lance(MsgMindControlCast msg, float seed) {
            this.caster = msg.caster;
            this.target = msg.target;
            this.outcome = msg.outcome;
            this.end = msg.end;
            this.seed = seed;
        }
    }

    /**
     * A one-shot effect. One pool because they are all just (point, colour,
     * age, size) read differently per kind.
     */
    private static final class Burst {
        /**
         * RING comes from lance impacts; the other three kinds are chosen in aura() from the
         * release reason.
         */
        static final int RING = 0;    // a lance lands: rings open
        static final int SHATTER = 1; // break: the glass lattice falls apart
        static final int FADE = 2;    // release: the hold unwinds into gold
        static final int DRAIN = 3;   // a drained hold

        /**
         * life is in ticks, and a burst is removed once age reaches it; seed varies the geometry
         * of each burst.
         */
        final int kind;
        final int life;
        final Vec3 at;
        final float height;
        final float seed;
        /** Entity this bursts toward (drain), or -1. */
        final int towards;
        int age;

        Burst(int kind, Vec3 at, float height, int life, int towards, float seed) {
            this.kind = kind;
            this.at = at;
            this.height = height;
            this.life = life;
            this.towards = towards;
            this.seed = seed;
        }
    }

    /**
     * Keyed by the held mob's UUID from the aura message; the entity field of each value is
     * refreshed every tick.
     */
    private final Map<UUID, Held> held = new HashMap<>();
    private final List<Lance> lances = new ArrayList<>();
    private final List<Burst> bursts = new ArrayList<>();
    private final RandomSource random = RandomSource.m_216327_();
    /**
     * Counts client ticks while a level exists, including paused ticks; Held.since is read on this
     * same clock.
     */
    private int ticks;

    private MindControlFx() {
    }

    // --- intake ---

    void aura(MsgMindControlAura msg) {
        // Enabled messages add a hold or replace one; repeated messages for a mob overwrite its
        // entry, with no duplicates.
        if (msg.enabled) {
            Held existing = held.get(msg.entity);
            // A change of owner restarts the crown's settle-in; repaints for
            // the same owner keep it.
            Held fresh = new Held(msg, existing != null && existing.owner.equals(msg.owner)
                    ? existing.since : ticks);
            // Carries the cached entity across, so the crown keeps drawing until the next tick
            // re-links it.
            fresh.entity = existing == null ? null : existing.entity;
            held.put(msg.entity, fresh);
            return;
        }
        // The removal path shows its effects only if the hold had a linked entity and a level is
        // loaded; otherwise the entry is just dropped.
        Held was = held.remove(msg.entity);
        LivingEntity entity = was == null ? null : was.entity;
        Minecraft mc = Minecraft.m_91087_();
        if (entity == null || mc.f_91073_ == null) {
            return;
        }
        // Position and height are captured now, because the burst outlives the hold entry it was
        // read from.
        Vec3 at = entity.m_20182_();
        float height = entity.m_20206_();
        // Reason 1 drains, reason 2 shatters, reason 4 shows nothing, and every other value,
        // including 0 and 3, takes the fade path.
        switch (msg.reason) {
            case 1 -> {
                // Dark and loud: the drain reaches toward the owner.
                Player owner = mc.f_91073_.m_46003_(was.owner);
                // towards is -1 when the owner player is not in the client level; ageBursts then
                // skips the arc of motes, and the red glow still draws.
                bursts.add(new Burst(Burst.DRAIN, at, height, 28,
                        owner == null ? -1 : owner.m_19879_(), random.m_188501_() * 10f));
                mc.f_91073_.m_7785_(at.f_82479_, at.f_82480_ + height, at.f_82481_,
                        SoundEvents.f_12404_, SoundSource.PLAYERS, 1.6f, 0.7f, false);
            }
            case 2 -> {
                // SHATTER uses its seed, a random value in 0 to 10, as the starting angle of its
                // 16 shards.
                bursts.add(new Burst(Burst.SHATTER, at, height, 24, -1, random.m_188501_() * 10f));
                mc.f_91073_.m_7785_(at.f_82479_, at.f_82480_ + height, at.f_82481_,
                        SoundEvents.f_11983_, SoundSource.PLAYERS, 1f, 1.3f, false);
                mc.f_91073_.m_7785_(at.f_82479_, at.f_82480_ + height, at.f_82481_,
                        SoundEvents.f_144050_, SoundSource.PLAYERS, 1f, 0.8f, false);
                // The spray: blue and gold shards off the crown.
                for (int i = 0; i < 24; i++) {
                    // i % 3 == 0 makes 8 of the 24 shards blue and 16 gold.
                    mc.f_91073_.m_7106_(i % 3 == 0 ? BLUE_DUST : GOLD_DUST,
                            at.f_82479_, at.f_82480_ + height + 0.4, at.f_82481_,
                            random.m_188583_() * 0.3, random.m_188500_() * 0.3, random.m_188583_() * 0.3);
                }
            }
            // This reason shows nothing at this end.
            case 4 -> { }
            default -> {
                bursts.add(new Burst(Burst.FADE, at, height, 20, -1, random.m_188501_() * 10f));
                mc.f_91073_.m_7785_(at.f_82479_, at.f_82480_ + height, at.f_82481_,
                        SoundEvents.f_144243_, SoundSource.PLAYERS, 1.2f, 1.4f, false);
            }
        }
    }

    /**
     * The seed lies in 0 to 100 and offsets the phase of the lance's wander, so lances cast at the
     * same moment do not move in step.
     */
    void cast(MsgMindControlCast msg) {
        lances.add(new Lance(msg, random.m_188501_() * 100f));
    }

    // --- tick ---

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires twice per tick, and only the START phase does the work, so each
        // tick is counted once.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // With no level loaded, all state is cleared, so holds, lances and bursts do not carry
        // into the next world.
        if (level == null) {
            held.clear();
            lances.clear();
            bursts.clear();
            return;
        }
        // ticks advances even while paused, so the crown keeps turning; lances and bursts stay
        // frozen at their current age.
        ticks++;
        // Lances and bursts only age while the game is not paused.
        if (!mc.m_91104_()) {
            ageLances(level);
            ageBursts(level);
        }
        // With nothing held, the unlink, relink and mote passes are skipped, and the counter and
        // ageing above still run.
        if (held.isEmpty()) {
            return;
        }
        for (Held h : held.values()) {
            // A link is dropped when m_213877_() is true or the entity is in another level; the
            // relink loop below restores it if the mob is still listed.
            if (h.entity != null
                    && (h.entity.m_213877_() || h.entity.m_9236_() != level)) {
                h.entity = null;
            }
        }

        // Re-link each hold to its entity among those the client renders.
        for (Entity entity : level.m_104735_()) {
            Held h = entity instanceof LivingEntity
                    ? held.get(entity.m_20148_())
                    : null;
            if (h != null) {
                h.entity = (LivingEntity) entity;
            }
        }

        // Ambient motes on held mobs near the viewer, skipped while paused.
        Entity view = mc.m_91288_();
        // Motes stop while paused or when there is no camera entity; the links above are already
        // up to date.
        if (view == null || mc.m_91104_()) {
            return;
        }

        for (Held h : held.values()) {
            LivingEntity e = h.entity;
            // Skips mobs beyond 32 blocks of the viewer (squared, 1024) and mobs for which
            // m_20145_() is true; the crown and tether use the same m_20145_() check.
            if (e == null || e.m_20280_(view) > 32 * 32 || e.m_20145_()) {
                continue;
            }
            double w = e.m_20205_();
            double height = e.m_20206_();
            // Every third tick one mote is placed at a random point inside 1.4 times the mob's
            // width and anywhere up its height, drifting up at 0.04; one in four is blue.
            if (ticks % 3 == 0) {
                level.m_7106_(random.m_188503_(4) == 0 ? BLUE_DUST : GOLD_DUST,
                        e.m_20185_() + (random.m_188500_() - 0.5) * w * 1.4,
                        e.m_20186_() + random.m_188500_() * height,
                        e.m_20189_() + (random.m_188500_() - 0.5) * w * 1.4,
                        0, 0.04, 0);
            }
            // Every fifth tick one particle is placed at 90% of the mob's height with a random
            // spread of velocity.
            if (ticks % 5 == 0) {
                level.m_7106_(ParticleTypes.f_123809_,
                        e.m_20185_(), e.m_20186_() + height * 0.9, e.m_20189_(),
                        (random.m_188500_() - 0.5) * 3, random.m_188500_() * 1.5,
                        (random.m_188500_() - 0.5) * 3);
            }
        }
    }

    /**
     * Impact effects run only on the tick where age equals LANCE_TRAVEL; removal runs
     * independently at LANCE_LIFE.
     */
    private void ageLances(ClientLevel level) {
        Iterator<Lance> it = lances.iterator();
        while (it.hasNext()) {
            Lance lance = it.next();
            lance.age++;
            if (lance.age == LANCE_TRAVEL) {
                // The target is looked up again at impact; if it has gone, the effects land at the
                // end point stored in the message.
                Entity target = lance.target < 0 ? null : level.m_6815_(lance.target);
                Vec3 end = target == null ? lance.end
                        : new Vec3(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.8,
                        target.m_20189_());
                // Outcome 2 gets only ten gold motes at the end point and no ring burst;
                // drawLances also skips its end flash for it.
                if (lance.outcome == 2) {
                    for (int i = 0; i < 10; i++) {
                        level.m_7106_(GOLD_DUST, end.f_82479_, end.f_82480_, end.f_82481_,
                                random.m_188583_() * 0.15, random.m_188583_() * 0.15,
                                random.m_188583_() * 0.15);
                    }
                } else {
                    // Impact: rings open, and a spray of blue and gold motes
                    // rolls off the point of arrival.
                    float h = target == null ? 1.8f : target.m_20206_();
                    // The ring is placed at the target's own position with its height, or at the
                    // end point with a default height of 1.8. It reuses the lance's seed.
                    bursts.add(new Burst(Burst.RING, target == null ? end : target.m_20182_(),
                            h, 18, -1, lance.seed));
                    // Thirty motes spread outward at a horizontal speed of 0.18 to 0.38, with
                    // vertical speed from -0.06 to 0.14; every fourth one is blue.
                    for (int i = 0; i < 30; i++) {
                        double a = random.m_188500_() * Math.PI * 2;
                        double s = 0.18 + random.m_188500_() * 0.2;
                        level.m_7106_(i % 4 == 0 ? BLUE_DUST : GOLD_DUST,
                                end.f_82479_, end.f_82480_, end.f_82481_,
                                Math.cos(a) * s, (random.m_188500_() - 0.3) * 0.2, Math.sin(a) * s);
                    }
                    level.m_7106_(ParticleTypes.f_123747_, end.f_82479_, end.f_82480_, end.f_82481_, 0, 0, 0);
                }
            }
            // Removal at age 16; by then drawLances has faded the lance's alpha to zero.
            if (lance.age >= LANCE_LIFE) {
                it.remove();
            }
        }
    }

    private void ageBursts(ClientLevel level) {
        Iterator<Burst> it = bursts.iterator();
        while (it.hasNext()) {
            Burst b = it.next();
            b.age++;
            // DRAIN scatters motes along an arc between the mob and its owner.
            if (b.kind == Burst.DRAIN && b.towards >= 0) {
                Entity to = level.m_6815_(b.towards);
                if (to != null) {
                    for (int i = 0; i < 3; i++) {
                        // t is a random point along the straight line from mob to owner, lifted by
                        // sin(t·π)·0.8: 0.8 higher at the midpoint and on the line at both ends.
                        // The first of each three motes is gold and the rest red.
                        double t = random.m_188500_();
                        Vec3 from = b.at.m_82520_(0, b.height * 0.6, 0);
                        Vec3 into = to.m_20182_().m_82520_(0, to.m_20206_() * 0.55, 0);
                        Vec3 p = from.m_165921_(into, t).m_82520_(0,
                                Math.sin(t * Math.PI) * 0.8, 0);
                        level.m_7106_(i == 0 ? GOLD_DUST : RED_DUST,
                                p.f_82479_, p.f_82480_, p.f_82481_, 0, 0, 0);
                    }
                }
            }
            // Lifetimes are set where each burst is created: RING 18, SHATTER 24, FADE 20 and
            // DRAIN 28 ticks.
            if (b.age >= b.life) {
                it.remove();
            }
        }
    }

    // --- render ---

    /**
     * The held glow on the mob's body: a glyph turning over its crown, lifting
     * and dipping like something being held up to listen.
     */
    @SubscribeEvent
    public void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
        // Looks the hold up by UUID, so the crown draws even before the tick relink has cached
        // this entity.
        LivingEntity entity = event.getEntity();
        Held h = held.get(entity.m_20148_());
        if (h == null || entity.m_20145_()) {
            return;
        }
        float pt = event.getPartialTick();
        float time = ticks + pt;
        // grow rises from 0 to 1 over the 12 ticks after since, and it fades in every part of the
        // crown.
        float grow = Mth.m_14036_((time - h.since) / 12f, 0f, 1f);
        // An ease with a slight overshoot. Grow 0 gives 1 − 2.2 + 1.2 = 0; grow 0.5 gives about
        // 1.025; grow 0.75 gives about 1.04; grow 1 settles at exactly 1.
        float scaleIn = grow >= 1f ? 1f
                : (float) (1 + 2.2 * Math.pow(grow - 1, 3) + 1.2 * Math.pow(grow - 1, 2));
        // The crown is 0.75 times the m_20205_() value, clamped to 0.35–2.5; a value of 0.6 gives
        // 0.45 at full scale.
        float size = (float) Mth.m_14008_(entity.m_20205_() * 0.75, 0.35, 2.5) * scaleIn;

        // Must stay paired with LegacyGL.end() at the close of this method.
        LegacyGL.begin(event.getPoseStack(),
                event.getMultiBufferSource(), event.getPackedLight());
        LegacyGL.pushMatrix();
        // Raised 0.35 plus a quarter of the crown size above m_20206_(), bobbing ±0.05 with a
        // period of about 78 ticks (2π / 0.08).
        LegacyGL.translate(0.0, entity.m_20206_() + 0.35 + size * 0.25
                + Math.sin(time * 0.08) * 0.05, 0.0);
        // Additive blending with depth writes off makes overlapping strokes brighten instead of
        // hiding each other; endAdditive reverses this.
        beginAdditive();

        // The crown: arcs turning one way, tick marks the other.
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer b = tessellator.getBuffer();
        // pulse swings between 0.5 and 1.0 and scales the arcs and the gem.
        float pulse = 0.75f + 0.25f * (float) Math.sin(time * 0.15);
        b.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        double spin = time * 0.045;
        for (int arc = 0; arc < 3; arc++) {
            double from = spin + arc * Math.PI * 2 / 3;
            // Three arcs start 120° apart, each spanning 0.48π radians (about 86°), which leaves
            // gaps between them as they turn.
            flatArc(b, size, size * 0.06f, from, from + 1.5079644737231006, GOLD, 0.85f * pulse * grow);
        }
        // A full thin blue ring at 78% of the crown radius, static and not pulsed.
        flatArc(b, size * 0.78f, size * 0.018f, 0, Math.PI * 2, BLUE, 0.6f * grow);
        // Twelve spokes, 30° apart, turning the other way at 1.6 times the arc speed.
        for (int tick = 0; tick < 12; tick++) {
            double a = -spin * 1.6 + tick * Math.PI / 6;
            flatSpoke(b, a, size * 0.7f, size * 0.86f, size * 0.014f,
                    HOT, 0.8f * grow);
        }
        // The quads must be flushed here, because gem() starts its own triangle batch on the same
        // buffer.
        tessellator.draw();

        // The gem at the crown's centre, spinning on its own.
        LegacyGL.rotate(time * 3, 0, 1, 0);
        gem(b, tessellator, size * 0.16f, size * 0.32f, grow * pulse);
        LegacyGL.rotate(-time * 3, 0, 1, 0);

        endAdditive();
        LegacyGL.popMatrix();
        LegacyGL.end();
    }

    // --- world pass ---

    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent event) {
        // Tethers, lances and bursts are drawn after the weather pass.
        if (event.getStage()
                != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Returns before any GL setup when there is nothing to draw.
        if (mc.f_91073_ == null
                || (lances.isEmpty() && bursts.isEmpty() && held.isEmpty())) {
            return;
        }
        // The try/finally guarantees the matching LegacyGL.end(), including on the early return
        // when there is no camera entity.
        LegacyGL.beginWorldLast(event);
        try {
            Entity view = mc.m_91288_();
            if (view == null) {
                return;
            }
            float pt = event.getPartialTick();
            // origin is the viewer's interpolated position, and every vertex is drawn relative to
            // it; camera is the camera's offset from origin, which ribbon() uses to face the
            // viewer.
            Vec3 origin = view.m_20318_(pt);
            Vec3 camera = event.getCamera().m_90583_().m_82546_(origin);

            // Snapshot GL state so it can be restored after drawing.
            GlSnapshot before = GlSnapshot.take();
            LegacyGL.setLightmapTextureCoords(
                    33986, 240f, 240f);
            LegacyGL.pushMatrix();
            beginAdditive();
            LegacyGL.disableFog();

            LegacyTessellator tessellator = LegacyTessellator.getInstance();
            LegacyBuffer b = tessellator.getBuffer();
            // One quad batch covers tethers, lances and bursts, so every helper they call must
            // emit whole groups of four vertices.
            b.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
            float time = ticks + pt;
            drawTethers(mc, b, origin, camera, pt, time);
            drawLances(mc, b, origin, camera, pt, time);
            drawBursts(b, origin, camera, pt, time);
            tessellator.draw();

            endAdditive();
            LegacyGL.popMatrix();
            before.restore();
        } finally {
            LegacyGL.end();
        }
    }

    private void drawTethers(Minecraft mc, LegacyBuffer b, Vec3 origin, Vec3 camera,
                             float pt, float time) {
        for (Held h : held.values()) {
            LivingEntity e = h.entity;
            // Skips holds with no linked entity, mobs for which m_20145_() is true, and mobs more
            // than 64 blocks from the viewer.
            if (e == null || e.m_20145_() || e.m_20238_(origin) > 64 * 64) {
                continue;
            }
            // The local player's own tethers are drawn brighter: alpha 0.55 against 0.2 for
            // others.
            boolean mine = mc.f_91074_ != null && h.owner.equals(mc.f_91074_.m_20148_());
            float alpha = mine ? 0.55f : 0.2f;
            Vec3 from = e.m_20318_(pt).m_82520_(0, e.m_20206_() * 0.85, 0);
            Vec3 to;
            // A HOLD stance with an anchor tethers the mob to the anchor and draws the glyph
            // there; otherwise the tether runs to the owner player and is skipped if that player
            // is absent or is the mob itself.
            if (h.stance == MindControlManager.Stance.HOLD.ordinal() && h.hold != null) {
                to = h.hold.m_82520_(0, 0.05, 0);
                postGlyph(b, to.m_82546_(origin), time, mine ? 0.8f : 0.3f);
            } else {
                Player owner = mc.f_91073_.m_46003_(h.owner);
                if (owner == null || owner == e) {
                    continue;
                }
                to = owner.m_20318_(pt).m_82520_(0, owner.m_20206_() * 0.55, 0);
            }
            // Tethers longer than 24 blocks are not drawn; the anchor glyph above has already been
            // emitted.
            if (from.m_82557_(to) > TETHER_RANGE_SQ) {
                continue;
            }
            Vec3 a = from.m_82546_(origin);
            Vec3 c = to.m_82546_(origin);
            // A hair of sag and a travelling bright bead.
            int seg = 24;
            Vec3[] points = new Vec3[seg + 1];
            float[] widths = new float[seg + 1];
            float[] alphas = new float[seg + 1];
            double dist = a.m_82554_(c);
            // Sag is 7% of the length, capped at 1.2; a 10-block tether dips 0.7 at its middle.
            double sag = Math.min(1.2, dist * 0.07);
            for (int i = 0; i <= seg; i++) {
                double t = i / (double) seg;
                // The ribbon writhes slightly along its length.
                double wave = Math.sin(t * Math.PI * 3 - time * 0.12)
                        * 0.06 * Math.sin(t * Math.PI);
                points[i] = a.m_165921_(c, t).m_82520_(wave,
                        -Math.sin(t * Math.PI) * sag + wave, -wave);
                // The bead: the nearer a segment is to the travelling point,
                // the brighter and fatter the thread is there.
                double bead = Math.abs(t - (1 - (time * 0.025) % 1));
                float glow = (float) Math.max(0, 1 - bead * 12);
                widths[i] = 0.025f + glow * 0.05f;
                // Alpha is tapered at both ends: at t = 0 the factor is 0.25, and it reaches full
                // from t = 0.094 onward.
                alphas[i] = alpha * (0.55f + glow * 0.9f) * (float) Math.min(1, Math.min(t, 1 - t) * 8 + 0.25);
            }
            ribbon(b, points, widths, alphas, GOLD, camera);
        }
    }

    /**
     * The glyph marking a held mob's anchor: four turning arcs around a
     * counter-rotating square.
     */
    private static void postGlyph(LegacyBuffer b, Vec3 at, float time, float alpha) {
        double spin = time * 0.03;
        for (int arc = 0; arc < 4; arc++) {
            double from = spin + arc * Math.PI / 2;
            // Four arcs of radius 0.8, each spanning 0.35π radians and starting 90° apart.
            arcAt(b, at, 0.8f, 0.035f, from, from + 1.0995574287564276, GOLD, alpha);
        }
        for (int i = 0; i < 4; i++) {
            // The square's corners sit at radius 0.45 and turn the opposite way at twice the arc
            // speed.
            double a0 = -spin * 2 + i * Math.PI / 2;
            double a1 = a0 + Math.PI / 2;
            Vec3 p0 = at.m_82520_(Math.cos(a0) * 0.45, 0, Math.sin(a0) * 0.45);
            Vec3 p1 = at.m_82520_(Math.cos(a1) * 0.45, 0, Math.sin(a1) * 0.45);
            flatSegment(b, p0, p1, 0.025f, BLUE, alpha * 0.8f);
        }
    }

    private void drawLances(Minecraft mc, LegacyBuffer b, Vec3 origin, Vec3 camera,
                            float pt, float time) {
        for (Lance lance : lances) {
            Entity caster = mc.f_91073_.m_6815_(lance.caster);
            if (caster == null) {
                continue;
            }
            Entity target = lance.target < 0 ? null : mc.f_91073_.m_6815_(lance.target);
            // The partial tick is added so reach and fade move smoothly between ticks.
            float age = lance.age + pt;
            // Travel out, then hang and dissipate.
            float reach = Mth.m_14036_(age / LANCE_TRAVEL, 0f, 1f);
            // Example: at age 10, fade = 1 − 6/12 = 0.5. Before arrival it is 1, and it hits zero
            // at 16.
            float fade = age <= LANCE_TRAVEL ? 1f : 1f - (age - LANCE_TRAVEL) / (LANCE_LIFE - LANCE_TRAVEL);
            if (fade <= 0) {
                continue;
            }
            // From the caster's hand to the target's upper body, or to the
            // cast's end point when there is no target.
            Vec3 start = hand(caster, pt).m_82546_(origin);
            Vec3 end = (target == null ? lance.end
                    : target.m_20318_(pt).m_82520_(0, target.m_20206_() * 0.8, 0))
                    .m_82546_(origin);
            Vec3 axis = end.m_82546_(start);
            double length = axis.m_82553_();
            // Below 0.1 blocks the direction frame below cannot be built reliably, so the lance is
            // skipped.
            if (length < 0.1) {
                continue;
            }
            Vec3 dir = axis.m_82490_(1 / length);
            // side is perpendicular to the lance and the world up axis; a vertical lance falls
            // back to +X. up = side × dir completes the frame.
            Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
            side = side.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : side.m_82541_();
            Vec3 up = side.m_82537_(dir);
            // Three nested ribbons — wide dim blue, then gold, then a
            // near-white core thrown tight — each wandering like a current.
            int seg = Math.max(12, (int) (length * 3));
            for (int layer = 0; layer < 3; layer++) {
                Vec3[] points = new Vec3[seg + 1];
                float[] widths = new float[seg + 1];
                float[] alphas = new float[seg + 1];
                float[] colour = layer == 0 ? BLUE : layer == 1 ? GOLD : HOT;
                float width = layer == 0 ? 0.32f : layer == 1 ? 0.12f : 0.04f;
                float layerAlpha = layer == 0 ? 0.3f : layer == 1 ? 0.9f : 1.0f;
                for (int i = 0; i <= seg; i++) {
                    // t runs only up to reach, so the ribbon lengthens as the lance travels out.
                    double t = i / (double) seg * reach;
                    // The wander is pinned at both ends and grows as the
                    // lance fades.
                    double env = Math.sin(Math.PI * (t / Math.max(0.001, reach)))
                            * (0.18 + (1 - fade) * 0.5);
                    // Outcome 2: the far end flails wider as the lance fades.
                    if (lance.outcome == 2) {
                        // The t² term is near zero at the caster and largest at the head.
                        env += t * t * (1 - fade) * 1.2;
                    }
                    double w1 = Math.sin(t * length * 1.7 - time * 0.9 + lance.seed) * env;
                    double w2 = Math.cos(t * length * 1.1 - time * 0.7 + lance.seed * 1.3) * env;
                    points[i] = start.m_82549_(axis.m_82490_(t))
                            .m_82549_(side.m_82490_(w1 * (layer == 0 ? 0.6 : 1)))
                            .m_82549_(up.m_82490_(w2 * (layer == 0 ? 0.6 : 1)));
                    // Faint at the caster, flared at the head.
                    double head = Math.max(0, 1 - Math.abs(t - reach) * 6);
                    widths[i] = width * (float) (0.7 + head * 0.8) * (0.6f + fade * 0.4f);
                    // Alpha ramps from 0.2 at the caster to full at one-sixth of the points.
                    alphas[i] = layerAlpha * fade * (float) Math.min(1, (i / (double) seg) * 6 + 0.2);
                }
                ribbon(b, points, widths, alphas, colour, camera);
            }
            // The caster's end blooms; a landed lance flashes at its end.
            glow(b, start, 0.35f * fade, GOLD, 0.8f * fade);
            // The end flash shows only once the lance has arrived, and never for outcome 2.
            if (reach >= 1 && lance.outcome != 2) {
                glow(b, end, (0.9f + (1f - fade)) * 1.1f, GOLD, 0.7f * fade);
                glow(b, end, 0.45f, HOT, 1f * fade);
            }
        }
    }

    /**
     * Where an edict visibly leaves the caster: a little below eye level,
     * off the cast hand.
     */
    private static Vec3 hand(Entity caster, float pt) {
        // The start point is the eye position, pushed 0.6 along the look vector, 0.38 sideways and
        // 0.45 down. For living casters the yaw is interpolated between two fields, and 0.01745
        // converts degrees to radians.
        Vec3 eyes = caster.m_20299_(pt);
        float yaw = (caster instanceof LivingEntity living
                ? Mth.m_14179_(pt, living.f_20884_, living.f_20883_)
                : caster.m_146908_()) * 0.017453292f;
        Vec3 look = caster.m_20252_(pt);
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        return eyes.m_82549_(look.m_82490_(0.6)).m_82549_(right.m_82490_(-0.38))
                .m_82520_(0, -0.45, 0);
    }

    private void drawBursts(LegacyBuffer b, Vec3 origin, Vec3 camera, float pt, float time) {
        for (Burst burst : bursts) {
            // life is the fraction of the burst's lifetime used, from 0 to 1; fade is its
            // complement.
            float life = Mth.m_14036_((burst.age + pt) / burst.life, 0f, 1f);
            float fade = 1f - life;
            Vec3 base = burst.at.m_82546_(origin);
            switch (burst.kind) {
                case Burst.RING -> {
                    // Two rings opening at head height over the mob, plus a
                    // floor ring where the lance lands.
                    float h = burst.height;
                    Vec3 head = base.m_82520_(0, h * 0.8, 0);
                    // A quadratic ease-out: life 0.5 gives 0.75, so the rings open fast and then
                    // slow.
                    float eased = 1 - (1 - life) * (1 - life);
                    // The gold head ring grows from radius 0.3 to 2.9 while its width and alpha
                    // fall to zero.
                    arcAt(b, head, 0.3f + eased * 2.6f, 0.12f * fade, 0, Math.PI * 2, GOLD, fade);
                    arcAt(b, head, 0.2f + eased * 1.6f, 0.06f * fade, 0, Math.PI * 2, BLUE, fade * 0.8f);
                    arcAt(b, base.m_82520_(0, 0.05, 0), 0.4f + eased * 3.2f, 0.08f * fade, 0, Math.PI * 2, GOLD, fade * 0.5f);
                }
                case Burst.SHATTER -> {
                    // The hold coming apart: lattice shards flung on arcs,
                    // each drawn as a dash behind its head so they read as
                    // moving, not as dots.
                    Vec3 crown = base.m_82520_(0, burst.height + 0.5, 0);
                    // Shards follow a ballistic curve with t = age / 20. Example, shard 0: speed
                    // 2.2, lift 1.8; at t = 0.5 it is 1.1 out and 0.9 − 2.94·0.25 ≈ 0.165 up.
                    float t = (burst.age + pt) / 20f;
                    for (int i = 0; i < 16; i++) {
                        double a = burst.seed + i * Math.PI * 2 / 16 + Math.sin(i * 7.3) * 0.3;
                        double speed = 2.2 + Math.sin(i * 3.1) * 0.8;
                        double lift = 1.2 + Math.cos(i * 5.7) * 0.6;
                        Vec3 p = crown.m_82520_(
                                Math.cos(a) * speed * t,
                                lift * t - 4.9 * t * t * 0.6,
                                Math.sin(a) * speed * t);
                        // The tail sits on the same curve 0.08 earlier, clamped at zero so the
                        // first dashes start at the crown.
                        Vec3 tail = crown.m_82520_(
                                Math.cos(a) * speed * Math.max(0, t - 0.08),
                                lift * Math.max(0, t - 0.08) - 4.9 * Math.max(0, t - 0.08) * Math.max(0, t - 0.08) * 0.6,
                                Math.sin(a) * speed * Math.max(0, t - 0.08));
                        flatSegment(b, tail, p, 0.04f, i % 3 == 0 ? BLUE : GOLD, fade);
                    }
                    // fade squared makes the central flash drop off faster than the shards.
                    glow(b, crown, 1.2f * fade + 0.2f, HOT, fade * fade);
                    // And a ring widening out from the crown.
                    arcAt(b, crown, 0.5f + life * 2f, 0.05f * fade, 0, Math.PI * 2, GOLD, fade);
                }
                case Burst.FADE -> {
                    // A plain release: the crown lifting while its arcs
                    // shrink away — no violence in it.
                    Vec3 crown = base.m_82520_(0, burst.height + 0.5 + life * 1.2, 0);
                    double spin = time * 0.045;
                    for (int arc = 0; arc < 3; arc++) {
                        double from = spin + arc * Math.PI * 2 / 3;
                        arcAt(b, crown, 0.5f + life * 0.6f, 0.04f,
                                from, from + 1.5079644737231006 * fade, GOLD, fade * 0.8f);
                    }
                    glow(b, crown, 0.4f, GOLD, fade * 0.6f);
                }
                case Burst.DRAIN -> {
                    // A drained hold: a fading red glow on the mob's body.
                    glow(b, base.m_82520_(0, burst.height * 0.6, 0), 0.8f * fade,
                            RED_GLOW, fade * 0.7f);
                }
                default -> { }
            }
        }
    }

    /**
     * A static field, so it is initialised before drawBursts runs even though it is declared after
     * it.
     */
    private static final float[] RED_GLOW = {1f, 0.35f, 0.2f};

    // --- primitives: state setup, and position-colour geometry ---

    private static void beginAdditive() {
        // Texturing and lighting are off so vertex colours show as they are, culling is off so
        // flat shapes show from below, and SRC_ALPHA with ONE adds colour.
        LegacyGL.disableTexture2D();
        LegacyGL.disableLighting();
        LegacyGL.disableCull();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
        LegacyGL.depthMask(false);
        LegacyGL.shadeModel(GL11.GL_SMOOTH);
    }

    /**
     * Restores normal alpha blending, depth writes, culling, texturing and lighting, and a white
     * current colour.
     */
    private static void endAdditive() {
        LegacyGL.depthMask(true);
        LegacyGL.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        LegacyGL.disableBlend();
        LegacyGL.enableCull();
        LegacyGL.enableTexture2D();
        LegacyGL.enableLighting();
        LegacyGL.color(1f, 1f, 1f, 1f);
    }

    /**
     * A screen-facing ribbon through {@code points}: each cross-section is
     * opened across the viewer ray so the tube never feathers edge-on, and
     * carries its own width and alpha.
     */
    private static void ribbon(LegacyBuffer b, Vec3[] points, float[] widths, float[] alphas,
                               float[] c, Vec3 camera) {
        // Each point's side vector is the tangent, taken from neighbouring points and clamped at
        // the ends, crossed with the direction to the camera, then scaled to that point's width.
        Vec3[] sides = new Vec3[points.length];
        for (int i = 0; i < points.length; i++) {
            Vec3 along = points[Math.min(points.length - 1, i + 1)]
                    .m_82546_(points[Math.max(0, i - 1)]);
            Vec3 side = along.m_82537_(points[i].m_82546_(camera));
            // A tangent parallel to the view gives a zero side vector, which collapses that
            // cross-section to a line.
            sides[i] = side.m_82556_() < 1e-8 ? Vec3.f_82478_
                    : side.m_82541_().m_82490_(widths[i]);
        }
        for (int i = 0; i < points.length - 1; i++) {
            Vec3 p0 = points[i];
            Vec3 p1 = points[i + 1];
            Vec3 s0 = sides[i];
            Vec3 s1 = sides[i + 1];
            float a0 = alphas[i];
            float a1 = alphas[i + 1];
            // Segments with both ends almost transparent are skipped to save vertices.
            if (a0 < 0.003f && a1 < 0.003f) {
                continue;
            }
            // Two quads are emitted per segment, one on each side, at full alpha on the centre
            // line and zero at the edge, which gives a soft falloff.
            for (int half = -1; half <= 1; half += 2) {
                vertex(b, p0, c, a0);
                vertex(b, p1, c, a1);
                vertex(b, p1.m_82549_(s1.m_82490_(half)), c, 0);
                vertex(b, p0.m_82549_(s0.m_82490_(half)), c, 0);
            }
        }
    }

    /**
     * A camera-facing soft disc: bright at the centre, fading to nothing at
     * the rim.
     */
    private static void glow(LegacyBuffer b, Vec3 at, float size, float[] c, float alpha) {
        // Skipped when nearly transparent or when size is zero or negative; callers pass sizes and
        // alphas that shrink with fade.
        if (alpha < 0.01f || size <= 0) {
            return;
        }
        // Billboard axes are built from LegacyRenderInfo's rotation values, so the disc turns to
        // face the view.
        float rx = LegacyRenderInfo.getRotationX();
        float rz = LegacyRenderInfo.getRotationZ();
        float ryz = LegacyRenderInfo.getRotationYZ();
        float rxy = LegacyRenderInfo.getRotationXY();
        float rxz = LegacyRenderInfo.getRotationXZ();
        Vec3 right = new Vec3(rx, 0, rz).m_82490_(size);
        Vec3 up = new Vec3(ryz, rxz, rxy).m_82490_(size);
        Vec3[] ring = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            ring[i] = at.m_82549_(right.m_82490_(Math.cos(a))).m_82549_(up.m_82490_(Math.sin(a)));
        }
        // Four quads, each made of the centre and three consecutive rim points, cover the octagon
        // with alpha falling from the centre to 0 at the rim.
        for (int i = 0; i < 8; i += 2) {
            vertex(b, at, c, alpha);
            vertex(b, ring[i], c, 0);
            vertex(b, ring[(i + 1) % 8], c, 0);
            vertex(b, ring[(i + 2) % 8], c, 0);
        }
    }

    /** A flat ring in the plane perpendicular to the world up axis. */
    private static void arcAt(LegacyBuffer b, Vec3 at, float radius, float width,
                              double from, double to, float[] c, float alpha) {
        if (alpha < 0.01f || width <= 0) {
            return;
        }
        // About 10 segments per radian with a minimum of 4; a full circle gets 62.
        int seg = Math.max(4, (int) ((to - from) * 10));
        for (int i = 0; i < seg; i++) {
            double a0 = from + (to - from) * i / seg;
            double a1 = from + (to - from) * (i + 1) / seg;
            double c0 = Math.cos(a0);
            double s0 = Math.sin(a0);
            double c1 = Math.cos(a1);
            double s1 = Math.sin(a1);
            for (int half = -1; half <= 1; half += 2) {
                // The full-alpha line sits at radius, and each half fades out to radius ± width.
                float edge = radius + width * half;
                vertex(b, at.m_82520_(c0 * radius, 0, s0 * radius), c, alpha);
                vertex(b, at.m_82520_(c1 * radius, 0, s1 * radius), c, alpha);
                vertex(b, at.m_82520_(c1 * edge, 0, s1 * edge), c, 0);
                vertex(b, at.m_82520_(c0 * edge, 0, s0 * edge), c, 0);
            }
        }
    }

    private static void flatArc(LegacyBuffer b, float radius, float width,
                                double from, double to, float[] c, float alpha) {
        // Draws around the local origin, so it only works after the crown's translate.
        arcAt(b, Vec3.f_82478_, radius, width, from, to, c, alpha);
    }

    /** A radial spoke from {@code inner} to {@code outer} at a given angle. */
    private static void flatSpoke(LegacyBuffer b, double angle, float inner, float outer,
                                  float width, float[] c, float alpha) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        flatSegment(b, new Vec3(cos * inner, 0, sin * inner), new Vec3(cos * outer, 0, sin * outer),
                width, c, alpha);
    }

    /** A flat rectangle from {@code a} to {@code c}, widened around the world up axis. */
    private static void flatSegment(LegacyBuffer b, Vec3 a, Vec3 c, float width,
                                    float[] col, float alpha) {
        Vec3 along = c.m_82546_(a);
        // Horizontal perpendicular to the segment; falls back to +X when the
        // segment has no horizontal extent.
        Vec3 side = new Vec3(-along.f_82481_, 0, along.f_82479_);
        if (side.m_82556_() < 1e-8) {
            side = new Vec3(1, 0, 0);
        }
        side = side.m_82541_().m_82490_(width);
        for (int half = -1; half <= 1; half += 2) {
            vertex(b, a, col, alpha);
            vertex(b, c, col, alpha);
            vertex(b, c.m_82549_(side.m_82490_(half)), col, 0);
            vertex(b, a.m_82549_(side.m_82490_(half)), col, 0);
        }
    }

    /**
     * The held gem, at anchor scale: an octahedron, light enough on the eye
     * that the crown turning over it is what carries the read.
     */
    private static void gem(LegacyBuffer b, LegacyTessellator tessellator,
                            float radius, float height, float alpha) {
        // Starts its own triangle batch and draws it, so any pending quads must be flushed before
        // calling this.
        b.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);
        Vec3 top = new Vec3(0, height, 0);
        Vec3 bottom = new Vec3(0, -height, 0);
        for (int i = 0; i < 4; i++) {
            double a0 = i * Math.PI / 2;
            double a1 = (i + 1) * Math.PI / 2;
            Vec3 p0 = new Vec3(Math.cos(a0) * radius, 0, Math.sin(a0) * radius);
            Vec3 p1 = new Vec3(Math.cos(a1) * radius, 0, Math.sin(a1) * radius);
            // At these face angles |sin(a0 + π/4)| is about 0.707, so shade is about 0.87.
            float shade = 0.55f + 0.45f * (float) Math.abs(Math.sin(a0 + Math.PI / 4));
            float[] upper = {GOLD[0] * shade + 0.1f, GOLD[1] * shade, GOLD[2] * shade};
            float[] lower = {GOLD[0] * shade * 0.8f, GOLD[1] * shade * 0.7f, GOLD[2] * shade * 0.5f + 0.15f};
            // Each quarter adds a top triangle toward HOT and a bottom triangle toward BLUE;
            // culling is off, so winding order does not hide either one.
            vertex(b, top, HOT, alpha);
            vertex(b, p0, upper, alpha * 0.85f);
            vertex(b, p1, upper, alpha * 0.85f);
            vertex(b, bottom, BLUE, alpha * 0.7f);
            vertex(b, p1, lower, alpha * 0.85f);
            vertex(b, p0, lower, alpha * 0.85f);
        }
        tessellator.draw();
    }

    /**
     * Colour channels are clamped to 1; alpha is passed through unchanged.
     */
    private static void vertex(LegacyBuffer buffer, Vec3 p, float[] c, float alpha) {
        buffer.pos(p.f_82479_, p.f_82480_, p.f_82481_)
                .color(Math.min(1f, c[0]), Math.min(1f, c[1]), Math.min(1f, c[2]), alpha)
                .endVertex();
    }
}
