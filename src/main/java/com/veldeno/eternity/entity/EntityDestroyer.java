package com.veldeno.eternity.entity;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.world.VaultDirector;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.util.ITeleporter;

/**
 * The Destroyer: a giant golem boss. It stalks the nearest player, strikes
 * with punches, backhands, a hammer blow and a stomp, and opens its chest to
 * fire a beam, either aimed or swept in an arc. Once felled it lies as a
 * wreck that a player can claim.
 */
public class EntityDestroyer extends Mob implements DestroyerBody {

	// ── Proportion ──────────────────────────────────────────────────────────
	public static final float SCALE = 1.6F;

	// ── Timing tables (ticks). ──────────────────────────────────────────────
	// Waking: the glow comes up, it turns toward the target, then steps out.
	public static final int WAKE_GLOW = 18;
	public static final int WAKE_LOOK = 34;
	public static final int WAKE_STEP = 52;
	public static final int WAKE_TICKS = 74;
	// Punch: a wind-up and a lunge, then one blow across its front.
	public static final int PUNCH_HIT = 17;
	public static final int PUNCH_TICKS = 34;
	// Backhand: a blow swept sideways across its facing.
	public static final int BACKHAND_HIT = 16;
	public static final int BACKHAND_TICKS = 34;
	// Hammer: a downward strike at the ground in front of it, hurting
	// everyone around the point of impact.
	public static final int HAMMER_HIT = 25;
	public static final int HAMMER_TICKS = 48;
	// Stomp: a close-range ground hit that only catches grounded players.
	public static final int STOMP_HIT = 14;
	public static final int STOMP_TICKS = 30;
	// Ray beam: open, charge, fire, close. Damage ticks during the fire phase.
	public static final int RAY_OPEN = 14;
	public static final int RAY_FIRE = 36;
	public static final int RAY_END = 96;
	public static final int RAY_TICKS = 118;
	// Side sweep: the beam swept flat through an arc.
	public static final int SWEEP_FIRE = 32;
	public static final int SWEEP_END = 76;
	public static final int SWEEP_TICKS = 96;
	// A short flinch after a heavy worthy blow.
	public static final int STAGGER_TICKS = 30;
	// FALL: the knees give, then the body comes down.
	public static final int FALL_KNEE = 22;
	public static final int FALL_TICKS = 70;

	public enum State { DORMANT, WAKE, STALK, PUNCH, BACKHAND, HAMMER, STOMP, RAY, SWEEP, STAGGER, FALL, WRECK }

	/** A move that can be queued with {@link #order(Move)}. */
	public enum Move { PUNCH, BACKHAND, HAMMER, STOMP, RAY, SWEEP }

	private static final EntityDataAccessor<Byte> STATE = SynchedEntityData.m_135353_(EntityDestroyer.class, EntityDataSerializers.f_135027_);
	private static final EntityDataAccessor<Float> AIM_YAW = SynchedEntityData.m_135353_(EntityDestroyer.class, EntityDataSerializers.f_135029_);

	private final ServerBossEvent bossInfo = new ServerBossEvent(Component.m_237113_("The Destroyer"), BossEvent.BossBarColor.WHITE,
		BossEvent.BossBarOverlay.NOTCHED_12);

	@Nullable private UUID targetId;
	private int stateTicks;
	/**
	 * The first melee choice waits 20 ticks after spawning and the first beam 60.
	 */
	private int cooldown = 20;
	private int rayCooldown = 60;
	private int strideTicks;
	private boolean leftFoot;
	private boolean calm;

	/** The queued move, started once the stalk cooldown runs out. */
	@Nullable private Move pendingMove;

	// ── Beam bookkeeping ────────────────────────────────────────────────────
	/** The point the beam is currently settling onto — the chase is smoothed
	 *  here, so the line slews instead of snapping. */
	private Vec3 aim;
	/** Sweep direction, +1 or -1, rolled while winding up. */
	private float sweepFrom;

	// ── Physics ─────────────────────────────────────────────────────────────
	/** Ticks of freeze-frame left after a landed hit. */
	private int hitStop;

	// ── Server bookkeeping ──────────────────────────────────────────────────
	private double homeX, homeY, homeZ;
	private float homeYaw;

	// ── Client-only eased values. Never on the wire; rendering reads the
	// pair, partialTicks interpolating. ─────────────────────────────────────
	public int clientStateTicks;
	/** Chest glow. */
	public float heat, prevHeat;
	/** Eased chest-hatch openness. */
	public float open, prevOpen;
	/** Pose captured at the last state change, the blend base for the next. */
	public final float[] poseFrom = new float[40];
	public final float[] poseLast = new float[40];

	public EntityDestroyer(Level world) {
		this(EternityEntities.DESTROYER.get(), world);
	}

	public EntityDestroyer(EntityType<? extends EntityDestroyer> type, Level world) {
		super(type, world);
		m_21051_(Attributes.f_22276_).m_22100_(EternityConfig.vault.destroyerHealth);
		m_21153_(m_21233_());
		m_274367_(1.1F);
		f_21364_ = 200;
		f_19811_ = true;
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		f_19804_.m_135372_(STATE, (byte) State.DORMANT.ordinal());
		f_19804_.m_135372_(AIM_YAW, 0F);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.m_21552_()
			.m_22268_(Attributes.f_22276_, EternityConfig.vault.destroyerHealth)
			.m_22268_(Attributes.f_22278_, 1.0);
	}

