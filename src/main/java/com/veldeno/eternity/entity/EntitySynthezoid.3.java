package com.veldeno.eternity.entity;
import com.veldeno.eternity.item.ItemMindChip;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.soul.MindUploads;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

public class EntitySynthezoid extends PathfinderMob {

    public enum State {
        IDLE, EMERGE, HOVER, STUDY, WINDUP, DASH, BACKHAND, COMBO, RISE, DROP, SLAM, CHARGE, BEAM, VOLLEY, EVADE,
        STAGGER, RUSH, OFFLINE, BOOT, SIGNATURE, HURL, TECHNIQUE, DORMANT;

        static State byId(int id) {
            // Ids follow declaration order, so reordering or inserting constants changes which
            // state an id maps to.
            State[] all = values();
            return all[Mth.m_14045_(id, 0, all.length - 1)];
        }
    }

    private enum Move {
        STUDY, PHASE, COMBO, DROP, BEAM, VOLLEY, SIGNATURE, HURL, TECHNIQUE
    }

    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.m_135353_(EntitySynthezoid.class,
            EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> STAYING = SynchedEntityData.m_135353_(EntitySynthezoid.class,
            EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> COUNTDOWN = SynchedEntityData.m_135353_(EntitySynthezoid.class,
            EntityDataSerializers.f_135028_);

    private ItemStack brain = ItemStack.f_41583_;

    private int stateTicks;
    private boolean fighting;
    private int cooldown;
    private Move lastMove = Move.STUDY;
    @Nullable
    private Move pendingMove;
    private double orbit;
    private int passes;
    @Nullable
    private Vec3 launchAt;
    @Nullable
    private Vec3 aim;
    @Nullable
    private Vec3 mark;
    private boolean landed;
    private boolean launched;
    private int blinkCooldown;
    private int signatureCooldown = 80;
    private int techniqueCooldown = 40;
    private boolean holding;
    @Nullable
    private Vec3 liftTo;
    private Vec3 knock = Vec3.f_82478_;
    @Nullable
    private SynthProgram program;
    private final List<SynthProgram.Block> ignoring = new ArrayList<>();
    private final List<SynthProgram.Block> prioritising = new ArrayList<>();
    private int fleeTicks;
    private int poweredFor;
    private boolean bootedRan;

    private void booting() {
        // Boot sequence: effects at tick 1, lift at tick 30, back to IDLE at tick 40.
        if (stateTicks == 1) {
            sound(SoundEvents.f_11736_, 1.3F, 1.6F);
            Vec3 c = chest();
            fx((byte) 96, c.f_82479_, c.f_82480_, c.f_82481_, 1.6D, 0, 0, m_19879_(), 40);
        }
        if (stateTicks == 30) {
            m_20242_(true);
            m_20334_(0.0D, 0.25D, 0.0D);
            sound(SoundEvents.f_11679_, 1.0F, 0.8F);
        }
        if (stateTicks >= 40) {
            setState(State.IDLE);
            // Resetting these lets BOOTED rules fire again after every boot.
            poweredFor = 0;
            bootedRan = false;
            Player owner = getOwner();
            if (owner != null) {
                owner.m_5661_(Component.m_237113_(getVariant().title).m_130940_(ChatFormatting.AQUA)
                        .m_7220_(Component.m_237113_(" is back online.").m_130940_(ChatFormatting.GRAY)), true);
            }
        }
    }

    private ItemStack removeChip() {
        // The unit is untracked before the chip is taken, and insertChip tracks only after the new
        // owner is set.
        MindUploads.untrack(this);
        ItemStack out = brain;
        brain = ItemStack.f_41583_;
        // The cached program is cleared with the chip so rules from one chip never run on another.
        program = null;
        chipChanged();
        f_19804_.m_135381_(OWNER, Optional.empty());
        sound(SoundEvents.f_12012_, 1.0F, 1.4F);
        return out;
    }

    private void insertChip(ItemStack chip) {
        brain = chip;
        program = null;
        chipChanged();
        f_19804_.m_135381_(OWNER, Optional.ofNullable(ItemMindChip.controller(chip)));
        f_19804_.m_135381_(STAYING, false);
        MindUploads.track(this);
        sound(SoundEvents.f_12011_, 1.0F, 1.6F);
        setState(State.BOOT);
    }

    private void runProgram() {
        // These lists are rebuilt on every run. IGNORE and PRIORITISE therefore apply only while
        // their rule keeps firing.
        ignoring.clear();
        prioritising.clear();
        SynthProgram p = program();
        if (p.isEmpty()) {
            return;
        }
        for (SynthProgram.Rule rule : p.rules) {
            if (!fires(rule.when)) {
                continue;
            }
            // An empty ifs list counts as true. Every condition is evaluated, with no
            // short-circuit.
            boolean all = true;
            for (SynthProgram.Block b : rule.ifs) {
                all &= holds(b);
            }
            if (!all) {
                continue;
            }
            for (SynthProgram.Block b : rule.dos) {
                act(b);
                // Stops running rules once an action has shut the unit down or removed it. Later
                // rules must not act on a dead or offline entity.
                if (isOffline() || m_213877_()) {
                    return;
                }
            }
        }
        // BOOTED rules keep firing until poweredFor passes 20. An early return above skips this,
        // so they fire again on the next run.
        if (poweredFor > 20) {
            bootedRan = true;
        }
    }

    private boolean fires(SynthProgram.Block when) {
        Player owner = getOwner();
        // Health is a percentage (0 to 100), so HEALTH_LOW and the HEALTH_* values are read in
        // percent.
        float health = m_21223_() / m_21233_() * 100.0F;
        return switch (when.type) {
            case ALWAYS -> true;
            // The hurt triggers use a 40-tick window after the recorded hurt time.
            case OWNER_HURT -> owner != null && owner.m_21188_() != null && owner.f_19797_ - owner.m_21213_() < 40;
            case SELF_HURT -> m_21188_() != null && f_19797_ - m_21213_() < 40;
            case HEALTH_LOW -> health <= when.value;
            case ENEMY_NEAR -> !candidates(SynthProgram.Target.HOSTILES, null, when.value).isEmpty();
            case OWNER_FAR -> owner != null && owner.m_9236_() == m_9236_() && m_20270_(owner) > when.value;
            case BOOTED -> !bootedRan;
            default -> false;
        };
    }

    private boolean holds(SynthProgram.Block b) {
        Player owner = getOwner();
        float health = m_21223_() / m_21233_() * 100.0F;
        return switch (b.type) {
            case HEALTH_BELOW -> health < b.value;
            case HEALTH_ABOVE -> health > b.value;
            case ENEMIES_AT_LEAST -> candidates(SynthProgram.Target.HOSTILES, null, 16.0D).size() >= b.value;
            case OWNER_HEALTH_BELOW -> owner != null && owner.m_21223_() / owner.m_21233_() * 100.0F < b.value;
            case TARGET_IS -> m_5448_() != null && matches(b.target(), b.text, m_5448_());
            case FIGHTING -> fighting;
            case NIGHT -> m_9236_().m_46462_();
            case DAY -> m_9236_().m_46461_();
            default -> true;
        };
    }

    private void act(SynthProgram.Block b) {
        switch (b.type) {
            case ATTACK: {
                LivingEntity target = m_5448_();
                if (target == null || !target.m_6084_() || !matches(b.target(), b.text, target)) {
                    LivingEntity next = nearest(b.target(), b.text, 24.0D);
                    if (next != null) {
                        m_6710_(next);
                    }
                }
            }
            break;
            case PRIORITISE: {
                prioritising.add(b);
                LivingEntity target = m_5448_();
                if (target != null && !matches(b.target(), b.text, target)) {
                    LivingEntity next = nearest(b.target(), b.text, 24.0D);
                    if (next != null) {
                        m_6710_(next);
                    }
                }
            }
            break;
            case IGNORE: {
                ignoring.add(b);
                if (m_5448_() != null && matches(b.target(), b.text, m_5448_())) {
                    m_6710_(null);
                }
            }
            break;
            case USE_MOVE:
                // Requested moves are only queued mid-fight. Moves this variant cannot do fall
                // back to COMBO.
                if (fighting) {
                    pendingMove = switch (b.move()) {
                        case PHASE -> getVariant().caped ? Move.PHASE : Move.COMBO;
                        case COMBO -> Move.COMBO;
                        case DROP -> Move.DROP;
                        case BEAM -> canBeam() ? Move.BEAM : Move.COMBO;
                        case VOLLEY -> getVariant() == Variant.ULTRON ? Move.VOLLEY : Move.COMBO;
                    };
                }
                break;
            case FLEE:
                fleeTicks = Math.max(fleeTicks, 100);
                break;
            case RETURN: {
                Player owner = getOwner();
                // 36 is compared in squared distance, as in the range*range test in candidates(),
                // so this means more than 6 blocks away.
                if (getState() != State.RUSH && owner != null && owner.m_9236_() == m_9236_()
                        && m_20280_(owner) > 36.0D) {
                    startRush(1.4D, false);
                }
            }
            break;
            case STAY:
                f_19804_.m_135381_(STAYING, true);
                break;
            case FOLLOW:
                f_19804_.m_135381_(STAYING, false);
                break;
            case SHUT_DOWN:
                shutDown();
                break;
            case SELF_DESTRUCT:
                // Only arms when no countdown is running, so a rule that fires every run does not
                // keep resetting the 60 ticks.
                if (countdown() == 0) {
                    f_19804_.m_135381_(COUNTDOWN, 60);
                    sound(SoundEvents.f_11738_, 2.0F, 2.0F);
                    say(new String[][]{{"I'm sorry. There's no other way."}, {"Self-destruct engaged."},
                            {"If I can't have this world, nobody can!"}});
                }
                break;
            default:
                break;
        }
    }

    private boolean matches(SynthProgram.Target kind, String name, LivingEntity e) {
        Player owner = getOwner();
        return switch (kind) {
            case HOSTILES -> e instanceof Enemy;
            case PLAYERS -> e instanceof Player;
            case ANYTHING -> true;
            case NAMED -> e instanceof Player p && p.m_36316_().getName().equalsIgnoreCase(name);
            case BOSSES -> e.m_6095_().m_204039_(Tags.EntityTypes.BOSSES);
            case UNDEAD -> e.m_6336_() == MobType.f_21641_;
            case SYNTHEZOIDS -> e instanceof EntitySynthezoid;
            case OWNER_ATTACKER -> owner != null && e == owner.m_21188_();
            case SELF_ATTACKER -> e == m_21188_();
        };
    }

    private List<LivingEntity> candidates(SynthProgram.Target kind, @Nullable String name, double range) {
        // The box query is square, so the squared-distance test trims it to a sphere of the given
        // radius. Ignored entities are excluded here, so they are never chosen as targets.
        return m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(range), e -> e != this && e.m_6084_()
                && !m_7307_(e) && (!(e instanceof Player p) || (!p.m_5833_() && !p.m_7500_())) && !ignored(e)
                && matches(kind, name == null ? "" : name, e) && e.m_20280_(this) <= range * range);
    }

    @Nullable
    private LivingEntity nearest(SynthProgram.Target kind, String name, double range) {
        // Returns null when nothing qualifies. On equal distance, the first candidate found is
        // kept.
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : candidates(kind, name, range)) {
            double d = e.m_20280_(this);
            if (d < bestD) {
                best = e;
                bestD = d;
            }
        }
        return best;
    }

