/*
 * A hovering boss mob that, on the server, eases its body toward a hover point, circles its target
 * and runs one timed attack at a time, while clients derive gait, running and body pitch from
 * synced pose, facing and position data. On the server each tick goes in this order: pose timing,
 * cooldown and threat decay, the fight logic, then the free-flying spear, ravens, strike marks and
 * ground ring, and last the hover step and turning. Attacks count attackTicks up from 1 and time
 * their events against the pose lengths, and done() hands control back to circling. Damage is
 * capped per hit and only accepted during a fight; a hit that would bring health to 1 or below
 * starts a driven retreat that heals the boss and then resumes the fight. Visual effects reach
 * clients as MsgTribunalFx messages, and projectiles are told apart by ids from nextId.
 */
package com.veldeno.eternity.entity;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.story.StoryDirector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.core.Rotations;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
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

public class EntityOdin extends Mob {

	/**
	 * Poses are synced as an ordinal in the low byte of POSE; ticks() gives the length used when
	 * perform is called with a hold of 0, and 30 for any pose without its own constant.
	 */
	public enum Pose {
		STAND, GALLOP, CHARGE, DESCEND, REAR, STOMP, THROW, CATCH, CALL, SLAM, POINT, CRADLE;

		public int ticks() {
			return switch (this) {
				case REAR -> REAR_TICKS;
				case STOMP -> STOMP_TICKS;
				case THROW -> THROW_TICKS;
				case CATCH -> CATCH_TICKS;
				case CALL -> CALL_TICKS;
				case SLAM -> SLAM_TICKS;
				case POINT -> POINT_TICKS;
				default -> 30;
			};
		}
	}

	/**
	 * Attack kinds are picked by weight in choose, where their ordinals index the weight array.
	 */
	private enum Attack { CHARGE, THROW, ODINFORCE, BIFROST, RAVENS, STOMP }

	/**
	 * Pose lengths in ticks; the *_HIT and THROW_RELEASE values are the tick within a pose at
	 * which the strike or release happens, and the attack methods line their events up with them.
	 */
	public static final int REAR_TICKS = 34;
	public static final int STOMP_TICKS = 22;
	public static final int STOMP_HIT = 8;
	public static final int THROW_TICKS = 26;
	public static final int THROW_RELEASE = 13;
	public static final int CATCH_TICKS = 12;
	public static final int CALL_TICKS = 34;
	public static final int SLAM_TICKS = 24;
	public static final int SLAM_HIT = 9;
	public static final int POINT_TICKS = 40;

	/**
	 * SCALE multiplies body-relative heights such as the spear hand at 2.755 * SCALE and the raven
	 * launch at 3.3 * SCALE.
	 */
	public static final float SCALE = 1.15F;
	public static final double HAND_HEIGHT = 2.9;