	@Override
	public void m_7350_(EntityDataAccessor<?> key) {
		super.m_7350_(key);
		if (STATE.equals(key) && m_9236_().f_46443_) {
			// A new state begins: freeze the old pose as the blend base and
			// restart the clock.
			clientStateTicks = 0;
			// Runs on the client only. The last pose becomes the blend base for the new state's
			// animation.
			System.arraycopy(poseLast, 0, poseFrom, 0, poseLast.length);
		}
	}

	// ── State ───────────────────────────────────────────────────────────────

	public State getState() {
		int i = f_19804_.m_135370_(STATE);
		// The state travels as its ordinal in a byte, so reordering State changes what each value
		// means; an out-of-range value reads as STALK.
		return (i >= 0 && i < State.values().length) ? State.values()[i] : State.STALK;
	}

	private void setState(State state) {
		f_19804_.m_135381_(STATE, (byte) state.ordinal());
		stateTicks = 0;
	}

	/** The sweep's horizontal angle, added to the body's facing. Outside the
	 *  sweep it is 0. */
	public float getAimYaw() {
		return f_19804_.m_135370_(AIM_YAW);
	}

	// ── Lifecycle ───────────────────────────────────────────────────────────

	public void install(double x, double y, double z, float yaw) {
		homeX = x; homeY = y; homeZ = z; homeYaw = yaw;
		m_7678_(x, y, z, yaw, 0);
		f_20883_ = yaw;
		f_20885_ = yaw;
		m_21153_(m_21233_());
		targetId = null;
		setState(State.DORMANT);
	}

