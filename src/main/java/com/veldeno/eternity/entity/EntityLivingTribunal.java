package com.veldeno.eternity.entity;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.world.LoadedEntities;
import com.veldeno.eternity.world.StarChamber;
import com.veldeno.eternity.world.TribunalDirector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.util.ITeleporter;

/**
 * The Living Tribunal, the finale boss. It has no physics and no gravity; the state machine sets
 * its position directly.
 *
 * <p>Each {@link #judge} strikes the player for a fraction, scaled by its might.
 *
 * <p>Striking it down leaves it on the ground and the player is told to raise the Astral Regulator
 * on it (see {@link ItemAstralRegulator}). Fail to absorb it in time and it rises again, each time
 * stronger. It keeps within the Star Chamber.
 */
public class EntityLivingTribunal extends Mob {

	public static enum State {
		EMERGE, IDLE, GAVEL, GAZE, STORM, SCALES, SENTENCE, EXILE, CONVERGENCE, PILLARS, VERDICT, WEIGHT, ERASURE, ECHOES,
		/** Defeated: on the ground, waiting for the Astral Regulator. */
		DOWNED, RISING, ABSORBING
	}

	/** Per-ascension judgement pools: each ascension unlocks the next tier. */
	private static final State[][] TIERS = {{State.GAVEL, State.GAZE, State.STORM, State.SCALES}, {State.SENTENCE, State.EXILE, State.CONVERGENCE},
			{State.PILLARS, State.VERDICT, State.WEIGHT}, {State.ERASURE, State.ECHOES}};

	public static final int GAVEL_TICKS = 55, GAVEL_STRIKE = 30;
	/** The resurrection rise and the Astral Regulator absorption (~7 s). */
	public static final int RISE_TICKS = 60, ABSORB_TICKS = 140;
	/** Visual scale relative to the player. */
	public static final float SCALE = 1.2F;
	/** The model's height in pixels. */
	public static final float HEIGHT_PX = 49.0F;
	/** The model's width in pixels. */
	public static final float WIDTH_PX = 14.0F;
	public static final double STRIKE_REACH = 8.0D;
	/** The highest ascension it can reach. */
	public static final int MAX_ASCENSION = 3;