	/**
	 * POSE packs three fields: bits 0-7 hold the pose ordinal, bits 8-15 a counter that perform
	 * increments, and clients read the bits from 16 up as a starting tick count.
	 */
	private static final EntityDataAccessor<Integer> POSE = SynchedEntityData.m_135353_(
		EntityOdin.class, EntityDataSerializers.f_135028_);
	/**
	 * FACING carries the yaw in its second component and the head yaw in its third; the first is
	 * always written as 0.
	 */
	private static final EntityDataAccessor<Rotations> FACING = SynchedEntityData.m_135353_(
		EntityOdin.class, EntityDataSerializers.f_135037_);
	/**
	 * SPOT_X/Y/Z hold the server position; SPOT_Y starts at -1000, so any value below -999 means
	 * nothing has been published yet.
	 */
	private static final EntityDataAccessor<Float> SPOT_X = SynchedEntityData.m_135353_(
		EntityOdin.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> SPOT_Y = SynchedEntityData.m_135353_(
		EntityOdin.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> SPOT_Z = SynchedEntityData.m_135353_(
		EntityOdin.class, EntityDataSerializers.f_135029_);
	/**
	 * SPEAR is true while the spear is in hand and false while a thrown Spear is in flight.
	 */
	private static final EntityDataAccessor<Boolean> SPEAR = SynchedEntityData.m_135353_(
		EntityOdin.class, EntityDataSerializers.f_135035_);
	private static final EntityDataAccessor<ItemStack> GAUNTLET = SynchedEntityData.m_135353_(
		EntityOdin.class, EntityDataSerializers.f_135033_);

	/**
	 * Thrown spear, simulated on the server only; clients learn about it through effect messages
	 * that carry its id. It homes on at during its first 16 ticks, and setting returning sends it
	 * back to the hand, with age restarting at 0.
	 */
	private static final class Spear {
		final int id;
		Vec3 pos;
		Vec3 vel;
		@Nullable final LivingEntity at;
		int age;
		boolean returning;
		Spear(int id, Vec3 pos, Vec3 vel, @Nullable LivingEntity at) {
			this.id = id;
			this.pos = pos;
			this.vel = vel;
			this.at = at;
		}
	}

	/**
	 * pecks counts hits on the target, and three of them send the raven home; away is the number
	 * of ticks left circling the target after a peck before it dives again.
	 */
	private static final class Raven {
		final int id;
		Vec3 pos;
		Vec3 vel;
		final LivingEntity at;
		int age;
		int pecks;
		int away;
		Raven(int id, Vec3 pos, Vec3 vel, LivingEntity at) {
			this.id = id;
			this.pos = pos;
			this.vel = vel;
			this.at = at;
		}
	}

	/**
	 * strikeAt is an absolute value of f_19797_, which tickMarks compares against, not a count
	 * relative to the attack.
	 */
	private static final class Mark {
		final Vec3 at;
		final int strikeAt;
		Mark(Vec3 at, int strikeAt) {
			this.at = at;
			this.strikeAt = strikeAt;
		}
	}

	/**
	 * rest is the pose returned to when a timed hold runs out.
	 */
	private Pose rest = Pose.STAND;
	private int poseTicks;
	/**
	 * A holdFor of -1 keeps the current pose until something else is performed.
	 */
	private int holdFor = -1;
	/**
	 * While hoverAt is non-null, each tick moves the body a fraction rate of the remaining gap,
	 * capped at maxStep.
	 */
	@Nullable private Vec3 hoverAt;
	private double rate = 0.1;
	private double maxStep = 1.25;
	/**
	 * focus is what the head turns toward, and the body too when it is barely moving; watching
	 * refreshes focus to that entity's eye every tick.
	 */
	@Nullable private Entity watching;
	@Nullable private Vec3 focus;
	/**
	 * faceNow sets facingLocked and look and watch clear it; while it is set, the automatic
	 * turning in the tick is skipped.
	 */
	private boolean facingLocked;

	private boolean fighting;
	/**
	 * guarded refuses every hit not accepted by source(); holding stops a new attack from
	 * starting.
	 */
	private boolean guarded;
	private boolean holding;
	/**
	 * targetId names the player being fought; target() replaces it when that player is gone, a
	 * spectator or too far away.
	 */
	@Nullable private UUID targetId;
	@Nullable private EntityMagus magus;
	@Nullable private EntityAdamWarlock warlock;

	/**
	 * attack is the running attack, or null while circling; lastAttack gets weight 0 in the next
	 * choose, so the same attack cannot be picked twice in a row.
	 */
	@Nullable private Attack attack;
	@Nullable private Attack lastAttack;
	/**
	 * attackTicks counts from 1 on the first tick an attack runs; nextAttack counts down while
	 * circling.
	 */
	private int attackTicks;
	private int nextAttack = 60;
	/**
	 * aimed is the entity the running attack is on, chosen by pick, and it may differ from the
	 * target.
	 */
	@Nullable private LivingEntity aimed;

	/**
	 * circle is the orbit angle in radians; ravensCooldown blocks a new raven attack for 260 ticks
	 * after a launch.
	 */
	private float circle;
	private int ravensCooldown;

	/**
	 * Threat per entity id: raised by each accepted hit, decayed each tick, and added to that
	 * entity's weight in pick.
	 */
	private final Map<Integer, Float> threat = new HashMap<>();

	/**
	 * chargeDir and chargeTo are fixed when the charge launches; chargeEnd is the attack tick
	 * after which the charge stops.
	 */
	private Vec3 chargeDir = Vec3.f_82478_;
	private Vec3 chargeTo = Vec3.f_82478_;
	private int chargeEnd;
	/**
	 * struck holds the ids already hit by the current charge or ring so that each is hit once;
	 * choose clears it, and so does spawning a ring.
	 */
	private final Set<Integer> struck = new HashSet<>();

	@Nullable private Spear spear;
	private final List<Raven> ravens = new ArrayList<>();
	private final List<Mark> marks = new ArrayList<>();
	/**
	 * A ringAge of -1 means there is no ring; otherwise it counts from 1 to 18 as the ring grows
	 * around ringAt.
	 */
	@Nullable private Vec3 ringAt;
	private int ringAge = -1;
	/**
	 * nextId numbers spears and ravens from one counter, so effect messages can tell every
	 * projectile apart.
	 */
	private int nextId;

	/**
	 * driven is -1 normally and counts up from 0 during the retreat that starts when a hit would
	 * leave 1 health or less.
	 */
	private int driven = -1;
	private Vec3 drivenFrom = Vec3.f_82478_;
	private Vec3 drivenTo = Vec3.f_82478_;

	private final ServerBossEvent bossInfo = (ServerBossEvent) new ServerBossEvent(
		Component.m_237113_("Odin, the Allfather"), BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_10)
		.m_7003_(true);

	/**
	 * Client-side animation state: clientPoseTicks restarts on each POSE change, at which point
	 * poseLast is copied into poseFrom, and clientTick eases gait, running and bodyPitch while
	 * keeping a prev copy of each.
	 */
	public int clientPoseTicks;
	public final float[] poseFrom = new float[48];
	public final float[] poseLast = new float[48];
	public float gait;
	public float prevGait;
	public float running;
	public float prevRunning;
	public double velX, velY, velZ;
	public float bodyPitch;
	public float prevBodyPitch;

	public EntityOdin(Level world) {
		this(EternityEntities.ODIN.get(), world);
	}

	public EntityOdin(EntityType<? extends EntityOdin> type, Level world) {
		super(type, world);
		this.m_20242_(true);
		this.f_19794_ = true;
		this.f_21364_ = 0;
		this.f_19811_ = true;
		this.bossInfo.m_8321_(false);
	}

	/**
	 * Registers the defaults: STAND pose, spear in hand, an empty gauntlet, and SPOT_Y at -1000 as
	 * the unpublished marker that syncSpot and the interpolation override test for.
	 */
	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(POSE, Pose.STAND.ordinal());
		this.f_19804_.m_135372_(FACING, new Rotations(0F, 0F, 0F));
		this.f_19804_.m_135372_(SPOT_X, 0F);
		this.f_19804_.m_135372_(SPOT_Y, -1000F);
		this.f_19804_.m_135372_(SPOT_Z, 0F);
		this.f_19804_.m_135372_(SPEAR, true);
		this.f_19804_.m_135372_(GAUNTLET, ItemStack.f_41583_);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.m_21552_()
			.m_22268_(Attributes.f_22276_, EternityConfig.odin.health)
			.m_22268_(Attributes.f_22278_, 1.0);
	}

	/**
	 * On clients, any POSE change restarts clientPoseTicks from the bits above 16, and that
	 * includes a new counter value with the same pose. perform never writes those bits, so the
	 * count restarts at 0. poseLast is also snapshotted into poseFrom.
	 */
	@Override
	public void m_7350_(EntityDataAccessor<?> key) {
		super.m_7350_(key);
		if (POSE.equals(key) && this.m_9236_().f_46443_) {
			this.clientPoseTicks = this.f_19804_.m_135370_(POSE) >>> 16;
			System.arraycopy(this.poseLast, 0, this.poseFrom, 0, this.poseLast.length);
		}
	}

	/**
	 * Masks out the counter; an ordinal past the end of the enum falls back to STAND.
	 */
	public Pose pose() {
		int ordinal = this.f_19804_.m_135370_(POSE) & 0xff;
		return ordinal < Pose.values().length ? Pose.values()[ordinal] : Pose.STAND;
	}

	/**
	 * The server and the client keep separate counters: perform resets the server's, and the POSE
	 * change callback resets the client's.
	 */
	public int poseTicks() {
		return this.m_9236_().f_46443_ ? this.clientPoseTicks : this.poseTicks;
	}

	public boolean hasSpear() {
		return this.f_19804_.m_135370_(SPEAR);
	}

	public void spear(boolean in) {
		this.f_19804_.m_135381_(SPEAR, in);
	}

	public ItemStack gauntlet() {
		return this.f_19804_.m_135370_(GAUNTLET);
	}

	public void holdGauntlet(ItemStack s) {
		this.f_19804_.m_135381_(GAUNTLET, s.m_41777_());
	}

	/**
	 * Blade position by pose, relative to the body: it goes up by a height scaled by SCALE * 0.87
	 * (CALL gives 5.4 * 1.15 * 0.87 ≈ 5.40), forward 2.6 for CHARGE and POINT or 0.2 otherwise,
	 * and 0.55 sideways along s, which is forward turned a quarter turn in the horizontal plane.
	 */
	public Vec3 bladeAt() {
		Vec3 f = this.forwardOf();
		Vec3 s = new Vec3(-f.f_82481_, 0, f.f_82479_);
		double up = this.pose() == Pose.CALL ? 5.4 : this.pose() == Pose.CHARGE || this.pose() == Pose.POINT ? 3.0 : 4.6;
		double fwd = this.pose() == Pose.CHARGE || this.pose() == Pose.POINT ? 2.6 : 0.2;
		return this.m_20182_().m_82520_(0, up * SCALE * 0.87, 0).m_82549_(f.m_82490_(fwd)).m_82549_(s.m_82490_(0.55));
	}

	public Vec3 chest() {
		return this.m_20182_().m_82520_(0, 2.55 * SCALE, 0).m_82549_(this.forwardOf().m_82490_(0.1));
	}

	public EntityOdin perform(Pose pose) {
		return this.perform(pose, -1);
	}

	/**
	 * A hold of 0 uses the pose's own length, a negative hold keeps the pose until another is
	 * performed, and a positive hold returns to rest after that many ticks. The counter in bits
	 * 8-15 wraps at 256, so playing the same pose again still changes the synced value: 0x0304
	 * (counter 3, REAR) followed by STOMP becomes 0x0405. Resetting poseTicks restarts the hold
	 * countdown that each server tick checks.
	 */
	public EntityOdin perform(Pose pose, int holdFor) {
		this.poseTicks = 0;
		this.holdFor = holdFor == 0 ? pose.ticks() : holdFor;
		int seq = ((this.f_19804_.m_135370_(POSE) >>> 8) & 0xff) + 1 & 0xff;
		this.f_19804_.m_135381_(POSE, (seq << 8) | pose.ordinal());
		return this;
	}

	/**
	 * Only sets the pose to return to; the visible pose changes through perform, which is why
	 * calls chain rest(...).perform(...).
	 */
	public EntityOdin rest(Pose pose) {
		this.rest = pose;
		return this;
	}

	/**
	 * Clears hoverAt so the hover step does not drag the body back away from the placed position.
	 */
	public void place(Vec3 at, @Nullable Vec3 facing) {
		this.hoverAt = null;
		this.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
		if (facing != null) {
			this.faceNow(facing);
		}
	}

	/**
	 * Also restores maxStep to 1.25; circle lowers it to 0.95 right after calling this.
	 */
	public EntityOdin hoverTo(@Nullable Vec3 to, double rate) {
		this.hoverAt = to;
		this.rate = rate;
		this.maxStep = 1.25;
		return this;
	}

	/**
	 * The yaw from atan2(-dx, dz) uses the same convention as forwardOf: a point toward +z gives
	 * 0° and one toward -x gives 90°. Body, head and yaw all snap at once, and the lock keeps the
	 * automatic turning from undoing them.
	 */
	public void faceNow(Vec3 to) {
		this.facingLocked = true;
		double dx = to.f_82479_ - this.m_20185_();
		double dz = to.f_82481_ - this.m_20189_();
		float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
		this.f_20883_ = yaw;
		this.f_20885_ = yaw;
		this.m_146922_(yaw);
	}

	public EntityOdin look(@Nullable Vec3 at) {
		this.watching = null;
		this.facingLocked = false;
		this.focus = at;
		return this;
	}

	public EntityOdin watch(@Nullable Entity entity) {
		this.watching = entity;
		this.facingLocked = false;
		return this;
	}

	/**
	 * Only the first call of a fight clears the attack and sets a 40-tick delay; later calls only
	 * update the allies and, when one is given, the target player.
	 */
	public void fight(@Nullable Player origin, @Nullable EntityMagus magus, @Nullable EntityAdamWarlock warlock) {
		this.magus = magus;
		this.warlock = warlock;
		if (origin != null) {
			this.targetId = origin.m_20148_();
		}
		if (!this.fighting) {
			this.fighting = true;
			this.attack = null;
			this.nextAttack = 40;
			this.rest(Pose.STAND);
		}
	}

	/**
	 * Ends the fight, drops all projectiles, marks and the ring, and keeps the body hovering where
	 * it stands.
	 */
	public void stand() {
		this.fighting = false;
		this.attack = null;
		this.aimed = null;
		this.driven = -1;
		this.clearShots();
		this.rest(Pose.STAND);
		this.hoverTo(this.m_20182_(), 0.1);
	}

	public boolean isFighting() {
		return this.fighting;
	}

	/**
	 * Showing the bar refills health and forgets all threat; in both cases the bar's progress is
	 * set from the current health.
	 */
	public void boss(boolean visible) {
		if (visible) {
			this.m_21153_(this.m_21233_());
			this.threat.clear();
		}
		this.bossInfo.m_142711_(this.m_21223_() / this.m_21233_());
		this.bossInfo.m_8321_(visible);
	}

	public void hold(boolean holding) {
		this.holding = holding;
	}

	public void guard(boolean guarded) {
		this.guarded = guarded;
	}

	/**
	 * Sends a closing effect for the spear and for each raven before dropping them, so clients
	 * hear that those ids are finished; it also clears pending marks and the ring and puts the
	 * spear back in hand.
	 */
	public void clearShots() {
		if (this.spear != null) {
			this.fxAt((byte) 85, this.spear.pos, 0.6, 0, 0, this.spear.id, 0);
			this.spear = null;
		}
		for (Raven r : this.ravens) {
			this.fxAt((byte) 89, r.pos, 0, 0, 0, r.id, 2);
		}
		this.ravens.clear();
		this.marks.clear();
		this.ringAge = -1;
		this.spear(true);
	}

	public boolean isDriven() {
		return this.driven >= 0;
	}

	/**
	 * On the server the order matters: the hover step runs after the fight logic and the
	 * projectiles, so a hoverTo set by an attack moves the body on the same tick. Clients only run
	 * clientTick after super.
	 */
	@Override
	public void m_8107_() {
		// Velocity and f_19789_ are zeroed and f_19794_ is set again on every call before super,
		// so super never starts from velocity left over from an earlier tick.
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
		// When a timed hold expires the boss returns to its rest pose, unless it is already in it.
		if (this.holdFor > 0 && this.poseTicks >= this.holdFor) {
			this.holdFor = -1;
			if (this.pose() != this.rest) {
				this.perform(this.rest);
			}
		}
		if (this.ravensCooldown > 0) {
			this.ravensCooldown--;
		}
		// Threat decays by 0.5% per tick, so it halves in about 138 ticks; entries under 0.05 are
		// dropped so the map does not keep every attacker it has ever seen.
		if (!this.threat.isEmpty()) {
			this.threat.replaceAll((k, v) -> v * 0.995F);
			this.threat.values().removeIf(v -> v < 0.05F);
		}
		// The boss bar is refreshed every 5 ticks here, and again at once in the damage method.
		if (this.f_19797_ % 5 == 0) {
			this.bossInfo.m_142711_(this.m_21223_() / this.m_21233_());
		}

		if (this.fighting) {
			this.fightTick();
		}
		this.tickSpear();
		this.tickRavens();
		this.tickMarks();
		this.tickRing();

		Vec3 before = this.m_20182_();
		// The hover step is a fraction of the remaining gap, then capped: with rate 0.1, a point
		// 10 blocks away moves the body 1 block, while one 20 away would move it 2, cut down to a
		// maxStep of 1.25. Gaps of 0.02 or less are left alone.
		if (this.hoverAt != null) {
			Vec3 to = this.hoverAt.m_82546_(this.m_20182_());
			double d = to.m_82553_();
			if (d > 0.02) {
				Vec3 step = to.m_82490_(Math.min(1, this.rate));
				if (step.m_82553_() > this.maxStep) {
					step = step.m_82541_().m_82490_(this.maxStep);
				}
				this.m_6034_(this.m_20185_() + step.f_82479_, this.m_20186_() + step.f_82480_, this.m_20189_() + step.f_82481_);
			}
		}
		// The horizontal distance moved this tick decides whether the body faces its travel
		// direction or the focus.
		Vec3 moved = this.m_20182_().m_82546_(before);
		double flatMoved = Math.sqrt(moved.f_82479_ * moved.f_82479_ + moved.f_82481_ * moved.f_82481_);

		// A removed watched entity is dropped, and focus then keeps its last eye position.
		if (this.watching != null) {
			if (this.watching.m_213877_()) {
				this.watching = null;
			} else {
				this.focus = this.watching.m_20299_(1);
			}
		}
		// Above 0.18 per tick of horizontal movement, the body turns toward its travel direction
		// at up to 14° per tick; otherwise it turns toward focus at 6°. Targets within 0.01
		// horizontally are skipped because their angle is meaningless. The head follows focus at
		// 10° per tick, or matches the body when there is no focus.
		if (!this.facingLocked) {
			Vec3 toward = flatMoved > 0.18 ? this.m_20182_().m_82549_(moved.m_82490_(10)) : this.focus;
			if (toward != null) {
				double dx = toward.f_82479_ - this.m_20185_();
				double dz = toward.f_82481_ - this.m_20189_();
				if (dx * dx + dz * dz > 0.0001) {
					float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
					this.f_20883_ = approach(this.f_20883_, yaw, flatMoved > 0.18 ? 14 : 6);
					this.m_146922_(this.f_20883_);
				}
			}
			if (this.focus != null) {
				double fx = this.focus.f_82479_ - this.m_20185_();
				double fz = this.focus.f_82481_ - this.m_20189_();
				float look = (float) Math.toDegrees(Math.atan2(-fx, fz));
				this.f_20885_ = approach(this.f_20885_, look, 10);
			} else {
				this.f_20885_ = this.m_146908_();
			}
		} else {
			this.f_20883_ = this.f_20885_ = this.m_146908_();
		}

		if (flatMoved > 0.3 && this.f_19797_ % 4 == 0) {
			this.sound(SoundEvents.f_11977_, 1.4F, 0.6F);
		}
	}

	/**
	 * Runs the facing and position sync on both sides; on clients, and while facing is locked, the
	 * body yaw is forced to match the yaw.
	 */
	@Override
	public void m_8119_() {
		super.m_8119_();
		this.syncFacing();
		this.syncSpot();
		if (this.facingLocked || this.m_9236_().f_46443_) {
			this.f_20883_ = this.m_146908_();
		}
	}

	/**
	 * The server writes FACING only when the yaw or head yaw drifts more than 0.5° from the synced
	 * value, which keeps updates rare. Clients close 60% of the wrapped difference each tick, so
	 * 10° off becomes 4° off on the next tick.
	 */
	private void syncFacing() {
		if (this.m_9236_().f_46443_) {
			Rotations r = this.f_19804_.m_135370_(FACING);
			this.m_146922_(this.m_146908_() + Mth.m_14177_(r.m_123157_() - this.m_146908_()) * 0.6F);
			this.f_20885_ += Mth.m_14177_(r.m_123158_() - this.f_20885_) * 0.6F;
			this.f_20883_ = this.m_146908_();
			return;
		}
		Rotations r = this.f_19804_.m_135370_(FACING);
		if (Math.abs(Mth.m_14177_(r.m_123157_() - this.m_146908_())) > 0.5F
			|| Math.abs(Mth.m_14177_(r.m_123158_() - this.f_20885_)) > 0.5F) {
			this.f_19804_.m_135381_(FACING, new Rotations(0, this.m_146908_(), this.f_20885_));
		}
	}

	// The server publishes its position through synced data; clients snap to it
	// when far off and ease toward it otherwise
	private void syncSpot() {
		Vec3 r = new Vec3(this.f_19804_.m_135370_(SPOT_X), this.f_19804_.m_135370_(SPOT_Y), this.f_19804_.m_135370_(SPOT_Z));
		if (this.m_9236_().f_46443_) {
			if (r.f_82480_ < -999) {
				return; // not published yet
			}
			double dx = r.f_82479_ - this.m_20185_();
			double dy = r.f_82480_ - this.m_20186_();
			double dz = r.f_82481_ - this.m_20189_();
			double d = dx * dx + dy * dy + dz * dz;
			// A squared distance of 64 means 8 blocks. Farther than that, the client snaps and
			// copies the position into the previous-position fields so old and new positions
			// agree; nearer, it closes 60% of the gap each tick.
			if (d > 64) {
				this.m_6034_(r.f_82479_, r.f_82480_, r.f_82481_);
				this.f_19854_ = this.f_19790_ = this.m_20185_();
				this.f_19855_ = this.f_19791_ = this.m_20186_();
				this.f_19856_ = this.f_19792_ = this.m_20189_();
			} else if (d > 0.000001) {
				this.m_6034_(this.m_20185_() + dx * 0.6, this.m_20186_() + dy * 0.6, this.m_20189_() + dz * 0.6);
			}
			return;
		}
		// The server republishes when the summed per-axis difference exceeds 0.002, so a boss
		// holding still sends no updates.
		if (Math.abs(r.f_82479_ - this.m_20185_())
			+ Math.abs(r.f_82480_ - this.m_20186_())
			+ Math.abs(r.f_82481_ - this.m_20189_()) > 0.002) {
			this.f_19804_.m_135381_(SPOT_X, (float) this.m_20185_());
			this.f_19804_.m_135381_(SPOT_Y, (float) this.m_20186_());
			this.f_19804_.m_135381_(SPOT_Z, (float) this.m_20189_());
		}
	}

	@Override
	public void m_6453_(double x, double y, double z, float yaw, float pitch, int lerpSteps, boolean teleport) {
		// tracker interpolation is only used until a synced position exists
		if (this.f_19804_.m_135370_(SPOT_Y) < -999) {
			super.m_6453_(x, y, z, yaw, pitch, lerpSteps, teleport);
		}
	}

	/**
	 * Moves current toward target by the wrapped difference, clamped to ±step, so it always turns
	 * the short way round. From 170° toward -170° with a step of 14 it reaches 184°, leaving the
	 * 20° gap at 6°.
	 */
	private static float approach(float current, float target, float step) {
		return current + Mth.m_14036_(Mth.m_14177_(target - current), -step, step);
	}

	/**
	 * When the stored player is missing, dead, a spectator or at least 96 blocks away, the nearest
	 * living non-spectator player within 64 becomes the new target; a null result makes fightTick
	 * do nothing that tick.
	 */
	@Nullable
	private LivingEntity target() {
		Player origin = this.targetId == null ? null : this.m_9236_().m_46003_(this.targetId);
		if (origin == null || !origin.m_6084_() || origin.m_5833_() || origin.m_20280_(this) >= 96 * 96) {
			Player near = this.m_9236_().m_45930_(this, 64);
			if (near != null && near.m_6084_() && !near.m_5833_()) {
				this.targetId = near.m_20148_();
				return near;
			}
			return null;
		}
		return origin;
	}

	/**
	 * The driven retreat takes priority over everything else. With no attack running, the boss
	 * circles whoever onNow returns and counts nextAttack down; while holding, the max with 20
	 * followed by the decrement leaves it at 19, so no attack starts. A running attack is dropped
	 * through done() as soon as its aimed entity dies or changes level.
	 */
	private void fightTick() {
		if (this.driven >= 0) {
			this.drivenTick();
			return;
		}
		LivingEntity target = this.target();
		if (target == null) {
			return;
		}

		if (this.attack == null) {
			LivingEntity on = this.onNow(target);
			this.circle(on, 11, 0.05);
			this.watch(on);
			if (this.holding) {
				this.nextAttack = Math.max(this.nextAttack, 20);
			}
			if (--this.nextAttack <= 0) {
				this.choose(target);
			}
			return;
		}

		if (this.aimed == null || !this.aimed.m_6084_() || this.aimed.m_9236_() != this.m_9236_()) {
			this.done();
			return;
		}
		this.attackTicks++;
		switch (this.attack) {
			case CHARGE -> this.charge(this.aimed);
			case THROW -> this.throwSpear(this.aimed);
			case ODINFORCE -> this.odinforce(this.aimed);
			case BIFROST -> this.bifrost(this.aimed);
			case RAVENS -> this.ravens(this.aimed);
			case STOMP -> this.stomp(this.aimed);
		}
	}

	/**
	 * The orbit angle advances 0.02 rad per tick, about 314 ticks per lap, at the given radius
	 * around on. The hover height stays at least 0.2 above the ground and no lower than 1 below
	 * on. GALLOP starts when the hover point is more than 3 away and STAND returns under 1.5, and
	 * the gap between the two keeps the pose from switching back and forth.
	 */
	private void circle(LivingEntity on, double radius, double rate) {
		this.circle += 0.02F;
		Vec3 at = on.m_20182_().m_82520_(Math.cos(this.circle) * radius, 0, Math.sin(this.circle) * radius);
		this.hoverTo(new Vec3(at.f_82479_, Math.max(this.groundUnder(at) + 0.2, on.m_20186_() - 1), at.f_82481_), rate);
		this.maxStep = 0.95;
		if (this.pose() == Pose.STAND && this.m_20182_().m_82554_(this.hoverAt) > 3) {
			this.rest(Pose.GALLOP).perform(Pose.GALLOP);
		} else if (this.pose() == Pose.GALLOP && this.m_20182_().m_82554_(this.hoverAt) < 1.5) {
			this.rest(Pose.STAND).perform(Pose.STAND);
		}
	}

	/**
	 * Keeps circling the current aimed entity while it is alive, on this level, within 64 and fair
	 * to hit; otherwise it circles the target.
	 */
	private LivingEntity onNow(LivingEntity target) {
		LivingEntity a = this.aimed;
		return a != null && a.m_6084_() && a.m_9236_() == this.m_9236_() && a.m_20280_(this) < 64 * 64
			&& this.fair(a) ? a : target;
	}

	/**
	 * Spectators, an away magus, and a scripted or fallen warlock are not fair to hit; any other
	 * type is.
	 */
	private boolean fair(LivingEntity e) {
		if (e instanceof Player p) {
			return !p.m_5833_();
		} else if (e instanceof EntityMagus m) {
			return !m.isAway();
		} else if (e instanceof EntityAdamWarlock w) {
			return !w.isScripted() && !w.fallen();
		}
		return true;
	}

	/**
	 * Weighted roll: the target starts at 5, other fair players within 48 at 2, the magus within
	 * 64 at 4 and the warlock within 48 at 1, each plus its capped threat, with the warlock's
	 * threat capped at 4. Weights of 5, 5 and 4 give a roll in [0, 14), and the target wins any
	 * roll under 5. If rounding leaves roll at or above 0 after the loop, the target is returned.
	 */
	private LivingEntity pick(LivingEntity target) {
		List<LivingEntity> who = new ArrayList<>();
		List<Float> weight = new ArrayList<>();
		who.add(target);
		weight.add(5 + this.threatOf(target));
		for (Player p : this.m_9236_().m_6907_()) {
			if (p != target && p.m_6084_() && this.fair(p) && p.m_20280_(this) < 48 * 48) {
				who.add(p);
				weight.add(2 + this.threatOf(p));
			}
		}
		if (this.magus != null && this.magus.m_6084_() && this.magus.m_9236_() == this.m_9236_()
			&& this.magus.m_20280_(this) < 64 * 64 && this.fair(this.magus)) {
			who.add(this.magus);
			weight.add(4 + this.threatOf(this.magus));
		}
		if (this.warlock != null && this.warlock.m_6084_() && this.warlock.m_9236_() == this.m_9236_()
			&& this.warlock.m_20280_(this) < 48 * 48 && this.fair(this.warlock)) {
			who.add(this.warlock);
			weight.add(1 + Math.min(4, this.threatOf(this.warlock)));
		}

		float total = 0;
		for (float w : weight) {
			total += w;
		}
		float roll = this.f_19796_.m_188501_() * total;
		for (int i = 0; i < who.size(); i++) {
			roll -= weight.get(i);
			if (roll < 0) {
				return who.get(i);
			}
		}
		return target;
	}

	/**
	 * Capped at 8 so that a single heavy hitter cannot take over the roll in pick.
	 */
	private float threatOf(Entity e) {
		Float t = this.threat.get(e.m_19879_());
		return t == null ? 0 : Math.min(8, t);
	}

	/**
	 * Attack weights depend on the distance to the picked entity. At 5 blocks they are CHARGE 1,
	 * THROW 1, ODINFORCE 2, BIFROST 3, RAVENS 2 (if no ravens are out and the cooldown is over)
	 * and STOMP 4, for a total of 13; the previous attack's weight is then zeroed. If every weight
	 * were 0, the roll would be 0, nothing would go below 0, and BIFROST would stay as the
	 * default.
	 */
	private void choose(LivingEntity target) {
		this.aimed = this.pick(target);
		double near = this.m_20270_(this.aimed);
		int[] weight = new int[Attack.values().length];
		weight[Attack.CHARGE.ordinal()] = near > 8 ? 3 : 1;
		weight[Attack.THROW.ordinal()] = near > 9 ? 3 : 1;
		weight[Attack.ODINFORCE.ordinal()] = near < 15 ? 2 : 0;
		weight[Attack.BIFROST.ordinal()] = 3;
		weight[Attack.RAVENS.ordinal()] = this.ravens.isEmpty() && this.ravensCooldown <= 0 ? 2 : 0;
		weight[Attack.STOMP.ordinal()] = near < 7 ? 4 : 0;
		if (this.lastAttack != null) {
			weight[this.lastAttack.ordinal()] = 0;
		}
		int total = 0;
		for (int w : weight) {
			total += w;
		}
		int roll = this.f_19796_.m_188503_(Math.max(1, total));
		Attack next = Attack.BIFROST;
		for (Attack a : Attack.values()) {
			roll -= weight[a.ordinal()];
			if (roll < 0) {
				next = a;
				break;
			}
		}
		this.attack = next;
		this.attackTicks = 0;
		this.struck.clear();
	}

	/**
	 * Sets a random pause of 24 to 45 ticks before the next attack. A gallop is left running; any
	 * other pose goes back to STAND.
	 */
	private void done() {
		if (this.attack != null) {
			this.lastAttack = this.attack;
		}
		this.attack = null;
		this.nextAttack = 24 + this.f_19796_.m_188503_(22);
		this.rest(Pose.STAND);
		if (this.pose() != Pose.STAND && this.pose() != Pose.GALLOP) {
			this.perform(Pose.STAND);
		}
	}

	/**
	 * Runs choose to set aimed and reset the per-attack state, then swaps in the named attack; the
	 * returned text reports the outcome. The attack only advances while the boss is fighting.
	 */
	public String attackNow(String name) {
		LivingEntity t = this.target();
		if (t == null) {
			return "nobody to attack";
		}
		try {
			this.choose(t);
			this.attack = Attack.valueOf(name.toUpperCase(Locale.ROOT));
			return this.attack.name() + " at " + this.aimed.m_7755_();
		} catch (IllegalArgumentException e) {
			return "no such attack";
		}
	}

	/**
	 * Attack ticks 1 to 18 rear in place. At tick 18 the line is fixed through the target and 9
	 * blocks beyond it, and chargeEnd allows 1.2 blocks per tick plus 2, so a 24-block line gives
	 * 18 + 20 + 2 = 40. From tick 19 to chargeEnd the body moves straight along the line, hitting
	 * each entity near a point 1.4 ahead of the chest at most once through struck.
	 */
	private void charge(LivingEntity t) {
		int s = this.attackTicks;
		if (s == 1) {
			this.hoverTo(this.m_20182_(), 0.2);
			this.watch(t);
			this.rest(Pose.STAND).perform(Pose.REAR, Pose.REAR.ticks() - 16);
			this.sound(SoundEvents.f_11972_, 3, 0.5F);
			this.sound(SoundEvents.f_11974_, 2, 0.5F);
			return;
		} else if (s == Pose.REAR.ticks() - 16) {
			Vec3 from = this.m_20182_();
			Vec3 aim = t.m_20182_();
			this.chargeDir = aim.m_82546_(from).m_82541_();
			this.chargeTo = aim.m_82549_(new Vec3(this.chargeDir.f_82479_, 0, this.chargeDir.f_82481_).m_82541_().m_82490_(9));
			// The end point sits at least 0.2 above the ground and no more than 0.5 below the
			// target's feet.
			this.chargeTo = new Vec3(this.chargeTo.f_82479_, Math.max(this.groundUnder(this.chargeTo) + 0.2, aim.f_82480_ - 0.5), this.chargeTo.f_82481_);
			this.chargeEnd = s + (int) Math.ceil(from.m_82554_(this.chargeTo) / 1.2) + 2;
			this.rest(Pose.CHARGE).perform(Pose.CHARGE);
			this.look(this.chargeTo.m_82520_(0, 1, 0));
			this.sound(SoundEvents.f_11972_, 3, 0.7F);
			this.sound(EternitySounds.COMET_FLYBY.get(), 4, 0.6F);
		}

		if (s > Pose.REAR.ticks() - 16 && s <= this.chargeEnd) {
			Vec3 to = this.chargeTo.m_82546_(this.m_20182_());
			double d = to.m_82553_();
			Vec3 step = d < 1.2 ? to : to.m_82490_(1.2 / d);
			this.m_6034_(this.m_20185_() + step.f_82479_, this.m_20186_() + step.f_82480_, this.m_20189_() + step.f_82481_);
			this.hoverAt = null;
			if (s % 3 == 0) {
				this.fxAt((byte) 90, this.m_20182_(), 1.2, 0, 0, 0, 1);
			}
			Vec3 front = this.m_20182_().m_82520_(0, 1.6, 0).m_82549_(new Vec3(this.chargeDir.f_82479_, 0, this.chargeDir.f_82481_).m_82541_().m_82490_(1.4));
			for (LivingEntity e : this.near(front, 2.4)) {
				if (this.struck.add(e.m_19879_())) {
					Vec3 away = flat(e.m_20182_().m_82546_(this.m_20182_()).m_82549_(this.chargeDir.m_82490_(2)));
					this.fx((byte) 85, e.m_20182_().m_82520_(0, e.m_20206_() * 0.6, 0), Vec3.f_82478_, -1, 0);
					this.sound(SoundEvents.f_12057_, 2.5F, 0.5F);
					this.sound(SoundEvents.f_11913_, 1.5F, 1.2F);
					this.harm(e, 0.26F, away, 1.8, 0.7);
				}
			}
		}
		// the charge can only end once it has been launched
		if (s > Pose.REAR.ticks() - 16 && s > this.chargeEnd) {
			this.hoverTo(this.m_20182_(), 0.2);
			this.done();
		}
	}

	/**
	 * THROW lasts 26 ticks. Facing follows the target until the release at tick 13, when the spear
	 * leaves the hand at 1.7 per tick toward a point led ahead of the target. The attack ends once
	 * the spear is back in hand, and at tick 111 regardless.
	 */
	private void throwSpear(LivingEntity t) {
		int s = this.attackTicks;
		if (s == 1) {
			this.hoverTo(this.m_20182_(), 0.2);
			this.faceNow(t.m_20182_());
			this.rest(Pose.STAND).perform(Pose.THROW, 0);
			this.sound(SoundEvents.f_12317_, 2, 0.5F);
		}
		if (s < THROW_RELEASE) {
			this.faceNow(t.m_20182_());
		}
		if (s == THROW_RELEASE) {
			Vec3 from = this.m_20182_().m_82520_(0, 2.755 * SCALE, 0).m_82549_(this.forwardOf().m_82490_(0.6));
			double pace = 1.7;
			Vec3 aim = lead(t, from, pace);
			this.spear = new Spear(this.nextId++, from, aim.m_82546_(from).m_82541_().m_82490_(pace), t);
			this.spear(false);
			this.fx((byte) 84, from, this.spear.vel, this.spear.id, 0);
			this.sound(SoundEvents.f_12558_, 2, 0.6F);
			this.sound(SoundEvents.f_12090_, 1, 1.8F);
			this.sound(EternitySounds.COMET_FLYBY.get(), 3, 1.4F);
		}
		// tickSpear sets spear to null and puts the spear back in hand when it catches it, which
		// is what this test detects.
		if (s > THROW_RELEASE && this.spear == null && this.hasSpear()) {
			this.done();
		}
		if (s > THROW_TICKS + 84) {
			this.spear = null;
			this.spear(true);
			this.done();
		}
	}

	/**
	 * For the first 16 ticks, a living target bends the flight: 82% of the old direction plus 18%
	 * toward the target's chest, scaled back to 1.7. A hit is a block on this step, an age past
	 * 45, or an entity whose mid-height point lies within 0.8 + 0.4 × width of the step segment
	 * (1.04 for width 0.6). The last such entity found takes the main hit, and others within 3
	 * take a small splash. The spear then flies back at up to 2.4 per tick and is caught within
	 * 2.2 of the hand or after 60 ticks.
	 */
	private void tickSpear() {
		Spear sp = this.spear;
		if (sp == null) {
			return;
		}
		sp.age++;
		if (sp.returning) {
			Vec3 hand = this.m_20182_().m_82520_(0, 2.755 * SCALE, 0);
			Vec3 to = hand.m_82546_(sp.pos);
			double d = to.m_82553_();
			if (d < 2.2 || sp.age > 60) {
				this.spear = null;
				this.spear(true);
				this.perform(Pose.CATCH, 0);
				this.sound(SoundEvents.f_12057_, 1.2F, 1.4F);
				this.sound(SoundEvents.f_11668_, 0.6F, 1.6F);
				return;
			}
			sp.vel = to.m_82490_(Math.min(2.4, d) / d);
			sp.pos = sp.pos.m_82549_(sp.vel);
			this.fx((byte) 84, sp.pos, sp.vel, sp.id, 1);
			return;
		}

		LivingEntity t = sp.at;
		if (t != null && t.m_6084_() && sp.age < 16) {
			Vec3 want = t.m_20182_().m_82520_(0, t.m_20206_() * 0.55, 0).m_82546_(sp.pos).m_82541_();
			sp.vel = sp.vel.m_82541_().m_82490_(0.82).m_82549_(want.m_82490_(0.18)).m_82541_().m_82490_(1.7);
		}
		Vec3 next = sp.pos.m_82549_(sp.vel);
		boolean hit = sp.age > 45;
		BlockHitResult wall = this.m_9236_().m_45547_(new ClipContext(sp.pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
		if (wall != null && wall.m_6662_() == HitResult.Type.BLOCK) {
			next = wall.m_82450_();
			hit = true;
		}
		LivingEntity struckOne = null;
		for (LivingEntity e : this.near(sp.pos, 6)) {
			Vec3 body = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0);
			if (closest(sp.pos, next, body).m_82554_(body) < 0.8 + e.m_20205_() * 0.4) {
				hit = true;
				struckOne = e;
			}
		}
		sp.pos = next;
		this.fx((byte) 84, sp.pos, sp.vel, sp.id, 0);

		if (hit) {
			this.fxAt((byte) 85, sp.pos, 1.6, 0, 0, sp.id, 0);
			this.m_9236_().m_6263_(null, sp.pos.f_82479_, sp.pos.f_82480_, sp.pos.f_82481_,
				SoundEvents.f_12090_, SoundSource.HOSTILE, 2, 1.3F);
			this.m_9236_().m_6263_(null, sp.pos.f_82479_, sp.pos.f_82480_, sp.pos.f_82481_,
				SoundEvents.f_11913_, SoundSource.HOSTILE, 2, 0.8F);
			if (struckOne != null) {
				this.harm(struckOne, 0.28F, flat(sp.vel), 1.5, 0.5);
			}
			for (LivingEntity e : this.near(sp.pos, 3)) {
				if (e != struckOne) {
					this.harm(e, 0.1F, flat(e.m_20182_().m_82546_(sp.pos)), 0.8, 0.4);
				}
			}
			sp.returning = true;
			sp.age = 0;
		}
	}

	/**
	 * CALL runs from tick 1, and SLAM starts at 34 + 1 - 9 = 26 so that its hit frame lands on
	 * tick 35, when the ring spawns on the ground 1.5 ahead. The attack ends at 57, after the
	 * 18-tick ring has finished.
	 */
	private void odinforce(LivingEntity t) {
		int s = this.attackTicks;
		if (s == 1) {
			Vec3 at = this.m_20182_();
			this.hoverTo(new Vec3(at.f_82479_, this.groundUnder(at) + 0.05, at.f_82481_), 0.2);
			this.watch(t);
			this.rest(Pose.STAND).perform(Pose.CALL, 0);
			this.fxAt((byte) 91, this.bladeAt(), 0, 0, 0, this.m_19879_(), 26);
			this.sound(SoundEvents.f_11859_, 2, 0.5F);
			this.sound(SoundEvents.f_12090_, 1.5F, 0.6F);
		}
		if (s == CALL_TICKS + 1 - SLAM_HIT) {
			this.perform(Pose.SLAM, 0);
		}
		if (s == 35) {
			Vec3 at = this.m_20182_().m_82549_(this.forwardOf().m_82490_(1.5));
			this.ringAt = new Vec3(at.f_82479_, this.groundUnder(at.m_82520_(0, 1, 0)), at.f_82481_);
			this.ringAge = 0;
			this.struck.clear();
			this.fxAt((byte) 86, this.ringAt, 17, 0, 0, this.m_19879_(), 18);
			this.fxAt((byte) 92, this.ringAt.m_82520_(0, 0.5, 0), 2.5, 0, 0, -1, 0);
			this.sound(SoundEvents.f_11913_, 3, 0.5F);
			this.sound(SoundEvents.f_12090_, 3, 0.7F);
			this.sound(EternitySounds.RIFT_IMPACT.get(), 2, 0.5F);
		}
		if (s >= CALL_TICKS + 2 + 21) {
			this.done();
		}
	}

	/**
	 * The radius grows linearly as 1 + age/18 × 16: about 1.9 at age 1, 9 at age 9 and 17 at age
	 * 18. An entity is hit once when its horizontal distance falls between r − 1.5 and r + 0.8 and
	 * its feet are between 2 below and 1.4 above the ring; players must also have m_20096_ true.
	 */
	private void tickRing() {
		if (this.ringAge < 0 || this.ringAt == null) {
			return;
		}
		this.ringAge++;
		double r = 1.0 + this.ringAge / 18.0 * 16;
		for (LivingEntity e : this.near(this.ringAt, r + 2)) {
			double dx = e.m_20185_() - this.ringAt.f_82479_;
			double dz = e.m_20189_() - this.ringAt.f_82481_;
			double across = Math.sqrt(dx * dx + dz * dz);
			boolean low = e.m_20186_() - this.ringAt.f_82480_ < 1.4 && e.m_20186_() - this.ringAt.f_82480_ > -2;
			boolean grounded = !(e instanceof Player) || e.m_20096_();
			if (across > r - 1.5 && across < r + 0.8 && low && grounded && this.struck.add(e.m_19879_())) {
				this.harm(e, 0.18F, flat(new Vec3(dx, 0, dz)), 1.3, 0.8);
			}
		}
		if (this.ringAge >= 18) {
			this.ringAge = -1;
		}
	}

	/**
	 * At tick 1 four ground marks are laid: the target's feet, a point ahead along its last-tick
	 * motion × 14 with jitter, a random point around it, and either the magus (if fair and within
	 * 48) or another random point. They strike at attack ticks 29, 37, 45 and 53. strikeAt is
	 * stored as an absolute tick count, and the effect gets warnings of 28 to 52 ticks. Marks keep
	 * running after the attack ends at 72.
	 */
	private void bifrost(LivingEntity t) {
		int s = this.attackTicks;
		if (s == 1) {
			this.hoverTo(this.m_20182_(), 0.2);
			this.watch(t);
			this.rest(Pose.STAND).perform(Pose.CALL, 0);
			this.sound(SoundEvents.f_12288_, 0.7F, 1.6F);
			this.sound(SoundEvents.f_12090_, 2, 0.5F);

			List<Vec3> spots = new ArrayList<>();
			Vec3 feet = t.m_20182_();
			Vec3 going = new Vec3(t.m_20185_() - t.f_19854_, 0, t.m_20189_() - t.f_19856_).m_82490_(14);
			spots.add(feet);
			spots.add(feet.m_82549_(going).m_82520_(this.f_19796_.m_188583_() * 2.5, 0, this.f_19796_.m_188583_() * 2.5));
			spots.add(feet.m_82520_(this.f_19796_.m_188583_() * 4, 0, this.f_19796_.m_188583_() * 4));
			if (this.magus != null && this.magus != t && this.magus.m_6084_() && this.fair(this.magus)
				&& this.magus.m_20270_(this) < 48) {
				spots.add(this.magus.m_20182_());
			} else {
				spots.add(feet.m_82520_(this.f_19796_.m_188583_() * 5, 0, this.f_19796_.m_188583_() * 5));
			}
			for (int i = 0; i < spots.size(); i++) {
				Vec3 at = spots.get(i);
				// The downward cast starts 2.5 above the spot, so a spot slightly below a surface
				// still finds that surface.
				Vec3 ground = new Vec3(at.f_82479_, this.groundUnder(at.m_82520_(0, 2, 0)), at.f_82481_);
				int strikeAt = s + 28 + i * 8;
				this.marks.add(new Mark(ground, strikeAt + this.f_19797_ - s));
				this.fxAt((byte) 87, ground, 2.6, 0, 0, -1, strikeAt - s);
			}
		}
		if (s >= 72) {
			this.done();
		}
	}

	/**
	 * Loops over a copy so that due marks can be removed inside the loop. Each due mark hits
	 * entities within 2.8 horizontally and from 2 below to 8 above the mark.
	 */
	private void tickMarks() {
		for (Mark m : new ArrayList<>(this.marks)) {
			if (this.f_19797_ < m.strikeAt) {
				continue;
			}
			this.marks.remove(m);
			this.fxAt((byte) 88, m.at, 2.6, 0, 0, -1, 0);
			this.m_9236_().m_6263_(null, m.at.f_82479_, m.at.f_82480_, m.at.f_82481_,
				SoundEvents.f_12090_, SoundSource.HOSTILE, 3, 1.1F);
			this.m_9236_().m_6263_(null, m.at.f_82479_, m.at.f_82480_, m.at.f_82481_,
				SoundEvents.f_11913_, SoundSource.HOSTILE, 2, 0.7F);
			this.m_9236_().m_6263_(null, m.at.f_82479_, m.at.f_82480_, m.at.f_82481_,
				SoundEvents.f_11862_, SoundSource.HOSTILE, 2, 1.4F);
			for (LivingEntity e : this.near(m.at, 3.4)) {
				double dx = e.m_20185_() - m.at.f_82479_;
				double dz = e.m_20189_() - m.at.f_82481_;
				if (dx * dx + dz * dz < 2.8 * 2.8 && e.m_20186_() - m.at.f_82480_ < 8 && e.m_20186_() - m.at.f_82480_ > -2) {
					this.harm(e, 0.22F, flat(new Vec3(dx, 0, dz)), 0.9, 1.1);
				}
			}
		}
	}

	/**
	 * POINT holds for 26 ticks. At tick 8 two ravens leave from 0.7 on either side, moving
	 * outward, up and forward, and the 260-tick cooldown starts. The attack ends at tick 30, while
	 * tickRavens keeps the ravens flying.
	 */
	private void ravens(LivingEntity t) {
		int s = this.attackTicks;
		if (s == 1) {
			this.hoverTo(this.m_20182_(), 0.2);
			this.faceNow(t.m_20182_());
			this.rest(Pose.STAND).perform(Pose.POINT, Pose.POINT.ticks() - 14);
			this.sound(SoundEvents.f_12188_, 2, 0.45F);
		}
		if (s == 8) {
			Vec3 f = this.forwardOf();
			Vec3 side = new Vec3(-f.f_82481_, 0, f.f_82479_);
			for (int i = -1; i <= 1; i += 2) {
				Vec3 from = this.m_20182_().m_82520_(0, 3.3 * SCALE, 0).m_82549_(side.m_82490_(0.7 * i));
				Raven r = new Raven(this.nextId++, from, side.m_82490_(0.4 * i).m_82520_(0, 0.5, 0).m_82549_(f.m_82490_(0.3)), t);
				this.ravens.add(r);
				this.fx((byte) 89, from, r.vel, r.id, 0);
			}
			this.sound(SoundEvents.f_11735_, 2, 0.4F);
			this.sound(SoundEvents.f_12192_, 2, 0.4F);
			this.ravensCooldown = 260;
		}
		if (s >= POINT_TICKS - 10) {
			this.done();
		}
	}

	/**
	 * Steering keeps 80% of the old velocity and adds 0.2 × pace toward the goal, with speed
	 * capped at pace (0.85, or 1.1 when going home). A raven hunts the target's eye. Within 1.3 it
	 * pecks, then circles 5 out and 3.5 above for 22 ticks, with its phase offset by id. After 3
	 * pecks, 160 ticks, or the target dying or leaving the level, it flies home and is removed
	 * within 1.5 of a point above the body.
	 */
	private void tickRavens() {
		for (Raven r : new ArrayList<>(this.ravens)) {
			r.age++;
			LivingEntity t = r.at;
			boolean home = r.pecks >= 3 || r.age > 160 || !t.m_6084_() || t.m_9236_() != this.m_9236_();
			Vec3 goal;
			if (home) {
				goal = this.m_20182_().m_82520_(0, 3.4 * SCALE, 0);
				if (goal.m_82554_(r.pos) < 1.5) {
					this.ravens.remove(r);
					this.fxAt((byte) 89, r.pos, 0, 0, 0, r.id, 2);
					continue;
				}
			} else if (r.away > 0) {
				r.away--;
				goal = t.m_20182_().m_82520_(Math.cos(r.age * 0.3 + r.id) * 5, 3.5, Math.sin(r.age * 0.3 + r.id) * 5);
			} else {
				goal = t.m_20182_().m_82520_(0, t.m_20192_(), 0);
			}
			Vec3 want = goal.m_82546_(r.pos);
			double d = want.m_82553_();
			double pace = home ? 1.1 : 0.85;
			r.vel = r.vel.m_82490_(0.8).m_82549_(want.m_82490_(pace * 0.2 / Math.max(0.01, d)));
			if (r.vel.m_82553_() > pace) {
				r.vel = r.vel.m_82541_().m_82490_(pace);
			}
			r.pos = r.pos.m_82549_(r.vel);
			boolean peck = !home && r.away <= 0 && t.m_20182_().m_82520_(0, t.m_20192_(), 0).m_82554_(r.pos) < 1.3;
			this.fx((byte) 89, r.pos, r.vel, r.id, peck ? 1 : 0);
			if (peck) {
				r.pecks++;
				r.away = 22;
				this.m_9236_().m_6263_(null, r.pos.f_82479_, r.pos.f_82480_, r.pos.f_82481_,
					SoundEvents.f_12192_, SoundSource.HOSTILE, 1.5F, 0.4F);
				this.harm(t, 0.04F, flat(r.vel), 0.2, 0.05);
				if (t instanceof Player) {
					t.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 30, 0, false, false));
				}
			}
		}
	}

