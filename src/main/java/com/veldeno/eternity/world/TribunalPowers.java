/*
 * Schedules and runs eight area attacks cast by a living entity. Each public power picks a target
 * point or victim, sends effect packets and sounds to the caster's dimension, and queues delayed
 * steps that later deal damage. Queued steps sit in one list on the single INSTANCE. onServerTick
 * counts them down at the END phase of each server tick, and a step is dropped unrun if its caster
 * reference is cleared or the caster check at the top of the loop passes. Damage goes through slam
 * and hurt, which pick targets with victims. Every power returns true, except sentence when it
 * finds no target.
 */
package com.veldeno.eternity.world;

import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.entity.EternityDamage;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunalFx;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * One shared instance holds a single pending list, so queued steps from every caster live
 * together, and reset clears all of them.
 */
public final class TribunalPowers {

    public static final TribunalPowers INSTANCE = new TribunalPowers();

    private TribunalPowers() {}

    /**
     * Shared source for storm's strike offsets, bolt ids and thunder pitch.
     */
    private final Random rand = new Random();
    /**
     * Changed only by later and by the removal loop in onServerTick; steps queued while actions
     * run are added after that loop has finished.
     */
    private final List<Pending> pending = new ArrayList<>();

    /**
     * One queued step. The caster is held through a WeakReference, so a waiting step does not keep
     * it reachable. delay is the number of server ticks left before the step runs.
     */
    private static final class Pending {
        final WeakReference<LivingEntity> caster;
        final Runnable action;
        int delay;

        Pending(final LivingEntity caster, final int delay, final Runnable action) {
            this.caster = new WeakReference<>(caster);
            this.delay = delay;
            this.action = action;
        }
    }

    /**
     * Drops every queued step for every caster; none of them will run afterwards.
     */
    public void reset() {
        pending.clear();
    }

    @SubscribeEvent
    public void onServerTick(final TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so each step loses exactly one from its delay per server
        // tick.
        if (event.phase != TickEvent.Phase.END || pending.isEmpty()) return;

        List<Runnable> due = new ArrayList<>();
        for (final Iterator<Pending> it = pending.iterator(); it.hasNext();) {
            final Pending p = it.next();
            var caster = p.caster.get();
            // A step whose caster is gone is discarded without running, so for example a gavel
            // whose caster vanished never slams.
            if (caster == null || caster.m_213877_()) {
                it.remove();
                continue;
            }
            // The decrement comes first, so a delay of 20 runs on the 20th END tick after
            // scheduling, and delays of 0 and 1 both run on the first one.
            if (--p.delay <= 0) {
                due.add(p.action);
                it.remove();
            }
        }

        // actions run after iteration so they may schedule further actions
        for (final var action : due) {
            // An action that calls later adds to pending here, and its new delay starts counting
            // on the next tick, as with storm's nested 12-tick strike.
            action.run();
        }
    }

    /**
     * Nothing runs immediately, even with delay 0; the earliest a step can run is the next END
     * tick.
     */
    private void later(final LivingEntity caster, final int delay, final Runnable action) {
        pending.add(new Pending(caster, delay, action));
    }

    // ---------------------------------------------------------------------
    // I - THE GAVEL
    // ---------------------------------------------------------------------

    public boolean gavel(final LivingEntity caster) {
        final Level world = caster.m_9236_();
        // Snaps the aim point down onto a block surface, so the sigil and slam sit on the ground.
        final Vec3 at = ground(world, CosmicPowers.aim(caster, 48));

        fx(world, MsgTribunalFx.SIGIL, at, 6, 0, 0, 0, 20);
        // at is captured now, so the slam lands where the sigil was shown 20 ticks earlier (radius
        // 6, 40 damage), even if the caster turns away.
        later(caster, 20, () -> slam(caster, at, 6, 40F));
        return true;
    }

    // ---------------------------------------------------------------------
    // II - THE JUDGEMENT GAZE
    // ---------------------------------------------------------------------