	private static final EntityDataAccessor<Byte> STATE = SynchedEntityData.<Byte> m_135353_(EntityLivingTribunal.class, EntityDataSerializers.f_135027_);
	/** How much of it is left, 1.0 (whole) down to 0.0 (slain) and back up again as it rises. */
	private static final EntityDataAccessor<Float> INTEGRITY = SynchedEntityData.<Float> m_135353_(EntityLivingTribunal.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Byte> ASCENSION = SynchedEntityData.<Byte> m_135353_(EntityLivingTribunal.class, EntityDataSerializers.f_135027_);

	private final ServerBossEvent bossInfo
			= (ServerBossEvent) new ServerBossEvent(Component.m_237113_("The Living Tribunal"), BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_20).m_7003_(true);
	private int stateTicks;
	private int cooldown = 60;
	/** Slam points of the current judgement. */
	private Vec3 focus, second;
	/** Where its gaze is currently aimed (eased toward the target each tick). */
	private Vec3 gazeEnd;
	/** The safe gap in the erasure wall. */
	private double gapX;
	/** One-shot damage flags shared by the sweeps: each player is struck once per state. */
	private final Set<UUID> struck = new HashSet<>();
	/** The player raising the Astral Regulator on it, and the hand it is held in. */
	private ServerPlayer absorber;
	private InteractionHand absorbHand = InteractionHand.MAIN_HAND;
	/** Delayed effects (bolt impacts, climbing pillars, echo fists) to resolve on a future game tick. */
	private final List<Strike> strikes = new ArrayList<>();
	/** Ticks in the current state, counted on the client in {@link #m_8107_} and reset when the state changes. */
	public int clientStateTicks;

	public EntityLivingTribunal(Level world) {
		this(EternityEntities.LIVING_TRIBUNAL.get(), world);
	}

	public EntityLivingTribunal(EntityType<? extends EntityLivingTribunal> type, Level world) {
		super(type, world);
		this.f_19794_ = true;
		this.f_21364_ = 0;
		this.f_19811_ = true;
		this.m_20242_(true);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(STATE, (byte) State.EMERGE.ordinal());
		this.f_19804_.m_135372_(INTEGRITY, 1.0F);
		this.f_19804_.m_135372_(ASCENSION, (byte) 0);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.m_21552_().m_22268_(Attributes.f_22276_, 1024.0D).m_22268_(Attributes.f_22278_, 1.0D);
	}

	@Override
	public void m_7350_(EntityDataAccessor<?> key) {
		super.m_7350_(key);
		// Only the client resets its counter; the server counts with stateTicks, which setState
		// resets.
		if (STATE.equals(key) && this.m_9236_().f_46443_) {
			this.clientStateTicks = 0;
		}
	}

	/** The current state, defensively clamped against a stale/garbled value crossing the wire. */
	public State getState() {
		int o = this.f_19804_.m_135370_(STATE).byteValue();
		// The state crosses the wire as a byte ordinal. The enum must stay under 128 constants,
		// and client and server must agree on its order.
		return (o >= 0 && o < State.values().length) ? State.values()[o] : State.IDLE;
	}

	private void setState(State s) {
		this.f_19804_.m_135381_(STATE, (byte) s.ordinal());
		this.stateTicks = 0;
		// Clearing struck here gives each state its own one-hit-per-player set. Resetting
		// stateTicks restarts the timeline of the next judgement.
		this.struck.clear();
	}

	/** Fraction of it left: 1.0 whole, 0.0 slain. Recovers as it rises. */
	public float getIntegrity() {
		return this.f_19804_.m_135370_(INTEGRITY).floatValue();
	}

	/** How many times it has risen from a fall — it returns a little more ferocious each time. */
	public int getAscension() {
		return this.f_19804_.m_135370_(ASCENSION).byteValue();
	}

	/** True once it has fallen and is waiting to be sealed by the Astral Regulator. */
	public boolean isDown() {
		return this.getState() == State.DOWNED;
	}

	/** The ascension scales its judgements' force: {@code +0.25} per rise. */
	private float might() {
		// Might is 1.0, 1.25, 1.5 and 1.75 for ascension 0–3, so a 0.30 verdict becomes 0.525 at
		// the top.
		return 1.0F + 0.25F * this.getAscension();
	}

	/** Horizontal direction it faces. */
	private Vec3 facing() {
		float rad = (float) Math.toRadians(this.m_146908_());
		return new Vec3((-Mth.m_14031_(rad)), 0.0D, Mth.m_14089_(rad));
	}

	/** The point a gaze leaves from: near the head top, projected forward. */
	public Vec3 eyes() {
		return new Vec3(this.m_20185_(), this.m_20186_() + 41.5D * SCALE, this.m_20189_()).m_82549_(this.facing().m_82490_(5.0D * SCALE));
	}

	/** The chest point, projected forward: bolts and the absorption stream start here. */
	public Vec3 heart() {
		return new Vec3(this.m_20185_(), this.m_20186_() + 30.0D * SCALE, this.m_20189_()).m_82549_(this.facing().m_82490_(3.2F * SCALE));
	}

	/** Distance from a point to an axis-aligned box; zero inside it. */
	public static double distanceToBody(Vec3 p, AABB box) {
		// Each axis gap is zero when the point lies within the box on that axis. A point 3 blocks
		// out on X and 4 on Z gives a distance of 5.
		double dx = Math.max(Math.max(box.f_82288_ - p.f_82479_, 0.0D), p.f_82479_ - box.f_82291_);
		double dy = Math.max(Math.max(box.f_82289_ - p.f_82480_, 0.0D), p.f_82480_ - box.f_82292_);
		double dz = Math.max(Math.max(box.f_82290_ - p.f_82481_, 0.0D), p.f_82481_ - box.f_82293_);
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/** True if a downed Tribunal lies within 160 blocks of the player. */
	public static boolean downedNear(Player player) {
		for (Entity e : LoadedEntities.of(player.m_9236_()))
			if (e instanceof EntityLivingTribunal tribunal && tribunal.isDown() && e.m_20270_(player) < 160.0F) return true;
		return false;
	}

	// ------------------------------------------------------------- ticking & movement

	@Override
	public void m_8107_() {
		// No physics and no drift: the state machine places it directly.
		this.f_19794_ = true;
		this.m_20256_(Vec3.f_82478_);
		if (!this.m_9236_().f_46443_) this.serverTick();
		else this.clientStateTicks++;
		super.m_8107_();
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// The state machine owns the facing: pin the body yaw to the look yaw so the model
		// never swings around on its own.
		this.f_20883_ = this.m_146908_();
		this.f_20884_ = this.f_19859_;
	}

	/**
	 * Moves only by its current motion, which {@link #m_8107_} keeps at zero: no gravity, no
	 * friction, no steering.
	 */
	@Override
	public void m_7023_(Vec3 pDir) {
		float strafe = (float) pDir.f_82479_;
		float vertical = (float) pDir.f_82480_;
		float forward = (float) pDir.f_82481_;
		this.m_6478_(MoverType.SELF, this.m_20184_());
	}

	// ------------------------------------------------------------- server state machine

	private void serverTick() {
		TribunalDirector director = TribunalDirector.INSTANCE;
		if (!director.claim(this)) {
			// Not claimed by the director: slip away.
			this.m_146870_();
			return;
		}
		// stateTicks is raised before the switch, so the first tick in a new state sees 1. That is
		// why every judgement sets up on stateTicks == 1, and why the DOWNED plea (% 20 == 1) is
		// shown at once.
		this.stateTicks++;

		ServerPlayer target = director.opponent();
		// The opponent must be in this dimension and not spectating.
		if (target != null && (target.m_9236_() != this.m_9236_() || target.m_5833_())) target = null;

		// Delayed strikes resolve whatever the current state.
		this.tickStrikes();
		State s = this.getState();

		// Only face the target while it stands.
		if (target != null && s != State.DOWNED && s != State.RISING && s != State.ABSORBING) this.face(target);
		switch (s) {
		case EMERGE:
			// The judgements begin once it has arrived.
			if (this.stateTicks > 60) this.idle(30);
			break;
		case IDLE:
			if (target != null) {
				this.approach(target);
				if (--this.cooldown <= 0) this.chooseJudgement(target);
			}
			break;
		case GAVEL:
			this.gavel(target);
			break;
		case GAZE:
			this.gaze(target);
			break;
		case STORM:
			this.storm(target);
			break;
		case SCALES:
			this.scales(target);
			break;
		case SENTENCE:
			this.sentence(target);
			break;
		case EXILE:
			this.exile(target);
			break;
		case CONVERGENCE:
			this.convergence(target);
			break;
		case PILLARS:
			this.pillars(target);
			break;
		case VERDICT:
			this.verdict();
			break;
		case WEIGHT:
			this.weight(target);
			break;
		case ERASURE:
			this.erasure();
			break;
		case ECHOES:
			this.echoes(target);
			break;
		case DOWNED:
			// Tell the opponent to raise the Regulator, once a second.
			if (target != null && this.stateTicks % 20 == 1) {
				MutableComponent plea = Component.m_237113_("The Living Tribunal has fallen. Raise the Astral Regulator, now!");
				target.m_5661_(plea.m_6270_(plea.m_7383_().m_131140_(ChatFormatting.GOLD)), true);
			}
			// downSeconds is in seconds, while stateTicks counts ticks, hence the × 20.
			if (this.stateTicks >= EternityConfig.tribunal.downSeconds * 20) this.rise(target);
			break;
		case RISING:
			// Integrity refills from slain to whole over the rise.
			this.f_19804_.m_135381_(INTEGRITY, Math.min(1.0F, this.stateTicks / (float) RISE_TICKS));
			if (this.stateTicks >= RISE_TICKS) {
				this.f_19804_.m_135381_(INTEGRITY, 1.0F);
				this.idle(40);
			}
			break;
		case ABSORBING:
			this.absorbing();
			break;
		default:
			break;
		}
		// The bar refreshes every 5 ticks, so it can lag a state change by up to a quarter second.
		if (this.f_19797_ % 5 == 0) this.updateBossBar();
	}

	/** Refreshes the boss bar: progress, title and colour. */
	private void updateBossBar() {
		State s = this.getState();
		int rank = this.getAscension();
		String name = "The Living Tribunal" + (rank > 0 ? " — Ascension " + roman(rank) : "");
		this.bossInfo.m_142711_(this.getIntegrity());
		this.bossInfo.m_6456_(Component.m_237113_(s == State.DOWNED ? name + " (fallen)" : name));
		// The bar is white while fallen, yellow at ascension 0, purple at 1–2, and red at the top.
		this.bossInfo.m_6451_(s == State.DOWNED ? BossEvent.BossBarColor.WHITE : (rank >= MAX_ASCENSION ? BossEvent.BossBarColor.RED : (rank >= 1 ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.YELLOW)));
	}

	private static String roman(int rank) {
		return rank == 1 ? "I" : rank == 2 ? "II" : rank == 3 ? "III" : String.valueOf(rank);
	}

	private void idle(int base) {
		this.setState(State.IDLE);
		// Shorter pauses with each ascension, and shorter still once below half integrity.
		float hurry = 1.0F - 0.15F * this.getAscension() - (this.getIntegrity() < 0.5F ? 0.2F : 0.0F);
		// The pause never drops below 8 ticks, however high the ascension.
		this.cooldown = Math.max(8, (int) (base * hurry));
	}

	/** Turns smoothly toward the target. */
	private void face(Entity target) {
		double dx = target.m_20185_() - this.m_20185_(), dz = target.m_20189_() - this.m_20189_();
		// Yaw only; the pitch is never set.
		float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
		// Each tick it turns 15% of the remaining angle, so it eases round rather than snapping.
		this.m_146922_(this.m_146908_() + Mth.m_14177_(yaw - this.m_146908_()) * 0.15F);
		this.f_20885_ = this.m_146908_();
	}

	/** A deliberate, gliding pace toward a comfortable range — never a snap to melee. */
	private void approach(Entity target) {
		double dx = target.m_20185_() - this.m_20185_(), dz = target.m_20189_() - this.m_20189_();
		double dist = Math.sqrt(dx * dx + dz * dz);
		// Beyond 30 blocks it closes in at 0.22 per tick. Under 14 it backs off at 0.12. In
		// between it holds its place.
		double speed = dist > 30.0D ? 0.22D : (dist < 14.0D ? -0.12D : 0.0D);
		if (speed == 0.0D || dist < 0.001D) return;
		double nx = this.m_20185_() + dx / dist * speed, nz = this.m_20189_() + dz / dist * speed;
		// Never steps outside the chamber.
		if (StarChamber.inside(nx, 66.0D, nz))
			this.m_6034_(nx, 65.0D, nz);
	}

	private void chooseJudgement(ServerPlayer target) {
		List<State> pool = new ArrayList<>();
		// The tier index is capped at the last row, so an ascension above the table size still
		// works.
		int tiers = Math.min(this.getAscension(), EntityLivingTribunal.TIERS.length - 1);
		for (int i = 0; i <= tiers; i++)
			for (State s : EntityLivingTribunal.TIERS[i]) {
				if (s == State.GAVEL && target.m_20270_(this) > 30.0D) continue; // too far to cast
				pool.add(s);
				// The deepest unlocked tier goes in twice. At ascension 1 the pool is the 4 tier-0
				// states plus SENTENCE, EXILE and CONVERGENCE twice each, 10 entries. GAVEL is the
				// only state ever skipped, so the pool is never empty.
				if (i == tiers && tiers > 0) pool.add(s); // its deepest tier is favoured
			}
		this.setState(pool.get(this.f_19796_.m_188503_(pool.size())));
	}

	// ---------- judgements

	private void gavel(@Nullable ServerPlayer target) {
		if (this.stateTicks == 1) {
			// Without a target, the slam point falls 10 blocks along +Z from its own position,
			// whatever way it faces. Other judgements use 20.
			this.focus = target != null ? EntityLivingTribunal.floor(target.m_20185_(), target.m_20189_()) : EntityLivingTribunal.floor(this.m_20185_(), this.m_20189_() + 10.0D);
			// The warning lasts GAVEL_STRIKE ticks, so it ends exactly as the slam lands below.
			this.fx((byte) 0, this.focus.f_82479_, this.focus.f_82480_, this.focus.f_82481_, 9.0D, 0, 0, 0, GAVEL_STRIKE);
			this.m_5496_(EternitySounds.ENTITY_VOICE.get(), 8.0F, 0.35F);
		}
		if (this.stateTicks == GAVEL_STRIKE && this.focus != null) this.fist(this.focus, 9.0D, 0.4F);
		if (this.stateTicks >= GAVEL_TICKS) this.idle(45);
	}

	/** A beam from the eyes that creeps after the target, hurting and burning whoever it touches. */
	private void gaze(@Nullable ServerPlayer target) {
		if (this.stateTicks == 1) {
			this.m_5496_(EternitySounds.COMET_BLAST.get(), 10.0F, 0.6F);
			this.gazeEnd = target != null ? EntityLivingTribunal.floor(target.m_20185_(), target.m_20189_()) : EntityLivingTribunal.floor(this.m_20185_(), this.m_20189_() + 20.0D);
		}
		int hold = 30, end = 90;
		if (this.stateTicks >= hold && this.stateTicks < end && this.gazeEnd != null) {
			if (target != null) { // the beam creeps toward and homes on the player
				Vec3 want = EntityLivingTribunal.floor(target.m_20185_(), target.m_20189_());
				Vec3 step = want.m_82546_(this.gazeEnd);
				double len = step.m_82553_();
				double pace = 0.70D + 0.15D * this.getAscension();
				// When the beam end is closer than one step, it snaps onto the target. This avoids
				// overshooting and dividing by a tiny length. At ascension 3 the pace is 1.15
				// blocks per tick.
				this.gazeEnd = len < pace ? want : this.gazeEnd.m_82549_(step.m_82490_(pace / len)); // blocks/tick
			}
			Vec3 from = this.eyes();
			if (this.stateTicks % 3 == 0) // the beam effect every 3 ticks
				this.fx((byte) 2, from.f_82479_, from.f_82480_, from.f_82481_, this.gazeEnd.f_82479_, this.gazeEnd.f_82480_, this.gazeEnd.f_82481_, 36, 5);
			// The beam runs on ticks 30–89, so a player who stays in it is hit 12 times (ticks 30,
			// 35, … 85).
			if (this.stateTicks % 5 == 0) // damage and fire every 5 ticks
				for (Player p : this.m_9236_().m_6907_())
					if (EntityLivingTribunal.distanceToSegment(p.m_20182_().m_82520_(0.0D, 1.0D, 0.0D), from, this.gazeEnd) < 2.4D) {
						this.judge(p, 0.07F);
						p.m_20254_(3);
					}
		}
		if (this.stateTicks >= 100) this.idle(50);
	}

	/** A downpour of bolts around the target, each with its own small damage ring. */
	private void storm(@Nullable ServerPlayer target) {
		if (this.stateTicks == 1) this.m_5496_(SoundEvents.f_12090_, 10.0F, 0.4F);
		// The interval between volleys is 12, 10, 8 and 6 ticks for ascension 0–3. At 0, volleys
		// fall on ticks 1, 13, … 61: six volleys of 3 bolts. At 3, they fall on ticks 1, 7, … 67:
		// twelve volleys of 6.
		int interval = Math.max(6, 12 - 2 * this.getAscension()); // each ascension quickens the downpour
		if (target != null && this.stateTicks % interval == 1 && this.stateTicks < 72)
			for (int i = 0; i < 3 + this.getAscension(); i++) {
				// The first bolt of each volley lands right on the target; the rest scatter up to
				// 8 blocks away on each axis.
				double ox = i == 0 ? 0.0D : (this.f_19796_.m_188500_() - 0.5D) * 16.0D;
				double oz = i == 0 ? 0.0D : (this.f_19796_.m_188500_() - 0.5D) * 16.0D;
				Vec3 at = EntityLivingTribunal.floor(target.m_20185_() + ox, target.m_20189_() + oz);
				this.fx((byte) 0, at.f_82479_, at.f_82480_, at.f_82481_, 3.0D, 0, 0, 0, 20);
				// Each bolt resolves 20 ticks later, matching the 20-tick warning sent just above.
				this.strikes.add(new Strike(Strike.Kind.BOLT, at, this.f_19797_ + 20));
			}
		if (this.stateTicks >= 100) this.idle(50);
	}

	/** Two slams either side of the target, a beat apart — dodge to a side. */
	private void scales(@Nullable ServerPlayer target) {
		if (this.stateTicks == 1) {
			Vec3 c = target != null ? EntityLivingTribunal.floor(target.m_20185_(), target.m_20189_()) : EntityLivingTribunal.floor(this.m_20185_(), this.m_20189_() + 20.0D);
			// The axis is perpendicular to the facing, 7 blocks long. The target sits 7 blocks
			// from each slam point, inside the 9-block radius, so standing still takes both slams.
			Vec3 axis = this.facing().m_82537_(new Vec3(0.0D, 1.0D, 0.0D)).m_82541_().m_82490_(7.0D);
			this.focus = c.m_82549_(axis);
			this.second = c.m_82546_(axis);
			this.fx((byte) 0, this.focus.f_82479_, this.focus.f_82480_, this.focus.f_82481_, 9.0D, 0, 0, 0, 35);
			this.fx((byte) 7, this.focus.f_82479_, this.focus.f_82480_, this.focus.f_82481_, 9.0D, 0, 0, 0, 35);
			this.m_5496_(EternitySounds.ENTITY_VOICE.get(), 8.0F, 0.4F);
		}
		if (this.stateTicks == 35 && this.focus != null) this.fist(this.focus, 9.0D, 0.3F);
		if (this.stateTicks == 40 && this.second != null) {
			this.fx((byte) 0, this.second.f_82479_, this.second.f_82480_, this.second.f_82481_, 9.0D, 0, 0, 0, 30);
			this.fx((byte) 7, this.second.f_82479_, this.second.f_82480_, this.second.f_82481_, 9.0D, 0, 0, 0, 30);
		}
		// The second slam comes 35 ticks after the first. Its warning appears 5 ticks after the
		// first hit, giving 30 ticks to move.
		if (this.stateTicks == 70 && this.second != null) this.fist(this.second, 9.0D, 0.3F);
		if (this.stateTicks >= 90) this.idle(50);
	}

	/** A circle draws players in and slows them, then collapses into a slam. */
	private void sentence(@Nullable ServerPlayer target) {
		if (this.stateTicks == 1) {
			this.focus = target != null ? EntityLivingTribunal.floor(target.m_20185_(), target.m_20189_()) : EntityLivingTribunal.floor(this.m_20185_(), this.m_20189_() + 20.0D);
			this.fx((byte) 8, this.focus.f_82479_, this.focus.f_82480_, this.focus.f_82481_, 5.0D, 0, 0, 0, 60);
			this.m_5496_(EternitySounds.RIFT_OPEN.get(), 8.0F, 1.2F);
		}
		if (this.focus != null && this.stateTicks < 60)
			for (Player p : this.m_9236_().m_6907_()) {
				double dx = p.m_20185_() - this.focus.f_82479_, dz = p.m_20189_() - this.focus.f_82481_;
				double dist = Math.sqrt(dx * dx + dz * dz);
				// The pull acts only between 3.5 and 7 blocks, so players near the centre are not
				// dragged across it. dist > 3.5 also keeps the division safe.
				if (dist < 7.0D && dist > 3.5D) EntityDestroyerArmor.shove(p, -dx / dist * 0.4D, 0.0D, -dz / dist * 0.4D); // pull in...
				if (dist < 7.0D) p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, 3, false, false)); // ...and slowed
			}
		if (this.stateTicks == 60 && this.focus != null) this.fist(this.focus, 6.0D, 0.35F);
		if (this.stateTicks >= 75) this.idle(50);
	}

