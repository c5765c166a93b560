package com.veldeno.eternity.entity;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EntitySynthezoid extends PathfinderMob {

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
        CHARGE, BEAM, VOLLEY,
        EVADE,
        STAGGER,
        RUSH, OFFLINE,
        BOOT,
        SIGNATURE,
        HURL,
        TECHNIQUE,
        DORMANT
        ;
        /**
         * Out-of-range ids are clamped to the first or last state instead of throwing, so a bad
         * synced value still yields a state.
         */
        static State byId(int id) { State[] v = values(); return v[Mth.m_14045_(id, 0, v.length - 1)]; }
    }

    // Which move is queued to follow the current state
    private enum Move { STUDY, PHASE, COMBO, DROP, BEAM, VOLLEY,
                        SIGNATURE, HURL, TECHNIQUE }
    private static final EntityDataAccessor<Boolean> DENSE = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135035_);
    private static final String[][] HURT = {
        {"Interesting.", "That... hurt.", "You're stronger than I calculated."},
        {"Damage registered.", "Adapting.", "Unexpected."},
        {"Ow. Rude.", "Now that's annoying.", "You're making me angry."}};
    private static final String[][] LOST = {
        {"Where did you go?", "Hiding won't end this.", "I'll be watching for you."},
        {"Visual contact lost. Searching.", "Target obscured. Sweeping.", "Last known position logged."},
        {"Run, then. I'll find you.", "Come out, come out...", "You can't hide from me forever."}};

    private ItemStack brain = ItemStack.f_41583_;
    private int stateTicks;
    private boolean fighting;
    // Grudge memory: who wronged the Synthezoid or its owner, mapped to the game time the grudge expires
    private final Map<UUID, Long> grudges = new HashMap<>();
    /**
     * Starts below any real timestamp so the owner's first recorded hurt counts as new; after that
     * each timestamp is answered only once.
     */
    private int ownerHurtAt = Integer.MIN_VALUE;   // owner's last-hurt timestamp already answered
    private int ownerHitAt = Integer.MIN_VALUE;
    // ticks the current target has been out of sight
    private int unseen;
    /**
     * Kept after the target is lost so searching() has somewhere to fly.
     */
    @Nullable private Vec3 lastSeen; // where the target was last seen: the search heads here
    private int searchTicks;
    @Nullable private Move pendingMove;
    /**
     * Compared against 22% of max health in the hurt handler; only stagger() resets it.
     */
    private float poise; // damage taken since the last stagger
    private Vec3 evadeDir = Vec3.f_82478_;
    private int phaseTicks;
    private int phaseCooldown;
    private int blinkCooldown;
    private int rewindCooldown;
    private boolean holding;
    @Nullable private Vec3 liftTo;
    private boolean walking;
    private int fleeTicks;

    /** Dodge: phase out and dash sideways and back from the attacker, then queue a counter */
    private void startEvade(@Nullable Entity by) {
        // With no attacker the dodge runs straight back from the way it faces.
        Vec3 away = by != null ? flat(m_20182_().m_82546_(by.m_20182_())) : facing();
        // (-z, 0, x) is the away vector turned 90 degrees; the coin flip picks left or right.
        Vec3 side = new Vec3(-away.f_82481_, 0, away.f_82479_).m_82490_(f_19796_.m_188499_() ? 1.0 : -1.0);
        // Example: side (1,0,0) and away (0,0,1) give (1,0,0.4), normalised to about
        // (0.93,0,0.37).
        evadeDir = side.m_82549_(away.m_82490_(0.4)).m_82541_(); //side + back: a real dodge arc, not a sprint
        f_19804_.m_135381_(DENSE, false);
        holding = false;
        liftTo = null;
        Vec3 c = chest();
        Vec3 to = c.m_82549_(evadeDir.m_82490_(3.2));
        setPhasing(true);
        setState(State.EVADE);
        fx((byte) 99, c.f_82479_, c.f_82480_, c.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_, m_19879_(), 10);
        sound(SoundEvents.f_12052_, 1.5f, 1.6f);
        // Only caped variants can queue PHASE, and then on half the dodges.
        pendingMove = getVariant().caped && f_19796_.m_188499_() ? Move.PHASE : Move.COMBO;
    }

    private void evading() {
        // Example: 0.55 at tick 0, 0.275 at tick 5, 0 from tick 10 on; the max() stops it going
        // negative.
        double strength = 0.55 * (10 - stateTicks) / 10.0;
        moveBy(evadeDir.m_82490_(Math.max(0, strength))); // dash that fades out over 10 ticks
        if (stateTicks >= 10) {
            // Phasing ends only once the body box is clear, so it never turns solid inside blocks.
            if (m_9236_().m_45756_(this, m_20191_())) {
                setPhasing(false);
                Vec3 c = chest();
                fx((byte) 100, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0, m_19879_(), 10);
                hover(4);
            } else if (stateTicks > 20) { // still inside blocks: climb out
                // From tick 21 it rises 0.3 a tick until clear, and only then hovers.
                moveBy(new Vec3(0, 0.3, 0));
            }
        }
    }

    private void stagger() {
        setPhasing(false);
        f_19804_.m_135381_(DENSE, false);
        poise = 0;
        setState(State.STAGGER);
        sound(SoundEvents.f_12058_, 2.0f, 0.8f);
        say(HURT);
    }

    private void staggered(LivingEntity target) {
        if (stateTicks < 8) { // the fall: 8 ticks of reeling back
            // Knockback shrinks from 0.32 to 0.04 over the first 8 ticks; the small lift keeps it
            // off the ground.
            Vec3 back = facing().m_82490_(-0.32 * (8 - stateTicks) / 8.0);
            moveBy(new Vec3(back.f_82479_, 0.04, back.f_82481_));
        }
        if (stateTicks > 18) face(target, 0.1f);
        // 30 ticks of stagger in all; it turns back toward the target from tick 19.
        if (stateTicks >= 30) hover(22);
    }

    /** Teleports behind the target (behind == true) or to a random spot around it */
    private void blink(LivingEntity target, boolean behind) {
        Vec3 from = chest();
        // At most 8 tries; if all are blocked it stays put and blinkCooldown is not set, so it may
        // try again at once.
        for (int tries = 0; tries < 8; tries++) {
            Vec3 to;
            if (behind) {
                // 1.8 blocks opposite the target's flattened look direction.
                Vec3 back = flat(target.m_20154_()).m_82490_(-1.8);
                to = target.m_20182_().m_82549_(back);
            } else { // a spot on a ring around the target, slightly above it
                double a = f_19796_.m_188500_() * Math.PI * 2;
                // Radius 6.5 blocks, 2 to 3.5 blocks above the target's feet.
                to = target.m_20182_().m_82520_(Math.cos(a) * 6.5, 2 + f_19796_.m_188500_() * 1.5, Math.sin(a) * 6.5);
            }
            // Tests its own box shifted to the destination before moving.
            if (m_9236_().m_45756_(this, m_20191_().m_82383_(to.m_82546_(m_20182_())))) {
                m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
                Vec3 c = chest();
                fx((byte) 99, from.f_82479_, from.f_82480_, from.f_82481_, c.f_82479_, c.f_82480_, c.f_82481_, m_19879_(), 12);
                fx((byte) 100, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0, m_19879_(), 12);
                sound(SoundEvents.f_11852_, 1.5f, 0.7f);
                blinkCooldown = 100;
                face(target, 1.0f);
                return;
            }
            behind = false; // the spot behind is blocked: fall back to the ring
        }
    }

    private class FollowOwnerGoal extends Goal {
        FollowOwnerGoal() { m_7021_(EnumSet.of(Goal.Flag.MOVE)); }

        @Override
        public boolean m_8036_() {
            Player owner = getOwner();
            // Starts beyond 3 blocks (9 squared) but runs until within 1.4 blocks; the gap stops
            // it twitching at the edge.
            return calm() && owner != null && !isStaying() && !owner.m_5833_()
                && owner.m_9236_() == m_9236_() && m_20238_(followSpot(owner)) > 9; //~3 blocks off
        }

        @Override
        public boolean m_8045_() {
            Player owner = getOwner();
            return calm() && owner != null && !isStaying() && owner.m_9236_() == m_9236_()
                && m_20238_(followSpot(owner)) > 1.4 * 1.4;
        }

        @Override
        public void m_8041_() { m_21573_().m_26573_(); }

        @Override
        public void m_8037_() {
            Player owner = getOwner();
            if (owner == null) return;
            m_21563_().m_24960_(owner, 10.0f, m_8132_());
            Vec3 spot = followSpot(owner);
            double far = m_20238_(spot);
            // walking speeds up when more than 8 blocks behind; flying keeps one pace
            double speed = walking ? (far > 64 ? 1.6 : 1.15) : 1.3;
            // Repaths when the path ends or every 8 ticks; if no path is found it steers straight
            // at the spot.
            if ((m_21573_().m_26571_() || f_19797_ % 8 == 0) && !m_21573_().m_26519_(spot.f_82479_, spot.f_82480_, spot.f_82481_, speed)) {
                m_21566_().m_6849_(spot.f_82479_, spot.f_82480_, spot.f_82481_, speed);
            }
        }
    }

    /** Unowned and calm: keeps its distance from nearby players */
    private class KeepAwayGoal extends Goal {
        @Nullable private Player near;
        KeepAwayGoal() { m_7021_(EnumSet.of(Goal.Flag.MOVE)); }

        @Override
        public boolean m_8036_() {
            if (!calm() || getOwnerId() != null) return false;
            // Starts within 14 blocks and keeps going until 26, so it does not flicker at one
            // radius.
            near = m_9236_().m_45946_(TargetingConditions.m_148353_().m_26883_(14).m_26888_(
                e -> !e.m_5833_() && !((Player) e).m_7500_()), EntitySynthezoid.this);
            return near != null;
        }

        @Override
        public boolean m_8045_() {
            return calm() && near != null && near.m_6084_() && m_20280_(near) < 26 * 26;
        }

        @Override
        public void m_8037_() {
            if (near == null) return;
            Vec3 away = m_20182_().m_82546_(near.m_20182_()).m_82542_(1, 0, 1); //same plane, away from the player
            if (away.m_82556_() < 1e-4) away = new Vec3(1, 0, 0); // dead centre: any direction is "away"
            // Aims 10 blocks further away each tick rather than at a fixed point.
            away = away.m_82541_().m_82490_(10);
            // stay a few blocks above the player
            double up = Mth.m_14008_(near.m_20186_() + 6 - m_20186_(), -2, 4);
            m_21566_().m_6849_(m_20185_() + away.f_82479_, m_20186_() + up, m_20189_() + away.f_82481_, 1.4);
            if (getVariant().caped && !isPhasing() && EntitySynthezoid.this.phaseCooldown == 0 && f_19862_) {
                setPhasing(true); // blocked by a wall: phase through it
                // 60 ticks of phasing, about 3 seconds.
                EntitySynthezoid.this.phaseTicks = 60;
            }
        }

    }

    /** Idle flight for an unowned, calm Synthezoid */
    private class WanderGoal extends WaterAvoidingRandomFlyingGoal {
        WanderGoal() { super(EntitySynthezoid.this, 0.8); }

        @Override
        public boolean m_8036_() {
            return calm() && !isStaying() && getOwnerId() == null && super.m_8036_();
        }
    }

    /** Keeps the current target while it is pursuable and seen, otherwise picks the nearest grudge */
    private void pursue() {
        watchOwner();
        long time = m_9236_().m_46467_();
        // Expired grudges go first so they cannot be picked below.
        grudges.values().removeIf(until -> until < time);
        LivingEntity target = m_5448_();
        // A target beyond 96 blocks, allied, dead or not in play is dropped.
        if (target != null && !pursuable(target, 96.0)) {
            m_6710_(null);
            target = null;
        }
        if (target != null) {
            if (m_142582_(target)) {
                unseen = 0;
                lastSeen = target.m_20182_();
            } else if (++unseen > 600) { // out of sight for 30s: give up and search
                m_6710_(null);
                target = null;
                searchTicks = 240;
                say(LOST);
            }
        }
        // Scans only every 10 ticks and not while fleeing.
        if (target == null && f_19797_ % 10 == 0 && !grudges.isEmpty() && fleeTicks == 0) {
            LivingEntity next = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(40.0),
                    other -> grudges.containsKey(other.m_20148_()))) {
                double d = e.m_20280_(this);
                // Within 12 blocks (144 squared) any grudge counts; further out it must be in
                // sight.
                if (d < best && pursuable(e, 40.0) && (d < 144.0 || m_142582_(e))) {
                    best = d;
                    next = e;
                }
            }
            if (next != null) {
                if (next != m_21188_() && getOwnerId() == null) {
                    say(RECALL);
                }
                engage(next);
            }
        }
    }

    private void engage(LivingEntity who) {
        m_6710_(who);
        unseen = 0;
        lastSeen = who.m_20182_();
        searchTicks = 0;
    }

    private boolean pursuable(LivingEntity e, double range) {
        return e != this && e.m_6084_() && !e.m_213877_() && e.m_9236_() == m_9236_()
                && e.m_20280_(this) < range * range && !m_7307_(e) && !ignored(e)
                && (!(e instanceof Player p) || !p.m_5833_() && !p.m_7500_());
    }

    private void bearGrudge(LivingEntity who) {
        if (who != this && !m_7307_(who) && !(who instanceof ArmorStand)) {
            // unowned: an hour of game time, owned: three minutes
            long until = m_9236_().m_46467_() + (getOwnerId() == null ? 72000L : 3600L);
            // A second wrong keeps the later expiry and never shortens the grudge.
            grudges.merge(who.m_20148_(), until, Math::max);
        }
    }

    /** Answers whoever hurt the owner and whoever the owner struck, unless that was a bystander */
    private void watchOwner() {
        Player owner = getOwner();
        if (owner != null && owner.m_9236_() == m_9236_()) {
            LivingEntity attacker = owner.m_21188_();
            // The timestamp check makes one hurt produce one response even though this runs every
            // tick.
            if (attacker != null && owner.m_21213_() != ownerHurtAt) {
                ownerHurtAt = owner.m_21213_();
                bearGrudge(attacker);
                answer(attacker);
            }
            LivingEntity struck = owner.m_21214_();
            if (struck != null && owner.m_21215_() != ownerHitAt) {
                ownerHitAt = owner.m_21215_();
                boolean bystander = (struck instanceof Animal || struck instanceof AbstractVillager)
                        && !(struck instanceof Enemy) && (!(struck instanceof Mob m) || m.m_5448_() != owner);
                if (!bystander) {
                    bearGrudge(struck);
                    answer(struck);
                }
            }
        }
    }

    private void answer(LivingEntity who) {
        LivingEntity target = m_5448_();
        if (pursuable(who, 96.0) && !isOffline() && getState() != State.EMERGE && fleeTicks <= 0) {
            // switch only when there is no live target, or the current one is far and this one is closer
            if (target == null || !target.m_6084_()
                    || target.m_20280_(this) > 144.0 && who.m_20280_(this) < target.m_20280_(this)) {
                engage(who);
            }
        }
    }

    /** Flies to the last seen position and looks around; false once the search is over */
    private boolean searching() {
        if (searchTicks <= 0) {
            return false;
        }
        searchTicks--;
        // Owned or staying Synthezoids end the search at once.
        if (lastSeen != null && getOwnerId() == null && !isStaying()) {
            walk(false);
            Vec3 spot = lastSeen.m_82520_(0.0, 2.5, 0.0);
            // Within 2 blocks (4 squared) it stops and turns 5 degrees a tick, a full turn in 72
            // ticks.
            if (m_20182_().m_82557_(spot) > 4.0) {
                m_21566_().m_6849_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 1.3);
            } else {
                m_146922_(m_146908_() + 5.0F);
                f_20885_ = m_146908_();
            }
            return true;
        }
        searchTicks = 0;
        return false;
    }

    private List<LivingEntity> victims(Vec3 at, double radius) {
        // The box is a cube; the distance test trims it to a sphere.
        return m_9236_().m_6443_(LivingEntity.class, new AABB(at, at).m_82400_(radius),
                e -> isVictim(e) && e.m_20238_(at) <= radius * radius);
    }

    private boolean isVictim(LivingEntity e) {
        return e != this && e.m_6084_() && !m_7307_(e) && (!(e instanceof Player p) || !p.m_5833_() && !p.m_7500_())
                && (e == m_5448_() || e == m_21188_() || e instanceof Enemy);
    }

    /** Deals a fraction of the victim's max health (players) or of 50 (everything else) */
    private void harm(LivingEntity victim, float fraction) {
        if (victim.m_6084_() && !m_7307_(victim)) {
            // Example: fraction 0.1 deals 2 to a 20-health player and 5 to anything else, times
            // damageScale, then 6.5 with the gem.
            float base = victim instanceof Player ? victim.m_21233_() : 50.0F;
            float amount = fraction * base * (float) EternityConfig.synthezoids.damageScale;
            if (gem()) {
                amount *= 1.3F;
            }
            if (amount > 0.0F) {
                // Clearing the invulnerability window lets rapid multi-hits all land.
                victim.f_19802_ = 0;
                victim.m_6469_(m_269291_().m_269333_(this), amount);
            }
        }
    }

    private void push(LivingEntity victim, Vec3 direction, double strength, double lift) {
        if (victim instanceof Player p && p.m_5833_()) {
            return;
        }
        // Full knockback resistance still leaves 40% of the push.
        double resist = 1.0 - victim.m_21133_(Attributes.f_22278_) * 0.6;
        Vec3 v = victim.m_20184_();
        victim.m_20334_(v.f_82479_ + direction.f_82479_ * strength * resist,
                Math.max(v.f_82480_, 0.0) + (direction.f_82480_ * strength + lift) * resist,
                v.f_82481_ + direction.f_82481_ * strength * resist);
        // Marks the velocity for sending to the client, and clears fall distance so the launch
        // starts from zero.
        victim.f_19864_ = true;
        victim.f_19789_ = 0.0F;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) {
            return false;
        }
        State state = getState();
        // While emerging, damage with no source entity is ignored.
        if (state == State.EMERGE && source.m_7639_() == null) {
            return false;
        }
        boolean bypass = source.m_269533_(DamageTypeTags.f_268738_);
        Entity by = source.m_7639_();
        // The owner's hits are ignored before any grudge is formed.
        if (by != null && by.m_20148_().equals(getOwnerId())) {
            return false;
        }
        // The grudge forms even when the hit is then phased, dodged or blinked away.
        if (!m_9236_().f_46443_ && by instanceof LivingEntity attacker) {
            bearGrudge(attacker);
            answer(attacker);
        }
        State now = getState();
        // Offline and booting skip every defence below.
        if (now != State.OFFLINE && now != State.BOOT) {
            if (!m_9236_().f_46443_ && !bypass) {
                if (isPhasing()) {
                    // Effect and sound fire at most every 4th tick while hits are ignored.
                    if (by != null && f_19797_ % 4 == 0) {
                        Vec3 c = chest();
                        fx((byte) 100, c.f_82479_, c.f_82480_, c.f_82481_, 0.0, 0.0, 0.0, m_19879_(), 6);
                        sound(SoundEvents.f_144245_, 1.2F, 1.6F);
                    }
                    return false;
                }
                boolean ready = state == State.HOVER || state == State.STUDY || state == State.IDLE
                        || state == State.CHARGE;
                EnumInfinityStone stone = stone();
                if (stone != null) {
                    amount = ward(source, by, amount, stone);
                    if (amount <= 0.0F) {
                        return false;
                    }
                }
                // the Mind Stone sees hits coming outside of its own committed attacks
                boolean foresees = stone == EnumInfinityStone.MIND && state != State.DASH && state != State.DROP
                        && state != State.BEAM && state != State.SIGNATURE && state != State.TECHNIQUE
                        && state != State.EVADE;
                if (by != null && fighting && (ready && getVariant().caped || foresees)) {
                    // Chance is 0.25, or 0.4 for WHITE_VISION, plus 0.25 with the Mind Stone: at
                    // most 0.65.
                    float chance = (getVariant() == Variant.WHITE_VISION ? 0.4F : 0.25F)
                            + (stone == EnumInfinityStone.MIND ? 0.25F : 0.0F);
                    // phaseCooldown of 40 ticks allows at most one dodge every 2 s.
                    if (phaseCooldown == 0 && f_19796_.m_188501_() < chance) {
                        phaseCooldown = 40;
                        startEvade(by);
                        return false;
                    }
                }
                if (stone == EnumInfinityStone.SPACE && blinkCooldown == 0 && by instanceof LivingEntity living
                        && f_19796_.m_188501_() < 0.3F) {
                    blink(living, true);
                    return false;
                }
            }
            if (state == State.SLAM || state == State.STAGGER) {
                // Applied after the defences and before the rewind check, so it counts toward the
                // 30% line.
                amount *= 1.5F;
            }
            // the Time Stone rewinds instead of dropping below 30% health
            if (!m_9236_().f_46443_ && !bypass && stone() == EnumInfinityStone.TIME && rewindCooldown == 0 && m_6084_()
                    && m_21223_() - amount < m_21233_() * 0.3F) {
                rewind();
                return false;
            }
            boolean hit = super.m_6469_(source, amount);
            if (hit && !m_9236_().f_46443_) {
                poise += amount;
                // Example: with max health 200, total damage above 44 since the last stagger
                // staggers it.
                if (poise > m_21233_() * 0.22F && state != State.SLAM && state != State.STAGGER && state != State.EMERGE
                        && fighting) {
                    stagger();
                } else if (amount > m_21233_() * 0.08F && f_19796_.m_188503_(4) == 0) {
                    say(HURT);
                }
            }
            return hit;
        }
        // offline or booting: takes double damage
        return super.m_6469_(source, amount * 2.0F);
    }

    @Override
    public void m_147240_(double strength, double x, double z) {
        // Knockback is ignored while fighting.
        if (!fighting) {
            super.m_147240_(strength, x, z);
        }
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Never takes fall damage.
        return false;
    }

    /**
     * Empty, so falling never accumulates any effect.
     */
    @Override
    protected void m_7840_(double y, boolean onGround, BlockState state, BlockPos pos) {}

    @Override
    public boolean m_5830_() {
        // No suffocation while phasing through blocks.
        return !isPhasing() && super.m_5830_();
    }

    @Override
    public boolean m_6094_() {
        // Cannot be shoved while phasing or fighting.
        return !isPhasing() && !fighting && super.m_6094_();
    }

    @Override
    public boolean m_6785_(double distance) {
        // Never despawns for being far from players.
        return false;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12008_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12059_;
    }

    @Override
    protected float m_6121_() {
        return 0.7F;
    }

    @Override
    public float m_6100_() {
        return getVariant() == Variant.ULTRON ? 0.7F : 1.3F;
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        super.m_7472_(source, looting, recentlyHit);
        if (!brain.m_41619_()) {
            // Drops a copy and then clears the field so the brain cannot drop twice.
            m_19983_(brain.m_41777_());
            brain = ItemStack.f_41583_;
        }
        for (ItemStack stack : remains(getVariant())) {
            m_19983_(stack);
        }
    }
}