    public boolean gaze(final LivingEntity caster) {
        final Level world = caster.m_9236_();
        sound(world, new Vec3(caster.m_20185_(), caster.m_20186_(), caster.m_20189_()),
                EternitySounds.COMET_BLAST.get(), 3F, 1.2F);
        // Twelve beams at delays 0, 3, …, 33. Each one re-reads the eye position and aim when it
        // runs, so the beam follows the caster's view.
        for (int k = 0; k < 12; k++) {
            later(caster, k * 3, () -> {
                final Vec3 from = caster.m_20299_(1F);
                final Vec3 to = CosmicPowers.aim(caster, 64);
                fx(caster.m_9236_(), MsgTribunalFx.GAZE, from, to.f_82479_, to.f_82480_, to.f_82481_, 3, 5);

                // Coarse box around the beam, grown by 2; the real test is the distance from the
                // victim's mid-height point to the segment, which must be under 1.5.
                for (final var victim : victims(caster, new AABB(from, to).m_82400_(2))) {
                    if (distanceToSegment(victim.m_20182_().m_82520_(0, victim.m_20206_() / 2.0, 0), from, to) < 1.5) {
                        victim.f_19802_ = 0;
                        victim.m_6469_(EternityDamage.wielded("tribunal", caster), 6F);
                        victim.m_20254_(3);
                    }
                }
            });
        }
        return true;
    }

    // ---------------------------------------------------------------------
    // III - THE THUNDERBOLTS
    // ---------------------------------------------------------------------

    public boolean storm(final LivingEntity caster) {
        final Level world = caster.m_9236_();
        final Vec3 centre = ground(world, CosmicPowers.aim(caster, 48));

        for (int i = 0; i < 8; i++) {
            // Bolt 0 strikes the centre. The others are offset by up to 6 blocks on x and z, drawn
            // at cast time, then grounded.
            final Vec3 at = i == 0 ? centre : ground(world,
                    centre.m_82520_((rand.nextDouble() - 0.5) * 12, 0, (rand.nextDouble() - 0.5) * 12));
            // Bolts start 4 ticks apart, and each strikes 12 ticks after its warning sigil: bolt 7
            // shows its sigil at tick 28 and strikes at 40.
            later(caster, i * 4, () -> {
                fx(caster.m_9236_(), MsgTribunalFx.SIGIL, at, 2.5, 0, 0, 0, 12);
                later(caster, 12, () -> {
                    // The bolt starts 6 blocks above the caster's eye position at strike time.
                    final Vec3 from = caster.m_20299_(1F).m_82520_(0, 6, 0);
                    fx(caster.m_9236_(), MsgTribunalFx.BOLT, from, at.f_82479_, at.f_82480_, at.f_82481_, rand.nextInt(), 10);
                    sound(caster.m_9236_(), at, SoundEvents.f_12090_, 3F, 1F + rand.nextFloat() * 0.3F);
                    // A lift of 0 skips the shove in hurt, so bolts only damage.
                    hurt(caster, at, 3, 18F, 0);
                });
            });
        }
        return true;
    }

    // ---------------------------------------------------------------------
    // IV - SCALES OF JUDGMENT
    // ---------------------------------------------------------------------