	/** A singularity at the target's feet pulling everything within 16 blocks for about four seconds. */
	private void exile(@Nullable ServerPlayer target) {
		if (this.stateTicks == 1) {
			this.focus = target != null ? EntityLivingTribunal.floor(target.m_20185_(), target.m_20189_()) : EntityLivingTribunal.floor(this.m_20185_(), this.m_20189_() + 20.0D);
			this.fx((byte) 9, this.focus.f_82479_, this.focus.f_82480_, this.focus.f_82481_, 8.0D, 0, 0, 0, 90);
			this.m_5496_(EternitySounds.AMBIENT_RUMBLE.get(), 10.0F, 0.5F);
		}
		if (this.focus != null && this.stateTicks > 8 && this.stateTicks < 90)
			for (Player p : this.m_9236_().m_6907_()) {
				Vec3 d = this.focus.m_82546_(p.m_20182_());
				double dist = d.m_82553_();
				// The dist > 0.5 guard keeps the division away from zero. Players at the centre
				// get no pull but are still hurt by the next line.
				if (dist < 16.0D && dist > 0.5D) { // the closer, the harder the pull
					// The pull's length works out to 0.24 × (1 - dist / 16) × might. At 8 blocks
					// with might 1.0 that is 0.12 per tick; at 15.9 blocks it is almost nothing.
					Vec3 pull = d.m_82490_(0.06D * (1.0D - dist / 16.0D) * might() / dist * 4.0D);
					EntityDestroyerArmor.shove(p, pull.f_82479_, 0.0D, pull.f_82481_);
				}
				if (dist < 6.0D && this.stateTicks % 10 == 0) this.judge(p, 0.08F); // ...and eating what it gathers
			}
		if (this.stateTicks >= 100) this.idle(50);
	}

