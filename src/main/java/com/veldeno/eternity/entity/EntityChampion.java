/*
 * Runs a fighter that duels players, brawls with army mobs, turns on a second foe, or follows a
 * player as a companion, all driven from one server tick. serverTick picks a target, updates rage
 * and dispatches on the synced State. Each move handler advances a float move clock by the synced
 * tempo and fires its blows when at() sees the clock cross a fixed beat. Rage, state, tempo, stone
 * and the held entity id are synced, so the client can build smoothed velocity, body tilt, glow,
 * an afterimage trail and a spring-driven mane in clientTick. Incoming damage passes through
 * blocks, slips, counters and a per-hit cap, and a fatal blow knocks him down instead of killing
 * him. Outside code steers him through calls such as challenge, hold, order, drift, snare and
 * befriend, and managed instances report rage, provocation, breaker outcomes and clicks to
 * ChampionDirector.
 */
package com.veldeno.eternity.entity;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.story.StoryDirector;
import com.veldeno.eternity.world.ChampionDirector;
import com.veldeno.eternity.world.gen.LegacyMaterial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.tags.DamageTypeTags;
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
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.util.ITeleporter;

public class EntityChampion extends Mob {

	/**
	 * Looks up the registered type in EternityEntities.CHAMPION and hands it to the main
	 * constructor.
	 */
	public EntityChampion(Level world) {
		this(EternityEntities.CHAMPION.get(), world);
	}

	/**
	 * Sets the fixed body settings once per instance; all fight state starts from the field
	 * initialisers below.
	 */
	public EntityChampion(EntityType<? extends EntityChampion> type, Level world) {
		super(type, world);
		this.m_274367_(1.6f);
		this.f_21364_ = 0;
		this.f_19811_ = true;
		this.m_20242_(true);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// Gives every synced key its starting value: the IDLE ordinal as a byte, calm rage, no
		// stone, tempo 1, and -1 meaning nobody is held.
		this.f_19804_.m_135372_(STATE, (byte) State.IDLE.ordinal());
		this.f_19804_.m_135372_(RAGE, 0f);
		this.f_19804_.m_135372_(STONE, false);
		this.f_19804_.m_135372_(TEMPO, 1f);
		this.f_19804_.m_135372_(HELD, -1);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.m_21552_()
				.m_22268_(Attributes.f_22276_, EternityConfig.champion.health)
				.m_22268_(Attributes.f_22278_, 1.0d);
	}

	@Override
	public void m_7350_(EntityDataAccessor<?> key) {
		super.m_7350_(key);
		// Only a STATE change seen on the client matters here. It restarts the client state clock,
		// snapshots the last pose into poseFrom for blending, resets counterTick, and shifts
		// seenState into previousState, so previousState names the state the client saw before the
		// current one.
		if (STATE.equals(key) && m_9236_().f_46443_) {
			this.clientStateTicks = 0;
			// poseLast and poseFrom both hold 40 floats, so the whole last pose is copied.
			System.arraycopy(this.poseLast, 0, this.poseFrom, 0, this.poseLast.length);
			this.counterTick = -1;
			this.previousState = this.seenState;
			this.seenState = getState();
		}
	}

	/*** ----------------------------------------------------------------------
	 * State.
	 * ---------------------------------------------------------------------- */

	public enum State {
		/**
		 * Order matters: the byte synced in STATE is the ordinal, and getState indexes values()
		 * with it.
		 */
		IDLE,          // Guarding; sizing you up.
		CHALLENGE,     // Opening speech and shaping up.
		FLEX,          // Show-off taunt.
		JAB_CROSS,     // Two quick hands.
		HOOK,          // Wide side blow.
		UPPERCUT,      // Rising blow.
		HAYMAKER,      // Leaping slam.
		GRAB,          // Snatch you up, lift you, then throw you.
		RUSH,          // Sprint and tackle through you.
		POUND,         // Slam both fists down (area stomp).
		COUNTER,       // Stand firm, invite you in.
		ROAR,          // War cry: wide knockback.
		HAMMER,        // Hop and double hammer-fist.
		BREAKER,       // Leap high into the sky and dive back down.
		IMPACT,        // Landed from the breaker.
		GUARD,         // Blocked a hit.
		SLIP,          // He swayed your blow aside.
		KNOCKDOWN,     // You felled him.
		RISE,          // Gets back up, angrier.
		DRIFT,         // Floating around an anchor point.
		BOARD,         // Boarding.
		SNARED,        // A hedge closed over him.
		STRAIN,        // Straining against the bind.
		TEAR           // Tearing free.
	}

	//Moves he can be ordered to throw, and his choice pool.
	public enum Move {
		/**
		 * start() maps each move to the State of the same name; BREAKER comes only from choose()
		 * at full rage in a player duel or from an ordered move.
		 */
		FLEX,
		CHALLENGE,
		JAB_CROSS,
		HOOK,
		UPPERCUT,
		HAYMAKER,
		GRAB,
		RUSH,
		POUND,
		COUNTER,
		ROAR,
		HAMMER,
		BREAKER
	}

	/**
	 * Holds the State ordinal as a byte.
	 */
	private static final EntityDataAccessor<Byte> STATE = SynchedEntityData.m_135353_(EntityChampion.class, EntityDataSerializers.f_135027_);
	//0.0 (composed) .. 1.0 (berserk)
	private static final EntityDataAccessor<Float> RAGE = SynchedEntityData.m_135353_(EntityChampion.class, EntityDataSerializers.f_135029_);
	/**
	 * Read by wearsStone(): without it fx() lengthens hit and guard effects, and with it the roar
	 * adds a brow effect.
	 */
	private static final EntityDataAccessor<Boolean> STONE = SynchedEntityData.m_135353_(EntityChampion.class, EntityDataSerializers.f_135035_);
	//fight pace; move clocks advance this much per tick
	private static final EntityDataAccessor<Float> TEMPO = SynchedEntityData.m_135353_(EntityChampion.class, EntityDataSerializers.f_135029_);
	//the entity id carried aloft by grab(), or -1
	private static final EntityDataAccessor<Integer> HELD = SynchedEntityData.m_135353_(EntityChampion.class, EntityDataSerializers.f_135028_);

	/*** ----------------------------------------------------------------------
	 * Content and timetables.
	 * ---------------------------------------------------------------------- */

	public static final int CHALLENGE_TICKS = 72;
	/**
	 * These timings are beats of the move clock, not ticks. The clock gains the tempo each tick,
	 * so at tempo 1.42 the 34-beat JAB_CROSS ends on tick 24 (34 / 1.42 ≈ 23.9). The handlers and
	 * isAirborne repeat the same numbers as literals, so a change here must be matched there.
	 */
	public static final int FLEX_TICKS = 66;
	public static final int JAB_1 = 7;
	public static final int JAB_2 = 13;
	public static final int CROSS = 21;
	public static final int JAB_CROSS_TICKS = 34;
	public static final int HOOK_HIT = 15;
	public static final int HOOK_TICKS = 30;
	public static final int UPPER_HIT = 13;
	public static final int UPPER_TICKS = 32;
	public static final int HAY_LEAP = 12;
	public static final int HAY_LAND = 28;
	public static final int HAY_TICKS = 46;
	public static final int GRAB_REACH = 10;
	public static final int GRAB_THROW = 30;
	public static final int GRAB_TICKS = 42;
	public static final int GRAB_MISS_TICKS = 26;
	public static final int RUSH_GO = 10;
	public static final int RUSH_STOP = 30;
	public static final int RUSH_TICKS = 40;
	public static final int POUND_HIT = 18;
	public static final int POUND_TICKS = 36;
	public static final int COUNTER_OPEN = 6;
	public static final int COUNTER_TICKS = 62;
	/**
	 * COUNTER_STRIKE and COUNTER_AFTER count from the beat at which a blow was caught, not from
	 * the start of the stance.
	 */
	public static final int COUNTER_STRIKE = 4;
	public static final int COUNTER_AFTER = 18;
	public static final int ROAR_GO = 14;
	public static final int ROAR_TICKS = 58;
	public static final int HAMMER_HIT = 20;
	public static final int HAMMER_TICKS = 40;
	/**
	 * Breaker beats: charge until 40, rise until 64, hover until 84, dive until 96, land on 96.
	 * The flight climbs BREAKER_HEIGHT blocks.
	 */
	public static final int BREAKER_LEAP = 40;
	public static final int BREAKER_APEX = 64;
	public static final int BREAKER_DIVE = 84;
	public static final int BREAKER_HIT = 96;
	public static final int GUARD_TICKS = 10;
	public static final int SLIP_TICKS = 11;
	public static final int KNOCKDOWN_TICKS = 70;
	public static final int RISE_TICKS = 44;
	public static final int BOARD_TICKS = 60;
	public static final int TEAR_RIP = 16;
	public static final int TEAR_TICKS = 62;
	public static final int HEAVE = 40;
	public static final double BREAKER_HEIGHT = 58.0;
	/**
	 * MANE and TRAIL match the lengths of the mane and trail arrays.
	 */
	public static final int MANE = 8;
	public static final int TRAIL = 10;

	//showcase sequence, in order
	private static final Move[] SHOWCASE = new Move[]{
			Move.CHALLENGE, Move.JAB_CROSS, Move.HOOK, Move.UPPERCUT, Move.FLEX,
			Move.HAYMAKER, Move.GRAB, Move.RUSH, Move.POUND, Move.COUNTER, Move.ROAR, Move.HAMMER, Move.FLEX
	};

	/**
	 * Each speech pool is picked from by a random index below its length. Every line still goes
	 * through say(), so it can be dropped by the 40-tick throttle or while he is held.
	 */
	private static final String[] CHALLENGES = new String[]{
			"You came into my ring. Then you came to fight. Hands up.",
			"I have fought every kind of creature there is. Let us see which kind you are.",
			"No crowd left to watch. It doesn't matter. Show me your guard."
	};

	private static final String[] TAUNTS = new String[]{
			"You're thinking. Stop thinking. Throw something.",
			"That's footwork, not fighting.",
			"I've had longer bouts with my own shadow.",
			"Close the distance. That's where it's settled.",
			"Chin down. You'll want it later."
	};

	private static final String[] FLEXES = new String[]{
			"Undefeated. Since before your star was lit.",
			"Every one of these muscles has an opponent's name on it.",
			"Champion of the Universe. Not a title I gave myself. I took it."
	};

	private static final String[] LANDED = new String[]{
			"Mm.",
			"Stay down if you want. No shame in it.",
			"You felt that one in your ancestors.",
			"Breathe through it."
	};

	private static final String[] DODGED = new String[]{
			"Quick.",
			"You slip well. Running is a different thing.",
			"Make me miss all you like. Eventually you have to hit back.",
			"I have chased worse than you across whole galaxies."
	};

	private static final String[] CHEAP = new String[]{
			"From over there. That isn't a fight, it's a complaint.",
			"Throwing things. The Kree fought like that. They're gone too.",
			"Come into range. That's where the respect is."
	};

	private static final String[] HONOUR = new String[]{
			"Better.",
			"There it is. Again.",
			"Good hands. Somebody taught you properly."
	};

	private static final String[] BLOCKED = new String[]{
			"Telegraphed.",
			"I saw that in your shoulders.",
			"Older than your sun, that one."
	};

	private static final String[] RISEN = new String[]{
			"I have been knocked down by better. Not often.",
			"Good. Now it's a fight.",
			"The count never reaches ten. Not for me."
	};

	//lines for entering each anger stage
	private static final String[] STAGE_UP = new String[]{
			"",
			"Alright. Now I'm paying attention.",
			"You don't want to win. You want to make me angry. It's working.",
			"Enough dancing. I'll break the floor out from under you."
	};

	/**
	 * Spoken on a main-hand interaction with a companion that is not held and has no post.
	 */
	private static final String[] COMPANY = new String[]{
			"I'm here. Point at something.",
			"Quiet level(). I don't trust quiet.",
			"Nothing's hit me yet. Find me something that will.",
			"You've a light step. Don't get used to me carrying the heavy end."
	};

	/**
	 * Said when a player hits him as a companion while he is idle and not held.
	 */
	private static final String[] WRONG_WAY = new String[]{
			"Wrong way round, friend.",
			"Save that for something that deserves it.",
			"I felt that. Barely."
	};

	/**
	 * Said once, when the duelist is found dead and he can act.
	 */
	private static final String[] WON = new String[]{
			"Another name for the arms.",
			"Not bad. Not enough.",
			"Rest. You fought, which is more than most."
	};

	//boss bar showing his rage
	private final ServerBossEvent bossInfo = new ServerBossEvent(Component.m_237113_("The Champion of the Universe"), BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_10);

	//managed by ChampionDirector; otherwise a standalone challenger
	private boolean managed;
	/**
	 * UUID of the player he duels, or null. target() resolves it to a Player each tick.
	 */
	@Nullable private UUID duelId;
	//army mob or companion target he is fighting
	@Nullable private LivingEntity brawl;
	//the same moves, but blows deal no damage and push softly
	private boolean calm;
	//cycles through SHOWCASE in order
	private boolean showcase;
	//stands still and watches instead of fighting
	private boolean held;
	//who he faces while held
	@Nullable private Entity heldFace;
	//second fighter he may turn on
	@Nullable private LivingEntity foe;
	//whether he is currently fighting the foe
	private boolean onFoe;
	//tick of the next foe re-roll
	private int foeRoll;
	//fighting the foe alone, without a duel
	private boolean alone;

	/**
	 * Index into SHOWCASE. It keeps growing and is taken modulo the array length.
	 */
	private int showIndex;
	//move ordered from outside, thrown at his next choice
	@Nullable private Move pendingMove;

	//what he last threw (variety rule)
	private Move lastMove = Move.FLEX;
	//ticks inside the current state
	private int stateTicks;
	//move clock; advances by the tempo each tick
	private float clock;
	/**
	 * Clock value one tick earlier; at() compares it with clock to find the tick a beat is
	 * crossed.
	 */
	private float prevClock;
	//ticks before the next move is chosen
	private int cooldown = 30;
	//freeze frames after a landed blow
	private int hitStop;
	/**
	 * Server copy of rage, kept in 0..1 and mirrored into the synced RAGE by setRage and addRage.
	 */
	private float rage;

	//canned speech throttle
	private int lastSpoke = -1000;
	/**
	 * lastSpoke starts at -1000 so the first line is never throttled. lastHonour is the tick of
	 * the last close-range hit taken, and temper() cools him only within 40 ticks of it.
	 */
	private int lastHonour = -1000;
	/**
	 * Tick of the last taunt; a sneak only counts as a new taunt 50 ticks after it.
	 */
	private int lastTaunted = -1000;
	//ticks with no duelist in reach; he leaves at a timeout
	private int lonely;
	//last rage stage seen
	private int lastStage;

	//sidestep direction
	private double strafe = 1.0d;
	//lunge direction for charging moves
	private Vec3 lunge = new Vec3(0.0d, 0.0d, 1.0d);
	//leap endpoints (haymaker, breaker)
	private Vec3 leapFrom;
	/**
	 * Set by haymaker at take-off; the breaker flies from leapFrom alone.
	 */
	private Vec3 leapTo;
	//he is carrying a victim
	@Nullable private LivingEntity grabbed;
	//counter state
	private float counterAt = -1f;
	/**
	 * Player whose blow was caught in the counter stance; the riposte aims at them.
	 */
	@Nullable private Player counterOn;

	//point he drifts around or walks back to
	@Nullable private Vec3 anchor;
	//stay in IMPACT until released
	private boolean holdImpact;

	//per-player sneak flags for the taunt trigger
	private final Map<UUID, Boolean> sneaking = new HashMap<>();

	//player he follows as a companion
	@Nullable private UUID companion;
	//spot he keeps instead of following
	@Nullable private Vec3 post;
	//ticks since he began leaving, or -1
	private int leaving = -1;

