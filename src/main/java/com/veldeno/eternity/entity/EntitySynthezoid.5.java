package com.veldeno.eternity.entity;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

public class EntitySynthezoid extends PathfinderMob {

    private static final EntityDataAccessor<java.util.Optional<UUID>> MIND =
            SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135041_);
    private static final byte FX_TETHER = 98;
    private static final byte FX_BURST = 102;
    private static final byte FX_GRIP = 108;

    private int stateTicks;
    private int hitStop;

    private Vec3 dir = new Vec3(0, 0, 1);
    private double speed;
    private boolean landed;
    private boolean mirage;
    @Nullable
    private Vec3 liftTo;

    /** Bolts in flight, advanced each tick by tickBolts. */
    private final List<Bolt> bolts = new ArrayList<>();

    private static final class Bolt {
        final int id;
        Vec3 pos, vel;
        int age;
        boolean soul;

        Bolt(int id, Vec3 pos, Vec3 vel) {
            this.id = id;
            this.pos = pos;
            this.vel = vel;
        }
    }

    private void tickBolts() {
        // The loop walks a copy because bursting bolts are removed from the list mid-loop. The
        // contains check skips any bolt dropped from the list after the copy was taken.
        for (Bolt bolt : new ArrayList<>(bolts)) {
            if (!bolts.contains(bolt)) continue;
            bolt.age++;
            Vec3 next = bolt.pos.m_82549_(bolt.vel);
            // A bolt bursts when it gets too old, hits a wall or passes close to a victim.
            boolean burst = bolt.age > 40;
            BlockHitResult wall = m_9236_().m_45547_(new ClipContext(bolt.pos, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (wall.m_6662_() == HitResult.Type.BLOCK) { next = wall.m_82450_(); burst = true; }
            for (LivingEntity victim : victims(next, 3)) {
                Vec3 body = victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.5, 0);
                // The test uses the whole segment from the old to the new position, not just the
                // end point, so a fast bolt cannot step past a body between ticks.
                if (closest(bolt.pos, next, body).m_82554_(body) < 1.1) burst = true;
            }
            bolt.pos = next;
            if (!burst) continue;
            bolts.remove(bolt);
            fx((byte) 104, next.f_82479_, next.f_82480_, next.f_82481_, 2.4, 0, 0,
                    bolt.id * 16 + palette(), 14);
            m_9236_().m_6263_(null, next.f_82479_, next.f_82480_, next.f_82481_,
                    SoundEvents.f_11913_, SoundSource.HOSTILE, 1.3f, 1.6f);
            for (LivingEntity victim : victims(next, 2.6)) {
                harm(victim, 0.08f);
                push(victim, flat(victim.m_20182_().m_82546_(next)), 0.6, 0.3);
                if (bolt.soul) {
                    victim.m_20254_(3);
                    victim.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 60, 0), this);
                    m_5634_(2.0f);
                }
            }
        }
    }

    /**
     * Signature attack of the held stone.
     */
    private void signature(LivingEntity target) {
        EnumInfinityStone stone = stone();
        // With no stone held there is no signature attack; the entity just hovers for 10.
        if (stone == null) { hover(10); return; }
        switch (stone) {
            case SPACE -> rift(target);
            case SOUL -> rend(target);
            case REALITY -> bind(target);
            case TIME -> stasis(target);
            case POWER -> nova(target);
            case MIND -> dominion(target);
        }
    }

    /** Shows the grip effect on the held entity. */
    private void grip(LivingEntity held, int ticks) {
        Vec3 c = chest(held);
        EnumInfinityStone stone = stone();
        // The ordinal depends on the enum's declaration order, so reordering EnumInfinityStone
        // changes this value. No stone also sends 0, the same as the first constant.
        fx(FX_GRIP, c.f_82479_, c.f_82480_, c.f_82481_,
                held.m_19879_(), stone == null ? 0 : stone.ordinal(), 0, m_19879_(), ticks);
    }

    private void pin(LivingEntity victim) {
        victim.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 4, 9, false, false), this);
        victim.m_20256_(Vec3.f_82478_);
        victim.f_19864_ = true;
        victim.f_19789_ = 0;
        if (victim instanceof Mob mob) mob.m_21573_().m_26573_();
    }

    private void standOff(LivingEntity target, double radius, double rise) {
        Vec3 away = flat(m_20182_().m_82546_(target.m_20182_()));
        // The height is never lower than rise above the target, and never lower than rise above
        // the floor found at this entity's own x and z.
        double y = Math.max(target.m_20186_() + rise,
                floor(m_20185_(), target.m_20186_() + rise + 2.0, m_20189_()) + rise);
        glide(new Vec3(target.m_20185_() + away.f_82479_ * radius, y,
                target.m_20189_() + away.f_82481_ * radius), 0.10, 0.6);
        face(target, 0.35f);
    }

    // --- power: cosmic nova --------------------------------------------

    private void nova(LivingEntity target) {
        int t = stateTicks;
        // Nova timeline: keep distance and charge until tick 24, burst at 24, hover from 46.
        if (t < 24) standOff(target, 5.0, 3.5);
        if (t == 1) {
            Vec3 c = chest();
            fx((byte) 96, c.f_82479_, c.f_82480_, c.f_82481_, 4.0, 1, 0, m_19879_(), 24);
            grip(this, 24);
            sound(SoundEvents.f_11739_, 2.0f, 0.6f);
            sound(SoundEvents.f_12376_, 2.0f, 0.5f);
        }
        if (t > 4 && t < 24 && t % 3 == 0) {
            // This runs on ticks 6 to 21 and builds as the charge grows. At t = 6 the volume is
            // 0.65 and the pitch 1.85; at t = 21 they are 1.275 and 1.475.
            sound(SoundEvents.f_12089_, 0.4f + t / 24.0f, 2.0f - t / 24.0f * 0.6f);
        }
        if (t == 24) {
            Vec3 c = chest();
            double reach = 10.0;
            fx((byte) 109, c.f_82479_, c.f_82480_, c.f_82481_, reach, 0, 0, m_19879_(), 30);
            fx(FX_BURST, c.f_82479_, floor(c.f_82479_, c.f_82480_, c.f_82481_), c.f_82481_,
                    reach, 0, 0, m_19879_(), 40);
            sound(SoundEvents.f_12090_, 4.0f, 0.8f);
            sound(SoundEvents.f_11913_, 4.0f, 0.6f);
            sound(EternitySounds.COMET_IMPACT.get(), 4.0f, 1.2f);
            for (LivingEntity victim : victims(c, reach)) {
                // The falloff is linear with distance from the centre. A victim 5 from the centre
                // with reach 10 has near = 0.5, which gives a harm fraction of 0.25.
                float near = (float) (1 - Math.sqrt(victim.m_20238_(c)) / reach);
                harm(victim, 0.14f + 0.22f * near);
                Vec3 out = chest(victim).m_82546_(c);
                // This guards the normalisation: when a victim's chest sits on the centre, the
                // offset has no direction, so facing() is used instead.
                push(victim, out.m_82556_() < 1.0E-4 ? facing() : out.m_82541_(),
                        1.0 + 1.4 * near, 0.5 + 0.5 * near);
                victim.m_20254_(5);
            }
            hitStop = 4;
        }
        if (t >= 46) hover(30);
    }

    // --- space: rift ---------------------------------------------------

    private void rift(LivingEntity target) {
        int t = stateTicks;
        // The target is pinned for the whole approach, so it cannot leave before the lift at tick
        // 12.
        if (t < 12) { standOff(target, 4.0, 2.0); pin(target); }
        if (t == 1) {
            grip(target, 14);
            sound(SoundEvents.f_11859_, 2.0f, 0.5f);
            sound(SoundEvents.f_12288_, 0.6f, 1.8f);
        }
        if (t == 12) {
            Vec3 from = chest(target);
            Vec3 to = null;
            // Heights of 11, 8 and then 5 above the target are tried in turn, and the first that
            // passes the check is kept. If none pass, the rift ends with hover(10).
            for (double up : new double[]{11.0, 8.0, 5.0}) {
                Vec3 at = target.m_20182_().m_82520_(0, up, 0);
                if (m_9236_().m_45756_(target, target.m_20191_().m_82383_(at.m_82546_(target.m_20182_())))) {
                    to = at;
                    break;
                }
            }
            if (to == null) { hover(10); return; }
            target.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
            target.m_20334_(0, -0.1, 0);
            target.f_19864_ = true;
            Vec3 now = chest(target);
            fx((byte) 99, from.f_82479_, from.f_82480_, from.f_82481_,
                    now.f_82479_, now.f_82480_, now.f_82481_, m_19879_(), 12);
            fx((byte) 100, now.f_82479_, now.f_82480_, now.f_82481_, 0, 0, 0, m_19879_(), 12);
            sound(SoundEvents.f_11852_, 2.0f, 0.6f);
            Vec3 over = to.m_82520_(0, target.m_20206_() + 1.2, 0);
            // This entity follows only when the spot over the target passes the same check.
            // Otherwise it stays put and reaches the target by gliding.
            if (m_9236_().m_45756_(this, m_20191_().m_82383_(over.m_82546_(m_20182_())))) {
                Vec3 was = chest();
                m_6034_(over.f_82479_, over.f_82480_, over.f_82481_);
                Vec3 c = chest();
                fx((byte) 99, was.f_82479_, was.f_82480_, was.f_82481_,
                        c.f_82479_, c.f_82480_, c.f_82481_, m_19879_(), 12);
            }
        }
        if (t > 12 && t < 18) {
            glide(target.m_20182_().m_82520_(0, target.m_20206_() + 0.8, 0), 0.5, 1.4);
            face(target, 0.8f);
        }
        if (t == 18) {
            Vec3 c = chest(target);
            // The slam lands only if the target is still within 5 of this entity's chest; past
            // that it is a miss with its own sound.
            if (c.m_82554_(chest()) < 5.0) {
                fx(FX_TETHER, c.f_82479_, c.f_82480_ + 0.4, c.f_82481_, 0, -1, 0,
                        target.m_19879_(), 2 + palette() * 16);
                sound(SoundEvents.f_11668_, 2.0f, 0.5f);
                sound(SoundEvents.f_11913_, 1.5f, 1.1f);
                harm(target, 0.16f);
                target.m_20334_(target.m_20184_().f_82479_ * 0.2, -3.0,
                        target.m_20184_().f_82481_ * 0.2);
                target.f_19864_ = true;
                // Max keeps any larger value already on the target rather than lowering it.
                target.f_19789_ = Math.max(target.f_19789_, 6.0f);
                hitStop = 3;
            } else {
                sound(SoundEvents.f_12317_, 2.0f, 0.6f);
            }
        }
        if (t >= 40) hover(24);
    }

    // --- time: stasis -------------------------------------------------

    private void stasis(LivingEntity target) {
        int t = stateTicks;
        if (t == 1) {
            grip(target, 44);
            sound(SoundEvents.f_11736_, 2.0f, 0.5f);
            sound(SoundEvents.f_11700_, 1.5f, 1.4f);
        }
        // Pinning ends at tick 41, so the final strike at 42 lands on a target that is free to
        // fly.
        if (t < 42) pin(target);
        if (t < 10) {
            Vec3 from = flat(m_20182_().m_82546_(target.m_20182_()));
            glide(target.m_20182_().m_82549_(from.m_82490_(2.4)).m_82520_(
                    0, Math.max(0, target.m_20206_() - 1.6), 0), 0.3, 1.2);
            face(target, 0.5f);
        }
        // Every five ticks: blink to a new spot around the target and strike.
        if (t >= 10 && t < 38 && (t - 10) % 5 == 0) {
            int k = (t - 10) / 5;
            // The new bearing is 2.0 to 2.8 radians past the current one, so each blink lands well
            // around the target, 1.8 away.
            double a = Math.atan2(m_20189_() - target.m_20189_(), m_20185_() - target.m_20185_())
                    + 2.0 + f_19796_.m_188500_() * 0.8;
            Vec3 to = new Vec3(target.m_20185_() + Math.cos(a) * 1.8,
                    target.m_20186_() + Math.max(0, target.m_20206_() - 1.6),
                    target.m_20189_() + Math.sin(a) * 1.8);
            // If the spot fails the check, the blink is skipped but the strike still happens.
            if (m_9236_().m_45756_(this, m_20191_().m_82383_(to.m_82546_(m_20182_())))) {
                Vec3 was = chest();
                m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
                Vec3 c = chest();
                fx((byte) 99, was.f_82479_, was.f_82480_, was.f_82481_,
                        c.f_82479_, c.f_82480_, c.f_82481_, m_19879_(), 8);
            }
            face(target, 1.0f);
            strike(target, 0.045f, 0.05, 0.02, false);
            sound((SoundEvent) SoundEvents.f_12210_.m_203334_(), 1.5f, 0.7f + k * 0.15f);
        }
        if (t == 42) {
            face(target, 1.0f);
            strike(target, 0.12f, 1.8, 0.6, true);
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 80, 2), this);
            m_5634_(4.0f);
            sound(SoundEvents.f_11699_, 2.0f, 0.6f);
        }
        if (t >= 52) hover(26);
    }

    // --- reality: binding light ----------------------------------------

    private void bind(LivingEntity target) {
        int t = stateTicks;
        standOff(target, 6.0, 2.0);
        if (t == 1) {
            grip(target, 42);
            sound(SoundEvents.f_215772_, 1.5f, 1.3f);
            sound(SoundEvents.f_11880_, 0.8f, 1.6f);
        }
        // Hold the target and wear it down every five ticks.
        if (t < 40) {
            pin(target);
            if (t % 5 == 0) {
                harm(target, 0.025f);
                target.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 40, 0), this);
                sound(SoundEvents.f_215753_, 1.5f, 0.6f);
            }
        }
        if (t == 20) {
            // At the midpoint the binding spreads to others within 6 of the target; the target
            // itself was already handled above.
            for (LivingEntity near : victims(chest(target), 6.0)) {
                if (near == target) continue;
                grip(near, 22);
                near.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 60, 0), this);
                near.m_147207_(new MobEffectInstance(MobEffects.f_19604_, 120, 0), this);
                harm(near, 0.04f);
            }
        }
        if (t == 40) {
            Vec3 c = chest(target);
            fx((byte) 104, c.f_82479_, c.f_82480_, c.f_82481_, 3.5, 0, 0, palette(), 18);
            sound(SoundEvents.f_11913_, 2.0f, 0.8f);
            sound(SoundEvents.f_215771_, 1.2f, 1.4f);
            harm(target, 0.14f);
            push(target, new Vec3(0, 1, 0), 0.6, 0.6);
            // The target was already harmed and pushed upward, so it is skipped in the outward
            // ring.
            for (LivingEntity near : victims(c, 3.5)) {
                if (near == target) continue;
                harm(near, 0.06f);
                push(near, flat(near.m_20182_().m_82546_(c)), 0.8, 0.3);
            }
        }
        if (t >= 48) hover(28);
    }

    // --- soul: rend -----------------------------------------------------

    private void rend(LivingEntity target) {
        int t = stateTicks;
        standOff(target, 5.0, 1.5);
        if (t == 1) {
            grip(target, 42);
            sound(SoundEvents.f_12404_, 2.0f, 0.6f);
            sound(SoundEvents.f_12554_, 0.8f, 1.6f);
        }
        if (t < 40) {
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 5, 4, false, false), this);
            if (t % 4 == 0) {
                harm(target, 0.03f);
                m_5634_(3.0f);
                sound(SoundEvents.f_12404_, 1.2f, 0.8f + f_19796_.m_188501_() * 0.4f);
            }
        }
        if (t == 20) {
            // Each bystander caught here also heals this entity by 2.
            for (LivingEntity near : victims(chest(target), 7.0)) {
                if (near == target) continue;
                grip(near, 22);
                harm(near, 0.05f);
                m_5634_(2.0f);
            }
        }
        if (t == 40) {
            Vec3 c = chest(target);
            fx(FX_TETHER, c.f_82479_, c.f_82480_, c.f_82481_, 0, 1, 0,
                    target.m_19879_(), 1 + palette() * 16);
            sound(SoundEvents.f_12404_, 2.5f, 0.4f);
            sound(SoundEvents.f_12558_, 1.0f, 0.7f);
            harm(target, 0.08f);
            target.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 80, 1), this);
            m_5634_(6.0f);
        }
        if (t >= 48) hover(28);
    }

    // --- mind: dominion -----------------------------------------------

    private void dominion(LivingEntity target) {
        int t = stateTicks;
        standOff(target, 5.0, 3.0);
        if (t == 1) {
            // Lift the target, then slam it down.
            liftTo = target.m_20182_().m_82520_(0, 4.5, 0);
            grip(target, 40);
            sound(SoundEvents.f_12049_, 2.0f, 0.8f);
            sound(SoundEvents.f_11737_, 2.0f, 1.6f);
        }
        if (t < 36 && liftTo != null) {
            Vec3 pull = liftTo.m_82546_(target.m_20182_());
            // Horizontal pull is a fifth of the gap. Vertical pull is a quarter of the gap held
            // between -0.3 and 0.45: a gap of 4.5 gives 1.125, which is capped to 0.45.
            target.m_20334_(pull.f_82479_ * 0.2,
                    Mth.m_14008_(pull.f_82480_ * 0.25, -0.3, 0.45), pull.f_82481_ * 0.2);
            target.f_19864_ = true;
            target.f_19789_ = 0;
            if (target instanceof Mob mob) mob.m_21573_().m_26573_();
            // Effects are reapplied on ticks 1, 11, 21 and 31 while the target is held.
            if (t % 10 == 1) {
                target.m_147207_(new MobEffectInstance(MobEffects.f_19604_, 120, 0), this);
                target.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 120, 1), this);
            }
        }
        if (t == 10) {
            // Turn up to six nearby hostile mobs on the target or on another enemy.
            int turned = 0;
            for (Mob mob : m_9236_().m_6443_(Mob.class, m_20191_().m_82400_(14),
                    e -> e != target && e instanceof Enemy
                            && e.m_6084_() && !m_7307_(e)
                            && !e.m_6095_().m_204039_(Tags.EntityTypes.BOSSES))) {
                // The post-increment stops the loop once six mobs have been turned. turned can
                // then read 7, but it is only tested for being above zero.
                if (turned++ >= 6) break;
                LivingEntity prey = target;
                if (target instanceof Mob) {
                    LivingEntity nearest = m_9236_().m_45963_(Mob.class,
                            TargetingConditions.m_148352_().m_26883_(14)
                                    .m_26888_(e -> e != mob && e instanceof Enemy),
                            mob, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                            mob.m_20191_().m_82400_(14));
                    // Only when the target is a Mob does a coin flip send a turned mob after the
                    // nearest other enemy instead. Any other target is always the prey.
                    if (nearest != null && f_19796_.m_188499_()) prey = nearest;
                }
                mob.m_6710_(prey);
                grip(mob, 24);
            }
            if (turned > 0) sound(SoundEvents.f_11869_, 1.5f, 1.3f);
        }
        if (t == 36) {
            Vec3 c = chest(target);
            fx(FX_TETHER, c.f_82479_, c.f_82480_ + 0.4, c.f_82481_, 0, -1, 0,
                    target.m_19879_(), 2 + palette() * 16);
            sound(SoundEvents.f_11668_, 2.0f, 0.6f);
            sound(SoundEvents.f_11913_, 1.5f, 1.2f);
            harm(target, 0.14f);
            target.m_20334_(0, -3.0, 0);
            target.f_19864_ = true;
            target.f_19789_ = Math.max(target.f_19789_, 4.0f);
            // Clearing liftTo ends the pull, so the slam velocity set here is not overwritten next
            // tick.
            liftTo = null;
        }
        if (t >= 48) hover(28);
    }

    // === Technique of the held stone ===================================

    private void technique(LivingEntity target) {
        EnumInfinityStone stone = stone();
        if (stone == null) { hover(10); return; }
        switch (stone) {
            case SPACE -> portals(target);
            case SOUL -> lash(target);
            case REALITY -> mirage(target);
            case TIME -> decay(target);
            case POWER -> powerFist(target);
            case MIND -> psionic(target);
        }
    }

    // --- power: the comet fist -----------------------------------------

    private void powerFist(LivingEntity target) {
        int t = stateTicks;
        if (t < 12) standOff(target, 6.0, 0.4);
        if (t == 1) {
            Vec3 h = hand(true);
            fx((byte) 96, h.f_82479_, h.f_82480_, h.f_82481_, 1.6, 1, 0, m_19879_(), 12);
            sound(SoundEvents.f_12376_, 1.5f, 1.2f);
            sound(SoundEvents.f_11739_, 1.5f, 0.8f);
        }
        if (t == 12) {
            Vec3 c = chest();
            // The direction is fixed at launch and does not follow the target afterwards.
            dir = chest(target).m_82546_(c).m_82541_();
            speed = 0.8;
            faceAlong(dir);
            fx((byte) 105, c.f_82479_, c.f_82480_, c.f_82481_, dir.f_82479_, dir.f_82480_, dir.f_82481_,
                    m_19879_(), 16);
            sound(SoundEvents.f_11930_, 2.0f, 1.1f);
        }
        if (t > 12 && !landed) {
            // Speed starts at 0.8 and climbs by 0.4 per tick, so it runs 1.2, 1.6, 2.0, and
            // reaches the 2.4 cap on tick 16.
            speed = Math.min(2.4, speed + 0.4);
            Vec3 step = dir.m_82490_(speed);
            Vec3 body = chest(target);
            Vec3 from = chest();
            Vec3 near = closest(from, from.m_82549_(step), body);
            // The whole step is tested against the target's chest, so even a 2.4-long step cannot
            // pass through it.
            if (near.m_82554_(body) < 1.7) {
                landed = true;
                // This stops one unit short of the contact point along dir rather than inside the
                // target.
                moveBy(near.m_82546_(from).m_82546_(dir.m_82490_(1.0)));
                face(target, 1.0f);
                m_6674_(InteractionHand.MAIN_HAND);
                fx((byte) 104, body.f_82479_, body.f_82480_, body.f_82481_, 4.5, 0, 0, palette(), 18);
                fx(FX_BURST, body.f_82479_, floor(body.f_82479_, body.f_82480_, body.f_82481_),
                        body.f_82481_, 4.5, 0, 0, m_19879_(), 30);
                sound(SoundEvents.f_11913_, 3.0f, 0.8f);
                sound(SoundEvents.f_12089_, 2.0f, 1.2f);
                sound(EternitySounds.COMET_IMPACT.get(), 2.0f, 1.4f);
                harm(target, 0.20f);
                push(target, dir, 2.2, 0.6);
                target.m_20254_(3);
                for (LivingEntity victim : victims(body, 4.5)) {
                    if (victim == target) continue;
                    harm(victim, 0.08f);
                    push(victim, flat(victim.m_20182_().m_82546_(body)), 1.2, 0.4);
                }
                hitStop = 4;
            } else {
                moveBy(step);
                // After tick 26 the charge gives up, and landed marks it as finished so it stops
                // moving.
                if (t > 26) {
                    // No impact arrived; the charge dissipates rather than homing forever.
                    landed = true;
                    sound(SoundEvents.f_12317_, 2.0f, 0.6f);
                }
            }
        }
        if (t >= 38) hover(26);
    }
}
