package com.veldeno.eternity.entity;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.story.StoryDirector;
import com.veldeno.eternity.world.LoadedEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Rotations;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** A floating boss: server-side fight logic plus the synced pose, focus, facing and
 *  position state the client animates from. The pose timer is advanced on the client
 *  in {@link #clientTick}; the server only states the pose and its start offset. */
public class EntityMagus extends Mob {

    /** Rendered pose. The ordinal is synced in the low byte of {@code POSE}. */
    public enum Pose {
        /**
         * The ordinal is what goes over the wire, so reordering or inserting constants changes the
         * meaning of every synced value. The low byte allows at most 256 constants.
         */
        FLOAT, STAND, REGARD, POINT,
        CRUSH, GUARD, BLOCK, STAGGER,
        FLUNG,
        CATCH, PALM, BACKHAND, KNEE, HAMMER, BLAST,
        GRIP, TAKE,
        VANISH, APPEAR, BLINK_OUT, BLINK_IN,
        DESCEND, SLEEP, STIR, CARRY,
        CRADLE, SLOT, DON, POWER, SNAP,
        STRUGGLE, SPENT;

        /** How long this pose is held when performed with a hold of 0. */
        public int ticks() {
            switch (this) {
                case HAMMER: return 24;
                case BLAST: return 26;
                case TAKE: return 50;
                case STIR: return 60;
                case SLOT: return SLOT_TICKS;
                case DON: return DON_TICKS;
                case SNAP: return SNAP_TICKS;
                case POWER: return POWER_TICKS;
                case STAGGER: return 20;
                case CRUSH: return CRUSH_TICKS;
                case PALM: case BACKHAND: case KNEE: return 18;
                case VANISH: return VANISH_TICKS;
                case APPEAR: return APPEAR_TICKS;
                case BLINK_OUT: return BLINK_OUT_TICKS;
                case BLINK_IN: return BLINK_IN_TICKS;
                default: return 30;
            }
        }

        /** A pose the body steps out of: it is not returned from to the rest pose. */
        public boolean leaves() { return this == VANISH || this == BLINK_OUT; }
    }

    // ---- Synced state --------------------------------------------------------
    private static final EntityDataAccessor<Integer> POSE = SynchedEntityData.m_135353_(EntityMagus.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> FOCUS_X = SynchedEntityData.m_135353_(EntityMagus.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> FOCUS_Y = SynchedEntityData.m_135353_(EntityMagus.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> FOCUS_Z = SynchedEntityData.m_135353_(EntityMagus.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> CROWNED = SynchedEntityData.m_135353_(EntityMagus.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<ItemStack> GAUNTLET = SynchedEntityData.m_135353_(EntityMagus.class, EntityDataSerializers.f_135033_);
    private static final EntityDataAccessor<Integer> HOLD = SynchedEntityData.m_135353_(EntityMagus.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Rotations> FACING = SynchedEntityData.m_135353_(EntityMagus.class, EntityDataSerializers.f_135037_);
    private static final EntityDataAccessor<Float> SPOT_X = SynchedEntityData.m_135353_(EntityMagus.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> SPOT_Y = SynchedEntityData.m_135353_(EntityMagus.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> SPOT_Z = SynchedEntityData.m_135353_(EntityMagus.class, EntityDataSerializers.f_135029_);
    /** How strongly the carried stone smoulders; a rise on the client marks {@link #burntAt}. */
    private static final EntityDataAccessor<Float> BURN = SynchedEntityData.m_135353_(EntityMagus.class, EntityDataSerializers.f_135029_);

    /**
     * Pose.ticks() returns these for the matching poses, and the client timings repeat them;
     * change both together.
     */
    public static final int VANISH_TICKS = 16;
    public static final int APPEAR_TICKS = 18;
    public static final int BLINK_OUT_TICKS = 4;
    public static final int BLINK_IN_TICKS = 6;
    public static final int PALM_HIT = 5;
    public static final int BACKHAND_HIT = 7;
    public static final int KNEE_HIT = 6;
    public static final int HAMMER_HIT = 10;
    public static final int BLAST_HIT = 12;
    public static final int CRUSH_CLOSE = 56;   // past here the fist holds shut
    public static final int CRUSH_TICKS = 90;
    public static final int TRAIL = 8;           // trail samples kept
    public static final int SLOT_TICKS = 44;
    public static final int SLOT_GO = 16;
    public static final int SLOT_IN = 30;
    public static final int DON_TICKS = 40;
    public static final int DON_IN = 18;
    public static final int POWER_TICKS = 400;
    public static final int SNAP_TICKS = 40;
    public static final int SNAP_AT = 26;
    public static final int HOLD_NONE = 0;      // nothing in hand
    public static final int HOLD_CRADLE = 1;    // cradled at the breast
    public static final int HOLD_HAND = 2;      // held in the hand
    public static final int HOLD_WORN = 3;      // worn

    private Pose rest = Pose.FLOAT;
    private int poseTicks;
    private int holdFor = -1;
    @Nullable private Entity watching;
    private boolean facingLocked;
    @Nullable private Vec3 hoverAt;
    /** Fraction of the remaining gap to cover per tick while hovering. */
    private double rate = 0.1;

    // ---- The fight layer -----------------------------------------------------
    /** A sleeper forwards main-hand interactions to the story director. */
    public boolean sleeper;
    private boolean fighting;
    @Nullable private UUID targetId;
    /** Set by {@link #hunt}: when non-null, this is the only target. */
    @Nullable private LivingEntity prey;
    /** A second fair target besides the players. */
    @Nullable private LivingEntity foe;
    @Nullable private EntityOdin rival;

    /**
     * The ordinal indexes the weight array in choose.
     */
    private enum Attack {
        COMBO,
        SHARDS,
        ORB,
        METEOR,
        GRASP
    }

    @Nullable private Attack attack;
    @Nullable private Attack lastAttack;
    private int attackTicks;
    private int nextAttack = 50;
    private int hits;
    private int fightTicks;
    private float circle;
    @Nullable private LivingEntity aimed;
    private int attacksDone;
    private boolean opening;
    private final List<Shot> shots = new ArrayList<>();
    private int nextShot;
    // METEOR scratch — written in the wind-up, read back through the dive.
    private Vec3 markAt = Vec3.f_82478_;
    private Vec3 dropFrom = Vec3.f_82478_;
    // GRASP scratch: the lifted target and where it was lifted from.
    @Nullable private LivingEntity held;
    private Vec3 heldFrom = Vec3.f_82478_;
    private int graspCooldown = 200;
    /** Entity id → accrued threat from blows on this body (decays each tick). */
    private final Map<Integer, Float> threat = new HashMap<>();

    // ---- Boss mode -----------------------------------------------------------
    private boolean bossFight;
    private boolean guarded;
    private boolean broken;
    private int breaks;
    private final ServerBossEvent bossInfo = (ServerBossEvent) new ServerBossEvent(
        Component.m_237113_("The Magus"), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_20).m_7003_(true);

    // ---- Client animation state ----------------------------------------------
    public int clientPoseTicks;
    /** Pose puppets captured at the last pose change, and the latest ones. */
    public final float[] poseFrom = new float[32];
    public final float[] poseLast = new float[32];
    /** The pose shown before the current one. */
    public Pose previousPose = Pose.FLOAT;
    /** The displayed pose, advanced only in the synced-pose hook. */
    private Pose seenPose = Pose.FLOAT;
    /** Smoothed velocity in blocks/tick. */
    public double velX, velY, velZ;
    /** Body lean in degrees, eased toward the movement. */
    public float bodyPitch, prevBodyPitch, bodyRoll, prevBodyRoll;
    /** Eased effect intensity for the current pose. */
    public float power, prevPower;
    /** Recent samples: x, y, z, yaw, pitch, roll, spread (0..1). */
    public final double[][] trail = new double[8][7];
    public int trailCount;
    /** The client tick the burn last rose. */
    public int burntAt = -1000;

    public EntityMagus(Level world) {
        this(EternityEntities.MAGUS.get(), world);
    }

    public EntityMagus(EntityType<? extends EntityMagus> type, Level world) {
        super(type, world);
        this.m_20242_(true);
        this.f_19794_ = true;
        this.f_21364_ = 0;
        this.f_19811_ = true;
        this.bossInfo.m_8321_(false);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(POSE, Pose.FLOAT.ordinal());
        this.f_19804_.m_135372_(FOCUS_X, 0.0F);
        this.f_19804_.m_135372_(FOCUS_Y, -1000.0F);
        this.f_19804_.m_135372_(FOCUS_Z, 0.0F);
        this.f_19804_.m_135372_(CROWNED, false);
        this.f_19804_.m_135372_(GAUNTLET, ItemStack.f_41583_);
        this.f_19804_.m_135372_(HOLD, HOLD_NONE);
        this.f_19804_.m_135372_(FACING, new Rotations(0, 0, 0));
        this.f_19804_.m_135372_(SPOT_X, 0.0F);
        // Positions below -999 are therefore indistinguishable from "none". The same sentinel is
        // used for FOCUS_Y.
        this.f_19804_.m_135372_(SPOT_Y, -1000.0F); // below -999 means no synced spot yet
        this.f_19804_.m_135372_(SPOT_Z, 0.0F);
        this.f_19804_.m_135372_(BURN, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
            .m_22268_(Attributes.f_22276_, 1000.0D)
            .m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (POSE.equals(key) && this.m_9236_().f_46443_) {
            // The high 16 bits carry the tick the pose starts from.
            this.clientPoseTicks = this.f_19804_.m_135370_(POSE) >>> 16;
            System.arraycopy(this.poseLast, 0, this.poseFrom, 0, this.poseLast.length);
            this.previousPose = this.seenPose;
            this.seenPose = this.pose();
        }
        if (BURN.equals(key) && this.m_9236_().f_46443_ && this.burn() > 0) {
            // This is set on any update that leaves the burn above 0.
            this.burntAt = this.f_19797_;
        }
    }

    // ---- Accessors -----------------------------------------------------------

    public Pose pose() {
        int bits = this.f_19804_.m_135370_(POSE) & 0xFF;
        // An ordinal past the end of the enum falls back to FLOAT rather than throwing.
        return bits < Pose.values().length ? Pose.values()[bits] : Pose.FLOAT;
    }

    public boolean isCrowned() { return this.f_19804_.m_135370_(CROWNED); }

    public void crown(boolean crowned) { this.f_19804_.m_135381_(CROWNED, crowned); }

    // ---- The carried gauntlet ------------------------------------------------

    public float burn() { return this.f_19804_.m_135370_(BURN); }

    public void burn(float burn) { this.f_19804_.m_135381_(BURN, burn); }

    public ItemStack gauntlet() { return this.f_19804_.m_135370_(GAUNTLET); }

    public int hold() { return this.f_19804_.m_135370_(HOLD) & 0xFF; }

    /** The stone being slotted, from the upper bits of {@code HOLD}; -1 for none. */
    public int slotting() { return (this.f_19804_.m_135370_(HOLD) >> 8) - 1; }

    /** Sync the carried gauntlet and how it is held; an empty stack always reads as
     *  {@link #HOLD_NONE}. The slotting bits are kept. */
    public void holdGauntlet(ItemStack gauntlet, int how) {
        if (!ItemStack.m_41728_(this.f_19804_.m_135370_(GAUNTLET), gauntlet)) this.f_19804_.m_135381_(GAUNTLET, gauntlet.m_41777_());
        int shown = gauntlet.m_41619_() ? HOLD_NONE : how;
        // The mask keeps bits 8 and up, so the slotting stone survives a change of hold mode.
        if (this.hold() != shown) this.f_19804_.m_135381_(HOLD, shown | (this.f_19804_.m_135370_(HOLD) & 0xFFFFFF00));
    }

    /** Set the hold mode and the stone being slotted in one write. */
    public void holdAs(int how, int stone) {
        // The shift binds tighter than the bitwise or, so this is how | ((stone + 1) << 8).
        // Example: holdAs(HOLD_HAND, 2) writes 0x302, and slotting() then reads 3 - 1 = 2. A stone
        // of -1 stores 0, which reads back as none. The value of how must fit in the low byte.
        this.f_19804_.m_135381_(HOLD, how | (stone + 1) << 8);
    }

    /** The world point the carried gauntlet sits at for the current hold. */
    public Vec3 gauntletAt() {
        float yaw = (float) Math.toRadians(this.m_146908_());
        // The forward vector is (-sin yaw, 0, cos yaw), and right is taken from it. Example: yaw 0
        // gives forward +z and right -x.
        Vec3 fwd = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
        Vec3 right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        return switch (this.hold()) {
            case HOLD_CRADLE -> this.m_20182_().m_82520_(0, 1.35, 0).m_82549_(fwd.m_82490_(0.45));
            case HOLD_WORN -> this.pose() == Pose.SNAP
                ? this.m_20182_().m_82520_(0, 2.70, 0).m_82549_(right.m_82490_(0.35))
                : this.m_20182_().m_82520_(0, 1.45, 0).m_82549_(fwd.m_82490_(0.60)).m_82549_(right.m_82490_(0.05));
            default -> this.m_20182_().m_82520_(0, 1.30, 0).m_82549_(fwd.m_82490_(0.65)).m_82549_(right.m_82490_(0.30));
        };
    }

    /** Hang three shards aimed at {@code at}. */
    public void fire(LivingEntity at) { this.hangShards(at, 3, 8); }

    /** The synced point he looks at, or null when none is set. */
    @Nullable
    public Vec3 focus() {
        float y = this.f_19804_.m_135370_(FOCUS_Y);
        return y < -999.0F ? null : new Vec3(this.f_19804_.m_135370_(FOCUS_X), y, this.f_19804_.m_135370_(FOCUS_Z));
    }

    private void setFocusPoint(@Nullable Vec3 at) {
        this.f_19804_.m_135381_(FOCUS_X, at == null ? 0.0F : (float) at.f_82479_);
        // A null focus is stored as the -1000 sentinel that focus() tests against -999.
        this.f_19804_.m_135381_(FOCUS_Y, at == null ? -1000.0F : (float) at.f_82480_);
        this.f_19804_.m_135381_(FOCUS_Z, at == null ? 0.0F : (float) at.f_82481_);
    }

    public boolean isAway() {
        Pose p = this.pose();
        int t = this.m_9236_().f_46443_ ? this.clientPoseTicks : this.poseTicks;
        return p.leaves() && t >= p.ticks();
    }

    public int poseTicks() { return this.m_9236_().f_46443_ ? this.clientPoseTicks : this.poseTicks; }

    // ---- Posing --------------------------------------------------------------

    /** Begin a pose and hold it until another is performed. */
    public EntityMagus perform(Pose pose) { return this.perform(pose, -1); }

    /** Begin a pose; {@code ticks} is how long it is held before returning to the
     *  rest pose (0 = the pose's own {@link Pose#ticks()}, negative = until told).
     *  A sequence counter in bits 8..15 makes a repeated pose register as a change. */
    public EntityMagus perform(Pose pose, int ticks) {
        this.poseTicks = 0;
        this.holdFor = ticks == 0 ? pose.ticks() : ticks;
        // Bits 8..15 hold a sequence that wraps at 256. Example: a stored value of 0x0502
        // (sequence 5, ordinal 2) followed by perform(CRUSH) writes 0x0604. The write drops the
        // start offset in bits 16 and up, so a pose always starts from 0 unless resume writes the
        // offset back afterwards.
        int seq = (this.f_19804_.m_135370_(POSE) >>> 8 & 0xFF) + 1 & 0xFF;
        this.f_19804_.m_135381_(POSE, seq << 8 | pose.ordinal());
        return this;
    }

    /** Begin a pose already {@code from} ticks in. */
    public EntityMagus resume(Pose pose, int from) {
        this.perform(pose, -1);
        this.poseTicks = Math.max(0, from);
        // The start offset is clamped to 0..0xFFFF and stored in the top 16 bits. Offsets of
        // 0x8000 or more make the int negative, which is why the client reads it back with an
        // unsigned shift.
        this.f_19804_.m_135381_(POSE, (Math.min(0xFFFF, Math.max(0, from)) << 16) | (this.f_19804_.m_135370_(POSE) & 0xFFFF));
        return this;
    }

    /** The pose returned to when a timed pose's clock runs out. */
    public EntityMagus rest(Pose pose) { this.rest = pose; return this; }

    /** Teleport to {@code to} with a flash, optionally turned toward {@code face},
     *  landing in APPEAR (slow) or BLINK_IN. */
    public void blink(Vec3 to, @Nullable Vec3 face, boolean slow) {
        ServerLevel ws = (ServerLevel) this.m_9236_();
        Vec3 from = this.m_20182_().m_82520_(0, 1.1, 0);
        ws.m_8767_(ParticleTypes.f_123810_, from.f_82479_, from.f_82480_, from.f_82481_,
            slow ? 30 : 12, 0.1, 1.0, 0.1, 0.05);
        this.sound(SoundEvents.f_11852_, slow ? 2.0F : 1.5F, slow ? 0.5F : 0.8F);
        this.hoverAt = null;
        // The glide is cleared so the old hover target cannot pull him back after the jump. The
        // facing is computed from the new spot.
        this.m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        if (face != null) this.faceNow(face);
        this.perform(slow ? Pose.APPEAR : Pose.BLINK_IN, 0);
        this.sound(EternitySounds.RIFT_IMPACT.get(),
            slow ? 1.5F : 0.8F, slow ? 1.4F : 1.9F);
    }

    /** Adapter for {@link NorsePose}: held until told. */
    public EntityMagus act(NorsePose named) { return this.perform(of(named)); }

    /** Adapter for {@link NorsePose} with a hold. */
    public EntityMagus act(NorsePose named, int ticks) { return this.perform(of(named), ticks); }

    /** Adapter for {@link NorsePose}. */
    public EntityMagus rest(NorsePose named) { return this.rest(of(named)); }

    private static Pose of(NorsePose named) {
        return switch (named) {
            case STAND -> Pose.STAND;
            case REGARD -> Pose.REGARD;
            case POINT -> Pose.POINT;
            case BLAST -> Pose.BLAST;
            case GRIP -> Pose.GRIP;
            case TAKE -> Pose.TAKE;
            case SLEEP -> Pose.SLEEP;
            case STIR -> Pose.STIR;
            default -> Pose.FLOAT;
        };
    }

    /** Look at a fixed point (null clears the focus). */
    public EntityMagus look(@Nullable Vec3 at) { this.watching = null; this.facingLocked = false; this.setFocusPoint(at); return this; }

    /** Keep looking at an entity's eyes; {@code null} clears the focus. */
    public EntityMagus watch(@Nullable Entity who) {
        this.watching = who;
        this.facingLocked = false;
        // Clearing through look also resets the synced focus to the sentinel.
        if (who == null) this.look(null);
        return this;
    }

    /** Glide toward {@code at} at {@code rate} of the remaining distance per tick;
     *  null stops gliding. */
    public EntityMagus hoverTo(@Nullable Vec3 at, double rate) {
        this.hoverAt = at;
        this.rate = rate;
        return this;
    }

    /** Move straight to {@code at}, optionally facing {@code face}. */
    public void place(Vec3 at, @Nullable Vec3 face) {
        this.hoverAt = null;
        this.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        if (face != null) this.faceNow(face);
    }

    /** Turn body and head toward {@code at} at once and lock the facing. */
    public void faceNow(Vec3 at) {
        this.facingLocked = true;
        double dx = at.f_82479_ - this.m_20185_(), dz = at.f_82481_ - this.m_20189_(),
            dy = at.f_82480_ - (this.m_20186_() + this.m_20192_());
        // Example: a point due +z gives a yaw of 0°, and a point due +x gives -90°.
        float f = (float) Math.toDegrees(Math.atan2(-dx, dz));
        this.f_20883_ = this.f_20885_ = f;
        this.m_146922_(f);
        this.m_146926_((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    /** The world point of the gripping hand, from his facing. */
    public Vec3 gripHand() {
        float yaw = (float) Math.toRadians(this.m_146908_());
        Vec3 fwd = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
        Vec3 right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        return this.m_20182_().m_82520_(0, 2.06, 0).m_82549_(fwd.m_82490_(0.55)).m_82549_(right.m_82490_(0.30));
    }

    /** The world point of his brow, from his facing. */
    public Vec3 brow() {
        float yaw = (float) Math.toRadians(this.m_146908_());
        return this.m_20182_().m_82520_(-Mth.m_14031_(yaw) * 0.3, 2.0, Mth.m_14089_(yaw) * 0.3);
    }

    /** The world point of his casting palm, from his facing. */
    public Vec3 palm() {
        float yaw = (float) Math.toRadians(this.m_146908_());
        Vec3 fwd = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
        Vec3 right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        return this.m_20182_().m_82520_(0, 1.52, 0).m_82549_(fwd.m_82490_(0.80)).m_82549_(right.m_82490_(0.37));
    }

    // ---- The fight (server) --------------------------------------------------

    /** Fight one specific entity and nothing else. */
    public void hunt(LivingEntity prey) {
        this.fighting = true;
        this.prey = prey;
        this.targetId = null;
        this.foe = null;
        this.hits = 0;
        this.fightTicks = 0;
        this.nextAttack = 30;
        this.attack = null;
        this.held = null;
        this.rest(Pose.GUARD);
        this.perform(Pose.GUARD);
    }

    public void fight(Player target, @Nullable LivingEntity second) {
        this.prey = null;
        this.fighting = true;
        this.targetId = target.m_20148_();
        this.foe = second;
        this.hits = 0;
        this.fightTicks = 0;
        this.nextAttack = 40;
        this.attack = null;
        this.held = null;
        this.rest(Pose.GUARD);
        this.perform(Pose.GUARD);
    }

    /** Set (or clear) Odin as an additional target. */
    public void rival(@Nullable EntityOdin odin) {
        this.rival = odin;
    }

    public void stand() {
        this.fighting = false;
        this.prey = null;
        this.attack = null;
        this.held = null;
        this.rest(Pose.FLOAT);
        // Hovering on the current spot stops any glide still in progress.
        this.hoverTo(this.m_20182_(), 0.1);
    }

    public boolean isFighting() { return this.fighting; }

    // ---- Boss mode -----------------------------------------------------------

    /** Switch boss mode: on sets the configured health, heals fully, resets breaks
     *  and threat, and shows the boss bar. */
    public void boss(boolean on) {
        if (this.bossFight == on) return;
        this.bossFight = on;
        if (on) {
            // Health is reset to the configured maximum and filled only when turning on. Turning
            // off leaves health as it is.
            this.m_21051_(Attributes.f_22276_).m_22100_(EternityConfig.magus.health);
            this.m_21153_(this.m_21233_());
            this.broken = false;
            this.breaks = 0;
            this.threat.clear();
        }
        // The bar's progress is updated either way, then shown or hidden.
        this.bossInfo.m_142711_(this.m_21223_() / this.m_21233_());
        this.bossInfo.m_8321_(on);
        // Players already on the bar are rebarred here. Players who join later are rebarred on
        // their way in.
        if (on) for (ServerPlayer p : this.bossInfo.m_8324_()) this.underHim(p);
    }

    public boolean isBoss() { return this.bossFight; }

    /** While guarded in boss mode, he takes no damage. */
    public void guard(boolean on) { this.guarded = on; }

    /** Was he broken since last asked? (Reading clears it.) */
    public boolean takeBroken() {
        boolean b = this.broken;
        this.broken = false;
        return b;
    }

    public int breaks() { return this.breaks; }

    /** Raise health to at least {@code share} of the maximum; never lowers it. */
    public void recover(float share) {
        this.m_21153_(Math.max(this.m_21223_(), this.m_21233_() * share));
    }

    /** Remove every shot in flight, with its effect. */
    public void clearShots() {
        for (Shot s : this.shots) {
            this.fxAt(s.orb ? (byte) 78 : (byte) 75,
                s.pos, s.orb ? 1.5 : 0.6, 0, 0, s.id, 0);
        }
        this.shots.clear();
    }

    /** Have every loaded warlock rebar the given player. */
    private void underHim(ServerPlayer player) {
        for (Entity e : LoadedEntities.of(this.m_9236_())) {
            if (e instanceof EntityAdamWarlock w && !w.m_213877_()) w.rebar(player);
        }
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        // Every player is added to the bar even outside boss mode. The bar stays hidden until
        // boss(true).
        this.bossInfo.m_6543_(player);
        if (this.bossFight) this.underHim(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        this.bossInfo.m_6539_(player);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        super.m_142687_(reason);
        this.bossInfo.m_8321_(false);
    }

    /** Start one named attack now against the current target, skipping the chooser
     *  and the grasp cooldown. The name must be an {@link Attack} constant. */
    public String attackNow(String name) {
        LivingEntity t = this.target();
        if (!this.fighting || t == null) return "not fighting";
        // Anyone still held from an earlier grasp is let go before the new attack starts.
        this.release();
        this.aimed = t;
        // The name is upper-cased in the root locale. A name that is not an Attack constant makes
        // valueOf throw. Setting the cooldown to 0 lets GRASP run now and be chosen again later.
        this.attack = Attack.valueOf(name.toUpperCase(Locale.ROOT));
        this.attackTicks = 0;
        this.graspCooldown = 0;
        return this.attack.name();
    }

    public boolean isAttacking() { return this.fighting && this.attack != null; }

    public int attacksDone() { return this.attacksDone; }

    /** Did a strong blow land on the target since last asked? (Reading clears it.) */
    public boolean opening() {
        boolean o = this.opening;
        this.opening = false;
        return o;
    }

    public int hits() { return this.hits; }

    public int fightTicks() { return this.fightTicks; }

    /** 0..3 — from blows landed (non-boss) or health lost plus breaks (boss). */
    public int phase() {
        // Example (boss mode): 40% of health lost gives (int) 1.2 = 1, and one break makes phase
        // 2. Example (otherwise): 20 hits gives phase 2. Both are capped at 3.
        return this.bossFight
            ? Math.min(3, (int) ((1.0F - this.m_21223_() / this.m_21233_()) * 3.0F) + this.breaks)
            : Math.min(3, this.hits / 8);
    }

    // ---- Tick ----------------------------------------------------------------

    @Override
    public void m_8107_() {
        this.m_20256_(Vec3.f_82478_);
        this.f_19789_ = 0;
        this.f_19794_ = true;
        super.m_8107_();
        if (this.m_9236_().f_46443_) {
            this.clientTick();
            return;
        }
        this.m_21573_().m_26573_();

        this.poseTicks++;
        // A timed pose returns to rest only when holdFor is positive. A hold of -1 never returns.
        // A leaving pose such as VANISH stays in place after its clock runs out, keeping him away
        // until another pose is performed.
        if (this.holdFor > 0 && this.poseTicks >= this.holdFor && !this.pose().leaves()) {
            this.holdFor = -1;
            // Coming out of a blink mid-fight lands in GUARD; otherwise the rest pose.
            Pose back = this.pose() != Pose.BLINK_IN && this.pose() != Pose.APPEAR ? this.rest
                : (this.fighting ? Pose.GUARD : this.rest);
            if (this.pose() != back) this.perform(back);
        }
        // Cooldowns tick down and threat cools.
        if (this.graspCooldown > 0) this.graspCooldown--;
        if (!this.threat.isEmpty()) {
            // Threat decays by 0.4% per tick. For example, 2.5 halves in about 173 ticks and is
            // dropped after about 976 ticks, once it falls below 0.05.
            this.threat.replaceAll((id, t) -> t * 0.996F);
            this.threat.values().removeIf(t -> t < 0.05F);
        }
        // Refresh the boss bar a few times a second.
        if (this.bossFight && this.f_19797_ % 5 == 0) this.bossInfo.m_142711_(this.m_21223_() / this.m_21233_());

        if (this.fighting) {
            this.fightTicks++;
            this.fightTick();
        }
        this.tickShots();

        if (this.hoverAt != null) {
            Vec3 d = this.hoverAt.m_82546_(this.m_20182_());
            double len = d.m_82553_();
            if (len > 0.02) {
                // The rate is capped at 1 so a step never overshoots the target point. At a rate
                // of 0.1 the gap shrinks by a tenth each tick, and gliding stops within 0.02
                // blocks.
                Vec3 step = d.m_82490_(Math.min(1.0, this.rate));
                // Never more than 1.4 blocks per tick.
                if (step.m_82553_() > 1.4) step = step.m_82541_().m_82490_(1.4);
                this.m_6034_(this.m_20185_() + step.f_82479_, this.m_20186_() + step.f_82480_, this.m_20189_() + step.f_82481_);
            }
        }

        if (this.watching != null) {
            if (this.watching.m_213877_()) this.watching = null;
            else {
                Vec3 eye = this.watching.m_20299_(1.0F);
                Vec3 cur = this.focus();
                // The focus is rewritten only when the eyes move more than 0.2 blocks. This keeps
                // small movements from producing a data write every tick.
                if (cur == null || cur.m_82554_(eye) > 0.2) this.setFocusPoint(eye);
            }
        }
        Vec3 focus = this.focus();
        if (focus != null && !this.facingLocked) {
            double dx = focus.f_82479_ - this.m_20185_(), dz = focus.f_82481_ - this.m_20189_();
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            this.f_20885_ = approach(this.f_20885_, yaw, 14.0F); // the head turns first
            // The body follows slowly for small turns while floating or standing,
            // faster for large turns or other poses; not at all while asleep.
            if (this.pose() != Pose.SLEEP && this.pose() != Pose.STIR) {
                boolean turn = Math.abs(Mth.m_14177_(yaw - this.f_20883_)) > 35.0F || this.pose() != Pose.FLOAT && this.pose() != Pose.STAND;
                this.f_20883_ = approach(this.f_20883_, yaw, turn ? 7.0F : 1.5F);
                this.m_146922_(this.f_20883_);
            }
            double dy = focus.f_82480_ - (this.m_20186_() + this.m_20192_());
            this.m_146926_((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        } else if (this.facingLocked) {
            this.f_20883_ = this.f_20885_ = this.m_146908_();
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Facing and spot are synced on both sides every tick. The server writes the values and
        // the client reads and eases toward them.
        this.syncFacing();
        this.syncSpot();
        if (this.facingLocked || this.m_9236_().f_46443_) this.f_20883_ = this.m_146908_();
    }

    /** Sync the position through entity data: the server writes it when it moves,
     *  the client snaps to it on a large jump and eases toward it otherwise. */
    private void syncSpot() {
        Vec3 r = new Vec3(this.f_19804_.m_135370_(SPOT_X), this.f_19804_.m_135370_(SPOT_Y), this.f_19804_.m_135370_(SPOT_Z));
        if (this.m_9236_().f_46443_) {
            if (r.f_82480_ < -999.0D) return; // nothing synced yet
            double dx = r.f_82479_ - this.m_20185_(), dy = r.f_82480_ - this.m_20186_(), dz = r.f_82481_ - this.m_20189_();
            double d2 = dx * dx + dy * dy + dz * dz;
            // The constant 36 is 6 squared, so a gap of more than 6 blocks snaps and anything
            // smaller closes 60% of the gap per tick. Example: a 2-block gap becomes 0.8, then
            // 0.32.
            if (d2 > 36.0D) {
                // A jump: snap the previous positions too so nothing interpolates across it.
                this.m_6034_(r.f_82479_, r.f_82480_, r.f_82481_);
                this.f_19854_ = this.f_19790_ = this.m_20185_();
                this.f_19855_ = this.f_19791_ = this.m_20186_();
                this.f_19856_ = this.f_19792_ = this.m_20189_();
            } else if (d2 > 1.0e-6D) this.m_6034_(this.m_20185_() + dx * 0.6, this.m_20186_() + dy * 0.6, this.m_20189_() + dz * 0.6);
            return;
        }
        // The server writes only when the summed per-axis drift exceeds 0.002 blocks. This also
        // keeps float rounding of the stored values from causing a write every tick.
        if (Math.abs(r.f_82479_ - this.m_20185_()) + Math.abs(r.f_82480_ - this.m_20186_()) + Math.abs(r.f_82481_ - this.m_20189_()) > 2.0e-3D) {
            this.f_19804_.m_135381_(SPOT_X, (float) this.m_20185_());
            this.f_19804_.m_135381_(SPOT_Y, (float) this.m_20186_());
            this.f_19804_.m_135381_(SPOT_Z, (float) this.m_20189_());
        }
    }

    /** Once a synced spot exists, the tracker's position packets are ignored and
     *  {@link #syncSpot} moves him instead. */
    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int increments, boolean teleport) {
        // Until the first spot is synced, the normal tracker updates still place him.
        if (this.f_19804_.m_135370_(SPOT_Y) < -999.0F) super.m_6453_(x, y, z, yaw, pitch, increments, teleport);
    }

    /** Sync pitch, yaw and head yaw: the server writes them when they change, the
     *  client eases toward them. */
    private void syncFacing() {
        if (this.m_9236_().f_46443_) {
            // The rotation triple holds pitch, yaw and head yaw in that order, matching the write
            // at the end of this method. Yaw and head yaw are eased along the shortest wrapped
            // angle.
            Rotations r = this.f_19804_.m_135370_(FACING);
            this.m_146922_(this.m_146908_() + Mth.m_14177_(r.m_123157_() - this.m_146908_()) * 0.6F);
            this.f_20885_ += Mth.m_14177_(r.m_123158_() - this.f_20885_) * 0.6F;
            this.m_146926_(this.m_146909_() + (r.m_123156_() - this.m_146909_()) * 0.6F);
            this.f_20883_ = this.m_146908_();
            return;
        }
        Rotations r = this.f_19804_.m_135370_(FACING);
        // A change is sent only when it exceeds half a degree. Pitch is compared without wrapping.
        if (Math.abs(Mth.m_14177_(r.m_123157_() - this.m_146908_())) > 0.5F
            || Math.abs(Mth.m_14177_(r.m_123158_() - this.f_20885_)) > 0.5F
            || Math.abs(r.m_123156_() - this.m_146909_()) > 0.5F) {
            this.f_19804_.m_135381_(FACING, new Rotations(this.m_146909_(), this.m_146908_(), this.f_20885_));
        }
    }

    /** Move {@code from} toward {@code to} by at most {@code max} degrees. */
    private static float approach(float from, float to, float max) {
        return from + Mth.m_14036_(Mth.m_14177_(to - from), -max, max);
    }

    /** The prey if set; otherwise the named player within 64 blocks, or else the
     *  nearest player within 48, who then becomes the named one. */
    @Nullable
    private LivingEntity target() {
        if (this.prey != null) {
            // A prey that dies or leaves the dimension ends the fight on the next tick, because
            // fightTick releases and returns while no target is found.
            return this.prey.m_6084_() && this.prey.m_9236_() == this.m_9236_() ? this.prey : null;
        }
        Player p = this.targetId == null ? null : this.m_9236_().m_46003_(this.targetId);
        // The value 4096 is 64 squared: a named player more than 64 blocks away is given up. The
        // nearest player within 48 blocks then becomes the named one, so the target can switch.
        if (p != null && p.m_6084_() && !p.m_5833_() && p.m_20280_(this) < 4096.0D) return p;
        Player near = this.m_9236_().m_45930_(this, 48.0D);
        if (near != null && near.m_6084_() && !near.m_5833_()) {
            this.targetId = near.m_20148_();
            return near;
        }
        return null;
    }

    private void fightTick() {
        LivingEntity target = this.target();
        if (target == null) {
            this.release();
            return;
        }
        if (this.attack == null) {
            // Between attacks: circle whoever holds his attention.
            LivingEntity on = this.onNow(target);
            // The orbit radius shrinks by one block per phase. Example: phase 3 circles at 4.5
            // blocks, 3.6 above.
            this.circle(on, 7.5 - this.phase(), 3.6, 0.06);
            this.watch(on);
            if (--this.nextAttack <= 0) this.choose(target);
            return;
        }
        LivingEntity at = this.aimed;
        // An aimed entity that is lost ends the attack at once and schedules the next one.
        if (at == null || !at.m_6084_() || at.m_9236_() != this.m_9236_()) {
            this.done();
            return;
        }
        this.attackTicks++;
        switch (this.attack) {
            case COMBO -> this.combo(at);
            case SHARDS -> this.shards(at);
            case ORB -> this.orb(at);
            case METEOR -> this.meteor(at);
            case GRASP -> this.grasp(at);
        }
    }

    /** Orbit {@code target} at radius {@code r}, {@code up} blocks above it. */
    private void circle(LivingEntity target, double r, double up, double rate) {
        // The orbit angle advances 0.012 radians per tick, plus 0.004 per phase.
        this.circle += 0.012F + this.phase() * 0.004F;
        this.hoverTo(target.m_20182_().m_82520_(Math.cos(this.circle) * r, up, Math.sin(this.circle) * r), rate);
    }

    /** Pick whom to attack, then a weighted attack; the last one used is excluded. */
    private void choose(LivingEntity target) {
        this.aimed = this.pick(target);
        boolean player = this.aimed instanceof Player;
        double near = this.m_20270_(this.aimed);
        int[] weight = new int[Attack.values().length];
        weight[Attack.COMBO.ordinal()] = near < 7.0 ? 5 : 2;
        weight[Attack.SHARDS.ordinal()] = 3;
        weight[Attack.ORB.ordinal()] = 2;
        weight[Attack.METEOR.ordinal()] = 2;
        // Grasp is offered only against a player, never while hunting a prey, only once its
        // cooldown has run out, and only within 18 blocks.
        weight[Attack.GRASP.ordinal()] = player && this.prey == null && this.graspCooldown <= 0 && near < 18.0 ? 3 : 0;
        if (this.lastAttack != null) weight[this.lastAttack.ordinal()] = 0;
        int total = 0;
        for (int w : weight) total += w;
        // Taking the max with 1 keeps the bound passed to the random call positive. Example: close
        // by, with SHARDS as the last attack and grasp unavailable, the weights are COMBO 5, ORB 2
        // and METEOR 2. A roll of 0..4 picks COMBO, 5..6 picks ORB and 7..8 picks METEOR.
        int roll = this.f_19796_.m_188503_(Math.max(1, total));
        Attack next = Attack.SHARDS;
        for (Attack a : Attack.values()) {
            roll -= weight[a.ordinal()];
            if (roll < 0) {
                next = a;
                break;
            }
        }
        this.attack = next;
        this.attackTicks = 0;
    }

    /** The last aimed entity while it is still fair and within 48 blocks, else the target. */
    private LivingEntity onNow(LivingEntity target) {
        LivingEntity a = this.aimed;
        return a != null && a.m_6084_() && a.m_9236_() == this.m_9236_() && a.m_20280_(this) < 48.0 * 48.0
            && fair(a) ? a : target;
    }

    /** Spectators are never fair; a warlock is fair unless scripted or fallen. */
    private static boolean fair(LivingEntity e) {
        if (e instanceof Player p) return !p.m_5833_();
        if (e instanceof EntityAdamWarlock w) return !w.isScripted() && !w.fallen();
        return true;
    }

    private LivingEntity pick(LivingEntity target) {
        // Against a prey he attacks only the prey.
        if (this.prey != null) return target;
        // Weighted pick: the target strongly, other players by their threat, then
        // the foe and Odin when near.
        List<LivingEntity> who = new ArrayList<>();
        List<Float> weight = new ArrayList<>();
        who.add(target);
        weight.add(8.0F);
        for (Player p : this.m_9236_().m_6907_()) {
            if (p == target || !p.m_6084_() || !fair(p) || p.m_20280_(this) >= 40.0 * 40.0) continue;
            who.add(p);
            weight.add(1.0F + this.threatOf(p));
        }
        if (this.foe != null && this.foe.m_6084_() && this.foe.m_9236_() == this.m_9236_()
            && this.foe.m_20280_(this) < 48.0 * 48.0 && fair(this.foe)) {
            who.add(this.foe);
            weight.add(1.5F + Math.min(5.0F, this.threatOf(this.foe)));
        }
        if (this.rival != null && this.rival.m_6084_() && this.rival.m_9236_() == this.m_9236_()
            && this.rival.m_20280_(this) < 64.0 * 64.0 && !this.rival.isDriven()) {
            who.add(this.rival);
            weight.add(2.5F + Math.min(6.0F, this.threatOf(this.rival)));
        }
        float total = 0.0F;
        for (float v : weight) total += v;
        float roll = this.f_19796_.m_188501_() * total;
        for (int i = 0; i < who.size(); i++) {
            // The rounding of float sums can let the roll pass every entry; the target is then
            // returned. Example: a target at weight 8 plus one player at threat 2 (weight 3) gives
            // the target an 8 in 11 chance.
            roll -= weight.get(i);
            if (roll < 0.0F) return who.get(i);
        }
        return target;
    }

    private float threatOf(Entity e) {
        Float t = this.threat.get(e.m_19879_());
        // Threat counts for at most 8 here, whatever has accrued.
        return t == null ? 0.0F : Math.min(8.0F, t);
    }

    /** End the current attack, schedule the next one and return to GUARD. */
    private void done() {
        if (this.attack != null) {
            this.attacksDone++;
            this.lastAttack = this.attack;
        }
        this.attack = null;
        this.release();
        // Shorter pauses in later phases.
        this.nextAttack = 22 + this.f_19796_.m_188503_(22) - this.phase() * 5;
        this.perform(Pose.GUARD);
    }

    /** Let go of whoever he is holding. */
    private void release() {
        if (this.held != null) {
            this.held.f_19789_ = 0.0F;
            this.held = null;
        }
    }

    // ---- Attack 1: the combo — blink in front, two blows, then a strong one ----

    private void combo(LivingEntity t) {
        int s = this.attackTicks;
        // Stand off by the target's half-width plus a fixed gap.
        double gap = t.m_20205_() * 0.5 + 1.3;
        // On the blink tick he neither hovers nor strikes. The blows then fall at ticks 10, 24 and
        // 36, and the combo ends at tick 50.
        if (s == 1) {
            Vec3 rest = this.front(t, gap);
            this.blink(rest, t.m_20299_(1.0F), false);
            return;
        }
        this.hoverTo(this.front(t, gap), 0.35);
        this.watch(t);
        if (s == PALM_HIT) this.perform(Pose.PALM, 0);
        else if (s == PALM_HIT + 5) this.blow(t, 0.06F, 0, 0.5, 0.25);
        else if (s == PALM_HIT + 12) this.perform(Pose.BACKHAND, 0);
        else if (s == PALM_HIT + 19) this.blow(t, 0.06F, 0, 0.6, 0.3);
        else if (s == PALM_HIT + 25) { this.perform(Pose.KNEE, 0); this.sound(SoundEvents.f_11893_, 1.2F, 1.6F); }
        else if (s == PALM_HIT + 31) {
            // Only the heavy third blow can open the target, and only when it lands on the current
            // target.
            if (this.blow(t, 0.12F, 1, 1.5, 0.95) && t == this.target()) this.opening = true;
        }
        else if (s >= PALM_HIT + 45) this.done();
    }

    /** A melee blow: misses beyond reach; otherwise effect, sound and harm.
     *  {@code kind} 1 = the heavy blow. */
    private boolean blow(LivingEntity t, float share, int kind, double out, double up) {
        if (this.m_20270_(t) > t.m_20205_() * 0.5 + 2.8) {
            this.sound(SoundEvents.f_12317_, 1.5F, 0.6F);
            return false;
        }
        Vec3 away = flat(t.m_20182_().m_82546_(this.m_20182_()));
        // The impact point is on the near side of the target's chest.
        Vec3 at = t.m_20182_().m_82520_(0, t.m_20206_() * 0.6, 0).m_82546_(away.m_82490_(t.m_20205_() * 0.5));
        this.fx((byte) 70, at, away, t.m_19879_(), kind);
        this.sound(kind > 0 ? SoundEvents.f_12057_ : SoundEvents.f_12316_, 2, kind > 0 ? 0.6F : 0.8F);
        this.sound(SoundEvents.f_11913_, kind > 0 ? 1.5F : 0.6F, 1.7F);
        this.harm(t, share, away, out, up);
        return true;
    }

    /** The point {@code gap} blocks from {@code t} on his side. */
    private Vec3 front(LivingEntity t, double gap) {
        Vec3 toward = flat(this.m_20182_().m_82546_(t.m_20182_()));
        return t.m_20182_().m_82549_(toward.m_82490_(gap)).m_82520_(0, 0.15, 0);
    }

    // ---- Attack 2: the shards — hung in an arc, then loosed one by one -------

    private void shards(LivingEntity t) {
        int s = this.attackTicks;
        int n = 5 + this.phase();
        this.circle(t, 8.5 - this.phase(), 4.0, 0.03);
        this.watch(t);
        if (s == 1) {
            // The point is held until the last shard has flown: with n = 5 it is held for 16 + 20
            // = 36 ticks. The attack ends 8 ticks after that.
            this.perform(Pose.POINT, TELL + n * 4);
            this.hangShards(t, n, TELL);
        }
        if (s >= TELL + n * 4 + 8) this.done();
    }

    /** Hang {@code n} shards in an arc above him, loosed from tick {@code first},
     *  four ticks apart from the centre outward. */
    private void hangShards(LivingEntity t, int n, int first) {
        Vec3 fwd = flat(t.m_20182_().m_82546_(this.m_20182_()));
        Vec3 side = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        for (int i = 0; i < n; i++) {
            // Angles are spread evenly across -1.25..1.25 radians, left to right from his side of
            // the target. A single shard hangs at the centre.
            double a = n == 1 ? 0 : (-1.25 + 2.5 * i / (n - 1)); // radians
            Vec3 p = this.m_20182_()
                .m_82520_(0, 1.9 + 0.7 * Math.cos(a), 0)
                .m_82549_(side.m_82490_(Math.sin(a) * 2.3))
                .m_82549_(fwd.m_82490_(Math.cos(a) * 0.3 - 0.7));
            // This gives each shard a distinct delay slot 0..n-1. Example: for n = 5 the slots by
            // index are 0, 4, 1, 3, 2, so the shards fly in index order 0, 2, 4, 3, 1.
            int order = i % 2 == 0 ? i / 2 : (n - 1 - i / 2);
            Shot shot = new Shot(this.nextShot++, false, p, first + order * 4, t);
            this.shots.add(shot);
            // A tiny vector only to orient the shard toward the target.
            Vec3 toward = t.m_20182_().m_82520_(0, t.m_20206_() * 0.6, 0).m_82546_(p).m_82541_().m_82490_(0.001);
            this.fx((byte) 74, p, toward, shot.id, shot.looseAt + 50);
        }
        this.sound(EternitySounds.OMEN_SHIMMER.get(), 2.0F, 1.5F);
        this.sound(SoundEvents.f_11986_, 1.5F, 0.6F);
    }

    // ---- Attack 3: the orb ---------------------------------------------------

    private void orb(LivingEntity t) {
        int s = this.attackTicks;
        this.circle(t, 8.0 - this.phase(), 3.6, 0.02);
        this.watch(t);
        if (s == 1) {
            this.perform(Pose.BLAST, 0);
            this.fxAt((byte) 76, this.m_20182_(), 1.8, 1.2, 0.35, this.m_19879_(), 12);
            this.sound(SoundEvents.f_11868_, 2.0F, 0.6F);
            this.sound(SoundEvents.f_12288_, 0.6F, 1.8F);
        }
        if (s == 12) {
            Vec3 from = this.m_20182_().m_82520_(0, 1.4, 0).m_82549_(this.forwardOf().m_82490_(1.1));
            // Example: phase 3 gives a pace of 0.79 blocks per tick.
            double pace = 0.55 + 0.08 * this.phase();
            Vec3 aim = lead(t, from, pace);
            Shot orb = new Shot(this.nextShot++, true, from, 0, t);
            orb.vel = aim.m_82546_(from).m_82541_().m_82490_(pace);
            this.shots.add(orb);
            this.fx((byte) 77, from, orb.vel, orb.id, 90);
            this.sound(SoundEvents.f_12558_, 2.0F, 0.5F);
            this.sound(EternitySounds.RIFT_IMPACT.get(), 1.5F, 0.6F);
        }
        if (s >= 32) this.done();
    }

    // ---- Attack 4: the meteor — vanish, reappear above, slam down -----------

    private static final int METEOR_OVER = 5;
    private static final int METEOR_RAISE = 14;
    private static final int METEOR_LAND = 24;

    private void meteor(LivingEntity t) {
        int s = this.attackTicks;
        if (s == 1) {
            // Mark the ground under the target (up to 16 blocks down).
            Vec3 they = t.m_20182_();
            BlockHitResult sky = this.m_9236_().m_45547_(new ClipContext(they.m_82520_(0, 0.5, 0),
                they.m_82492_(0, 16, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
            // If nothing solid lies within 16 blocks below the target, the mark is the target's
            // own position.
            this.markAt = sky != null && sky.m_6662_() == HitResult.Type.BLOCK ? sky.m_82450_() : they;
            // Drop from 13 blocks up, or from under a roof if one is in the way.
            Vec3 from = this.markAt.m_82520_(0, 13, 0);
            BlockHitResult lid = this.m_9236_().m_45547_(new ClipContext(this.markAt.m_82520_(0, 1, 0),
                from, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
            // Under a roof he drops from 2.4 blocks below the roof hit instead of from 13 blocks
            // up.
            this.dropFrom = lid != null && lid.m_6662_() == HitResult.Type.BLOCK
                ? new Vec3(this.markAt.f_82479_, lid.m_82450_().f_82480_ - 2.4, this.markAt.f_82481_)
                : from;
            // BLINK_OUT is a leaving pose, so he stays out until the blink at tick 5.
            this.perform(Pose.BLINK_OUT, 0);
            this.sound(SoundEvents.f_11852_, 1.5F, 0.6F);
            this.fxAt((byte) 79, this.markAt, 4.5, 0.0, 0.0, -1, 23);
            this.m_9236_().m_6263_(null, this.markAt.f_82479_, this.markAt.f_82480_, this.markAt.f_82481_, EternitySounds.OMEN_SHIMMER.get(), SoundSource.HOSTILE, 2.0F, 0.6F);
            return;
        }
        if (s == METEOR_OVER) this.blink(this.dropFrom, this.markAt, false);
        if (s > METEOR_OVER && s < METEOR_LAND) {
            // Hang, then fall over the last five ticks, accelerating.
            float k = Mth.m_14036_((s - 19) / 5.0F, 0, 1);
            this.place(this.dropFrom.m_82549_(this.markAt.m_82546_(this.dropFrom).m_82490_(k * k)), this.markAt);
        }
        if (s == METEOR_RAISE) { this.perform(Pose.HAMMER, 0); this.sound(SoundEvents.f_11894_, 1.2F, 1.5F); }
        if (s == METEOR_LAND) {
            this.place(this.markAt, null);
            this.fxAt((byte) 80, this.markAt, 5.0, 0.0, 0.0, -1, 0);
            this.sound(SoundEvents.f_11913_, 3.0F, 0.55F);
            this.sound(EternitySounds.RIFT_IMPACT.get(), 2.0F, 0.5F);
            this.sound(SoundEvents.f_12090_, 1.2F, 1.5F);
            for (LivingEntity e : this.near(this.markAt, 5.5)) {
                // Only within 5 blocks across and 3 up or down; closer than 2.5 hits harder.
                Vec3 d = e.m_20182_().m_82546_(this.markAt);
                double across = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
                // The cylinder test is tighter than the sphere that near() searches, which has
                // reach 5.5 plus the body width.
                if (across > 5.0 || Math.abs(d.f_82480_) > 3.0) continue;
                boolean at = across < 2.5;
                this.harm(e, at ? 0.24F : 0.14F, flat(d), at ? 1.4 : 1.0, 0.85);
                if (at && e == this.target()) this.opening = true;
            }
        }
        if (s >= METEOR_LAND + 20) this.done();
    }

    // ---- Attack 5: the grasp — lift, hold, slam down --------------------------

    private static final int GRASP_CATCH = 12;
    private static final int GRASP_FROM = 26;
    private static final int GRASP_CRUSH = 31;

    private void grasp(LivingEntity t) {
        int s = this.attackTicks;
        this.hoverTo(this.m_20182_(), 0.1);
        this.watch(t);
        if (s == 1) {
            // The pose starts 26 ticks into CRUSH. Because the clock advances once per fight tick,
            // it reaches CRUSH_CLOSE (56) at tick 31 (26 + 30), so the slam lands as the fist
            // shuts.
            this.resume(Pose.CRUSH, GRASP_FROM);
            this.fxAt((byte) 76, this.m_20182_(), 0.9, 1.75, 0.80, this.m_19879_(), 12);
            this.sound(SoundEvents.f_12053_, 2.0F, 0.6F);
        }
        // The catch fails beyond 24 blocks or without a clear line from his palm.
        if (s == GRASP_CATCH) {
            Vec3 rope = this.palm();
            Vec3 to = t.m_20299_(1.0F);
            BlockHitResult wall = this.m_9236_().m_45547_(new ClipContext(
                rope, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
            // A failed catch sets a 120-tick cooldown and jumps the clock to 35, so the attack
            // ends 12 ticks later at 47. A successful grasp sets 360 at the crush.
            if (this.m_20270_(t) > 24.0 || wall != null && wall.m_6662_() == HitResult.Type.BLOCK) {
                this.sound(SoundEvents.f_11937_, 1.0F, 0.6F);
                this.graspCooldown = 120;
                this.attackTicks = 35;
            } else {
                this.held = t;
                this.heldFrom = t.m_20182_();
                EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 71, this.m_20185_(), this.m_20186_(),
                    this.m_20189_(), t.m_19879_(), 0.0, 0.0, this.m_19879_(), 21), this.m_9236_().m_46472_());
                this.sound(EternitySounds.OMEN_STARE.get(), 2.0F, 0.7F);
                this.sound(SoundEvents.f_11862_, 2.0F, 0.5F);
            }
        }
        LivingEntity h = this.held;
        if (h != null && s > GRASP_CATCH && s < GRASP_CRUSH) {
            if (!h.m_6084_() || h.m_9236_() != this.m_9236_()) {
                this.release();
            } else {
                // Lift 3.2 blocks over ten ticks, easing out, then hold there.
                float k = Math.min(1.0F, (s - GRASP_CATCH) / 10.0F);
                Vec3 up = this.heldFrom.m_82520_(0, 3.2 * (1.0 - (1.0 - k) * (1.0 - k)), 0);
                h.m_20256_(Vec3.f_82478_);
                h.f_19789_ = 0.0F;
                if (h instanceof ServerPlayer sp) {
                    sp.m_6021_(up.f_82479_, up.f_82480_, up.f_82481_);
                } else {
                    h.m_6034_(up.f_82479_, up.f_82480_, up.f_82481_);
                }
            }
        }
        if (s == GRASP_CRUSH) {
            this.graspCooldown = 360;
            if (h != null) {
                this.release();
                Vec3 away = flat(h.m_20182_().m_82546_(this.m_20182_()));
                this.fx((byte) 70, h.m_20182_().m_82520_(0, h.m_20206_() * 0.6, 0), new Vec3(away.f_82479_, -1.0, away.f_82481_), h.m_19879_(), 2);
                this.sound(SoundEvents.f_11913_, 2.5F, 0.7F);
                this.sound(SoundEvents.f_12057_, 2.0F, 0.5F);
                // A negative up skips the clearing of downward speed in harm, so the target is
                // driven downward.
                this.harm(h, 0.18F, away, 1.2, -1.4);
                if (h == this.target()) this.opening = true;
            }
        }
        if (s >= GRASP_CRUSH + 16) this.done();
    }

    // ---- Shots in flight -----------------------------------------------------

    /** Ticks before the first shard is loosed. */
    private static final int TELL = 16;

    /** Advance every shot: shards wait until {@code looseAt}, then fly; a shot bursts
     *  on a block, near a living entity, or after its flight time. */
    private void tickShots() {
        // The loop runs over a copy because bursting removes shots from the list. The contains
        // check skips any shot already removed earlier in this pass.
        for (Shot shot : new ArrayList<>(this.shots)) {
            if (!this.shots.contains(shot)) continue;
            shot.age++;
            if (shot.age < shot.looseAt) continue;
            // A shard does not move on the tick it is loosed; it only gains its velocity. Orbs
            // have looseAt 0, so they start flying at age 1.
            if (!shot.orb && shot.age == shot.looseAt) { this.loose(shot); continue; }
            Vec3 next = shot.pos.m_82549_(shot.vel);
            // Flight time is counted from looseAt: 80 ticks for an orb and 40 for a shard.
            boolean burst = shot.age - shot.looseAt > (shot.orb ? 80 : 40);
            BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(shot.pos, next,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
            if (hit != null && hit.m_6662_() == HitResult.Type.BLOCK) {
                // On a block hit the shot stops at the hit point and bursts there, so a burst is
                // never placed inside the block.
                next = hit.m_82450_();
                burst = true;
            }
            for (LivingEntity e : this.near(shot.pos, 10.0)) {
                Vec3 body = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0);
                // The test runs against the whole segment moved this tick, so a fast shard cannot
                // pass through a body between two ticks. The hit radius is 1.5 for an orb or 0.9
                // for a shard, plus 0.3 of the body width.
                if (closest(shot.pos, next, body).m_82554_(body) <
                    (shot.orb ? 1.5 : 0.9) + e.m_20205_() * 0.3) {
                    burst = true;
                }
            }
            shot.pos = next;
            if (burst) {
                this.shots.remove(shot);
                if (shot.orb) this.nova(shot);
                else this.shatter(shot);
            }
        }
    }

    /** Loose a shard at its target, leading its movement, or straight ahead. */
    private void loose(Shot shot) {
        LivingEntity t = shot.at;
        // Shards fly at 1.5 blocks per tick plus 0.1 per phase. A shard whose target is gone flies
        // 10 blocks straight ahead along his facing.
        double pace = 1.5 + 0.1 * this.phase();
        Vec3 aim = t != null && t.m_6084_() && t.m_9236_() == this.m_9236_()
            ? lead(t, shot.pos, pace)
            : shot.pos.m_82549_(this.forwardOf().m_82490_(10.0));
        shot.vel = aim.m_82546_(shot.pos).m_82541_().m_82490_(pace);
        this.fx((byte) 74, shot.pos, shot.vel, shot.id, 45);
        this.m_9236_().m_6263_(null, shot.pos.f_82479_, shot.pos.f_82480_, shot.pos.f_82481_,
            SoundEvents.f_11687_, SoundSource.HOSTILE, 1.5F, 0.5F);
        this.m_9236_().m_6263_(null, shot.pos.f_82479_, shot.pos.f_82480_, shot.pos.f_82481_,
            SoundEvents.f_11985_, SoundSource.HOSTILE, 1.5F, 1.6F);
    }

    /** A shard bursts: small damage in a 2.2-block radius. */
    private void shatter(Shot shot) {
        Vec3 at = shot.pos;
        this.fxAt((byte) 75, at, 1.0, 0, 0, shot.id, 0);
        this.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11983_,
            SoundSource.HOSTILE, 1.5F, 0.8F);
        for (LivingEntity e : this.near(at, 2.2)) {
            // A loosed shard pushes along its flight. One that bursts before moving pushes away
            // from the burst point.
            this.harm(e, 0.06F, shot.vel.m_82556_() > 0 ? flat(shot.vel) : flat(e.m_20182_().m_82546_(at)), 0.5, 0.25);
        }
    }

    /** The orb bursts: damage in a 5-block radius, heavier within 2.5. */
    private void nova(Shot shot) {
        Vec3 at = shot.pos;
        this.fxAt((byte) 78, at, 5.0, 0.0, 0.0, shot.id, 0);
        this.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11913_,
            SoundSource.HOSTILE, 3.0F, 0.6F);
        this.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, EternitySounds.RIFT_IMPACT.get(),
            SoundSource.HOSTILE, 2.0F, 0.8F);
        for (LivingEntity e : this.near(at, 5.0)) {
            double d = Math.sqrt(e.m_20275_(at.f_82479_, at.f_82480_, at.f_82481_));
            // Example: a body 2 blocks from the burst takes 22% of its share, while one 4 blocks
            // away takes 13%.
            this.harm(e, d < 2.5 ? 0.22F : 0.13F, flat(e.m_20182_().m_82546_(at)), 1.5, 0.7);
        }
    }

    private List<LivingEntity> near(Vec3 at, double reach) {
        List<LivingEntity> all = new ArrayList<>();
        // The box is grown by 2 extra blocks so that wide bodies, which the distance test allows
        // out to reach plus width, are still found.
        for (LivingEntity e : this.m_9236_().m_45976_(LivingEntity.class, new AABB(at, at).m_82400_(reach + 2.0))) {
            if (e == this || !e.m_6084_() ||
                Math.sqrt(e.m_20275_(at.f_82479_, at.f_82480_, at.f_82481_)) > reach + e.m_20205_()) continue;
            // Players count only without a prey and when not spectating; otherwise
            // only the prey, warlocks and Odin count.
            if (e instanceof Player p ? (this.prey != null || p.m_5833_())
                : !(e == this.prey || e instanceof EntityAdamWarlock || e instanceof EntityOdin)) continue;
            all.add(e);
        }
        return all;
    }

    /** Aim point ahead of {@code t} along its movement, by flight time at this pace. */
    private static Vec3 lead(LivingEntity t, Vec3 from, double pace) {
        Vec3 at = t.m_20182_().m_82520_(0, t.m_20206_() * 0.55, 0);
        // Flight time is capped at 30 ticks and only 70% of the lead is applied. Example: at 11
        // blocks and a pace of 0.55 the flight is 20 ticks, so a target stepping 0.2 blocks per
        // tick horizontally is led by 2.8 blocks.
        double flight = at.m_82554_(from) / pace;
        Vec3 step = new Vec3(t.m_20185_() - t.f_19854_, 0, t.m_20189_() - t.f_19856_);
        return at.m_82549_(step.m_82490_(Math.min(flight, 30.0) * 0.7));
    }

    private static Vec3 closest(Vec3 a, Vec3 b, Vec3 p) {
        Vec3 ab = b.m_82546_(a);
        double len2 = ab.m_82556_();
        // For a segment of near-zero length the start point is used, which avoids dividing by
        // zero.
        if (len2 < 1e-9) return a;
        double k = Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / len2, 0, 1);
        return a.m_82549_(ab.m_82490_(k));
    }

    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.f_82479_, 0, v.f_82481_);
        // Straight above or below gives no horizontal direction, so +x is used as a fixed
        // fallback.
        return f.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : f.m_82541_();
    }

    private Vec3 forwardOf() {
        float yaw = (float) Math.toRadians(this.m_146908_());
        return new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
    }

    /** Send an effect to every player in this dimension. */
    private void fx(byte type, Vec3 at, Vec3 dir, int id, int time) {
        EternityNetwork.sendToDimension(new MsgTribunalFx(type,
            at.f_82479_, at.f_82480_, at.f_82481_, dir.f_82479_, dir.f_82480_, dir.f_82481_, id, time),
            this.m_9236_().m_46472_());
    }

    private void fxAt(byte type, Vec3 at, double sx, double sy, double sz, int id, int time) {
        EternityNetwork.sendToDimension(new MsgTribunalFx(type,
            at.f_82479_, at.f_82480_, at.f_82481_, sx, sy, sz, id, time),
            this.m_9236_().m_46472_());
    }

    /** Damage {@code e} by a share of health and push it away. */
    private void harm(LivingEntity e, float share, Vec3 away, double out, double up) {
        // While hunting a prey, players are never harmed.
        if (this.prey != null && e instanceof Player) return;
        if (e instanceof EntityOdin) {
            e.m_6469_(EternityDamage.wielded("magus", this), e.m_21233_() * share);
            return;
        }
        // Warlocks are knocked back; they are damaged only in boss mode.
        if (e instanceof EntityAdamWarlock w) {
            w.knocked(away, out, 0.8);
            // Warlocks are always knocked back, but they take damage only in boss mode, at 40% of
            // the share.
            if (this.bossFight) w.m_6469_(
                EternityDamage.wielded("magus", this), w.m_21233_() * share * 0.4F);
            return;
        }
        if (e instanceof Player p && !p.m_5833_()) {
            EntityDestroyerArmor.strike(p, EternityDamage.wielded("magus", this), share);
            if (!p.m_6084_()) return;
            // For an upward or level push, any falling speed is cleared first so the push is not
            // cancelled by it.
            if (up >= 0) p.m_20256_(p.m_20184_().m_193103_(Direction.Axis.Y, Math.max(p.m_20184_().f_82480_, 0)));
            p.f_19789_ = 0;
            EntityDestroyerArmor.shove(p, away.f_82479_ * out, up, away.f_82481_ * out);
        }
    }

    // ---- Client animation ----------------------------------------------------

    private float powerFor(Pose p, int t) {
        float base = switch (p) {
            case PALM, BACKHAND, KNEE -> 1.0F;
            case HAMMER, BLAST -> 1.25F;
            case STAGGER, STAND, FLUNG -> 0.15F;
            // CRUSH ramps from 0.5 to 1.1 until the close at tick 56, holds 1.4 for ten ticks,
            // then drops to 0.35.
            case CRUSH -> t < CRUSH_CLOSE ? 0.5F + 0.6F * t / CRUSH_CLOSE
                : t < CRUSH_CLOSE + 10 ? 1.4F : 0.35F;   // the close, the hold, the release
            case TAKE -> t < 10 ? 0.7F : 1.2F;
            case VANISH, APPEAR, BLINK_OUT, BLINK_IN -> 1.4F;
            case STIR -> 0.05F;
            case SLOT, DON, CRADLE -> 0.8F;
            // POWER ramps from 0.7 to 1.6 over its 400 ticks.
            case POWER -> 0.7F + 0.9F * Math.min(1.0F, t / (float) POWER_TICKS);
            case SNAP -> 1.7F;
            case REGARD, FLOAT -> 0.25F;
            case POINT, GRIP, GUARD -> 0.55F;
            case BLOCK, CATCH, DESCEND, CARRY -> 0.75F;
            case SLEEP -> 0.0F;
            case STRUGGLE -> 1.1F;
            case SPENT -> 0.2F;
            default -> 0.3F;
        };
        // Crowned, the power never drops below 0.6.
        if (this.isCrowned()) return Math.max(base, 0.60F);
        return base;
    }

    /** Advance the pose timer, the smoothed velocity, body lean, power and trail. */
    private void clientTick() {
        this.clientPoseTicks++;

        double vx = this.m_20185_() - this.f_19854_, vy = this.m_20186_() - this.f_19855_, vz = this.m_20189_() - this.f_19856_;
        this.velX += (vx - this.velX) * 0.6;
        this.velY += (vy - this.velY) * 0.6;
        this.velZ += (vz - this.velZ) * 0.6;
        double speed = Math.sqrt(this.velX * this.velX + this.velY * this.velY + this.velZ * this.velZ);
        // Velocity in the body's frame: along his facing, and across it.
        float yaw = (float) Math.toRadians(this.m_146908_());
        // Forward and sideways speed are taken along his yaw. Example: yaw 0 with motion along +z
        // gives all of it as forward speed.
        double fwd = -this.velX * Mth.m_14031_(yaw) + this.velZ * Mth.m_14089_(yaw);
        double side = this.velX * Mth.m_14089_(yaw) + this.velZ * Mth.m_14031_(yaw);
        this.prevBodyPitch = this.bodyPitch;
        this.prevBodyRoll = this.bodyRoll;
        // Lean forward into movement (up to 20°, back to -14°) and roll with sideways motion.
        this.bodyPitch += ((float) Mth.m_14008_(fwd * 30.0, -14.0, 20.0) - this.bodyPitch) * 0.15F;
        this.bodyRoll += ((float) Mth.m_14008_(-side * 30.0, -12.0, 12.0) - this.bodyRoll) * 0.15F;
        this.prevPower = this.power;
        this.power += (this.powerFor(this.pose(), this.clientPoseTicks) - this.power) * 0.2F;

        // Shift older samples back and record the current one.
        for (int i = TRAIL - 1; i > 0; i--) System.arraycopy(this.trail[i - 1], 0, this.trail[i], 0, 7);
        this.trail[0][0] = this.m_20185_();
        this.trail[0][1] = this.m_20186_();
        this.trail[0][2] = this.m_20189_();
        this.trail[0][3] = this.m_146908_();
        this.trail[0][4] = this.bodyPitch;
        this.trail[0][5] = this.bodyRoll;
        // Spread grows with speed above 0.3 blocks/tick; zero while away.
        this.trail[0][6] = this.isAway() ? 0.0 : Mth.m_14008_((speed - 0.3) / 1.0, 0.0, 1.0);
        this.trailCount = Math.min(TRAIL, this.trailCount + 1);

        if (this.burn() > 0 && !this.isAway()) this.smoulder();
    }

    /** Smoke, dust and sparks at his hand, stronger shortly after the burn rose. */
    private void smoulder() {
        // Freshness falls from 1 to 0 over 160 ticks after burntAt. The initial -1000 starts it at
        // 0. Example: a fresh burn spawns on 95% of ticks, falling to 25% once it is stale.
        float fresh = Math.max(0.0F, 1.0F - (this.f_19797_ - this.burntAt) / 160.0F);
        if (this.f_19796_.m_188501_() > 0.25F + 0.70F * fresh) return;
        float yaw = (float) Math.toRadians(this.f_20883_);
        Vec3 fwd = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
        Vec3 side = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        // The hand is raised during SNAP, low at his side otherwise.
        boolean up = this.pose() == Pose.SNAP;
        Vec3 hand = this.m_20182_().m_82520_(0, up ? 2.6 : 0.95, 0)
            .m_82549_(side.m_82490_(up ? 0.35 : 0.48)).m_82549_(fwd.m_82490_(up ? 0.0 : 0.12));
        double y = this.f_19796_.m_188500_() * 0.7;
        Vec3 pos = hand.m_82520_(0, up ? -y : y, 0);
        this.m_9236_().m_7106_(ParticleTypes.f_123762_,
            pos.f_82479_ + (this.f_19796_.m_188500_() - 0.5) * 0.15, pos.f_82480_,
            pos.f_82481_ + (this.f_19796_.m_188500_() - 0.5) * 0.15,
            0, 0.02 + this.f_19796_.m_188500_() * 0.02, 0);
        if (this.f_19796_.m_188501_() < 0.15F + 0.60F * fresh) this.m_9236_().m_7106_(
            new DustParticleOptions(
                new Vector3f(1.0F, (float) (0.42 + this.f_19796_.m_188500_() * 0.2), 0.05F), 1.0F),
            pos.f_82479_ + (this.f_19796_.m_188500_() - 0.5) * 0.2, pos.f_82480_,
            pos.f_82481_ + (this.f_19796_.m_188500_() - 0.5) * 0.2, 0, 0, 0);
        if (fresh > 0.7F && this.f_19796_.m_188501_() < 0.3F)
            this.m_9236_().m_7106_(ParticleTypes.f_123756_,
                hand.f_82479_, hand.f_82480_, hand.f_82481_, 0, 0, 0);
    }

    // ---- Combat --------------------------------------------------------------

    /** Only damage from players, Odin or warlocks lands, and only while fighting or
     *  in boss mode; the kill damage type goes through normally. In boss mode a hit
     *  is capped, warlock hits are scaled, threat is recorded, and health never drops
     *  below 1 — reaching it counts as a break. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // On the client only the kill damage type is passed on. Every other hit is decided on the
        // server.
        if (this.m_9236_().f_46443_) return source.m_276093_(DamageTypes.f_268724_) && super.m_6469_(source, amount);
        if (source.m_276093_(DamageTypes.f_268724_)) return super.m_6469_(source, amount);
        Entity by = source.m_7639_();
        boolean champion = by instanceof ServerPlayer sp && !sp.m_5833_();
        boolean odin = by instanceof EntityOdin;
        boolean ally = by instanceof EntityAdamWarlock;
        if (!this.fighting && !this.bossFight) return false;
        if (!champion && !odin && !ally) return false;
        // The counter is set to 20 on each accepted hit, and further hits are refused while it is
        // above 10.
        if (this.f_19802_ > 10) return false;
        if (this.bossFight && this.guarded) return false;
        if (this.bossFight && this.isAway()) return false;
        // Hits are counted before the boss check, so outside boss mode phase() rises with every 8
        // accepted hits.
        this.hits++;
        this.f_19802_ = 20;
        this.m_9236_().m_7605_(this, (byte) 2);
        this.sound(SoundEvents.f_11668_, 0.5F, 1.8F);
        if (!this.bossFight) return true;
        // Players and Odin deal their full amount, and warlocks only the configured share. Either
        // way a single hit is capped at the configured fraction of maximum health.
        float dealt = Math.min(
            champion || odin ? amount : amount * (float) EternityConfig.magus.warlockShare,
            this.m_21233_() * (float) EternityConfig.magus.maxHitFraction);
        // Threat is recorded even when the hit deals nothing.
        this.threat.merge(by.m_19879_(), champion ? 2.5F : odin ? 2.0F : 1.2F, Float::sum);
        // Written as a negated comparison so that NaN is also treated as no damage.
        if (!(dealt > 0.0F)) return true;
        float left = this.m_21223_() - dealt;
        if (left <= 1.0F) {
            this.m_21153_(1.0F);
            // Health stops at 1. A break is counted once per fall to 1 and is not counted again
            // until takeBroken() clears the flag.
            if (!this.broken) { this.broken = true; this.breaks++; }
        } else this.m_21153_(left);
        this.bossInfo.m_142711_(this.m_21223_() / this.m_21233_());
        return true;
    }

    /** Outside a fight, only the kill damage type reaches him. */
    @Override
    public boolean m_6673_(DamageSource source) {
        if (this.fighting || this.bossFight) return false;
        return !source.m_276093_(DamageTypes.f_268724_);
    }

    /** In boss mode he does not die: health is set back to 1. */
    @Override
    public void m_6667_(DamageSource cause) {
        // Health is set back to 1 instead of dying while boss mode is on.
        if (this.bossFight) { this.m_21153_(1.0F); return; }
        super.m_6667_(cause);
    }

    /** A sleeper reports a main-hand interaction to the story director. */
    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (this.sleeper && !this.m_9236_().f_46443_ && hand == InteractionHand.MAIN_HAND
            && player instanceof ServerPlayer sp)
            StoryDirector.INSTANCE.touchSleeper(sp,
                BlockPos.m_274561_(this.m_20185_(), this.m_20186_(), this.m_20189_()));
        // Non-sleepers pass the interaction on.
        return this.sleeper ? InteractionResult.m_19078_(this.m_9236_().f_46443_) : InteractionResult.PASS;
    }

    // ---- No knockback, fall damage, pushing or despawning --------------------

    @Override public void m_147240_(double strength, double x, double z) {}
    @Override public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override protected void m_7324_(Entity entity) {}
    @Override public boolean m_6785_(double distance) { return false; }
    @Override protected boolean m_6125_() { return false; }
    @Override public boolean m_142391_() { return false; }

    /**
     * The argument is compared against 256 squared.
     */
    @Override
    public boolean m_6783_(double distance) { return distance < 256.0 * 256.0; }

    @Override
    public AABB m_6921_() { return this.m_20191_().m_82400_(4.0); }

    @Override
    public boolean m_5830_() { return false; }

    @Override
    protected float m_6431_(net.minecraft.world.entity.Pose pose, EntityDimensions size) {
        return 1.95F;
    }

    private void sound(SoundEvent sound, float volume, float pitch) {
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), sound,
            SoundSource.HOSTILE, volume, pitch);
    }

    /** A shard or orb in flight. */
    private static final class Shot {
        /**
         * The id comes from nextShot and ties the effect messages to this shot.
         */
        final int id;
        final boolean orb;
        /**
         * Orbs use 0. A shard's delay is counted from when it is hung.
         */
        final int looseAt; // age at which the shot starts flying
        /** Whom it is aimed at when loosed. */
        @Nullable final LivingEntity at;
        Vec3 pos, vel = Vec3.f_82478_;
        int age;
        Shot(int id, boolean orb, Vec3 pos, int looseAt, @Nullable LivingEntity at) {
            this.id = id; this.orb = orb; this.pos = pos; this.looseAt = looseAt; this.at = at;
        }
    }
}
