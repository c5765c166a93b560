package com.veldeno.eternity.entity;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.item.EternityItems;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.story.StoryDirector;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;

/**
 * An Einherjar, a warrior guarding Odin's vault.
 *
 * An Einherjar is either in a pose, or performing one of a handful of telegraphed moves.
 * Each move is decided, then performed in full, then handed back to the advance:
 * the player can read the drill and answer it.
 */
public class EntityEinherjar extends Mob
{

    /**
     * The ordinal of each value is what STATE carries as a byte, so reordering or inserting values
     * changes what every state already synced and stored means; getState reads any byte outside
     * this range as ADVANCE.
     */
    public enum State
    {
        POST, CHALLENGE, ADVANCE, THRUST, JAB, SWEEP, BASH, GUARD, STAGGER
    }

    /**
     * Each Move is started by start() as the State of the same name; a new Move needs a matching
     * State and a case there, or start() leaves the state as it was.
     */
    public enum Move
    {
        THRUST, JAB, SWEEP, BASH, GUARD
    }

    private static final EntityDataAccessor<Byte> STATE =
            SynchedEntityData.m_135353_(EntityEinherjar.class, EntityDataSerializers.f_135027_);

    /** the drill: every beat of every move, in ticks */
    public static final int CHALLENGE_SLAM = 14, CHALLENGE_TICKS = 34;
    /**
     * Worked through one thrust: the warrior turns toward the target until tick 10, steps and
     * hisses at tick 10, strikes at 13 and rejoins the advance at 26. Handlers compare ticks with
     * ==, so a beat that stateTicks jumps past never fires.
     */
    public static final int THRUST_HIT      = 13, THRUST_TICKS    = 26;
    /**
     * Two jabs: sounds at ticks 4 and 11, stabs at 6 and 13, back to the advance at 22.
     */
    public static final int JAB_FIRST       = 6,  JAB_SECOND      = 13, JAB_TICKS       = 22;
    public static final int SWEEP_HIT       = 13, SWEEP_TICKS     = 28;
    public static final int BASH_HIT        = 8,  BASH_TICKS      = 20;
    public static final int GUARD_TICKS     = 40;
    public static final int STAGGER_TICKS   = 18;
    /** ticks a fallen warrior lies before it is gone */
    public static final int FALL_TICKS      = 40;
    public static final int CAPE            = 4;

    private static final String[] HALT =
            {"Halt! None may enter the vault of Odin!",
             "Stand where you are, thief!",
             "You have no leave to be here. Turn back, or fall."};
    private static final String[] FALLING =
            {"For... Asgard...",
             "Odin... forgive me...",
             "Valhalla..."};

    @Nullable private UUID targetId;
    private int stateTicks;
    /** a gap the drill leaves after every move */
    private int cooldown = 20;
    /** 1 or -1: whether this warrior circles left or right, so ranks split around the player */
    private int flank = 1;
    /** when set, blows still knock and show, but never wound */
    private boolean calm;
    /** an ordered move, started at the next chance while advancing */
    @Nullable private Move pendingMove;
    /** set when a blocked blow turns the guard into a thrust: that thrust recovers sooner */
    private boolean riposte;
    private double postX, postY, postZ;
    private float postYaw;
    private boolean hasPost;
    /** looting level of a player kill, held for the drops that come when the body goes; -1 for none */
    private int spoils = -1;

    /// client-side render state ///
    public int clientStateTicks;
    /** cape hem chain: pitch per link (0 is the upper cape, 3 the hem) and its spring velocity */
    public final float[] cape = new float[4], prevCape = new float[4], capeSpin = new float[4];
    /** cape yaw swing behind the side stride, and last tick's, for interpolation */
    public float capeSway, prevCapeSway;
    /** keyframe motion blending: the pose a state change starts from, and the last pose shown */
    public final float[] poseFrom = new float[40], poseLast = new float[40];
    /** horizontal velocity, smoothed so limbs swing on acceleration, not per-tick noise */
    private double velX, velZ;

    /**
     * Uses the registered einherjar type, so EternityEntities.EINHERJAR must be registered before
     * this constructor runs.
     */
    public EntityEinherjar(Level level)
    {
        this(EternityEntities.EINHERJAR.get(), level);
    }

    public EntityEinherjar(EntityType<? extends EntityEinherjar> type, Level level)
    {
        super(type, level);
        this.m_274367_(1.05F);
        this.f_21364_ = 12;
    }

    @Override
    protected void m_8097_()
    {
        super.m_8097_();
        this.f_19804_.m_135372_(STATE, (byte)State.POST.ordinal());
    }