    public boolean scales(final LivingEntity caster) {
        final Level world = caster.m_9236_();
        final Vec3 centre = ground(world, CosmicPowers.aim(caster, 48));

        final Vec3 look = caster.m_20154_();
        // Rotates the look vector 90 degrees in the horizontal plane: a look of (0,0,1) gives
        // (-1,0,0), scaled to 5. A near-vertical look leaves almost nothing to normalize, so a
        // fixed x offset is used instead.
        Vec3 side = new Vec3(-look.f_82481_, 0, look.f_82479_);
        side = side.m_82556_() < 1.0E-4 ? new Vec3(5, 0, 0) : side.m_82541_().m_82490_(5);
        final Vec3[] pans = { ground(world, centre.m_82549_(side)), ground(world, centre.m_82546_(side)) };

        for (int k = 0; k < 2; k++) {
            final Vec3 at = pans[k];
            // The pans activate at ticks 1 and 21, and each slams 25 ticks later, at ticks 26 and
            // 46, with radius 6 and 35 damage.
            later(caster, 1 + k * 20, () -> {
                fx(caster.m_9236_(), MsgTribunalFx.SIGIL, at, 6, 0, 0, 0, 25);
                fx(caster.m_9236_(), MsgTribunalFx.PAN, at, 6, 0, 0, 0, 25);
                later(caster, 25, () -> slam(caster, at, 6, 35F));
            });
        }
        return true;
    }

    // ---------------------------------------------------------------------
    // V - THE SENTENCE
    // ---------------------------------------------------------------------

    public boolean sentence(final LivingEntity caster) {
        final LivingEntity victim = lookedAt(caster, 40);
        // With no target, nothing is queued and the power reports failure.
        if (victim == null) return false;

        final Level world = caster.m_9236_();
        // The victim's position is captured once; every hold pins the victim to this point and the
        // slam lands here.
        final Vec3 at = new Vec3(victim.m_20185_(), victim.m_20186_(), victim.m_20189_());
        fx(world, MsgTribunalFx.CAGE, at, 2.5, 0, 0, 0, 50);
        sound(world, at, EternitySounds.RIFT_OPEN.get(), 3F, 1.4F);

        // hold the victim in place until the slam lands
        for (int k = 0; k < 25; k++) {
            later(caster, k * 2, () -> {
                if (!victim.m_6084_()) return;
                victim.m_20256_(Vec3.f_82478_);
                // Players are repositioned through f_8906_, keeping their own rotation; other
                // entities go through m_6021_.
                if (victim instanceof ServerPlayer sp)
                    sp.f_8906_.m_9774_(at.f_82479_, at.f_82480_, at.f_82481_, victim.m_146908_(), victim.m_146909_());
                else
                    victim.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
            });
        }

        // The slam hits the captured point with radius 3.5 and 50 damage, whether or not the
        // victim is still there.
        later(caster, 50, () -> slam(caster, at, 3.5, 50F));
        return true;
    }

    // ---------------------------------------------------------------------
    // VI - THE CONVERGENCE
    // ---------------------------------------------------------------------

    public boolean convergence(final LivingEntity caster) {
        final Level world = caster.m_9236_();
        final Vec3 at = ground(world, CosmicPowers.aim(caster, 48));

        fx(world, MsgTribunalFx.BLADES, at, 10, 0, 0, 0, 40);
        sound(world, at, EternitySounds.OMEN_SHIMMER.get(), 3F, 0.8F);
        // The slam comes 40 ticks after the blades effect starts, matching its duration, with
        // radius 5 and 45 damage.
        later(caster, 40, () -> slam(caster, at, 5, 45F));
        return true;
    }

    // ---------------------------------------------------------------------
    // VII - THE PILLARS OF ANNIHILATION
    // ---------------------------------------------------------------------

    public boolean pillars(final LivingEntity caster) {
        final Level world = caster.m_9236_();
        final Vec3 look = caster.m_20154_();
        Vec3 dir = new Vec3(look.f_82479_, 0, look.f_82481_);
        // The look is flattened to horizontal. A straight up or down look falls back to +z.
        dir = dir.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : dir.m_82541_();
        final Vec3 start = new Vec3(caster.m_20185_(), caster.m_20186_(), caster.m_20189_());

        for (int i = 0; i < 12; i++) {
            // Pillar i stands 3 + 3i blocks ahead, so 3 to 36. Positions are fixed at cast time
            // and fire at ticks 4, 6, …, 26.
            final Vec3 at = ground(world, start.m_82549_(dir.m_82490_(3 + 3 * i)));
            later(caster, 4 + i * 2, () -> {
                fx(caster.m_9236_(), MsgTribunalFx.PILLAR, at, 14, 0, 0, 0, 14);
                sound(caster.m_9236_(), at, EternitySounds.RIFT_IMPACT.get(), 2F, 1.3F);
                hurt(caster, at, 2.5, 20F, 1.2);
            });
        }
        return true;
    }