    private boolean ignored(LivingEntity e) {
        for (SynthProgram.Block b : ignoring) {
            if (matches(b.target(), b.text, e)) {
                return true;
            }
        }
        return false;
    }

    private boolean selfDestructing() {
        int left = countdown() - 1;
        f_19804_.m_135381_(COUNTDOWN, left);
        // The beep interval shrinks as the count falls. At left=54 the divisor is 9, at 36 it is
        // 6, and below 12 it is 2, so beeps play every other tick. Pitch rises from about 1.02 at
        // left=59 to 2.0 at left=0.
        if (left % Math.max(2, left / 6) == 0) {
            sound((SoundEvent) SoundEvents.f_12216_.m_203334_(), 2.0F, 2.0F - left / 60.0F);
        }
        // The final beep at left=0 still plays before the blast. Returning true tells the caller
        // the entity has been removed.
        if (left > 0) {
            return false;
        }
        Vec3 at = chest();
        fx((byte) 102, m_20185_(), m_20186_(), m_20189_(), 8.0D, 0, 0, m_19879_(), 40);
        fx((byte) 104, at.f_82479_, at.f_82480_, at.f_82481_, 6.0D, 0, 0, palette(), 20);
        // The stone and a copy of the chip are dropped before the explosion and removal, so they
        // are not lost with the entity.
        if (!getStone().m_41619_()) {
            m_19983_(takeStone());
        }
        if (!brain.m_41619_()) {
            m_19983_(brain.m_41777_());
            brain = ItemStack.f_41583_;
        }
        m_9236_().m_254849_(this, at.f_82479_, at.f_82480_, at.f_82481_, 5.0F, Level.ExplosionInteraction.NONE);
        m_146870_();
        return true;
    }