	/** A wide warning at the target's feet that resolves into a fist on its centre. */
	private void convergence(@Nullable ServerPlayer target) {
		if (this.stateTicks == 1) {
			this.focus = target != null ? EntityLivingTribunal.floor(target.m_20185_(), target.m_20189_()) : EntityLivingTribunal.floor(this.m_20185_(), this.m_20189_() + 20.0D);
			this.fx((byte) 10, this.focus.f_82479_, this.focus.f_82480_, this.focus.f_82481_, 14.0D, 0, 0, 0, 50);
			this.m_5496_(EternitySounds.OMEN_SHIMMER.get(), 10.0F, 0.6F);
		}
		if (this.stateTicks == 50 && this.focus != null) this.fist(this.focus, 5.0D, 0.4F);
		if (this.stateTicks >= 70) this.idle(50);
	}

	/** A staggered line of pillars climbing from the Tribunal toward the target. */
	private void pillars(@Nullable ServerPlayer target) {
		if (this.stateTicks == 1) {
			Vec3 end = target != null ? EntityLivingTribunal.floor(target.m_20185_(), target.m_20189_()) : EntityLivingTribunal.floor(this.m_20185_(), this.m_20189_() + 40.0D);
			Vec3 start = EntityLivingTribunal.floor(this.m_20185_(), this.m_20189_());
			Vec3 dir = end.m_82546_(start);
			// When the target stands on its spot, the direction falls back to its facing, avoiding
			// a normalised zero vector.
			dir = dir.m_82556_() < 1.0E-4D ? this.facing() : dir.m_82541_();
			for (int i = 0; i < 16; i++) {
				// Pillars start 8 blocks out, 3.2 blocks apart, so the sixteenth sits 56 blocks
				// away. Their delays run from 12 to 42 ticks, so the line climbs outward.
				Vec3 at = start.m_82549_(dir.m_82490_(8.0D + i * 3.2D));
				if (!StarChamber.inside(at.f_82479_, at.f_82480_ + 1.0D, at.f_82481_)) break; // the pillars stop at the wall
				this.strikes.add(new Strike(Strike.Kind.PILLAR, at, this.f_19797_ + 12 + i * 2));
				this.fx((byte) 0, at.f_82479_, at.f_82480_, at.f_82481_, 2.2D, 0, 0, 0, 12 + i * 2);
			}
			this.m_5496_(SoundEvents.f_11894_, 8.0F, 0.5F);
		}
		if (this.stateTicks >= 70) this.idle(45);
	}