    // ---------------------------------------------------------------------
    // VIII - THE FINAL VERDICT
    // ---------------------------------------------------------------------

    public boolean verdict(final LivingEntity caster) {
        final Level world = caster.m_9236_();
        // The centre is the caster's position at cast time, not grounded, and it does not follow
        // the caster.
        final Vec3 centre = new Vec3(caster.m_20185_(), caster.m_20186_(), caster.m_20189_());
        fx(world, MsgTribunalFx.SIGIL, centre, 8, 0, 0, 0, 20);
        sound(world, centre, EternitySounds.COMET_BLAST.get(), 4F, 0.6F);

        // Shared by all ring steps, so each entity takes the 30-damage hit at most once across the
        // whole wave.
        final Set<Entity> struck = new HashSet<>();
        later(caster, 20, () -> {
            fx(caster.m_9236_(), MsgTribunalFx.NOVA, centre, 30, 0, 0, 0, 30);
            sound(caster.m_9236_(), centre, SoundEvents.f_11913_, 4F, 0.6F);
        });

        // expanding ring: each tick hits entities near radius r, once per entity
        for (int k = 1; k <= 30; k++) {
            final double r = k;
            later(caster, 20 + k, () -> {
                final var box = new AABB(centre, centre).m_82377_(r + 2, 4, r + 2);
                for (var victim : victims(caster, box)) {
                    final double dx = victim.m_20185_() - centre.f_82479_;
                    final double dz = victim.m_20189_() - centre.f_82481_;
                    // Because of the &&, struck.add only runs for ring matches, so entities the
                    // ring hasn't reached stay unmarked.
                    if (Math.abs(Math.sqrt(dx * dx + dz * dz) - r) < 1.5 && struck.add(victim)) {
                        victim.f_19802_ = 0;
                        victim.m_6469_(EternityDamage.wielded("tribunal", caster), 30F);
                        victim.m_20256_(victim.m_20184_().m_82520_(0, 0.8, 0));
                        victim.f_19864_ = true;
                    }
                }
            });
        }
        return true;
    }

    // ---------------------------------------------------------------------
    // shared mechanics
    // ---------------------------------------------------------------------

    private void slam(final LivingEntity caster, final Vec3 at, final double radius, final float damage) {
        final Level world = caster.m_9236_();
        // The effect is drawn at 1.5 times the damage radius.
        fx(world, MsgTribunalFx.GAVEL, at, radius * 1.5, 0, 0, 0, 30);
        sound(world, at, EternitySounds.COMET_IMPACT.get(), 4F, 0.7F);
        sound(world, at, SoundEvents.f_12090_, 3F, 0.7F);
        hurt(caster, at, radius, damage, 1);
    }

    private void hurt(final LivingEntity caster, final Vec3 at, final double radius, final float damage, final double lift) {
        for (final var victim : victims(caster, new AABB(at, at).m_82400_(radius))) {
            // The box is a cube, so this distance check cuts off its corners and leaves a sphere
            // of the given radius.
            if (Math.sqrt(victim.m_20275_(at.f_82479_, at.f_82480_, at.f_82481_)) > radius) continue;
            victim.f_19802_ = 0;
            victim.m_6469_(EternityDamage.wielded("tribunal", caster), damage);
            if (lift > 0) {
                // Pushes away from the impact point. A victim exactly at the point gets no
                // horizontal push but still rises lift × 0.8; with lift 1, a victim 2 blocks east
                // is shoved by (1, 0.8, 0).
                var push = victim.m_20182_().m_82546_(at);
                push = push.m_82556_() < 1.0E-4 ? Vec3.f_82478_ : push.m_82541_();
                EntityDestroyerArmor.shove(victim, push.f_82479_ * lift, lift * 0.8, push.f_82481_ * lift);
            }
        }
    }

