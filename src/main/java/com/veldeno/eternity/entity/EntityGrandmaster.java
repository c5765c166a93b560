package com.veldeno.eternity.entity;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Grandmaster: a floating, scripted figure. Its current act, focus point and break
 * amount are synced to clients, which animate the mane, tails and keys locally.
 *
 * <p>It is either driven by a director ({@link #setManaged}, {@link #act}) or, in showcase
 * mode, cycles through its acts on its own. Unmanaged solo instances remove themselves
 * when no player is near.
 */
public class EntityGrandmaster extends Mob {

    public enum State {
        ARRIVE, IDLE, PRESENT, SHUFFLE, POINT, CONDUCT, LAUGH, CLAP, THINK, WINCE, FALL, LIE, FADE, BOW, AFRAID, LIFTED
    }

    /**
     * The act is synced as its ordinal in a byte. Reordering or inserting State constants changes
     * what existing values mean on the other side.
     */
    private static final EntityDataAccessor<Byte> STATE =
            SynchedEntityData.m_135353_(EntityGrandmaster.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Float> FOCUS_X =
            SynchedEntityData.m_135353_(EntityGrandmaster.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> FOCUS_Y =
            SynchedEntityData.m_135353_(EntityGrandmaster.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> FOCUS_Z =
            SynchedEntityData.m_135353_(EntityGrandmaster.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> BROKEN =
            SynchedEntityData.m_135353_(EntityGrandmaster.class, EntityDataSerializers.f_135029_);

    /** Act durations in ticks. */
    public static final int ARRIVE_TICKS = 70, PRESENT_TICKS = 44, SHUFFLE_TICKS = 46, POINT_TICKS = 34,
            LAUGH_TICKS = 46, CLAP_TICKS = 44, WINCE_TICKS = 26, FALL_TICKS = 70, FADE_TICKS = 90, BOW_TICKS = 36;

    /** Default duration of each act; -1 holds the act until it is changed. */
    private static int natural(State s) {
        switch (s) {
            case ARRIVE: return ARRIVE_TICKS;
            case PRESENT: return PRESENT_TICKS;
            case SHUFFLE: return SHUFFLE_TICKS;
            case POINT: return POINT_TICKS;
            case LAUGH: return LAUGH_TICKS;
            case CLAP: return CLAP_TICKS;
            case WINCE: return WINCE_TICKS;
            case BOW: return BOW_TICKS;
            default: return -1;
        }
    }
    /** Height above the floor he is held at while lifted. */
    public static final double LIFT = 1.2;
    public static final int MANE = 3;

    private static final State[] SHOWCASE = {State.PRESENT, State.SHUFFLE, State.POINT, State.CONDUCT,
            State.LAUGH, State.THINK, State.CLAP, State.WINCE, State.BOW, State.SHUFFLE};

    // ---------- server state ----------
    private int stateTicks;
    private int holdFor = -1;
    @Nullable private Vec3 walkTo;
    @Nullable private Vec3 lookAt;
    private double walkSpeed = 0.13;
    private boolean managed;
    private boolean showcase;
    private int showIndex;
    /** Server tick of the last line spoken. */
    private int lastSpoke = -1000;
    /** When last struck (server tick) - rate-limits the strike reaction. */
    private int lastStruck = -1000;
    /** While carried, the vertical ground tracking is skipped. */
    private boolean carried;

    // ---------- client animation state ----------
    public int clientStateTicks;
    private State seenState = State.ARRIVE;
    public State previousState = State.ARRIVE; // the act he left
    public double velX, velZ;
    public float stride, prevStride, gait, prevGait;
    public static final int TAILS = 3, KEYS = 2;
    /**
     * Every chain loop uses the array length, so MANE, TAILS and KEYS can change freely.
     */
    public final float[] mane = new float[MANE], prevMane = new float[MANE], maneSpin = new float[MANE];
    public final float[] tails = new float[TAILS], prevTails = new float[TAILS], tailSpin = new float[TAILS];
    /** The key chain segments. */
    public final float[] keys = new float[KEYS], prevKeys = new float[KEYS], keySpin = new float[KEYS];
    public float sway, prevSway;
    public float keySway, prevKeySway;
    /** Pose snapshots for blending from the previous act into the new one. */
    public final float[] poseFrom = new float[48], poseLast = new float[48];

    public EntityGrandmaster(Level world) {
        this(EternityEntities.GRANDMASTER.get(), world);
    }

    public EntityGrandmaster(EntityType<? extends EntityGrandmaster> type, Level world) {
        super(type, world);
        this.f_21364_ = 0;
        this.f_19811_ = true;
        this.m_20242_(true);        // no gravity
        this.f_19794_ = true;       // no collision; we drive it
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(STATE, (byte) State.IDLE.ordinal());
        this.f_19804_.m_135372_(FOCUS_X, 0F);
        this.f_19804_.m_135372_(FOCUS_Y, 0F);
        this.f_19804_.m_135372_(FOCUS_Z, 0F);
        this.f_19804_.m_135372_(BROKEN, 0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 100.0).m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // On the client only. The order matters: previousState must take seenState before
        // seenState is updated, and poseLast is copied into poseFrom so the blend begins from the
        // pose the old act last produced.
        if (STATE.equals(key) && this.m_9236_().f_46443_) {
            this.clientStateTicks = 0;
            System.arraycopy(this.poseLast, 0, this.poseFrom, 0, this.poseLast.length);
            this.previousState = this.seenState;
            this.seenState = this.getState();
        }
    }

    public State getState() {
        int ordinal = this.f_19804_.m_135370_(STATE);
        // An out-of-range ordinal falls back to IDLE instead of throwing.
        return ordinal >= 0 && ordinal < State.values().length ? State.values()[ordinal] : State.IDLE;
    }

    public Vec3 getFocus() {
        return new Vec3(this.f_19804_.m_135370_(FOCUS_X), this.f_19804_.m_135370_(FOCUS_Y), this.f_19804_.m_135370_(FOCUS_Z));
    }

    /** Break amount, 0..1. */
    public float getBroken() {
        return this.f_19804_.m_135370_(BROKEN);
    }

    public boolean isShowcase() {
        return this.showcase;
    }

    public int getStateTicks() {
        return this.stateTicks;
    }

    /**
     * A managed figure never cycles showcase acts and never removes itself.
     */
    public void setManaged(boolean managed) {
        this.managed = managed;
    }

    public void setShowcase(boolean showcase) {
        this.showcase = showcase;
        // Resetting the index restarts the cycle at PRESENT.
        this.showIndex = 0;
    }

    // ---------- directing API ----------

    public void act(State state) {
        this.act(state, natural(state));
    }

    public void act(State state, int ticks) {
        // A negative tick count holds the act until the next call; 0 ends it on the next server
        // tick.
        this.f_19804_.m_135381_(STATE, (byte) state.ordinal());
        this.stateTicks = 0;
        this.holdFor = ticks;
    }

    public void focus(Vec3 at) {
        // Stored as floats, so the focus loses precision far from the origin.
        this.f_19804_.m_135381_(FOCUS_X, (float) at.f_82479_);
        this.f_19804_.m_135381_(FOCUS_Y, (float) at.f_82480_);
        this.f_19804_.m_135381_(FOCUS_Z, (float) at.f_82481_);
    }

    /** Sets the break amount, clamped to 0..1. */
    public void setBroken(float value) {
        this.f_19804_.m_135381_(BROKEN, net.minecraft.util.Mth.m_14036_(value, 0F, 1F));
    }

    public void walkTo(@Nullable Vec3 to, double speed) {
        this.walkTo = to;
        this.walkSpeed = speed;
    }

    public void walkTo(@Nullable Vec3 to) {
        this.walkTo(to, 0.13);
    }

    public boolean isWalking() {
        return this.walkTo != null;
    }

    public void lookAt(@Nullable Vec3 at) {
        this.lookAt = at;
    }

    /** While carried, he doesn't track the ground himself. */
    public void carry(boolean on) {
        // Only the vertical tracking is skipped; walking and turning still apply.
        this.carried = on;
    }

    /** Place him exactly: position + resting facing. */
    public void place(net.minecraft.world.phys.Vec3 at, float yaw) {
        this.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        // Setting both yaws avoids easing in from the old facing.
        this.f_20883_ = yaw;
        this.m_146922_(yaw);
    }

    // ---------- behaviour ----------

    @Override
    public void m_8107_() {
        this.f_19794_ = true;                    // keep collision off
        // Motion is zeroed before the base step, so that step's travel moves him by nothing and
        // all movement comes from the placement calls in serverTick.
        this.m_20256_(Vec3.f_82478_);     // he never drifts on his own
        if (!m_9236_().f_46443_) {
            this.serverTick();
        }
        super.m_8107_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            this.clientTick();
        }
    }

    /** Moves only by the current motion, which aiStep keeps at zero (we drive everything by hand). */
    @Override
    public void m_7023_(net.minecraft.world.phys.Vec3 travelVector) {
        float strafe = (float) travelVector.f_82479_, vertical = (float) travelVector.f_82480_, forward = (float) travelVector.f_82481_;
        net.minecraft.world.phys.Vec3 motion = this.m_20184_();
        this.m_6478_(MoverType.SELF, motion);
    }

    private void serverTick() {
        this.stateTicks++;
        // This local keeps the act from the start of the tick, so an act change made just below
        // does not affect the down, held or backing checks until the next tick.
        State state = this.getState();

        // act timing -> return to idle (stay down after a fall, lie or fade)
        if (this.holdFor >= 0 && this.stateTicks >= this.holdFor) {
            // When a timed act runs out, FALL turns into LIE and LIE and FADE stay as they are;
            // every other act returns to IDLE with -1, so this block does not fire again.
            if (state == State.FALL) {
                this.act(State.LIE, -1);
            } else if (state != State.LIE && state != State.FADE) {
                this.act(State.IDLE, -1);
            }
        }
        // FALL has no natural length, so act(FALL) uses -1 and only this check ends it, switching
        // to LIE after FALL_TICKS (70).
        if (state == State.FALL && this.stateTicks >= FALL_TICKS) {
            this.act(State.LIE, -1);
        }

        boolean down = state == State.FALL || state == State.LIE || state == State.FADE;
        boolean held = state == State.LIFTED;
        // AFRAID with a look target backs away: he walks toward walkTo but keeps facing lookAt.
        boolean backing = state == State.AFRAID && this.lookAt != null;

        // glide him horizontally toward the walk target; while afraid he keeps facing the
        // look target as he moves
        if (this.walkTo != null && !down && !held) {
            Vec3 target = new Vec3(this.walkTo.f_82479_, this.m_20186_(), this.walkTo.f_82481_);
            Vec3 toward = target.m_82546_(this.m_20182_());
            double d = toward.m_82553_();
            // The target keeps his own Y, so d is horizontal only. Once he is within one step, he
            // snaps onto the target and the walk ends.
            if (d < this.walkSpeed) {
                this.m_6034_(this.walkTo.f_82479_, this.m_20186_(), this.walkTo.f_82481_);
                this.walkTo = null;
            } else {
                // Each step is scaled to walkSpeed; at d = 2 and speed 0.13, he moves 0.13 blocks
                // along the direction.
                toward = toward.m_82490_(this.walkSpeed / d);
                this.m_6034_(this.m_20185_() + toward.f_82479_, this.m_20186_(), this.m_20189_() + toward.f_82481_);
                if (backing) {
                    // face the look target instead of the direction of motion
                    double away = Math.toDegrees(Math.atan2(this.lookAt.f_82481_ - this.m_20189_(),
                            this.lookAt.f_82479_ - this.m_20185_()));
                    this.turnTo((float) away - 90F, 0.25F);
                } else {
                    // Subtracting 90 from the atan2 angle gives a yaw where 0 faces +Z; he turns
                    // at 0.25 of the remaining difference per tick.
                    this.turnTo((float) Math.toDegrees(Math.atan2(toward.f_82481_, toward.f_82479_)) - 90F, 0.25F);
                }
            }
        } else if (this.lookAt != null && !down && !held) {
            double dx = this.lookAt.f_82479_ - this.m_20185_(), dz = this.lookAt.f_82481_ - this.m_20189_();
            // When only looking, he turns more slowly, at 0.12 of the difference per tick.
            this.turnTo((float) Math.toDegrees(Math.atan2(dz, dx)) - 90F, 0.12F);
        }

        // head tracks the look target: pitch eases toward it, head yaw stays within 70 degrees of the body
        if (this.lookAt != null) {
            double dx = this.lookAt.f_82479_ - this.m_20185_();
            double dz = this.lookAt.f_82481_ - this.m_20189_();
            double dy = this.lookAt.f_82480_ - (this.m_20186_() + this.m_20192_());
            // The sign is negated because a target above him needs a negative pitch. The result is
            // clamped to ±50 and eased 20% per tick.
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
            this.m_146926_(this.m_146909_() + (net.minecraft.util.Mth.m_14036_(pitch, -50F, 50F) - this.m_146909_()) * 0.2F);

            float headWant = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90F;
            float headYaw = this.m_146908_() + net.minecraft.util.Mth.m_14036_(
                    net.minecraft.util.Mth.m_14177_(headWant - this.m_146908_()), -70F, 70F);
            this.f_20885_ = headYaw;
        } else {
            this.f_20885_ = this.m_146908_();
        }

        // vertical: ease toward the floor below him - held LIFT above it while lifted,
        // settling onto it otherwise; lying or fading he stays where he is
        if (!this.carried) {
            if (held) {
                // While lifted he closes 15% of the gap to ground + LIFT each tick. For example, a
                // floor at 64 with feet at 64 gives a first step to 64.18.
                double ground = this.floor(this.m_20185_(), this.m_20186_() + 0.3, this.m_20189_());
                this.m_6034_(this.m_20185_(), this.m_20186_() + (ground + LIFT - this.m_20186_()) * 0.15, this.m_20189_());
            } else if (!down || state == State.FALL) {
                // Probing from 1.5 above his feet lets him settle up onto floors up to 1.5 blocks
                // higher. He closes 35% of the gap each tick; a falling figure still settles,
                // while LIE and FADE keep their height.
                double ground = this.floor(this.m_20185_(), this.m_20186_() + 1.5, this.m_20189_());
                this.m_6034_(this.m_20185_(), this.m_20186_() + (ground - this.m_20186_()) * 0.35, this.m_20189_());
            }
        }

        // showcase: cycle through the acts on his own unless a director manages him
        if (this.showcase && !this.managed && state == State.IDLE && this.stateTicks > 30) {
            // SHUFFLE appears twice in the cycle, so one lap is 10 acts; each new act starts only
            // after at least 30 ticks of IDLE.
            State next = SHOWCASE[this.showIndex++ % SHOWCASE.length];
            // Acts with no natural length, such as CONDUCT and THINK, run for ARRIVE_TICKS (70) in
            // the showcase.
            this.act(next, natural(next) > 0 ? natural(next) : ARRIVE_TICKS);
        }

        // in the showcase, look at and focus on the nearest player every 40 ticks
        if (this.showcase && !this.managed && this.f_19797_ % 40 == 0) {
            net.minecraft.world.entity.player.Player near =
                    this.m_9236_().m_45930_(this, 32.0);
            if (near != null) {
                // Refreshed every 40 ticks, so between updates he tracks where the player was.
                this.lookAt = near.m_20299_(1.0F);
                this.focus(near.m_20182_().m_82520_(0, 1.0, 0));
            }
        }

        // unmanaged, non-showcase instances remove themselves when no player is near
        if (!this.managed && !this.showcase && this.f_19797_ > 200
                && this.m_9236_().m_45930_(this, 64.0) == null) {
            this.m_146870_();
        }
    }

    /** Eases the yaw toward the given angle and keeps the body yaw with it. */
    private void turnTo(float yawDeg, float strength) {
        this.m_146922_(this.m_146908_() + net.minecraft.util.Mth.m_14177_(yawDeg - this.m_146908_()) * strength);
        this.f_20883_ = this.m_146908_();
    }

    /** Top of the first solid shape at/below {@code y}, searching at most 24 blocks down. */
    private double floor(double x, double y, double z) {
        net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos(
                net.minecraft.util.Mth.m_14107_(x), net.minecraft.util.Mth.m_14107_(y), net.minecraft.util.Mth.m_14107_(z));
        // The search covers at most 24 blocks and stops at the world's bottom.
        for (int i = 0; i < 24 && pos.m_123342_() >= this.m_9236_().m_141937_(); i++) {
            net.minecraft.world.level.block.state.BlockState state = this.m_9236_().m_8055_(pos);
            net.minecraft.world.phys.shapes.VoxelShape shape = state.m_60812_(this.m_9236_(), pos);
            if (!shape.m_83281_()) {
                // The result is the block's Y plus the top of its shape; a half-height shape at 64
                // gives 64.5.
                return pos.m_123342_() + shape.m_83297_(net.minecraft.core.Direction.Axis.Y);
            }
            pos.m_122173_(Direction.DOWN);
        }
        // With nothing solid found, this returns the probe start minus 1.5. The callers probe from
        // 1.5 above his feet (or 0.3 above while lifted, offset by LIFT 1.2), so the target equals
        // his current height and he simply holds still over a void.
        return y - 1.5;
    }

    // ---------- scripted voice ----------

    /** Speak a line to players within 96 blocks. */
    public void say(String line) {
        speak(this.m_9236_(), this, this.m_19879_(), line, 96);
        this.lastSpoke = this.f_19797_;
    }

    /** Server ticks since the last line. */
    public int sinceSpoke() {
        return this.f_19797_ - this.lastSpoke;
    }

    /** Sends a line from {@code speaker} to every server player within {@code range} of {@code at}. */
    public static void speak(net.minecraft.world.level.Level world, net.minecraft.world.entity.Entity at,
                             int speaker, String line, double range) {
        for (net.minecraft.world.entity.player.Player player : world.m_6907_()) {
            // Range is measured from {@code at}, while {@code speaker} is sent as given; only
            // server players receive the line.
            if (player.m_20270_(at) < range && player instanceof net.minecraft.server.level.ServerPlayer) {
                com.veldeno.eternity.network.EternityNetwork.send(
                        com.veldeno.eternity.network.MsgGrandmaster.line((byte) 0, speaker, line),
                        (net.minecraft.server.level.ServerPlayer) player);
            }
        }
    }

    /** A positional sound at his body. */
    public void sound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), sound,
                net.minecraft.sounds.SoundSource.NEUTRAL, volume, pitch);
    }

    // ---------- encounters ----------

    /** Never takes damage. A player's strike (at most every 10 ticks) sends an effect burst,
     *  plays a sound, moves him a step away from the attacker and notifies the director. */
    @Override
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (this.m_9236_().f_46443_) {
            return false;
        }
        net.minecraft.world.entity.Entity by = source.m_7639_();
        if (by instanceof net.minecraft.world.entity.player.Player
                && this.f_19797_ - this.lastStruck > 10) {
            this.lastStruck = this.f_19797_;
            net.minecraft.world.phys.Vec3 c = new net.minecraft.world.phys.Vec3(
                    this.m_20185_(), this.m_20186_() + 1.3, this.m_20189_());
            com.veldeno.eternity.network.EternityNetwork.sendAround(
                    com.veldeno.eternity.network.MsgGrandmaster.fx((byte) 2, c,
                            net.minecraft.world.phys.Vec3.f_82478_, 18),
                    this.m_9236_().m_46472_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), 64.0);
            this.sound(net.minecraft.sounds.SoundEvents.f_11852_, 0.6F, 1.8F);
            // step 1.2 blocks away from the attacker
            net.minecraft.world.phys.Vec3 away = new net.minecraft.world.phys.Vec3(
                    this.m_20185_() - by.m_20185_(), 0, this.m_20189_() - by.m_20189_());
            // The guard skips the step when the attacker is within 0.01 blocks horizontally, so a
            // near-zero vector is never normalized.
            if (away.m_82556_() > 1.0E-4) {
                away = away.m_82541_().m_82490_(1.2);
                this.m_6034_(this.m_20185_() + away.f_82479_, this.m_20186_(),
                        this.m_20189_() + away.f_82481_);
            }
            if (by instanceof net.minecraft.server.level.ServerPlayer) {
                com.veldeno.eternity.world.GrandmasterDirector.INSTANCE.struck(
                        this, (net.minecraft.server.level.ServerPlayer) by);
            }
        }
        // He never takes damage, on either side.
        return false;
    }

    /** Right-click with the main hand hands the encounter to {@code GrandmasterDirector}. */
    @Override
    protected net.minecraft.world.InteractionResult m_6071_(net.minecraft.world.entity.player.Player player,
                                                                net.minecraft.world.InteractionHand hand) {
        if (!this.m_9236_().f_46443_ && hand == net.minecraft.world.InteractionHand.MAIN_HAND
                && player instanceof net.minecraft.server.level.ServerPlayer) {
            com.veldeno.eternity.world.GrandmasterDirector.INSTANCE.touched(
                    this, (net.minecraft.server.level.ServerPlayer) player);
        }
        return net.minecraft.world.InteractionResult.m_19078_(this.m_9236_().f_46443_);
    }

    /** Never a real death - killing him just discards him. */
    @Override
    public void m_6074_() {
        this.m_146870_();
    }

    // ---------- client: animation ----------

    private void clientTick() {
        this.clientStateTicks++;
        // smoothed horizontal velocity drives stride and gait
        double mx = this.m_20185_() - this.f_19854_;
        double mz = this.m_20189_() - this.f_19856_;
        this.velX += (mx - this.velX) * 0.5;
        this.velZ += (mz - this.velZ) * 0.5;
        double speed = Math.sqrt(this.velX * this.velX + this.velZ * this.velZ);
        this.prevStride = this.stride;
        this.prevGait = this.gait;
        this.stride += (float) speed * 3.1F;
        // Gait reaches full at 0.12 blocks per tick, just under the default walk speed of 0.13.
        this.gait += ((float) net.minecraft.util.Mth.m_14008_(speed / 0.12, 0, 1) - this.gait) * 0.25F; // smooth in/out

        // body follows the yaw directly
        this.f_20883_ = this.m_146908_();
        this.f_20884_ = this.f_19859_;

        // motion split into forward and sideways components relative to his facing
        float yaw = (float) Math.toRadians(this.m_146908_());
        // Projects the smoothed velocity onto his facing: fwd runs along it, side runs across it.
        double fwd = -this.velX * net.minecraft.util.Mth.m_14031_(yaw) + this.velZ * net.minecraft.util.Mth.m_14089_(yaw);
        double side = this.velX * net.minecraft.util.Mth.m_14089_(yaw) + this.velZ * net.minecraft.util.Mth.m_14031_(yaw);
        float t = this.f_19797_;
        State state = this.getState();
        // The client shows him lying 40 ticks into FALL, ahead of the server's switch to LIE at
        // 70.
        boolean lying = state == State.LIE || state == State.FADE || (state == State.FALL && this.clientStateTicks > 40);
        // gentle idle motion
        float breeze = net.minecraft.util.Mth.m_14031_(t * 0.045F) * 0.05F
                + net.minecraft.util.Mth.m_14031_(t * 0.13F) * 0.02F;
        // forward motion lifts the mane and tails
        float lift = (float) net.minecraft.util.Mth.m_14008_(fwd * 4.5, -0.2, 0.9);

        // WINCE recoils briefly, LAUGH shivers
        float jolt = 0;
        // WINCE recoils only in the first 6 of its 26 ticks.
        if (state == State.WINCE && this.clientStateTicks < 6) jolt = 0.5F;
        else if (state == State.LAUGH) jolt = net.minecraft.util.Mth.m_14031_(t * 1.4F) * 0.05F;

        this.prevSway = this.sway;
        this.sway += ((float) net.minecraft.util.Mth.m_14008_(-side * 3.0, -0.4, 0.4)
                + net.minecraft.util.Mth.m_14031_(t * 0.06F) * 0.04F // idle sway
                - this.sway) * 0.15F;
        // AFRAID: the mane flattens and trembles
        float flat = state == State.AFRAID
                ? 0.22F + net.minecraft.util.Mth.m_14031_(t * 2.1F) * 0.02F
                : 0;
        spring(this.mane, this.prevMane, this.maneSpin,
                (lying ? -0.20F : 0.08F + lift * 0.60F + breeze + jolt - flat), 0.75F, 0.18F);
        spring(this.tails, this.prevTails, this.tailSpin,
                (lying ? -0.60F : 0.05F + lift + breeze * 1.4F + jolt * 0.5F), 0.60F, 0.22F);

        // the keys swing with sideways motion plus a gait-locked jingle
        this.prevKeySway = this.keySway;
        this.keySway += ((float) net.minecraft.util.Mth.m_14008_(-side * 6.0, -0.6, 0.6)
                + net.minecraft.util.Mth.m_14031_(t * 0.33F) * 0.12F * this.gait - this.keySway) * 0.30F;
        spring(this.keys, this.prevKeys, this.keySpin,
                (float) net.minecraft.util.Mth.m_14008_(fwd * 6.0, -0.4, 0.6)
                        + net.minecraft.util.Mth.m_14031_(t * 0.33F + 1) * 0.15F * this.gait + jolt,
                0.40F, 0.35F);
    }

    /** Damped spring chain: segment i chases a blend of segment i-1 and the goal. */
    private static void spring(float[] seg, float[] prev, float[] spin, float goal, float follow, float stiffness) {
        // prev keeps last tick's values for interpolation and must be copied before the update.
        System.arraycopy(seg, 0, prev, 0, seg.length);
        for (int i = 0; i < seg.length; i++) {
            // With follow 0.75, segment 1 aims at 0.75 × segment 0 + 0.25 × goal.
            float want = i == 0 ? goal : seg[i - 1] * follow + goal * (1 - follow);
            spin[i] += (want - seg[i]) * stiffness;
            // Damping of 0.7 per tick; from rest with goal 0.08 and stiffness 0.18, the first move
            // is 0.0144 × 0.7 ≈ 0.010.
            spin[i] *= 0.7F;
            seg[i] += spin[i];
        }
    }

    // ---------- indestructible / unmoving ----------

    @Override
    public void m_147240_(double strength, double x, double z) {
        // no knockback - force never pushes him around
    }

    @Override
    public boolean m_7301_(net.minecraft.world.effect.MobEffectInstance effect) {
        return false; // no poison / wither / etc.
    }

    @Override
    protected void m_6138_() {
    }

    @Override
    public boolean m_6094_() {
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
    public boolean m_142535_(float distance, float damageMultiplier, net.minecraft.world.damagesource.DamageSource source) {
        return false;       // no fall damage
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;       // never despawns by distance
    }

    @Override
    @Nullable
    public net.minecraft.world.entity.Entity changeDimension(net.minecraft.server.level.ServerLevel destination, net.minecraftforge.common.util.ITeleporter teleporter) {
        return null;        // never changes dimension
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_6783_(double distance) {
        // The distance is squared, so this compares against 65536.
        return distance < 256.0 * 256.0; // renders out to 256 blocks
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions size) {
        return 2.0F;
    }

    @Override
    public net.minecraft.sounds.SoundSource m_5720_() {
        return net.minecraft.sounds.SoundSource.NEUTRAL;
    }

    @Override
    @Nullable
    protected net.minecraft.sounds.SoundEvent m_7515_() {
        return null;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public net.minecraft.world.phys.AABB m_6921_() {
        // The box is grown by 3 blocks on every side.
        return this.m_20191_().m_82400_(3.0);
    }
}