	/** An expanding ring presses outward, throwing grounded players up. */
	private void verdict() {
		int charge = 40, burst = 40; // two seconds of charge, then two of spreading ring
		double reach = 70.0D; // how far the ring spreads
		if (this.stateTicks == 1) {
			this.focus = EntityLivingTribunal.floor(this.m_20185_(), this.m_20189_());
			this.fx((byte) 0, this.focus.f_82479_, this.focus.f_82480_, this.focus.f_82481_, 12.0D, 0, 0, 0, charge);
			this.m_5496_(EternitySounds.COMET_BLAST.get(), 12.0F, 0.4F);
		}
		if (this.stateTicks == charge && this.focus != null) {
			this.fx((byte) 12, this.focus.f_82479_, this.focus.f_82480_, this.focus.f_82481_, reach, 0, 0, 0, burst);
			this.m_5496_(SoundEvents.f_11913_, 12.0F, 0.5F);
		}
		if (this.focus != null && this.stateTicks > charge && this.stateTicks <= charge + burst) {
			// The ring grows 70 / 40 = 1.75 blocks per tick and the hit band is 3.6 blocks wide,
			// so every grounded player it crosses is matched at least once. The struck set keeps
			// that to a single hit, even when two ticks in a row match.
			double r = reach * (this.stateTicks - charge) / burst;
			for (Player p : this.m_9236_().m_6907_()) {
				double dx = p.m_20185_() - this.focus.f_82479_, dz = p.m_20189_() - this.focus.f_82481_;
				double dist = Math.sqrt(dx * dx + dz * dz);
				if (Math.abs(dist - r) < 1.8D && EntityDestroyerArmor.mass(p).m_20096_() && this.struck.add(p.m_20148_())) { // grounded players only
					this.judge(p, 0.30F);
					EntityDestroyerArmor.shove(p, 0.0D, 1.0D, 0.0D);
				}
			}
		}
		if (this.stateTicks >= charge + burst + 10) this.idle(50);
	}