    private static List<LivingEntity> victims(final LivingEntity caster, final AABB box) {
        // Excludes null entries, the caster, entities whose m_6084_ is false, players whose
        // m_5833_ is true, entities EntityDestroyerArmor.sheltered accepts, and the caster's
        // m_20202_ entity.
        return caster.m_9236_().m_6443_(LivingEntity.class, box,
                e -> e != null && e != caster && e.m_6084_()
                        && !(e instanceof Player p && p.m_5833_())
                        && !EntityDestroyerArmor.sheltered(e)
                        && e != caster.m_20202_());
    }

    @Nullable
    private static LivingEntity lookedAt(final LivingEntity caster, final double range) {
        // CosmicPowers.sighted is preferred; the cone search below runs only when it returns null.
        final LivingEntity sighted = CosmicPowers.sighted(caster, range);
        if (sighted != null) return sighted;
        // fall back to the victim closest to the look direction
        final Vec3 eyes = caster.m_20299_(1F);
        final Vec3 look = caster.m_20252_(1F);
        LivingEntity best = null;
        // Starting at 0.97 means a candidate must lie within about 14 degrees of the look
        // direction, since that score is a cosine.
        double bestScore = 0.97;
        for (final var e : victims(caster, caster.m_20191_().m_82400_(range))) {
            final Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2.0, 0).m_82546_(eyes);
            final double dist = to.m_82553_();
            // The search box is a cube, so out-of-range corners are skipped here, as are points
            // too close to normalize.
            if (dist > range || dist < 1.0E-3) continue;
            // The dot product of the look with the unit direction is the cosine of the angle
            // between them; the highest wins.
            final double score = look.m_82526_(to.m_82490_(1 / dist));
            if (score > bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    private static Vec3 ground(final Level world, final Vec3 at) {
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The scan starts 2 blocks above the point and goes down at most 24 blocks, stopping
        // before y 0. At y 64.3 it checks 66 down to 43 and returns one above the first block that
        // passes both tests; if none does, the point is returned unchanged.
        final int start = Mth.m_14107_(at.f_82480_ + 2);
        for (int y = start; y > start - 24 && y > 0; y--) {
            p.m_122169_(at.f_82479_, y, at.f_82481_);
            if (world.m_46749_(p) && world.m_8055_(p).m_280555_()) return new Vec3(at.f_82479_, y + 1, at.f_82481_);
        }
        return at;
    }

    private static double distanceToSegment(final Vec3 p, final Vec3 a, final Vec3 b) {
        final Vec3 ab = b.m_82546_(a);
        final double len = ab.m_82556_();
        // Projects p onto the segment with t clamped to between 0 and 1, so points beyond an end
        // measure to that end. A zero-length segment uses a.
        final double t = len < 1.0E-6 ? 0 : Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / len, 0, 1);
        return p.m_82554_(a.m_82549_(ab.m_82490_(t)));
    }

    /**
     * Sends one packet to every client in the caster's dimension. Callers pass a size in a, or an
     * end point in a, b and c for beams and bolts. id is 0 except for bolts, which pass a random
     * int, and time is the effect's length in ticks.
     */
    private static void fx(final Level world, final byte type, final Vec3 at, final double a, final double b,
                           final double c, final int id, final int time) {
        EternityNetwork.sendToDimension(
                new MsgTribunalFx(type, at.f_82479_, at.f_82480_, at.f_82481_, a, b, c, id, time), world.m_46472_());
    }

    private static void sound(final Level world, final Vec3 at, final SoundEvent sound, final float volume, final float pitch) {
        world.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.PLAYERS, volume, pitch);
    }
}