	/*** Client pose and visuals. */
	public int clientStateTicks;
	/**
	 * previousState is written only on the client, by the STATE change handler.
	 */
	public State previousState = State.IDLE;
	/**
	 * Holds the current state as the client saw it, so the handler can shift it into
	 * previousState.
	 */
	private State seenState = State.IDLE;
	/**
	 * Client-side motion per tick, moved halfway toward the latest position delta each tick.
	 */
	public double velX, velY, velZ;
	/**
	 * Each of these has a prev copy, taken in clientTick before the value changes.
	 */
	public float walkPhase, prevWalkPhase;
	public float walkAmount, prevWalkAmount;
	public float bodyPitch, prevBodyPitch;
	public float bodyRoll, prevBodyRoll;
	public float shownRage, prevShownRage;
	public float glow, prevGlow;
	//mane segment angles, each lagging the one before
	public final float[] mane = new float[8];
	/**
	 * Last tick's mane angles; the next segment chases its neighbour's value from here.
	 */
	public final float[] prevMane = new float[8];
	//spring velocity behind the mane segments
	public final float[] maneSpin = new float[8];
	//side sway of the mane
	public float maneSway, prevManeSway;
	//afterimage trail: x, y, z, yaw, pitch, strength
	public final double[][] trail = new double[10][6];
	/**
	 * Number of filled trail rows, growing by one per client tick up to 10.
	 */
	public int trailCount;
	//pose blending buffers for the client model
	public final float[] poseFrom = new float[40];
	/**
	 * poseLast is copied into poseFrom whenever STATE changes.
	 */
	public final float[] poseLast = new float[40];
	//reset to -1 when the state changes
	public int counterTick = -1;

	//hedge that snared him, and where it drags him
	@Nullable private Vec3 snaredBy;
	/**
	 * Point the bind pulls him toward; cleared once he is within 0.1 blocks of it.
	 */
	@Nullable private Vec3 yankTo;

	/*** ----------------------------------------------------------------------
	 * State and control.
	 * ---------------------------------------------------------------------- */

	public State getState() {
		// The synced byte is taken as an ordinal, and anything out of range reads as IDLE.
		int ordinal = this.f_19804_.m_135370_(STATE).byteValue();
		return ordinal >= 0 && ordinal < State.values().length ? State.values()[ordinal] : State.IDLE;
	}

	/**
	 * Switches state and restarts the move clock and stateTicks at zero, so each handler sees its
	 * beats from the start. Tempo grows with rage: rage 0.5 gives 1 + 0.42 × 0.5^1.3 ≈ 1.17, and
	 * rage 1 gives 1.42.
	 */
	private void setState(State state) {
		//moves speed up with rage; set pieces play at normal speed
		float tempo = 1f + 0.42f * (float) Math.pow(this.rage, 1.3d);
		if (state == State.BREAKER || state == State.KNOCKDOWN || state == State.RISE || state == State.DRIFT
				|| state == State.BOARD || state == State.SNARED || state == State.STRAIN || state == State.TEAR
				|| state == State.FLEX || state == State.CHALLENGE || state == State.IMPACT)
			tempo = 1f;

		this.f_19804_.m_135381_(TEMPO, tempo);
		this.f_19804_.m_135381_(STATE, (byte) state.ordinal());
		// Zeroing prevClock together with clock means at(0) can never fire; the first beat a
		// handler can catch lies above zero.
		this.stateTicks = 0;
		this.prevClock = 0f;
		this.clock = 0f;
	}

	public float getTempo() {
		return this.f_19804_.m_135370_(TEMPO);
	}

	public float getRage() {
		return this.f_19804_.m_135370_(RAGE);
	}

	public int getStage() {
		return stageOf(getRage());
	}

	/**
	 * Rage bands: below 0.3 is stage 0, below 0.6 stage 1, below 0.9 stage 2, else stage 3. For
	 * example, 0.6 is already stage 2.
	 */
	public static int stageOf(float rage) {
		return rage < 0.3f ? 0 : rage < 0.6f ? 1 : rage < 0.9f ? 2 : 3;
	}

	public static String stageName(int stage) {
		// Any stage other than 0, 1 or 2 reads Berserk.
		return stage == 0 ? "Composed" : stage == 1 ? "Heated" : stage == 2 ? "Furious" : "Berserk";
	}

	public boolean wearsStone() {
		return this.f_19804_.m_135370_(STONE);
	}

	public void setStone(boolean stone) {
		this.f_19804_.m_135381_(STONE, stone);
	}

	public int getHeld() {
		return this.f_19804_.m_135370_(HELD);
	}

	public boolean isManaged() {
		return this.managed;
	}

	public boolean isCalm() {
		return this.calm;
	}

	public boolean isShowcase() {
		return this.showcase;
	}

	@Nullable
	public UUID getDuel() {
		return this.duelId;
	}

	//client side: in the air during the haymaker leap and the breaker flight
	public boolean isAirborne() {
		// The client state clock times the tempo stands in for the server move clock. The windows
		// repeat HAY_LEAP..HAY_LAND and BREAKER_LEAP..BREAKER_HIT.
		float t = this.clientStateTicks * getTempo();
		return switch (getState()) {
			case HAYMAKER -> t >= 12f && t < 28f;
			case BREAKER -> t >= 40f && t < 96f;
			default -> false;
		};
	}

	public void setManaged(boolean managed) {
		this.managed = managed;
	}

	public void challenge(Player player) {
		challenge(player, false);
	}

	/**
	 * The duel is set at once. The speech and the CHALLENGE state only follow if he is idle or
	 * flexing; otherwise the running move finishes, and target() picks up the duelist from duelId.
	 */
	public void challenge(Player player, boolean quiet) {
		this.duelId = player.m_20148_();
		this.alone = false;
		this.onFoe = false;
		this.brawl = null;
		if (canAct()) {
			if (!quiet)
				say(CHALLENGES[this.f_19796_.m_188503_(CHALLENGES.length)]);
			setState(State.CHALLENGE);
		}
	}

	/**
	 * Being held stops the fight in serverTick once he is idle or his flex has finished. It also
	 * blocks all damage and silences say().
	 */
	public void hold(@Nullable Entity face) {
		this.held = true;
		this.heldFace = face;
	}

	public void release() {
		// The cooldown floor of 16 keeps him from throwing a move on the first ticks after
		// release.
		if (this.held) {
			this.held = false;
			this.heldFace = null;
			this.cooldown = Math.max(this.cooldown, 16);
		}
	}

	public boolean isHeld() {
		return this.held;
	}

	/**
	 * A new foe starts unengaged; target() first re-rolls whether to fight it 60 ticks later.
	 */
	public void setFoe(@Nullable LivingEntity foe) {
		this.foe = foe;
		this.onFoe = false;
		this.foeRoll = this.f_19797_ + 60;
	}

	/**
	 * Fighting alone makes target() return the foe at any range and drops the duel. Duel-only
	 * rules then stop applying: temper, whiff rage and stage speeches.
	 */
	public void turnOn(LivingEntity foe) {
		this.foe = foe;
		this.onFoe = true;
		this.alone = true;
		this.duelId = null;
		this.held = false;
		this.heldFace = null;
	}

	public boolean fightingAlone() {
		// True only while alone is set and the foe is still present; target() also clears alone
		// when the foe leaves, dies or retreats.
		return this.alone && this.foe != null && !this.foe.m_213877_();
	}

	//the Warlock hit him: it angers him and may turn him on the Warlock
	public void struckBy(EntityAdamWarlock warlock, float fraction) {
		// Only the current foe counts, and only while he is not held. A blow of fraction 0.5 adds
		// 0.02 rage. Half the time an unengaged champion switches to the foe, schedules his next
		// re-roll 120 to 199 ticks ahead, and cuts his cooldown to at most 6 so he answers
		// quickly.
		if (warlock == this.foe && !this.held) {
			addRage(fraction * 0.04f);
			if (!this.onFoe && canAct() && this.f_19796_.m_188503_(2) == 0) {
				this.onFoe = true;
				this.foeRoll = this.f_19797_ + 120 + this.f_19796_.m_188503_(80);
				this.cooldown = Math.min(this.cooldown, 6);
				if (this.f_19796_.m_188503_(2) == 0)
					say(this.f_19796_.m_188499_() ? "Wait your turn, boy." : "You want the next round? Have it.");
			}
			if (fraction >= 0.2f && getState() == State.IDLE && this.f_19796_.m_188503_(3) == 0)
				setState(State.GUARD);
		}
	}

	public void endDuel() {
		this.duelId = null;
	}

	/**
	 * calm and showcase together also freeze rage, because addRage returns early only when both
	 * are set.
	 */
	public void setCalm(boolean calm, boolean showcase) {
		this.calm = calm;
		this.showcase = showcase;
	}

	/**
	 * The ordered move replaces the next choice in choose(). Zeroing the cooldown makes an idle
	 * champion choose on his next tick that has a target; a busy one throws it after the current
	 * move and its recovery.
	 */
	public void order(Move move) {
		this.pendingMove = move;
		if (getState() == State.IDLE)
			this.cooldown = 0;
	}

	/**
	 * Also sets lastStage, so rage set from outside is never announced as a stage change.
	 */
	public void setRage(float value) {
		this.rage = Mth.m_14036_(value, 0f, 1f);
		this.f_19804_.m_135381_(RAGE, this.rage);
		this.lastStage = stageOf(this.rage);
	}

	/**
	 * Entering drift drops any carried victim and clears HELD for clients. A champion already
	 * drifting or boarding keeps his state and only gets the new anchor.
	 */
	public void drift(Vec3 at) {
		this.anchor = at;
		this.grabbed = null;
		this.f_19804_.m_135381_(HELD, -1);
		if (getState() != State.DRIFT && getState() != State.BOARD)
			setState(State.DRIFT);
	}

	/**
	 * Once set, serverTick keeps him in IMPACT instead of recovering after 70 beats; this class
	 * does not clear the flag.
	 */
	public void holdImpact() {
		this.holdImpact = true;
	}

	/**
	 * Turns him into a companion: no director, duel, foe or brawl, zero rage, no stone and a
	 * hidden boss bar. bossBar() keeps the bar hidden from then on because companion is set.
	 */
	public void befriend(Player owner) {
		this.companion = owner.m_20148_();
		this.managed = false;
		this.duelId = null;
		this.foe = null;
		this.brawl = null;
		setStone(false);
		setCalm(false, false);
		setRage(0f);
		this.bossInfo.m_8321_(false);
	}

	public boolean isCompanion() {
		return this.companion != null;
	}

	@Nullable
	public UUID getCompanion() {
		return this.companion;
	}

	@Nullable
	public Player owner() {
		// Null when there is no companion or the owner is not found in this level.
		return this.companion == null ? null : this.m_9236_().m_46003_(this.companion);
	}

	public void post(@Nullable Vec3 at) {
		this.post = at;
	}

	public boolean atPost() {
		// Compares against 1.2 using his own Y, so only horizontal position counts. Having no post
		// counts as being at the post.
		return this.post == null || this.m_20275_(this.post.f_82479_, this.m_20186_(), this.post.f_82481_) < 1.2d;
	}

	//caught by a hedge: held, dragged to its far side and facing it
	public void snare(Vec3 hedge) {
		// Sets held so the fight stops, and records the hedge. yankTo is placed 1.7 blocks from
		// the hedge, along the flat line from the hedge to him, at his own height, and bound()
		// drags him there. He turns to face the hedge at once, with head yaw matched.
		this.held = true;
		this.heldFace = null;
		this.snaredBy = hedge;
		Vec3 back = flat(this.m_20182_().m_82546_(hedge));
		this.yankTo = new Vec3(hedge.f_82479_ + back.f_82479_ * 1.7d, this.m_20186_(), hedge.f_82481_ + back.f_82481_ * 1.7d);
		faceAlong(hedge.m_82546_(this.m_20182_()));
		this.f_20885_ = this.m_146908_();
		setState(State.SNARED);
	}

	public void strain() {
		this.held = true;
		setState(State.STRAIN);
	}

	public void burst() {
		this.held = false;
		this.heldFace = null;
		setState(State.TEAR);
	}

	/**
	 * Leaves any other state alone; only SNARED, STRAIN or TEAR drop back to IDLE.
	 */
	public void free() {
		this.held = false;
		this.heldFace = null;
		if (isSnared())
			setState(State.IDLE);
	}

	public boolean isSnared() {
		State state = getState();
		return state == State.SNARED || state == State.STRAIN || state == State.TEAR;
	}

	/**
	 * Starts the departure once; repeated calls do not restart the count. The post is dropped as
	 * well.
	 */
	public void leave() {
		if (this.leaving < 0) {
			this.leaving = 0;
			this.post = null;
		}
	}

	public boolean isLeaving() {
		return this.leaving >= 0;
	}

	public void board() {
		setState(State.BOARD);
	}

	/**
	 * New states started from outside or by speech check this so they never cut into a running
	 * move: only IDLE and FLEX can be interrupted.
	 */
	private boolean canAct() {
		State s = getState();
		return s == State.IDLE || s == State.FLEX;
	}

	/*** ----------------------------------------------------------------------
	 * Server brain.
	 * ---------------------------------------------------------------------- */

	@Override
	public void m_8107_() {
		// The server brain runs before the superclass call, so the velocity and position it sets
		// are in place before that step.
		if (!this.m_9236_().f_46443_)
			serverTick();

		super.m_8107_();
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		this.f_20883_ = this.m_146908_();        // always face forward
		this.f_20884_ = this.f_19859_;
		// The client pose is built after the superclass tick, so clientTick reads this tick's
		// position change.
		if (this.m_9236_().f_46443_)
			clientTick();
	}

	//moves by its own velocity only: no gravity or drag from vanilla travel
	@Override
	public void m_7023_(Vec3 travelVector) {
		// When f_19794_ is set (serverTick sets it to its flying flag), the velocity is added
		// straight to the position; otherwise the move goes through m_6478_ with MoverType.SELF.
		if (this.f_19794_) {
			this.m_6034_(this.m_20185_() + this.m_20184_().f_82479_, this.m_20186_() + this.m_20184_().f_82480_, this.m_20189_() + this.m_20184_().f_82481_);
			return;
		}

		this.m_6478_(MoverType.SELF, this.m_20184_());
	}