	/** Wakes a dormant Destroyer. */
	public void wake() {
		if (getState() == State.DORMANT) {
			setState(State.WAKE);
			EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 56, m_20185_(), m_20186_(), m_20189_(),
				0, 0, 0, m_19879_(), WAKE_TICKS), m_9236_().m_46472_());
			sound(SoundEvents.f_12312_, 3F, 0.3F);
			sound(SoundEvents.f_12056_, 3F, 0.4F);
		}
	}

	public boolean isAwake() {
		State s = getState();
		return s != State.DORMANT && s != State.FALL && s != State.WRECK;
	}

	public boolean isFallen() {
		State s = getState();
		return s == State.FALL || s == State.WRECK;
	}

	/** While calm, its attacks deal no damage, push gently and the ray aims
	 *  aside. */
	public void setCalm(boolean value) {
		calm = value;
	}

	public boolean isCalm() {
		return calm;
	}

	/** Queue a move to start as soon as the stalk cooldown allows. */
	public void order(Move move) {
		pendingMove = move;
		// Outside STALK the cooldowns are left alone, so the queued move waits until the current
		// move's recovery cooldown has run out.
		if (getState() == State.STALK) {
			cooldown = 0;
			rayCooldown = 0;
		}
	}

	// ── Tick ────────────────────────────────────────────────────────────────

	@Override
	public void m_8107_() {
		if (!m_9236_().f_46443_) serverTick();
		super.m_8107_();
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		f_20883_ = m_146908_();
		f_20884_ = f_19859_;
		if (m_9236_().f_46443_) clientTick();
	}

	@Override
	public void m_7023_(Vec3 pos) {
		float strafe = (float) pos.f_82479_;
		float vertical = (float) pos.f_82480_;
		float forward = (float) pos.f_82481_;
		if (!m_9236_().f_46443_) {
			m_6478_(MoverType.SELF, m_20184_());
			// Own gravity: rest on the ground, otherwise fall up to 2.5 a tick.
			m_20256_(m_20184_().m_193103_(Direction.Axis.Y, m_20096_() ? -0.08 : Math.max(-2.5, m_20184_().f_82480_ - 0.1)));
			// Horizontal speed is halved after every move. A single step(0.5) therefore carries
			// about 0.5 + 0.25 + 0.125 + … ≈ 1 block in all.
			m_20256_(m_20184_().m_82542_(0.5, 1, 1));
			m_20256_(m_20184_().m_82542_(1, 1, 0.5));
		}
		EntityEinherjar.stride(this);
	}

	private void serverTick() {
		stateTicks++;
		if (cooldown > 0) cooldown--;
		if (rayCooldown > 0) rayCooldown--;
		// The boss bar refreshes every 5 ticks. It is shown while awake or falling and hidden
		// while dormant or a wreck.
		if (f_19797_ % 5 == 0) {
			bossInfo.m_142711_(m_21223_() / m_21233_());
			bossInfo.m_8321_(isAwake() || getState() == State.FALL);
		}

		// Hit-stop: a landed blow freezes the Destroyer for a few ticks.
		// Timers freeze with it so the motion resumes exactly.
		if (hitStop > 0) {
			hitStop--;
			// This cancels the increment at the top, so stateTicks stands still. cooldown and
			// rayCooldown have already counted down and keep doing so during hit-stop.
			stateTicks--;
			m_20256_(m_20184_().m_82542_(0, 1, 0));
			return;
		}

		Player target = target();
		switch (getState()) {
			case DORMANT -> dormant();
			case WAKE -> waking(target);
			case STALK -> stalking(target);
			case PUNCH -> punching(target);
			case BACKHAND -> backhanding(target);
			case HAMMER -> hammering(target);
			case STOMP -> stomping(target);
			case RAY -> ray(target);
			case SWEEP -> sweep(target);
			case STAGGER -> {
				if (stateTicks >= STAGGER_TICKS) { setState(State.STALK); cooldown = 10; }
			}
			case FALL -> falling();
			case WRECK -> m_20256_(m_20184_().m_82542_(0, 1, 0));
		}
	}

	// ── Targeting ───────────────────────────────────────────────────────────

	/** Keeps its current target while fair and within 96 blocks, otherwise
	 *  picks the nearest fair player in that range. */
	@Nullable
	private Player target() {
		if (targetId != null) {
			Player sticky = m_9236_().m_46003_(targetId);
			// This is a squared-distance check, so the range is 96 blocks. Losing the target
			// clears targetId and falls through to a fresh nearest-player search.
			if (sticky != null && isFair(sticky) && sticky.m_20280_(this) < 96 * 96) return sticky;
			targetId = null;
		}
		Player best = null;
		double bestDist = 96 * 96;
		for (Player p : m_9236_().m_6907_()) {
			double d = p.m_20280_(this);
			if (isFair(p) && d < bestDist) {
				bestDist = d;
				best = p;
			}
		}
		if (best != null) targetId = best.m_20148_();
		return best;
	}

	private static boolean isFair(Player p) {
		return !p.m_213877_() && !p.m_5833_() && p.m_21223_() > 0;
	}

	// ── The states ──────────────────────────────────────────────────────────

	private void dormant() {
		// Planted, facing its home yaw.
		m_20256_(m_20184_().m_82542_(0, 1, 0));
		// A home at exactly x = 0 and z = 0 is treated as never installed, so the yaw is then left
		// alone.
		if (homeX != 0 || homeZ != 0) { m_146922_(homeYaw); f_20885_ = homeYaw; }
	}

	private void waking(@Nullable Player target) {
		int t = stateTicks;
		if (t == WAKE_GLOW) {
			sound(SoundEvents.f_11701_, 3F, 0.4F);
			sound(SoundEvents.f_11936_, 3F, 0.5F);
		}
		if (t > WAKE_LOOK && target != null) face(target, 0.08F);
		if (t == WAKE_STEP) {
			footfall();
			step(0.5); // the first, careful step after dormancy
		}
		if (t >= WAKE_TICKS) { setState(State.STALK); cooldown = 10; }
	}

	private void stalking(@Nullable Player target) {
		if (target == null) {
			m_20256_(m_20184_().m_82542_(0, 1, 0));
			return;
		}
		face(target, 0.12F);

		double dist = horizontal(target);
		// It stops closing at 3.2 blocks, inside the 4.2 melee range, so a player standing still
		// can always be reached.
		boolean closing = dist > 3.2;
		if (closing) {
			Vec3 to = flat(target.m_20182_().m_82546_(m_20182_()));
			double speed = dist > 16 ? 0.15 : 0.11;
			m_20256_(m_20184_().m_193103_(Direction.Axis.X, to.f_82479_ * speed));
			m_20256_(m_20184_().m_193103_(Direction.Axis.Z, to.f_82481_ * speed));
			// Footfalls sound every 13 ticks of walking, counted only while closing.
			if (++strideTicks % 13 == 0) footfall();
		}

		// The cooldown gates only the choice of move. Walking and turning go on meanwhile.
		if (cooldown > 0) return;

		// A queued move goes first, whatever the range.
		if (pendingMove != null) {
			start(pendingMove);
			pendingMove = null;
			return;
		}
		// Melee odds within 4.2 blocks: under 2.6 blocks it is stomp 22%, punch 33%, backhand 23%,
		// hammer 22%; otherwise punch 55%. With the ray ready and line of sight it is ray 65% and
		// sweep 35%. If nothing is chosen, cooldown stays 0 and it rolls again next tick.
		int roll = f_19796_.m_188503_(100);
		if (dist <= 4.2) {
			if (dist < 2.6 && roll < 22) start(Move.STOMP);
			else if (roll < 55) start(Move.PUNCH);
			else if (roll < 78) start(Move.BACKHAND);
			else start(Move.HAMMER);
		} else if (rayCooldown <= 0 && m_142582_(target)) {
			// Beyond melee range, the 6% mid-range hammer is rolled only when the beam is
			// unavailable or the target is out of sight.
			start(roll < 65 ? Move.RAY : Move.SWEEP);
		} else if (dist < 9 && roll < 6) {
			// Now and then, a hammer from mid range.
			start(Move.HAMMER);
		}
	}

	private void start(Move move) {
		aim = null;
		switch (move) {
			case PUNCH -> setState(State.PUNCH);
			case BACKHAND -> setState(State.BACKHAND);
			case HAMMER -> setState(State.HAMMER);
			case STOMP -> setState(State.STOMP);
			// Both beam moves set the shared beam cooldown to 150–229 ticks.
			case RAY -> { setState(State.RAY); rayCooldown = 150 + f_19796_.m_188503_(80); }
			case SWEEP -> { setState(State.SWEEP); rayCooldown = 150 + f_19796_.m_188503_(80); }
		}
	}

	private void recover(int base) {
		setState(State.STALK);
		// The next move waits between base and base + 13 ticks.
		cooldown = base + f_19796_.m_188503_(14);
		f_19804_.m_135381_(AIM_YAW, 0F);
	}

	private void punching(@Nullable Player target) {
		int t = stateTicks;
		// Turning stops 4 ticks before the blow, at tick 13, so the punch's direction is fixed
		// from then on.
		if (target != null && t < PUNCH_HIT - 4) face(target, 0.2F);
		if (t == 4) sound(SoundEvents.f_12057_, 2F, 0.45F);
		if (t == PUNCH_HIT - 3) step(0.6); // the lunge
		if (t == PUNCH_HIT) {
			// Reach is 4.2 blocks, the blow costs 18% of max health, and it throws along the
			// facing with strength 2.2.
			blow(4.2, 0.18F, facing(), 2.2, 0.45, 0);
		}
		if (t >= PUNCH_TICKS) recover(14);
	}

	private void backhanding(@Nullable Player target) {
		int t = stateTicks;
		if (target != null && t < BACKHAND_HIT - 4) face(target, 0.2F);
		if (t == BACKHAND_HIT - 4) sound(SoundEvents.f_12317_, 2F, 0.4F);
		if (t == BACKHAND_HIT) {
			Vec3 f = facing();
			// The facing turned 90° about the vertical, plus 0.3 of the facing, then normalised,
			// so the throw goes sideways and a little forward.
			Vec3 across = new Vec3(-f.f_82481_, 0, f.f_82479_); // the sweep goes sideways across the facing
			blow(4.4, 0.15F, across.m_82549_(f.m_82490_(0.3)).m_82541_(), 2.6, 0.6, 1);
		}
		if (t >= BACKHAND_TICKS) recover(14);
	}

	private void hammering(@Nullable Player target) {
		int t = stateTicks;
		if (target != null && t < HAMMER_HIT - 6) face(target, 0.15F);
		// The raise sounds at tick 6.
		if (t == HAMMER_HIT - 19) sound(SoundEvents.f_12312_, 2F, 0.4F); // the raise
		if (t == HAMMER_HIT) {
			Vec3 at = m_20182_().m_82549_(facing().m_82490_(2.4));
			EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 59, at.f_82479_, m_20186_() + 0.05, at.f_82481_,
				10, 0, 0, 3, 22), m_9236_().m_46472_());
			sound(EternitySounds.COMET_IMPACT.get(), 4F, 0.6F);
			sound(SoundEvents.f_11913_, 3F, 0.5F);
			sound(SoundEvents.f_11668_, 2F, 0.3F);
			for (Player p : m_9236_().m_6907_()) {
				double d = Math.sqrt(p.m_20275_(at.f_82479_, m_20186_(), at.f_82481_));
				// d is measured from the impact point at the Destroyer's own height, so a height
				// difference counts toward the 10-block radius. Players 3 or more blocks higher
				// are never hit.
				if (isFair(p) && d < 10 && p.m_20186_() - m_20186_() < 3) {
					// Full share near the impact, a reduced and fading share
					// further out; everyone hit is thrown outward.
					float amount = d < 2.8 ? 0.26F : 0.26F * (float) (1 - (d - 2.8) / 7.2) * 0.6F;
					// Within 2.8 blocks the hammer takes 26% of max health. At d = 2.8 this drops
					// to 0.26 × 1 × 0.6 ≈ 15.6%, at d = 6.4 to about 7.8%, and at d = 10 to 0.
					harm(p, amount);
					// Push strength falls with distance: 1.2 at the impact point, 0.6 at 6 blocks,
					// 0.2 at 10.
					push(p, flat(p.m_20182_().m_82546_(at)), 1.2 * (1 - d / 12), 0.7);
				}
			}
			hitStop = 3;
		}
		if (t >= HAMMER_TICKS) recover(20);
	}

	private void stomping(@Nullable Player target) {
		int t = stateTicks;
		if (target != null && t < STOMP_HIT) face(target, 0.2F);
		if (t == STOMP_HIT) {
			// Hits just in front; only players standing on the ground are caught.
			Vec3 at = m_20182_().m_82549_(facing().m_82490_(1.2));
			EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 59, at.f_82479_, m_20186_() + 0.05, at.f_82481_,
				5, 0, 0, 1, 12), m_9236_().m_46472_());
			sound(SoundEvents.f_12010_, 4F, 0.3F);
			sound(SoundEvents.f_11913_, 2F, 0.7F);
			for (Player p : m_9236_().m_6907_()) {
				double d = Math.sqrt(p.m_20275_(at.f_82479_, m_20186_(), at.f_82481_));
				if (isFair(p) && d < 4.5 && EntityDestroyerArmor.mass(p).m_20096_()) {
					harm(p, 0.1F);
					push(p, flat(p.m_20182_().m_82546_(at)), 0.9, 0.9);
				}
			}
		}
		if (t >= STOMP_TICKS) recover(10);
	}

	/** Land a heavy blow on everyone within reach in front of it. */
	private void blow(double reach, float fraction, Vec3 dir, double strength, double lift, int variant) {
		Vec3 forward = facing();
		boolean struck = false;
		for (Player p : m_9236_().m_6907_()) {
			Vec3 to = p.m_20182_().m_82546_(m_20182_());
			// Dot product over 0.2 means within about 78° of the facing. The cone always uses the
			// facing, even when the throw direction is sideways.
			if (isFair(p) && horizontal(p) < reach && flat(to).m_82526_(forward) > 0.2
				&& to.f_82480_ > -1.5 && to.f_82480_ < 4) {
				Vec3 at = new Vec3(p.m_20185_(), p.m_20186_() + p.m_20206_() * 0.6, p.m_20189_());
				EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 58, at.f_82479_, at.f_82480_, at.f_82481_,
					dir.f_82479_, dir.f_82480_, dir.f_82481_, p.m_19879_(), variant), m_9236_().m_46472_());
				harm(p, fraction);
				push(p, dir, strength, lift);
				struck = true;
			}
		}
		if (struck) {
			sound(EternitySounds.COMET_IMPACT.get(), 3F, 0.9F);
			sound(SoundEvents.f_12057_, 3F, 0.5F);
			// Hit-stop applies only when somebody was struck. A whiff just plays the swing sound.
			hitStop = 2;
		} else {
			sound(SoundEvents.f_12317_, 2F, 0.35F);
		}
	}

	// ── Aim ─────────────────────────────────────────────────────────────────

	@Override
	public Vec3 face() {
		// The beam starts 3.85 up, matching the eye height returned below, and 0.6 forward.
		return new Vec3(m_20185_(), m_20186_() + 3.85, m_20189_()).m_82549_(facing().m_82490_(0.6));
	}

	@Override
	public float heat(float partialTicks) {
		return prevHeat + (heat - prevHeat) * partialTicks;
	}

	@Override
	public float faceOpen(float partialTicks) {
		return prevOpen + (open - prevOpen) * partialTicks;
	}

	@Override
	public float backOpen(float partialTicks) {
		return 0;
	}

	// ── The ray and the sweep ───────────────────────────────────────────────

	/** Aims the beam at the target's chest, then fires while the aim point
	 *  slews after it. When calm, the aim is shifted aside. */
	private void ray(@Nullable Player target) {
		int t = stateTicks;
		m_20256_(m_20184_().m_82542_(0, 1, 0));

		if (target != null) {
			Vec3 want = chest(target);
			// The horizontal line to the target crossed with up gives a sideways vector, so the
			// calm aim lands 4 blocks beside the chest.
			if (calm) {
				// Missed on purpose: off to the side.
				want = want.m_82549_(flat(want.m_82546_(face())).m_82537_(new Vec3(0, 1, 0)).m_82490_(4));
			}
			// Until firing starts the aim snaps to the chest each tick. After that it slews at up
			// to 0.32 blocks a tick, about 6.4 blocks a second, so moving faster outruns it.
			if (aim == null || t < RAY_FIRE) {
				aim = want;
				face(target, 0.25F);
			} else {
				// The slew: the point chases at a capped speed, so a sidestep
				// can beat it.
				Vec3 toward = want.m_82546_(aim);
				double step = Math.min(toward.m_82553_(), 0.32);
				// The threshold keeps a near-zero vector from being normalised.
				if (step > 1e-3) aim = aim.m_82549_(toward.m_82541_().m_82490_(step));
				faceToward(aim, 0.1F);
			}
		}

		if (t == 2) {
			sound(SoundEvents.f_12012_, 3F, 0.35F);
			sound(SoundEvents.f_12311_, 2F, 0.5F);
		}
		if (t == RAY_OPEN) {
			EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 60, m_20185_(), m_20186_(), m_20189_(),
				0, 0, 0, m_19879_(), 22), m_9236_().m_46472_());
			sound(SoundEvents.f_11701_, 3F, 0.3F);
			sound(SoundEvents.f_11936_, 3F, 0.6F);
		}
		// Fire runs from tick 36 to 95. Damage falls on ticks divisible by 4, which is 15 hits of
		// 7%, about 105% of max health at damage scale 1 for someone who stays in the line.
		if (aim != null && t >= RAY_FIRE && t < RAY_END) {
			fire(aim.m_82546_(face()).m_82541_(), t, t == RAY_FIRE);
		}
		if (t == RAY_END) sound(SoundEvents.f_11937_, 3F, 0.5F);
		// The closing sound plays at tick 104.
		if (t == RAY_END + 8) sound(SoundEvents.f_12011_, 3F, 0.35F);
		if (t >= RAY_TICKS) recover(18);
	}

	private void sweep(@Nullable Player target) {
		int t = stateTicks;
		m_20256_(m_20184_().m_82542_(0, 1, 0));
		if (t < SWEEP_FIRE && target != null) {
			face(target, 0.25F);
			// While a target exists the direction is re-rolled every wind-up tick and the last
			// roll stands. Without a target it keeps its previous value, 0 on a fresh entity,
			// which holds the beam straight ahead.
			sweepFrom = f_19796_.m_188499_() ? 1 : -1;
		}
		if (t == 2) sound(SoundEvents.f_12012_, 3F, 0.35F);
		// Tick 14, the same moment the ray opens.
		if (t == SWEEP_FIRE - 18) {
			EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 60, m_20185_(), m_20186_(), m_20189_(),
				0, 0, 0, m_19879_(), 18), m_9236_().m_46472_());
			sound(SoundEvents.f_11701_, 3F, 0.3F);
		}
		if (t >= SWEEP_FIRE && t < SWEEP_END) {
			float f = (t - SWEEP_FIRE) / (float) (SWEEP_END - SWEEP_FIRE);
			// Swing runs from +65° to about −62° (times sweepFrom) over 44 ticks and crosses 0° at
			// tick 54. Sweep damage lands on 11 ticks, 32 to 72.
			float swing = sweepFrom * (65 - 130 * f);
			f_19804_.m_135381_(AIM_YAW, swing);
			float yaw = (float) Math.toRadians(m_146908_() + swing);
			// Pitch toward the target's chest height, clamped; without a
			// target the beam dips low.
			double drop = target != null ? Mth.m_14008_((chest(target).f_82480_ - face().f_82480_) / 10, -0.5, 0.1) : -0.25;
			// drop is the chest's height difference divided by 10 and clamped. A target 3 below
			// gives −0.3, and anything 5 or more below gives −0.5. The yaw vector uses the same
			// convention as facing().
			Vec3 dir = new Vec3(-Mth.m_14031_(yaw), drop, Mth.m_14089_(yaw)).m_82541_();
			fire(dir, t, t == SWEEP_FIRE);
		}
		if (t == SWEEP_END) {
			f_19804_.m_135381_(AIM_YAW, 0F);
			sound(SoundEvents.f_11937_, 3F, 0.5F);
		}
		if (t >= SWEEP_TICKS) recover(18);
	}

	/** One tick of beam: trace to the wall and hurt whoever is near the line
	 *  every fourth tick. */
	private void fire(Vec3 dir, int t, boolean first) {
		Vec3 from = face();
		// The beam reaches 64 blocks and stops only at block colliders. Fluids and entities do not
		// shorten it.
		Vec3 far = from.m_82549_(dir.m_82490_(64));
		HitResult hit = m_9236_().m_45547_(new ClipContext(from, far, ClipContext.Block.COLLIDER,
			ClipContext.Fluid.NONE, null));
		Vec3 end = hit != null && hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : far;
		EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 61, from.f_82479_, from.f_82480_, from.f_82481_,
			end.f_82479_, end.f_82480_, end.f_82481_, t, 3), m_9236_().m_46472_());
		if (first) {
			sound(SoundEvents.f_11913_, 3F, 0.5F);
			sound(SoundEvents.f_11931_, 4F, 0.4F);
		}
		if (t % 6 == 0) {
			sound(SoundEvents.f_12001_, 3F, 0.5F);
			sound(SoundEvents.f_11702_, 3F, 0.4F);
		}
		if (t % 4 == 0) {
			for (Player p : m_9236_().m_6907_()) {
				Vec3 body = p.m_20182_().m_82520_(0, p.m_20206_() * 0.5, 0);
				// Players are hit when their mid-body is within 1.4 blocks of the traced segment.
				if (isFair(p) && closest(from, end, body).m_82554_(body) < 1.4) {
					harm(p, 0.07F);
					if (!calm && !p.m_7500_()) p.m_20254_(3);
					push(p, dir, 0.25, 0.1);
				}
			}
		}
	}

	// ── Death ───────────────────────────────────────────────────────────────

	/** The knees give and the body comes down; afterwards it lies as a wreck
	 *  that can be claimed. */
	private void falling() {
		m_20256_(m_20184_().m_82542_(0, 1, 0));
		if (stateTicks == FALL_KNEE) {
			sound(SoundEvents.f_11668_, 3F, 0.3F);
			sound(SoundEvents.f_12059_, 3F, 0.4F);
		}
		// The body comes down at tick 56.
		if (stateTicks == FALL_KNEE + 34) {
			EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 57, m_20185_(), m_20186_(), m_20189_(),
				1, 0, 0, m_19879_(), 0), m_9236_().m_46472_());
			sound(EternitySounds.COMET_IMPACT.get(), 4F, 0.5F);
			sound(SoundEvents.f_11668_, 3F, 0.25F);
		}
		// The director is told exactly once, since the state leaves FALL here and WRECK never
		// returns to it.
		if (stateTicks >= FALL_TICKS) {
			setState(State.WRECK);
			VaultDirector.INSTANCE.destroyerFell(this);
		}
	}

	// ── Damage plumbing ─────────────────────────────────────────────────────

	/** Deal a scaled fraction of the victim's max health, routed to the
	 *  armour when the player rides it. Skipped outright when calm. */
	private void harm(Player p, float fraction) {
		if (calm || !isFair(p)) return;
		// When the player rides the armour, the armour takes the hit, scaled to the armour's own
		// max health.
		LivingEntity victim = p.m_20202_() instanceof EntityDestroyerArmor v ? v : p;
		victim.f_19802_ = 0;
		// Example: a punch (0.18) on 20 max health at scale 1 deals 3.6.
		float amount = victim.m_21233_() * fraction * (float) EternityConfig.vault.destroyerDamageScale;
		victim.m_6469_(EternityDamage.destroyer(this), amount);
	}

	/** Throw a player along a direction. Knockback is reduced when it lands
	 *  on the armour the player rides, and when calm. */
	private void push(Player p, Vec3 dir, double strength, double lift) {
		if (p.m_5833_()) return;
		Entity body = p.m_20202_() instanceof EntityDestroyerArmor v ? v : p;
		double damp = calm ? 0.3 : 1.0;
		// Example: a punch of strength 2.2 on armour while calm moves it 2.2 × 0.3 × 0.45 ≈ 0.3.
		double mass = body == p ? 1.0 : 0.45;
		body.m_20256_(body.m_20184_().m_82520_(
			dir.f_82479_ * strength * damp * mass, 0, 0));
		// Any downward speed is discarded before the lift is added, so a throw always pops the
		// body upward.
		body.m_20256_(body.m_20184_().m_193103_(Direction.Axis.Y,
			Math.max(body.m_20184_().f_82480_, 0) + (dir.f_82480_ * strength + lift) * damp * mass));
		body.m_20256_(body.m_20184_().m_82520_(0, 0, dir.f_82481_ * strength * damp * mass));
		body.f_19864_ = true;
		body.f_19789_ = 0;
	}

	// ── Damage intake ───────────────────────────────────────────────────────

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		if (m_9236_().f_46443_) return false;
		State s = getState();
		Entity attacker = source.m_7639_();

		// Once fallen it takes no more damage.
		if (s == State.FALL || s == State.WRECK) return false;

		// Only player-caused damage counts; any other damage returns false. s was read before
		// wake(), so the stagger check below sees DORMANT and cannot trigger on the waking hit.
		if (attacker instanceof Player) {
			if (s == State.DORMANT) wake();
			boolean worthy = VaultDirector.worthy(source);
			// Example: with 1000 max health and a max-hit fraction of 0.05, a worthy hit is capped
			// at 50 and any other hit at 5, after the armour multiplier.
			float cap = (float) (m_21233_() * EternityConfig.vault.destroyerMaxHitFraction)
				* (worthy ? 1 : 0.1F);
			float dealt = Math.min(amount * (worthy ? 1 : (float) EternityConfig.vault.destroyerArmour), cap);
			if (dealt > 0) {
				m_9236_().m_7605_(this, (byte) 2);
				sound(worthy ? SoundEvents.f_11669_ : SoundEvents.f_12008_,
					1.5F, worthy ? 0.5F : 0.4F + f_19796_.m_188501_() * 0.2F);
				if (attacker != null) targetId = attacker.m_20148_();
				float left = m_21223_() - dealt;
				// Health never reaches 0 by this path. It is held at 1 and the body goes into
				// FALL.
				if (left <= 1) {
					m_21153_(1);
					setState(State.FALL);
					return true;
				}
				m_21153_(left);
				// A heavy worthy blow sometimes staggers it.
				if (worthy && dealt >= cap * 0.8F && (s == State.STALK || s == State.STOMP) && f_19796_.m_188503_(3) == 0) {
					// A stagger needs a worthy hit of at least 80% of the cap, taken while
					// stalking or stomping, and wins 1 time in 3.
					setState(State.STAGGER);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	protected InteractionResult m_6071_(Player player, InteractionHand hand) {
		if (getState() == State.WRECK && hand == InteractionHand.MAIN_HAND) {
			if (!m_9236_().f_46443_) VaultDirector.INSTANCE.claim(this, player);
			return InteractionResult.m_19078_(m_9236_().f_46443_);
		}
		return InteractionResult.PASS;
	}

	@Override
	public void m_6074_() {
		m_146870_();
	}

	@Override
	public void m_6667_(DamageSource cause) {
		// It never dies outright: it falls instead.
		m_21153_(1);
		if (!isFallen()) setState(State.FALL);
	}

	// ── Feet and steering ───────────────────────────────────────────────────

	private void footfall() {
		leftFoot = !leftFoot;
		Vec3 f = facing();
		Vec3 side = new Vec3(-f.f_82481_, 0, f.f_82479_).m_82490_(leftFoot ? 0.45 : -0.45);
		EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 57, m_20185_() + side.f_82479_, m_20186_(),
			m_20189_() + side.f_82481_, 0.5, 0, 0, m_19879_(), 0), m_9236_().m_46472_());
		sound(SoundEvents.f_12010_, 3F, 0.35F);
		sound(SoundEvents.f_11668_, 0.35F, 0.3F);
	}

	private void sound(SoundEvent sound, float volume, float pitch) {
		m_9236_().m_6263_(null, m_20185_(), m_20186_() + 2, m_20189_(), sound, SoundSource.HOSTILE, volume, pitch);
	}

	private void step(double speed) {
		Vec3 f = facing();
		m_20256_(m_20184_().m_82520_(f.f_82479_ * speed, 0, 0));
		m_20256_(m_20184_().m_82520_(0, 0, f.f_82481_ * speed));
	}

	private Vec3 facing() {
		float yaw = (float) Math.toRadians(m_146908_());
		return new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
	}

	private double horizontal(Entity e) {
		double dx = e.m_20185_() - m_20185_();
		double dz = e.m_20189_() - m_20189_();
		return Math.sqrt(dx * dx + dz * dz);
	}

	private static Vec3 chest(Player p) {
		return new Vec3(p.m_20185_(), p.m_20186_() + p.m_20206_() * 0.6, p.m_20189_());
	}

	private static Vec3 flat(Vec3 v) {
		Vec3 f = new Vec3(v.f_82479_, 0, v.f_82481_);
		// A vertical or zero vector flattens to +Z, so a push or direction always has a usable
		// heading.
		return f.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : f.m_82541_();
	}

	private static Vec3 closest(Vec3 a, Vec3 b, Vec3 p) {
		Vec3 ab = b.m_82546_(a);
		double len = ab.m_82556_();
		if (len < 1e-8) return a;
		// The projection is clamped to the segment's ends, so bodies past the beam's end measure
		// to the end point.
		double t = Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / len, 0, 1);
		return a.m_82549_(ab.m_82490_(t));
	}

	private void face(Entity target, float rate) {
		faceToward(new Vec3(target.m_20185_(), target.m_20186_() + target.m_20192_(), target.m_20189_()), rate);
	}

	private void faceToward(Vec3 at, float rate) {
		double dx = at.f_82479_ - m_20185_();
		double dz = at.f_82481_ - m_20189_();
		double dy = at.f_82480_ - (m_20186_() + m_20192_());
		// Minus 90° matches facing()'s (−sin, cos) convention, so faceToward and facing agree.
		float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90;
		float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
		// Each call turns a fixed fraction of the remaining gap, so with rate 0.12 about 12% of
		// the angle is closed every tick.
		m_146922_(m_146908_() + Mth.m_14177_(yaw - m_146908_()) * rate);
		f_20885_ = m_146908_();
		m_146926_(m_146909_() + (pitch - m_146909_()) * rate);
	}

	// ── Client ──────────────────────────────────────────────────────────────

	/** Ease heat and hatch from the synced state — pure render glue. */
	private void clientTick() {
		clientStateTicks++;
		int t = clientStateTicks;

		float wantOpen = 0;
		float wantHeat;
		switch (getState()) {
			case DORMANT, WRECK -> wantHeat = 0;
			case WAKE -> wantHeat = t < WAKE_GLOW ? 0 : t < WAKE_LOOK - 10
				? (t % 3 == 0 ? 0.6F : 0.1F) : 0.45F;
			case RAY -> {
				// The hatch opens over 14 ticks and stays open until tick 102, six ticks past the
				// end of firing, then eases shut.
				wantOpen = t < RAY_END + 6 ? Math.min(1, t / (float) RAY_OPEN) : 0;
				// Heat climbs from 0.5 to 1.0 between ticks 14 and 36, then overshoots at 1.1
				// while firing.
				wantHeat = t < RAY_OPEN ? 0.5F : t < RAY_FIRE ? 0.5F + 0.5F * (t - RAY_OPEN) / (RAY_FIRE - RAY_OPEN)
					: t < RAY_END ? 1.1F : 0.6F;
			}
			case SWEEP -> {
				// The sweep opens on the ray's 14-tick ramp.
				wantOpen = t < SWEEP_END + 6 ? Math.min(1, t / (float) RAY_OPEN) : 0;
				wantHeat = t < SWEEP_FIRE ? 0.5F + 0.5F * t / SWEEP_FIRE : t < SWEEP_END ? 1.1F : 0.6F;
			}
			case STAGGER -> wantHeat = (t % 4 < 2) ? 0.2F : 0.5F;
			case FALL -> {
				// Heat reaches 0 at about tick 52 (0.45 − 52.5/70 × 0.6); at tick 35 it is 0.15
				// before the stutter.
				wantHeat = Math.max(0, 0.45F - t / (float) FALL_TICKS * 0.6F)
					* (t % 7 < 2 ? 0.3F : 1F); // the glow stutters out
			}
			default -> wantHeat = 0.45F; // STALK, PUNCH, etc.
		}
		prevHeat = heat;
		// Heat closes 25% of the gap per tick.
		heat += (wantHeat - heat) * 0.25F;
		prevOpen = open;
		// The hatch opens faster than it shuts: 30% of the gap per tick going up, 20% going down.
		open += (wantOpen - open) * (wantOpen > open ? 0.3F : 0.2F);
	}

	// ── Traits ──────────────────────────────────────────────────────────────

	@Override public void m_147240_(double strength, double x, double z) { }
	@Override public boolean m_7301_(MobEffectInstance effect) { return false; }
	@Override protected void m_6138_() { }
	@Override public boolean m_6094_() { return false; }
	@Override public boolean m_6072_() { return false; }
	@Override public boolean m_6128_() { return true; }
	@Override public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) { return false; }
	@Override public boolean m_6785_(double dist) { return false; }
	@Override @Nullable public Entity changeDimension(ServerLevel to, ITeleporter teleporter) { return null; }
	@Override public boolean m_142391_() { return false; }
	/**
	 * Rendering reaches out to 200 blocks, compared as a squared distance.
	 */
	@Override public boolean m_6783_(double dist) { return dist < 200 * 200; }
	@Override public SoundSource m_5720_() { return SoundSource.HOSTILE; }
	@Override @Nullable protected SoundEvent m_7975_(DamageSource source) { return null; }
	@Override @Nullable protected SoundEvent m_5592_() { return null; }
	@Override protected float m_6431_(Pose pose, EntityDimensions size) { return 3.85F; }

	@Override
	public void m_6457_(ServerPlayer player) {
		super.m_6457_(player);
		bossInfo.m_6543_(player);
	}

	@Override
	public void m_6452_(ServerPlayer player) {
		super.m_6452_(player);
		bossInfo.m_6539_(player);
	}

	@Override
	@OnlyIn(Dist.CLIENT)
	public AABB m_6921_() {
		// The render box is grown by 3 blocks on every side.
		return m_20191_().m_82400_(3.0);
	}
}