	/** Three seconds pressing everyone within 24 blocks down, then a slam. */
	private void weight(@Nullable ServerPlayer target) {
		if (this.stateTicks == 1) {
			this.focus = target != null ? EntityLivingTribunal.floor(target.m_20185_(), target.m_20189_()) : EntityLivingTribunal.floor(this.m_20185_(), this.m_20189_() + 20.0D);
			this.fx((byte) 15, this.focus.f_82479_, this.focus.f_82480_, this.focus.f_82481_, 24.0D, 0, 0, 0, 60);
			this.m_5496_(EternitySounds.AMBIENT_RUMBLE.get(), 10.0F, 0.3F);
		}
		if (this.focus != null && this.stateTicks < 60)
			for (Player p : this.m_9236_().m_6907_())
				if (Math.sqrt(p.m_20275_(this.focus.f_82479_, p.m_20186_(), this.focus.f_82481_)) < 24.0D) {
					// Players on a carrier are flung through it; others have their motion set directly.
					if (EntityDestroyerArmor.carrier(p) != null) EntityDestroyerArmor.fling(p, 0.0D, -0.8D, 0.0D);
					else {
						// Vertical motion is forced to at least 0.8 downward. The next two lines
						// halve X and then Z each tick, so players are slowed as well as pressed
						// down.
						p.m_20256_(p.m_20184_().m_193103_(Direction.Axis.Y, Math.min(p.m_20184_().f_82480_, -0.8D))); // at least 0.8 down
						p.m_20256_(p.m_20184_().m_82542_(0.5D, 1.0D, 1.0D));
						p.m_20256_(p.m_20184_().m_82542_(1.0D, 1.0D, 0.5D));
						p.f_19864_ = true;
					}
					p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, 4, false, false)); // can't climb out
					if (this.stateTicks % 10 == 0) this.judge(p, 0.04F);
				}
		if (this.stateTicks == 60 && this.focus != null) this.fist(this.focus, 10.0D, 0.15F);
		if (this.stateTicks >= 70) this.idle(40);
	}

	/** A wall sweeps along the chamber from one end to the other; only a gap at {@link #gapX} is safe. */
	private void erasure() {
		int start = 20, span = 90;
		double fromZ = -55.5D, toZ = 42.5D;
		if (this.stateTicks == 1) {
			// The gap centre lies between x = -17.5 and 18.5.
			this.gapX = 0.5D + (this.f_19796_.m_188500_() - 0.5D) * 36.0D;
			this.fx((byte) 13, this.gapX, 65.0D, fromZ, 0, 0, toZ, 0, span + start);
			this.m_5496_(EternitySounds.FINALE_DRUMS.get(), 8.0F, 0.7F);
		}
		if (this.stateTicks > start && this.stateTicks <= start + span) {
			// The wall's progress is divided by span + start, the whole cue time sent to clients,
			// so the server wall keeps pace with the drawn one. It moves 98 / 110 ≈ 0.89 blocks
			// per tick and reaches toZ exactly at tick 110. It only hurts from tick 21, by which
			// time it is near z = -36.8. The ±1.6 band is 3.2 blocks deep, more than one tick's
			// step, so no player in its path is skipped.
			double wall = Math.min(toZ, fromZ + (toZ - fromZ) * this.stateTicks / (span + start));
			for (Player p : this.m_9236_().m_6907_())
				if (Math.abs(p.m_20189_() - wall) < 1.6D && Math.abs(p.m_20185_() - this.gapX) > 4.5D && p.m_20186_() < 87.0D && this.struck.add(p.m_20148_())) {
					this.judge(p, 0.4F);
					EntityDestroyerArmor.shove(p, 0.0D, 0.6D, 2.0D);
				}
		}
		if (this.stateTicks >= start + span + 10) this.idle(50);
	}

	/** Two ghost images either side aim at the target, then three fists fall on and beside it. */
	private void echoes(@Nullable ServerPlayer target) {
		if (this.stateTicks == 1) {
			Vec3 at = target != null ? EntityLivingTribunal.floor(target.m_20185_(), target.m_20189_()) : EntityLivingTribunal.floor(this.m_20185_(), this.m_20189_() + 20.0D);
			Vec3 side = this.facing().m_82537_(new Vec3(0.0D, 1.0D, 0.0D)).m_82541_();
			for (int s = -1; s <= 1; s += 2) { // left and right
				// The ghosts stand 24 blocks either side of it, along the axis perpendicular to
				// its facing, and each turns to face the centre mark.
				Vec3 ghost = new Vec3(this.m_20185_(), this.m_20186_(), this.m_20189_()).m_82549_(side.m_82490_(24.0D * s));
				float yaw = (float) Math.toDegrees(Math.atan2(at.f_82481_ - ghost.f_82481_, at.f_82479_ - ghost.f_82479_)) - 90.0F;
				this.fx((byte) 14, ghost.f_82479_, ghost.f_82480_, ghost.f_82481_, yaw, 0, 0, 0, 55);
			}
			// The three fists land 9 blocks apart with radius 7, so their circles overlap and
			// leave no safe seam between them.
			for (Vec3 mark : new Vec3[] {at, at.m_82549_(side.m_82490_(9.0D)), at.m_82546_(side.m_82490_(9.0D))}) {
				this.fx((byte) 0, mark.f_82479_, mark.f_82480_, mark.f_82481_, 7.0D, 0, 0, 0, 34);
				// The fists resolve 34 ticks later, the same time as their warnings.
				this.strikes.add(new Strike(Strike.Kind.FIST, mark, this.f_19797_ + 34));
			}
			this.m_5496_(EternitySounds.ENTITY_VOICE.get(), 10.0F, 0.3F);
		}
		if (this.stateTicks >= 75) this.idle(55);
	}

	/** The shared slam: a fist effect, sounds, and damage and knockback falling off from the centre. */
	private void fist(Vec3 at, double radius, float damage) {
		this.fx((byte) 1, at.f_82479_, at.f_82480_, at.f_82481_, radius * 1.5D, 0, 0, 0, 30);
		this.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, EternitySounds.COMET_IMPACT.get(), SoundSource.HOSTILE, 12.0F, 0.5F);
		this.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12090_, SoundSource.HOSTILE, 10.0F, 0.5F);
		for (Player p : this.m_9236_().m_6907_()) {
			double dist = Math.sqrt(p.m_20275_(at.f_82479_, at.f_82480_, at.f_82481_));
			if (dist < radius) {
				// Damage falls off over 1.4 × radius, so even the rim takes a share. With radius
				// 9, the centre takes the full fraction, 4.5 blocks out takes 0.64 of it, and the
				// edge takes 0.29.
				this.judge(p, damage * (float) (1.0D - dist / (radius * 1.4D)));
				Vec3 away = p.m_20182_().m_82546_(at);
				away = away.m_82556_() < 1.0E-4D ? Vec3.f_82478_ : away.m_82541_();
				EntityDestroyerArmor.shove(p, away.f_82479_ * 2.0D, 1.2D, away.f_82481_ * 2.0D);
			}
		}
	}

	// ------------------------------------------------------------- deferred strikes

	private static final class Strike {
		enum Kind {
			BOLT, PILLAR, FIST
		}

		final Kind kind;
		final Vec3 at;
		final int when;

		Strike(Kind kind, Vec3 at, int when) {
			this.kind = kind;
			this.at = at;
			this.when = when;
		}
	}

	/**
	 * Strikes are removed through the iterator while they resolve. Nothing called from here may
	 * add to the strikes list, or the iteration would fail with a ConcurrentModificationException.
	 * fist and hurtNear only read it.
	 */
	private void tickStrikes() {
		Iterator<Strike> it = this.strikes.iterator();
		while (it.hasNext()) {
			Strike strike = it.next();
			if (this.f_19797_ < strike.when) continue;
			it.remove();
			switch (strike.kind) {
			case BOLT: {
				// A beam from the heart down to the struck point.
				Vec3 from = this.heart();
				this.fx((byte) 3, from.f_82479_, from.f_82480_, from.f_82481_, strike.at.f_82479_, strike.at.f_82480_, strike.at.f_82481_, this.f_19796_.m_188502_(), 10);
				this.m_9236_().m_6263_(null, strike.at.f_82479_, strike.at.f_82480_, strike.at.f_82481_, SoundEvents.f_12090_, SoundSource.HOSTILE, 6.0F, 0.8F + this.f_19796_.m_188501_() * 0.4F);
				// A launch of 0 means bolts hurt without throwing players up.
				this.hurtNear(strike.at, 3.2D, 0.12F, 0.0D);
				break;
			}
			case PILLAR:
				this.fx((byte) 11, strike.at.f_82479_, strike.at.f_82480_, strike.at.f_82481_, 34.0D, 0, 0, 0, 16);
				this.m_9236_().m_6263_(null, strike.at.f_82479_, strike.at.f_82480_, strike.at.f_82481_, EternitySounds.RIFT_IMPACT.get(), SoundSource.HOSTILE, 5.0F, 1.2F);
				this.hurtNear(strike.at, 2.6D, 0.15F, 1.4D);
				break;
			case FIST:
				this.fist(strike.at, 7.0D, 0.3F);
				break;
			}
		}
	}

	private void hurtNear(Vec3 at, double radius, float damage, double launch) {
		for (Player p : this.m_9236_().m_6907_())
			if (Math.sqrt(p.m_20275_(at.f_82479_, at.f_82480_, at.f_82481_)) < radius) {
				this.judge(p, damage);
				if (launch > 0.0D) EntityDestroyerArmor.shove(p, 0.0D, launch, 0.0D);
			}
	}

	// ------------------------------------------------------------- judgement

	/** A judgement: strikes the player for the given fraction, scaled by its might. Spectators are spared. */
	private void judge(Player player, float fraction) {
		if (player.m_5833_() || fraction <= 0.0F) return;
		// The strike fraction is multiplied by might here, so every judgement and delayed strike
		// grows with ascension.
		EntityDestroyerArmor.strike(player, EternityDamage.tribunal(this), fraction * this.might());
	}

	private static Vec3 floor(double x, double z) {
		return new Vec3(x, 65.0D, z);
	}

	/** Shortest distance from a point to the segment a-b (the gaze's hitscan). */
	private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
		Vec3 ab = b.m_82546_(a);
		double len = ab.m_82556_();
		// The projection is clamped to the segment. A segment shorter than 0.001 is treated as the
		// point a.
		double t = len < 1.0E-6D ? 0.0D : Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / len, 0.0D, 1.0D);
		return p.m_82554_(a.m_82549_(ab.m_82490_(t)));
	}

	/** Sends an effect cue to every player in this dimension. */
	private void fx(byte type, double x, double y, double z, double dx, double dy, double dz, int id, int time) {
		EternityNetwork.sendToDimension(new MsgTribunalFx(type, x, y, z, dx, dy, dz, id, time), this.m_9236_().m_46472_());
	}

	// ------------------------------------------------------------- defeat · rise · absorb

	/** It falls and waits to be sealed by the Astral Regulator. */
	private void fallToKnees() {
		this.f_19804_.m_135381_(INTEGRITY, 0.0F);
		// Pending bolts, pillars and fists are dropped here because tickStrikes runs in every
		// state. Without this they would still land after it has fallen.
		this.strikes.clear();
		this.setState(State.DOWNED);
		this.fx((byte) 5, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0D, 0, 0, 0, 0);
		this.m_5496_(EternitySounds.ENTITY_VOICE.get(), 12.0F, 0.3F);
		this.m_5496_(EternitySounds.COMET_IMPACT.get(), 12.0F, 0.4F);
	}

	/**
	 * It gathers itself again — a little more ferocious than before — and presides anew.
	 *
	 * @param healNotify the player to tell, or null when there is none
	 */
	private void rise(@Nullable ServerPlayer healNotify) {
		// Ascension stops at MAX_ASCENSION. Later rises still refill it and restart the fight, but
		// might stays at 1.75.
		int rank = Math.min(MAX_ASCENSION, this.getAscension() + 1);
		this.f_19804_.m_135381_(ASCENSION, (byte) rank);
		this.setState(State.RISING);
		this.fx((byte) 6, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0D, 0, 0, rank, RISE_TICKS);
		this.m_5496_(EternitySounds.RIFT_OPEN.get(), 10.0F, 0.5F);
		this.m_5496_(SoundEvents.f_11894_, 8.0F, 0.4F);
		if (healNotify != null) {
			MutableComponent warn = Component.m_237113_("The Living Tribunal rises again. Ascension " + roman(rank) + ".");
			healNotify.m_5661_(warn.m_6270_(warn.m_7383_().m_131140_(ChatFormatting.RED)), true);
		}
	}

	/**
	 * The Astral Regulator's use: starts the absorption if it lies downed. Returns false while
	 * it is in any other state.
	 */
	public boolean absorbBy(ServerPlayer player, InteractionHand hand) {
		// Only a downed Tribunal can be absorbed; in any other state the absorber and hand are
		// left unchanged.
		if (this.getState() != State.DOWNED) return false;
		this.absorber = player;
		this.absorbHand = hand;
		this.setState(State.ABSORBING);
		this.m_5496_(EternitySounds.RIFT_OPEN.get(), 12.0F, 0.4F);
		this.m_5496_(EternitySounds.FINALE_DRUMS.get(), 6.0F, 0.8F);
		return true;
	}

	/** Streams into the absorber until ABSORB_TICKS, then hands over to the director and is removed. */
	private void absorbing() {
		ServerPlayer caster = this.absorber;
		// A null absorber also lands here, so ABSORBING without one drops straight back to DOWNED.
		if (caster == null || caster.m_213877_() || caster.m_9236_() != this.m_9236_()) {
			// setState resets stateTicks, so the down timer restarts with the full downSeconds
			// after an interrupted absorption.
			this.setState(State.DOWNED); // the absorber left: it lies downed again
			return;
		}
		if (this.stateTicks % 4 == 0) {
			Vec3 from = this.heart();
			this.fx((byte) 4, from.f_82479_, from.f_82480_, from.f_82481_, 0.0D, 0, 0, caster.m_19879_(), 8);
		}
		// The pitch rises over the absorption: 0.5 at the start, about 1.36 at tick 120.
		if (this.stateTicks % 30 == 0) this.m_5496_(EternitySounds.RIFT_IMPACT.get(), 10.0F, 0.5F + this.stateTicks / (float) ABSORB_TICKS);
		if (this.stateTicks >= ABSORB_TICKS) {
			this.m_5496_(EternitySounds.COMET_BLAST.get(), 14.0F, 0.5F);
			// The director is told before removal, while the absorber and hand are still at hand.
			TribunalDirector.INSTANCE.absorbed(caster, this.absorbHand);
			this.m_146870_();
		}
	}

	/**
	 * Only a player's hit from within 10 blocks of its body harms it, and only while it stands.
	 * Holding a charged Astral Regulator deals full damage, anything else a tenth, capped at
	 * 2.5% of the configured health per hit. At zero integrity it falls to its knees.
	 */
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		if (this.m_9236_().f_46443_) return false;
		if (this.m_6673_(source)) return false;
		State state = this.getState();
		// EMERGE is immune too, so it cannot be hurt before it has fully arrived.
		if (state == State.DOWNED || state == State.RISING || state == State.ABSORBING || state == State.EMERGE) return false;

		Entity attacker = source.m_7639_();
		if (attacker instanceof Player player) {
			// A player's attack, and close enough to be attacking it.
			if (distanceToBody(player.m_20299_(1.0F), this.m_20191_()) > 10.0D) return false;
			double max = EternityConfig.tribunal.health;
			float reduction = ItemAstralRegulator.holdsCharged(player) ? 1.0F : 0.10F;
			// Integrity drops by at most 0.025 per hit, so it takes at least 40 hits from whole to
			// fallen. With health 1000 the cap is 25. An uncharged 20-damage hit drains 2, which
			// takes 0.002 integrity.
			float drained = (float) Math.min(amount * reduction, max * 0.025D); // at most 2.5% per hit
			// Zero or negative amounts leave integrity untouched and report no hit.
			if (drained <= 0.0F) return false;
			float remaining = this.getIntegrity() - drained / (float) max;
			this.m_5496_(EternitySounds.COMET_IMPACT.get(), 3.0F, 1.3F + this.f_19796_.m_188501_() * 0.3F);
			// fallToKnees writes exactly 0, so integrity is never stored below zero.
			if (remaining <= 0.0F) this.fallToKnees();
			else this.f_19804_.m_135381_(INTEGRITY, remaining);
			return true;
		}
		return false; // a striker that is not a player cannot harm it
	}

	// ------------------------------------------------------------- immortality

	@Override protected void m_6138_() {}

	/** Cannot be killed outright. */
	@Override public void m_6074_() {}

	/** Refills its health instead of dying. */
	@Override public void m_6667_(DamageSource cause) {
		this.m_21153_(this.m_21233_());
	}

	@Override public void m_147240_(double strength, double x, double z) {}

	@Override public boolean m_7301_(MobEffectInstance effect) { return false; }

	@Override public boolean m_6094_() { return false; }

	/** Can be picked except while being absorbed. */
	@Override public boolean m_6087_() { return this.getState() != State.ABSORBING; }
	@Override public boolean m_6072_() { return false; }
	@Override public boolean m_6128_() { return true; }
	@Override public boolean m_5830_() { return false; }
	@Override public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) { return false; }
	@Override public boolean m_6785_(double distance) { return false; }
	@Override @Nullable public Entity changeDimension(ServerLevel destination, ITeleporter teleporter) { return null; }
	@Override public boolean m_142391_() { return false; }
	@Override public boolean m_6783_(double distance) { return true; }

	@Override
	public SoundSource m_5720_() {
		return SoundSource.HOSTILE;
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

	@Override
	@OnlyIn(Dist.CLIENT)
	public AABB m_6921_() {
		// Wider render bounds so the tall model is not culled.
		return this.m_20191_().m_82377_(this.m_20205_() * 2.0D, this.m_20206_(), this.m_20205_() * 2.0D);
	}
}