	/**
	 * Order matters. The director claim and bookkeeping come first. The hit-stop return freezes
	 * the clock. Gravity and damping apply before the move handlers overwrite horizontal velocity.
	 * The rage and stage checks run before dispatch, so moves see this tick's rage.
	 */
	private void serverTick() {
		// A managed champion that the director does not accept is removed before anything else
		// runs.
		if (this.managed && !ChampionDirector.INSTANCE.claim(this)) {
			this.m_146870_();  // the director keeps only one champion
			return;
		}

		// stateTicks counts real ticks and drives the strain sound cycle; the clock counts tempo
		// beats.
		this.stateTicks++;
		bossBar();

		//companion leaving: walk away, then vanish
		if (this.companion != null && this.leaving >= 0 && depart())
			return;

		State state = getState();
		//flight states travel themselves; everything else rides the ground
		boolean flying = state == State.DRIFT || state == State.BOARD
				|| state == State.IMPACT || state == State.BREAKER && this.clock >= 40f
				|| state == State.HAYMAKER && this.clock >= 12f && this.clock < 28f;
		// The flying windows read last tick's clock, since the clock advances below. HAYMAKER
		// flies over beats 12 to 28, and BREAKER from beat 40 on.
		this.f_19794_ = flying;

		//freeze frame: the fight stops while the blow lands
		if (this.hitStop > 0) {
			// While frozen, neither the clock nor the handlers advance, so a move's later beats
			// slip by the 1, 3 or 5 ticks set in land().
			this.hitStop--;
			this.m_20256_(Vec3.f_82478_);
			return;
		}

		this.prevClock = this.clock;
		// Beats are added at the tempo: at tempo 1.17 the clock reads 11.7 after ten ticks.
		this.clock += getTempo();

		// On the ground, vertical speed is pinned to -0.08. In the air it falls 0.09 more per
		// tick, down to -2.5. Flight states get zero vertical speed because they place themselves.
		if (!flying)
			this.m_20256_(this.m_20184_().m_193103_(Direction.Axis.Y, this.m_20096_() ? -0.08d : Math.max(-2.5d, this.m_20184_().f_82480_ - 0.09d)));
		else
			this.m_20256_(this.m_20184_().m_193103_(Direction.Axis.Y, 0d));

		// Horizontal velocity is halved every tick, so any push that is not renewed dies away: a
		// 0.45 step becomes 0.225 the next tick, and so on.
		this.m_20256_(this.m_20184_().m_82542_(0.5d, 1d, 1d));
		this.m_20256_(this.m_20184_().m_82542_(1d, 1d, 0.5d));

		// target() is called even while held, because it also drops dead foes, counts the lonely
		// wait and can end a won duel.
		LivingEntity target = target();

		//held: no fight, just the watching
		if (this.held) {
			// Being held only takes over from IDLE or a finished flex, and not while a roar is
			// ordered, so a move in progress plays out. He then zeroes his horizontal motion and
			// only turns to watch.
			if ((state == State.IDLE || state == State.FLEX && this.clock >= 66f) && this.pendingMove != Move.ROAR) {
				if (state != State.IDLE)
					setState(State.IDLE);

				Entity look = this.heldFace != null && !this.heldFace.m_213877_() ? this.heldFace : target;
				if (look != null)
					face(look, 0.12f);

				this.m_20256_(this.m_20184_().m_82542_(0d, 1d, 0d));
				return;
			}
		} else if (target instanceof Player && this.duelId != null && !this.showcase)
			temper((Player) target);
		else if (this.duelId == null)
			//no duel: rage cools
			setRage(this.rage - 0.0008f * (float) EternityConfig.champion.rageDecay);

		//crossing into a new anger stage is announced
		int stage = stageOf(this.rage);
		// Without a duel, the branch above cools rage by 0.0008 × rageDecay per tick, so full rage
		// fades in 1250 ticks at a decay of 1. Only a rise is announced, and only in a duel.
		// lastStage still follows rage outside duels, so a rise made then is never spoken later.
		// From stage 2 up, a brow effect and sound are added.
		if (stage > this.lastStage && this.duelId != null) {
			say(STAGE_UP[stage]);
			if (stage >= 2) {
				Vec3 brow = brow();
				fx((byte) 48, brow.f_82479_, brow.f_82480_, brow.f_82481_, stage / 3d, 0d, 0d, this.m_19879_(), 40);
				sound(SoundEvents.f_12090_, 1.5f, 1.4f);
			}
		}
		this.lastStage = stage;

		// IMPACT recovers with a 20-tick cooldown after 70 beats, unless holdImpact is set.
		switch (state) {
			case IDLE -> idle(target);
			case CHALLENGE -> challenging(target);
			case FLEX -> flexing(target);
			case JAB_CROSS -> jabCross(target);
			case HOOK -> hook(target);
			case UPPERCUT -> uppercut(target);
			case HAYMAKER -> haymaker(target);
			case GRAB -> grab(target);
			case RUSH -> rush(target);
			case POUND -> pound(target);
			case COUNTER -> counter(target);
			case ROAR -> roaring(target);
			case HAMMER -> hammer(target);
			case BREAKER -> breaker(target);
			case IMPACT -> {
				if (!this.holdImpact && this.clock >= 70f)
					recover(20);
			}
			case GUARD, SLIP -> reacting(target);
			case KNOCKDOWN -> knockedDown();
			case RISE -> rising(target);
			case DRIFT -> drifting();
			case SNARED, STRAIN -> bound(state);
			case TEAR -> tearing();
		}
	}

	//the bind moves him; the hands do not fight
	private void bound(State state) {
		// The drag moves at most 0.3 blocks per tick and ends within 0.1. A 0.8-block gap takes
		// three ticks (0.3, 0.3, 0.2), and the drag is cleared on the fourth.
		this.m_20256_(this.m_20184_().m_82542_(0d, 1d, 0d));
		//face the hedge
		if (this.snaredBy != null)
			faceToward(new Vec3(this.snaredBy.f_82479_, this.m_20186_() + this.m_20192_(), this.snaredBy.f_82481_), 0.5f);
		//dragged to the far side of the hedge
		if (this.yankTo != null) {
			double dx = this.yankTo.f_82479_ - this.m_20185_();
			double dz = this.yankTo.f_82481_ - this.m_20189_();
			double d = Math.sqrt(dx * dx + dz * dz);
			if (d < 0.1d)
				this.yankTo = null;  //arrived: the drag is over
			else {
				double step = Math.min(d, 0.3d);
				this.m_6034_(this.m_20185_() + dx / d * step, this.m_20186_(), this.m_20189_() + dz / d * step);
			}
		}
		if (state != State.STRAIN)
			return;

		// The strain sounds repeat every 40 real ticks, on ticks 2, 12 and 22 of each cycle.
		int beat = this.stateTicks % 40;
		if (beat == 2)
			sound(SoundEvents.f_12320_, 1.5f, 0.45f);
		else if (beat == 12) {
			sound(SoundEvents.f_12638_, 2.5f, 0.35f);
			sound(SoundEvents.f_11992_, 2f, 0.5f);
		} else if (beat == 22)
			sound(SoundEvents.f_12008_, 0.8f, 0.4f);
	}

	//tearing free of the hedge
	private void tearing() {
		this.m_20256_(this.m_20184_().m_82542_(0d, 1d, 0d));
		if (this.snaredBy != null)
			faceToward(new Vec3(this.snaredBy.f_82479_, this.m_20186_() + this.m_20192_(), this.snaredBy.f_82481_), 0.5f);

		// Beat 16 matches TEAR_RIP and 62 matches TEAR_TICKS; TEAR plays at tempo 1, so these are
		// ticks.
		if (at(2f))
			sound(SoundEvents.f_12320_, 2f, 0.4f);
		if (at(16f)) {
			Vec3 chest = new Vec3(this.m_20185_(), this.m_20186_() + 2.2d, this.m_20189_());
			fx((byte) 46, chest.f_82479_, chest.f_82480_, chest.f_82481_, 7d, 0d, 0d, this.m_19879_(), 30);
			sound(SoundEvents.f_11894_, 3f, 0.6f);
			sound(SoundEvents.f_12601_, 2.5f, 0.5f);
			sound(SoundEvents.f_12630_, 3f, 0.4f);
		}
		if (this.clock >= 62f)
			recover(10);
	}

	//true on the tick the move clock passes the given beat
	private boolean at(float milestone) {
		// A crossing is tested rather than equality because the clock moves by a fractional tempo.
		// At tempo 1.42 it goes from 6.39 to 7.81, and at(7) fires on that tick only. A beat
		// skipped by a direct clock jump, such as clock = 26 or 30, never fires.
		return this.prevClock < milestone && this.clock >= milestone;
	}

	private void bossBar() {
		// The bar is refreshed only every fifth tick.
		if (this.f_19797_ % 5 != 0)
			return;

		State state = getState();
		//hidden while drifting, boarding, after the breaker impact, or as a companion
		boolean visible = state != State.DRIFT && state != State.BOARD && state != State.IMPACT && this.companion == null;
		this.bossInfo.m_8321_(visible);

		int stage = stageOf(this.rage);
		// The title shows the stage name, or Down! while knocked down. The fill is the rage
		// itself, so rage 0.45 fills 45 percent.
		this.bossInfo.m_6456_(Component.m_237113_("The Champion of the Universe \u2014 " + (state == State.KNOCKDOWN ? "Down!" : stageName(stage))));
		this.bossInfo.m_142711_(this.rage);
		this.bossInfo.m_6451_(stage == 0 ? BossEvent.BossBarColor.WHITE : stage == 1 ? BossEvent.BossBarColor.YELLOW : stage == 2 ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.PURPLE);
	}

	//the one worth hitting, if anyone is
	@Nullable
	private LivingEntity target() {
		// Priority: companion targeting, then an engaged and valid foe, then the duelist, then an
		// army brawl, and finally, for an unmanaged champion only, a new challenge to the nearest
		// fair player within 48 blocks.
		if (this.companion != null)
			return companionTarget();

		// A foe that is gone, in another level, out of health or a retreating Warlock is dropped,
		// along with both flags.
		if (this.foe != null && (this.foe.m_213877_() || this.foe.m_9236_() != this.m_9236_()
				|| this.foe.m_21223_() <= 0f || (this.foe instanceof EntityAdamWarlock fw && fw.getState() == EntityAdamWarlock.State.RETREAT))) {
			this.foe = null;
			this.onFoe = false;
			this.alone = false;
		}
		//now and then re-roll whether he fights the foe
		if (this.foe != null && !this.alone && !this.held && canAct() && this.f_19797_ >= this.foeRoll) {
			// Re-rolls every 80 to 179 ticks. He engages only within 30 blocks (900 is 30
			// squared): with 45 percent odds when not yet on the foe, and 35 percent to stay on.
			this.foeRoll = this.f_19797_ + 80 + this.f_19796_.m_188503_(100);
			this.onFoe = this.foe.m_20280_(this) < 900d && this.f_19796_.m_188503_(100) < (this.onFoe ? 35 : 45);
		}

		//fighting the foe while in range (any range when alone)
		if (this.onFoe && this.foe != null && (this.alone || this.foe.m_20280_(this) < 1600d)) {
			// An engaged foe wins over the duelist while within 40 blocks (1600 is 40 squared), or
			// at any range when alone, and resets the lonely count.
			this.lonely = 0;
			return this.foe;
		}

		if (this.duelId != null) {
			// The duelist must be in this level, fair and within 80 blocks; otherwise the
			// fallbacks below apply.
			Player player = this.m_9236_().m_46003_(this.duelId);
			if (player != null && isFair(player) && player.m_20280_(this) < 6400d) {  // 80 blocks
				this.lonely = 0;
				return player;
			}

			//the duelist died: he won
			if (player != null && player.m_21223_() <= 0f && canAct()) {
				// Runs only when he can act; otherwise the check repeats next tick. The duel is
				// cleared here, so WON is said once.
				say(WON[this.f_19796_.m_188503_(WON.length)]);
				this.duelId = null;
				setState(State.FLEX);
				return null;
			}

			//nobody here: he waits, then gives up and goes
			if (!this.managed && ++this.lonely > 120) {
				// Only an unmanaged champion times out: after 121 ticks in a row without a
				// reachable duelist.
				say("Gone. They always leave before the last round.");
				this.m_146870_();
			}
			// Returning null while a duel is live but out of reach keeps him from brawling with
			// army mobs meanwhile.
			return null;
		}

		// A brawl target is dropped once it is gone, out of health or beyond 48 blocks (2304 is 48
		// squared).
		if (this.brawl != null && (this.brawl.m_213877_() || this.brawl.m_21223_() <= 0f || this.brawl.m_20280_(this) > 2304d))
			this.brawl = null;

		if (this.brawl == null) {
			// Picks the nearest live army mob in the 40-block box. The comparison is strictly
			// closer, so on a tie the first one found is kept.
			double best = 1600d;  // 40 blocks
			for (LivingEntity other : this.m_9236_().m_45976_(LivingEntity.class, this.m_20191_().m_82400_(40d))) {
				if (ChampionDirector.isArmy(other) && other.m_6084_() && other.m_20280_(this) < best) {
					this.brawl = other;
					best = other.m_20280_(this);
				}
			}
		}

		//unmanaged: challenge the nearest player
		if (this.brawl == null && !this.managed) {
			// challenge() sets duelId, so from the next tick this player is found through the duel
			// branch.
			Player nearest = this.m_9236_().m_45924_(this.m_20185_(), this.m_20186_(), this.m_20189_(), 48d, false);
			if (nearest != null && isFair(nearest)) {
				challenge(nearest);
				return nearest;
			}
		}

		return this.brawl;
	}

	//companion: fight what the owner fights or what threatens the owner
	@Nullable
	private LivingEntity companionTarget() {
		// With no owner, a post, or a departure under way, he fights nothing and forgets his
		// brawl.
		Player owner = owner();
		if (owner == null || this.post != null || this.leaving >= 0) {
			this.brawl = null;
			return null;
		}

		//drop a target that is no longer an enemy or strayed from the owner
		if (this.brawl != null && (!sidesAgainst(this.brawl) || this.brawl.m_20280_(owner) > 576d))
			this.brawl = null;

		// Choice order: the owner's m_21188_ entity; then the owner's m_21214_ entity, if fewer
		// than 100 ticks have passed since owner.m_21215_; then the nearest enemy within 12 blocks
		// of the owner. Each must side against him, and the first two must be within 20 blocks of
		// the owner. A current brawl is kept until it stops being an enemy or strays past 24
		// blocks from the owner.
		if (this.brawl == null) {
			LivingEntity after = owner.m_21188_();
			LivingEntity struck = owner.m_21214_();
			if (after != null && sidesAgainst(after) && after.m_20280_(owner) < 400d)
				this.brawl = after;
			else if (struck != null && owner.f_19797_ - owner.m_21215_() < 100 && sidesAgainst(struck) && struck.m_20280_(owner) < 400d)
				this.brawl = struck;
			else {
				//nearest enemy around the owner
				double best = 144d;
				for (LivingEntity other : this.m_9236_().m_45976_(LivingEntity.class, owner.m_20191_().m_82377_(12d, 6d, 12d))) {
					if (sidesAgainst(other) && other.m_20280_(owner) < best) {
						this.brawl = other;
						best = other.m_20280_(owner);
					}
				}
			}
		}

		return this.brawl;
	}

	//a living hostile mob in this level
	private boolean sidesAgainst(@Nullable Entity other) {
		// Requires a LivingEntity that implements Enemy, is not himself, is alive with health
		// above zero, and is in his level.
		return other instanceof LivingEntity && other instanceof Enemy && other != this && other.m_6084_() && ((LivingEntity) other).m_21223_() > 0f && other.m_9236_() == this.m_9236_();
	}

	//companion: keep near the owner, or walk to the post
	private void follow() {
		// A post takes priority over the owner: he walks to it at 0.16 until within the 0.6
		// threshold. Otherwise he walks toward the owner once more than 4.5 blocks off, at 0.26
		// beyond 10 blocks and 0.15 nearer, and only turns toward the owner when close.
		if (this.post != null) {
			if (m_20275_(this.post.f_82479_, this.m_20186_(), this.post.f_82481_) > 0.6d) {
				faceToward(new Vec3(this.post.f_82479_, this.m_20186_() + this.m_20192_(), this.post.f_82481_), 0.3f);
				walkToward(this.post, 0.16d);
			}
			return;
		}

		Player owner = owner();
		if (owner == null)
			return;

		double d = horizontal(owner);
		if (d > 4.5d) {
			faceToward(new Vec3(owner.m_20185_(), this.m_20186_() + this.m_20192_(), owner.m_20189_()), 0.3f);
			walkToward(owner.m_20182_(), d > 10d ? 0.26d : 0.15d);
		} else if (d < 8d)
			face(owner, 0.08f);
	}

