/*
 * Runs a large flying boss mob. On the server it works as a state machine with drift, emerge,
 * stare, hunt, channel, depart and dying states. On the client it animates wind, cape, side panels
 * and crest from synced values. Each server update first asks the Director singleton to claim the
 * entity, counts down the attack cooldowns, picks a target and runs the current state. Hunting
 * picks an attack and enters CHANNEL; when the windup ends, channel() queues timed Strike records,
 * and tickStrikes resolves them on later ticks. Incoming damage is scaled by the stones the
 * attacker holds and capped per hit.
 */
package com.veldeno.eternity.entity;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.compat.Galacticraft;
import com.veldeno.eternity.compat.InfinityStones;
import com.veldeno.eternity.network.MsgCue;
import com.veldeno.eternity.story.StoryDirector;
import com.veldeno.eternity.world.Director;
import com.veldeno.eternity.world.Singularity;
import com.veldeno.eternity.world.Terrain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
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

public class EntityEternity extends Mob {
	public static final float BASE_WIDTH = 3F;
	public static final float BASE_HEIGHT = 7.4F;
	/**
	 * Health cap registered in createAttributes. The damage override also limits each hit to a
	 * configured fraction of the current maximum.
	 */
	public static final double MAX_HEALTH = 1024;

	/**
	 * Fixed damage multiplier for an EntityAdamWarlock attacker, replacing the stone table;
	 * BROKEN_SCALE is a floor used once the story reports the stones broken.
	 */
	private static final double WARLOCK_SCALE = 0.25;
	private static final double BROKEN_SCALE = 0.3;

