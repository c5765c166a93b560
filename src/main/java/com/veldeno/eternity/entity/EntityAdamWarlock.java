/*
 * Runs a flying boss mob whose server tick counts up `stateTicks` and dispatches on a synced
 * `State`. Each state handler moves him by setting his position directly, hurts victims through
 * `harm` and `push`, and ends by calling `hover`, where `choose` picks the next `Move` and `start`
 * enters that move's first state. His state, form flags, cocoon strength, facing and position are
 * published through synced entity data, and clients rebuild his glow, body tilt, ghost trail and
 * cape from them in `clientTick`. A director can take over through `script`, `puppet`, `direct`
 * and `arriveAt`; while scripted, `scriptedTick` replaces the fight logic and incoming damage is
 * refused. Damage goes through the hurt override, which caps each hit, lets the cocoon shell
 * absorb hits, and turns a lethal hit into a retreat or a fall.
 */
package com.veldeno.eternity.entity;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.story.StoryDirector;
import com.veldeno.eternity.world.gen.LegacyMaterial;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Rotations;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.util.ITeleporter;

/**
 * Adam Warlock: a flying boss that circles its target and cycles through flybys, melee combos,
 * bolt volleys, beams, dives and a one-time cocoon that hatches him into an evolved form.
 * He can also be scripted by a director, down to a motionless puppet.
 */
public class EntityAdamWarlock extends Mob {
    /**
     * Length of the accelerating streak at the start of an arrival. `arriving` and `powerFor` also
     * use the literal 14 for this same tick, so those values must change together with this one.
     */
    public static final int ARRIVE_STREAK = 14;
    /**
     * An arrival hands over to hovering once `stateTicks` reaches 50, so 36 ticks pass between the
     * end of the streak and the first hover.
     */
    public static final int ARRIVE_TICKS = 50;
    public static final int TAUNT_TICKS = 56;
    /**
     * Gather time before the first pass of a flyby; `windup` uses the evolved value for that first
     * pass once he has evolved.
     */
    public static final int WINDUP_TICKS = 16;
    public static final int WINDUP_EVOLVED = 11;
    /**
     * Gather time for every pass after the first, when he launches from wherever the previous turn
     * ended.
     */
    public static final int WINDUP_CHAINED = 9;
    public static final int TURN_TICKS = 18;
    /**
     * Combo timeline in `stateTicks`: jab at 6, cross at 12, uppercut at 20, blink at 27 and
     * hammer at 32, ending at 44. If the uppercut misses, `combo` ends at 27 instead.
     */
    public static final int COMBO_JAB = 6;
    public static final int COMBO_CROSS = 12;
    public static final int COMBO_UPPER = 20;
    public static final int COMBO_BLINK = 27;
    public static final int COMBO_HAMMER = 32;
    public static final int COMBO_TICKS = 44;
    /**
     * A volley releases its first bolt on tick 14 and then one bolt every 7 ticks. With 5 bolts
     * they leave on ticks 14, 21, 28, 35 and 42.
     */
    public static final int VOLLEY_GATHER = 14;
    public static final int VOLLEY_GAP = 7;
    /**
     * A beam charges for 26 ticks, fires during ticks 26 to 65, and returns to hovering at tick
     * 80.
     */
    public static final int BEAM_CHARGE = 26;
    public static final int BEAM_FIRE = 40;
    public static final int BEAM_TICKS = 80;
    /**
     * A dive climbs until tick 16, marks the landing point on tick 16, and starts falling at tick
     * 28.
     */
    public static final int RISE_CLIMB = 16;
    public static final int RISE_TICKS = 28;
    /**
     * `slammed` uses the literal 26 for the same hold after a dive lands.
     */
    public static final int SLAM_TICKS = 26;
    public static final int COCOON_WRAP = 30;
    /**
     * The cocoon hatches at 190 ticks, or at 110 in a showcase fight, unless the shell is broken
     * first.
     */
    public static final int COCOON_TICKS = 190;
    public static final int COCOON_SHOWCASE = 110;
    public static final int EMERGE_TICKS = 50;
    /**
     * Default stagger length. `knocked` sets the literal 34, and a broken cocoon sets 70 for one
     * longer stagger.
     */
    public static final int STAGGER_TICKS = 34;
    /**
     * A retreat waits 50 ticks while facing the target, then climbs, and despawns at tick 90.
     */
    public static final int RETREAT_LAUNCH = 50;
    public static final int RETREAT_TICKS = 90;
    private static final float HOLD_OUT = 0.3F;
    /**
     * These flare and kneel timings shape only the client glow curve in `powerFor`.
     */
    public static final int FLARE_BURST = 26;
    public static final int FLARE_TICKS = 56;
    public static final int KNEEL_RAGE = 50;
    public static final int KNEEL_SCREAM = 95;
    public static final int KNEEL_BURST = 110;
    public static final int ASCENT_HEIGHT = 70;
    public static final int ASCENT_RISE = 30;
    public static final int ASCENT_LENGTH = 480;
    /**
     * Number of past positions kept for the ghost trail; this sizes the `trail` array.
     */
    public static final int TRAIL = 12;
    /**
     * Number of chained cape segments that `capeTick` simulates.
     */
    public static final int CAPE = 4;

    // effect ids sent to clients
    private static final byte FX_COMET = 30;
    private static final byte FX_HIT = 31;
    private static final byte FX_ARRIVE = 32;
    private static final byte FX_CHARGE = 33;
    private static final byte FX_BOLT_SPAWN = 34;
    private static final byte FX_BOLT_BURST = 35;
    private static final byte FX_BEAM = 36;
    private static final byte FX_MARK = 37;
    private static final byte FX_SLAM = 38;
    private static final byte FX_BLINK = 39;
    private static final byte FX_BURST = 40;
    private static final byte FX_CRACK = 41;

    // ------------------------------------------------------------------------------------
    // states

    public enum State {
        /**
         * Each state's ordinal travels to clients as a single byte, so reordering these constants
         * changes what clients decode. `getState` maps an unknown byte to HOVER.
         */
        ARRIVE,     // streaks in, then stops
        HOVER,      // circles the target between moves
        TAUNT,
        WINDUP,     // charges before a flyby pass
        FLYBY,      // streaking pass through the target
        TURN,       // the brake: slow down and turn back
        COMBO,      // melee string: jab, cross, uppercut, blink, hammer
        VOLLEY,     // bolts fired one by one; the count grows with his form
        BEAM,       // a held beam that tracks the target
        RISE, DIVE, SLAM, COCOON, EMERGE,
        STAGGER,    // knocked off balance
        RETREAT,    // waits, then climbs away and despawns

        // scripted poses
        CARRY,      // glides to an anchor
        STAND,
        WALK,       // walks to the mark, then settles into STAND
        FLARE,
        DOWNED, HELD, CAUGHT, KNEEL
    }

    /** Moves he can choose or be ordered to perform. */
    public enum Move { TAUNT, FLYBY, COMBO, VOLLEY, BEAM, DIVE, COCOON }

    /**
     * Holds the ordinal of the current `State`. Writing it through `setState` also restarts the
     * server tick counter.
     */
    private static final EntityDataAccessor<Byte> STATE =
            SynchedEntityData.m_135353_(EntityAdamWarlock.class, EntityDataSerializers.f_135027_);
    /**
     * The evolved form. `hatch`, `evolve` and `empower` set it, and `spent` clears it.
     */
    private static final EntityDataAccessor<Boolean> EVOLVED =
            SynchedEntityData.m_135353_(EntityAdamWarlock.class, EntityDataSerializers.f_135035_);
    /**
     * Whether he wears the stone. Wearing it adds bolts to a volley and raises the client glow
     * floor.
     */
    private static final EntityDataAccessor<Boolean> STONE =
            SynchedEntityData.m_135353_(EntityAdamWarlock.class, EntityDataSerializers.f_135035_);
    // 0..1, synced cocoon shell strength
    private static final EntityDataAccessor<Float> COCOON =
            SynchedEntityData.m_135353_(EntityAdamWarlock.class, EntityDataSerializers.f_135029_);