	//leaving: walk away from the owner, then vanish in a burst
	private boolean depart() {
		// leaving counts up from 0, so he walks away on ticks 1 to 45 and vanishes on tick 46.
		// With no owner found, he vanishes at once. Returning true in both cases ends serverTick
		// for that tick.
		this.leaving++;

		Player owner = owner();
		if (this.leaving < 46 && owner != null) {
			Vec3 away = flat(this.m_20182_().m_82546_(owner.m_20182_()));
			faceToward(this.m_20182_().m_82549_(away.m_82490_(4d)).m_82520_(0d, this.m_20192_(), 0d), 0.25f);
			walkToward(this.m_20182_().m_82549_(away), 0.15d);
			// Gravity is applied here because serverTick returns before its own gravity step.
			this.m_20256_(this.m_20184_().m_193103_(Direction.Axis.Y, this.m_20096_() ? -0.08d : Math.max(-2.5d, this.m_20184_().f_82480_ - 0.09d)));
			return true;
		}

		fx((byte) 42, this.m_20185_(), this.m_20186_() + 0.2d, this.m_20189_(), 0d, 1d, 0d, -1, 2);
		sound(EternitySounds.COMET_IMPACT.get(), 2f, 0.8f);
		sound(SoundEvents.f_11913_, 1.2f, 0.6f);
		if (this.m_9236_() instanceof ServerLevel)
			((ServerLevel) this.m_9236_()).m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_() + 0.3d, this.m_20189_(), 40, 1.2d, 0.2d, 1.2d, 0.12d);
		this.m_146870_();
		return true;
	}

	private static boolean isFair(Player player) {
		return !player.m_213877_() && !player.m_5833_() && player.m_21223_() > 0f;
	}

	//keeping away angers him, close fighting soon after an honest hit cools him, a sneak in view is a taunt
	private void temper(Player player) {
		// Runs once per tick in a duel. At rageGain 1, staying beyond 14 blocks adds 0.00022 per
		// tick, so calm to stage 1 (0.3) takes about 1364 ticks; between 7 and 14 blocks it adds
		// 0.0001. Within 4.5 blocks and 40 ticks of an honest hit, he cools by 0.0004 × rageDecay.
		double gain = EternityConfig.champion.rageGain;
		double decay = EternityConfig.champion.rageDecay;

		double d = player.m_20270_(this);
		if (this.getState() != State.BREAKER && this.getState() != State.IMPACT && this.getState() != State.KNOCKDOWN && this.getState() != State.RISE) {
			if (d > 14d)
				addRage((float) (0.00022d * gain));
			else if (d > 7d)
				addRage((float) (0.00010d * gain));
			else if (d < 4.5d && this.f_19797_ - this.lastHonour < 40)
				addRage((float) (-0.0004d * decay));
		}

		//a sneak in front of him gets noticed
		boolean was = this.sneaking.getOrDefault(player.m_20148_(), false);
		// Only the tick a sneak begins counts, tracked per player UUID. It must be within 20
		// blocks, 50 ticks after the last taunt, and within 60 degrees of his facing (dot above
		// 0.5).
		boolean now = player.m_6144_();
		this.sneaking.put(player.m_20148_(), now);
		if (now && !was && d < 20d && this.f_19797_ - this.lastTaunted > 50) {
			Vec3 look = facing();
			Vec3 to = flat(player.m_20182_().m_82546_(this.m_20182_()));
			if (look.m_82526_(to) > 0.5d)
				taunted(0.008f);
		}
	}

	private void addRage(float amount) {
		// Calm showcase fights never change rage. Managed instances report every change to the
		// director.
		if (this.calm && this.showcase)
			return;

		this.rage = Mth.m_14036_(this.rage + amount, 0f, 1f);
		this.f_19804_.m_135381_(RAGE, this.rage);
		if (this.managed)
			ChampionDirector.INSTANCE.rememberRage(this, this.rage);
	}

	//taunts raise his rage
	public void taunted(float amount) {
		// amount is scaled by rageGain; a sneak seen by temper() passes 0.008.
		this.lastTaunted = this.f_19797_;
		addRage(amount * (float) EternityConfig.champion.rageGain);
		if (this.f_19796_.m_188503_(4) == 0)
			say(this.f_19796_.m_188499_() ? "Clowning. In my ring." : "Keep that up. See where it gets you.");
	}

	/*** ----------------------------------------------------------------------
	 * Moves and targeting.
	 * ---------------------------------------------------------------------- */

	private void idle(@Nullable LivingEntity target) {
		// Without a target, a companion follows his owner; any other champion walks back toward
		// the anchor once past the 9 threshold. The cooldown does not count down without a target.
		if (target == null) {
			//companion: follow the owner
			if (this.companion != null) {
				follow();
				return;
			}

			//walk back toward the anchor
			if (this.anchor != null && m_20275_(this.anchor.f_82479_, this.anchor.f_82480_, this.anchor.f_82481_) > 9d)
				walkToward(this.anchor, 0.12d);
			return;
		}

		face(target, 0.35f);
		double d = horizontal(target);
		// Approach speed rises with rage: 0.15 when calm, 0.28 at full rage.
		double speed = 0.15d + 0.13d * this.rage;
		// He keeps a band 1.9 to 3.1 blocks from the target. Closer, he backs off at 0.12;
		// farther, he walks in; inside the band he circles while the cooldown is above 6.
		if (d > 3.1d)
			walkToward(target.m_20182_(), speed);
		else if (d < 1.9d) {
			//too close: give ground
			Vec3 back = flat(this.m_20182_().m_82546_(target.m_20182_()));
			this.m_20256_(this.m_20184_().m_193103_(Direction.Axis.X, back.f_82479_ * 0.12d));
			this.m_20256_(this.m_20184_().m_193103_(Direction.Axis.Z, back.f_82481_ * 0.12d));
		} else if (this.cooldown > 6) {
			//sidestep while gathering, so every throw lands from a new angle
			if (this.f_19796_.m_188503_(50) == 0)
				this.strafe = -this.strafe;

			// (-to.z, to.x) is at right angles to the line to the target, so this circles it.
			// strafe flips the direction about once in 50 ticks.
			Vec3 to = flat(target.m_20182_().m_82546_(this.m_20182_()));
			this.m_20256_(this.m_20184_().m_193103_(Direction.Axis.X, -to.f_82481_ * 0.06d * this.strafe));
			this.m_20256_(this.m_20184_().m_193103_(Direction.Axis.Z, to.f_82479_ * 0.06d * this.strafe));
		}

		// At zero the move is chosen with the distance measured this tick.
		if (--this.cooldown <= 0)
			choose(target, d);
	}

	//set horizontal velocity toward a point, ignoring obstacles
	private void walkToward(Vec3 at, double speed) {
		// Overwrites horizontal velocity with a unit direction times speed, so speed is blocks per
		// tick at any distance. The vertical part is left as it is.
		Vec3 to = flat(at.m_82546_(this.m_20182_()));
		this.m_20256_(this.m_20184_().m_193103_(Direction.Axis.X, to.f_82479_ * speed));
		this.m_20256_(this.m_20184_().m_193103_(Direction.Axis.Z, to.f_82481_ * speed));
	}

	//pick the next move
	private void choose(LivingEntity target, double d) {
		// Decides in priority order: an ordered move, a companion pick, the breaker at full rage
		// in a player duel, the showcase sequence, then a weighted roll.
		boolean player = target instanceof Player;
		int stage = stageOf(this.rage);

		Move next;
		// Companion odds up close chain separate rolls: hook 1/3, else uppercut 1/4, grab 1/5,
		// pound 1/6, else jab-cross. So jab-cross comes up 2/3 × 3/4 × 4/5 × 5/6 = 1/3 of the
		// time. At range, below 14 blocks rush wins 2/3 of the time; otherwise it is the haymaker.
		if (this.pendingMove != null) {
			//an ordered move goes first
			next = this.pendingMove;
			this.pendingMove = null;
		} else if (this.companion != null) {
			//companion: strikes up close, rush or leap at range
			next = d <= 3.8d
					? (this.f_19796_.m_188503_(3) == 0 ? Move.HOOK : this.f_19796_.m_188503_(4) == 0 ? Move.UPPERCUT : this.f_19796_.m_188503_(5) == 0 ? Move.GRAB : this.f_19796_.m_188503_(6) == 0 ? Move.POUND : Move.JAB_CROSS)
					: (d < 14d && this.f_19796_.m_188503_(3) > 0 ? Move.RUSH : Move.HAYMAKER);
		} else if (this.rage >= 1f && player && this.duelId != null) {
			//full rage in a duel: the planet breaker
			next = Move.BREAKER;
		} else if (this.showcase) {
			//showcase: the fixed sequence
			next = SHOWCASE[this.showIndex++ % SHOWCASE.length];
		} else {
			//weighted pick by distance and stage; repeats are re-rolled except the jab
			int jab = 0, hook = 0, upper = 0, grab = 0, pound = 0, counter = 0, haymaker = 0, rush = 0;
			// For a player in reach at stage 0, with a last move other than FLEX, the weights
			// total 30+22+18+14+9+8+6 = 107. Against a mob 10 blocks off at rage 0.4 (stage 1),
			// they are haymaker 32, rush 22 and roar 9, total 63.
			if (d <= 3.8d) {
				//in reach
				jab = 30;
				hook = 22;
				upper = 18;
				grab = target instanceof EntityAdamWarlock ? 0 : 14;   //never grabs the Warlock
				pound = 9;
				counter = player ? 8 : 0;   //counters only against players
			} else {
				//out of reach
				pound = d < 8d ? 8 : 0;
				counter = (player && d < 9d) ? 7 : 0;
				haymaker = (int) (20 + 30 * this.rage);
				rush = d < 18d ? 22 : 8;
			}
			//roars once angry, never twice in a row
			int roar = stage >= 1 && this.lastMove != Move.ROAR ? (6 + stage * 3) : 0;
			//flexes only while composed
			int flex = (player && stage == 0 && this.lastMove != Move.FLEX) ? 6 : 0;
			int hammer = stage >= 3 && d < 7d ? 22 : 0;

			int total = jab + hook + upper + grab + pound + counter + haymaker + rush + roar + flex + hammer;
			// When every weight is zero, no move is possible; he waits 10 ticks and tries again.
			if (total <= 0) {
				this.cooldown = 10;
				return;
			}

			// A repeat of the last move is rolled again, unless it is the jab-cross or the total
			// is 30 or less.
			do {
				// The roll walks the weights in order, and the first one that drives it below zero
				// wins. With jab 30 and hook 22, a roll of 40 leaves 10 after the jab and -12
				// after the hook, giving HOOK.
				int roll = this.f_19796_.m_188503_(total);
				if ((roll -= jab) < 0) next = Move.JAB_CROSS;
				else if ((roll -= hook) < 0) next = Move.HOOK;
				else if ((roll -= upper) < 0) next = Move.UPPERCUT;
				else if ((roll -= grab) < 0) next = Move.GRAB;
				else if ((roll -= pound) < 0) next = Move.POUND;
				else if ((roll -= counter) < 0) next = Move.COUNTER;
				else if ((roll -= haymaker) < 0) next = Move.HAYMAKER;
				else if ((roll -= rush) < 0) next = Move.RUSH;
				else if ((roll -= roar) < 0) next = Move.ROAR;
				else if ((roll -= flex) < 0) next = Move.FLEX;
				else next = Move.HAMMER;
			} while (next == this.lastMove && next != Move.JAB_CROSS && total > 30);
		}

		start(next, target);
	}

	private void start(Move move, @Nullable LivingEntity target) {
		// lastMove is recorded before any state change, for the variety rule. Hook, grab and rush
		// aim lunge along the flat direction to the target, or along his facing when there is
		// none.
		this.lastMove = move;
		Vec3 facing = facing();
		switch (move) {
			case FLEX -> {
				setState(State.FLEX);
				say(FLEXES[this.f_19796_.m_188503_(FLEXES.length)]);
			}
			case CHALLENGE -> {
				setState(State.CHALLENGE);
				say(CHALLENGES[this.f_19796_.m_188503_(CHALLENGES.length)]);
			}
			case JAB_CROSS -> setState(State.JAB_CROSS);
			case HOOK -> {
				this.lunge = target != null ? flat(target.m_20182_().m_82546_(this.m_20182_())) : facing;
				setState(State.HOOK);
			}
			case UPPERCUT -> setState(State.UPPERCUT);
			case HAYMAKER -> {
				this.leapFrom = null;  //the leap is planned when it begins
				setState(State.HAYMAKER);
			}
			case GRAB -> {
				this.lunge = target != null ? flat(target.m_20182_().m_82546_(this.m_20182_())) : facing;
				this.grabbed = null;
				setState(State.GRAB);
			}
			case RUSH -> {
				this.lunge = target != null ? flat(target.m_20182_().m_82546_(this.m_20182_())) : facing;
				setState(State.RUSH);
			}
			case POUND -> setState(State.POUND);
			case COUNTER -> {
				this.counterAt = -1f;
				this.counterOn = null;
				setState(State.COUNTER);
				say(TAUNTS[this.f_19796_.m_188503_(TAUNTS.length)]);
			}
			case ROAR -> setState(State.ROAR);
			case HAMMER -> setState(State.HAMMER);
			case BREAKER -> {
				// The breaker returns to this point; breaker() sets leapFrom again at take-off.
				this.leapFrom = this.m_20182_();
				setState(State.BREAKER);
				say("Hold your footing, little one. If you can find it.");
			}
		}
	}

	private void recover(int ticks) {
		// The cooldown shrinks by a fifth per stage, with a floor of 4: recover(22) gives 22 at
		// stage 0 and (int) 8.8 = 8 at stage 3.
		setState(State.IDLE);
		float stage = stageOf(this.rage);
		this.cooldown = Math.max(4, (int) (ticks * (1f - stage * 0.2f)));
	}

	private void challenging(@Nullable LivingEntity target) {
		if (target != null)
			face(target, 0.2f);

		// Sounds play on beats 30, 42 and 50. CHALLENGE always runs at tempo 1, so it lasts 72
		// ticks.
		if (at(30f))
			sound(SoundEvents.f_12057_, 2f, 0.5f);
		if (at(42f) || at(50f))
			sound(SoundEvents.f_12599_, 1.5f, 0.5f);
		if (this.clock >= 72f)
			recover(10);
	}

	private void flexing(@Nullable LivingEntity target) {
		if (target != null)
			face(target, 0.12f);
		// FLEX also runs at tempo 1: sounds at ticks 14 and 40, and the end at 66.
		if (at(14f) || at(40f))
			sound(SoundEvents.f_12315_, 1.5f, 0.4f);
		if (this.clock >= 66f)
			recover(14);
	}

	/*** Each strike lands on a fixed beat of its move. ***/

	private void jabCross(@Nullable LivingEntity target) {
		if (target != null) {
			// He walks in at 0.20 while more than 2.6 blocks away, but only before the cross at
			// beat 21, so the cross lands planted.
			face(target, 0.5f);
			//close the ground during the jabs, plant for the cross
			if (horizontal(target) > 2.6d && this.clock < 21f)
				walkToward(target.m_20182_(), 0.20d);
		}

		// The else-if chain allows one beat per tick. Beats are at least four apart and the tempo
		// never exceeds 1.42, so none is lost. The jabs are kind 0; the cross is kind 1, with a
		// longer reach of 3.9.
		if (at(7f)) {
			strike(target, 0.06f, 0.35d, 0.15d, 0, 3.6d);   // lead jab
		}
		else if (at(13f)) {
			strike(target, 0.06f, 0.35d, 0.15d, 0, 3.6d);   // follow-up jab
		}
		else if (at(17f)) {
			step(0.45d);
		}
		else if (at(21f)) {
			strike(target, 0.10f, 0.8d, 0.20d, 1, 3.9d);   // cross
		}
		if (this.clock >= 34f)
			recover(22);
	}

	private void hook(@Nullable LivingEntity target) {
		// The aim tracks the target until beat 12, but the forward step only lasts until beat 8.
		if (target != null && this.clock < 12f) {
			face(target, 0.4f);
			this.lunge = flat(target.m_20182_().m_82546_(this.m_20182_()));
		}
		if (this.clock < 8f) {
			//step in with the blow
			this.m_20256_(this.m_20184_().m_193103_(Direction.Axis.X, this.lunge.f_82479_ * 0.22d));
			this.m_20256_(this.m_20184_().m_193103_(Direction.Axis.Z, this.lunge.f_82481_ * 0.22d));
		}
		if (at(15f)) {
			// side is lunge turned a quarter turn in the flat plane. The blow drives along 0.6 ×
			// lunge + 0.6 × side, so a victim is knocked forward and sideways at once.
			Vec3 side = new Vec3(this.lunge.f_82481_, 0d, -this.lunge.f_82479_);
			strike(target, 0.14f, 0.9d, 0.35d, 1, 3.7d, this.lunge.m_82490_(0.6d).m_82549_(side.m_82490_(0.6d)));   // roundhouse
		}
		if (this.clock >= 30f)
			recover(24);
	}

	private void uppercut(@Nullable LivingEntity target) {
		if (target != null && this.clock < 11f) {
			face(target, 0.5f);
			if (horizontal(target) > 2.6d)
				walkToward(target.m_20182_(), 0.18d);
		}
		// The step at beat 10 closes the gap just before the strike at 13.
		if (at(10f)) {
			step(0.40d);
		}
		if (at(13f)) {
			// A lift above 1 also raises the miss effect to fist height 3.0, and gives the hit
			// effect an upward part in land().
			strike(target, 0.16f, 0.3d, 1.35d, 1, 3.7d);  // launching uppercut
		}
		if (this.clock >= 32f)
			recover(26);
	}

	//flying haymaker: leap, arc over, slam down on target, shockwave on landing
	private void haymaker(@Nullable LivingEntity target) {
		// Windup lasts until beat 12. Nothing moves yet, and the leap is planned on the first tick
		// past it.
		if (this.clock < 12f) {
			//windup
			if (target != null)
				face(target, 0.4f);
			if (at(4f))
				sound(SoundEvents.f_12057_, 2f, 0.4f);
			return;
		}

		if (this.leapFrom == null) {
			// The aim leads the target by six times its last-tick motion. The flat distance is
			// capped at 26 and shortened by 1.6, so he lands just short: a target 20 blocks away
			// gives an 18.4-block leap.
			this.leapFrom = this.m_20182_();
			//aim where the target is heading
			Vec3 to = target != null
					? target.m_20182_().m_82549_(new Vec3(target.m_20185_() - target.f_19854_, 0d, target.m_20189_() - target.f_19856_).m_82490_(6d))
					: this.leapFrom.m_82549_(facing().m_82490_(12d));
			//calm: land beside the target, not on it
			if (this.calm && target != null) {
				// Crossing the path with straight up gives a flat vector at right angles to it, so
				// the landing shifts 4 blocks sideways.
				Vec3 side = flat(to.m_82546_(this.leapFrom)).m_82537_(new Vec3(0d, 1d, 0d));
				to = to.m_82549_(side.m_82490_(4d));
			}
			Vec3 along = to.m_82546_(this.leapFrom);
			double length = Math.min(26d, Math.sqrt(along.f_82479_ * along.f_82479_ + along.f_82481_ * along.f_82481_));
			Vec3 dir = flat(along);
			// The floor scan below starts 6 blocks above the higher of the aim point and his own
			// height, so a landing on a ledge up to 6 blocks above is found.
			to = this.leapFrom.m_82549_(dir.m_82490_(Math.max(0d, length - 1.6d)));
			//land on the floor below the end point
			this.leapTo = new Vec3(to.f_82479_, floor(to.f_82479_, Math.max(to.f_82480_, this.m_20186_()) + 6d, to.f_82481_), to.f_82481_);
			this.lunge = dir;
			faceAlong(dir);

			fx((byte) 47, this.m_20185_(), this.m_20186_(), this.m_20189_(), this.leapTo.f_82479_, this.leapTo.f_82480_, this.leapTo.f_82481_, 0, 16);
			sound(SoundEvents.f_11893_, 2.5f, 0.6f);
			sound(SoundEvents.f_11913_, 1.5f, 1.5f);
		}

		if (this.clock < 28f) {
			//flight: arc between the end points, at most 7 blocks high
			double p = Mth.m_14008_((this.clock - 12d) / 16d, 0d, 1d);
			// p runs from 0 to 1 over beats 12 to 28. The arc peaks halfway at 0.28 × the leap
			// length, capped at 7, so a 20-block leap peaks 5.6 blocks up.
			Vec3 at = this.leapFrom.m_82549_(this.leapTo.m_82546_(this.leapFrom).m_82490_(p));
			double height = Math.min(7d, this.leapFrom.m_82554_(this.leapTo) * 0.28d);
			this.m_6034_(at.f_82479_, at.f_82480_ + Math.sin(p * Math.PI) * height, at.f_82481_);

			//collide with someone mid-air: hit them and drop straight down
			for (LivingEntity victim : victims(3.2d)) {
				// The contact point sits 1.5 blocks ahead along the lunge and 1.8 up. The first
				// victim within 2.2 of it takes a kind-2 blow.
				if (Math.sqrt(victim.m_20275_(this.m_20185_() + this.lunge.f_82479_ * 1.5d, this.m_20186_() + 1.8d, this.m_20189_() + this.lunge.f_82481_ * 1.5d)) < 2.2d) {
					land(victim, 0.30f, this.lunge, 2.2d, 0.6d, 2);
					// Resetting the end points to a straight drop and setting the clock to 26
					// leaves two beats of flight straight down before the slam at 28.
					this.leapFrom = this.m_20182_();   // stop flying
					this.leapTo = new Vec3(this.m_20185_(), floor(this.m_20185_(), this.m_20186_() + 2d, this.m_20189_()), this.m_20189_());
					this.clock = 26f;   // jump straight to the slam
					break;
				}
			}
			return;
		}

		// The slam snaps him onto leapTo, whatever the flight covered, then quakes a 3.8 radius
		// that also hits victims in the air.
		if (at(28f)) {
			//slam!
			this.m_6034_(this.leapTo.f_82479_, this.leapTo.f_82480_, this.leapTo.f_82481_);
			fx((byte) 44, this.m_20185_(), this.m_20186_(), this.m_20189_(), 5d, 0d, 0d, 1, 20);
			sound(EternitySounds.COMET_IMPACT.get(), 3f, 0.7f);
			sound(SoundEvents.f_11913_, 2f, 0.8f);
			quake(3.8d, 0.08f, 0.7d, false);
		}

		// The whole haymaker runs 46 beats.
		if (this.clock >= 46f)
			recover(30);
	}

	//charge in and snatch, lift the victim, then throw them
	private void grab(@Nullable LivingEntity target) {
		// The charge step of 0.24 along the renewed lunge runs until beat 10.
		if (this.clock < 10f) {
			if (target != null) {
				face(target, 0.5f);
				this.lunge = flat(target.m_20182_().m_82546_(this.m_20182_()));
			}
			this.m_20256_(this.m_20184_().m_193103_(Direction.Axis.X, this.lunge.f_82479_ * 0.24d));
			this.m_20256_(this.m_20184_().m_193103_(Direction.Axis.Z, this.lunge.f_82481_ * 0.24d));
		}

		// At beat 10 only the target itself can be caught: within 3.2 blocks, in front (dot above
		// 0.4), and never in a calm fight. A miss jumps the clock to 26, so the move ends 16 beats
		// later, 26 in all, matching GRAB_MISS_TICKS.
		if (at(10f)) {
			//catch the target if close and in front
			LivingEntity caught = null;
			if (target != null && !this.calm && horizontal(target) < 3.2d && facing().m_82526_(flat(target.m_20182_().m_82546_(this.m_20182_()))) > 0.4d)
				caught = target;

			if (caught == null) {
				//missed
				sound(SoundEvents.f_12317_, 1.5f, 0.5f);
				whiffed(target, 1.2f);
				this.clock = 26f;  // skip the hold
				this.grabbed = null;
			} else {
				this.grabbed = caught;
				//tell clients who is held
				this.f_19804_.m_135381_(HELD, caught.m_19879_());
				sound(SoundEvents.f_12057_, 2f, 0.6f);
				fx((byte) 42, caught.m_20185_(), caught.m_20186_() + caught.m_20206_() * 0.6d, caught.m_20189_(), 0d, 0.2d, 0d, caught.m_19879_(), 0);
			}
		}

		//hoisting: keep the victim aloft in front
		if (this.grabbed != null && this.clock > 10f && this.clock < 30f) {
			// The lift eases in and out over beats 10 to 24 as s × s × (3 - 2s); at beat 17, s is
			// 0.5 and so is the lift. The hold point starts 1.3 ahead and 1.6 up and ends 0.4
			// ahead and 4.0 up.
			double lift = Mth.m_14008_((this.clock - 10d) / 14d, 0d, 1d);
			lift = lift * lift * (3d - 2d * lift);
			Vec3 f = facing();
			Vec3 hold = new Vec3(this.m_20185_() + f.f_82479_ * (1.3d - 0.9d * lift), this.m_20186_() + 1.6d + 2.4d * lift, this.m_20189_() + f.f_82481_ * (1.3d - 0.9d * lift));
			hold(this.grabbed, hold);
		}

		// The throw first places the victim 1.6 ahead and 3.4 up, then harms and pushes it, so the
		// push starts from above his head.
		if (at(30f) && this.grabbed != null) {
			//throw
			LivingEntity thrown = this.grabbed;
			this.grabbed = null;
			this.f_19804_.m_135381_(HELD, -1);
			Vec3 f = facing();
			hold(thrown, new Vec3(this.m_20185_() + f.f_82479_ * 1.6d, this.m_20186_() + 3.4d, this.m_20189_() + f.f_82481_ * 1.6d));
			harm(thrown, 0.18f);
			push(thrown, f, 2.1d, 0.9d);
			fx((byte) 42, thrown.m_20185_(), thrown.m_20186_() + 1.0d, thrown.m_20189_(), f.f_82479_, 0.4d, f.f_82481_, thrown.m_19879_(), 1);
			sound(SoundEvents.f_12057_, 2.5f, 0.4f);
			sound(SoundEvents.f_11913_, 1.5f, 1.3f);
			if (thrown instanceof Player && this.f_19796_.m_188503_(2) == 0)
				say(LANDED[this.f_19796_.m_188503_(LANDED.length)]);
		}

		// The end-of-move cleanup covers every path, including a victim dropped earlier by drift
		// or knockdown.
		if (this.clock >= 42f) {
			this.grabbed = null;
			this.f_19804_.m_135381_(HELD, -1);
			recover(28);
		}
	}

	//pin a victim at a point
	private void hold(LivingEntity victim, Vec3 at) {
		// Clears f_19789_ and the victim's velocity before moving it, so no old motion carries
		// over while pinned.
		victim.f_19789_ = 0f;
		victim.m_20256_(Vec3.f_82478_);

		//armour carriers are moved through their armour
		EntityDestroyerArmor armor = EntityDestroyerArmor.carrier(victim);
		// An armour carrier is moved by its armour, placed 0.45 of the armour's height lower. A
		// ServerPlayer is moved through sp.f_8906_, and any other entity by m_6021_.
		if (armor != null)
			armor.put(at.f_82479_, at.f_82480_ - armor.m_20206_() * 0.45d, at.f_82481_);
		else if (victim instanceof ServerPlayer sp)
			sp.f_8906_.m_9774_(at.f_82479_, at.f_82480_, at.f_82481_, victim.m_146908_(), victim.m_146909_());
		else
			victim.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
	}

	//wind up, then charge along the lunge and tackle the first one in front
	private void rush(@Nullable LivingEntity target) {
		if (this.clock < 10f) {
			if (target != null) {
				face(target, 0.45f);
				this.lunge = flat(target.m_20182_().m_82546_(this.m_20182_()));
			}
			if (at(3f))
				sound(SoundEvents.f_12285_, 2f, 0.5f);
			return;
		}

		// At beat 10 he locks his facing to the lunge; from here on, the charge no longer tracks
		// the target.
		if (at(10f)) {
			faceAlong(this.lunge);
			fx((byte) 53, this.m_20185_(), this.m_20186_(), this.m_20189_(), this.lunge.f_82479_, 0d, this.lunge.f_82481_, 0, 20);
			sound(SoundEvents.f_11893_, 2f, 0.5f);
		}

		//the charge itself
		if (this.clock < 30f) {
			// Charge speed is 0.85 blocks per tick when calm and 1.2 at full rage, set fresh each
			// tick on top of the halving.
			double speed = 0.85d + 0.35d * this.rage;
			this.m_20256_(this.m_20184_().m_193103_(Direction.Axis.X, this.lunge.f_82479_ * speed));
			this.m_20256_(this.m_20184_().m_193103_(Direction.Axis.Z, this.lunge.f_82481_ * speed));

			//footfalls
			if (this.f_19797_ % 3 == 0)
				sound(SoundEvents.f_12010_, 1.5f, 0.6f);

			// Victims within 2.4 and ahead of him (dot above 0.2) are tackled. Only the first
			// found is hit, then the clock jumps to 30.
			for (LivingEntity victim : victims(2.4d)) {
				if (facing().m_82526_(flat(victim.m_20182_().m_82546_(this.m_20182_()))) > 0.2d) {
					land(victim, 0.15f, this.lunge, 1.8d, 0.55d, 1);
					//tackling eats the rest of the charge
					this.clock = 30f;
					break;
				}
			}

			//ran into a wall: stop
			if (this.f_19862_ && this.clock > 13f) {
				// A wall stop needs beat 13 or later, so at least three beats of charge always run
				// first.
				fx((byte) 42, this.m_20185_() + this.lunge.f_82479_ * 1.2d, this.m_20186_() + 1.5d, this.m_20189_() + this.lunge.f_82481_ * 1.2d, -this.lunge.f_82479_, 0d, -this.lunge.f_82481_, -1, 2);
				sound(SoundEvents.f_11913_, 2f, 0.9f);
				this.clock = 30f;
			}
			return;
		}

		//slow down to a stop
		if (at(30f))
			whiffed(target, 1.0f);
		// Speed tapers linearly over beats 30 to 40: 0.2 at 30, 0.1 at 35, zero at 40. A tackle or
		// wall stop leaves prevClock at 30 on the next tick, so at(30) does not fire and neither
		// counts as a whiff.
		this.m_20256_(this.m_20184_().m_193103_(Direction.Axis.X, this.lunge.f_82479_ * 0.2d * (40f - this.clock) / 10f));
		this.m_20256_(this.m_20184_().m_193103_(Direction.Axis.Z, this.lunge.f_82481_ * 0.2d * (40f - this.clock) / 10f));
		if (this.clock >= 40f)
			recover(26);
	}

	//double slam; the shockwave hits grounded targets around him
	private void pound(@Nullable LivingEntity target) {
		if (target != null && this.clock < 12f)
			face(target, 0.3f);

		// The hop at beat 6 sets 0.45 upward speed. The slam at 18 hits a 7.5 radius, but only
		// those on or near the ground.
		if (at(6f)) {
			//hop
			this.m_20256_(this.m_20184_().m_193103_(Direction.Axis.Y, 0.45d));
			sound(SoundEvents.f_12057_, 2f, 0.45f);
		}
		if (at(18f)) {
			fx((byte) 44, this.m_20185_(), this.m_20186_(), this.m_20189_(), 8d, 0d, 0d, 2, 24);
			fx((byte) 45, this.m_20185_(), this.m_20186_(), this.m_20189_(), 6d, 0d, 0d, this.f_19796_.m_188503_(1000), 60);
			sound(EternitySounds.COMET_IMPACT.get(), 4f, 0.6f);
			sound(SoundEvents.f_11913_, 3f, 0.6f);
			quake(7.5d, 0.20f, 1.1d, true);
		}

		if (this.clock >= 36f)
			recover(28);
	}

	//stand still, look neutral, punish the attack that comes
	private void counter(@Nullable LivingEntity target) {
		// He tracks the target only until a blow is caught; counterAt stays -1 until then.
		if (target != null && this.counterAt < 0f)
			face(target, 0.25f);

		//the riposte
		if (this.counterAt >= 0f) {
			Player victim = this.counterOn;
			if (victim != null)
				face(victim, 0.7f);

			// The riposte fires four beats after the catch: caught at beat 20, it strikes at 24,
			// and the move ends at 38. Beyond 5 blocks the answer only whooshes and adds no rage.
			if (this.prevClock < this.counterAt + 4f && this.clock >= this.counterAt + 4f) {
				if (victim != null && victim.m_20270_(this) < 5d) {
					land(victim, 0.25f, flat(victim.m_20182_().m_82546_(this.m_20182_())), 1.7d, 0.5d, 2);
					say("Thank you. I needed you that close.");
				}
				else
					sound(SoundEvents.f_12317_, 2f, 0.5f); // you ran; fist cuts air
			}

			if (this.clock >= this.counterAt + 18f)
				recover(18);
			return;
		}

		//waiting for you to commit
		if (at(30f) && target instanceof Player && horizontal(target) > 6d) {
			// A player still more than 6 blocks away when the stance reaches beat 30 adds 0.02 ×
			// rageGain. Without any caught blow, the stance lasts 62 beats.
			addRage(0.02f * (float) EternityConfig.champion.rageGain);
			say("I left my chin open. You walked away from it.");
		}

		if (this.clock >= 62f)
			recover(14);
	}

	//wide blast that blows away the crowd
	private void roaring(@Nullable LivingEntity target) {
		if (target != null && this.clock < 14f)
			face(target, 0.25f);

		if (at(4f))
			sound(SoundEvents.f_12320_, 2f, 0.4f);
		// At beat 14, everyone within 10 blocks is pushed harder the nearer they are: at 5 blocks
		// near is 0.5, giving strength 1.2 and lift 0.55. Army mobs also take fraction 1.0, which
		// harm() turns into six times their max health unless the fight is calm or the companion
		// cap applies.
		if (at(14f)) {
			Vec3 head = brow();
			fx((byte) 46, head.f_82479_, head.f_82480_, head.f_82481_, 14d, 0d, 0d, this.m_19879_(), 40);
			if (wearsStone())
				fx((byte) 48, head.f_82479_, head.f_82480_, head.f_82481_, 0.9d, 0d, 0d, this.m_19879_(), 40);
			sound(SoundEvents.f_11894_, 4f, 0.5f);
			sound(SoundEvents.f_12090_, 2f, 0.6f);

			//wide blast; army mobs are also hurt
			for (LivingEntity victim : victims(10d)) {
				double d = victim.m_20270_(this);
				float near = (float) (1d - d / 10d);
				push(victim, flat(victim.m_20182_().m_82546_(this.m_20182_())), 0.6d + 1.2d * near, 0.35d + 0.4d * near);

				if (ChampionDirector.isArmy(victim))
					harm(victim, 1.0f);
			}

			//a roar in a duel escalates a touch
			if (this.duelId != null && !this.showcase)
				addRage(0.025f);
		}

		if (this.clock >= 58f)
			recover(18);
	}

	//hop and slam the ground ahead
	private void hammer(@Nullable LivingEntity target) {
		// He closes in at 0.22 until beat 16 while more than 3 blocks away, hops with 0.7 upward
		// speed at beat 5, and slams at 20.
		if (target != null && this.clock < 16f) {
			face(target, 0.4f);
			if (horizontal(target) > 3d)
				walkToward(target.m_20182_(), 0.22d);
		}
		if (at(5f)) {
			this.m_20256_(this.m_20184_().m_193103_(Direction.Axis.Y, 0.7d));
			sound(SoundEvents.f_11893_, 2f, 0.5f);
		}
		if (at(20f)) {
			Vec3 f = facing();
			// The effects are placed two blocks ahead, while quake() measures distance from his
			// own position.
			double x = this.m_20185_() + f.f_82479_ * 2d, z = this.m_20189_() + f.f_82481_ * 2d;
			fx((byte) 44, x, this.m_20186_(), z, 11d, 0d, 0d, 3, 30);
			fx((byte) 45, x, this.m_20186_(), z, 10d, 0d, 0d, this.f_19796_.m_188503_(1000), 100);
			sound(EternitySounds.COMET_IMPACT.get(), 5f, 0.5f);
			sound(SoundEvents.f_11913_, 4f, 0.5f);
			sound(EternitySounds.RIFT_IMPACT.get(), 3f, 0.7f);
			quake(9.5d, 0.40f, 1.4d, true);
		}

		if (this.clock >= 40f)
			recover(26);
	}

	/*** ----------------------------------------------------------------------
	 * Planet breaker
	 * ---------------------------------------------------------------------- */

	//charge, rise high into the sky, hover, then dive back to the start point
	private void breaker(@Nullable LivingEntity target) {
		// The charge lasts 40 beats at tempo 1. The hum's pitch climbs from 0.5 toward 1.5 as the
		// clock rises.
		if (this.clock < 40f) {
			//charging up
			if (target != null)
				face(target, 0.10f);
			if (at(2f)) {
				Vec3 brow = brow();
				fx((byte) 48, brow.f_82479_, brow.f_82480_, brow.f_82481_, 1d, 0d, 0d, this.m_19879_(), 116);
				sound(SoundEvents.f_11894_, 5f, 0.4f);
				sound(SoundEvents.f_12090_, 3f, 0.5f);
			}
			if (this.f_19797_ % 8 == 0)
				sound(SoundEvents.f_12288_, 1f, 0.5f + this.clock / 40f);
			return;
		}

		// leapFrom is reset at take-off, so the rise, hover, dive and landing all happen over the
		// spot where he charged.
		if (at(40f)) {
			//into the sky
			this.leapFrom = this.m_20182_();
			fx((byte) 47, this.m_20185_(), this.m_20186_(), this.m_20189_(), this.m_20185_(), this.m_20186_() + 58d, this.m_20189_(), 1, 24);
			fx((byte) 44, this.m_20185_(), this.m_20186_(), this.m_20189_(), 9d, 0d, 0d, 2, 24);
			sound(SoundEvents.f_11913_, 4f, 0.5f);
			sound(EternitySounds.COMET_FLYBY.get(), 4f, 0.6f);
			//mark the landing point below
			Vec3 mark = new Vec3(this.m_20185_(), this.m_20186_(), this.m_20189_());
			fx((byte) 50, mark.f_82479_, mark.f_82480_, mark.f_82481_, 14d, 0d, 0d, 0, 56);
		}

		if (this.leapFrom == null)
			this.leapFrom = this.m_20182_();

		if (this.clock < 64f) {
			//rise
			double p = (this.clock - 40d) / 24d;
			// The rise eases out: 1 - (1 - p)^2.4 is already 0.81 at p = 0.5, so he is about 47 of
			// the 58 blocks up halfway through.
			double up = 1d - Math.pow(1d - p, 2.4d);
			this.m_6034_(this.leapFrom.f_82479_, this.leapFrom.f_82480_ + 58d * up, this.leapFrom.f_82481_);
		} else if (this.clock < 84f) {
			//hovering
			this.m_6034_(this.leapFrom.f_82479_, this.leapFrom.f_82480_ + 58d + Math.sin((this.clock - 64d) * 0.2d) * 0.4d, this.leapFrom.f_82481_);
			// While hovering he bobs up to 0.4 blocks around the apex.
			if (at(68f))
				sound(SoundEvents.f_12563_, 4f, 0.6f);
		} else if (this.clock < 96f) {
			//the dive, accelerating
			double p = (this.clock - 84d) / 12d;
			// The dive accelerates as 1 - p². Halfway (beat 90) he is still 43.5 blocks up, and he
			// covers the rest in six beats.
			this.m_6034_(this.leapFrom.f_82479_, this.leapFrom.f_82480_ + 58d * (1d - p * p), this.leapFrom.f_82481_);
		}

		if (at(96f)) {
			//IMPACT
			this.m_6034_(this.leapFrom.f_82479_, this.leapFrom.f_82480_, this.leapFrom.f_82481_);
			setState(State.IMPACT);

			fx((byte) 49, this.m_20185_(), this.m_20186_(), this.m_20189_(), EternityConfig.champion.destructionRadius, 0d, 0d, this.m_19879_(), 200);
			sound(EternitySounds.COMET_BLAST.get(), 8f, 0.5f);
			sound(EternitySounds.COMET_IMPACT.get(), 8f, 0.4f);
			sound(SoundEvents.f_11913_, 8f, 0.4f);

			//blast away anyone near the impact point
			for (LivingEntity victim : victims(40d)) {
				// The push falls off linearly toward 45 blocks: 1.8 at the centre and 0.2 at 40,
				// always with lift 1.2. No damage is dealt here.
				double d = victim.m_20270_(this);
				push(victim, flat(victim.m_20182_().m_82546_(this.m_20182_())), 1.8d * (1d - d / 45d), 1.2d);
			}

			//a managed duel hands the outcome to the director; otherwise he cools off and carries on
			if (this.managed && this.duelId != null && !this.showcase)
				ChampionDirector.INSTANCE.planetBreaker(this);
			else {
				// Outside a managed duel, rage drops to 0.55 (stage 1), so the breaker cannot come
				// again until he reaches full rage. setRage also sets lastStage, so no stage line
				// is spoken.
				setRage(0.55f);
				this.stateTicks = 0;
			}
		}
	}

	/*** ----------------------------------------------------------------------
	 * Reactions and knockdown.
	 * ---------------------------------------------------------------------- */

	private void reacting(@Nullable LivingEntity target) {
		if (target != null)
			face(target, 0.4f);

		// GUARD lasts 10 beats and SLIP 11, matching GUARD_TICKS and SLIP_TICKS.
		int length = getState() == State.SLIP ? 11 : 10;

		//slip: sway back and to the side
		if (getState() == State.SLIP && this.clock < 5f) {
			// For the first five beats the slip sways him back at 0.10 and sideways at 0.08, in
			// the strafe direction.
			Vec3 f = facing();
			this.m_20256_(this.m_20184_().m_193103_(Direction.Axis.X, -f.f_82479_ * 0.10d + f.f_82481_ * 0.08d * this.strafe));
			this.m_20256_(this.m_20184_().m_193103_(Direction.Axis.Z, -f.f_82481_ * 0.10d - f.f_82479_ * 0.08d * this.strafe));
		}

		if (this.clock >= length) {
			boolean slipped = getState() == State.SLIP;
			setState(State.IDLE);
			// After a guard he usually (2 in 3) waits 4 ticks; after a slip he may choose at once.
			// Then, one time in three, when not held and the target is within 3.6, he answers at
			// once with a hook or jab-cross.
			this.cooldown = !slipped && this.f_19796_.m_188503_(3) != 0 ? 4 : 0;

			//sometimes answer right away
			if (!this.held && this.f_19796_.m_188503_(3) == 0 && target != null && horizontal(target) < 3.6d)
				start(this.f_19796_.m_188499_() ? Move.HOOK : Move.JAB_CROSS, target);
		}
	}

	private void knockdown() {
		//drop whatever he carried
		this.grabbed = null;
		// Clearing grabbed ends any grab, since grab() only holds or throws a non-null victim.
		this.f_19804_.m_135381_(HELD, -1);

		setState(State.KNOCKDOWN);
		sound(SoundEvents.f_12059_, 2f, 0.5f);
		sound(SoundEvents.f_11913_, 1.5f, 0.6f);
		fx((byte) 44, this.m_20185_(), this.m_20186_(), this.m_20189_(), 4d, 0d, 0d, 1, 16);
	}

	//on the mat, then rise
	private void knockedDown() {
		if (at(12f)) {
			sound(SoundEvents.f_12010_, 3f, 0.4f);
			fx((byte) 44, this.m_20185_(), this.m_20186_(), this.m_20189_(), 5d, 0d, 0d, 1, 20);
		}
		if (at(34f))
			say("Hah. Now there is a punch.");
		// KNOCKDOWN runs at tempo 1, so he rises after 70 ticks.
		if (this.clock >= 70f) {
			setState(State.RISE);
			Vec3 brow = brow();
			fx((byte) 48, brow.f_82479_, brow.f_82480_, brow.f_82481_, 0.8d, 0d, 0d, this.m_19879_(), 44);
			sound(SoundEvents.f_12288_, 1.5f, 0.6f);
		}
	}

	/**
	 * Heals 1.2/44 of max health per tick, so from 1 health he is full after about 37 ticks; the
	 * end of the rise sets full health anyway. At beat 30 he roars and, outside a showcase, gains
	 * 0.05 rage.
	 */
	private void rising(@Nullable LivingEntity target) {
		//heal over the rise
		this.m_21153_(Math.min(this.m_21233_(), this.m_21223_() + (this.m_21233_() / 44f) * 1.2f));

		if (target != null && this.clock > 24f)
			face(target, 0.2f);

		if (at(30f)) {
			Vec3 head = brow();
			fx((byte) 46, head.f_82479_, head.f_82480_, head.f_82481_, 9d, 0d, 0d, this.m_19879_(), 30);
			sound(SoundEvents.f_11894_, 3f, 0.6f);
			say(RISEN[this.f_19796_.m_188503_(RISEN.length)]);

			//gets up angrier
			if (!this.showcase)
				addRage(0.05f);
		}

		if (this.clock >= 44f) {
			this.m_21153_(this.m_21233_());
			recover(10);
		}
	}

	//float around the anchor, watching the nearest player
	private void drifting() {
		// Velocity is zeroed and the position is set outright from f_19797_. The offsets swing up
		// to 1.5 blocks sideways and 1.2 up or down, on three different slow periods.
		this.m_20256_(Vec3.f_82478_);
		if (this.anchor != null) {
			//slow bob
			double t = this.f_19797_ * 0.01d;
			this.m_6034_(this.anchor.f_82479_ + Math.sin(t * 1.3d) * 1.5d, this.anchor.f_82480_ + Math.sin(t * 2.1d) * 1.2d, this.anchor.f_82481_ + Math.cos(t * 0.9d) * 1.5d);
		}

		Player near = this.m_9236_().m_45924_(this.m_20185_(), this.m_20186_(), this.m_20189_(), 48d, false);
		if (near != null)
			face(near, 0.04f);
	}

	/*** ----------------------------------------------------------------------
	 * Hits and damage.
	 * ---------------------------------------------------------------------- */

	private void step(double distance) {
		// Adds to velocity rather than setting it, so the step stacks on any walk, then halves
		// away over the next ticks.
		Vec3 f = facing();
		this.m_20256_(this.m_20184_().m_82520_(f.f_82479_ * distance, 0d, 0d));
		this.m_20256_(this.m_20184_().m_82520_(0d, 0d, f.f_82481_ * distance));
	}

	//hit everyone in reach in front of him
	private void strike(@Nullable LivingEntity target, float fraction, double knock, double lift, int kind, double reach) {
		strike(target, fraction, knock, lift, kind, reach, facing());
	}

	/**
	 * Searches one block beyond reach, then tests each body against reach plus half its width, a
	 * facing dot above 0.35 and a height difference under 3.4. Every victim that passes is hit,
	 * not only the target. An armour carrier is measured by EntityDestroyerArmor.mass(victim), but
	 * the blow lands on the victim itself.
	 */
	private void strike(@Nullable LivingEntity target, float fraction, double knock, double lift, int kind, double reach, Vec3 drive) {
		Vec3 f = facing();
		boolean hit = false;
		for (LivingEntity victim : victims(reach + 1d)) {
			//armour carriers are measured by their armour
			Entity body = EntityDestroyerArmor.mass(victim);
			Vec3 to = flat(body.m_20182_().m_82546_(this.m_20182_()));
			if (horizontal(body) <= reach + body.m_20205_() * 0.5d && f.m_82526_(to) > 0.35d && Math.abs(body.m_20186_() - this.m_20186_()) < 3.4d) {
				land(victim, fraction, drive, knock, lift, kind);
				hit = true;
			}
		}

		// A miss plays a whoosh, lower for heavier kinds, shows the swing effect only in a calm
		// fight, and may add whiff rage.
		if (!hit) {
			Vec3 fist = new Vec3(this.m_20185_() + f.f_82479_ * 2.2d, this.m_20186_() + (kind == 1 && lift > 1d ? 3.0d : 2.1d), this.m_20189_() + f.f_82481_ * 2.2d);
			if (this.calm)
				fx((byte) 42, fist.f_82479_, fist.f_82480_, fist.f_82481_, f.f_82479_, 0d, f.f_82481_, -1, kind);
			sound(SoundEvents.f_12317_, 1.6f, kind == 0 ? 0.7f : 0.45f);
			whiffed(target, kind == 0 ? 0.8f : 1.2f);
		}
	}

	private void land(LivingEntity victim, float fraction, Vec3 drive, double knock, double lift, int kind) {
		// The effect appears midway between the victim's chest (0.6 of its height) and a point 2
		// blocks up his own body.
		Vec3 at = new Vec3(victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.6d, victim.m_20189_()).m_82549_(new Vec3(this.m_20185_(), this.m_20186_() + 2d, this.m_20189_())).m_82490_(0.5d);
		fx((byte) 42, at.f_82479_, at.f_82480_, at.f_82481_, drive.f_82479_, lift > 1d ? 0.8d : 0d, drive.f_82481_, victim.m_19879_(), kind);
		sound(SoundEvents.f_12316_, 2.2f, kind == 0 ? 0.7f : 0.5f);
		sound(SoundEvents.f_12057_, 2f, kind == 0 ? 0.9f : 0.55f);
		if (kind > 0)
			sound(EternitySounds.COMET_IMPACT.get(), 2.5f, kind == 2 ? 0.8f : 1.2f);

		harm(victim, fraction);
		push(victim, drive, knock, lift);

		//freeze on the blow: light hits barely, heavy ones longer
		this.hitStop = kind == 0 ? 1 : (kind == 1 ? 3 : 5);

		// Kinds 1 and 2 against a player draw a LANDED line one time in four.
		if (victim instanceof Player && kind > 0 && this.f_19796_.m_188503_(4) == 0)
			say(LANDED[this.f_19796_.m_188503_(LANDED.length)]);
	}

	//a dodged blow in a duel angers him
	private void whiffed(@Nullable LivingEntity target, float weight) {
		// Counts only in a non-showcase duel against a player within 6.5 blocks. A missed cross
		// (weight 1.2) adds 0.0144 × rageGain.
		if (target instanceof Player && this.duelId != null && !this.showcase && target.m_20270_(this) < 6.5d) {
			addRage(0.012f * weight * (float) EternityConfig.champion.rageGain);
			if (this.f_19796_.m_188503_(4) == 0)
				say(DODGED[this.f_19796_.m_188503_(DODGED.length)]);
		}
	}

	private void quake(double radius, float fraction, double strength, boolean groundedOnly) {
		// Damage and push fall off with distance. At the middle of a 7.5 radius, near is 0.5,
		// giving fraction × 0.675, strength × 0.7 and lift 0.7. With groundedOnly, anyone off the
		// ground and more than 1.2 above the floor below is skipped.
		for (LivingEntity victim : victims(radius)) {
			//measured from the armour if worn
			Entity feet = EntityDestroyerArmor.mass(victim);
			double d = Math.sqrt(feet.m_20275_(this.m_20185_(), this.m_20186_(), this.m_20189_()));
			if (d > radius || (groundedOnly && !feet.m_20096_() && feet.m_20186_() - floor(feet.m_20185_(), feet.m_20186_() + 0.5d, feet.m_20189_()) > 1.2d))
				continue;

			float near = (float) (1d - d / radius);
			harm(victim, fraction * (0.35f + 0.65f * near));
			push(victim, flat(victim.m_20182_().m_82546_(this.m_20182_())), strength * (0.4d + 0.6d * near), 0.45d + 0.5d * near);
		}

		//a duelist just outside the ring dodged it
		if (groundedOnly)
			whiffedIfClear(radius);
	}

	private void whiffedIfClear(double radius) {
		// A duelist between radius and radius + 4, for example 7.5 to 11.5 blocks for the pound,
		// counts as having dodged.
		Player target = this.duelId == null ? null : this.m_9236_().m_46003_(this.duelId);
		if (target instanceof Player && target.m_20270_(this) < radius + 4d && target.m_20270_(this) > radius)
			whiffed(target, 1.0f);
	}

	//fair game nearby
	private List<LivingEntity> victims(double range) {
		// The box grows range sideways but only 4 blocks up and down; most callers then test
		// distance or direction themselves.
		List<LivingEntity> found = new ArrayList<>();
		AABB box = this.m_20191_().m_82377_(range, 4d, range);
		for (LivingEntity other : this.m_9236_().m_45976_(LivingEntity.class, box)) {
			if (other == this || other.m_213877_() || other.m_21223_() <= 0f)
				continue;

			if (this.companion != null) {
				//companion: only enemies
				if (sidesAgainst(other))
					found.add(other);
				continue;
			}

			// Outside companion mode: fair players, army mobs, and the foe unless he is held.
			if (other instanceof Player ? isFair((Player) other) : (ChampionDirector.isArmy(other) || (other == this.foe && !this.held)))
				found.add(other);
		}
		return found;
	}

	private void harm(LivingEntity victim, float fraction) {
		//calm blows deal no damage
		if (this.calm)
			return;

		//the Warlock takes a share of his max health
		if (victim instanceof EntityAdamWarlock) {
			// The Warlock loses 1.5 × fraction of its max health, so a hook (0.14) takes 21
			// percent.
			victim.m_6469_(EternityDamage.champion(this), victim.m_21233_() * fraction * 1.5f);
			return;
		}

		if (!(victim instanceof Player)) {
			victim.f_19802_ = 0;
			// Other mobs take their max health times max(1, 6 × fraction): any blow below 1/6
			// still deals one full max health, and the roar's 1.0 deals six. f_19802_ is zeroed
			// before the blow.
			float blow = victim.m_21233_() * Math.max(1f, fraction * 6f);
			victim.m_6469_(EternityDamage.champion(this), this.companion != null ? Math.min(blow, 40f) : blow);  // companion blows are capped
			return;
		}

		// Player damage goes through EntityDestroyerArmor.strike, with the fraction scaled by
		// damageScale, and by a further 1.5 at stage 3.
		float scale = (float) EternityConfig.champion.damageScale * ((stageOf(this.rage) >= 3) ? 1.5f : 1f);

		EntityDestroyerArmor.strike(victim, EternityDamage.champion(this), fraction * scale);
	}

	private void push(LivingEntity victim, Vec3 direction, double strength, double lift) {
		// Players for which m_5833_ is true are not pushed at all.
		if (victim instanceof Player && ((Player) victim).m_5833_())
			return;

		if (victim instanceof EntityAdamWarlock) {
			((EntityAdamWarlock) victim).knocked(direction, strength * (this.calm ? 0.25d : 1d), lift);
			return;
		}

		//a calm fight moves you, it doesn't launch you
		double scale = this.calm ? 0.25d : 1d;
		//armour carriers are shoved through their armour
		if (EntityDestroyerArmor.carrier(victim) != null) {
			EntityDestroyerArmor.shove(victim, direction.f_82479_ * strength * scale, (direction.f_82480_ * strength + lift) * scale, direction.f_82481_ * strength * scale);
			return;
		}

		victim.m_20256_(victim.m_20184_().m_82520_(direction.f_82479_ * strength * scale, 0d, 0d));
		// Downward vertical speed is dropped before the lift is added, so a falling victim gets
		// the full lift: falling at -0.5 with lift 0.9 ends at 0.9, not 0.4. Then f_19864_ and
		// f_19789_ are set.
		victim.m_20256_(victim.m_20184_().m_193103_(Direction.Axis.Y, (victim.m_20184_().f_82480_ < 0d ? 0d : victim.m_20184_().f_82480_) + (direction.f_82480_ * strength + lift) * scale));
		victim.m_20256_(victim.m_20184_().m_82520_(0d, 0d, direction.f_82481_ * strength * scale));
		victim.f_19864_ = true;
		victim.f_19789_ = 0f;
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// Returns false on the client without doing anything.
		if (this.m_9236_().f_46443_)
			return false;

		State state = getState();
		Entity attacker = source.m_7639_();

		//a companion takes no damage; an enemy hitting him becomes his target
		if (this.companion != null) {
			// A companion never loses health here. A player's hit only draws a line; an enemy's
			// hit makes that enemy his brawl target.
			if (attacker instanceof Player && state == State.IDLE && !this.held)
				say(WRONG_WAY[this.f_19796_.m_188503_(WRONG_WAY.length)]);
			else if (attacker instanceof LivingEntity && sidesAgainst(attacker))
				this.brawl = (LivingEntity) attacker;
			return false;
		}

		//only players can hurt him
		if (!(attacker instanceof Player)) {
			//others are sometimes blocked for show
			if (attacker instanceof LivingEntity && state == State.IDLE && this.f_19796_.m_188503_(4) == 0) {
				// Non-player attackers never hurt him; one time in four while he is idle, he shows
				// a block for them.
				guarded((LivingEntity) attacker, 0);
				setState(State.GUARD);
			}
			return false;
		}

		// Set pieces, knockdown and the challenge speech ignore player hits entirely, before any
		// rage or duel logic.
		Player player = (Player) attacker;

		//immune during these states
		if (state == State.KNOCKDOWN || state == State.RISE || state == State.BREAKER || state == State.IMPACT
				|| state == State.DRIFT || state == State.BOARD || state == State.CHALLENGE)
			return false;

		//immune while held
		if (this.held)
			return false;

		//a hit starts a duel
		if (this.managed && this.duelId == null)
			ChampionDirector.INSTANCE.provoked(this, player);
		else if (this.duelId == null)
			challenge(player);

		//ranged hits anger him, close ones cool him
		boolean ranged = source.m_269533_(DamageTypeTags.f_268524_) || player.m_20270_(this) > 5d;
		// A hit counts as ranged when the source carries the tag or the player is more than 5
		// blocks away. A ranged hit adds 0.012 × rageGain; a close hit marks lastHonour for
		// temper() and cools by 0.010 × rageDecay.
		if (ranged) {
			addRage(0.012f * (float) EternityConfig.champion.rageGain);
			if (this.f_19796_.m_188503_(3) == 0)
				say(CHEAP[this.f_19796_.m_188503_(CHEAP.length)]);
		} else {
			this.lastHonour = this.f_19797_;
			addRage(-0.010f * (float) EternityConfig.champion.rageDecay);
			if (this.f_19796_.m_188503_(12) == 0)
				say(HONOUR[this.f_19796_.m_188503_(HONOUR.length)]);
		}

		//counter stance: catch the blow and answer it
		if (state == State.COUNTER && this.clock >= 6f && this.counterAt < 0f && !ranged) {
			// A close hit during the counter stance, from beat 6 on, is caught once: it deals no
			// damage, and counter() answers four beats later.
			this.counterAt = this.clock;
			this.counterOn = player;
			guarded(player, 2);
			sound(SoundEvents.f_12057_, 2f, 0.8f);
			return false;
		}

		//from the front he may block or slip unless committed; rage thins the block, ranged hits are mostly blocked
		Vec3 to = flat(player.m_20182_().m_82546_(this.m_20182_()));
		// Front means within about 81 degrees of his facing (dot above 0.15).
		boolean front = facing().m_82526_(to) > 0.15d;
		boolean open = !front || vulnerable(state);
		if (!open) {
			// Block odds fall with rage. At rage 0, a roll under 0.62 blocks, under 0.88 slips,
			// and anything else lands; at rage 1 the bands are 0.32 and 0.58. A ranged hit is
			// blocked on any roll under 0.9. The state only changes if he can act, but the blow is
			// stopped either way.
			float block = 0.62f - 0.30f * this.rage, slip = 0.26f;
			float roll = this.f_19796_.m_188501_();
			if (roll < block || (ranged && roll < 0.9f)) {
				guarded(player, 0);
				if (canAct())
					setState(State.GUARD);
				if (this.f_19796_.m_188503_(10) == 0)
					say(BLOCKED[this.f_19796_.m_188503_(BLOCKED.length)]);
				return false;
			}
			if (roll < block + slip) {
				guarded(player, 1);
				if (canAct()) {
					this.strafe = this.f_19796_.m_188499_() ? 1d : -1d;
					setState(State.SLIP);
				}
				return false;
			}
		}

		//damage is capped per hit, doubled while he is open
		float cap = (float) (this.m_21233_() * EternityConfig.champion.maxHitFraction) * (open ? 2f : 1f);
		// The cap is max health × maxHitFraction, doubled when he is open. With 400 health and
		// 0.05, a hit from the front deals at most 20, and one from behind or in a committed
		// window at most 40.
		float dealt = Math.min(amount, cap);
		// The negated test also turns away a NaN amount.
		if (!(dealt > 0f))
			return false;

		this.m_9236_().m_7605_(this, (byte) 2); // hit flash

		float left = this.m_21223_() - dealt;
		// A hit here never leaves less than 1 health: one that would leave 1 or less sets 1,
		// knocks him down and returns true as a hit.
		if (left <= 1f) {
			this.m_21153_(1f);
			knockdown();
			say("Oh. Oh, that was good.");
			return true;
		}

		this.m_21153_(left);
		return true;
	}

	//windows where he is committed and can't block
	private boolean vulnerable(State state) {
		// Open windows follow each move's committed phase: after the haymaker slam (30), after a
		// missed grab (grabbed null past 10), after the rush charge (30), after the pound slam
		// (20), late in the roar (34) and after the hammer slam (22).
		return switch (state) {
			case HAYMAKER -> this.clock > 30f;
			case GRAB -> this.grabbed == null && this.clock > 10f;
			case RUSH -> this.clock > 30f;
			case POUND -> this.clock > 20f;
			case ROAR -> this.clock > 34f;
			case HAMMER -> this.clock > 22f;
			default -> false;
		};
	}

	//block/slip/counter flash and sound
	private void guarded(LivingEntity attacker, int how) {
		// how selects the sound: 0 for a block, 1 for a slip, anything else for the counter catch.
		Vec3 to = flat(attacker.m_20182_().m_82546_(this.m_20182_()));
		Vec3 at = new Vec3(this.m_20185_() + to.f_82479_ * 1.1d, this.m_20186_() + 2.4d, this.m_20189_() + to.f_82481_ * 1.1d);
		fx((byte) 43, at.f_82479_, at.f_82480_, at.f_82481_, to.f_82479_, 0d, to.f_82481_, attacker.m_19879_(), how);
		if (how == 0)
			sound(SoundEvents.f_12600_, 1f, 0.8f + this.f_19796_.m_188501_() * 0.2f);
		else if (how == 1)
			sound(SoundEvents.f_12318_, 1.5f, 0.6f);
		else
			sound(SoundEvents.f_12008_, 1.5f, 1.2f);
	}

	/*** ----------------------------------------------------------------------
	 * Interaction.
	 * ---------------------------------------------------------------------- */

	@Override
	protected InteractionResult m_6071_(Player player, InteractionHand hand) {
		// A companion answers with a COMPANY line when not held and without a post. A
		// non-companion hands the click to the director, and the result is SUCCESS only if the
		// director takes it.
		if (!this.m_9236_().f_46443_ && hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer && this.companion != null) {
			//companion: a word when free
			if (!this.held && this.post == null) {
				face(player, 1f);
				say(COMPANY[this.f_19796_.m_188503_(COMPANY.length)]);
			}
			return InteractionResult.m_19078_(this.m_9236_().f_46443_);
		}
		//otherwise the director decides
		if (!this.m_9236_().f_46443_ && hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer)
			return ChampionDirector.INSTANCE.touched(this, (ServerPlayer) player) ? InteractionResult.SUCCESS : InteractionResult.PASS;

		return InteractionResult.m_19078_(this.m_9236_().f_46443_);
	}

	@Override
	public void m_6074_() {
		this.m_146870_();
	}

	@Override
	public void m_6667_(DamageSource cause) {
		//he never dies: a fatal blow knocks him down
		this.m_21153_(1f);
		// The knockdown is skipped when he is already down, so a second fatal blow does not
		// restart the count.
		if (!this.m_9236_().f_46443_ && getState() != State.KNOCKDOWN)
			knockdown();
	}

	/*** ----------------------------------------------------------------------
	 * Effects and sound.
	 * ---------------------------------------------------------------------- */

	private void fx(byte type, double x, double y, double z, double a, double b, double c, int id, int time) {
		//without the stone, hit and guard effects last longer
		if (!wearsStone() && (type == 42 || type == 43))
			time += 10;

		// Every effect message goes to all players in his dimension, with the id and time fields
		// passed on as given.
		EternityNetwork.sendToDimension(new MsgTribunalFx(type, x, y, z, a, b, c, id, time), this.m_9236_().m_46472_());
	}

	private void sound(SoundEvent sound, float volume, float pitch) {
		// Played 1.6 blocks up from his feet; a volume of zero or less is skipped.
		if (volume > 0f)
			this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_() + 1.6d, this.m_20189_(), sound, SoundSource.HOSTILE, volume, pitch);
	}

	public void say(String line) {
		// Allows at most one line per 40 ticks, none while held, and no empty line.
		if (line.isEmpty() || this.held || this.f_19797_ - this.lastSpoke < 40)
			return;

		this.lastSpoke = this.f_19797_;
		speak(this.m_9236_(), this, line, 128d);
	}

	//through the story director if it takes the line, else as chat to players in range
	public static void speak(Level world, Entity at, String line, double range) {
		// StoryDirector.shout gets the first claim, with this entity's id, or -1 when the speaker
		// is not a champion. Only if it declines is a purple chat line sent to each player in the
		// level within range.
		if (StoryDirector.shout(at, (byte) 8, at instanceof EntityChampion ? at.m_19879_() : -1, line, range))
			return;

		MutableComponent name = Component.m_237113_("<The Champion> ");
		name.m_6270_(name.m_7383_().m_131140_(ChatFormatting.DARK_PURPLE).m_131136_(true));
		MutableComponent text = Component.m_237113_(line);
		text.m_6270_(text.m_7383_().m_131140_(ChatFormatting.LIGHT_PURPLE).m_131136_(false));
		name.m_7220_(text);

		for (Player player : world.m_6907_())
			if (player.m_20270_(at) < range)
				player.m_213846_(name);
	}

	/*** ----------------------------------------------------------------------
	 * Small vector helpers.
	 * ---------------------------------------------------------------------- */

	public Vec3 facing() {
		// Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
		float yaw = (float) Math.toRadians(this.m_146908_());
		return new Vec3(-Mth.m_14031_(yaw), 0d, Mth.m_14089_(yaw));
	}

	public Vec3 brow() {
		// A point 3 blocks up and 0.35 ahead, used as the origin for head effects.
		Vec3 f = facing();
		return new Vec3(this.m_20185_() + f.f_82479_ * 0.35d, this.m_20186_() + 3.0d, this.m_20189_() + f.f_82481_ * 0.35d);
	}

	private double horizontal(Entity other) {
		double dx = other.m_20185_() - this.m_20185_();
		double dz = other.m_20189_() - this.m_20189_();
		return Math.sqrt(dx * dx + dz * dz);
	}

	private static Vec3 flat(Vec3 v) {
		Vec3 f = new Vec3(v.f_82479_, 0d, v.f_82481_);
		// A near-zero flat vector becomes +Z instead of being normalised, so callers never get NaN
		// when two points share X and Z.
		return f.m_82556_() < 0.000001d ? new Vec3(0d, 0d, 1d) : f.m_82541_();
	}

	//scan down (up to 48 blocks) for the top of a solid block or a liquid surface
	private double floor(double x, double y, double z) {
		// Callers start the scan above the expected ground: 6 blocks up for the haymaker landing,
		// 2 after a mid-air hit, and 0.5 above the feet for the quake check.
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
		// The scan checks at most 48 blocks and stops at the world's bottom. A liquid gives the top
		// of its block, and a solid the top of its shape. If nothing is found, the start minus 48
		// is returned.
		for (int i = 0; i < 48 && pos.m_123342_() >= this.m_9236_().m_141937_(); i++) {
			BlockState state = this.m_9236_().m_8055_(pos);
			if (LegacyMaterial.of(state).isLiquid())
				return pos.m_123342_() + 1d;
			VoxelShape shape = state.m_60812_(this.m_9236_(), pos);
			if (!shape.m_83281_())
				return pos.m_123342_() + shape.m_83297_(Direction.Axis.Y);
			pos.m_122173_(Direction.DOWN);
		}
		return y - 48d;
	}

	private void face(Entity target, float rate) {
		faceToward(new Vec3(target.m_20185_(), target.m_20186_() + target.m_20192_(), target.m_20189_()), rate);
	}

	private void faceToward(Vec3 at, float rate) {
		double dx = at.f_82479_ - this.m_20185_();
		double dz = at.f_82481_ - this.m_20189_();
		double dy = at.f_82480_ - (this.m_20186_() + this.m_20192_());
		// atan2(dz, dx) - 90 matches facing(): a point straight toward +Z gives yaw 0. Each call
		// turns by rate times the wrapped difference, so 60 degrees off at rate 0.5 turns 30.
		// Pitch is clamped to ±50 before easing.
		float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
		float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
		this.m_146922_(this.m_146908_() + Mth.m_14177_(yaw - this.m_146908_()) * rate);
		this.f_20885_ = this.m_146908_();
		this.m_146926_(this.m_146909_() + (Mth.m_14036_(pitch, -50f, 50f) - this.m_146909_()) * rate);
	}

	private void faceAlong(Vec3 v) {
		// A zero flat vector leaves the yaw unchanged.
		if (v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_ > 0.000001d) {
			this.m_146922_((float) Math.toDegrees(Math.atan2(v.f_82481_, v.f_82479_)) - 90f);
			this.f_20885_ = this.m_146908_();
		}
	}

	private float glowFor(State state, float t) {
		// The base glow runs from 0.25 when calm to 1.0 at full rage. The breaker builds from 0.8
		// to 1.7 over its 40-beat charge, and pound and hammer flare to at least 1 between beats
		// 10 and 30.
		float rage = getRage();
		float base = 0.25f + 0.75f * rage;

		return switch (state) {
			case BREAKER -> 0.8f + Math.min(1f, t / 40f) * 0.9f;  // charging bloom
			case POUND, HAMMER -> Math.max(base, (t > 10f && t < 30f) ? 1f : base);
			case ROAR -> (t > 14f && t < 44f) ? 1.3f : base;
			case IMPACT -> 1.4f;
			case KNOCKDOWN -> 0.1f;
			case RISE -> 1.1f;
			case DRIFT, BOARD -> 0.3f;
			default -> base;
		};
	}

	/*** ----------------------------------------------------------------------
	 * Client pose.
	 * ---------------------------------------------------------------------- */

	private void clientTick() {
		// clientStateTicks times the synced tempo stands in for the server move clock, and is
		// restarted on each state change.
		this.clientStateTicks++;
		float t = this.clientStateTicks * getTempo();

		//smooth velocity for motion-driven effects
		double vx = this.m_20185_() - this.f_19854_;
		double vy = this.m_20186_() - this.f_19855_;
		double vz = this.m_20189_() - this.f_19856_;
		// Each axis moves halfway toward the latest delta per tick, smoothing sudden changes in
		// motion.
		this.velX += (vx - this.velX) * 0.5d;
		this.velY += (vy - this.velY) * 0.5d;
		this.velZ += (vz - this.velZ) * 0.5d;
		double ground = Math.sqrt(this.velX * this.velX + this.velZ * this.velZ);

		//local forward/side so a backpedal differs from a charge
		float yaw = (float) Math.toRadians(this.m_146908_());
		// fwd and side project the smoothed motion onto his facing, so backing away gives a
		// negative fwd.
		double fwd = -this.velX * Mth.m_14031_(yaw) + this.velZ * Mth.m_14089_(yaw);
		double side = this.velX * Mth.m_14089_(yaw) + this.velZ * Mth.m_14031_(yaw);

		this.prevWalkPhase = this.walkPhase;
		this.prevWalkAmount = this.walkAmount;
		//walk only in moving states, never airborne
		boolean walking = this.getState() == State.IDLE || this.getState() == State.RUSH || this.getState() == State.HOOK || this.getState() == State.GRAB
				|| this.getState() == State.JAB_CROSS || this.getState() == State.UPPERCUT || this.getState() == State.HAMMER;
		// The walk amount aims at ground / 0.22, capped at 1.6, and eases a quarter of the way per
		// tick; moving 0.11 per tick aims at 0.5.
		float want = walking && !isAirborne() ? (float) Mth.m_14008_(ground / 0.22d, 0d, 1.6d) : 0f;
		this.walkAmount += (want - this.walkAmount) * 0.25f;
		// The phase runs backwards when he backs up; the +0.001 makes a purely sideways move count
		// as forward.
		this.walkPhase += (float) Math.min(0.6d, ground * 1.55d) * Math.signum((float) fwd + 0.001f);

		this.prevBodyPitch = this.bodyPitch;
		this.prevBodyRoll = this.bodyRoll;

		// Adrift, the pitch grows by 0.55 a tick without limit, and the roll eases toward a slow
		// swing of up to 30 degrees.
		if (getState() == State.DRIFT || getState() == State.BOARD) {
			//adrift: tumble slowly
			float wantPitch = this.bodyPitch + 0.55f;
			float wantRoll = Mth.m_14031_(this.f_19797_ * 0.013f) * 30f;
			this.bodyPitch = wantPitch;
			this.bodyRoll += (wantRoll - this.bodyRoll) * 0.05f;
		} else {
			//bring the pitch back in range after a tumble
			if (this.bodyPitch > 180f || this.bodyPitch < -180f) {
				// Once out of drift, an overgrown pitch is wrapped into ±180, and prevBodyPitch is
				// set to match so the two agree for this tick.
				this.bodyPitch = Mth.m_14177_(this.bodyPitch);
				this.prevBodyPitch = this.bodyPitch;
			}
			float wantPitch;
			if (getState() == State.HAYMAKER && isAirborne()) {
				wantPitch = 72f;
			} else if (getState() == State.BREAKER && t >= 84f && t < 96f) {
				//diving head first
				wantPitch = 180f;
			} else {
				// The normal lean is 30 degrees per block of forward motion, clamped from -10 to
				// 20; the roll leans into sideways motion within ±10.
				wantPitch = (float) Mth.m_14008_(fwd * 30d, -10d, 20d);
			}
			float wantRoll = (float) Mth.m_14008_(-side * 25d, -10d, 10d);
			// The breaker eases faster (0.30 rather than 0.25), so the head-first dive turns over
			// quickly.
			this.bodyPitch += (wantPitch - this.bodyPitch) * (getState() == State.BREAKER ? 0.30f : 0.25f);
			this.bodyRoll += (wantRoll - this.bodyRoll) * 0.20f;
		}

		this.prevShownRage = this.shownRage;
		this.shownRage += (getRage() - this.shownRage) * 0.10f;

		this.prevGlow = this.glow;
		this.glow += (glowFor(getState(), t) - this.glow) * 0.15f;

		//shift the afterimage trail
		for (int i = this.trail.length - 1; i > 0; i--)
			System.arraycopy(this.trail[i - 1], 0, this.trail[i], 0, 6);

		double speed = Math.sqrt(this.velX * this.velX + this.velY * this.velY + this.velZ * this.velZ);
		this.trail[0][0] = this.m_20185_();
		this.trail[0][1] = this.m_20186_();
		this.trail[0][2] = this.m_20189_();
		this.trail[0][3] = this.m_146908_();
		this.trail[0][4] = this.bodyPitch;
		// Trail strength starts above 0.45 blocks per tick and reaches 1 at 1.65, so a speed of
		// 1.05 gives 0.5.
		this.trail[0][5] = Mth.m_14008_((speed - 0.45d) / 1.2d, 0d, 1d);
		this.trailCount = Math.min(this.trail.length, this.trailCount + 1);

		maneTick(fwd, side, speed);
	}

	/*** ----------------------------------------------------------------------
	 * Mane.
	 * ---------------------------------------------------------------------- */

	private void maneTick(double fwd, double side, double speed) {
		// Uses f_19797_ as the time base for flutter, so the mane keeps moving smoothly when the
		// state clock restarts.
		float t = this.f_19797_;
		State state = getState();
		boolean adrift = state == State.DRIFT || state == State.BOARD;

		//air resistance streamlines the hair
		double p = Math.toRadians(this.bodyPitch);
		double airF = -fwd * 1.1d, airU = (adrift ? 0d : -0.1d) - this.velY * 1.1d;
		// Drag is turned into the body's own frame by the pitch, so a diving body combs the mane
		// along itself.
		double down = -(airF * Math.sin(p) + airU * Math.cos(p));  //local +y drag
		double back = -airF * Math.cos(p) + airU * Math.sin(p);    //local +z drag
		//rest angle: streamlining plus a constant rearward comb
		float theta = (float) Mth.m_14008_(Math.atan2(back, down) + 0.45d, 0.55d, 1.55d);
		//drifting it floats and fans out instead
		if (adrift)
			theta = 0.9f + Mth.m_14031_(t * 0.05f) * 0.4f;
		//roar blow-back
		if (state == State.ROAR && this.clientStateTicks * getTempo() > 14f && this.clientStateTicks * getTempo() < 46f)
			theta = 1.45f;

		// A speed of 0.5 at rage 0 gives 0.4; the roar adds 0.6 and full rage adds 0.15, capped at
		// 1.
		float strength = (float) Math.min(1d, speed * 0.8d + ((state == State.ROAR) ? 0.6d : 0d) + getRage() * 0.15d);

		//sway into the sideways motion, with a calm idle flutter
		this.prevManeSway = this.maneSway;
		// The sway leans against sideways motion within ±0.5 and adds a small idle wave, easing a
		// fifth of the way each tick.
		this.maneSway += ((float) Mth.m_14008_(-side * 0.9d, -0.5d, 0.5d)
				+ Mth.m_14031_(t * 0.04f) * 0.05f - this.maneSway) * 0.2f;

		//each segment lags the one before
		for (int i = 0; i < this.mane.length; i++)
			this.prevMane[i] = this.mane[i];

		// Each segment aims at three quarters of the previous segment's last-tick angle plus a
		// quarter of the rest angle, so bends travel down the mane one segment per tick. The
		// spring adds 0.28 of the gap to the spin and keeps 0.64 of it, then the bend to the
		// previous segment is clamped from -0.45 to 0.6 radians.
		for (int i = 0; i < this.mane.length; i++) {
			//loose strands flutter more further back
			float flutter = Mth.m_14031_(t * (0.22f + 0.5f * strength) - i * 0.9f) * (0.030f + 0.160f * strength) * (0.4f + i * 0.18f) + Mth.m_14031_(t * 0.06f + i * 0.7f) * 0.030f;
			float goal = (i == 0 ? theta : this.prevMane[i - 1] * 0.75f + theta * 0.25f) + flutter;

			//damped spring toward the goal angle
			this.maneSpin[i] += (goal - this.mane[i]) * 0.28f;
			this.maneSpin[i] *= 0.64f;
			this.mane[i] += this.maneSpin[i];

			//limit the bend between segments
			if (i > 0)
				this.mane[i] = this.mane[i - 1] + Mth.m_14036_(this.mane[i] - this.mane[i - 1], -0.45f, 0.6f);
		}
	}

	/*** ----------------------------------------------------------------------
	 * Vanilla overrides.
	 * ---------------------------------------------------------------------- */

	@Override
	public void m_147240_(double strength, double x, double z) {}

	public boolean m_7301_(MobEffectInstance effect) { return false; }

	protected void m_6138_() {}

	public boolean m_6094_() { return false; }

	@Override
	public boolean m_6072_() { return false; }

	public boolean m_6128_() { return true; }

	public boolean m_5830_() { return false; }

	public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) { return false; }

	public boolean m_6785_(double distance) { return false; }

	public boolean m_6040_() { return true; }

	//never changes dimension
	@Nullable
	public Entity changeDimension(ServerLevel destination, ITeleporter teleporter) { return null; }

	@Override
	public boolean m_142391_() { return false; }

	public boolean m_6783_(double distance) { return distance < 160000d; }

	public SoundSource m_5720_() {
		return SoundSource.HOSTILE;
	}

	@Nullable
	protected SoundEvent m_7975_(DamageSource source) {
		return SoundEvents.f_12008_;
	}

	public float m_6100_() {
		return 0.55f + this.f_19796_.m_188501_() * 0.1f;
	}

	protected float m_6431_(Pose pose, EntityDimensions size) {
		return 2.85f;  //eye height
	}

	@Override
	@OnlyIn(Dist.CLIENT)
	public AABB m_6921_() {
		// m_20191_ grown by 4 blocks on every side; client only.
		return this.m_20191_().m_82400_(4d);
	}

	@Override
	public void m_6457_(ServerPlayer player) {
		super.m_6457_(player);
		// Each player passed here is handed to bossInfo with m_6543_; the method below hands it to
		// m_6539_.
		this.bossInfo.m_6543_(player);
	}

	@Override
	public void m_6452_(ServerPlayer player) {
		super.m_6452_(player);
		this.bossInfo.m_6539_(player);
	}
}