	/**
	 * REAR holds for 16 ticks, then STOMP starts, and its hit frame 8 lands on tick 24. The impact
	 * point 2.2 ahead hits everyone within 6.5: hard inside 3.2 and lighter beyond. The attack
	 * ends at 44.
	 */
	private void stomp(LivingEntity t) {
		int s = this.attackTicks;
		if (s == 1) {
			this.hoverTo(this.m_20182_(), 0.2);
			this.faceNow(t.m_20182_());
			this.rest(Pose.STAND).perform(Pose.REAR, 16);
			this.sound(SoundEvents.f_11972_, 3, 0.45F);
		}
		if (s == 16) {
			this.perform(Pose.STOMP, 0);
		}
		if (s == 24) {
			Vec3 at = this.m_20182_().m_82549_(this.forwardOf().m_82490_(2.2));
			Vec3 ground = new Vec3(at.f_82479_, this.groundUnder(at.m_82520_(0, 1, 0)), at.f_82481_);
			this.fxAt((byte) 90, ground, 6, 0, 0, 0, 0);
			this.sound(SoundEvents.f_11913_, 3, 0.6F);
			this.sound(SoundEvents.f_11668_, 2, 0.4F);
			this.sound(SoundEvents.f_11980_, 3, 0.5F);
			for (LivingEntity e : this.near(ground, 6.5)) {
				double d = Math.sqrt(e.m_20275_(ground.f_82479_, ground.f_82480_, ground.f_82481_));
				this.harm(e, d < 3.2 ? 0.24F : 0.12F, flat(e.m_20182_().m_82546_(ground)), d < 3.2 ? 1.4 : 0.8, d < 3.2 ? 1.0 : 0.6);
			}
		}
		if (s >= 44) {
			this.done();
		}
	}