    public void knock(Vec3 by) {
        // Knockback accumulates across calls rather than replacing the previous value.
        knock = knock.m_82549_(by);
    }

    public void recall() {
        startRush(2.4D, true);
    }

    private void emerging() {
        // Held in place for the first 30 ticks. At tick 30 the unit is launched upward, and from
        // then on velocity is damped by 0.8 per tick until it turns IDLE at 46.
        m_20256_(stateTicks < 30 ? Vec3.f_82478_ : m_20184_());
        // This cast assumes emerging() only runs server-side.
        ServerLevel level = (ServerLevel) m_9236_();
        if (stateTicks < 40) {
            for (int i = 0; i < 6; i++) {
                double a = f_19796_.m_188500_() * Math.PI * 2.0D;
                double r = 0.3D + f_19796_.m_188500_() * 1.4D;
                level.m_8767_(ParticleTypes.f_123796_, m_20185_() + Math.cos(a) * r, m_20186_() + 0.1D,
                        m_20189_() + Math.sin(a) * r, 0, Math.cos(a) * 0.08D, 0.01D, Math.sin(a) * 0.08D, 1.0D);
            }
        }
        if (stateTicks == 1) {
            m_5496_(SoundEvents.f_11937_, 1.6F, 0.5F);
            m_5496_(SoundEvents.f_11736_, 1.2F, 1.4F);
        }
        if (stateTicks == 30) {
            Vec3 look = facing();
            m_20334_(look.f_82479_ * 0.25D, 0.85D, look.f_82481_ * 0.25D);
            f_19812_ = true;
            m_5496_(SoundEvents.f_11937_, 1.2F, 0.8F);
            m_5496_(SoundEvents.f_11679_, 1.0F, 0.6F);
            fx((byte) 105, m_20185_(), m_20186_() + 0.2D, m_20189_(), 0.0D, 1.0D, 0, m_19879_(), 20);
            level.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + 0.2D, m_20189_(), 40, 0.8D, 0.1D, 0.8D, 0.05D);
        }
        if (stateTicks > 30) {
            m_20256_(m_20184_().m_82542_(0.8D, 0.8D, 0.8D));
        }
        if (stateTicks >= 46) {
            setState(State.IDLE);
            Player owner = getOwner();
            if (owner != null) {
                owner.m_213846_(Component.m_237113_(getVariant().title).m_130940_(ChatFormatting.AQUA)
                        .m_7220_(Component.m_237113_(" opens its eyes, and knows you.").m_130940_(ChatFormatting.GRAY)));
            }
        }
    }

    private void hover(int ticks) {
        setState(State.HOVER);
        float pace = getVariant() == Variant.WHITE_VISION ? 0.7F : getVariant() == Variant.ULTRON ? 0.9F : 1.0F;
        // Never shorter than 6 ticks. For example, hover(12) gives 8 ticks for WHITE_VISION
        // (12*0.7=8.4), 10 for ULTRON and 12 otherwise.
        this.cooldown = Math.max(6, (int) (ticks * pace));
    }

    private void hovering(LivingEntity target) {
        face(target, 0.3F);
        double rate = getVariant() == Variant.WHITE_VISION ? 0.022D : 0.016D;
        // The orbit direction flips whenever the slow sine drops below -0.3, so circling is not
        // always one way.
        orbit += rate * (Math.sin(f_19797_ * 0.011D) > -0.3D ? 1.0D : -1.0D);
        // Radius swings between 5.3 and 7.7 blocks.
        double radius = 6.5D + 1.2D * Math.sin(f_19797_ * 0.035D);
        double x = target.m_20185_() + Math.cos(orbit) * radius;
        double z = target.m_20189_() + Math.sin(orbit) * radius;
        // Stays at least 2 blocks above the target and 1.8 above the floor found at the orbit
        // point.
        double y = Math.max(target.m_20186_() + 2.0D, floor(x, target.m_20186_() + 4.0D, z) + 1.8D);
        double gap = m_20270_(target);
        // Beyond 14 blocks the unit speeds up to catch up. At gap 24 the pace is
        // 0.55+10*0.06=1.15, and it is capped at 1.7.
        double pace = gap > 14.0D ? Math.min(1.7D, 0.55D + (gap - 14.0D) * 0.06D) : 0.55D;
        glide(new Vec3(x, y + Math.sin(f_19797_ * 0.08D) * 0.15D, z), gap > 14.0D ? 0.25D : 0.12D, pace);
        // When far away and blocked, it climbs by 0.6 instead of staying stuck behind the
        // obstacle.
        if (gap > 14.0D && this.f_19862_ && !isPhasing()) {
            moveBy(new Vec3(0.0D, 0.6D, 0.0D));
        }
        if (stone() == EnumInfinityStone.SPACE && blinkCooldown == 0 && f_19796_.m_188503_(70) == 0) {
            blink(target, false);
        }
        if (--this.cooldown <= 0) {
            choose(target);
        }
    }

    private void studying(LivingEntity target) {
        face(target, 0.25F);
        glide(m_20182_().m_82520_(0.0D, Math.sin(stateTicks * 0.1D) * 0.03D, 0.0D), 1.0D, 0.1D);
        if (stateTicks == 18) {
            sound(SoundEvents.f_11737_, 1.0F, 1.8F);
        }
        // Studies for 44 ticks, then returns to a short hover before choosing again.
        if (stateTicks >= 44) {
            hover(12);
        }
    }

    private void choose(LivingEntity target) {
        Move next;
        if (pendingMove != null) {
            next = pendingMove;
            pendingMove = null;
        } else {
            Variant v = getVariant();
            double d = target.m_20270_(this);
            boolean white = v == Variant.WHITE_VISION;
            boolean ultron = v == Variant.ULTRON;
            // Phase weight is scaled and then truncated. For example, WHITE_VISION at distance 6
            // gets (int)(42*1.3)=54, and at distance 4 it gets (int)(42*0.8)=33. Another caped
            // variant gets 33 or 20.
            int phase = v.caped ? (int) ((white ? 42 : 26) * (d > 5.0D ? 1.3D : 0.8D)) : 0;
            int combo = d < 8.0D ? ultron ? 28 : 34 : 12;
            int drop = ultron ? 26 : 16;
            int beam = canBeam() ? ultron ? 22 : white ? 20 : 32 : 0;
            int volley = ultron ? (d > 6.0D ? 38 : 22) : 0;
            int signature = stone() != null && signatureCooldown == 0 ? (ultron ? 44 : 40) : 0;
            int hurl = target.m_20205_() > 2.5F ? 0 : (d < 10.0D ? (ultron ? 26 : 16) : 6);
            int technique = stone() != null && techniqueCooldown == 0 ? 34 : 0;
            // After a STUDY this weight is 0, so STUDY can never be picked twice in a row. The
            // reroll loop below would reject it anyway.
            int study = lastMove == Move.STUDY ? 0 : 6;
            // Weighted pick; only PHASE may repeat the previous move.
            do {
                int roll = f_19796_.m_188503_(phase + combo + drop + beam + volley + signature + hurl + technique + study);
                next = (roll -= phase) < 0 ? Move.PHASE : (roll -= combo) < 0 ? Move.COMBO : (roll -= drop) < 0 ? Move.DROP : (roll -= beam) < 0 ? Move.BEAM : (roll -= volley) < 0 ? Move.VOLLEY : (roll -= signature) < 0 ? Move.SIGNATURE : (roll -= hurl) < 0 ? Move.HURL : (roll -= technique) < 0 ? Move.TECHNIQUE : Move.STUDY;
            } while (next == lastMove && next != Move.PHASE);
        }
        start(next, target);
    }

    private void start(Move move, LivingEntity target) {
        lastMove = move;
        switch (move) {
            case PHASE: {
                passes = (getVariant() == Variant.WHITE_VISION ? 3 : 2) + (stone() == EnumInfinityStone.MIND ? 1 : 0);
                launchAt = null;
                setState(State.WINDUP);
            }
            break;
            case COMBO:
                launched = false;
                if (stone() == EnumInfinityStone.SPACE && blinkCooldown == 0) {
                    blink(target, true);
                }
                setState(State.COMBO);
                break;
            case DROP:
                mark = null;
                setState(State.RISE);
                break;
            case BEAM:
                aim = chest(target);
                setState(State.CHARGE);
                break;
            case VOLLEY:
                setState(State.VOLLEY);
                break;
            case SIGNATURE:
                // Cooldowns are set on start. A signature or technique pick is only possible once
                // its cooldown is back at 0.
                signatureCooldown = 260;
                mark = null;
                liftTo = null;
                setState(State.SIGNATURE);
                say(SIGNATURE_LINES);
                break;
            case HURL:
                holding = false;
                setState(State.HURL);
                break;
            case TECHNIQUE:
                techniqueCooldown = 140;
                landed = false;
                mark = null;
                setState(State.TECHNIQUE);
                break;
            case STUDY:
                setState(State.STUDY);
                say(STUDY_LINES);
            break;
        }
    }

    private void windup(LivingEntity target) {
        int max = getVariant() == Variant.WHITE_VISION ? 3 : 2;
        // start() sets passes to at least max, so the first windup lasts 16 ticks. Windups once
        // passes is below max last 9.
        int ticks = passes < max ? 9 : 16;
        if (stateTicks == 1) {
            // Only the first windup picks a launch point: 9 blocks out from the target, turned by
            // up to ±0.7 radians, and kept above the floor. Later passes wind up where they are.
            if (launchAt == null) {
                Vec3 away = flat(m_20182_().m_82546_(target.m_20182_()));
                double spread = (f_19796_.m_188500_() - 0.5D) * 1.4D;
                // Standard 2D rotation of the away vector by spread, in the XZ plane.
                away = new Vec3(away.f_82479_ * Math.cos(spread) - away.f_82481_ * Math.sin(spread), 0.0D, away.f_82479_ * Math.sin(spread) + away.f_82481_ * Math.cos(spread));
                Vec3 at = target.m_20182_().m_82549_(away.m_82490_(9.0D));
                launchAt = new Vec3(at.f_82479_, Math.max(target.m_20186_() + 0.6D, floor(at.f_82479_, target.m_20186_() + 4.0D, at.f_82481_) + 0.8D), at.f_82481_);
            } else {
                launchAt = m_20182_();
            }
            Vec3 c = chest();
            fx((byte) 96, c.f_82479_, c.f_82480_, c.f_82481_, 1.8D, 1.0D, 0, m_19879_(), ticks);
            sound(SoundEvents.f_12054_, 1.6F, 1.5F);
        }
        // This resolves to tick 4 for both the 9- and 16-tick windups.
        if (stateTicks == Math.min(4, ticks - 2)) {
            setPhasing(true);
            sound(SoundEvents.f_12052_, 1.6F, 1.3F);
        }
        glide(launchAt, 0.3D, 1.1D);
        face(target, 0.5F);
        if (stateTicks >= ticks) {
            launch(target);
        }
    }


    private static final String[][] SIGNATURE_LINES = {
            {"Forgive me. This is what the stone is for.", "I had hoped it wouldn't come to this.", "Let me show you what I carry."},
            {"Stone output: maximum.", "Applying the stone.", "This ends now."},
            {"Let me show you what this thing can really do.", "Now we're talking.", "Kneel."},
    };

}