    // synced facing (pitch, yaw, head yaw) and position
    private static final EntityDataAccessor<Rotations> FACING =
            SynchedEntityData.m_135353_(EntityAdamWarlock.class, EntityDataSerializers.f_135037_);
    /**
     * The server's position, published as floats. SPOT_Y starts at -1000, which `syncSpot` and the
     * client position override read as "not yet published".
     */
    private static final EntityDataAccessor<Float> SPOT_X =
            SynchedEntityData.m_135353_(EntityAdamWarlock.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> SPOT_Y =
            SynchedEntityData.m_135353_(EntityAdamWarlock.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> SPOT_Z =
            SynchedEntityData.m_135353_(EntityAdamWarlock.class, EntityDataSerializers.f_135029_);

    /**
     * The fixed order of moves in a showcase fight. `showIndex` counts up and wraps modulo 12, so
     * the list repeats from its start.
     */
    private static final Move[] SHOWCASE = {
            Move.TAUNT, Move.FLYBY, Move.COMBO, Move.VOLLEY, Move.DIVE, Move.BEAM,
            Move.COCOON, Move.FLYBY, Move.COMBO, Move.VOLLEY, Move.BEAM, Move.DIVE };

    /**
     * One line is picked at random on tick 20 of an unscripted arrival. Like every line here, it
     * is dropped if he spoke within the last 40 ticks.
     */
    private static final String[] ARRIVALS = {
            "So you're the one who's been collecting them.",
            "You've been picking up things that don't belong to you.",
            "Those stones are mine. I was made to carry them."
    };
    private static final String[] TAUNTS = {
            "I was made to be perfect. What were you made for?",
            "Is that it? I expected more.",
            "Hand them over and I'll make this quick.",
            "Mother said you'd be beneath me. She was right."
    };
    private static final String[] LANDED = {
            "Too slow.", "Stay down.", "Did you see that? Of course you didn't."
    };
    private static final String[] HURT = {
            "You... you hit me.", "Nobody hits me!", "That's it. No more holding back."
    };
    private static final String[] LEAVING = {
            "This isn't over. The stones are MINE.",
            "Next time I'll be ready for you.",
            "Enjoy them while you can."
    };

    /**
     * The boss bar. Its progress, name and colour are refreshed every 5 ticks, players are added
     * and removed as they start and stop tracking him, and it is hidden while he is scripted.
     */
    private final ServerBossEvent bossInfo = new ServerBossEvent(
            Component.m_237113_("Adam Warlock"), BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_10);

    // ------------------------------------------------------------------------------------
    // state (server)

    @Nullable private UUID targetId;
    /** A non-player opponent he may turn on. */
    @Nullable private LivingEntity foe;
    /**
     * True while the current choice targets the foe instead of a player; `choose` rerolls it at
     * every pick.
     */
    private boolean onFoe;
    /** Set when the foe hits him; makes the next choice turn on the foe. */
    private boolean grudge;
    /** Fighting only the foe, ignoring players. */
    private boolean alone;
    /**
     * Whoever brought him down to 1 health, kept only when that was not a player in a normal
     * fight.
     */
    @Nullable private Entity beatenBy;
    /**
     * In calm mode his attacks are aimed wide, `harm` does nothing, and `push` scales player and
     * rival knockback to a quarter.
     */
    private boolean calm;
    /**
     * Set only by `empower`. While set, he hovers briefly between moves, orbits faster, favours
     * the beam, and takes reduced damage.
     */
    private boolean empowered;
    /** Mortal mode: only the slayer class can hurt him. */
    private boolean mortal;
    /** Beaten down for good. */
    private boolean fallen;
    /**
     * In mortal mode only instances of this class can hurt him.
     */
    private Class<? extends Entity> slayer = EntityMagus.class;
    /**
     * In mortal mode each hit is capped at this fraction of max health. With 0.12 and 300 max
     * health, a hit deals at most 36.
     */
    private float slayerCap = 0.12F;
    /**
     * As an ally he targets only the foe, ignores rivals, and `harm` and `push` leave players
     * alone.
     */
    private boolean ally;
    /** Losing means falling, never retreating. */
    private boolean deathMatch;
    /**
     * Lying dead. This is the only field of his own that is saved, and loading it rebuilds the
     * corpse through `lieDead`.
     */
    private boolean corpse;
    private boolean showcase;
    /**
     * Position in `SHOWCASE`; it keeps growing and is read modulo the array length.
     */
    private int showIndex;
    /**
     * A move queued by `order`; `choose` takes it ahead of every other rule and then clears it.
     */
    @Nullable private Move pendingMove;
    /**
     * Starts as TAUNT, so the first weighted choice gives taunts zero weight and the reroll loop
     * rejects them.
     */
    private Move lastMove = Move.TAUNT;
    /**
     * Reset to 0 by `setState` and incremented at the top of every server tick, so a handler first
     * sees 1 on the tick after the state change. Several handlers set up their move on `t == 1`
     * for this reason.
     */
    private int stateTicks;
    /**
     * Ticks of hovering left before the next choice. `hover` overwrites the initial 40.
     */
    private int cooldown = 40;
    /**
     * Counts consecutive ticks without a target; above 100 he dismisses himself.
     */
    private int lonely;

    // per-move working state
    private double orbit;
    /**
     * Flyby passes left. `launch` decrements it, and `turning` chains another windup while it is
     * above 0.
     */
    private int passes;
    /**
     * Null marks the first pass, so `windup` picks a run-up point 15 blocks out; otherwise he
     * launches where he is.
     */
    private Vec3 launchAt;
    /**
     * Unit heading of the current flyby, fixed at launch.
     */
    private Vec3 dir = new Vec3(0, 0, 1);
    /**
     * Carried from the end of a flyby into TURN, where it is braked and bent toward the target.
     */
    private Vec3 velocity = Vec3.f_82478_;
    /**
     * Blocks per tick for the current flyby or dive.
     */
    private double speed;
    /**
     * Blocks covered in this pass; the pass ends once it reaches `distance`.
     */
    private double travelled;
    private double distance;
    /**
     * Set by the first hit of a pass so the rest of that pass hits nothing.
     */
    private boolean landed;
    /**
     * Ticks of freeze after an impact. While it counts down, state handlers do not run and the
     * state clock does not advance.
     */
    private int hitStop;
    /**
     * Whether the combo's uppercut connected; only then do the blink and hammer follow.
     */
    private boolean launched;
    /**
     * The beam's aim point, which trails the target at a capped speed once the beam fires.
     */
    private Vec3 aim;
    /**
     * Where a dive lands. It is null until the rise marks it, and a rise that ends without a mark
     * falls back to hovering.
     */
    private Vec3 mark;
    private Vec3 arriveFrom;
    private Vec3 arriveTo;
    /**
     * Hit points of the cocoon shell, separate from his health; damage taken while cocooned is
     * taken from this.
     */
    private float cocoonHealth;
    /**
     * Allows at most one cocoon. Mortal mode and `empower` also set it, to rule the cocoon out.
     */
    private boolean cocoonUsed;
    /**
     * Starts far in the past so the first `say` passes the 40-tick throttle.
     */
    private int lastSpoke = -1000;
    /**
     * Length of the current stagger. `staggered` resets it to the default when the stagger ends,
     * so a long stagger applies only once.
     */
    private int staggerFor = 34;

    // volley projectiles (server truth; clients render from the broadcast visual)
    private int nextBolt;
    /**
     * Live bolts, advanced on the server every tick that he is not scripted, including ticks
     * frozen by `hitStop`.
     */
    private final List<Bolt> bolts = new ArrayList<>();
    /**
     * While set, the fight logic, the boss bar refresh and the lonely check are skipped, and
     * damage is refused.
     */
    private boolean scripted;
    /**
     * The director's goal point; null leaves him where he is.
     */
    @Nullable private Vec3 scriptAt;
    /**
     * Point he turns toward in scripted poses, and the only thing a puppet still does.
     */
    @Nullable private Vec3 scriptFace;
    /**
     * Used as a glide fraction in hover, taunt and carry poses, but as blocks per tick when
     * standing or walking.
     */
    private double scriptRate = 0.1;
    /**
     * A puppet only turns toward `scriptFace` and otherwise holds still.
     */
    private boolean puppet;

    /**
     * A server-side volley projectile. `id` is sent with the spawn and burst effects so clients
     * can match their visual to it. `pos` moves by `vel` every tick, and `age` bursts it after 50
     * ticks.
     */
    private static final class Bolt {
        final int id;
        Vec3 pos;
        final Vec3 vel;
        int age;

        Bolt(int id, Vec3 pos, Vec3 vel) {
            this.id = id;
            this.pos = pos;
            this.vel = vel;
        }
    }

    // ------------------------------------------------------------------------------------
    // client render state

    public int clientStateTicks;
    /**
     * The state shown before the latest synced change, recorded client-side for blending between
     * poses.
     */
    public State previousState = State.ARRIVE;
    /**
     * The last state this client saw; it becomes `previousState` at the next change.
     */
    private State seenState = State.ARRIVE;
    /**
     * Client-side velocity, smoothed from position deltas; it drives the pitch, roll, trail
     * strength and cape.
     */
    public double velX, velY, velZ;
    /**
     * Degrees. The previous value is kept so the renderer can interpolate between ticks.
     */
    public float bodyPitch, prevBodyPitch;
    public float bodyRoll, prevBodyRoll;
    /**
     * Glow strength, eased each client tick toward `powerFor` of the current state and state age.
     */
    public float power, prevPower; // glow strength, eased toward powerFor
    /**
     * Pitch angle in radians of each cape segment, from the shoulders down.
     */
    public final float[] cape = new float[CAPE];
    public final float[] prevCape = new float[CAPE];
    /**
     * Angular velocity of each cape segment in the damped spring of `capeTick`.
     */
    public final float[] capeSpin = new float[CAPE];
    /**
     * Sideways sway of the whole cape, eased toward the sideways air flow plus a slow wobble.
     */
    public float capeSway, prevCapeSway;
    /** x, y, z, yaw, bodyPitch, bodyRoll, strength — recorded every tick for the ghost trail. */
    public final double[][] trail = new double[TRAIL][7];
    /**
     * How many `trail` rows hold recorded data; it grows to 12 and stays there.
     */
    public int trailCount;
    /** Pose copied from poseLast when the state changes. */
    public final float[] poseFrom = new float[32];
    /**
     * Source for `poseFrom` when the state changes; this class only reads it.
     */
    public final float[] poseLast = new float[32];
    public boolean hasPoseFrom;

    /**
     * Convenience constructor that uses the registered entity type.
     */
    public EntityAdamWarlock(Level world) {
        this(EternityEntities.ADAM_WARLOCK.get(), world);
    }

    public EntityAdamWarlock(EntityType<? extends EntityAdamWarlock> type, Level world) {
        super(type, world);
        // The fields and flags set here are reapplied or relied on every tick, because he moves
        // only by direct position updates.
        this.f_19794_ = true;
        this.f_21364_ = 0;
        this.f_19811_ = true;
        this.m_20242_(true);
        // A random starting orbit angle in 0 to 2π, so the first hover starts circling from any
        // side.
        this.orbit = this.f_19796_.m_188500_() * Math.PI * 2.0;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Default synced values. SPOT_Y = -1000 is the "position not published yet" sentinel that
        // the client sync code checks before trusting SPOT_X and SPOT_Z.
        this.f_19804_.m_135372_(STATE, (byte) State.ARRIVE.ordinal());
        this.f_19804_.m_135372_(EVOLVED, false);
        this.f_19804_.m_135372_(STONE, false);
        this.f_19804_.m_135372_(COCOON, 0F);
        this.f_19804_.m_135372_(FACING, new Rotations(0, 0, 0));
        this.f_19804_.m_135372_(SPOT_X, 0F);
        this.f_19804_.m_135372_(SPOT_Y, -1000F);
        this.f_19804_.m_135372_(SPOT_Z, 0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Max health comes from the config, so every health-fraction rule in this class scales
        // with it.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, EternityConfig.warlock.health)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    /** Captures the outgoing pose the moment a new server state arrives. */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Runs only on the client and only for a STATE change. It restarts the client state clock,
        // so `isStreaking` and `powerFor` time from the new state, and copies the last pose so the
        // renderer can blend out of it.
        if (STATE.equals(key) && this.m_9236_().f_46443_) {
            this.clientStateTicks = 0;
            System.arraycopy(poseLast, 0, poseFrom, 0, poseLast.length);
            this.previousState = seenState;
            this.seenState = getState();
        }
    }

    public State getState() {
        int o = this.f_19804_.m_135370_(STATE);
        // An out-of-range byte becomes HOVER instead of throwing.
        return o >= 0 && o < State.values().length ? State.values()[o] : State.HOVER;
    }

    private void setState(State state) {
        // Writing the same value again does not resend it, which is why `perform` bounces through
        // another state first.
        this.f_19804_.m_135381_(STATE, (byte) state.ordinal());
        this.stateTicks = 0;
    }

    public boolean isEvolved() {
        return this.f_19804_.m_135370_(EVOLVED);
    }

    public boolean wearsStone() {
        return this.f_19804_.m_135370_(STONE);
    }

    /** True while the stone's full power is on. */
    public boolean isEmpowered() {
        return empowered;
    }

    /** 1 when freshly wrapped, falling as the shell takes damage, 0 without a cocoon. */
    public float getCocoon() {
        return this.f_19804_.m_135370_(COCOON);
    }

    public int volleyBolts() {
        // Stone 9, evolved 7, otherwise 5. The stone wins even when he is not evolved.
        return wearsStone() ? 9 : isEvolved() ? 7 : 5;
    }

    public int volleyTicks() {
        // Gather, then one gap per bolt, then 12 ticks of follow-through. For 7 bolts: 14 + 49 +
        // 12 = 75 ticks.
        return VOLLEY_GATHER + volleyBolts() * VOLLEY_GAP + 12;
    }

    /** True while he streaks through the air; uses the client state ticks. */
    public boolean isStreaking() {
        // Uses the client clock so the body pitch matches what clients saw, not the server's
        // `stateTicks`.
        int t = clientStateTicks;
        return switch (getState()) {
            case FLYBY, DIVE -> true;
            case ARRIVE -> t < ARRIVE_STREAK;
            case RISE -> t < RISE_CLIMB;
            case TURN -> t < 8;
            case RETREAT -> t >= RETREAT_LAUNCH;
            default -> false;
        };
    }
    // ------------------------------------------------------------------------------------
    // controls

    /** Streaks in from the sky to a point ahead of the player and starts the fight. */
    public void arrive(ServerPlayer player, boolean calm, boolean showcase) {
        // The chosen player becomes the preferred target for `target()` until that player is gone.
        this.targetId = player.m_20148_();
        this.calm = calm;
        this.showcase = showcase;
        Vec3 look = flat(player.m_20154_());
        // The floor is sampled 8 blocks ahead of the player along the flat look direction,
        // starting 4 blocks above the player's feet.
        double gy = floor(player.m_20185_() + look.f_82479_ * 8, player.m_20186_() + 4,
                player.m_20189_() + look.f_82481_ * 8);
        // He stops at least 2 blocks above both the player's feet and that floor. On flat ground
        // at the player's height, that is 2 blocks up.
        double hover = Math.max(player.m_20186_() + 2.0, gy + 2.0);
        this.arriveTo = new Vec3(
                player.m_20185_() + look.f_82479_ * 8,
                hover,
                player.m_20189_() + look.f_82481_ * 8);
        // approach from high and far, off to a random side
        Vec3 side = new Vec3(-look.f_82481_, 0, look.f_82479_);
        // He starts 30 blocks further along the look, 18 to a random side and 34 up, about 49
        // blocks from the stopping point (√(30² + 18² + 34²) ≈ 48.8).
        this.arriveFrom = this.arriveTo
                .m_82549_(look.m_82490_(30))
                .m_82549_(side.m_82490_(18 * (this.f_19796_.m_188499_() ? 1 : -1)))
                .m_82520_(0, 34, 0);
        // Placing him at the far point now means tick 1 of ARRIVE eases from here toward
        // `arriveTo`.
        this.m_6034_(this.arriveFrom.f_82479_, this.arriveFrom.f_82480_, this.arriveFrom.f_82481_);
        faceAlong(this.arriveTo.m_82546_(this.arriveFrom));
        setState(State.ARRIVE);
        this.m_5496_(EternitySounds.COMET_FLYBY.get(), 6.0F, 1.3F);
    }

    /** Switches to the evolved form. */
    public void evolve() {
        // Raising the flag mid-fight changes hover speed, cooldowns, bolt count, beam tracking and
        // damage from the next tick.
        this.f_19804_.m_135381_(EVOLVED, true);
    }

    /** Puts the stone on or off; taking it off also ends the empowerment. */
    public void wearStone(boolean on) {
        // Taking the stone off also drops `empowered`, because the empowered bonuses require the
        // stone.
        this.f_19804_.m_135381_(STONE, on);
        if (!on) {
            this.empowered = false;
        }
    }

    /** Wears the stone, evolves, refills his health and rules out the cocoon. */
    public void empower() {
        wearStone(true);
        evolve();
        this.empowered = true;
        // Marking the cocoon as used keeps `choose` from starting a cocoon at low health, and the
        // synced shell is cleared.
        this.cocoonUsed = true;
        this.f_19804_.m_135381_(COCOON, 0F);
        this.m_21153_(this.m_21233_());
    }

    public void setCalm(boolean calm) {
        // Turning calm off also ends showcase mode, so `choose` returns to weighted picks.
        this.calm = calm;
        if (!calm) {
            this.showcase = false;
        }
    }

    public boolean isCalm() {
        return calm;
    }

    /** Sets a secondary opponent he may turn on. */
    public void setFoe(@Nullable LivingEntity foe) {
        // The foe is only a candidate; `choose` decides each time whether to turn on it.
        this.foe = foe;
        this.onFoe = false;
    }

    /** Fights only this foe from now on. */
    public void turnOn(LivingEntity foe) {
        // `alone` makes `target()` return the foe ahead of every player. `script(false)` and
        // `setCalm(false)` make the fight real.
        this.foe = foe;
        this.onFoe = true;
        this.alone = true;
        this.targetId = null;
        script(false);
        setCalm(false);
        // A champion is told to fight back, so both sides target each other.
        if (foe instanceof EntityChampion champion) champion.turnOn(this);
    }

    /** Mortal mode: only the slayer can hurt him. */
    public void mortal(boolean on) {
        this.mortal = on;
        // Marking the cocoon as used blocks it, because mortal mode is decided by the slayer's
        // hits only.
        if (on) this.cocoonUsed = true; // no cocoon in mortal mode
    }

    /** Mortal to the given class, each hit capped at a fraction of max health. */
    public void mortalTo(Class<? extends Entity> who, float cap) {
        // Entering mortal mode first also blocks the cocoon before the class and cap are stored.
        mortal(true);
        this.slayer = who;
        this.slayerCap = cap;
    }

    /** Fights on the players' side: only the foe is a target. */
    public void ally(boolean on) {
        this.ally = on;
    }

    /** Losing makes him fall instead of retreating. */
    public void toTheDeath() {
        this.deathMatch = true;
    }

    /** Lies dead as a persistent corpse. */
    public void lieDead() {
        // `fallen` is set too, so mortal hits are refused afterwards. `puppet` also scripts him,
        // which turns on calm and hides the bar.
        this.corpse = true;
        this.fallen = true;
        this.bolts.clear();
        puppet(true);
        spent();
        this.wearStone(false);
        // DOWNED is held because puppets skip the scripted state switch, which would otherwise
        // turn it into HOVER.
        perform(State.DOWNED);
    }

    public boolean isCorpse() {
        return corpse;
    }

    public boolean fallen() {
        return fallen;
    }

    /** Re-sends the boss bar to a player who already has it. */
    public void rebar(ServerPlayer player) {
        // Removing and re-adding the player sends the bar afresh; players without it are left
        // alone.
        if (this.bossInfo.m_8324_().contains(player)) {
            this.bossInfo.m_6539_(player);
            this.bossInfo.m_6543_(player);
        }
    }

    /** True while he fights only his foe. */
    public boolean fightingAlone() {
        // Checks `foeFair` too, so a foe that left range or died ends the one-on-one as seen from
        // outside.
        return alone && foeFair();
    }

    /** Makes him fight the given player. */
    public void engage(Player player) {
        // Switches the preferred target, drops any foe focus, and leaves scripted and calm modes.
        this.targetId = player.m_20148_();
        this.alone = false;
        this.onFoe = false;
        script(false);
        setCalm(false);
        // idle or scripted poses switch to hovering; running moves finish
        if (getState() == State.HOVER || getState() == State.STAND
                || getState() == State.WALK || getState() == State.CARRY) hover(20);
    }

    /** Knocks him back unless a wall is in the way; strong hits stagger him. */
    public void knocked(Vec3 direction, double strength, double lift) {
        State s = getState();
        // Ignored while scripted and in states whose motion is fixed by their own script, so it
        // cannot break an arrival, retreat or cocoon.
        if (scripted || s == State.ARRIVE || s == State.RETREAT || s == State.COCOON
                || s == State.EMERGE) return;
        // Distance capped at 4 blocks and lift at 2. A strength of 2 moves him 2.8 blocks
        // sideways.
        double far = Math.min(4.0, strength * 1.4);
        Vec3 to = m_20182_().m_82520_(direction.f_82479_ * far, Math.min(2.0, lift),
                direction.f_82481_ * far);
        // Casts from his chest to the destination raised by 60% of his height. On a block hit he
        // stays put, but a strong hit still staggers him.
        BlockHitResult wall = this.m_9236_().m_45547_(new ClipContext(chest(),
                to.m_82520_(0, this.m_20206_() * 0.6, 0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, null));
        if (wall == null || wall.m_6662_() != HitResult.Type.BLOCK) {
            this.m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        }
        // The stagger threshold 1.4 matches a knock distance of 1.96 blocks. An ongoing stagger or
        // slam is not restarted, and live bolts are dropped.
        if (strength >= 1.4 && s != State.STAGGER && s != State.SLAM) {
            this.bolts.clear();
            this.staggerFor = 34;
            setState(State.STAGGER);
        }
    }

    /** Who beat him, unless it was a player in a normal fight. */
    @Nullable
    public Entity beatenBy() {
        return beatenBy;
    }

    public boolean isShowcase() {
        return showcase;
    }

    /** Queues a move for his next choice. */
    public void order(Move move) {
        // The queued move is taken at the next choice, even over the low-health cocoon.
        this.pendingMove = move;
        // Zeroing the cooldown makes the next hovering tick choose at once.
        if (getState() == State.HOVER) this.cooldown = 0;
    }

    /** Leaves silently, skipping the wait before the climb. */
    public void dismiss() {
        // Without a spoken line. If he is already retreating, only the clock jump below applies.
        retreat(false);
        // The next server tick adds 1, landing exactly on RETREAT_LAUNCH, so the climb starts at
        // once.
        this.stateTicks = RETREAT_LAUNCH - 1;
    }
    // ------------------------------------------------------------------------------------
    // tick

    @Override
    public void m_8107_() {
        // These flags and the zeroed motion are reapplied every tick before the server logic. Only
        // the direct position updates in the state handlers move him.
        this.f_19794_ = true;
        this.m_20256_(Vec3.f_82478_);
        if (!this.m_9236_().f_46443_) {
            serverTick();
        }
        // The base tick runs after the server logic, so it works on this tick's new position.
        super.m_8107_();
    }

    @Override
    public void m_8119_() {
        // After the base tick, facing and position are synced in both directions. Body and head
        // yaw are copied from the current and previous yaw so the model does not lag.
        super.m_8119_();
        syncFacing();
        syncSpot();
        this.f_20883_ = this.m_146908_();
        this.f_20884_ = this.f_19859_;
        if (this.m_9236_().f_46443_) {
            clientTick();
        }
    }

    /** No standard movement physics — he flies where his moves say. */
    @Override
    public void m_7023_(Vec3 travelVector) {
        float sw = (float) travelVector.f_82479_;
        float sd = (float) travelVector.f_82480_;
        float sh = (float) travelVector.f_82481_;
        this.m_6478_(MoverType.SELF, this.m_20184_());
    }

    private void serverTick() {
        // The clock advances before anything else, even when `hitStop` later undoes it.
        this.stateTicks++;
        if (this.scripted) { // scripted: the director drives him
            scriptedTick();
            return;
        }
        // `target()` runs first because it can change the targeting fields, switch to a foe, or
        // dismiss him.
        LivingEntity target = target();

        // Bolts keep flying during a hit-stop freeze, because they advance before the freeze
        // check.
        tickBolts();

        // Every 5 ticks the bar shows health over max health. The name prefers cocoon, then
        // beaten, then stone, then evolved; the colour is purple when empowered, red when evolved,
        // yellow otherwise.
        if (this.f_19797_ % 5 == 0) {
            this.bossInfo.m_142711_(this.m_21223_() / this.m_21233_());
            State state = getState();
            this.bossInfo.m_6456_(Component.m_237113_(
                    state == State.COCOON ? "Adam Warlock (cocooned)"
                            : state == State.RETREAT ? "Adam Warlock (beaten)"
                            : empowered ? "Adam Warlock (Power Stone)"
                            : isEvolved() ? "Adam Warlock (Evolved)" : "Adam Warlock"));
            this.bossInfo.m_6451_(empowered ? BossEvent.BossBarColor.PURPLE
                    : isEvolved() ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.YELLOW);
        }

        // Undoing the increment holds the move at the impact tick. A `hitStop` of 4 delays the
        // rest of the move by 4 ticks.
        if (hitStop > 0) {
            hitStop--;
            this.stateTicks--; // freeze the move at impact
            return;
        }

        // with no target for over 100 ticks he leaves
        if (target == null && getState() != State.RETREAT && !ally) {
            // Allies are exempt. A non-ally with no target for 101 ticks in a row speaks and
            // leaves.
            if (++this.lonely > 100) {
                say("Hm. Gone already.");
                dismiss();
            }
        } else {
            this.lonely = 0;
        }

        // Scripted-only states such as STAND or DOWNED do nothing here when he is not scripted.
        switch (getState()) {
            case ARRIVE -> arriving(target);
            case RETREAT -> retreating(target);
            case HOVER -> hovering(target);
            case TAUNT -> taunting(target);
            case WINDUP -> windup(target);
            case FLYBY -> flyby(target);
            case TURN -> turning(target);
            case COMBO -> combo(target);
            case VOLLEY -> volley(target);
            case BEAM -> beam(target);
            case RISE -> rising(target);
            case DIVE -> diving();
            case SLAM -> slammed(target);
            case COCOON -> cocooned(target);
            case EMERGE -> emerging(target);
            case STAGGER -> staggered(target);
            default -> {
            }
        }
    }
    // ------------------------------------------------------------------------------------
    // target + attention

    @Nullable
    private LivingEntity target() {
        // A foe that is no longer fair is forgotten, together with the modes that depend on it.
        if (foe != null && !foeFair()) {
            this.foe = null;
            this.onFoe = false;
            this.alone = false; // the foe is gone: drop the one-on-one too
        }
        // An ally only ever fights the foe, and has no target while the foe is not fair.
        if (ally) return foeFair() ? foe : null;
        // a focused rival takes priority
        if (focus != null) {
            // A rival chosen by `pickFocus` comes first unless he fights the foe alone; an unfair
            // focus is dropped.
            if (fairRival(focus) && !alone) return focus;
            this.focus = null;
        }
        if (alone && foe != null) return foe;
        if (onFoe && foe != null) return foe;
        // Order after that: foe modes, then the preferred player, a replacement for that player,
        // the foe, a dismissal, and finally the nearest player.
        if (targetId != null) {
            Player preferred = this.m_9236_().m_46003_(targetId);
            // The preferred player wins while fair and within 96 blocks, compared as squared
            // distances.
            if (preferred instanceof ServerPlayer p && isFair(p) && p.m_20280_(this) < 96 * 96) {
                return p;
            }
            // the chosen player is gone or dead: switch to the nearest other fair player
            if (preferred != null && (preferred.m_213877_() || preferred.m_21223_() <= 0) && getState() != State.RETREAT) {
                ServerPlayer replacement = null;
                for (Player peer : this.m_9236_().m_6907_()) {
                    if (peer == preferred) continue;
                    if (!(peer instanceof ServerPlayer s) || !isFair(s) || peer.m_7500_()
                            || peer.m_20280_(this) >= 96 * 96) continue;
                    if (replacement == null || peer.m_20280_(this) < replacement.m_20280_(this)) {
                        replacement = s;
                    }
                }
                if (replacement != null) {
                    this.targetId = replacement.m_20148_();
                    return replacement;
                }
            }
            // With no replacement, a fair foe becomes his one-on-one opponent.
            if (preferred != null && (preferred.m_213877_() || preferred.m_21223_() <= 0) && foeFair()
                    && getState() != State.RETREAT) {
                say("Then it's you and me, Elder.");
                turnOn(foe);
                return foe;
            }
            // A removed player with no replacement and no foe ends the fight. A dead but still
            // present player instead falls through to the nearest-player search.
            if (preferred != null && preferred.m_213877_()
                    && getState() != State.RETREAT) {
                say("Pathetic.");
                this.targetId = null;
                dismiss();
                return null;
            }
        }
        Player nearest = null;
        // The fallback search uses 64 blocks, shorter than the 96 used for the preferred player;
        // whoever is found becomes the new preferred target.
        double best = 64 * 64.0;
        for (Player p : this.m_9236_().m_6907_()) {
            double d = p.m_20280_(this);
            if (p instanceof ServerPlayer && isFair(p) && d < best) {
                nearest = p;
                best = d;
            }
        }
        if (nearest != null) {
            this.targetId = nearest.m_20148_();
        } else if (foeFair()) {
            return foe;
        }
        return nearest;
    }

    private static boolean isFair(LivingEntity e) {
        // Fair means not removed, at positive health, and not a player caught by the player check.
        return !e.m_213877_() && !(e instanceof Player p && p.m_5833_()) && e.m_21223_() > 0;
    }

    private boolean foeFair() {
        // An `EntityEternity` foe stays in reach up to 128 blocks, others up to 64. A drifting
        // champion or a dying `EntityEternity` does not count.
        double range = foe instanceof EntityEternity ? 128 : 64;
        return foe != null && foe.m_9236_() == this.m_9236_() && isFair(foe)
                && foe.m_20280_(this) < range * range
                && !(foe instanceof EntityChampion c && c.getState() == EntityChampion.State.DRIFT)
                && !(foe instanceof EntityEternity e && e.isDying());
    }

    private List<LivingEntity> victims() {
        // Starts from every player in the level unfiltered; callers check `isFair` and distance
        // themselves.
        List<LivingEntity> out = new ArrayList<>(this.m_9236_().m_6907_());
        if (foeFair()) {
            out.add(foe);
        }
        // rivals only count when he is not an ally
        if (!ally) {
            // Rivals that are no longer fair are pruned here as well as in `foes`.
            rivals.removeIf(e -> !fairRival(e));
            out.addAll(rivals);
        }
        return out;
    }

    // ------------------------------------------------------------------------------------
    // rivals: non-player mobs that hit him, synthezoids among them

    /** First lines for each synthezoid variant, indexed by ordinal. */
    private static final String[][] SYNTH_FIRST = {
            {"The Mind Stone's child. Let's see what you're made of.",
             "Vision. I've read about you. You're smaller than I imagined."},
            {"A colder copy. Whoever rebuilt you forgot the soul.", "White as a corpse. Fitting."},
            {"Ultron. I was told you were scrap. Let me finish the job.",
             "So you're the one who wanted to replace them. Get in line."}
    };
    /**
     * Random lines for later meetings with synthezoids and for some hits on them.
     */
    private static final String[] SYNTH_LINES = {
            "We were both made to be perfect. Only one of us was.",
            "I was grown. You were assembled.",
            "Metal and wire. I expected more.",
            "You fight like you're following instructions.",
            "Stay down, machine.",
            "Whoever built you should have built two."
    };

    /**
     * Non-player mobs that hurt him. Entries are pruned once they are unfair, removed or beyond 64
     * blocks.
     */
    private final List<LivingEntity> rivals = new ArrayList<>();
    /**
     * Overrides the usual targeting in `target()` while it stays a fair rival.
     */
    @Nullable private LivingEntity focus;
    /**
     * Variants already greeted, so each variant's first line plays once per entity.
     */
    private final Set<EntitySynthezoid.Variant> metSynths = EnumSet.noneOf(
            EntitySynthezoid.Variant.class);

    private boolean fairRival(@Nullable LivingEntity e) {
        // Within 64 blocks in the same level, fair, and not a player caught by the second player
        // check.
        return e != null && e.m_9236_() == this.m_9236_() && isFair(e)
                && e.m_20280_(this) < 64 * 64 && !(e instanceof Player p && p.m_7500_());
    }

    private void addRival(LivingEntity e) {
        // Players and the current foe are kept out, so the same entity is not counted twice in
        // `victims` and `foes`.
        if (!rivals.contains(e) && !(e instanceof Player) && e != foe) rivals.add(e);
    }

    /** All fair opponents: players, rivals and the foe. */
    private List<LivingEntity> foes() {
        // Unlike `victims`, players here must pass `fairRival`, so distance and both player checks
        // apply.
        rivals.removeIf(e -> !fairRival(e));
        List<LivingEntity> out = new ArrayList<>();
        for (Player p : this.m_9236_().m_6907_()) {
            if (p instanceof ServerPlayer s && fairRival(p)) out.add(s);
        }
        if (foeFair()) out.add(foe);
        out.addAll(rivals);
        return out;
    }

    /**
     * Picks a new focus among several opponents, or null to keep the current one. Whoever just
     * hit him is likely picked; otherwise, now and then, a nearer opponent.
     */
    @Nullable
    private LivingEntity pickFocus(LivingEntity current) {
        // Focus switching is off in ally, alone, showcase and scripted fights.
        if (ally || alone || showcase || scripted) return null;
        List<LivingEntity> all = foes();
        // With fewer than two opponents there is nothing to switch to.
        if (all.size() < 2) return null;

        // whoever hit him in the last 60 ticks
        LivingEntity struck = this.m_21188_();
        // Whoever hurt him in the last 60 ticks, if it is still an opponent and not the current
        // target, is picked with a 55% chance.
        if (struck != null && struck != current && all.contains(struck)
                && this.f_19797_ - this.m_21213_() < 60 && this.f_19796_.m_188503_(100) < 55) {
            return struck;
        }
        // Otherwise only 35% of choices consider a switch at all.
        if (this.f_19796_.m_188503_(100) >= 35) return null; // otherwise keep the current target

        // weighted toward nearer opponents, never the current one
        double total = 0;
        // Each weight is 1 / (1 + distance). Opponents 4 and 9 blocks away weigh 0.2 and 0.1, so
        // the nearer one wins about two thirds of the time.
        double[] weight = new double[all.size()];
        for (int i = 0; i < all.size(); i++) {
            LivingEntity candidate = all.get(i);
            // The current target weighs 0 and can never be picked.
            weight[i] = candidate == current ? 0 : 1.0 / (1.0 + candidate.m_20270_(this));
            total += weight[i];
        }
        double pick = this.f_19796_.m_188500_() * total;
        for (int i = 0; i < all.size(); i++) {
            pick -= weight[i];
            // The `weight[i] > 0` test skips the current target even when the running sum lands at
            // or below 0 on its slot.
            if (pick <= 0 && weight[i] > 0) return all.get(i);
        }
        return null;
    }

    private void focusOn(LivingEntity next) {
        // A player focus also becomes the preferred target, so `target()` keeps it after the focus
        // is cleared.
        this.focus = next;
        if (next instanceof Player) this.targetId = next.m_20148_();
        // the first meeting with each variant gets its own line
        if (next instanceof EntitySynthezoid s) {
            EntitySynthezoid.Variant v = s.getVariant();
            // `add` returns true only for an unseen variant. That gives the variant's first line;
            // later meetings speak one time in four.
            if (metSynths.add(v)) {
                String[] lines = SYNTH_FIRST[v.ordinal()];
                say(lines[this.f_19796_.m_188503_(lines.length)]);
            } else if (this.f_19796_.m_188503_(4) == 0) {
                say(SYNTH_LINES[this.f_19796_.m_188503_(SYNTH_LINES.length)]);
            }
        }
    }

    // ------------------------------------------------------------------------------------
    // arrive

    private void arriving(@Nullable LivingEntity target) {
        // A scripted or restored arrival without endpoints skips straight to hovering.
        if (arriveFrom == null || arriveTo == null) {
            hover(30);
            return;
        }
        // streak in, accelerating, then stop at the mark
        if (this.stateTicks <= ARRIVE_STREAK) {
            // Progress is eased by p²·(0.4 + 0.6p). At tick 7, p = 0.5 gives 0.175 of the way; at
            // tick 14 the value is 1, so he stops exactly on `arriveTo`.
            double p = this.stateTicks / 14.0;
            Vec3 at = arriveFrom.m_82549_(arriveTo.m_82546_(arriveFrom).m_82490_(p * p * (0.4 + 0.6 * p)));
            this.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            faceAlong(arriveTo.m_82546_(arriveFrom));
            // At the stop, a shockwave effect and sounds play, and players within 7 blocks are
            // pushed outward.
            if (this.stateTicks == 14) {
                fx(FX_ARRIVE, this.m_20185_(), this.m_20186_() + 1, this.m_20189_(), 3.5, 0, 0, 0, 30);
                this.sound(SoundEvents.f_11913_, 4.0F, 1.4F);
                this.sound(EternitySounds.COMET_IMPACT.get(), 3.0F, 1.6F);
                for (Player p2 : this.m_9236_().m_6907_()) {
                    if (p2.m_20270_(this) < 7 && !p2.m_5833_()) {
                        push(p2, flat(p2.m_20182_().m_82546_(m_20182_())), 0.6, 0.3);
                    }
                }
            }
            return;
        }
        if (target != null) face(target, 0.15F);
        // Scripted arrivals skip the greeting so the director controls speech.
        if (this.stateTicks == 20 && !scripted) {
            say(ARRIVALS[this.f_19796_.m_188503_(ARRIVALS.length)]);
        }
        // Showcase fights start choosing sooner.
        if (this.stateTicks >= ARRIVE_TICKS) hover(showcase ? 20 : 25);
    }

    // ------------------------------------------------------------------------------------
    // hover / taunt / windup

    private void hover(int ticks) {
        // Switching to HOVER restarts the state clock, so `hovering` starts from tick 1.
        setState(State.HOVER);
        // The cooldown is scaled by form and floored. `hover(20)` gives 20 normally, 13 when
        // evolved, and max(5, 9) = 9 when empowered.
        this.cooldown = Math.max(empowered ? 5 : 8,
                (int) (ticks * (empowered ? 0.45F : isEvolved() ? 0.65F : 1F)));
    }

    /**
     * Circles the target and counts down to the next choice.
     */
    private void hovering(@Nullable LivingEntity target) {
        // With no target, the cooldown does not run down, so he hovers in place.
        if (target == null) return;
        face(target, 0.3F);
        // orbit the target; the radius swells and the direction flips now and then
        this.orbit += (empowered ? 0.03 : isEvolved() ? 0.022 : 0.014)
                * (Math.sin(this.f_19797_ * 0.013) > -0.3 ? 1 : -1);
        // The radius swings between 6 and 9 blocks over time, or stays at 7 in showcase fights.
        double r = showcase ? 7.0 : 7.5 + 1.5 * Math.sin(this.f_19797_ * 0.03);
        // The orbit speed term flips sign while sin(ticks · 0.013) is below -0.3, so he circles
        // one way about 60% of a roughly 480-tick cycle and back the other way for the rest.
        double ox = target.m_20185_() + Math.cos(this.orbit) * r;
        double oz = target.m_20189_() + Math.sin(this.orbit) * r;
        // He stays at least 2.2 blocks above the target's feet and 2 blocks above the floor under
        // the orbit point.
        double gy = Math.max(target.m_20186_() + 2.2, floor(ox, target.m_20186_() + 4, oz) + 2.0);
        // Each tick he moves 10% of the way to the orbit point, at most 0.6 blocks.
        glide(new Vec3(ox, gy, oz), 0.10, 0.6);

        // The cooldown can reach 0 or below; choosing restarts a state, which replaces it.
        if (--this.cooldown <= 0) choose(target);
    }

    private void choose(LivingEntity target) {
        // The earlier value tells whether turning on or off the foe changed the target.
        boolean was = onFoe;
        // turn on the foe when fighting it alone, or sometimes when it is near
        onFoe = alone && foeFair()
                || !showcase && pendingMove == null && foeFair() && foe.m_20270_(this) < 36
                && (grudge || this.f_19796_.m_188503_(100) < (onFoe ? 30 : 45));
        // Cleared every choice, so a foe's hit sways at most the next pick.
        grudge = false; // a grudge lasts for one choice
        // A change of `onFoe` changes what `target()` returns, so the target is looked up again.
        // If none is left, he hovers.
        if (onFoe != was) {
            LivingEntity now = target();
            if (now == null) {
                hover(20);
                return;
            }
            target = now;
            // One time in three, turning on the foe comes with a line.
            if (onFoe && this.f_19796_.m_188503_(3) == 0) {
                say(this.f_19796_.m_188499_() ? "And you. Don't think I've forgotten you, old man."
                        : "Stay out of this, Elder.");
            }
        }

        // maybe switch focus among several opponents
        LivingEntity picked = pickFocus(target);
        // A new focus replaces the target for this move only; the next choice asks `target()`
        // again.
        if (picked != null) {
            focusOn(picked);
            target = picked;
        }

        // Precedence: an ordered move, then the one-time cocoon below 35% health (outside
        // showcases), then the showcase list, then a weighted roll.
        Move next;
        if (pendingMove != null) {
            next = pendingMove;
            this.pendingMove = null;
        } else if (!this.cocoonUsed && !showcase && this.m_21223_() < this.m_21233_() * 0.35F) {
            next = Move.COCOON;
        } else if (showcase) {
            next = SHOWCASE[this.showIndex++ % SHOWCASE.length];
        } else {
            // weighted by range; never the same move twice in a row, except flybys
            double d = target.m_20270_(this);
            // At 12 blocks, unevolved: flyby 40, combo 10, volley 25, dive 18, beam 8 and taunt 6,
            // a total of 107, so a flyby has about a 37% chance.
            int wFly = d > 10 ? 40 : 25;
            int wCombo = d < 9 ? 40 : 10;
            int wVolley = d > 8 ? 25 : 12;
            int wDive = 18;
            int wBeam = empowered ? 30 : isEvolved() ? 22 : 8;
            // Taunts are off right after a taunt and while fighting the foe.
            int wTaunt = lastMove != Move.TAUNT && !onFoe ? 6 : 0;
            // Rerolls when the pick repeats the last move; flybys may repeat. The cocoon is not
            // among the weighted moves.
            do {
                int roll = this.f_19796_.m_188503_(wFly + wCombo + wVolley + wDive + wBeam + wTaunt);
                // The roll walks through the weights in order, subtracting each until it goes
                // negative. With the totals above, a roll of 70 skips flyby (40) and combo (10)
                // and lands on volley.
                next = (roll -= wFly) < 0 ? Move.FLYBY
                        : (roll -= wCombo) < 0 ? Move.COMBO
                        : (roll -= wVolley) < 0 ? Move.VOLLEY
                        : (roll -= wDive) < 0 ? Move.DIVE
                        : (roll -= wBeam) < 0 ? Move.BEAM : Move.TAUNT;
            } while (next == lastMove && next != Move.FLYBY);
        }
        // The chosen target is not stored here; each move asks `target()` again on later ticks.
        start(next, target);
    }

    private void start(Move move, LivingEntity target) {
        // Recorded before the switch so the next choice can avoid a repeat.
        this.lastMove = move;
        switch (move) {
            case TAUNT -> {
                setState(State.TAUNT);
                say(TAUNTS[this.f_19796_.m_188503_(TAUNTS.length)]);
            }
            case FLYBY -> {
                // Passes per flyby: 2, 3 when evolved, 4 with the stone's power.
                this.passes = empowered ? 4 : isEvolved() ? 3 : 2;
                this.launchAt = null;
                setState(State.WINDUP);
            }
            case COMBO -> {
                this.launched = false;
                setState(State.COMBO);
            }
            case VOLLEY -> setState(State.VOLLEY);
            case BEAM -> {
                // The beam starts aimed at the target's chest so the first charge tick already
                // points right.
                this.aim = chest(target);
                setState(State.BEAM);
            }
            case DIVE -> {
                this.mark = null;
                setState(State.RISE);
            }
            case COCOON -> {
                // The shell gets max health × the config strength. The synced value 1 shows a full
                // shell to clients.
                this.cocoonUsed = true;
                this.cocoonHealth = (float) (this.m_21233_() * EternityConfig.warlock.cocoonStrength);
                this.f_19804_.m_135381_(COCOON, 1F);
                setState(State.COCOON);
                say("Not... like this.");
                this.sound(SoundEvents.f_11868_, 3.0F, 0.6F);
            }
            default -> {
            }
        }
    }

    /**
     * Faces the target during the taunt, plays a sound at tick 38, and goes back to hovering at
     * 56.
     */
    private void taunting(@Nullable LivingEntity target) {
        if (target != null) face(target, 0.2F);
        if (this.stateTicks == 38) {
            this.sound(SoundEvents.f_12315_, 1.5F, 0.6F);
        }
        if (this.stateTicks >= TAUNT_TICKS) hover(20);
    }

    private void windup(@Nullable LivingEntity target) {
        if (target == null) {
            hover(20);
            return;
        }
        // The first pass has the full count in `passes` and gets the longer gather; after `launch`
        // decrements it, chained passes gather for 9. Evolved with 3 passes: 11, then 9 and 9.
        int gather = passes < (empowered ? 4 : isEvolved() ? 3 : 2) ? WINDUP_CHAINED
                : isEvolved() ? WINDUP_EVOLVED : WINDUP_TICKS;
        // Set up once, on the first tick of the windup.
        if (this.stateTicks == 1) {
            // first pass: start 15 blocks from the target on his side, slightly off-angle
            if (launchAt == null) {
                // A flat unit vector from the target toward him, so the run-up stays on his side.
                Vec3 away = flat(m_20182_().m_82546_(target.m_20182_()));
                // A random turn of up to ±0.6 rad (about ±34°) so passes come in off-angle.
                double a = (this.f_19796_.m_188500_() - 0.5) * 1.2;
                away = new Vec3(
                        away.f_82479_ * Math.cos(a) - away.f_82481_ * Math.sin(a), 0,
                        away.f_82479_ * Math.sin(a) + away.f_82481_ * Math.cos(a));
                // The run-up point is 15 blocks from the target.
                Vec3 p = target.m_20182_().m_82549_(away.m_82490_(15));
                // Height: 1.2 to 2.7 blocks above the target's feet, but at least 1.5 above the
                // floor there.
                launchAt = new Vec3(p.f_82479_, Math.max(
                        target.m_20186_() + 1.2 + this.f_19796_.m_188500_() * 1.5,
                        floor(p.f_82479_, target.m_20186_() + 4, p.f_82481_) + 1.5), p.f_82481_);
            } else {
                launchAt = m_20182_(); // chained: launch where he is
            }
            // The charge effect carries his entity id and lasts the gather time, so clients can
            // attach the glow to him.
            Vec3 c = chest();
            // charge glow attached to him for the whole gather
            fx(FX_CHARGE, c.f_82479_, c.f_82480_, c.f_82481_, 2.5, 0, 0, m_19879_(), gather);
            this.sound(SoundEvents.f_11893_, 2.0F, 1.4F);
            this.sound(SoundEvents.f_12053_, 2.0F, 1.5F);
        }
        // He closes 30% of the gap per tick, at most 1.2 blocks.
        glide(launchAt, 0.30, 1.2);
        face(target, 0.5F);
        // He launches on the last gather tick, however far he still is from the run-up point.
        if (this.stateTicks >= gather) launch(target);
    }

    private void launch(LivingEntity target) {
        // lead the target by five ticks of its motion
        Vec3 lead = new Vec3(target.m_20185_() - target.f_19854_, 0,
                target.m_20189_() - target.f_19856_).m_82490_(5.0);
        Vec3 aim = chest(target).m_82549_(lead);
        // In calm mode the aim moves 3.5 blocks to a random side and 1.2 up.
        if (calm) { // a miss: wide, high, to the side
            Vec3 side = flat(aim.m_82546_(chest())).m_82537_(new Vec3(0, 1, 0));
            aim = aim.m_82549_(side.m_82490_(f_19796_.m_188499_() ? 3.5 : -3.5)).m_82520_(0, 1.2, 0);
        }
        Vec3 c = chest();
        this.dir = aim.m_82546_(c).m_82541_();
        // Aiming 13 blocks past the target makes him streak through instead of stopping on it.
        this.distance = aim.m_82554_(c) + 13; // streak clear past them
        this.travelled = 0;
        // Starting speed; `flyby` adds 0.7 per tick.
        this.speed = 0.5;
        this.landed = false;
        // Counted at launch, so the windup sees the reduced count on chained passes.
        this.passes--;
        faceAlong(this.dir);
        setState(State.FLYBY);
        fx(FX_COMET, c.f_82479_, c.f_82480_, c.f_82481_, dir.f_82479_, dir.f_82480_, dir.f_82481_, 0, 24);
        this.sound(SoundEvents.f_11913_, 3.0F, 1.7F);
        this.sound(SoundEvents.f_11930_, 4.0F, 0.6F);
        this.sound(EternitySounds.COMET_FLYBY.get(), 4.0F, 1.8F);
    }

    // ------------------------------------------------------------------------------------
    // flyby / turn / combo

    private void flyby(@Nullable LivingEntity target) {
        // Speed climbs 0.5 to 1.2, 1.9 and then 2.6, or to 3.0 on the fourth tick when evolved.
        double vmax = isEvolved() ? 3.0 : 2.6;
        this.speed = Math.min(vmax, this.speed + 0.7); // accelerates hard into the pass
        Vec3 from = this.m_20182_();
        Vec3 to = from.m_82549_(dir.m_82490_(speed));
        // skim: never carve the ground
        double gy = floor(to.f_82479_, to.f_82480_ + 2, to.f_82481_);
        // Lifts him to 0.3 above the floor only while more than 4 blocks from the end, so the last
        // part of a pass can dip.
        if (to.f_82480_ < gy + 0.3 && travelled < distance - 4) to = new Vec3(to.f_82479_, gy + 0.3, to.f_82481_);

        // `landed` lets a pass hit only once; later ticks of the same pass just move him.
        if (!landed) {
            for (LivingEntity v : victims()) {
                // Only victims within 8 blocks (64 squared) are tested.
                if (!isFair(v) || v.m_20280_(this) > 64) continue;
                Vec3 vc = new Vec3(v.m_20185_(), v.m_20186_() + v.m_20206_() * 0.5, v.m_20189_());
                // The nearest point on this tick's path, taken at chest height 1.1 above his feet,
                // to the victim's middle.
                Vec3 near = closest(from.m_82520_(0, 1.1, 0), to.m_82520_(0, 1.1, 0), vc);
                // A hit needs that point within 1.8 blocks, so fast passes cannot step over a
                // target between ticks.
                if (near.m_82554_(vc) < 1.8) {
                    this.landed = true;
                    // He snaps to the contact point, and `hitStop` freezes the move there for 4
                    // ticks.
                    this.m_6034_(near.f_82479_, near.f_82480_ - 1.1, near.f_82481_);
                    this.hitStop = 4;
                    // The effect plays halfway between his path and the victim's middle, along the
                    // flight direction.
                    Vec3 spot = near.m_82549_(vc).m_82490_(0.5);
                    fx(FX_HIT, spot.f_82479_, spot.f_82480_, spot.f_82481_, dir.f_82479_, dir.f_82480_, dir.f_82481_,
                            v.m_19879_(), 1);
                    this.sound(EternitySounds.COMET_IMPACT.get(), 4.0F, 1.5F);
                    this.sound(SoundEvents.f_12057_, 3.0F, 0.6F);
                    this.sound(SoundEvents.f_11913_, 2.5F, 1.3F);
                    // Costs 30% of the victim's fraction-based damage plus a strong shove along
                    // the pass.
                    harm(v, 0.30F);
                    push(v, dir, 2.4, 0.8);
                    if (this.f_19796_.m_188503_(3) == 0) {
                        say(LANDED[this.f_19796_.m_188503_(LANDED.length)]);
                    }
                    return; // the pass ends with the hit
                }
            }
        }

        // Reached only on ticks without a new hit.
        this.m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        this.travelled += speed;
        // The pass ends at the planned distance or after 30 ticks, whichever comes first. The last
        // speed carries into the turn.
        if (this.travelled >= distance || this.stateTicks > 30) {
            this.velocity = dir.m_82490_(speed);
            setState(State.TURN);
        }
    }

    private void turning(@Nullable LivingEntity target) {
        // brake and curve back toward the target
        Vec3 want = target != null ? chest(target).m_82546_(chest()).m_82541_() : dir;
        // Each tick keeps 82% of the velocity and adds 0.12 toward the target, so the speed
        // settles near 0.12 / 0.18 ≈ 0.67 blocks per tick toward it.
        this.velocity = this.velocity.m_82490_(0.82)
                .m_82549_(want.m_82490_(0.12))
                .m_82520_(0, 0.03, 0); // faint lift through the brake
        // The next position, held at least 1 block above the floor there.
        Vec3 to = this.m_20182_().m_82549_(velocity);
        double gy = floor(to.f_82479_, to.f_82480_ + 2, to.f_82481_);
        this.m_6034_(to.f_82479_, Math.max(to.f_82480_, gy + 1), to.f_82481_);
        // nose follows the travel vector while he still has way on
        if (this.stateTicks < TURN_TICKS * 2 / 3 && this.velocity.m_82556_() > 0.04) {
            // atan2 gives a heading angle from +x; subtracting 90° converts it to the yaw
            // convention `facing` reads back, where yaw 0 faces +z.
            float yaw = (float) Math.toDegrees(Math.atan2(this.velocity.f_82481_, this.velocity.f_82479_)) - 90F;
            this.m_146922_(this.m_146908_() + Mth.m_14177_(yaw - this.m_146908_()) * 0.5F);
            this.f_20885_ = this.m_146908_();
        } else if (target != null) {
            face(target, 0.35F);
        }

        // Chains another windup from the turn point while passes are left and the target is within
        // 48 blocks; otherwise the flyby ends.
        if (this.stateTicks >= TURN_TICKS) {
            if (passes > 0 && target != null && target.m_20270_(this) < 48) {
                this.launchAt = m_20182_(); // chained: launch from where he turned
                setState(State.WINDUP);
            } else {
                hover(40);
            }
        }
    }

    private void combo(@Nullable LivingEntity target) {
        if (target == null) {
            hover(20);
            return;
        }
        // The combo runs on a fixed tick timeline; see the COMBO constants.
        int t = this.stateTicks;
        // close to melee range in front of the target
        if (t < COMBO_BLINK || !launched) {
            Vec3 off = flat(m_20182_().m_82546_(target.m_20182_()));
            // Stays 1.7 blocks out before the jab and 1.5 after it; calm mode keeps 3.2, out of
            // reach of `strike`.
            double reach = calm ? 3.2 : t < COMBO_JAB ? 1.7 : 1.5; // calm: stay out of reach
            // Keeps to the target's foot height or the floor under it, whichever is higher.
            double gy = Math.max(target.m_20186_(), floor(target.m_20185_(), target.m_20186_() + 2, target.m_20189_()) + 0.05);
            // Follows the target until the blink, or for the whole combo when the uppercut missed.
            glide(new Vec3(target.m_20185_() + off.f_82479_ * reach, gy, target.m_20189_() + off.f_82481_ * reach),
                    t < COMBO_JAB ? 0.45 : 0.30, 1.6);
            face(target, 0.6F);
        }

        if (t == 2) {
            this.sound(SoundEvents.f_11893_, 1.5F, 1.8F);
        }
        // Jab and cross are light hits: 7% and 9% with growing shoves.
        if (t == COMBO_JAB) {
            strike(target, 0.07F, 0.4, 0.15, false);
        } else if (t == COMBO_CROSS) {
            strike(target, 0.09F, 0.7, 0.2, false);
        } else if (t == COMBO_UPPER) {
            // The uppercut hits 14% and lifts 1.25. Only a landed uppercut continues into the
            // blink and hammer.
            this.launched = strike(target, 0.14F, 0.35, 1.25, true) && !calm;
        } else if (t == COMBO_BLINK && launched) {
            // blink above and behind the target
            Vec3 from = chest();
            // The blink goes 0.8 blocks from the target toward his side and 3.4 up, with an effect
            // from the old chest to the new spot.
            Vec3 behind = flat(m_20182_().m_82546_(target.m_20182_())).m_82490_(0.8);
            Vec3 to = target.m_20182_().m_82549_(behind).m_82520_(0, 3.4, 0);
            this.m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
            fx(FX_BLINK, from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_ + 1.1, to.f_82481_, 0, 10);
            this.sound(SoundEvents.f_11852_, 2.0F, 1.5F);
            face(target, 1.0F);
        } else if (t > COMBO_BLINK && t < COMBO_HAMMER && launched) {
            // settle above him
            Vec3 behind = flat(m_20182_().m_82546_(target.m_20182_())).m_82490_(0.8);
            glide(target.m_20182_().m_82549_(behind).m_82520_(0, 2.6, 0), 0.5, 1.5);
            face(target, 0.8F);
        } else if (t == COMBO_HAMMER && launched) {
            Vec3 c = chest(target);
            // The hammer lands only if the target's chest is within 4.5 blocks; otherwise it plays
            // a miss sound.
            if (c.m_82554_(chest()) < 4.5) {
                fx(FX_HIT, c.f_82479_, c.f_82480_ + 0.4, c.f_82481_, 0, -1, 0, target.m_19879_(), 2);
                this.sound(EternitySounds.COMET_IMPACT.get(), 4.0F, 1.2F);
                this.sound(SoundEvents.f_11913_, 2.0F, 1.1F);
                harm(target, 0.20F);
                // armour carriers are flung through the armour
                if (EntityDestroyerArmor.carrier(target) != null) {
                    EntityDestroyerArmor.fling(target, 0, -2.4, 0);
                } else {
                    // Anyone else keeps a fifth of their horizontal motion and is driven downward
                    // at 2.4.
                    target.m_20256_(target.m_20184_().m_82542_(0.2, 1, 1));
                    target.m_20256_(target.m_20184_().m_82542_(1, 1, 0.2));
                    target.m_20256_(target.m_20184_().m_193103_(Direction.Axis.Y, -2.4));
                    target.f_19864_ = true;
                }
                // A short freeze after the hammer lands.
                this.hitStop = 3;
            } else {
                this.sound(SoundEvents.f_12317_, 2.0F, 0.6F); // missed
            }
        }

        // The combo ends at 44 ticks, or at 27 when the uppercut missed.
        if (t >= COMBO_TICKS || (t >= COMBO_BLINK && !launched)) {
            hover(35);
        }
    }

    /**
     * Lands a melee hit when he is not calm, within 3.3 blocks of the target's chest, and facing
     * it. Returns whether it landed.
     */
    private boolean strike(LivingEntity target, float fraction, double push, double lift, boolean heavy) {
        Vec3 c = chest(target);
        // His flat facing, not the direction to the target, so the target must be in front of him.
        Vec3 dirTo = facing();
        double reach = chest().m_82554_(c);
        // Facing means a dot product of at least 0.3 with the flat direction to the target, about
        // 72.5° either side.
        if (!calm && !(reach > 3.3) && !(dirTo.m_82526_(flat(c.m_82546_(chest()))) < 0.3)) {
            // The effect shows midway between the two chests; heavy hits tilt it upward.
            Vec3 spot = chest().m_82549_(c).m_82490_(0.5);
            fx(FX_HIT, spot.f_82479_, spot.f_82480_, spot.f_82481_, dirTo.f_82479_, heavy ? 0.8 : 0, dirTo.f_82481_,
                    target.m_19879_(), heavy ? 1 : 0);
            this.sound(SoundEvents.f_12316_, 2.0F, heavy ? 0.6F : 0.85F);
            this.sound(SoundEvents.f_12057_, 2.0F, heavy ? 0.7F : 1.1F);
            if (heavy) this.sound(EternitySounds.COMET_IMPACT.get(), 3.0F, 1.6F);
            harm(target, fraction);
            push(target, dirTo, push, lift);
            // The freeze is 3 ticks for the uppercut and 1 for the others.
            this.hitStop = heavy ? 3 : 1;
            return true;
        }
        // a miss: only the whoosh; calm mode still shows a harmless hit flash
        this.sound(SoundEvents.f_12317_, 1.5F, heavy ? 0.6F : 0.9F);
        // In calm mode a harmless flash appears 1.3 blocks ahead of him, so the swing still shows.
        if (calm) {
            Vec3 touch = chest().m_82549_(dirTo.m_82490_(1.3)).m_82520_(0, heavy ? 0.6 : 0, 0);
            fx(FX_HIT, touch.f_82479_, touch.f_82480_, touch.f_82481_, dirTo.f_82479_, heavy ? 0.8 : 0, dirTo.f_82481_, -1, heavy ? 1 : 0);
        }
        return false;
    }

    // ------------------------------------------------------------------------------------
    // volley

    private void volley(@Nullable LivingEntity target) {
        if (target == null) {
            hover(20);
            return;
        }
        int t = this.stateTicks;
        // hold 10 blocks off the target and aim
        face(target, 0.4F);
        // The flat direction from the target to him; he hangs 10 blocks out along it.
        Vec3 off = flat(m_20182_().m_82546_(target.m_20182_()));
        // At least 2.5 blocks above the target's feet and 2 above the floor under him.
        double gy = Math.max(target.m_20186_() + 2.5, floor(m_20185_(), target.m_20186_() + 4, m_20189_()) + 2.0);
        // A slow 6% glide, at most 0.4 blocks per tick, so he barely drifts while firing.
        glide(new Vec3(target.m_20185_() + off.f_82479_ * 10, gy, target.m_20189_() + off.f_82481_ * 10), 0.06, 0.4);

        // The gather glow is attached to him for the full gather.
        if (t == 1) {
            Vec3 c = chest();
            fx(FX_CHARGE, c.f_82479_, c.f_82480_, c.f_82481_, 1.8, 0, 0, m_19879_(), VOLLEY_GATHER);
            this.sound(SoundEvents.f_11868_, 2.0F, 1.6F);
        }
        // release: alternate hands, lead the target, spawn sequentially
        int k = t - VOLLEY_GATHER;
        // `k` counts from the end of the gather; a bolt leaves on each multiple of 7 until the
        // count is reached.
        if (k >= 0 && k % VOLLEY_GAP == 0 && k / VOLLEY_GAP < volleyBolts()) {
            int i = k / VOLLEY_GAP;
            // Even bolts leave from the right hand, odd ones from the left.
            Vec3 hand = hand(i % 2 == 0);
            double speed = isEvolved() ? 1.5 : 1.15;
            Vec3 aim = chest(target);
            // Ticks of flight to the target. At 11.5 blocks and speed 1.15 that is 10 ticks, so
            // the aim leads by 8 ticks of the target's motion.
            double flightT = aim.m_82554_(hand) / speed;
            aim = aim.m_82549_(new Vec3(target.m_20185_() - target.f_19854_, 0, target.m_20189_() - target.f_19856_).m_82490_(flightT * 0.8));
            // In calm mode the bolts go 3 blocks wide, alternating sides.
            if (calm) { // the bolt goes wide to the side
                Vec3 side = flat(aim.m_82546_(hand)).m_82537_(new Vec3(0, 1, 0));
                aim = aim.m_82549_(side.m_82490_(i % 2 == 0 ? 3 : -3));
            }
            Vec3 vel = aim.m_82546_(hand).m_82541_().m_82490_(speed);
            // The id is sent with the spawn effect and again with the burst, so clients can retire
            // the right visual.
            Bolt bolt = new Bolt(this.nextBolt++, hand, vel);
            this.bolts.add(bolt);
            fx(FX_BOLT_SPAWN, hand.f_82479_, hand.f_82480_, hand.f_82481_, vel.f_82479_, vel.f_82480_, vel.f_82481_,
                    bolt.id, 50);
            this.sound(SoundEvents.f_11705_, 2.0F, 1.5F + this.f_19796_.m_188501_() * 0.2F);
            this.sound(SoundEvents.f_11928_, 1.5F, 0.7F);
        }

        // The volley ends after the follow-through.
        if (t >= volleyTicks()) {
            hover(35);
        }
    }

    private void tickBolts() {
        // Iterates a copy because bursting removes from the list. The `contains` check skips bolts
        // already removed on this tick.
        for (Bolt bolt : new ArrayList<>(this.bolts)) {
            if (!this.bolts.contains(bolt)) continue;
            bolt.age++;
            Vec3 next = bolt.pos.m_82549_(bolt.vel);
            // Bolts burst after 50 ticks even without a hit.
            boolean burst = bolt.age > 50;
            // A block in the way clips the step to the hit point and bursts the bolt there.
            BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(bolt.pos, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
            if (hit != null && hit.m_6662_() == HitResult.Type.BLOCK) {
                next = hit.m_82450_();
                burst = true;
            }
            // Any fair victim whose middle is within 1.1 blocks of this tick's path triggers the
            // burst.
            for (LivingEntity e : victims()) {
                if (!isFair(e)) continue;
                Vec3 ec = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0);
                if (closest(bolt.pos, next, ec).m_82554_(ec) < 1.1) {
                    burst = true;
                }
            }
            // The burst happens at the clipped or full next position.
            bolt.pos = next;
            if (burst) {
                this.bolts.remove(bolt);
                fx(FX_BOLT_BURST, next.f_82479_, next.f_82480_, next.f_82481_, 2.6, 0, 0, bolt.id, 14);
                this.m_9236_().m_6263_(null, next.f_82479_, next.f_82480_, next.f_82481_,
                        SoundEvents.f_11913_, SoundSource.HOSTILE, 1.6F, 1.6F);
                // The burst hits every fair victim within 2.8 blocks for 9%, including ones it did
                // not touch directly.
                for (LivingEntity e : victims()) {
                    double d = Math.sqrt(e.m_20275_(next.f_82479_, next.f_82480_, next.f_82481_));
                    if (isFair(e) && d < 2.8) {
                        harm(e, 0.09F);
                        push(e, flat(e.m_20182_().m_82546_(next)), 0.7, 0.35);
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------
    // beam

    private void beam(@Nullable LivingEntity target) {
        int t = this.stateTicks;
        // the aim follows the target while charging, then tracks it at a capped rate
        if (target != null) {
            // The aim point is the target's chest.
            Vec3 want = chest(target);
            // In calm mode the aim sits 4 blocks to the side.
            if (calm) { // a miss: aim 4 blocks to the side
                want = want.m_82549_(flat(want.m_82546_(chest())).m_82537_(new Vec3(0, 1, 0)).m_82490_(4));
            }
            // While charging he holds 9 blocks out, and the aim snaps to the target every tick.
            if (t < BEAM_CHARGE) {
                this.aim = want;
                Vec3 off = flat(m_20182_().m_82546_(target.m_20182_()));
                double gy = Math.max(target.m_20186_() + 2.2, floor(m_20185_(), target.m_20186_() + 4, m_20189_()) + 2.0);
                glide(new Vec3(target.m_20185_() + off.f_82479_ * 9, gy, target.m_20189_() + off.f_82481_ * 9), 0.08, 0.5);
            } else if (this.aim != null) {
                Vec3 step = want.m_82546_(this.aim);
                // While firing, the aim moves at most 0.34 blocks per tick (0.5 when evolved). A
                // 3-block sidestep takes about 9 ticks to be covered again.
                double cap = Math.min(step.m_82553_(), isEvolved() ? 0.50 : 0.34); // blocks/tick
                if (cap > 0.001) this.aim = this.aim.m_82549_(step.m_82541_().m_82490_(cap));
            }
        }
        // Without an aim the beam is cancelled.
        if (this.aim == null) {
            hover(20);
            return;
        }
        faceToward(this.aim, 0.5F);
        // Charge effects play once, attached to him for the charge time.
        if (t == 1) {
            Vec3 c = hands();
            fx(FX_CHARGE, c.f_82479_, c.f_82480_, c.f_82481_, 3.0, 0, 0, m_19879_(), BEAM_CHARGE);
            this.sound(SoundEvents.f_11868_, 3.0F, 0.8F); // the charge builds
            this.sound(SoundEvents.f_12001_, 2.0F, 0.5F);
        }
        // Fires during ticks 26 to 65.
        if (t >= BEAM_CHARGE && t < BEAM_CHARGE + BEAM_FIRE) {
            Vec3 from = hands();
            Vec3 dirTo = this.aim.m_82546_(from).m_82541_();
            // The beam reaches 40 blocks from his hands, cut short by the first block.
            Vec3 far = from.m_82549_(dirTo.m_82490_(40));
            BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(from, far,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
            Vec3 end = hit != null && hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : far;
            // The beam effect is resent every tick with a 3-tick life, so it follows the aim.
            fx(FX_BEAM, from.f_82479_, from.f_82480_, from.f_82481_, end.f_82479_, end.f_82480_, end.f_82481_, t, 3);
            if (t == BEAM_CHARGE) {
                this.sound(SoundEvents.f_11913_, 3.0F, 0.8F);
                this.sound(SoundEvents.f_11931_, 4.0F, 0.5F);
            }
            // A hum plays every 8 ticks.
            if (t % 8 == 0) {
                this.sound(SoundEvents.f_11702_, 3.0F, 0.5F);
            }
            // slight recoil against the beam
            Vec3 hold = dirTo.m_82490_(-0.03);
            this.m_6034_(m_20185_() + hold.f_82479_, m_20186_() + hold.f_82480_ * 0.3, m_20189_() + hold.f_82481_);
            // Hits land on the ticks that are multiples of 4 between 28 and 64, ten in all, so a
            // target held in the beam takes 10 × 4.5%.
            if (t % 4 == 0) { // hits every 4 ticks
                for (LivingEntity e : victims()) {
                    Vec3 ec = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0);
                    // A hit needs the target's middle within 1.5 blocks of the beam line.
                    if (isFair(e) && closest(from, end, ec).m_82554_(ec) < 1.5) {
                        harm(e, 0.045F);
                        push(e, dirTo, 0.35, 0.1);
                    }
                }
            }
        }
        // Ticks 66 to 79 are a cool-down before hovering.
        if (t >= BEAM_TICKS) hover(40);
    }

    // ------------------------------------------------------------------------------------
    // dive

    private void rising(@Nullable LivingEntity target) {
        // climb, then mark the landing point
        int t = this.stateTicks;
        // The launch effect points straight up.
        if (t == 1) {
            Vec3 c = chest();
            fx(FX_COMET, c.f_82479_, c.f_82480_, c.f_82481_, 0, 1, 0, 0, 20);
            this.sound(SoundEvents.f_11893_, 3.0F, 1.2F);
            this.sound(SoundEvents.f_11932_, 4.0F, 0.6F);
            this.sound(EternitySounds.COMET_FLYBY.get(), 3.0F, 2.0F);
        }
        if (t <= RISE_CLIMB) {
            // Climbs 0.4 + 0.16·t per tick, capped at 2.4, for about 27 blocks over the 16 ticks.
            double rise = Math.min(2.4, 0.4 + t * 0.16);
            // Drifts 8% of the horizontal gap toward the target each climbing tick.
            Vec3 tw = target != null ? new Vec3(target.m_20185_() - m_20185_(), 0, target.m_20189_() - m_20189_()).m_82490_(0.08) : Vec3.f_82478_;
            this.m_6034_(m_20185_() + tw.f_82479_, m_20186_() + rise, m_20189_() + tw.f_82481_);
        }
        // The mark is set once, at the top of the climb, and needs a target.
        if (t == RISE_CLIMB && target != null) {
            // mark where the target will be, led by six ticks of its motion
            Vec3 lead = new Vec3(target.m_20185_() - target.f_19854_, 0, target.m_20189_() - target.f_19856_).m_82490_(6);
            // Leads the target by 6 ticks of its horizontal motion.
            double mx = target.m_20185_() + lead.f_82479_, mz = target.m_20189_() + lead.f_82481_;
            // In calm mode the mark moves 7 blocks toward his side.
            if (calm) { // a miss: mark 7 blocks off toward him
                Vec3 side = flat(new Vec3(m_20185_() - target.m_20185_(), 0, m_20189_() - target.m_20189_()));
                mx += side.f_82479_ * 7;
                mz += side.f_82481_ * 7;
            }
            // Lands on the floor found by scanning down from 3 blocks above the target's feet.
            this.mark = new Vec3(mx, floor(mx, target.m_20186_() + 3, mz), mz);
            fx(FX_MARK, mark.f_82479_, mark.f_82480_, mark.f_82481_, 6, 0, 0, 0, 24);
            this.sound(SoundEvents.f_11859_, 3.0F, 0.5F);
        }
        if (mark != null) faceToward(mark, 0.3F);
        // Dives after 28 ticks; without a mark the move is dropped.
        if (t >= RISE_TICKS) {
            if (mark == null) {
                hover(20);
                return;
            }
            // Starting speed; `diving` adds 0.45 per tick.
            this.speed = 0.6;
            setState(State.DIVE);
            this.sound(SoundEvents.f_11893_, 3.0F, 1.6F);
        }
    }

    private void diving() {
        if (mark == null) {
            hover(20);
            return;
        }
        // Speed runs 1.05, 1.5, 1.95 and so on, capped at 3.4 blocks per tick.
        this.speed = Math.min(3.4, this.speed + 0.45); // accelerating dive
        Vec3 to = mark.m_82546_(m_20182_());
        // Lands when the mark is within one step or he has dropped to its height, so he cannot
        // overshoot.
        if (to.m_82553_() <= this.speed || m_20186_() <= mark.f_82480_) {
            this.m_6034_(mark.f_82479_, mark.f_82480_, mark.f_82481_);
            impact();
            return;
        }
        // Flies straight at the mark, which stays fixed after marking.
        Vec3 next = to.m_82541_().m_82490_(this.speed);
        this.m_6034_(m_20185_() + next.f_82479_, m_20186_() + next.f_82480_, m_20189_() + next.f_82481_);
        faceToward(mark, 0.5F);
    }

    private void impact() {
        // The state clock restarts here, so `slammed` counts from the landing.
        setState(State.SLAM);
        fx(FX_SLAM, m_20185_(), m_20186_(), m_20189_(), 8, 0, 0, 0, 40);
        this.sound(EternitySounds.COMET_IMPACT.get(), 6.0F, 0.9F);
        this.sound(SoundEvents.f_11913_, 5.0F, 0.7F);
        this.sound(EternitySounds.RIFT_IMPACT.get(), 4.0F, 1.3F);
        // Shockwave radius 8 blocks, with damage and knockback falling off linearly with distance.
        for (LivingEntity e : victims()) {
            double d = Math.sqrt(e.m_20275_(m_20185_(), m_20186_(), m_20189_()));
            if (isFair(e) && d < 8.0) {
                float falloff = (float) (1.0 - d / 8.0);
                // At 4 blocks the falloff is 0.5, giving 21% damage, a horizontal push of 1.1 and
                // a lift of 0.8. At the centre it is 32%.
                harm(e, 0.10F + 0.22F * falloff);
                push(e, flat(e.m_20182_().m_82546_(m_20182_())), 0.5 + 1.2 * falloff, 0.5 + 0.6 * falloff);
            }
        }
    }

    private void slammed(@Nullable LivingEntity target) {
        // open to hits after landing, then back to hovering
        if (target != null && this.stateTicks > 12) face(target, 0.2F);
        // During the slam he counts as open, so hits on him are multiplied and their cap raised by
        // 1.5.
        if (this.stateTicks >= 26) hover(30);
    }

    // ------------------------------------------------------------------------------------
    // cocoon

    private void cocooned(@Nullable LivingEntity target) {
        int t = this.stateTicks;
        // He rises to 2.5 blocks above the floor but is never pulled down.
        double gy = Math.max(m_20186_(), floor(m_20185_(), m_20186_() + 2, m_20189_()) + 2.5);
        glide(new Vec3(m_20185_(), gy, m_20189_()), 0.10, 0.2); // float 2.5 above the ground

        // A one-time sound when the wrap completes at tick 30.
        if (t == 30) {
            this.sound(SoundEvents.f_11756_, 3.0F, 0.5F);
        }
        // A pulse every 24 ticks after the wrap: ticks 48, 72 and so on.
        if (t > 30 && t % 24 == 0) {
            this.sound(SoundEvents.f_12010_, 3.0F, 0.5F);
            this.sound(SoundEvents.f_12554_, 0.4F, 2.0F);
        }
        // The shell is broken: the synced strength drops to 0 and he staggers for 70 ticks without
        // evolving.
        if (this.cocoonHealth <= 0) {
            this.f_19804_.m_135381_(COCOON, 0F);
            Vec3 c = chest();
            fx(FX_CRACK, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0, 0, 40);
            this.sound(SoundEvents.f_11983_, 4.0F, 0.6F);
            this.sound(SoundEvents.f_12644_, 1.0F, 2.0F);
            say("No! It wasn't finished!");
            this.staggerFor = 70; // a long stagger after the shell breaks
            setState(State.STAGGER);
            return;
        }
        // Hatches when time runs out with the shell intact.
        if (t >= (showcase ? COCOON_SHOWCASE : COCOON_TICKS)) hatch();
    }

    private void hatch() {
        // The shell disappears and the evolved form begins.
        this.f_19804_.m_135381_(COCOON, 0F);
        this.f_19804_.m_135381_(EVOLVED, true);
        // Health is raised to at least max × the config fraction and is not lowered if it is
        // already higher.
        this.m_21153_(Math.max(this.m_21223_(), this.m_21233_() * (float) EternityConfig.warlock.evolvedHealth));
        setState(State.EMERGE);
        Vec3 c = chest();
        fx(FX_BURST, c.f_82479_, c.f_82480_, c.f_82481_, 12, 0, 0, m_19879_(), 50);
        this.sound(SoundEvents.f_12513_, 4.0F, 0.7F);
        this.sound(EternitySounds.COMET_BLAST.get(), 4.0F, 1.2F);
        this.sound(SoundEvents.f_11983_, 4.0F, 0.5F);
        // Players within 10 blocks are pushed outward by the hatching.
        for (Player p : this.m_9236_().m_6907_()) {
            if (isFair(p) && p.m_20270_(this) < 10) {
                push(p, flat(p.m_20182_().m_82546_(m_20182_())), 1.4, 0.5);
            }
        }
    }

    private void emerging(@Nullable LivingEntity target) {
        // The line plays at tick 24, facing resumes after 30, and he hovers at 50. `hover(15)`
        // while evolved gives 9 ticks.
        if (this.stateTicks == 24) {
            say("I am Warlock. And now... I have evolved.");
        }
        if (target != null && this.stateTicks > 30) face(target, 0.15F);
        if (this.stateTicks >= 50) hover(15);
    }

    // ------------------------------------------------------------------------------------
    // stagger

    private void staggered(@Nullable LivingEntity target) {
        // Over the first 7 ticks he slides back along his facing, shrinking from about 0.31 blocks
        // to 0.04, about 1.2 blocks in all, while rising 0.04 per tick.
        if (this.stateTicks < 8) { // rocked back by the blow
            Vec3 back = facing().m_82490_(-0.35 * (8 - Math.max(0, this.stateTicks)) / 8);
            this.m_6034_(m_20185_() + back.f_82479_, m_20186_() + 0.04, m_20189_() + back.f_82481_);
        }
        if (target != null && this.stateTicks > 20) face(target, 0.1F);
        // Resetting to the default keeps the 70-tick stagger after a broken cocoon to one use.
        if (this.stateTicks >= staggerFor) {
            this.staggerFor = STAGGER_TICKS;
            hover(25);
        }
    }

    // ------------------------------------------------------------------------------------
    // scripted control
    //
    // While scripted he makes no choices and takes no damage; the director moves him.

    /** Hands control to a director; the boss bar hides while scripted. */
    public void script(boolean on) {
        // Repeated calls with the same value do nothing, so the side effects below run only on a
        // change.
        if (this.scripted == on) return;
        this.scripted = on;
        // The bar is visible only while he is not scripted.
        this.bossInfo.m_8321_(!on);
        if (on) {
            // Calm mode is turned on but not undone by `script(false)`. `engage` and `turnOn`
            // clear it themselves.
            this.calm = true; // scripted attacks do no harm
            this.bolts.clear();
            // A cocoon shell disappears when scripting starts.
            if (getState() == State.COCOON) this.f_19804_.m_135381_(COCOON, 0F);
        }
    }

    public boolean isScripted() {
        return scripted;
    }

    /** Statue mode: holds the current state and only turns toward the face point. */
    public void puppet(boolean on) {
        // Turning the puppet off does not end scripting, so a director must call `script(false)`
        // separately.
        if (on) script(true);
        this.puppet = on;
    }

    /** Teleports to a mark and turns toward the face point. */
    public void place(Vec3 at, @Nullable Vec3 face) {
        // Moves him at once, and with a face point snaps his facing by passing speed 1.
        this.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        this.scriptFace = face;
        if (face != null) faceToward(face, 1F);
    }

    /** Puts him in a state and holds it until re-directed. */
    public void perform(State state) {
        // Same state: the STATE value is first written to another state so clients see a change
        // and restart their pose blending.
        if (getState() == state) {
            // setting the same value sends no update: bounce through another state
            // so clients see the change
            this.f_19804_.m_135381_(STATE, (byte) (state == State.HOVER ? State.STAND : State.HOVER).ordinal());
        }
        // The state clock restarts. Non-puppet scripted ticks turn states they do not handle into
        // HOVER.
        setState(state);
    }

    /** Drops the evolved form. */
    public void spent() {
        // Clears the evolved flag, so glow, bolt count and other evolved behaviours revert.
        this.f_19804_.m_135381_(EVOLVED, false);
    }

    /** Sets where he goes, what he faces and how fast, and switches state. */
    public void direct(State state, Vec3 at, @Nullable Vec3 face, double rate) {
        // The goal, face point and rate are updated even when the state is not changed.
        this.scriptAt = at;
        this.scriptFace = face;
        this.scriptRate = rate;
        State now = getState();
        // never cut a running arrival or retreat, and let a walk finish on its own
        if (now != state && now != State.ARRIVE && now != State.RETREAT
                && !(state == State.STAND && now == State.WALK)) {
            setState(state);
        }
    }

    /** Scripted arrival: streak in from high and far to the mark, then turn toward {@code face}. */
    public void arriveAt(Vec3 at, @Nullable Vec3 face) {
        this.scriptAt = at;
        this.scriptFace = face;
        this.arriveTo = at;
        // He arrives from the side opposite the face point; without one, from -z.
        Vec3 away = face != null ? flat(at.m_82546_(face)) : new Vec3(0, 0, -1);
        Vec3 side = new Vec3(-away.f_82481_, 0, away.f_82479_);
        // 30 blocks out, 16 to a random side and 34 up, then he streaks in through `arriving`.
        this.arriveFrom = at
                .m_82549_(away.m_82490_(30))
                .m_82549_(side.m_82490_(16 * (this.f_19796_.m_188499_() ? 1 : -1)))
                .m_82520_(0, 34, 0);
        this.m_6034_(this.arriveFrom.f_82479_, this.arriveFrom.f_82480_, this.arriveFrom.f_82481_);
        faceAlong(this.arriveTo.m_82546_(this.arriveFrom));
        setState(State.ARRIVE);
        this.m_5496_(EternitySounds.COMET_FLYBY.get(), 6.0F, 1.3F);
    }

    public void speak(String line) {
        // Resetting the last-spoke tick lets the director's line through the 40-tick throttle.
        this.lastSpoke = -1000; // bypass the speech throttle
        say(line);
    }

    private void scriptedTick() {
        // Only arrival, retreat and a few poses are driven here.
        State s = getState();
        // A puppet only turns and does not move, whatever its state.
        if (puppet) { // puppet: only turn toward the face point
            if (scriptFace != null) faceToward(scriptFace, 0.5F);
            return;
        }
        switch (s) {
            case ARRIVE -> {
                // With a null target the arrival skips facing and, since he is scripted, the
                // greeting.
                arriving(null);
                // After the streak he turns toward the director's face point instead.
                if (this.stateTicks > ARRIVE_STREAK && scriptFace != null) {
                    faceToward(scriptFace, 0.15F);
                }
            }
            case RETREAT -> retreating(null);
            // glide to the mark while turning toward the face point
            case HOVER, TAUNT, CARRY -> {
                // Glides by `scriptRate` as a fraction of the gap, capped at 2 blocks per tick
                // when carried and 0.8 otherwise.
                if (scriptAt != null) {
                    glide(scriptAt, scriptRate, s == State.CARRY ? 2.0 : 0.8);
                }
                if (scriptFace != null) faceToward(scriptFace, 0.25F);
                // A scripted taunt ends as HOVER after 56 ticks.
                if (s == State.TAUNT && this.stateTicks >= TAUNT_TICKS) {
                    setState(State.HOVER);
                }
            }
            // walk to the mark on the ground, switching between STAND and WALK
            case STAND, WALK -> {
                if (scriptAt != null) {
                    // A flat offset to the goal; height is handled separately below.
                    Vec3 d = new Vec3(scriptAt.f_82479_ - m_20185_(), 0, scriptAt.f_82481_ - m_20189_());
                    double dist = d.m_82553_();
                    if (dist > 0.2) {
                        // Steps `scriptRate` blocks, or the rest of the way if that is shorter. At
                        // rate 0.1 and 5 blocks away he moves 0.1.
                        d = d.m_82490_(Math.min(scriptRate, dist) / dist);
                        this.m_6034_(m_20185_() + d.f_82479_, m_20186_(), m_20189_() + d.f_82481_);
                        // Yaw turns 30% of the way toward the walking direction each tick.
                        float yaw = (float) Math.toDegrees(Math.atan2(d.f_82481_, d.f_82479_)) - 90F;
                        this.m_146922_(this.m_146908_() + Mth.m_14177_(yaw - this.m_146908_()) * 0.3F);
                        this.f_20885_ = this.m_146908_();
                        // STAND becomes WALK only beyond 1 block. Between 0.2 and 1 block a STAND
                        // slides without switching; within 0.2 a WALK settles.
                        if (s == State.STAND && dist > 1.0) setState(State.WALK);
                    } else if (s == State.WALK) {
                        setState(State.STAND);
                    }
                }
                if (s == State.STAND && scriptFace != null) faceToward(scriptFace, 0.12F);
                // ease down onto the ground
                double groundY = floor(m_20185_(), m_20186_() + 2, m_20189_());
                // Height above the floor found from 2 blocks above him.
                double lift = m_20186_() - groundY;
                // Sinks 12% of the gap per tick, at least 0.05: 2 blocks gives 0.24. Under 0.05,
                // or when below the floor, he snaps onto it.
                this.m_6034_(m_20185_(), lift > 0.05
                        ? m_20186_() - Math.min(lift, Math.max(0.05, lift * 0.12)) : groundY, m_20189_());
            }
            // Any other state, such as FLARE or DOWNED on a non-puppet, becomes HOVER on the next
            // tick.
            default -> // other states fall back to hovering
                setState(State.HOVER);
        }
    }

    // ------------------------------------------------------------------------------------
    // retreat

    private void retreat(boolean say) {
        // Calling it again does not restart the retreat timer.
        if (getState() == State.RETREAT) return;
        // Live bolts and a cocoon shell are cleared.
        this.bolts.clear();
        this.f_19804_.m_135381_(COCOON, 0F);
        setState(State.RETREAT);
        if (say) {
            say(LEAVING[this.f_19796_.m_188503_(LEAVING.length)]);
            this.sound(SoundEvents.f_12323_, 2.0F, 0.7F);
        }
    }

    private void retreating(@Nullable LivingEntity target) {
        // The climb is timed from the start of the retreat.
        int t = this.stateTicks;
        // For the first 50 ticks he only faces the target.
        if (t < RETREAT_LAUNCH) {
            if (target != null) face(target, 0.15F);
            return;
        }
        if (t == RETREAT_LAUNCH) {
            Vec3 c = chest();
            fx(FX_COMET, c.f_82479_, c.f_82480_, c.f_82481_, 0, 1, 0, 0, 24);
            this.sound(SoundEvents.f_11913_, 3.0F, 1.6F);
            this.sound(EternitySounds.COMET_FLYBY.get(), 4.0F, 1.6F);
        }
        // Climbs 0.3 + 0.2 per tick, reaching the cap of 3.5 at tick 66. By tick 90 he is about
        // 116 blocks up.
        double climb = Math.min(3.5, 0.3 + (t - RETREAT_LAUNCH) * 0.2);
        this.m_6034_(m_20185_(), m_20186_() + climb, m_20189_());
        // Removal happens at tick 90.
        if (t >= RETREAT_LAUNCH + (RETREAT_TICKS - RETREAT_LAUNCH)) {
            this.m_146870_(); // despawn
        }
    }

    // ------------------------------------------------------------------------------------

    /** Deals a fraction-based hit, scaled by form and stone; nothing in calm mode. */
    private void harm(LivingEntity target, float fraction) {
        // Calm mode and unfair targets take nothing.
        if (calm || !isFair(target)) return;
        // Champions apply the fraction themselves.
        if (target instanceof EntityChampion c) {
            c.struckBy(this, fraction);
        } else if (target instanceof EntityMagus || target instanceof EntityEternity) {
            // magus and eternity take a fixed scale of 100
            target.m_6469_(EternityDamage.wielded("warlock", this), fraction * 100F);
        } else if (!ally && !(target instanceof Player) && rivals.contains(target)) {
            // rivals: synthezoids scale by their max health, others by 50
            float mult = (float) EternityConfig.warlock.damageScale
                    * (isEvolved() ? 1.25F : 1F)
                    * (empowered ? (float) EternityConfig.warlock.stoneDamage : 1F);
            // A synthezoid with 40 max health hit by a flyby at 0.30 takes 12, or 15 when he is
            // evolved, before the stone multiplier.
            float hp = target instanceof EntitySynthezoid s ? s.m_21233_() : 50F;
            // Clearing the hurt cooldown lets rapid hits, such as the combo or beam ticks, all
            // land.
            target.f_19802_ = 0; // ignore the hurt cooldown so quick hits all land
            target.m_6469_(EternityDamage.warlock(this), fraction * hp * mult);
            // One synthezoid hit in five triggers a line.
            if (target instanceof EntitySynthezoid && this.f_19796_.m_188503_(5) == 0) {
                say(SYNTH_LINES[this.f_19796_.m_188503_(SYNTH_LINES.length)]);
            }
        } else if (target instanceof Player p && !ally) {
            float mult = (float) EternityConfig.warlock.damageScale
                    * (isEvolved() ? 1.25F : 1F)
                    * (empowered ? (float) EternityConfig.warlock.stoneDamage : 1F);
            // Players are hurt through the armour helper with the scaled fraction; it decides the
            // actual amount.
            EntityDestroyerArmor.strike(p, EternityDamage.warlock(this), fraction * mult);
        }
    }

    /** Knocks a victim back; calm mode softens it to a quarter. */
    private void push(LivingEntity target, Vec3 dir, double horizontal, double vertical) {
        // Champions get a quarter of the horizontal push and no lift, and nothing in calm mode.
        if (target instanceof EntityChampion) {
            if (!calm) { // champions only take a light horizontal push
                target.m_20256_(target.m_20184_().m_82520_(dir.f_82479_ * horizontal * 0.25, 0, 0));
                target.m_20256_(target.m_20184_().m_82520_(0, 0, dir.f_82481_ * horizontal * 0.25));
            }
        } else if (!ally && !(target instanceof Player) && rivals.contains(target)) {
            // Rivals get the full kick including lift, or a quarter in calm mode.
            double mult = calm ? 0.25 : 1.0;
            Vec3 kick = new Vec3(
                    dir.f_82479_ * horizontal,
                    dir.f_82480_ * horizontal + vertical,
                    dir.f_82481_ * horizontal).m_82490_(mult);
            // A synthezoid receives 60% of the kick through its own knock handling.
            if (target instanceof EntitySynthezoid s) {
                s.knock(kick.m_82490_(0.6));
            } else {
                target.m_20256_(target.m_20184_().m_82549_(kick));
                target.f_19864_ = true;
            }
        } else if (target instanceof Player p && !p.m_5833_() && !ally) {
            // Players get the same quarter scaling in calm mode.
            double mult = calm ? 0.25 : 1.0;
            // An armour wearer is shoved through the armour.
            if (EntityDestroyerArmor.carrier(p) != null) {
                EntityDestroyerArmor.shove(p, dir.f_82479_ * horizontal * mult,
                        (dir.f_82480_ * horizontal + vertical) * mult, dir.f_82481_ * horizontal * mult);
            } else {
                p.m_20256_(p.m_20184_().m_82520_(dir.f_82479_ * horizontal * mult, 0, 0));
                // The new vertical speed is the current upward speed (ignoring any fall) plus the
                // lift, so a push never adds to a fall.
                p.m_20256_(p.m_20184_().m_193103_(Direction.Axis.Y,
                        Math.max(p.m_20184_().f_82480_, 0) + (dir.f_82480_ * horizontal + vertical) * mult));
                p.m_20256_(p.m_20184_().m_82520_(0, 0, dir.f_82481_ * horizontal * mult));
                p.f_19864_ = true;
                p.f_19789_ = 0;
            }
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage is decided only on the server.
        if (this.m_9236_().f_46443_) return false;
        // While scripted every hit is refused.
        if (this.scripted) return false; // the director decides
        State state = getState();
        Entity by = source.m_7639_();

        // Mortal mode replaces all other damage rules.
        if (this.mortal) return magusStrikes(by, amount);

        // a non-player mob that hits him becomes a rival
        boolean rival = !ally && by instanceof LivingEntity && !(by instanceof Player) && !(by instanceof EntityChampion) && by != this;
        // Only players, champions and rival mobs can hurt him, and not during an arrival, hatching
        // or retreat.
        if ((!(by instanceof Player) && !(by instanceof EntityChampion) && !rival)
                || state == State.ARRIVE || state == State.EMERGE || state == State.RETREAT) {
            return false;
        }
        // The attacker joins the rivals, which lets `victims` and `pickFocus` include it.
        if (rival) addRival((LivingEntity) by);
        // One foe hit in three sets a grudge that turns the next choice on the foe.
        if (by == foe && !onFoe && this.f_19796_.m_188503_(3) == 0) this.grudge = true;

        // Slams and staggers leave him open: both the hit and its cap grow by half.
        boolean open = state == State.SLAM || state == State.STAGGER; // caught with hands down
        // With 400 max health and a config fraction of 0.05, a hit is capped at 20, or 30 while he
        // is open.
        float cap = (float) (this.m_21233_() * EternityConfig.warlock.maxHitFraction) * (open ? 1.5F : 1F);
        // With the stone's power the cap is halved and the raw amount divided by the config
        // toughness.
        if (empowered) { // the stone halves the cap and divides incoming damage
            cap *= 0.5F;
            amount /= (float) EternityConfig.warlock.stoneToughness;
        }
        // The 1.5 factor applies to the amount as well as to the cap.
        float dealt = Math.min(amount * (open ? 1.5F : 1F), cap);

        // champions cannot take him below 30% health
        if (by instanceof EntityChampion) {
            // A champion can take him down to 30% and no further. At 400 max and 130 health, it
            // deals at most 10.
            dealt = Math.min(dealt, Math.max(0, this.m_21223_() - this.m_21233_() * 0.3F));
            // A champion hit at the floor still plays the hurt flash and counts as a hit.
            if (!(dealt > 0)) {
                this.m_9236_().m_7605_(this, (byte) 2); // no damage, but still flinch
                return true;
            }
        }
        // Zero or negative results do nothing.
        if (!(dealt > 0)) return false;

        // cocooned: the shell takes the hits
        if (state == State.COCOON) {
            // The shell absorbs the whole hit, and his health is not touched.
            this.cocoonHealth -= dealt;
            // The synced shell strength is clamped to 0 to 1 for clients.
            this.f_19804_.m_135381_(COCOON, Mth.m_14036_(
                    this.cocoonHealth / (float) (this.m_21233_() * EternityConfig.warlock.cocoonStrength), 0, 1));
            this.sound(SoundEvents.f_11985_, 2.0F, 0.6F + this.f_19796_.m_188501_() * 0.3F);
            return true;
        }

        // The hurt event is broadcast before health changes.
        this.m_9236_().m_7605_(this, (byte) 2);
        // Health goes no lower than 1; a lethal hit is turned into a fall or a retreat.
        float left = this.m_21223_() - dealt;
        // In a death match he stays at 1 health, is marked fallen and becomes a puppet.
        if (left <= 1 && deathMatch) { // death match: he falls and stays down
            this.m_21153_(1);
            this.beatenBy = by;
            this.fallen = true;
            this.bolts.clear();
            puppet(true);
            return true;
        }
        // Otherwise he retreats.
        if (left <= 1) {
            this.m_21153_(1);
            // A player win leaves `beatenBy` null; other winners are kept for the director.
            this.beatenBy = by instanceof Player ? null : by;
            retreat(beatenBy == null); // he only speaks when a player beat him
            return true;
        }
        this.m_21153_(left);
        // Hits at 90% of the cap or more make him speak one time in four.
        if (dealt >= cap * 0.9F && this.f_19796_.m_188503_(4) == 0) { // a heavy hit: he notices
            say(HURT[this.f_19796_.m_188503_(HURT.length)]);
        }
        return true;
    }

    /** Mortal mode: only the slayer hurts him, each hit capped. */
    private boolean magusStrikes(@Nullable Entity by, float amount) {
        State state = getState();
        // Only the slayer class counts; a null attacker fails the instance check. A fallen boss
        // and the arrival and retreat states refuse hits.
        if (!(slayer.isInstance(by)) || fallen
                || state == State.ARRIVE || state == State.RETREAT) return false;
        // With 300 max health and a cap of 0.12, each hit deals at most 36.
        float dealt = Math.min(amount, this.m_21233_() * slayerCap);
        if (!(dealt > 0)) return false;
        this.m_9236_().m_7605_(this, (byte) 2);
        float left = this.m_21223_() - dealt;
        // A lethal slayer hit leaves him fallen at 1 health as a puppet.
        if (left <= 1) {
            this.m_21153_(1);
            this.beatenBy = by;
            this.fallen = true;
            this.bolts.clear();
            puppet(true);
            return true;
        }
        this.m_21153_(left);
        // Hits of 8% of max health or more make him speak one time in three.
        if (dealt >= this.m_21233_() * 0.08F && this.f_19796_.m_188503_(3) == 0) {
            say(HURT[this.f_19796_.m_188503_(HURT.length)]);
        }
        return true;
    }

    @Override
    public void m_6074_() {
        // Removes him outright instead of running the base behaviour.
        this.m_146870_();
    }

    @Override
    public void m_6667_(DamageSource cause) {
        // Health is put back to 1 and the entity stays in the world.
        this.m_21153_(1); // he never dies: he retreats, or falls in mortal and death-match fights
        // Mortal and death-match fights end in a fall; others in a spoken retreat.
        if (mortal || deathMatch) {
            fallen = true;
            puppet(true);
            return;
        }
        retreat(true);
    }
    // ------------------------------------------------------------------------------------
    // effects and speech

    private void fx(byte type, double x, double y, double z, double a, double b, double c, int entity, int ticks) {
        // Every client in this dimension receives the effect. `a`, `b` and `c` carry a vector or a
        // size depending on the type, `entity` an id or tick number, and `ticks` a lifetime.
        EternityNetwork.sendToDimension(new MsgTribunalFx(type, x, y, z, a, b, c, entity, ticks), this.m_9236_().m_46472_());
    }

    /**
     * Sounds play 1 block above his feet in the hostile category.
     */
    private void sound(SoundEvent sound, float volume, float pitch) {
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_() + 1, this.m_20189_(),
                sound, SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * Speaks through the story director, or as chat to players within 128 blocks;
     * at most one line per 40 ticks.
     */
    private void say(String message) {
        // At most one line per 40 ticks; lines inside the window are dropped, not queued.
        if (this.f_19797_ - this.lastSpoke < 40) return;
        this.lastSpoke = this.f_19797_;
        // If the story director delivers the line, no chat is sent.
        if (StoryDirector.shout(this, (byte) 1, this.m_19879_(), message, 128)) return;
        MutableComponent name = Component.m_237113_("<Adam Warlock> ");
        name.m_6270_(name.m_7383_().m_131140_(ChatFormatting.GOLD).m_131136_(true));
        MutableComponent said = Component.m_237113_(message);
        said.m_6270_(said.m_7383_().m_131140_(ChatFormatting.YELLOW).m_131136_(false));
        name.m_7220_(said);
        // Chat goes to every player in the level within 128 blocks.
        for (Player p : this.m_9236_().m_6907_()) {
            if (p.m_20270_(this) < 128) p.m_213846_(name);
        }
    }

    // ------------------------------------------------------------------------------------
    // geometry helpers

    private Vec3 facing() {
        // Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        float yaw = (float) Math.toRadians(this.m_146908_());
        return new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
    }

    public Vec3 chest() {
        // Chest height is 1.35 above his feet; effects, reach checks and beams start here.
        return new Vec3(this.m_20185_(), this.m_20186_() + 1.35, this.m_20189_());
    }

    /** A point just in front of his forehead. */
    public Vec3 brow() {
        // 1.87 up and 0.28 forward.
        return new Vec3(this.m_20185_(), this.m_20186_() + 1.87, this.m_20189_()).m_82549_(facing().m_82490_(0.28));
    }

    private static Vec3 chest(LivingEntity target) {
        // players are aimed at through the armour's body
        Entity body = target instanceof Player p ? EntityDestroyerArmor.mass(p) : target;
        // Aims at 60% of the body's height; for players the body comes from the armour helper.
        return new Vec3(body.m_20185_(), body.m_20186_() + body.m_20206_() * 0.6, body.m_20189_());
    }

    private Vec3 hand(boolean right) {
        Vec3 f = facing();
        // The right hand is 0.4 blocks to the negative side of the facing's left-hand
        // perpendicular.
        Vec3 side = new Vec3(-f.f_82481_, 0, f.f_82479_).m_82490_(right ? -0.4 : 0.4);
        return chest().m_82549_(f.m_82490_(0.9)).m_82549_(side);
    }

    /** A point in front of his chest along the look vector, so he fires where he looks. */
    private Vec3 hands() {
        float yaw = (float) Math.toRadians(this.m_146908_());
        float pitch = (float) Math.toRadians(this.m_146909_());
        // Unlike `facing`, this includes pitch, so beams follow where he looks up or down.
        Vec3 look = new Vec3(-Mth.m_14031_(yaw) * Mth.m_14089_(pitch),
                -Mth.m_14031_(pitch),
                Mth.m_14089_(yaw) * Mth.m_14089_(pitch));
        // 0.95 blocks ahead of the chest.
        return chest().m_82549_(look.m_82490_(0.95));
    }

    private static Vec3 flat(Vec3 v) {
        Vec3 h = new Vec3(v.f_82479_, 0, v.f_82481_);
        // A near-zero flat vector falls back to +z, so callers scaling the result get a usable
        // direction.
        return h.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : h.m_82541_();
    }

    private static Vec3 closest(Vec3 a, Vec3 b, Vec3 p) {
        Vec3 ab = b.m_82546_(a);
        double len = ab.m_82556_();
        // A zero-length segment returns its start.
        if (len < 1.0E-8) return a;
        // The projection is clamped to the segment. For a segment from (0,0,0) to (10,0,0) and p =
        // (12,1,0), t clamps to 1 and the answer is (10,0,0).
        double t = Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / len, 0, 1);
        return a.m_82549_(ab.m_82490_(t));
    }

    private double floor(double x, double fromY, double z) {
        // Starts at the block containing the given point.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(Mth.m_14107_(x), Mth.m_14107_(fromY), Mth.m_14107_(z));
        // The scan covers at most 48 blocks and stops at the world's bottom. A solid block at the
        // start height counts, so callers passing a point 2 to 4 blocks up treat overhangs that
        // low as the floor.
        for (int i = 0; i < 48 && pos.m_123342_() >= this.m_9236_().m_141937_(); i++) {
            BlockState state = this.m_9236_().m_8055_(pos);
            // liquids have no collision shape: stand on their surface
            if (LegacyMaterial.of(state).isLiquid()) return pos.m_123342_() + 1.0;
            // A liquid returns 1 above its block; for other blocks the top of the collision shape
            // is the floor height.
            VoxelShape shape = state.m_60812_(this.m_9236_(), pos);
            if (!shape.m_83281_()) return pos.m_123342_() + shape.m_83297_(Direction.Axis.Y);
            // Empty blocks step down one.
            pos.m_122173_(Direction.DOWN);
        }
        // With nothing found, the floor is taken as 48 below the start.
        return fromY - 48;
    }

    private void glide(Vec3 goal, double lerp, double maxStep) {
        // Moves by `lerp` times the gap. At lerp 0.1 and 10 blocks that is 1 block, which a
        // `maxStep` of 0.6 cuts to 0.6.
        Vec3 step = goal.m_82546_(this.m_20182_()).m_82490_(lerp);
        if (step.m_82553_() > maxStep) step = step.m_82541_().m_82490_(maxStep);
        this.m_6034_(this.m_20185_() + step.f_82479_, this.m_20186_() + step.f_82480_, this.m_20189_() + step.f_82481_);
    }

    private void face(Entity target, float speed) {
        // Faces the target's eye height.
        faceToward(new Vec3(target.m_20185_(), target.m_20186_() + target.m_20192_(), target.m_20189_()), speed);
    }

    private void faceToward(Vec3 point, float speed) {
        double dx = point.f_82479_ - this.m_20185_();
        double dz = point.f_82481_ - this.m_20189_();
        double dy = point.f_82480_ - (this.m_20186_() + this.m_20192_());
        // Same yaw convention as `faceAlong` and `facing`.
        float goalYaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90F;
        float goalPitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        // Yaw turns the wrapped shortest way by `speed`; 1 snaps.
        this.m_146922_(this.m_146908_() + Mth.m_14177_(goalYaw - this.m_146908_()) * speed);
        this.f_20885_ = this.m_146908_();
        // Pitch eases without wrapping, since it stays within ±90°.
        this.m_146926_(this.m_146909_() + (goalPitch - this.m_146909_()) * speed);
    }

    /** Align body+head orientation to a horizontal heading (y-component of v is ignored) and level the pitch. */
    private void faceAlong(Vec3 v) {
        // A near-vertical vector leaves the yaw unchanged.
        if (v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_ > 1.0E-6) {
            this.m_146922_((float) Math.toDegrees(Math.atan2(v.f_82481_, v.f_82479_)) - 90F);
            this.f_20885_ = this.m_146908_();
        }
        // Pitch is always levelled.
        this.m_146926_(0);
    }

    // ------------------------------------------------------------------------------------
    // client tick

    private float powerFor(State state, int t) {
        // these poses skip the form boost
        if (state == State.KNEEL) {
            // Kneeling stays at 0.04 until tick 50, then climbs to 1.44 by tick 110.
            return t < KNEEL_RAGE ? 0.04F : 0.04F + 1.4F * Math.min(1F, (t - KNEEL_RAGE) / 60F);
        }
        // Down and held poses glow faintly regardless of form.
        if (state == State.DOWNED || state == State.HELD) return 0.04F;
        // The base glow for each state, using the client clock.
        float base = switch (state) {
            case ARRIVE -> t < 14 ? 1.1F : 0.5F;
            case FLYBY, RISE, DIVE -> 1.1F;
            case TURN -> 0.75F;
            case RETREAT -> t < RETREAT_LAUNCH ? 0.1F : 1.0F;
            case WINDUP -> 0.4F + 0.7F * Math.min(1F, t / 10F);
            case COMBO -> 0.65F;
            case VOLLEY -> 0.85F;
            case BEAM -> t < BEAM_CHARGE ? 0.5F + 0.6F * t / BEAM_CHARGE : t < BEAM_CHARGE + BEAM_FIRE ? 1.2F : 0.4F;
            case SLAM -> t < 8 ? 1.0F : 0.45F;
            case COCOON -> 0.15F;
            case EMERGE -> 1.3F;
            case STAGGER -> 0.05F;
            case CARRY -> 0.7F;
            case STAND, WALK -> 0.12F;
            // builds during the burst, then eases down
            case FLARE -> t < FLARE_BURST ? 0.4F + 0.6F * t / FLARE_BURST : 1.5F - 0.30F * Math.min(1F, (t - FLARE_BURST) / 30F);
            case CAUGHT -> 0.9F;
            default -> 0.3F;
        };
        // With the stone the base becomes max(1.15 × base, 1.05); evolved raises it to at least
        // 0.65. A base of 0.3 becomes 1.05 or 0.65.
        return wearsStone() ? Math.max(base * 1.15F, 1.05F) : isEvolved() ? Math.max(base, 0.65F) : base;
    }

    private void clientTick() {
        // Counts ticks since the last STATE change seen here.
        this.clientStateTicks++;
        // Velocity from the change since last tick's position.
        double vx = this.m_20185_() - this.f_19854_;
        double vy = this.m_20186_() - this.f_19855_;
        double vz = this.m_20189_() - this.f_19856_;
        // Smoothed 60% toward the raw value each tick.
        this.velX += (vx - this.velX) * 0.6;
        this.velY += (vy - this.velY) * 0.6;
        this.velZ += (vz - this.velZ) * 0.6;
        double speed = Math.sqrt(this.velX * this.velX + this.velY * this.velY + this.velZ * this.velZ);

        // decompose into his local frame for the body attitude and the cape
        float yaw = (float) Math.toRadians(this.m_146908_());
        // Forward and sideways parts of the velocity relative to his yaw.
        double fwd = -this.velX * Mth.m_14031_(yaw) + this.velZ * Mth.m_14089_(yaw);
        double side = this.velX * Mth.m_14089_(yaw) + this.velZ * Mth.m_14031_(yaw);

        this.prevBodyPitch = this.bodyPitch;
        this.prevBodyRoll = this.bodyRoll;
        float wantPitch;
        float rate;
        // When streaking faster than 0.3 blocks per tick, pitch follows the flight line; level
        // flight gives 90°.
        if (isStreaking() && speed > 0.3) {
            wantPitch = (float) Math.toDegrees(Math.atan2(fwd, velY));
            rate = 0.45F; // pitch into the line of flight
        } else {
            // Otherwise the tilt is 45° per block per tick of forward speed, clamped to -18..28°.
            wantPitch = (float) Mth.m_14008_(fwd * 45.0, -18, 28); // the hover tilt
            rate = getState() == State.ARRIVE ? 0.22F : 0.15F;
        }
        this.bodyPitch += (wantPitch - this.bodyPitch) * rate;

        // bank into turns while streaking; otherwise lean with sideways drift
        float yawRate = Mth.m_14177_(this.m_146908_() - this.f_19859_);
        // While streaking or turning, roll is -2.6 × the yaw change per tick, clamped to ±70°; a
        // 10° per tick turn gives -26°. Otherwise it leans with sideways drift up to ±16°.
        float wantRoll = isStreaking() || getState() == State.TURN
                ? Mth.m_14036_(-yawRate * 2.6F, -70, 70)
                : (float) Mth.m_14008_(-side * 40, -16, 16);
        this.bodyRoll += (wantRoll - this.bodyRoll) * 0.20F;

        this.prevPower = this.power;
        // Glow eases 18% per tick toward the state's target.
        this.power += (powerFor(getState(), this.clientStateTicks) - this.power) * 0.18F;

        // ghost trail: shift and record this tick; strength grows with speed and power
        for (int i = TRAIL - 1; i > 0; i--) {
            // Oldest entries shift down one slot before this tick is written at the front.
            System.arraycopy(trail[i - 1], 0, trail[i], 0, 7);
        }
        trail[0][0] = this.m_20185_();
        trail[0][1] = this.m_20186_();
        trail[0][2] = this.m_20189_();
        trail[0][3] = this.m_146908_();
        trail[0][4] = this.bodyPitch;
        trail[0][5] = this.bodyRoll;
        // Trail strength is 0 at 0.35 blocks per tick and 1 at 1.55, scaled down by a glow under
        // 1.
        trail[0][6] = Mth.m_14008_((speed - 0.35) / 1.2, 0, 1) * Math.min(1F, power);
        // Counts up to the trail length as the array fills.
        this.trailCount = Math.min(TRAIL, this.trailCount + 1);

        // The cape uses the same frame-relative velocity.
        capeTick(fwd, side, speed);
    }

    /**
     * Cape segments swing toward an angle set by the air flow relative to his body. Each segment
     * follows its parent through a damped spring with a flutter on top, and its bend against the
     * parent is clamped.
     */
    private void capeTick(double fwd, double side, double speed) {
        // The body pitch in radians turns the airflow into the body's frame.
        double back = this.bodyPitch;
        double p = Math.toRadians(back);
        // Airflow is the opposite of his motion, plus a constant slight upward draft of 0.12.
        double localForward = -fwd * 0.9;
        double localUpward = -0.12 - this.velY * 0.9;
        double localSide = -side * 0.9;
        // Rotates the airflow into the body frame, giving components forward of and down along the
        // body.
        double restForward = -(localForward * Math.sin(p) + localUpward * Math.cos(p));
        double restDown = -localForward * Math.cos(p) + localUpward * Math.sin(p);
        // The rest angle is clamped between 0.06 and 1.45 rad.
        float theta = (float) Mth.m_14008_(Math.atan2(restDown, restForward), 0.06, 1.45);
        // Vigor grows with speed up to 1 and scales the flutter.
        float vigor = (float) Math.min(1.0, speed * 0.9);

        // Sideways sway follows sideways airflow, clamped to ±0.5.
        float gesture = (float) Mth.m_14008_(localSide * 0.8, -0.5, 0.5);
        float clock = this.f_19797_;
        this.prevCapeSway = this.capeSway;
        // Sway eases 20% per tick, with a slow wobble on top.
        this.capeSway += (gesture + Mth.m_14031_(clock * 0.05F) * 0.04F - this.capeSway) * 0.2F;
        for (int i = 0; i < CAPE; i++) this.prevCape[i] = this.cape[i];

        // Each segment flutters with a phase lag down the cape and swings wider the further down
        // it hangs.
        for (int i = 0; i < CAPE; i++) {
            float wave = Mth.m_14031_(clock * (0.30F + 0.55F * vigor) - i * 1.15F)
                    * (0.035F + 0.24F * vigor) * (0.5F + i * 0.4F)
                    + Mth.m_14031_(clock * 0.07F + i * 0.8F) * 0.025F;
            // The root follows the rest angle; each lower segment aims 70% at the previous tick's
            // angle of the segment above and 30% at the rest angle.
            float targetPitch = i == 0 ? theta : this.prevCape[i - 1] * 0.7F + theta * 0.3F;
            float desired = targetPitch + wave;
            // A spring of 0.32 toward the target with 0.62 damping per tick.
            this.capeSpin[i] += (desired - this.cape[i]) * 0.32F;
            this.capeSpin[i] *= 0.62F;
            this.cape[i] += this.capeSpin[i];
            // The root stays at or above 0.05 rad.
            if (i == 0) {
                this.cape[i] = Math.max(0.05F, this.cape[i]);
            } else {
                // Each lower segment stays within -0.55..0.85 rad of the one above.
                this.cape[i] = this.cape[i - 1]
                        + Mth.m_14036_(this.cape[i] - this.cape[i - 1], -0.55F, 0.85F);
            }
        }
    }

    /** The position is server-owned and synced; clients ease toward it or snap when far off. */
    private void syncSpot() {
        // The synced position that `syncSpot` reads and writes.
        Vec3 goal = new Vec3(this.f_19804_.m_135370_(SPOT_X),
                this.f_19804_.m_135370_(SPOT_Y), this.f_19804_.m_135370_(SPOT_Z));
        if (this.m_9236_().f_46443_) {
            // Clients keep the vanilla position until the server has published one.
            if (goal.f_82480_ < -999) return;
            double dx = goal.f_82479_ - this.m_20185_();
            double dy = goal.f_82480_ - this.m_20186_();
            double dz = goal.f_82481_ - this.m_20189_();
            double distanceSq = dx * dx + dy * dy + dz * dz;
            // Beyond 64 blocks the client snaps and resets the previous position.
            if (distanceSq > 64 * 64) {
                // far jumps also reset the previous position so nothing interpolates across them
                this.m_6034_(goal.f_82479_, goal.f_82480_, goal.f_82481_);
                this.f_19854_ = this.f_19790_ = this.m_20185_();
                this.f_19855_ = this.f_19791_ = this.m_20186_();
                this.f_19856_ = this.f_19792_ = this.m_20189_();
            } else if (distanceSq > 36) {
                this.m_6034_(goal.f_82479_, goal.f_82480_, goal.f_82481_);
            } else if (distanceSq > 1.0E-6) {
                // Within 6 blocks it closes 60% per tick.
                this.m_6034_(this.m_20185_() + dx * 0.6,
                        this.m_20186_() + dy * 0.6, this.m_20189_() + dz * 0.6);
            }
            return;
        }
        // The server republishes when the summed axis gap exceeds 0.002.
        if (Math.abs(goal.f_82479_ - m_20185_()) + Math.abs(goal.f_82480_ - m_20186_())
                + Math.abs(goal.f_82481_ - m_20189_()) > 0.002) {
            this.f_19804_.m_135381_(SPOT_X, (float) this.m_20185_());
            this.f_19804_.m_135381_(SPOT_Y, (float) this.m_20186_());
            this.f_19804_.m_135381_(SPOT_Z, (float) this.m_20189_());
        }
    }

    /** Vanilla position interpolation only runs until the synced position is first set. */
    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int increments, boolean teleport) {
        // Vanilla interpolation is used only until SPOT_Y is published; after that `syncSpot` owns
        // the client position.
        if (this.f_19804_.m_135370_(SPOT_Y) < -999.0F) {
            super.m_6453_(x, y, z, yaw, pitch, increments, teleport);
        }
    }

    /** Clients ease toward the synced facing; the server publishes changes over half a degree. */
    private void syncFacing() {
        // The client eases 60% toward the synced yaw, head yaw and pitch, and copies yaw to the
        // body.
        if (this.m_9236_().f_46443_) {
            Rotations r = this.f_19804_.m_135370_(FACING);
            this.m_146922_(this.m_146908_() + Mth.m_14177_(r.m_123157_() - this.m_146908_()) * 0.6F);
            this.f_20885_ += Mth.m_14177_(r.m_123158_() - this.f_20885_) * 0.6F;
            this.m_146926_(this.m_146909_() + (r.m_123156_() - this.m_146909_()) * 0.6F);
            this.f_20883_ = this.m_146908_();
            return;
        }
        // The server publishes when any angle differs by more than half a degree.
        Rotations r = this.f_19804_.m_135370_(FACING);
        if (Math.abs(Mth.m_14177_(r.m_123157_() - this.m_146908_())) > 0.5F
                || Math.abs(Mth.m_14177_(r.m_123158_() - this.f_20885_)) > 0.5F
                || Math.abs(r.m_123156_() - this.m_146909_()) > 0.5F) {
            this.f_19804_.m_135381_(FACING, new Rotations(this.m_146909_(), this.m_146908_(), this.f_20885_));
        }
    }

    /** Ignores knockback. */
    @Override
    public void m_147240_(double strength, double x, double z) {
    }

    /** Immune to effects. */
    @Override
    public boolean m_7301_(MobEffectInstance effect) {
        return false;
    }

    /** No entity pushing. */
    @Override
    protected void m_6138_() {
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    @Override
    public boolean m_6128_() {
        return true;
    }

    @Override
    public boolean m_5830_() {
        return false;
    }

    @Override
    public boolean m_142535_(float fallDistance, float damageMultiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    @Nullable
    public Entity changeDimension(ServerLevel destination, ITeleporter teleporter) {
        // Returns null, so he is not moved to another dimension.
        return null;
    }

    @Override
    public boolean m_142391_() {
        // True only for a corpse, and then only if the base also agrees.
        return this.corpse && super.m_142391_();
    }

    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        // Only the corpse flag is added; the fight state is not saved.
        compound.m_128379_("Corpse", this.corpse);
    }

    @Override
    public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        // A saved corpse is rebuilt by `lieDead` on load.
        if (compound.m_128471_("Corpse")) lieDead();
    }

    @Override
    public boolean m_6783_(double distanceSq) {
        // Rendered within 320 blocks.
        return distanceSq < 320 * 320;
    }

    @Override
    public SoundSource m_5720_() {
        return SoundSource.HOSTILE;
    }

    @Nullable
    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12323_;
    }

    @Override
    public float m_6100_() {
        // Pitch between 0.85 and 0.95.
        return 0.85F + this.f_19796_.m_188501_() * 0.1F;
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions size) {
        // Eye height 1.75, which `face` and `faceToward` use.
        return 1.75F;
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        // Tracking players get the boss bar.
        this.bossInfo.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        // Players that stop tracking lose the bar.
        this.bossInfo.m_6539_(player);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public AABB m_6921_() {
        // The render box is grown by 3 blocks each way so wide effects are not culled.
        return this.m_20191_().m_82400_(3.0);
    }
}