	/**
	 * Retreat after a hit that would have been lethal. Tick 1 drops all shots and the attack, and
	 * aims 22 blocks away from the target (or straight back) and 6 up. Ticks 21 to 50 glide there
	 * along the smoothstep k²(3 − 2k), so tick 35 gives k = 0.5, the halfway point. From tick 50
	 * health rises toward half of max over 70 ticks and is never lowered (tick 85 ensures at least
	 * 25%). At tick 125 the fight resumes with the next attack due in 10 ticks.
	 */
	private void drivenTick() {
		this.driven++;
		if (this.driven == 1) {
			this.clearShots();
			this.attack = null;
			this.drivenFrom = this.m_20182_();
			LivingEntity t = this.target();
			Vec3 away = t != null ? flat(this.m_20182_().m_82546_(t.m_20182_())) : this.forwardOf().m_82490_(-1);
			this.drivenTo = this.drivenFrom.m_82549_(away.m_82490_(22)).m_82520_(0, 6, 0);
			// With rest set to GALLOP, the pose drops back to GALLOP once the 20-tick REAR ends,
			// and stays there for the glide.
			this.rest(Pose.GALLOP).perform(Pose.REAR, 20);
			this.sound(SoundEvents.f_11972_, 3, 0.6F);
			String[] lines = {"Good.", "You have teeth.", "Again, then."};
			StoryDirector.shout(this, (byte) 19, this.m_19879_(), lines[this.f_19796_.m_188503_(lines.length)], 128);
		}
		if (this.driven > 20 && this.driven <= 50) {
			float k = (this.driven - 20) / 30F;
			k = k * k * (3 - 2 * k);
			this.place(this.drivenFrom.m_82549_(this.drivenTo.m_82546_(this.drivenFrom).m_82490_(k)), null);
		}
		if (this.driven == 50) {
			this.rest(Pose.STAND).perform(Pose.CALL, 0);
			this.fxAt((byte) 91, this.bladeAt(), 0, 0, 0, this.m_19879_(), 60);
			this.sound(SoundEvents.f_11859_, 2, 0.4F);
		}
		if (this.driven > 50) {
			this.m_21153_(Math.max(this.m_21223_(), this.m_21233_() * 0.5F * Math.min(1, (this.driven - 50) / 70F)));
		}
		if (this.driven >= 125) {
			this.driven = -1;
			this.nextAttack = 10;
			this.rest(Pose.STAND).perform(Pose.STAND);
		}
	}

