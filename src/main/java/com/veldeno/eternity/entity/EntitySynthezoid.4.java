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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A flying melee and beam fighter driven by a per-tick state machine, with stateTicks counting
 * ticks spent in the current state. Several states reuse the shared fields below, so each state
 * sets what it reads before the first tick that reads it.
 */
public class EntitySynthezoid extends PathfinderMob {

    /**
     * byId indexes by declaration order, so adding or reordering constants changes which state a
     * stored or synced id maps to.
     */
    public enum State {
        IDLE,
        EMERGE,
        HOVER,
        STUDY,
        WINDUP,
        DASH,
        BACKHAND,
        COMBO,
        RISE,
        DROP,
        SLAM,
        CHARGE,
        BEAM,
        VOLLEY,
        EVADE,
        STAGGER,
        RUSH,
        OFFLINE,
        BOOT,
        SIGNATURE,
        HURL,
        TECHNIQUE,
        DORMANT;

        // out-of-range ids are clamped to the nearest state
        static State byId(int id) {
            State[] all = State.values();
            return all[Mth.m_14045_(id, 0, all.length - 1)];
        }
    }

    /**
     * Every path that sets DENSE clears it later: the combo clears it at tick 36 or when it ends,
     * the slam clears it at tick 8, and the rise and drop fallbacks clear it before hovering.
     */
    private static final EntityDataAccessor<Boolean> DENSE = SynchedEntityData.m_135353_(EntitySynthezoid.class,
            EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Optional<UUID>> MIND = SynchedEntityData.m_135353_(EntitySynthezoid.class,
            EntityDataSerializers.f_135041_);

    private static final String[][] LANDED = {
            {"I'm sorry.", "Stay down. Please.", "That was avoidable."},
            { "Inefficient.", "Predicted.", "Remain down." },
            { "Ha!", "Stay down, little thing.", "Strings. Cut." }
    };

    private int stateTicks;
    private int hitStop;
    private int passes;
    @Nullable
    private Vec3 launchAt;

    // per-state working memory
    @Nullable
    private Vec3 dashFrom; // where the dash started, for the trail effect
    @Nullable
    private Vec3 aim; // the beam target, lagging behind the victim so it visibly tracks
    @Nullable
    private Vec3 mark; // the drop target, chosen while rising
    private Vec3 dir = new Vec3(0, 0, 1);
    private double speed, travelled, distance;
    private boolean landed, launched;
    private int nextBolt;
    private final List<Bolt> bolts = new ArrayList<>();

    // volley orbs, tracked on the server
    private static final class Bolt {
        final int id;
        Vec3 pos;
        final Vec3 vel;
        int age;
        boolean soul;

        Bolt(int id, Vec3 pos, Vec3 vel) {
            this.id = id;
            this.pos = pos;
            this.vel = vel;
        }
    }

    /** Starts a dash at where the target is heading, overshooting it a little. */
    private void launch(LivingEntity target) {
        // The target's horizontal change in position, times 4, so the dash aims where the target
        // would be about four ticks on. For example, 0.25 per tick along x leads by 1 block.
        Vec3 lead = new Vec3(target.m_20185_() - target.f_19854_, 0, target.m_20189_() - target.f_19856_).m_82490_(4);
        Vec3 at = chest(target).m_82549_(lead);
        Vec3 c = chest();
        dir = at.m_82546_(c).m_82541_();
        // The extra 4.5 makes the dash run past the aim point. A target 10 blocks away gives a
        // 14.5-block dash.
        distance = at.m_82554_(c) + 4.5;
        travelled = 0;
        // The dash adds 0.5 each tick up to 2.3, so the steps run 1.1, 1.6, 2.1, then 2.3.
        speed = 0.6;
        landed = false;
        // Each launch spends one pass, and the backhand only starts another dash while passes
        // remain.
        passes--;
        dashFrom = m_20182_();
        faceAlong(dir);
        setState(State.DASH);
        fx((byte) 105, c.f_82479_, c.f_82480_, c.f_82481_, dir.f_82479_, dir.f_82480_, dir.f_82481_, m_19879_(), 18);
        sound(SoundEvents.f_11930_, 2.5F, 1.4F);
        sound(SoundEvents.f_11893_, 1.5F, 1.8F);
    }

    private void dash(LivingEntity target) {
        speed = Math.min(2.3, speed + 0.5);
        Vec3 old = m_20182_();
        Vec3 step = dir.m_82490_(speed);
        // landed limits each dash to one hit.
        if (!landed && target.m_6084_()) {
            Vec3 aim = chest(target);
            // Tests the whole stretch moved this tick, with both ends raised 1.2 to chest height,
            // so a step of up to 2.3 cannot skip past the target.
            Vec3 near = closest(old.m_82520_(0, 1.2, 0), old.m_82549_(step).m_82520_(0, 1.2, 0), aim);
            if (near.m_82554_(aim ) < 1.4) {
                landed = true;
                hitStop = 2;
                fx((byte) 98, aim.f_82479_, aim.f_82480_, aim.f_82481_, dir.f_82479_, dir.f_82480_, dir.f_82481_, target.m_19879_(), palette() * 16);
                sound(SoundEvents.f_144243_, 2.5F, 0.5F);
                sound(SoundEvents.f_11852_, 1.5F, 0.6F);
                harm(target, 0.06F);
                target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30, 2 ), this);
            }
        }
        moveBy(step);
        travelled += speed;
        // The dash stops after covering its distance or after 24 ticks, whichever comes first.
        if (travelled >= distance || stateTicks > 24) {
            // keep rising while stuck inside blocks, for a while
            if (!m_9236_().m_45756_(this, m_20191_()) && stateTicks < 32) {
                moveBy(new Vec3(0, 0.4, 0 ));
                return;
            }
            // Phasing must end before the backhand, which strikes in the solid form.
            solidify();
            setState(State.BACKHAND);
        }
    }

    /**
     * Ends phasing and closes the dash trail with a burst.
     */
    private void solidify() {
        setPhasing(false);
        Vec3 c = chest();
        if (dashFrom != null) {
            fx((byte) 99, dashFrom.f_82479_, dashFrom.f_82480_ + 1.2, dashFrom.f_82481_, c.f_82479_, c.f_82480_, c.f_82481_, m_19879_(),
                    14);
        }
        fx((byte) 100, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0, m_19879_(), 16);
        sound(SoundEvents.f_11739_, 1.5F, 1.8F);
        sound(SoundEvents.f_11913_, 0.8F, 1.8F);
    }

    /** Glides beside the target and strikes once, then dashes again or hovers. */
    private void backhand(LivingEntity target) {
        // The synthezoid turns faster during the first six ticks while it slides into place, then
        // slower once the blow lands.
        face(target, stateTicks < 6 ? 0.55F : 0.3F);
        if (stateTicks < 6) {
            Vec3 from = flat(m_20182_().m_82546_(target.m_20182_()));
            // It holds 2 blocks from the target on its own side, raised by however much the target
            // is taller than 1.6.
            glide(target.m_20182_().m_82549_(from.m_82490_(2)).m_82520_(0, Math.max(0, target.m_20206_() - 1.6), 0), 0.35, 1.4);
        }
        if (stateTicks == 2) {
            sound(SoundEvents.f_12317_, 1.5F, 0.6F);
        }
        // The strike happens on tick 6 only. A line is spoken only when the strike connects, with
        // a 1 in 3 chance.
        if (stateTicks == 6 && strike(target, 0.16F, 1.4, 0.5, true) && f_19796_.m_188503_(3 ) == 0) {
            say(LANDED);
        }
        if (stateTicks >= 18) {
            // It dashes again only while passes remain and the target is within 30 blocks.
            // Otherwise it hovers.
            if (passes > 0 && target.m_20270_(this ) < 30) {
                launchAt = m_20182_();
                setState(State.WINDUP);
            } else {
                hover(30);
            }
        }
    }

    /**
     * Two jabs and a launching blow; if it launches, follows the target up and
     * slams it down.
     */
    private void combo(LivingEntity target) {
        int t = stateTicks;
        // Once the launch connects, tracking switches to the follow-up glide from tick 24.
        if (t < 23 || !launched) {
            Vec3 from = flat(m_20182_().m_82546_(target.m_20182_()));
            // The height never drops below the ground found by searching down from 2 above the
            // target.
            double y = Math.max(target.m_20186_(), floor(target.m_20185_(), target.m_20186_() + 2, target.m_20189_()) + 0.05);
            glide(new Vec3(target.m_20185_() + from.f_82479_ * 1.6, y, target.m_20189_() + from.f_82481_ * 1.6),
                    t < 6 ? 0.45 : 0.3, 1.6);
            face(target, 0.6F);
        }
        if (t == 2) {
            sound(SoundEvents.f_11893_, 1.2F, 1.9F);
        }
        if (t == 6) {
            strike(target, 0.06F, 0.5, 0.1, false);
        } else if (t == 12) {
            strike(target, 0.07F, 0.7, 0.15, false);
        } else if (t == 16 && getVariant().caped) {
            setPhasing(true);
            sound(SoundEvents.f_12052_, 1.2F, 1.8F);
        } else if (t == 19) {
            setPhasing(false );
            // Every step after tick 23 depends on whether this blow connected.
            launched = strike(target, 0.12F, 0.3, 1.25, true);
        } else if (t == 23 && launched) {
            f_19804_.m_135381_(DENSE, true);
            Vec3 c = chest();
            fx((byte) 106, c.f_82479_, c.f_82480_, c.f_82481_, 2.5, 0, 0, m_19879_(), 12);
            sound(SoundEvents.f_11669_, 1, 0.5F);
        } else if (t > 23 && t < 31 && launched) {
            // follow the launched target up, staying just above it
            Vec3 back = flat(m_20182_().m_82546_(target.m_20182_())).m_82490_(0.8);
            glide(target.m_20182_().m_82549_(back).m_82520_(0, 2.6, 0), 0.5, 1.6);
            face(target, 0.8F);
        } else if (t == 31 && launched) {
            Vec3 c = chest(target);
            if (c.m_82554_(chest() ) < 4.5) {
                // The last argument packs the palette in multiples of 16 over a small blow kind.
                // Dash and jab use 0, big blows use 1, and this slam uses 2.
                fx((byte) 98, c.f_82479_, c.f_82480_ + 0.4, c.f_82481_, 0, -1, 0, target.m_19879_(), 2 + palette() * 16);
                sound(SoundEvents.f_11668_, 2.0F, 0.5F);
                sound(SoundEvents.f_12057_, 2.0F, 0.6F);
                sound(SoundEvents.f_11913_, 1.5F, 1.1F);
                harm(target, 0.18F);
                // Throws the target straight down at 2.2 and keeps only 20% of its horizontal
                // motion.
                target.m_20334_(target.m_20184_().f_82479_ * 0.2, -2.2, target.m_20184_().f_82481_ * 0.2);
                target.f_19864_ = true;
                hitStop = 3;
            } else {
                sound(SoundEvents.f_12317_, 2.0F, 0.6F);
            }
        } else if (t == 36) {
            f_19804_.m_135381_(DENSE, false );
        }
        // The combo ends at tick 42, or at tick 23 when the launch missed. DENSE and phasing are
        // reset here in case either was still set.
        if (t >= 42 || t >= 23 && !launched) {
            setPhasing(false );
            f_19804_.m_135381_(DENSE, false );
            hover(32);
        }
    }

    /**
     * One blow: misses if the target is out of reach or not in front.
     */
    private boolean strike(LivingEntity target, float fraction, double knock, double lift, boolean big) {
        Vec3 c = chest(target);
        Vec3 forward = facing();
        double reach = chest().m_82554_(c);
        // A blow misses beyond 3.6 blocks between chests, or when the target's flattened offset
        // barely lines up with the facing, as happens behind or to the side.
        if (reach > 3.6 || forward.m_82526_(flat(c.m_82546_(chest()))) < 0.2) {
            sound(SoundEvents.f_12317_, 1.5F, big ? 0.6F : 0.9F);
            return false;
        }
        m_6674_(InteractionHand.MAIN_HAND);
        // The hit effect appears midway between the two chests.
        Vec3 fist = chest().m_82549_(c).m_82490_(0.5);
        fx((byte) 98, fist.f_82479_, fist.f_82480_, fist.f_82481_, forward.f_82479_, big ? 0.8 : 0, forward.f_82481_, target.m_19879_(),
                (big ? 1 : 0) + palette() * 16);
        sound(SoundEvents.f_12316_, 2.0F, big ? 0.6F : 0.85F);
        sound(SoundEvents.f_12057_, 2.0F, big ? 0.7F : 1.1F);
        if (big) {
            sound(EternitySounds.COMET_IMPACT.get(), 2, 1.7F);
        }
        harm(target, fraction);
        push(target, forward, knock, lift);
        hitStop = big ? 3 : 1;
        return true;
    }

    /**
     * Climbs above the target, marks where it will be, then switches to the drop.
     */
    private void rising(LivingEntity target) {
        int t = stateTicks;
        if (t == 1) {
            Vec3 c = chest();
            fx((byte) 105, c.f_82479_, c.f_82480_, c.f_82481_, 0, 1, 0, m_19879_(), 20);
            sound(SoundEvents.f_11893_, 2.5F, 1.3F);
            sound(SoundEvents.f_11932_, 3, 0.7F);
        }
        if (t <= 14) {
            // The climb rate is 0.35 + 0.13 per tick, capped at 1.8. Tick 1 climbs 0.48 and tick
            // 11 climbs 1.78, and the cap holds from tick 12. Each tick also closes 8% of the
            // horizontal gap.
            double climb = Math.min(1.8, 0.35 + t * 0.13);
            Vec3 over = new Vec3(target.m_20185_() - m_20185_(), 0, target.m_20189_() - m_20189_()).m_82490_(0.08);
            moveBy(new Vec3(over.f_82479_, climb, over.f_82481_));
        }
        if (t == 14) {
            // the mark leads the target's current motion and is fixed from here on
            Vec3 lead = new Vec3(target.m_20185_() - target.f_19854_, 0, target.m_20189_() - target.f_19856_).m_82490_(5);
            double x = target.m_20185_() + lead.f_82479_;
            double z = target.m_20189_() + lead.f_82481_;
            mark = new Vec3(x, floor(x, target.m_20186_() + 3, z), z);
            fx((byte) 101, mark.f_82479_, mark.f_82480_, mark.f_82481_, 5, 0, 0, m_19879_(), 24);
            sound(SoundEvents.f_11859_, 2.5F, 0.6F);
        }
        if (t == 17) {
            f_19804_.m_135381_(DENSE, true);
            Vec3 c = chest();
            fx((byte) 106, c.f_82479_, c.f_82480_, c.f_82481_, 3.5, 0, 0, m_19879_(), 16);
            sound(SoundEvents.f_11669_, 2.0F, 0.4F);
            sound(SoundEvents.f_12376_, 1.5F, 0.6F);
        }
        if (mark != null) {
            faceToward(mark, 0.3F);
        }
        if (t >= 26) {
            if (mark == null) {
                f_19804_.m_135381_(DENSE, false);
                hover(20);
                return;
            }
            // The drop starts at 0.5 and gains 0.5 per tick up to 3.2.
            speed = 0.5;
            setState(State.DROP);
            sound(SoundEvents.f_11893_, 2.5F, 1.6F);
        }
    }

    private void dropping() {
        if (mark == null) {
            f_19804_.m_135381_(DENSE, false);
            hover(20);
            return;
        }
        speed = Math.min(3.2, speed + 0.5);
        Vec3 toward = mark.m_82546_(m_20182_());
        // close enough, at or below the mark, or out of time: land here
        if (toward.m_82553_() <= speed || m_20186_() <= mark.f_82480_ + 0.05 || stateTicks > 40) {
            moveBy(toward);
            impact();
            return;
        }
        double y = m_20186_();
        moveBy(toward.m_82541_().m_82490_(speed));
        faceToward(mark, 0.5F);
        // landed on something before reaching the mark
        if (f_19863_ && m_20186_() >= y - 0.01) {
            impact();
        }
    }

    private void impact() {
        setState(State.SLAM);
        Vec3 at = m_20182_();
        fx((byte) 102, at.f_82479_, at.f_82480_, at.f_82481_, 7, 0, 0, m_19879_(), 40);
        sound(EternitySounds.COMET_IMPACT.get(), 5.0F, 0.9F);
        sound(SoundEvents.f_11913_, 4.0F, 0.7F);
        sound(SoundEvents.f_11668_, 3.0F, 0.4F);
        for (LivingEntity victim : victims(at, 7 )) {
            // damage and knockback fall off with distance from the impact
            double d = Math.sqrt(victim.m_20238_(at ));
            // near runs from 1 at the centre to 0 at 7 blocks. At 3.5 blocks a victim takes 0.2,
            // with knockback 1.05 and lift 0.8.
            float near = (float) (1 - d / 7 );
            harm(victim, 0.1F + 0.2F * near);
            push(victim, flat(victim.m_20182_().m_82546_(at)), 0.5 + 1.1 * near, 0.5 + 0.6 * near);
        }
    }

    private void slammed(LivingEntity target) {
        if (stateTicks == 8) {
            f_19804_.m_135381_(DENSE, false);
        }
        if (stateTicks > 12 ) {
            face(target, 0.2F);
        }
        if (stateTicks >= 28) {
            hover(28);
        }
    }

    private void charging(LivingEntity target) {
        // The aim is reset to the target's chest every charging tick, so the beam begins on the
        // target.
        aim = chest(target);
        Vec3 away = flat(m_20182_().m_82546_(target.m_20182_()));
        // The synthezoid backs off to 9 blocks, at least 2.2 above the target and 2 above the
        // ground below itself.
        double y = Math.max(target.m_20186_() + 2.2, floor(m_20185_(), target.m_20186_() + 4, m_20189_()) + 2);
        glide(new Vec3(target.m_20185_() + away.f_82479_ * 9, y, target.m_20189_() + away.f_82481_ * 9), 0.08, 0.5);
        faceToward(aim, 0.4F);
        if (stateTicks == 1) {
            Vec3 c = beamOrigin();
            fx((byte) 96, c.f_82479_, c.f_82480_, c.f_82481_, 2.6, ultronBeam() ? 2 : 0, 0, m_19879_(), 24);
            sound(SoundEvents.f_11739_, 2.0F, 1.4F);
            sound(SoundEvents.f_12001_, 1.5F, 0.6F);
        }
        if (stateTicks >= 24) {
            setState(State.BEAM);
        }
    }

    private void beam(LivingEntity target) {
        final int t = stateTicks;
        final boolean power = stone() == EnumInfinityStone.POWER;
        Vec3 want = chest(target);
        // the aim point trails the target at a capped rate
        if (aim == null) {
            aim = want;
        }
        Vec3 toward = want.m_82546_(aim);
        // The aim moves at most 0.26 per tick for the hand beam and 0.32 otherwise. A target
        // moving faster than that outruns the beam.
        double step = Math.min(toward.m_82553_(), ultronBeam() ? 0.26 : 0.32);
        // Skipping tiny steps avoids normalizing a near-zero vector.
        if (step > 1.0E-3) {
            aim = aim.m_82549_(toward.m_82541_().m_82490_(step));
        }
        faceToward(aim, 0.5F);
        Vec3 from = beamOrigin();
        Vec3 dirn = aim.m_82546_(from).m_82541_();
        if (power) {
            dirn = SynthBeam.wander(dirn, f_19796_, t);
        }
        SynthBeam.Hit hit = SynthBeam.trace(m_9236_(), this, from, dirn, this::isVictim);
        Vec3 end = hit.end();
        LivingEntity struck = hit.struck();
        // The tick goes in the low bits and bit 0x1000 flags the power beam. The tick never passes
        // 36, so the two never overlap.
        fx((byte) 97, from.f_82479_, from.f_82480_, from.f_82481_, end.f_82479_, end.f_82480_, end.f_82481_, m_19879_(), t | (power ? 0x1000 : 0));
        if (t == 1 && power) {
            sound(SoundEvents.f_12089_, 1.5F, 1.4F);
        }
        if (power && t % 3 == 0 && f_19796_.m_188503_(3 ) > 0) {
            sound(SoundEvents.f_12089_, 0.5F + f_19796_.m_188501_() * 0.4F, 1.6F + f_19796_.m_188501_() * 0.4F);
        }
        // recoil away from the beam
        Vec3 back = dirn.m_82490_ (power ? -0.05 : -0.03);
        moveBy(new Vec3(back.f_82479_, back.f_82480_ * 0.3, back.f_82481_));
        // Blocks are scorched only on ticks that hit no one: every 8th tick, with a 1 in 3 chance,
        // and only when the game rule allows.
        if (t % 8 == 0 && struck == null && f_19796_.m_188503_(3 ) == 0
                && m_9236_().m_46469_().m_46207_(GameRules.f_46132_)) {
            SynthBeam.scorch(m_9236_(), this, from, end);
        }
        // Direct hits land every 4th tick, so a 36-tick beam hits at most 9 times.
        if (t % 4 == 0 && struck != null) {
            harm(struck, 0.05F * SynthBeam.strength(stone(), solar()));
            push(struck, dirn, power ? 0.45 : 0.3, 0.08);
            gift(struck, stone());
        }
        // the power beam also burns whoever stands close to its line
        if (power && t % 4 == 2) {
            for (LivingEntity near : SynthBeam.near(m_9236_(), this, from, end, 1.8, this::isVictim)) {
                // The struck victim is skipped so it is not hit twice.
                if (near != struck) {
                    harm(near, 0.06F);
                    near.m_20254_(2 );
                }
            }
        }
        if (t >= 36) {
            if (power) {
                fx((byte) 104, end.f_82479_, end.f_82480_, end.f_82481_, 4.5, 0, 0, palette(), 18);
                // The closing explosion uses ExplosionInteraction.NONE, so it breaks no blocks.
                m_9236_().m_254849_(this, end.f_82479_, end.f_82480_, end.f_82481_, 2.4F, Level.ExplosionInteraction.NONE);
                sound(SoundEvents.f_12090_, 2.0F, 1.3F);
            }
            hover(36);
        }
    }

    /**
     * The stone's extra effect on a beam hit: Soul heals the synthezoid, Reality,
     * Time and Mind put effects on the victim.
     */
    private void gift(LivingEntity victim, @Nullable EnumInfinityStone stone) {
        if (stone == null) {
            return;
        }
        switch (stone) {
            case SOUL -> m_5634_(2.0F);
            case REALITY -> {
                victim.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 60, 0), this );
                victim.m_147207_(new MobEffectInstance(MobEffects.f_19604_, 120, 0), this );
            }
            case TIME -> victim.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 3), this );
            case MIND -> victim.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 100, 1), this );
            default -> {
            }
        }
    }

    /**
     * Stoneless Ultron fires from the hands instead of the brow.
     */
    private boolean ultronBeam() {
        return getVariant() == Variant.ULTRON && stone() == null;
    }

    private Vec3 beamOrigin() {
        return ultronBeam() ? hands() : brow();
    }

    private void volley(LivingEntity target) {
        final int t = stateTicks;
        face(target, 0.4F);
        Vec3 away = flat(m_20182_().m_82546_(target.m_20182_()));
        double y = Math.max(target.m_20186_() + 2.2, floor(m_20185_(), target.m_20186_() + 4, m_20189_()) + 2);
        glide(new Vec3(target.m_20185_() + away.f_82479_ * 10, y, target.m_20189_() + away.f_82481_ * 10), 0.06, 0.4);
        if (t == 1) {
            Vec3 c = hands();
            fx((byte) 96, c.f_82479_, c.f_82480_, c.f_82481_, 1.6, 2, 0, m_19879_(), 12);
            sound(SoundEvents.f_11739_, 1.5F, 1.8F);
        }
        final int shots = 6;
        // Shots fire on ticks 12, 18, 24, 30, 36 and 42, and the volley ends at tick 56.
        int shot = t - 12;
        if (shot >= 0 && shot % 6 == 0 && shot / 6 < shots) {
            int k = shot / 6;
            // alternate hands, leading the target by its current motion
            Vec3 hand = hand(k % 2 == 0);
            double pace = 1.3;
            Vec3 at = chest(target);
            // flight is the number of ticks a bolt takes to arrive at 1.3 blocks per tick. The
            // shot leads by 80% of that, so a target 13 blocks away gets 10 ticks of flight and 8
            // ticks of lead.
            double flight = at.m_82554_(hand ) / pace;
            at = at.m_82549_(new Vec3(target.m_20185_() - target.f_19854_, 0, target.m_20189_() - target.f_19856_).m_82490_(flight * 0.8));
            Vec3 vel = at.m_82546_(hand ).m_82541_().m_82490_(pace);
            // nextBolt gives every bolt from this entity its own id. The effect packs that id
            // times 16 with the palette in the low bits.
            Bolt bolt = new Bolt(nextBolt++, hand, vel);
            bolts.add(bolt);
            m_6674_(k % 2 == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
            fx((byte) 103, hand.f_82479_, hand.f_82480_, hand.f_82481_, vel.f_82479_, vel.f_82480_, vel.f_82481_, bolt.id * 16 + palette(), 40);
            sound(EternitySounds.SYNTH_LASER.get(), 1.4F, 1.35F + f_19796_.m_188501_() * 0.25F);
            sound(SoundEvents.f_11928_, 1.2F, 0.8F);
        }
        if (t >= 12 + shots * 6 + 8) {
            hover(32);
        }
    }

}