    public static AttributeSupplier.Builder createAttributes()
    {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, EternityConfig.vault.einherjarHealth)
                .m_22268_(Attributes.f_22278_, 0.6D)
                .m_22268_(Attributes.f_22284_, 10D);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key)
    {
        super.m_7350_(key);
        // Runs only on the client when STATE changes: the keyframe clock restarts and the last
        // shown pose becomes the blend start, so the copy must come before any new pose is written
        // into poseLast.
        if (STATE.equals(key) && this.m_9236_().f_46443_)
        {
            this.clientStateTicks = 0;
            System.arraycopy(this.poseLast, 0, this.poseFrom, 0, this.poseLast.length);
        }
    }

    // State

    public State getState()
    {
        int raw = this.f_19804_.m_135370_(STATE);
        return raw >= 0 && raw < State.values().length
                ? State.values()[raw] : State.ADVANCE;
    }

    /**
     * Always zeroes stateTicks, even when the state does not change; callers that want to enter a
     * move part-way must set stateTicks after this call, never before.
     */
    private void setState(State state)
    {
        this.f_19804_.m_135381_(STATE, (byte)state.ordinal());
        this.stateTicks = 0;
    }

    /** stands the warrior at its post, watching the approach; {@code flank} is the side it circles on */
    public void post(double x, double y, double z, float yaw, int flank)
    {
        this.postX = x;
        this.postY = y;
        this.postZ = z;
        this.postYaw = yaw;
        this.hasPost = true;
        this.flank = flank;
        this.m_7678_(x, y, z, yaw, 0F);
        this.f_20883_ = yaw;
        this.f_20885_ = yaw;
        this.setState(State.POST);
    }

    /** @param calm whether the warrior's blows only knock, without wounding */
    public void setCalm(boolean calm)
    {
        this.calm = calm;
    }

    public boolean isCalm()
    {
        return this.calm;
    }

    /** queues a move and clears the cooldown, so it starts on the next beat of the advance */
    public void order(Move move)
    {
        this.pendingMove = move;
        this.cooldown = 0;
    }

    /** whether the warrior is in a state where a blow from the front is blocked */
    public boolean isGuarding()
    {
        State state = this.getState();
        return state == State.ADVANCE || state == State.GUARD
                || state == State.CHALLENGE || state == State.POST;
    }

    // Tick

    @Override
    public void m_8107_()
    {
        // The drill runs only where clientTick does not, and only while m_21223_() is above zero,
        // so a fallen warrior makes no more moves.
        if (!this.m_9236_().f_46443_ && this.m_21223_() > 0F)
            this.serverTick();
        super.m_8107_();
    }

    @Override
    public void m_8119_()
    {
        super.m_8119_();
        if (this.m_9236_().f_46443_)
            this.clientTick();
    }

    @Override
    public void m_7023_(Vec3 movement)
    {
        float xa = (float)movement.f_82479_;
        float ya = (float)movement.f_82480_;
        float za = (float)movement.f_82481_;

        // Movement is applied first, then the velocity is changed for the next tick: vertical
        // speed is pinned at -0.08 when m_20096_() holds, otherwise drops by 0.08 per tick down to
        // -2, and X and Z keep 60%.
        if (!this.m_9236_().f_46443_)
        {
            // the server moves the body itself: gravity, then horizontal drag
            this.m_6478_(MoverType.SELF, this.m_20184_());
            this.m_20256_(this.m_20184_()
                    .m_193103_(Direction.Axis.Y, this.m_20096_() ? -0.08D : Math.max(-2D, this.m_20184_().f_82480_ - 0.08D)));
            // With 60% kept per tick, a single push of 0.55 covers about 0.55 / (1 - 0.6) = 1.375
            // blocks before it dies out; walkToward overrides X and Z every tick, so walking holds
            // a steady speed.
            this.m_20256_(this.m_20184_().m_82542_(0.6, 1, 1));
            this.m_20256_(this.m_20184_().m_82542_(1, 1, 0.6));
        }

        stride(this);
    }

    /** paces the walk animation from the horizontal distance the body moved this tick */
    static void stride(LivingEntity entity)
    {
        double dx = entity.m_20185_() - entity.f_19854_;
        double dz = entity.m_20189_() - entity.f_19856_;
        // Full stride is reached at 0.25 blocks per tick, because 0.25 * 4 = 1; anything faster is
        // clamped to 1.
        float speed = Math.min(1F, (float)Math.sqrt(dx * dx + dz * dz) * 4F);
        entity.f_267362_.m_267566_(speed, 0.4F);
    }

    // Brain

    private void serverTick()
    {
        // stateTicks is increased before dispatch, so the first tick a handler sees after setState
        // is 1, never 0.
        this.stateTicks++;
        // The cooldown drains in every state, but only advancing reads it.
        if (this.cooldown > 0) this.cooldown--;

        Player target = this.target();
        switch (this.getState())
        {
            case POST:      this.standing(target); break;
            case CHALLENGE: this.challenging(target); break;
            case ADVANCE:   this.advancing(target); break;
            case THRUST:    this.thrusting(target); break;
            case JAB:       this.jabbing(target); break;
            case SWEEP:     this.sweeping(target); break;
            case BASH:      this.bashing(target); break;
            case GUARD:     this.guarding(target); break;
            case STAGGER:
                if (this.stateTicks >= STAGGER_TICKS) this.setState(State.ADVANCE);
                break;
        }
    }

    /** the held target while fair and within 48 blocks, else the nearest fair player within 40 */
    @Nullable
    private Player target()
    {
        if (this.targetId != null)
        {
            Player held = this.m_9236_().m_46003_(this.targetId);
            // Holding a target reaches to 48 blocks while picking a new one reaches only to 40, so
            // a player near the 40 edge is not dropped and picked again on alternate ticks. Both
            // compare squared distances.
            if (held != null && isFair(held) && held.m_20280_(this) < 48D * 48D)
                return held;
            this.targetId = null;
        }
        Player chosen = null;
        double bestSq = 40D * 40D;
        for (Player player : this.m_9236_().m_6907_())
        {
            double sq = player.m_20280_(this);
            // isFair is the single gate for picking, holding and sweeping players.
            if (isFair(player) && sq < bestSq)
            {
                chosen = player;
                bestSq = sq;
            }
        }
        if (chosen != null)
            this.targetId = chosen.m_20148_();
        return chosen;
    }

    private static boolean isFair(Player player)
    {
        return !player.m_213877_() && !player.m_5833_() && player.m_21223_() > 0F;
    }

    // Drill

    private void standing(@Nullable Player target)
    {
        if (this.hasPost)
        {
            // planted facing the post's direction, drifting back when shoved off it
            this.m_146922_(this.m_146908_() + Mth.m_14177_(this.postYaw - this.m_146908_()) * 0.2F);
            this.f_20885_ = this.m_146908_();

            if (this.m_20275_(this.postX, this.postY, this.postZ) > 0.5D)
                this.walkToward(new Vec3(this.postX, this.postY, this.postZ), 0.16D);
        }

        // Any wound wakes the sentry even without sight or range; otherwise the target must be
        // nearer than 13 and in view.
        if (target != null && (target.m_20270_(this) < 13F && this.m_142582_(target)
                || this.m_21223_() < this.m_21233_()))
        {
            this.setState(State.CHALLENGE);
            // Only a warrior on the positive flank shouts, so a pair posted with flanks 1 and -1
            // gives one challenge between them.
            if (this.flank > 0) this.sayShout(HALT[this.f_19796_.m_188503_(HALT.length)]);
        }
    }

    private void challenging(@Nullable Player target)
    {
        if (target != null)
            this.face(target, 0.3F);

        if (this.stateTicks == CHALLENGE_SLAM)
        {
            this.sound(SoundEvents.f_11668_, 0.5F, 0.6F);
            this.sound(SoundEvents.f_12057_, 1F, 0.7F);
        }
        if (this.stateTicks >= CHALLENGE_TICKS)
        {
            this.setState(State.ADVANCE);
            // The first move waits 6 to 15 ticks after the challenge.
            this.cooldown = 6 + this.f_19796_.m_188503_(10);
        }
    }

    private void advancing(@Nullable Player target)
    {
        if (target == null)
        {
            if (this.hasPost)
            {
                // no one left to fight: back to the post
                this.walkToward(new Vec3(this.postX, this.postY, this.postZ), 0.2D);
                if (this.m_20275_(this.postX, this.postY, this.postZ) < 1D)
                    this.setState(State.POST);
            }
            return;
        }

        this.face(target, 0.35F);
        double distance = this.horizontal(target);
        Vec3 away = flat(this.m_20182_().m_82546_(target.m_20182_()));

        // each warrior circles to its flank, so the ranks split around the player
        double along = Math.toRadians(32D * this.flank);
        // The away vector is rotated by 32 degrees toward this warrior's flank; the goal is the
        // point 2.7 blocks from the target along it. The warrior walks at 0.27 beyond 7 blocks, at
        // 0.19 closer in, and stands still within 0.4 of the goal.
        Vec3 lane = new Vec3(away.f_82479_ * Math.cos(along) - away.f_82481_ * Math.sin(along), 0D,
                away.f_82479_ * Math.sin(along) + away.f_82481_ * Math.cos(along));
        Vec3 spot = target.m_20182_().m_82549_(lane.m_82490_(2.7D));
        if (spot.m_82554_(this.m_20182_()) > 0.4D)
            this.walkToward(spot, distance > 7D ? 0.27D : 0.19D);

        if (this.cooldown > 0) return;

        // An ordered move skips the reach and height checks below. An order given mid-move is
        // overridden by the cooldown recover() sets, so it starts only after that gap.
        if (this.pendingMove != null)
        {
            this.start(this.pendingMove);
            this.pendingMove = null;
            return;
        }
        // a move is only chosen within reach and at about the same height
        if (distance > 3.6D || Math.abs(target.m_20186_() - this.m_20186_()) > 2.5D)
            return;

        // Shares at under 2.2 blocks: bash 22, thrust 28, jab 22, sweep 16, guard 12 (out of 100).
        // From 2.2 to 3.2 there is no bash: thrust 50, jab 22, sweep 16, guard 12. Beyond 3.2 the
        // sweep share goes to guard, which then takes 28.
        int roll = this.f_19796_.m_188503_(100);
        if (distance < 2.2D && roll < 22)
            this.start(Move.BASH);
        else if (roll < 50)
            this.start(Move.THRUST);
        else if (roll < 72)
            this.start(Move.JAB);
        else if (roll < 88 && distance < 3.2D)
            this.start(Move.SWEEP);
        else
            this.start(Move.GUARD);
    }

    private void start(Move move)
    {
        // riposte is cleared on every ordinary start, so only a thrust begun by a blocked blow
        // recovers quickly.
        this.riposte = false;
        switch (move)
        {
            case THRUST: this.setState(State.THRUST); break;
            case JAB:    this.setState(State.JAB);    break;
            case SWEEP:  this.setState(State.SWEEP);  break;
            case BASH:   this.setState(State.BASH);   break;
            case GUARD:  this.setState(State.GUARD);  break;
        }
    }

    private void recover(int gap)
    {
        this.setState(State.ADVANCE);
        // The gap before the next move is the given base plus 0 to 11 ticks, e.g. 16 to 27 ticks
        // after a plain thrust.
        this.cooldown = gap + this.f_19796_.m_188503_(12);
    }

    private void thrusting(@Nullable Player target)
    {
        int t = this.stateTicks;
        // Turning stops two ticks before the hit, so a player who sidesteps late can slip out of
        // the thrust's line.
        if (target != null && t < THRUST_HIT - 2) this.face(target, 0.4F);

        if (t == THRUST_HIT - 3)        { this.step(0.55D); this.sound(SoundEvents.f_12317_, 1F, 1.3F); }
        if (t == THRUST_HIT)            this.stab(target, 3.9D, 1F, 0.7D);
        // After a riposte the gap is 6 + 0..11 ticks instead of 16 + 0..11.
        if (t >= THRUST_TICKS)          this.recover(this.riposte ? 6 : 16);
    }

    private void jabbing(@Nullable Player target)
    {
        int t = this.stateTicks;
        if (target != null) this.face(target, 0.5F);

        if (t == JAB_FIRST - 2 || t == JAB_SECOND - 2) this.sound(SoundEvents.f_12317_, 0.7F, 1.6F);
        if (t == JAB_FIRST)        { this.step(0.2D); this.stab(target, 3.4D, 0.55F, 0.3D); }
        if (t == JAB_SECOND)       { this.step(0.2D); this.stab(target, 3.4D, 0.55F, 0.3D); }
        if (t >= JAB_TICKS)        this.recover(12);
    }

    private void sweeping(@Nullable Player target)
    {
        int t = this.stateTicks;
        if (target != null && t < SWEEP_HIT - 3) this.face(target, 0.4F);

        if (t == SWEEP_HIT - 3)
            this.sound(SoundEvents.f_12317_, 1.2F, 0.8F);
        if (t == SWEEP_HIT)
        {
            // the shaft swings across: every fair player close in front is struck and driven to the flank
            Vec3 gaze = this.facing();
            // side is the facing turned a quarter turn and signed by flank, so each warrior sweeps
            // players toward its own flank, with a 0.4 share of forward push added.
            Vec3 side = new Vec3(gaze.f_82481_, 0D, -gaze.f_82479_).m_82490_(this.flank);
            for (LivingEntity struck : this.m_9236_().m_45976_(Player.class,
                    this.m_20191_().m_82377_(3.5D, 1.5D, 3.5D)))
            {
                Entity body = EntityDestroyerArmor.mass(struck);
                Vec3 offset = body.m_20182_().m_82546_(this.m_20182_());
                // Reach is 3.5 out to the centre of mass()'s result, plus half its width, less
                // 0.3. A dot above -0.1 admits anyone up to about 96 degrees off the facing,
                // slightly behind the shoulder line.
                if (struck instanceof Player && isFair((Player)struck) && offset.m_82553_() < 3.5D + body.m_20205_() * 0.5D - 0.3D
                        && flat(offset).m_82526_(gaze) > -0.1D)
                    land(struck, 0.75F, side.m_82549_(gaze.m_82490_(0.4D)), 1.1D, 0.35D);
            }
        }
        if (t >= SWEEP_TICKS) this.recover(16);
    }

    private void bashing(@Nullable Player target)
    {
        int t = this.stateTicks;
        if (target != null && t < BASH_HIT) this.face(target, 0.5F);

        if (t == BASH_HIT - 2) this.step(0.6D);
        if (t == BASH_HIT && target != null)
        {
            Entity drive = EntityDestroyerArmor.mass(target);
            // The bash lands within 2.3 plus half width less 0.3, and only on a dot above 0.3,
            // within about 73 degrees of the facing.
            if (this.horizontal(drive) < 2.3D + drive.m_20205_() * 0.5D - 0.3D
                    && flat(drive.m_20182_().m_82546_(this.m_20182_())).m_82526_(this.facing()) > 0.3D)
            {
                this.land(target, 0.45F, this.facing(), 1.4D, 0.4D);
                this.sound(SoundEvents.f_12346_, 1.5F, 0.6F);
            }
        }
        if (t >= BASH_TICKS) this.recover(14);
    }

    private void guarding(@Nullable Player target)
    {
        if (target != null) this.face(target, 0.4F);
        if (this.stateTicks >= GUARD_TICKS)
            this.recover(4);
    }

    /** a spear thrust: it lands only on a target in front, within reach and at about the same height */
    private void stab(@Nullable Player target, double reach, float weight, double shove)
    {
        if (target == null) return;
        Vec3 gaze = this.facing();
        Entity drive = EntityDestroyerArmor.mass(target);
        Vec3 offset = drive.m_20182_().m_82546_(this.m_20182_());
        // A dot above 0.55 keeps the thrust within about 57 degrees of the facing, and the height
        // gap must be under 2.2.
        if (flat(offset).m_82526_(gaze) > 0.55D && this.horizontal(drive) < reach + drive.m_20205_() * 0.5D
                && Math.abs(drive.m_20186_() - this.m_20186_()) < 2.2D)
            this.land(target, weight, gaze, shove, 0.2D);
    }

    private void land(LivingEntity struck, float weight, Vec3 gaze, double shove, double lift)
    {
        Vec3 point = new Vec3(struck.m_20185_(), struck.m_20186_() + struck.m_20206_() * 0.6D, struck.m_20189_());
        // The strike effect and sound play before the calm check, so calm blows still look and
        // sound the same.
        EternityNetwork.sendToDimension(new MsgTribunalFx((byte)64, point.f_82479_, point.f_82480_, point.f_82481_,
                gaze.f_82479_, gaze.f_82480_, gaze.f_82481_, struck.m_19879_(), 0), this.m_9236_().m_46472_());
        this.sound(SoundEvents.f_12316_, 1.2F, 0.9F);
        if (!this.calm) // calm blows knock, but never wound
        {
            // the damage goes to the body that takes the blow, scaled by that body's health when it is not the victim
            LivingEntity body = EntityDestroyerArmor.body(struck);
            // When the body is not the one struck, damage is scaled by its health over 20, e.g. 10
            // gives half damage.
            float wear = body == struck ? 1F : EntityDestroyerArmor.health(body) / 20F;
            body.f_19802_ = 0;
            body.m_6469_(EternityDamage.einherjar(this),
                    (float)EternityConfig.vault.einherjarDamage * weight * wear);
        }
        // a carried victim is shoved through its carrier rather than thrown
        if (EntityDestroyerArmor.carrier(struck) != null)
        {
            EntityDestroyerArmor.shove(struck, gaze.f_82479_ * shove, lift, gaze.f_82481_ * shove);
            return;
        }
        struck.m_20256_(struck.m_20184_().m_82520_(gaze.f_82479_ * shove, 0, 0));
        // Vertical speed is raised to at least zero before the lift is added, so a falling target
        // is stopped and lifted by the full amount.
        struck.m_20256_(struck.m_20184_().m_193103_(Direction.Axis.Y, Math.max(struck.m_20184_().f_82480_, 0D) + lift));
        struck.m_20256_(struck.m_20184_().m_82520_(0, 0, gaze.f_82481_ * shove));
        // The velocity was changed on the server side, so it is flagged for sending on.
        struck.f_19864_ = true;
    }

    // Wounds

    /**
     * While guarding, a blow from the front is blocked, unless it comes straight from an
     * axe in hand, which breaks the guard into a stagger. A blocked blow during a guard is
     * answered with a quick thrust. Hard hits that land may stagger, and any hit wakes a
     * warrior at its post.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount)
    {
        // Only the server takes wounds, and nothing happens to a warrior already at zero health.
        if (this.m_9236_().f_46443_ || this.m_21223_() <= 0F)
            return false;

        Entity attacker = source.m_7639_();
        Entity direct = source.m_7640_();
        // Facing is judged from the direct source when there is one, so a projectile is blocked by
        // where it arrives from, not by where its shooter stands.
        Entity origin = direct != null ? direct : attacker;

        if (origin != null && this.isGuarding()
                && !source.m_269533_(DamageTypeTags.f_268490_) && !source.m_269533_(DamageTypeTags.f_268415_))
        {
            Vec3 inbound = flat(origin.m_20182_().m_82546_(this.m_20182_()));

            // A dot above 0.25 counts as the front, about 75 degrees to either side of the facing.
            if (inbound.m_82526_(this.facing()) > 0.25D)
            {
                // direct == attacker requires the axe to be swung in hand; anything thrown or
                // fired by an axe-holder is blocked as usual.
                if (attacker instanceof LivingEntity
                        && ((LivingEntity)attacker).m_21205_().m_41720_() instanceof AxeItem
                        && direct == attacker)
                {
                    this.sound(SoundEvents.f_12347_, 1F, 0.8F);
                    this.setState(State.STAGGER);
                    // The axe blow itself does no damage; it only opens the guard by staggering.
                    return false;
                }

                Vec3 splinter = this.m_20182_().m_82549_(inbound.m_82490_(0.6D)).m_82520_(0, 1.2D, 0);
                EternityNetwork.sendToDimension(new MsgTribunalFx((byte)63, splinter.f_82479_, splinter.f_82480_, splinter.f_82481_,
                        inbound.f_82479_, 0D, inbound.f_82481_, this.m_19879_(), 0), this.m_9236_().m_46472_());
                this.sound(SoundEvents.f_12346_, 1F, 0.8F + this.f_19796_.m_188501_() * 0.3F);

                if (attacker instanceof Player)
                    this.targetId = attacker.m_20148_();

                // a blow caught on the guard is answered with a quick thrust
                if (this.getState() == State.GUARD)
                {
                    this.riposte = true;
                    this.setState(State.THRUST);
                    // Entered at tick 9 (THRUST_HIT - 4): the next tick is 10, which still fires
                    // the step, and the stab lands at 13, four ticks after the block.
                    this.stateTicks = THRUST_HIT - 4;
                }
                else if (this.getState() == State.POST)
                {
                    this.setState(State.CHALLENGE);
                    // Starting at tick 30 cuts the challenge to its last four ticks and skips the
                    // slam at tick 14.
                    this.stateTicks = CHALLENGE_TICKS - 4;
                }
                // A blocked blow returns false, so it deals no damage and gives no knockback
                // through the superclass.
                return false;
            }
        }

        boolean wounded = super.m_6469_(source, amount);
        if (wounded && attacker instanceof Player)
        {
            this.targetId = attacker.m_20148_();
            State state = this.getState();
            // Only a hit of 6 or more can stagger, with a 1 in 3 chance, and never during a thrust
            // or sweep; the health check keeps a killing blow from setting a state on a fallen
            // body.
            if (amount >= 6F && state != State.THRUST && state != State.SWEEP && this.f_19796_.m_188503_(3) == 0
                    && this.m_21223_() > 0F)
                this.setState(State.STAGGER);
            else if (state == State.POST)
            {
                // a wounded sentry cuts its challenge short
                this.setState(State.CHALLENGE);
                this.stateTicks = CHALLENGE_TICKS - 4;
            }
        }
        return wounded;
    }

    @Override
    public void m_6667_(DamageSource source)
    {
        super.m_6667_(source);
        if (!this.m_9236_().f_46443_)
            this.sayShout(FALLING[this.f_19796_.m_188503_(FALLING.length)]);
    }

    /**
     * The fallen body lies for {@link #FALL_TICKS}, then scatters its spoils and is removed,
     * unless {@link StoryDirector#keepsFallen} holds it on the ground.
     */
    @Override
    protected void m_6153_()
    {
        // The counter is pinned at FALL_TICKS while the story holds the body, so keepsFallen is
        // asked again each tick and the body goes on the first tick it returns false.
        this.f_20919_++;
        if (this.f_20919_ >= FALL_TICKS && !this.m_9236_().f_46443_)
        {
            // scatter what is worn, once
            if (this.spoils >= 0)
            {
                this.leave(this.spoils);
                // Resetting to -1 makes the drop happen once, even though this branch runs every
                // tick while the body is held.
                this.spoils = -1;
            }
            // the story may hold the body down for a while
            if (StoryDirector.INSTANCE.keepsFallen(this))
            {
                this.f_20919_ = FALL_TICKS;
                return;
            }
            this.m_146870_();
        }
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean playerKill)
    {
        // Kills that are not by a player leave spoils at -1, so leave never runs and nothing worn
        // is dropped.
        if (playerKill)
            this.spoils = looting;
    }

    /** each piece falls at its own roll; looting raises the armour's chance */
    private void leave(int looting)
    {
        // The armour chance grows by a quarter per looting level and is capped at 1: with a
        // setting of 0.2 and looting 3 it is 0.2 * 1.75 = 0.35.
        double plate = Math.min(1D, EternityConfig.vault.einherjarArmourDrop * (1D + 0.25D * looting));
        double spears = EternityConfig.vault.einherjarWeaponDrop;

        Item[] armour = {EternityItems.EINHERJAR_HELM.get(), EternityItems.EINHERJAR_CUIRASS.get(),
                EternityItems.EINHERJAR_GREAVES.get(), EternityItems.EINHERJAR_BOOTS.get()};
        // Every piece, and the spear and shield below, has its own roll, so any number from none
        // to all six can drop.
        for (Item piece : armour)
            if (this.f_19796_.m_188500_() < plate)
                this.worn(piece);

        if (this.f_19796_.m_188500_() < spears)
            this.worn(EternityItems.EINHERJAR_SPEAR.get());
        if (this.f_19796_.m_188500_() < spears)
            this.worn(EternityItems.EINHERJAR_SHIELD.get());
    }

    private void worn(Item item)
    {
        ItemStack stack = new ItemStack(item);
        // The random bound is a quarter of m_41776_(), e.g. 62 for 250; Math.max keeps it at 1 or
        // more when that value is under 4.
        if (stack.m_41763_())
            stack.m_41721_(this.f_19796_.m_188503_(Math.max(1, stack.m_41776_() / 4)));

        ItemEntity entity = this.m_5552_(stack, 0.6F);
        if (entity != null)
        {
            entity.m_20256_(entity.m_20184_().m_193103_(Direction.Axis.X, this.f_19796_.m_188583_() * 0.08D)
                    .m_193103_(Direction.Axis.Y, 0.2D).m_193103_(Direction.Axis.Z, this.f_19796_.m_188583_() * 0.08D));
        }
    }

    // Locomotion

    private void walkToward(Vec3 target, double speed)
    {
        Vec3 forward = flat(target.m_82546_(this.m_20182_()));
        double range = Math.sqrt((target.f_82479_ - this.m_20185_()) * (target.f_82479_ - this.m_20185_())
                + (target.f_82481_ - this.m_20189_()) * (target.f_82481_ - this.m_20189_()));
        // Speed is capped at half the remaining horizontal range, e.g. 0.3 blocks away gives 0.15,
        // so the warrior settles onto a spot instead of overshooting it.
        speed = Math.min(speed, range * 0.5D);

        // X and Z are replaced, not added to, so walking discards any leftover shove on those
        // axes.
        this.m_20256_(this.m_20184_().m_193103_(Direction.Axis.X, forward.f_82479_ * speed)
                .m_193103_(Direction.Axis.Z, forward.f_82481_ * speed));

        // gentle shoulder-to-shoulder spacing: ranks hold a line instead of stacking
        for (EntityEinherjar other : this.m_9236_().m_45976_(EntityEinherjar.class,
                this.m_20191_().m_82400_(1.2D)))
        {
            if (other == this) continue;
            // Each neighbour within 1.2 adds 0.08 of push away from it; flat's fallback gives a
            // unit +Z push when two stand on the same spot.
            Vec3 shove = flat(this.m_20182_().m_82546_(other.m_20182_()));
            this.m_20256_(this.m_20184_().m_82520_(shove.f_82479_ * 0.08D, 0, 0));
            this.m_20256_(this.m_20184_().m_82520_(0, 0, shove.f_82481_ * 0.08D));
        }
    }

    /** one deliberate stride forward along the facing */
    private void step(double distance)
    {
        Vec3 gaze = this.facing();
        this.m_20256_(this.m_20184_().m_82520_(gaze.f_82479_ * distance, 0, 0));
        this.m_20256_(this.m_20184_().m_82520_(0, 0, gaze.f_82481_ * distance));
    }

    private void face(Entity target, float rate)
    {
        double dx = target.m_20185_() - this.m_20185_();
        double dz = target.m_20189_() - this.m_20189_();
        double dy = target.m_20186_() + target.m_20192_() - (this.m_20186_() + this.m_20192_());

        // Yaw agrees with facing(): a target straight along +Z gives atan2 = 90, so yaw 0, and
        // facing() returns (0, 0, 1).
        float yaw = (float)Math.toDegrees(Math.atan2(dz, dx)) - 90F;
        float pitch = (float)-Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));

        // rate is the share of the remaining turn closed per tick, e.g. 0.35 closes 35%.
        this.m_146922_(this.m_146908_() + Mth.m_14177_(yaw - this.m_146908_()) * rate);
        this.f_20885_ = this.m_146908_();
        this.f_20883_ = this.m_146908_();
        this.m_146926_(this.m_146909_() + (pitch - this.m_146909_()) * rate);
    }

    /** the horizontal direction the warrior faces */
    private Vec3 facing()
    {
        float yaw = (float)Math.toRadians(this.m_146908_());
        return new Vec3(-Mth.m_14031_(yaw), 0D, Mth.m_14089_(yaw));
    }

    private double horizontal(Entity entity)
    {
        double dx = entity.m_20185_() - this.m_20185_();
        double dz = entity.m_20189_() - this.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static Vec3 flat(Vec3 vec)
    {
        Vec3 flattened = new Vec3(vec.f_82479_, 0D, vec.f_82481_);
        // A near-zero vector falls back to +Z so that normalising never divides by zero.
        return flattened.m_82556_() < 1.0E-6D ? new Vec3(0D, 0D, 1D) : flattened.m_82541_();
    }

    private void sound(SoundEvent sound, float volume, float pitch)
    {
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_() + 1D, this.m_20189_(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    private void sayShout(String line)
    {
        StoryDirector.shout(this, (byte)17, this.m_19879_(), line, 48D);
    }

    // Animation

    private void clientTick()
    {
        this.clientStateTicks++;

        // gait speed from the horizontal velocity, smoothed so the cape notices acceleration
        this.velX += ((this.m_20185_() - this.f_19854_) - this.velX) * 0.5D;
        this.velZ += ((this.m_20189_() - this.f_19856_) - this.velZ) * 0.5D;
        float yaw = (float)Math.toRadians(this.f_20883_);
        double forward = -this.velX * Mth.m_14031_(yaw) + this.velZ * Mth.m_14089_(yaw);
        double side = this.velX * Mth.m_14089_(yaw) + this.velZ * Mth.m_14031_(yaw);
        double speed = Math.sqrt(this.velX * this.velX + this.velZ * this.velZ);

        // cape hem chain: the head tilts forward with the walk, the rear links trail and whip;
        // a standing warrior still breathes in it, a slow idle stir
        float flow = (float)Mth.m_14008_(0.06D + Math.max(0D, forward) * 2.6D, 0.04D, 0.9D);
        float activity = (float)Math.min(1D, speed * 3.0D);
        float spin = this.f_19797_;
        // the mantle swings out against the side motion and eases back
        this.prevCapeSway = this.capeSway;
        this.capeSway += ((float)Mth.m_14008_(-side * 2.0D, -0.3D, 0.3D) + 0.02F * Mth.m_14031_(spin * 0.04F) - this.capeSway) * 0.15F;
        System.arraycopy(this.cape, 0, this.prevCape, 0, 4);
        for (int i = 0; i < 4; i++)
        {
            float breeze = Mth.m_14031_(spin * (0.25F + 0.30F * activity) - i * 1.1F) * (0.015F + 0.08F * activity) * (0.5F + i * 0.4F);
            // Link 0 chases flow directly; each later link chases 75% of the previous link's
            // last-tick pitch plus 25% of flow, so motion runs down the chain one tick per link.
            float goal = (i == 0 ? flow : this.prevCape[i - 1] * 0.75F + flow * 0.25F) + breeze;
            this.capeSpin[i] += (goal - this.cape[i]) * 0.25F;
            // A 0.25 pull toward the goal with 60% of spring speed kept per tick settles the hem
            // without endless oscillation.
            this.capeSpin[i] *= 0.6F;
            this.cape[i] += this.capeSpin[i];

            if (i == 0)
                this.cape[i] = Math.max(0.02F, this.cape[i]);
            else
                this.cape[i] = this.cape[i - 1] + Mth.m_14036_(this.cape[i] - this.cape[i - 1], -0.3F, 0.6F);
        }
    }

    // a heavy warrior takes only half the knockback
    @Override
    public void m_147240_(double strength, double x, double z)
    {
        super.m_147240_(strength * 0.5D, x, z);
    }

    // Permanence

    @Override
    public boolean m_6785_(double distance)
    {
        return false;
    }

    @Override
    public boolean m_142391_()
    {
        return false;
    }

    @Nullable
    @Override
    public Entity changeDimension(ServerLevel destination, ITeleporter teleporter)
    {
        return null;
    }

    // Sound

    @Override
    public SoundSource m_5720_()
    {
        return SoundSource.HOSTILE;
    }

    @Nullable
    @Override
    protected SoundEvent m_7975_(DamageSource source)
    {
        return SoundEvents.f_12323_;
    }

    @Nullable
    @Override
    protected SoundEvent m_5592_()
    {
        return SoundEvents.f_12322_;
    }

    @Override
    public float m_6100_()
    {
        return 0.75F + this.f_19796_.m_188501_() * 0.1F;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState block)
    {
        this.m_5496_(SoundEvents.f_11672_, 0.35F, 0.7F + this.f_19796_.m_188501_() * 0.2F);
        super.m_7355_(pos, block);
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions size)
    {
        return 1.75F;
    }
}