	/**
	 * A coarse box of reach + 2 is followed by an exact check of the distance to the entity's
	 * position against reach plus its width, so wider bodies are caught sooner. Only non-spectator
	 * players and a fair magus or warlock are returned, so other mobs are never hit.
	 */
	private List<LivingEntity> near(Vec3 at, double reach) {
		List<LivingEntity> all = new ArrayList<>();
		for (LivingEntity e : this.m_9236_().m_45976_(LivingEntity.class, new AABB(at, at).m_82400_(reach + 2))) {
			if (e == this || !e.m_6084_()) {
				continue;
			}
			if (Math.sqrt(e.m_20275_(at.f_82479_, at.f_82480_, at.f_82481_)) > reach + e.m_20205_()) {
				continue;
			}
			if (e instanceof Player p) {
				if (!p.m_5833_()) {
					all.add(e);
				}
			} else if (e instanceof EntityMagus || e instanceof EntityAdamWarlock) {
				if (this.fair(e)) {
					all.add(e);
				}
			}
		}
		return all;
	}

	/**
	 * share is a fraction: of the magus's own max health, or of the configured damage for players.
	 * The warlock takes no damage here, only a push with a fixed lift of 0.8. A player still alive
	 * after the hit has its downward velocity cleared and f_19789_ reset, then is shoved along
	 * away, scaled by strength, with up as the lift.
	 */
	private void harm(LivingEntity e, float share, Vec3 away, double strength, double up) {
		if (e instanceof EntityMagus) {
			e.m_6469_(EternityDamage.wielded("odin", this), e.m_21233_() * share);
		} else if (e instanceof EntityAdamWarlock w) {
			w.knocked(away, strength, 0.8);
		} else if (e instanceof Player p && !p.m_5833_()) {
			EntityDestroyerArmor.strike(p, EternityDamage.wielded("odin", this), share * (float) EternityConfig.odin.damage);
			if (!p.m_6084_()) {
				return;
			}
			if (up >= 0) {
				p.m_20256_(p.m_20184_().m_193103_(Direction.Axis.Y, Math.max(p.m_20184_().f_82480_, 0)));
			}
			p.f_19789_ = 0;
			EntityDestroyerArmor.shove(p, away.f_82479_ * strength, up, away.f_82481_ * strength);
		}
	}