	/**
	 * Synced to clients. A SCALE change refreshes the entity size, STATE and ATTACK carry enum
	 * ordinals as bytes, and TARGET carries the watched entity id, with -1 meaning none.
	 */
	private static final EntityDataAccessor<Float> SCALE = SynchedEntityData.m_135353_(EntityEternity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Byte> STATE = SynchedEntityData.m_135353_(EntityEternity.class, EntityDataSerializers.f_135027_);
	private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.m_135353_(EntityEternity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Float> CONTAINMENT = SynchedEntityData.m_135353_(EntityEternity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Byte> ATTACK = SynchedEntityData.m_135353_(EntityEternity.class, EntityDataSerializers.f_135027_);
	/**
	 * Length of the STARE state before HUNT begins; the same number is sent in the stare cue.
	 */
	private static final int STARE_TICKS = 90;

	/**
	 * Order matters because ordinals are synced as bytes; getState maps any out-of-range value to
	 * DRIFT.
	 */
	public enum State {DRIFT, EMERGE, STARE, HUNT, CHANNEL, DEPART, DYING}

	/**
	 * ticks is the windup: channel() waits this many ticks in CHANNEL before the attack resolves.
	 */
	public enum Attack {
		UNMAKE(14), SINGULARITY(45), LANCES(26), STARFALL(30), SHATTER(30);
		public final int ticks;
		Attack(int ticks) { this.ticks = ticks; }
	}

	/**
	 * LANCE damages along a line, STAR explodes at its end point, ERUPT explodes at its start
	 * point.
	 */
	private enum StrikeType {LANCE, STAR, ERUPT}

	/**
	 * Starts hidden (see the constructor). updateBossBar shows it only in selected states, and the
	 * two ServerPlayer overrides near the end add and remove its viewers.
	 */
	private final ServerBossEvent bossInfo = (ServerBossEvent) new ServerBossEvent(
			Component.m_237113_("Eternity"), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS)
			.m_7003_(true).m_7006_(true);

	/**
	 * Ticks since the last real state change; setState resets it only when the state differs.
	 */
	private int stateTicks;
	/**
	 * Each cooldown drops by one per server tick and is ready at zero; the starting values delay
	 * the first use of each attack after spawning.
	 */
	private int attackCooldown = 40;
	private int blinkCooldown = 100;
	private int singularityCooldown = 300;
	private int lanceCooldown = 120;
	private int starfallCooldown = 200;
	private int shatterCooldown = 160;
	/**
	 * Rises by 5 at each five-tick check while the target meets its gaze, and falls by 5, never
	 * below 0, otherwise.
	 */
	private int gazeTicks;
	private Attack channelling;
	private int channelLength;
	/**
	 * Set once when health first drops below 20%; nothing here clears it.
	 */
	private boolean enraged;
	@Nullable
	private LivingEntity rival;

	/**
	 * A pending effect. at is the absolute tick count at which it fires, not a delay.
	 */
	private static final class Strike {
		final StrikeType type;
		final Vec3 from, to;
		final int at;
		Strike(StrikeType type, Vec3 from, Vec3 to, int at) {
			this.type = type; this.from = from; this.to = to; this.at = at;
		}
	}

	/**
	 * Server-side queue that strike() fills and tickStrikes drains; beginDying empties it.
	 */
	private final List<Strike> strikes = new ArrayList<>();

	/**
	 * Client animation state. clientStateTicks restarts on each synced state change, and poseFrom
	 * takes a copy of poseLast at that moment; cloakTick reads poseLast at indices 0, 4, 6, 13,
	 * 15, 21, 23, 40 and 41.
	 */
	public int clientStateTicks;
	public final float[] poseLast = new float[44];
	public final float[] poseFrom = new float[44];
	/**
	 * Smoothed wind vector in the body's frame; prevWind keeps last tick's value.
	 */
	public final double[] wind = new double[3];
	public final double[] prevWind = new double[3];
	public static final int CAPE = 5;
	public static final int PANEL = 3;
	/**
	 * Cape segment angles form a chain in which each segment follows the one before it; capeSpin
	 * holds each segment's angular velocity.
	 */
	public final float[] cape = new float[CAPE];
	public final float[] prevCape = new float[CAPE];
	private final float[] capeSpin = new float[CAPE];
	public float capeSway, prevCapeSway;
	/**
	 * Indexed [side][segment], with side 0 and 1 using arm indices 13 and 21 in cloakTick.
	 */
	public final float[][] panel = new float[2][PANEL];
	public final float[][] prevPanel = new float[2][PANEL];
	private final float[][] panelSpin = new float[2][PANEL];
	public final float[] crest = new float[2];
	public final float[] prevCrest = new float[2];
	private final float[] crestSpin = new float[2];
	/**
	 * Pose sums from the previous tick, used to turn a change in pose into a push on the cape and
	 * panels.
	 */
	private final float[] lastArm = new float[2];
	private float lastLean;

	public EntityEternity(EntityType<? extends EntityEternity> type, Level world) {
		super(type, world);
		f_19794_ = true;
		f_21364_ = 0;
		f_19811_ = true;
		m_20242_(true);
		m_21530_();
		bossInfo.m_8321_(false);
		// Only the server writes the scale; clients receive it through synced data.
		if (!world.f_46443_ && Galacticraft.isSpace(world))
			f_19804_.m_135381_(SCALE, (float) EternityConfig.roaming.spaceScale);
	}

	public EntityEternity(Level world) {
		this(EternityEntities.ETERNITY.get(), world);
	}

	/**
	 * Registers each synced key with its default: scale 1, DRIFT, no target (-1), containment 0
	 * and the first attack.
	 */
	@Override protected void m_8097_() {
		super.m_8097_();
		f_19804_.m_135372_(SCALE, 1F);
		f_19804_.m_135372_(STATE, (byte) State.DRIFT.ordinal());
		f_19804_.m_135372_(TARGET, -1);
		f_19804_.m_135372_(CONTAINMENT, 0F);
		f_19804_.m_135372_(ATTACK, (byte) 0);
	}

	/**
	 * Builds the attribute set: MAX_HEALTH plus two further attribute values.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return Mob.m_21552_().m_22268_(Attributes.f_22276_, MAX_HEALTH).m_22268_(Attributes.f_22278_, 1D)
				.m_22268_(Attributes.f_22277_, 256D);
	}

	/**
	 * A scale change recomputes the size on both sides. On the client, a state change restarts
	 * clientStateTicks and snapshots the last pose so the animation can blend away from it.
	 */
	@Override public void m_7350_(EntityDataAccessor<?> key) {
		super.m_7350_(key);
		if (SCALE.equals(key)) {
			m_6210_();
		} else if (STATE.equals(key) && m_9236_().f_46443_) {
			clientStateTicks = 0;
			System.arraycopy(poseLast, 0, poseFrom, 0, poseLast.length);
		}
	}

	public float m_6134_() {
		return f_19804_.m_135370_(SCALE);
	}

	/**
	 * Falls back to DRIFT for any ordinal outside the enum, so bad synced data cannot throw.
	 */
	public State getState() {
		int ord = f_19804_.m_135370_(STATE);
		return ord >= 0 && ord < State.values().length ? State.values()[ord] : State.DRIFT;
	}

	public Attack getAttack() {
		int ord = f_19804_.m_135370_(ATTACK);
		return ord >= 0 && ord < Attack.values().length ? Attack.values()[ord] : Attack.UNMAKE;
	}

	/**
	 * Writing the same state again is a no-op, so stateTicks keeps counting. The one-time stare
	 * cue at stateTicks == 1 relies on this.
	 */
	public void setState(State state) {
		if (getState() != state) {
			f_19804_.m_135381_(STATE, (byte) state.ordinal());
			stateTicks = 0;
		}
	}

	public float getContainment() {
		return f_19804_.m_135370_(CONTAINMENT);
	}

	public void setContainment(float value) {
		f_19804_.m_135381_(CONTAINMENT, value);
	}

	public boolean isDying() {
		return getState() == State.DYING;
	}

	@Nullable
	public Entity getWatched() {
		// -1 gives null; an id with no loaded entity can also give null.
		int id = f_19804_.m_135370_(TARGET);
		return id < 0 ? null : m_9236_().m_6815_(id);
	}

	/**
	 * Grows linearly with scale: scale 1 gives 5.0 and scale 1.35 gives 6.225.
	 */
	public double reach() {
		return 3.5 * m_6134_() + 1.5;
	}

	/**
	 * Point at 68% of the current height above the feet. It is used as the origin for distance
	 * checks and for deflection cues.
	 */
	public Vec3 chest() {
		return new Vec3(m_20185_(), m_20186_() + m_20206_() * 0.68, m_20189_());
	}

	/**
	 * Ranges and speeds scale with the square root so they grow more slowly than size; scale 4
	 * gives a factor of 2.
	 */
	private double sqrtScale() {
		return Math.sqrt(m_6134_());
	}

	public void rival(@Nullable LivingEntity entity) {
		this.rival = entity;
	}

	/**
	 * The rival counts only while it passes its status check, is in the same level and is within
	 * 128 blocks; the squared distance is compared with 16384.
	 */
	private boolean rivalFair() {
		return rival != null && rival.m_6084_() && rival.m_9236_() == m_9236_()
				&& rival.m_20280_(this) < 128 * 128;
	}

	/**
	 * Does not interrupt dying, departing or emerging; EMERGE moves to STARE by itself once it
	 * ends.
	 */
	public void onHuntStart() {
		if (getState() != State.DYING && getState() != State.DEPART && getState() != State.EMERGE)
			setState(State.STARE);
	}

	public void depart() {
		if (!isDying()) {
			setState(State.DEPART);
			m_5496_(EternitySounds.ENTITY_VOICE.get(), 6F, 0.6F);
		}
	}

	public void emerge() {
		setState(State.EMERGE);
	}

	/**
	 * Stops motion and drops queued strikes so none land during the finale, then shows the bar at
	 * zero progress.
	 */
	public void beginDying() {
		setState(State.DYING);
		m_20256_(Vec3.f_82478_);
		strikes.clear();
		bossInfo.m_8321_(true);
		bossInfo.m_142711_(0F);
	}

	/**
	 * Sets the constructor's first flag again every tick, then runs the server logic or the client
	 * animation before the parent step.
	 */
	@Override public void m_8107_() {
		f_19794_ = true;
		if (!m_9236_().f_46443_) {
			serverTick();
		} else {
			clientStateTicks++;
			windTick();
			spawnWisps();
		}
		super.m_8107_();
	}

	/**
	 * After the parent update, copies the current and previous yaw into the two fields that
	 * windTick and cloakTick read as body facing and its previous value.
	 */
	@Override public void m_8119_() {
		super.m_8119_();
		f_20883_ = m_146908_();
		f_20884_ = f_19859_;
	}

	/**
	 * Ignores the travel input and moves only by the current velocity, so all movement comes from
	 * the velocity serverTick sets.
	 */
	public void m_7023_(Vec3 travel) {
		m_6478_(MoverType.SELF, m_20184_());
	}

	private void serverTick() {
		Director director = Director.INSTANCE;
		// If the Director refuses this instance, it is removed and nothing else runs this tick.
		if (!director.claim(this)) {
			m_146870_();
			return;
		}
		stateTicks++;
		if (attackCooldown > 0) attackCooldown--;
		if (blinkCooldown > 0) blinkCooldown--;
		if (singularityCooldown > 0) singularityCooldown--;
		if (lanceCooldown > 0) lanceCooldown--;
		if (starfallCooldown > 0) starfallCooldown--;
		if (shatterCooldown > 0) shatterCooldown--;

		ServerPlayer hunted = director.targetIn(m_9236_());
		// A hunted player that fails either status check counts as no target.
		if (hunted != null && (hunted.m_213877_() || hunted.m_5833_())) hunted = null;
		// the rival takes the hunted player's place one period in three
		LivingEntity target = hunted;
		// Ticks 200 to 399, 800 to 999 and so on give (tick / 200) % 3 == 1. At tick 250, 250 /
		// 200 = 1, so the rival is chosen if it is fair.
		if (hunted != null && rivalFair() && (f_19797_ / 200) % 3 == 1)
			target = rival;
		// Synced every tick so clients always know whom it is watching.
		f_19804_.m_135381_(TARGET, target == null ? -1 : target.m_19879_());

		float health = m_21223_() / m_21233_();
		// Happens once. The scale grows by 35% permanently: at scale 1, reach goes from 5 to
		// 6.225.
		if (!enraged && health < 0.2F && !isDying()) {
			enraged = true;
			f_19804_.m_135381_(SCALE, m_6134_() * 1.35F);
			m_5496_(EternitySounds.ENTITY_VOICE.get(), 8F, 0.45F);
		}

		switch (getState()) {
		case EMERGE:
			// Damps horizontal drift by 20% per tick while rising slowly.
			m_20334_(m_20184_().f_82479_ * 0.8, 0.03, m_20184_().f_82481_ * 0.8);
			if (target != null) face(target);
			// After 70 ticks it goes to STARE if a target exists, otherwise to DRIFT.
			if (stateTicks > 70) setState(target != null ? State.STARE : State.DRIFT);
			break;
		case DRIFT:
			drift();
			if (target != null) setState(State.STARE);
			else if (stateTicks % 20 == 0) lookForWitnesses(director);
			break;
		case STARE:
			hover();
			if (target == null) {
				setState(State.DRIFT);
			} else {
				face(target);
				// stateTicks is incremented before the switch, and setState reset it to 0, so this
				// fires exactly once per stare.
				if (stateTicks == 1) director.cue(this, new MsgCue((byte) 0, m_19879_(),
						m_20185_(), m_20186_(), m_20189_(), STARE_TICKS, 0, 0));
				// Leaves on the 91st tick spent in STARE.
				if (stateTicks > STARE_TICKS) setState(State.HUNT);
			}
			break;
		case HUNT:
			if (target == null) setState(State.DRIFT);
			else hunt(target, health);
			break;
		case CHANNEL:
			channel(target, health);
			break;
		case DEPART:
			m_20334_(m_20184_().f_82479_ * 0.85, 0.02, m_20184_().f_82481_ * 0.85);
			break;
		case DYING:
			// Held in place while it turns 0.4 degrees per tick.
			m_20256_(Vec3.f_82478_);
			m_146922_(m_146908_() + 0.4F);
			f_20885_ = m_146908_();
			break;
		}
		// Queued strikes resolve in every state, including while channelling the next attack.
		tickStrikes();
		// Boss bar updates every 10 ticks and regeneration every 20.
		if (f_19797_ % 10 == 0) updateBossBar(health);
		if (f_19797_ % 20 == 0) regenerate();
	}

	private void hover() {
		// Keeps 75% of velocity each tick, so it glides to a stop.
		m_20256_(m_20184_().m_82490_(0.75));
	}

	private void drift() {
		// The entity id shifts the phase so separate instances wander on different circles; the
		// heading turns 0.004 radians per tick.
		float t = f_19797_ * 0.004F + m_19879_();
		double speed = 0.06 * sqrtScale();
		m_20334_(Mth.m_14089_(t) * speed, Mth.m_14031_(f_19797_ * 0.02F) * 0.02, Mth.m_14031_(t) * speed);
		// Yaw follows the heading of travel, and the head sways up to 50 degrees either side of
		// it.
		m_146922_((float) Math.toDegrees(Math.atan2(m_20184_().f_82481_, m_20184_().f_82479_)) - 90F);
		f_20885_ = m_146908_() + Mth.m_14031_(f_19797_ * 0.013F) * 50F;
		m_146926_(10F);
	}

	private void face(Entity entity) {
		double dx = entity.m_20185_() - m_20185_();
		double dz = entity.m_20189_() - m_20189_();
		// The vertical offset is measured from 90% of its own height, so a tall body looks down at
		// the target instead of aiming from its feet.
		double dy = (entity.m_20186_() + entity.m_20192_()) - (m_20186_() + m_20206_() * 0.9);
		float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90F;
		float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
		m_146922_(yaw);
		f_20885_ = yaw;
		m_146926_(pitch);
	}

	private void lookForWitnesses(Director director) {
		double range = 48 * sqrtScale();
		// Takes the nearest player within 48 * sqrtScale of its middle height.
		Player near = m_9236_().m_45924_(m_20185_(), m_20186_() + m_20206_() / 2, m_20189_(), range, false);
		// The player must be close (16 * scale) or pass the second check, and then there is only a
		// 40% chance per check to provoke the Director.
		if (near instanceof ServerPlayer player && !player.m_5833_()
				&& (player.m_20270_(this) < 16 * m_6134_() || player.m_142582_(this))
				&& f_19796_.m_188501_() < 0.4F)
			director.provoke(player);
	}

	/**
	 * Shortens cooldowns as health falls: 1 at 50% and above, 0.72 from 20%, 0.5 below 20%. The
	 * singularity cooldown of 1100 becomes 792 and then 550.
	 */
	private static double phaseMultiplier(float health) {
		return health < 0.2F ? 0.5 : health < 0.5F ? 0.72 : 1D;
	}

	private void hunt(LivingEntity target, float health) {
		double mul = phaseMultiplier(health);
		Vec3 eyes = target.m_20299_(1F);
		Vec3 me = new Vec3(m_20185_(), m_20186_(), m_20189_());
		// hold a spot beside the target, set back from it by part of the reach
		Vec3 away = new Vec3(m_20185_() - target.m_20185_(), 0, m_20189_() - target.m_20189_());
		// Falls back to +x when directly above the target, to avoid normalizing a zero vector.
		away = away.m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : away.m_82541_();
		// The goal is level with the target's feet lowered by 55% of its own height plus 1, and
		// set back 0.6 * reach horizontally: 3 blocks at scale 1.
		Vec3 desired = new Vec3(target.m_20185_(),
				target.m_20186_() - m_20206_() * 0.55 + 1, target.m_20189_())
				.m_82549_(away.m_82490_(reach() * 0.6));
		Vec3 delta = desired.m_82546_(me);
		double len = delta.m_82553_();
		// Top speed rises as the multiplier falls: 0.45, then 0.618, then 0.75 before sqrtScale.
		double maxSpeed = (0.45 + (1 - mul) * 0.6) * sqrtScale();
		// Speed is 8% of the remaining distance, capped. Ten blocks away gives 0.8, which is cut
		// to 0.45 at full health.
		double speed = Math.min(len * 0.08, maxSpeed);
		Vec3 want = len < 1.0E-3 ? Vec3.f_82478_ : delta.m_82490_(speed / len);
		// Velocity eases 15% of the way toward the wanted value each tick instead of snapping to
		// it.
		m_20256_(m_20184_().m_82549_(want.m_82546_(m_20184_()).m_82490_(0.15)));
		face(target);
		gaze(target);

		double dist = chest().m_82554_(eyes);
		// Blinking when far away returns early, so no attack is chosen on that tick.
		if (dist > 60 * sqrtScale() && blinkCooldown <= 0) {
			blink(target, mul);
			return;
		}
		if (attackCooldown > 0) return;

		// Being within reach always forces UNMAKE ahead of the weighted attacks.
		if (dist <= reach()) {
			startChannel(Attack.UNMAKE);
			return;
		}
		double s = sqrtScale();
		// Weights are 3 for the singularity and 2 for the other three attacks, and an attack out
		// of range or on cooldown gets 0. With all four ready the total is 9: a roll of 4.0 passes
		// the singularity (1.0 left) and lands in starfall (-1.0).
		float singularity = singularityCooldown <= 0 && dist > 8 && dist < 70 * s
				&& !Director.INSTANCE.hasSingularityNear(m_9236_(), m_20185_(), m_20189_()) ? 3F : 0F;
		float starfall = starfallCooldown <= 0 && dist < 90 * s ? 2F : 0F;
		float shatter = shatterCooldown <= 0 && dist < 36 * s ? 2F : 0F;
		float lances = lanceCooldown <= 0 && dist > 10 ? 2F : 0F;
		float total = singularity + starfall + shatter + lances;
		if (total <= 0) return;
		float roll = f_19796_.m_188501_() * total;
		if ((roll -= singularity) < 0F) startChannel(Attack.SINGULARITY);
		else if ((roll -= starfall) < 0F) startChannel(Attack.STARFALL);
		else if ((roll -= shatter) < 0F) startChannel(Attack.SHATTER);
		else startChannel(Attack.LANCES);
	}

	/**
	 * Records the attack for channel() and syncs it so clients can animate the windup.
	 */
	private void startChannel(Attack attack) {
		channelling = attack;
		channelLength = attack.ticks;
		f_19804_.m_135381_(ATTACK, (byte) attack.ordinal());
		setState(State.CHANNEL);
		m_5496_(EternitySounds.ENTITY_GLITCH.get(), 4F, 0.5F + f_19796_.m_188501_() * 0.3F);
		if (attack == Attack.SINGULARITY || attack == Attack.SHATTER)
			m_5496_(EternitySounds.ENTITY_VOICE.get(), 7F, 0.5F);
	}

	private void channel(@Nullable LivingEntity target, float health) {
		double mul = phaseMultiplier(health);
		// Keeps 80% of velocity per tick while winding up.
		m_20256_(m_20184_().m_82490_(0.8));
		if (target != null) face(target);
		if (stateTicks < channelLength) return;

		Director director = Director.INSTANCE;
		// With no target at resolution, nothing happens, but cooldowns are still set and the state
		// returns to HUNT, which falls to DRIFT on the next tick.
		switch (channelling) {
		case UNMAKE -> {
			// Allows 1.35 times reach so a target that stepped back during the 14-tick windup can
			// still be hit.
			if (target != null && chest().m_82554_(target.m_20299_(1F)) <= reach() * 1.35)
				unmake(target);
			attackCooldown = (int) (34 * mul);
		}
		case SINGULARITY -> {
			if (target != null && m_9236_() instanceof ServerLevel level) {
				Vec3 spot = target.m_20182_().m_82520_(0, 2.5, 0);
				// Config radius, times half the scale when scale exceeds 1, times 1.3 when
				// enraged; at scale 4 the radius doubles.
				double radius = EternityConfig.combat.singularityRadius
						* (m_6134_() > 1F ? m_6134_() * 0.5 : 1)
						* (enraged ? 1.3 : 1);
				Singularity singularity = new Singularity(level, spot, radius, this);
				director.addSingularity(singularity);
				director.cue(this, new MsgCue((byte) 5, m_19879_(),
						spot.f_82479_, spot.f_82480_, spot.f_82481_, radius, 0, 0));
			}
			singularityCooldown = (int) (1100 * mul);
			attackCooldown = (int) (60 * mul);
		}
		case LANCES -> {
			if (target != null) {
				// 4 lances, 7 below half health, 11 below 20%.
				int count = 4 + (health < 0.5F ? 3 : 0) + (health < 0.2F ? 4 : 0);
				// lead the target by its horizontal motion
				Vec3 lead = new Vec3(target.m_20184_().f_82479_, 0, target.m_20184_().f_82481_).m_82490_(8);
				for (int i = 0; i < count; i++) {
					double angle = f_19796_.m_188500_() * Math.PI * 2;
					// Each lance starts 10 to 20 blocks away horizontally and 6 to 18 blocks above
					// the target.
					double r = 10 + f_19796_.m_188500_() * 10;
					Vec3 from = new Vec3(target.m_20185_() + Math.cos(angle) * r,
							target.m_20186_() + 6 + f_19796_.m_188500_() * 12,
							target.m_20189_() + Math.sin(angle) * r);
					// jittered aim at the led eye position; the lance runs on well past it
					Vec3 aim = target.m_20299_(1F).m_82549_(lead)
							.m_82520_((f_19796_.m_188500_() - 0.5) * 2, -0.6, (f_19796_.m_188500_() - 0.5) * 2);
					// The end point lies 2.6 times the start-to-aim distance from the start, so
					// the lance carries on past the target into the ground.
					Vec3 to = from.m_82549_(aim.m_82546_(from).m_82490_(2.6));
					// Staggered 4 ticks apart after a 30-tick delay: 30, 34, 38 and so on.
					strike(StrikeType.LANCE, from, to, 30 + i * 4);
					director.cue(this, new MsgCue((byte) 3, m_19879_(),
							from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_));
				}
			}
			lanceCooldown = (int) (180 * mul);
			attackCooldown = (int) (30 * mul);
		}
		case STARFALL -> {
			if (target != null) {
				// 12 stars, 18 below half health, 26 below 20%.
				int count = 12 + (health < 0.5F ? 6 : 0) + (health < 0.2F ? 8 : 0);
				for (int i = 0; i < count; i++) {
					// the first few fall at the prey's feet, the rest carpet the surroundings
					double spread = i < 3 ? 2 : 22 * sqrtScale();
					double gx = target.m_20185_() + (f_19796_.m_188500_() - 0.5) * 2 * spread;
					double gz = target.m_20189_() + (f_19796_.m_188500_() - 0.5) * 2 * spread;
					Vec3 ground = new Vec3(gx, groundY(gx, target.m_20186_(), gz), gz);
					// Each star starts 110 blocks above its landing point, shifted up to 15 blocks
					// sideways.
					Vec3 sky = ground.m_82520_((f_19796_.m_188500_() - 0.5) * 30, 110,
							(f_19796_.m_188500_() - 0.5) * 30);
					int delay = 30 + i * 4 + f_19796_.m_188503_(6);
					strike(StrikeType.STAR, sky, ground, delay);
					director.cue(this, new MsgCue((byte) 8, m_19879_(),
							ground.f_82479_, ground.f_82480_, ground.f_82481_, sky.f_82479_, sky.f_82480_, sky.f_82481_));
				}
			}
			starfallCooldown = (int) (320 * mul);
			attackCooldown = (int) (50 * mul);
		}
		case SHATTER -> {
			if (target != null) {
				Vec3 origin = target.m_20182_();
				// 4 rings, or 6 when enraged. At scale 1 the radii are 3, 9, 15, 21 with 6, 9, 12,
				// 15 points, 42 in all. Each ring is rotated 0.4 radians more than the last, and
				// fires 7 ticks later (10, 17, 24, 31) so the eruptions spread outward.
				int rings = 4 + (enraged ? 2 : 0);
				for (int ring = 0; ring < rings; ring++) {
					double radius = (3 + ring * 6) * sqrtScale();
					int points = 6 + ring * 3;
					for (int p = 0; p < points; p++) {
						double angle = Math.PI * 2 * p / points + ring * 0.4;
						double gx = origin.f_82479_ + Math.cos(angle) * radius;
						double gz = origin.f_82481_ + Math.sin(angle) * radius;
						Vec3 ground = new Vec3(gx, groundY(gx, origin.f_82480_, gz), gz);
						strike(StrikeType.ERUPT, ground, ground.m_82520_(0, 30, 0), 10 + ring * 7);
					}
				}
			}
			shatterCooldown = (int) (280 * mul);
			attackCooldown = (int) (50 * mul);
		}
		}
		// Clears the attack before returning to HUNT, where the attack cooldown just set holds off
		// the next choice.
		channelling = null;
		setState(State.HUNT);
	}

	private void strike(StrikeType type, Vec3 from, Vec3 to, int delay) {
		// Converts the relative delay to an absolute tick so tickStrikes can compare it with the
		// tick count directly.
		strikes.add(new Strike(type, from, to, f_19797_ + delay));
	}

	private void tickStrikes() {
		// Due strikes are first removed into a separate list and only then resolved.
		Iterator<Strike> it = strikes.iterator();
		List<Strike> due = new ArrayList<>();
		while (it.hasNext()) {
			Strike strike = it.next();
			if (f_19797_ >= strike.at) {
				due.add(strike);
				it.remove();
			}
		}
		Director director = Director.INSTANCE;
		for (Strike strike : due) {
			switch (strike.type) {
			case LANCE -> {
				director.cue(this, new MsgCue((byte) 4, m_19879_(),
						strike.from.f_82479_, strike.from.f_82480_, strike.from.f_82481_,
						strike.to.f_82479_, strike.to.f_82480_, strike.to.f_82481_));
				m_9236_().m_6263_(null, strike.from.f_82479_, strike.from.f_82480_, strike.from.f_82481_,
						EternitySounds.RIFT_CLOSE.get(), SoundSource.HOSTILE, 5F, 1.3F + f_19796_.m_188501_() * 0.3F);
				// A broad box around the whole line gathers candidates; each victim's box, grown
				// by 1.1, must then actually intersect the segment.
				AABB sweep = new AABB(strike.from.f_82479_, strike.from.f_82480_, strike.from.f_82481_,
						strike.to.f_82479_, strike.to.f_82480_, strike.to.f_82481_).m_82400_(1.5);
				for (LivingEntity victim : m_9236_().m_6443_(LivingEntity.class, sweep, this::isVictim)) {
					if (victim.m_20191_().m_82400_(1.1).m_82371_(strike.from, strike.to).isPresent())
						victim.m_6469_(EternityDamage.lance(this),
								EntityDestroyerArmor.health(victim) * (worthy(victim) ? 0.22F : 0.8F));
				}
				Terrain.carveLine(m_9236_(), strike.from, strike.to, 1.6, 500);
			}
			case STAR -> {
				director.cue(this, new MsgCue((byte) 4, m_19879_(),
						strike.from.f_82479_, strike.from.f_82480_, strike.from.f_82481_,
						strike.to.f_82479_, strike.to.f_82480_, strike.to.f_82481_));
				// Explosion power is 4.5 * sqrtScale; it breaks blocks only when Terrain.enabled()
				// is true.
				m_9236_().m_255391_(this, strike.to.f_82479_, strike.to.f_82480_, strike.to.f_82481_,
						4.5F * (float) sqrtScale(), false,
						Terrain.enabled() ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);
				// Radius 5 * sqrtScale, 30% or 85% of health, lift 1.2.
				hurtAround(strike.to, 5 * sqrtScale(), EternityDamage.starfall(this), 0.3F, 0.85F, 1.2);
			}
			case ERUPT -> {
				director.cue(this, new MsgCue((byte) 9, m_19879_(),
						strike.from.f_82479_, strike.from.f_82480_, strike.from.f_82481_,
						strike.to.f_82479_, strike.to.f_82480_, strike.to.f_82481_));
				m_9236_().m_255391_(this, strike.from.f_82479_, strike.from.f_82480_, strike.from.f_82481_,
						3.5F * (float) sqrtScale(), false,
						Terrain.enabled() ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);
				// Smaller blast at the ground point: power 3.5, radius 4 * sqrtScale, 20% or 60%
				// of health, and a stronger lift of 1.8.
				hurtAround(strike.from, 4 * sqrtScale(), EternityDamage.shatter(this), 0.2F, 0.6F, 1.8);
			}
			}
		}
	}

	/**
	 * A cube query followed by a distance check, so only victims inside the sphere are hit. Each
	 * is damaged by a fraction of health and shoved 1.2 horizontally away from the centre, with
	 * the given upward lift; a victim exactly at the centre gets only the lift.
	 */
	private void hurtAround(Vec3 at, double radius, DamageSource source, float worthyFraction, float unworthyFraction,
			double lift) {
		AABB box = new AABB(at.f_82479_ - radius, at.f_82480_ - radius, at.f_82481_ - radius,
				at.f_82479_ + radius, at.f_82480_ + radius, at.f_82481_ + radius);
		for (LivingEntity victim : m_9236_().m_6443_(LivingEntity.class, box, this::isVictim)) {
			double d = victim.m_20182_().m_82554_(at);
			if (d > radius) continue;
			victim.m_6469_(source, EntityDestroyerArmor.health(victim) * (worthy(victim) ? worthyFraction : unworthyFraction));
			Vec3 push = victim.m_20182_().m_82546_(at);
			push = push.m_82556_() < 1.0E-4 ? Vec3.f_82478_ : push.m_82541_().m_82490_(1.2);
			EntityDestroyerArmor.shove(victim, push.f_82479_, lift, push.f_82481_);
		}
	}

	/**
	 * Scans down from 12 above nearY, capped at one below the build top, for at most 60 blocks and
	 * never reaching the minimum build height. It returns the height just above the first loaded
	 * block whose state passes the check. For nearY 64 it scans from 76 down to 17 and returns 64
	 * if nothing is found.
	 */
	private double groundY(double x, double nearY, double z) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int start = (int) Math.min(m_9236_().m_151558_() - 1, nearY + 12);
		for (int y = start; y > Math.max(m_9236_().m_141937_(), start - 60); y--) {
			pos.m_122169_(x, y, z);
			if (m_9236_().m_46749_(pos) && m_9236_().m_8055_(pos).m_280555_()) return y + 1;
		}
		return nearY;
	}

	private void gaze(LivingEntity target) {
		// Checked every fifth tick, which is why gazeTicks moves in steps of 5.
		if (stateTicks % 5 != 0) return;
		Vec3 look = target.m_20252_(1F);
		Vec3 toMe = chest().m_82546_(target.m_20299_(1F)).m_82541_();
		// A dot product above 0.975 means the target looks almost straight at the chest; it must
		// also pass the visibility check.
		boolean meeting = look.m_82526_(toMe) > 0.975 && target.m_142582_(this);
		gazeTicks = meeting ? gazeTicks + 5 : Math.max(0, gazeTicks - 5);
		// Ten consecutive meeting checks (50 ticks) trigger the effect and reset the count.
		if (gazeTicks >= 50) {
			gazeTicks = 0;
			target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 0, false, false));
			target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, false, false));
			LivingEntity body = EntityDestroyerArmor.body(target);
			// Damage is 10% of the body's health, but never less than 2.
			body.m_6469_(EternityDamage.gaze(this), Math.max(2F, EntityDestroyerArmor.health(body) * 0.1F));
			m_5496_(EternitySounds.ENTITY_VOICE.get(), 5F, 0.7F);
		}
	}

	private void blink(LivingEntity target, double mul) {
		Vec3 from = m_20182_();
		// Uses the target's direction vector flattened to the horizontal, defaulting to +z when it
		// is vertical.
		Vec3 back = new Vec3(target.m_20154_().f_82479_, 0, target.m_20154_().f_82481_);
		back = back.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : back.m_82541_();
		// Lands 10 + reach behind the direction the target faces, lowered by 40% of its own
		// height, with velocity zeroed.
		double distance = 10 + reach();
		Vec3 to = new Vec3(target.m_20185_(),
				target.m_20186_() - m_20206_() * 0.4, target.m_20189_()).m_82546_(back.m_82490_(distance));
		m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
		m_20256_(Vec3.f_82478_);
		face(target);
		// 170 ticks at full health, halved below 20%.
		blinkCooldown = (int) (170 * mul);
		Director.INSTANCE.cue(this, new MsgCue((byte) 1, m_19879_(),
				from.f_82479_, from.f_82480_ + m_20206_() / 2, from.f_82481_,
				to.f_82479_, to.f_82480_ + m_20206_() / 2, to.f_82481_));
		m_9236_().m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_,
				EternitySounds.ENTITY_GLITCH.get(), SoundSource.HOSTILE, 4F, 0.6F);
		m_9236_().m_6263_(null, to.f_82479_, to.f_82480_, to.f_82481_,
				EternitySounds.ENTITY_GLITCH.get(), SoundSource.HOSTILE, 4F, 0.5F);
	}

	private void unmake(LivingEntity victim) {
		boolean worthy = worthy(victim);
		// The fraction comes from config and depends on whether the victim counts as worthy.
		double fraction = worthy ? EternityConfig.combat.unmakeFraction : EternityConfig.combat.unmakeFractionUnworthy;
		LivingEntity body = EntityDestroyerArmor.body(victim);
		body.m_6469_(EternityDamage.unmake(this), (float) (EntityDestroyerArmor.health(body) * fraction));
		Vec3 at = body.m_20182_();
		Vec3 push = at.m_82546_(m_20182_());
		// Throws the victim 2.2 horizontally away from the boss and 0.8 upward.
		push = new Vec3(push.f_82479_, 0, push.f_82481_).m_82541_().m_82490_(2.2);
		EntityDestroyerArmor.shove(victim, push.f_82479_, 0.8, push.f_82481_);
		// A splash around the victim also hits bystanders, including the victim again, for 10% or
		// 40% of health.
		hurtAround(at, 6 * sqrtScale(), EternityDamage.unmake(this), 0.1F, 0.4F, 0.9);
		Director.INSTANCE.cue(this, new MsgCue((byte) 7, m_19879_(),
				victim.m_20185_(), victim.m_20186_() + victim.m_20206_() / 2, victim.m_20189_(), 0, 0, 0));
		m_9236_().m_6263_(null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
				EternitySounds.RIFT_IMPACT.get(), SoundSource.HOSTILE, 5F, 1.1F);
	}

	/**
	 * Rejects null, itself, anything failing the first status check, entities EntityDestroyerArmor
	 * reports as sheltered, and players failing the second check.
	 */
	private boolean isVictim(@Nullable LivingEntity entity) {
		if (entity == null || entity == this || !entity.m_6084_()) return false;
		if (EntityDestroyerArmor.sheltered(entity)) return false;
		return !(entity instanceof Player player) || !player.m_5833_();
	}

	private static boolean worthy(Entity entity) {
		// Every entity counts as worthy once the story stones are broken; before that, the soul's
		// scan must equal InfinityStones.ALL.
		return StoryDirector.stonesBroken() || InfinityStones.scan(EntityDestroyerArmor.soul(entity)) == InfinityStones.ALL;
	}

	private void updateBossBar(float health) {
		State state = getState();
		// The bar is visible only while staring, hunting, channelling or dying.
		bossInfo.m_8321_(state == State.STARE || state == State.HUNT || state == State.CHANNEL || state == State.DYING);
		bossInfo.m_142711_(isDying() ? 0F : health);
		// About 8% of updates use the alternate name string.
		bossInfo.m_6456_(Component.m_237113_(f_19796_.m_188501_() < 0.08F ? "\u00a7kEternity" : "Eternity"));
	}

	private void regenerate() {
		// Skips healing while dying, at full health, or once the stones are broken.
		if (isDying() || m_21223_() >= m_21233_() || StoryDirector.stonesBroken()) return;
		// no healing while a player holding five or more stones is near
		for (Player player : m_9236_().m_6907_())
			if (player.m_20270_(this) < 96 * sqrtScale() && InfinityStones.countHeld(player) >= 5) return;
		// Heals a config fraction of max health per call. A rate of 0.01 would restore 10.24 of
		// 1024 every 20 ticks.
		m_5634_(m_21233_() * (float) EternityConfig.combat.regenPerSecond);
	}

	@Override public boolean m_6469_(DamageSource source, float amount) {
		// The client side, the dying state and the parent's immunity check all refuse damage
		// outright.
		if (m_9236_().f_46443_ || isDying() || m_6673_(source)) return false;
		// immune to these damage types, and to tagged damage without an attacker
		if (source.m_276093_(DamageTypes.f_268724_) || source.m_276093_(DamageTypes.f_268612_)
				|| source.m_276093_(DamageTypes.f_268722_) || source.m_276093_(DamageTypes.f_268671_)
				|| source.m_276093_(DamageTypes.f_268613_) || source.m_269533_(DamageTypeTags.f_268745_)
				|| (source.m_269533_(DamageTypeTags.f_268415_) && source.m_7639_() == null))
			return false;

		Entity attacker = source.m_7639_();
		int stones = InfinityStones.countHeld(attacker);
		double[] table = EternityConfig.combat.stoneDamageScale;
		// The table is indexed by stones held, clamped to its last entry, and an empty table gives
		// 0. With a four-entry table, holding 3 or 7 stones both use index 3.
		double scale = table.length == 0 ? 0 : table[Math.min(stones, table.length - 1)];
		if (attacker instanceof EntityAdamWarlock)
			scale = WARLOCK_SCALE;
		else if (StoryDirector.stonesBroken())
			scale = Math.max(scale, BROKEN_SCALE);
		// A player attacker provokes the Director even when the blow is then deflected.
		if (attacker instanceof ServerPlayer player) Director.INSTANCE.provoke(player);

		if (scale <= 0) {
			// the blow is deflected without effect
			Vec3 at = source.m_7270_() != null ? source.m_7270_() : chest();
			Director.INSTANCE.cue(this, new MsgCue((byte) 2, m_19879_(),
					at.f_82479_, at.f_82480_, at.f_82481_, 0, 0, 0));
			m_9236_().m_6263_(null, m_20185_(), m_20186_() + m_20206_() / 2, m_20189_(),
					EternitySounds.ENTITY_GLITCH.get(), SoundSource.HOSTILE, 2F, 1.6F);
			return false;
		}
		// Scaled damage is capped per hit: an amount of 20 at scale 0.5 gives 10 unless max health
		// times maxHitFraction is lower.
		float damage = (float) Math.min(amount * scale, m_21233_() * EternityConfig.combat.maxHitFraction);
		// Only a player who actually dealt damage is recorded as a participant.
		if (attacker instanceof ServerPlayer player && damage > 0)
			Director.INSTANCE.recordParticipant(player);
		return super.m_6469_(source, damage);
	}

	@Override public void m_6667_(DamageSource cause) {
		// Instead of dying, health is put back to 1 and the Director's finale takes over; repeat
		// calls while dying do nothing.
		if (m_9236_().f_46443_ || isDying()) return;
		m_21153_(1F);
		Director.INSTANCE.beginFinale(this, cause);
	}

	/**
	 * Hands off to the Director instead of running the parent behaviour.
	 */
	@Override public void m_6074_() {
		Director.INSTANCE.vanish();
	}

	// immune to knockback
	@Override public void m_147240_(double strength, double x, double z) {}
	public boolean m_7301_(MobEffectInstance effect) { return false; }
	protected void m_6138_() {}
	public boolean m_6094_() { return false; }
	@Override public boolean m_6087_() { return !isDying(); }
	@Override public boolean m_6072_() { return false; }
	public boolean m_6128_() { return true; }
	public boolean m_5830_() { return false; }
	public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) { return false; }
	public boolean m_6051_() { return false; }
	public boolean m_6785_(double distance) { return false; }
	public boolean m_6063_() { return false; }
	public boolean m_6040_() { return true; }

	@Nullable
	public Entity changeDimension(ServerLevel destination, ITeleporter teleporter) {
		// Returning null keeps it from being moved to another dimension.
		return null;
	}

	@Override
	public boolean m_142391_() { return false; }

	public boolean m_6783_(double distance) { return true; }

	public SoundSource m_5720_() { return SoundSource.HOSTILE; }

	protected SoundEvent m_7515_() { return EternitySounds.ENTITY_VOICE.get(); }

	public int m_8100_() { return 360; }

	protected float m_6121_() { return 5F; }

	public float m_6100_() { return 0.55F + f_19796_.m_188501_() * 0.25F; }

	protected SoundEvent m_7975_(DamageSource source) { return EternitySounds.ENTITY_GLITCH.get(); }

	protected SoundEvent m_5592_() { return SoundEvents.f_12090_; }

	@Override
	public void m_6457_(ServerPlayer player) {
		super.m_6457_(player);
		// Adds the player as a boss bar viewer; the paired override below removes them.
		bossInfo.m_6543_(player);
	}

	@Override
	public void m_6452_(ServerPlayer player) {
		super.m_6452_(player);
		bossInfo.m_6539_(player);
	}

	@OnlyIn(Dist.CLIENT)
	private void windTick() {
		// Wind blows opposite to the movement since the last tick. k is 2 up to scale 1 and falls
		// as 2 / sqrt(scale) beyond that, so scale 4 gives 1.
		System.arraycopy(wind, 0, prevWind, 0, 3);
		double k = 2 / Math.max(1, Math.sqrt(m_6134_()));
		double wx = -(m_20185_() - f_19854_) * k;
		double wy = -(m_20186_() - f_19855_) * k;
		double wz = -(m_20189_() - f_19856_) * k;
		// Rotates the world-space wind into the body's frame using the facing angle copied after
		// each tick.
		double theta = Math.toRadians(180F - f_20883_);
		double lx = wx * Math.cos(theta) - wz * Math.sin(theta);
		double lz = wx * Math.sin(theta) + wz * Math.cos(theta);
		double[] goal = {-lx, -wy, lz};
		double length = Math.sqrt(goal[0] * goal[0] + goal[1] * goal[1] + goal[2] * goal[2]);
		for (int i = 0; i < 3; i++) {
			// The goal is capped at length 1.4, and wind moves 12% of the way toward it per tick.
			// Moving 0.5 blocks per tick at scale 1 gives a magnitude of 1.0, under the cap.
			goal[i] = length > 1.4 ? goal[i] * 1.4 / length : goal[i];
			wind[i] += (goal[i] - wind[i]) * 0.12;
		}
		cloakTick();
	}

	@OnlyIn(Dist.CLIENT)
	private void cloakTick() {
		float t = f_19797_;
		float lift = poseLast[41];
		float open = poseLast[40];

		double back = wind[2] + 0.06 + lift * 1.1;
		double down = 1 + wind[1] * 0.9;
		// Base hang angle clamped between 0.03 and 1.5 radians. In still air with no lift,
		// atan2(0.06, 1) is about 0.06.
		float theta = (float) Mth.m_14008_(Math.atan2(back, down), 0.03, 1.5);
		float strength = (float) Math.min(1, Math.sqrt(wind[0] * wind[0] + wind[2] * wind[2]) + lift * 0.6);

		float lean = poseLast[0] + poseLast[6] + poseLast[4];
		// A sudden change in the summed lean pose kicks the top segment.
		capeSpin[0] += (lean - lastLean) * 0.7F;
		lastLean = lean;

		prevCapeSway = capeSway;
		// Sideways sway eases 15% per tick toward the side wind, clamped to ±0.5, plus a slow
		// small wobble.
		capeSway += ((float) Mth.m_14008_(-wind[0] * 0.8, -0.5, 0.5)
				+ Mth.m_14031_(t * 0.043F) * 0.05F - capeSway) * 0.15F;

		for (int i = 0; i < CAPE; i++) prevCape[i] = cape[i];
		for (int i = 0; i < CAPE; i++) {
			// Flutter grows with wind strength and with segment index, so lower segments flap
			// more.
			float flutter = Mth.m_14031_(t * (0.09F + 0.3F * strength) - i * 1.1F)
					* (0.04F + 0.18F * strength) * (0.5F + i * 0.35F)
					+ Mth.m_14031_(t * 0.037F + i * 0.8F) * 0.03F;
			// The top segment aims at theta; each later one blends 72% of the previous segment's
			// last angle with 28% of theta, so motion travels down the chain one tick per segment.
			float goal = (i == 0 ? theta : prevCape[i - 1] * 0.72F + theta * 0.28F)
					+ flutter + open * 0.05F * i;
			// A damped spring: velocity gains 22% of the error and keeps 70% of itself each tick.
			capeSpin[i] += (goal - cape[i]) * 0.22F;
			capeSpin[i] *= 0.7F;
			cape[i] += capeSpin[i];
			// The top segment never folds forward past 0.02, and each lower segment stays within
			// -0.45 to 0.8 of the one above.
			cape[i] = i == 0 ? Math.max(0.02F, cape[i])
					: cape[i - 1] + Mth.m_14036_(cape[i] - cape[i - 1], -0.45F, 0.8F);
		}

		for (int side = 0; side < 2; side++) {
			int arm = side == 0 ? 13 : 21;
			// Sums two entries per arm so arm movement swings that side's top panel.
			float armNow = poseLast[arm] + poseLast[arm + 2];
			panelSpin[side][0] += (armNow - lastArm[side]) * 0.45F;
			lastArm[side] = armNow;
			for (int i = 0; i < PANEL; i++) prevPanel[side][i] = panel[side][i];
			for (int i = 0; i < PANEL; i++) {
				float flutter = Mth.m_14031_(t * (0.11F + 0.3F * strength) - i * 1.3F + side * 2.1F)
						* (0.04F + 0.15F * strength) * (0.6F + i * 0.4F);
				// Same chained spring as the cape with stiffer settings and no angle limits.
				float goal = (i == 0 ? theta * 0.7F : prevPanel[side][i - 1] * 0.7F + theta * 0.2F) + flutter;
				panelSpin[side][i] += (goal - panel[side][i]) * 0.25F;
				panelSpin[side][i] *= 0.68F;
				panel[side][i] += panelSpin[side][i];
			}
			float turn = Mth.m_14177_(f_20883_ - f_20884_);
			prevCrest[side] = crest[side];
			// Each crest leans against body turning, limited to ±0.6. When f_20916_ is 9 the two
			// crests get opposite 0.25 kicks.
			crestSpin[side] += (Mth.m_14036_(-turn * 0.04F, -0.6F, 0.6F) - crest[side]) * 0.18F;
			if (f_20916_ == 9) crestSpin[side] += side == 0 ? 0.25F : -0.25F;
			crestSpin[side] *= 0.8F;
			crest[side] += crestSpin[side];
		}
	}

	private void spawnWisps() {
		float s = m_6134_();
		// One wisp per tick plus one more for every 2.5 scale: scale 1 gives 1 and scale 2.5 gives
		// 2.
		int count = 1 + (int) (s * 0.4F);
		for (int i = 0; i < count; i++) {
			double px = m_20185_() + (f_19796_.m_188500_() - 0.5) * m_20205_() * 1.4;
			double py = m_20186_() + f_19796_.m_188500_() * m_20206_();
			double pz = m_20189_() + (f_19796_.m_188500_() - 0.5) * m_20205_() * 1.4;
			m_9236_().m_7106_(ParticleTypes.f_123760_, px, py, pz,
					(f_19796_.m_188500_() - 0.5) * 2, -f_19796_.m_188500_(), (f_19796_.m_188500_() - 0.5) * 2);
		}
		// A second particle type appears on about one tick in three.
		if (f_19796_.m_188503_(3) == 0)
			m_9236_().m_7106_(ParticleTypes.f_123810_,
					m_20185_() + (f_19796_.m_188500_() - 0.5) * m_20205_() * 2,
					m_20186_() + f_19796_.m_188500_() * m_20206_(),
					m_20189_() + (f_19796_.m_188500_() - 0.5) * m_20205_() * 2, 0, -0.01, 0);
	}

	@Override
	public AABB m_6921_() {
		// Grows the box by twice the width on each horizontal side and by the full height above
		// and below, so the cape and panels stay inside it.
		return m_20191_().m_82377_(m_20205_() * 2D, m_20206_(), m_20205_() * 2D);
	}
}