	/**
	 * On the server, hits of the type source() accepts go straight to super. Any other hit is
	 * refused outside a fight, while guarded or driven, from anything but a non-spectator player,
	 * magus or warlock, or while f_19802_ is above 10. An accepted hit sets f_19802_ to 20, adds
	 * threat (2.5 for players, 2 otherwise) and returns true even when the amount dealt is zero.
	 */
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		if (this.m_9236_().f_46443_) {
			return source(source) && super.m_6469_(source, amount);
		}
		if (source(source)) {
			return super.m_6469_(source, amount);
		}
		Entity by = source.m_7639_();
		boolean player = by instanceof ServerPlayer s && !s.m_5833_();
		boolean other = by instanceof EntityMagus || by instanceof EntityAdamWarlock;
		if (!this.fighting || this.guarded || this.driven >= 0 || (!player && !other) || this.f_19802_ > 10) {
			return false;
		}
		this.f_19802_ = 20;
		this.m_9236_().m_7605_(this, (byte) 2);
		this.sound(SoundEvents.f_11668_, 0.5F, 1.4F);

		// damage per hit is capped, and non-player attackers only deal a configured share
		float dealt = Math.min(player ? amount : amount * (float) EternityConfig.odin.otherShare,
			this.m_21233_() * (float) EternityConfig.odin.maxHitFraction);
		this.threat.merge(by.m_19879_(), player ? 2.5F : 2, Float::sum);
		// Health is set directly rather than through super. A hit that would leave 1 or less pins
		// health at 1 and starts the driven retreat. With a max of 800 and a cap fraction of 0.05,
		// a 60-point player hit deals 40.
		if (dealt > 0) {
			float left = this.m_21223_() - dealt;
			if (left <= 1) {
				this.m_21153_(1);
				this.driven = 0;
			} else {
				this.m_21153_(left);
			}
			this.bossInfo.m_142711_(this.m_21223_() / this.m_21233_());
		}
		return true;
	}

	/**
	 * Returns true for every source outside a fight except the type source() checks, and false
	 * during a fight, which leaves the filtering to the damage method.
	 */
	@Override
	public boolean m_6673_(DamageSource source) {
		return !this.fighting && !source(source);
	}

	/**
	 * For any other damage type, health is put back to 1 instead of calling super.
	 */
	@Override
	public void m_6667_(DamageSource source) {
		if (source(source)) {
			super.m_6667_(source);
		} else {
			this.m_21153_(1);
		}
	}

	private static boolean source(DamageSource source) {
		return source.m_276093_(DamageTypes.f_268724_);
	}

	@Override
	public void m_6074_() {
		this.m_146870_();
	}

	@Override
	public void m_6457_(ServerPlayer player) {
		super.m_6457_(player);
		this.bossInfo.m_6543_(player);
	}

	@Override
	public void m_6452_(ServerPlayer player) {
		super.m_6452_(player);
		this.bossInfo.m_6539_(player);
	}

	/**
	 * Hides the boss bar whenever the entity is removed, whatever the reason.
	 */
	@Override
	public void m_142687_(Entity.RemovalReason reason) {
		super.m_142687_(reason);
		this.bossInfo.m_8321_(false);
	}

	/**
	 * Casts from 0.5 above down to 40 below. With no block hit it returns the input height, so
	 * over empty space the boss keeps its current level.
	 */
	private double groundUnder(Vec3 at) {
		BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(
			at.m_82520_(0, 0.5, 0), at.m_82492_(0, 40, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
		return hit != null && hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_().f_82480_ : at.f_82480_;
	}

	/**
	 * Aims ahead by the target's last-tick horizontal motion times 0.6 of the flight time, with
	 * the flight time capped at 30 ticks. At 17 blocks and pace 1.7 the flight takes 10 ticks, so
	 * six ticks of motion are added.
	 */
	private static Vec3 lead(LivingEntity t, Vec3 from, double pace) {
		Vec3 at = t.m_20182_().m_82520_(0, t.m_20206_() * 0.55, 0);
		double flight = at.m_82554_(from) / pace;
		return at.m_82549_(new Vec3(t.m_20185_() - t.f_19854_, 0, t.m_20189_() - t.f_19856_).m_82490_(Math.min(flight, 30) * 0.6));
	}

	/**
	 * Projects p onto segment ab with the factor clamped to [0, 1]. For a=(0,0,0), b=(2,0,0) and
	 * p=(3,1,0) the factor is 6/4 = 1.5, clamped to 1, giving b. A zero-length segment returns a.
	 */
	private static Vec3 closest(Vec3 a, Vec3 b, Vec3 p) {
		Vec3 ab = b.m_82546_(a);
		double len = ab.m_82556_();
		if (len < 1e-9) {
			return a;
		}
		double k = Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / len, 0, 1);
		return a.m_82549_(ab.m_82490_(k));
	}

	/**
	 * Horizontal unit vector; an input that is vertical or zero falls back to +x, so knockback
	 * always has a direction.
	 */
	private static Vec3 flat(Vec3 v) {
		Vec3 f = new Vec3(v.f_82479_, 0, v.f_82481_);
		return f.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : f.m_82541_();
	}

	/**
	 * Yaw 0 faces +z and yaw 90 faces -x, the same convention faceNow uses.
	 */
	public Vec3 forwardOf() {
		float yaw = (float) Math.toRadians(this.m_146908_());
		return new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
	}

	/**
	 * fx and fxAt build the same message: fx fills the three middle values from a direction
	 * vector, and fxAt fills them from plain scalars.
	 */
	private void fx(byte type, Vec3 at, Vec3 dir, int id, int time) {
		EternityNetwork.sendToDimension(new MsgTribunalFx(type, at.f_82479_, at.f_82480_, at.f_82481_,
			dir.f_82479_, dir.f_82480_, dir.f_82481_, id, time), this.m_9236_().m_46472_());
	}

	private void fxAt(byte type, Vec3 at, double a, double b, double c, int id, int time) {
		EternityNetwork.sendToDimension(new MsgTribunalFx(type, at.f_82479_, at.f_82480_, at.f_82481_,
			a, b, c, id, time), this.m_9236_().m_46472_());
	}

	private void sound(SoundEvent sound, float volume, float pitch) {
		this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_() + 1.5, this.m_20189_(), sound, SoundSource.HOSTILE, volume, pitch);
	}

	/**
	 * The smoothed velocity closes half the gap to the last tick's displacement. running eases 15%
	 * per tick toward 1 in GALLOP, CHARGE or DESCEND or above 0.25 speed, and toward 0 otherwise.
	 * gait advances by 0.32 + min(0.45, 0.4 × speed), scaled by running with a floor of 0.15, so
	 * speed 0.5 at full running adds 0.52. bodyPitch eases 12% per tick toward 22 in DESCEND, and
	 * otherwise toward −25 × vertical speed clamped to ±14.
	 */
	private void clientTick() {
		this.clientPoseTicks++;
		double vx = this.m_20185_() - this.f_19854_;
		double vy = this.m_20186_() - this.f_19855_;
		double vz = this.m_20189_() - this.f_19856_;
		this.velX += (vx - this.velX) * 0.5;
		this.velY += (vy - this.velY) * 0.5;
		this.velZ += (vz - this.velZ) * 0.5;

		double speed = Math.sqrt(this.velX * this.velX + this.velZ * this.velZ);
		Pose p = this.pose();
		boolean runs = p == Pose.GALLOP || p == Pose.CHARGE || p == Pose.DESCEND;
		this.prevRunning = this.running;
		this.running += ((runs || speed > 0.25 ? 1 : 0) - this.running) * 0.15F;

		this.prevGait = this.gait;
		this.gait += (float) (0.32 + Math.min(0.45, speed * 0.4)) * Math.max(0.15F, this.running);

		this.prevBodyPitch = this.bodyPitch;
		float wantPitch = p == Pose.DESCEND ? 22 : (float) Mth.m_14008_(-vy * 25, -14, 14);
		this.bodyPitch += (wantPitch - this.bodyPitch) * 0.12F;
	}

	@Override
	public boolean m_6072_() {
		return false;
	}

	public boolean m_6094_() {
		return false;
	}

	@Override
	protected void m_7324_(Entity entity) {

	}

	@Override
	public boolean m_142535_(float f1, float f2, DamageSource source) {
		return false;
	}

	public boolean m_6785_(double distance) {
		return false;
	}

	@Override
	protected boolean m_6125_() {
		return false;
	}

	@Override
	public boolean m_142391_() {
		return false;
	}

	/**
	 * Accepts squared distances under 256², which means within 256 blocks.
	 */
	@Override
	public boolean m_6783_(double distance) {
		return distance < 256 * 256;
	}

	@Override
	public AABB m_6921_() {
		return this.m_20191_().m_82377_(4, 3, 4);
	}

	@Override
	public boolean m_5830_() {
		return false;
	}

	@Override
	protected float m_6431_(net.minecraft.world.entity.Pose pose, EntityDimensions size) {
		return 3.3F;
	}
}
