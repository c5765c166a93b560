/*
 * A story-scripted mob whose server side is steered by chained director calls (act, rest, look,
 * watch, walkTo, follow) and whose client side only reacts to what the server syncs. The server
 * tick counts pose time and falls back to the rest pose when a timed pose runs out. It also keeps
 * pathing toward a point or entity and turns head and body toward a focus, writing everything the
 * client needs into synced data keys. The client notices key changes in m_7350_, then each tick
 * drives NorseBody and plays sounds and particles for morphs, rot, thrill, fury and tearing, and
 * simulates shed Scrap pieces. Right-clicks and player hits are passed to StoryDirector, and
 * incoming damage calls are refused.
 */
package com.veldeno.eternity.entity;

import com.veldeno.eternity.story.StoryDirector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class EntityNorse extends PathfinderMob implements NorseBody.Figure {
    /**
     * Synced keys shared by server and client: the server writes them and the client reads them in
     * m_7350_ and its tick. Byte keys hold small indexes and counters, so values wrap past 127.
     */
    private static final EntityDataAccessor<Byte> LOOK = SynchedEntityData.m_135353_(EntityNorse.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> POSE = SynchedEntityData.m_135353_(EntityNorse.class, EntityDataSerializers.f_135027_);
    /**
     * The focus point is split over three floats. FOCUS_Y below -999 marks "no focus", which is
     * what focus() and setFocusPoint agree on.
     */
    private static final EntityDataAccessor<Float> FOCUS_X = SynchedEntityData.m_135353_(EntityNorse.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> FOCUS_Y = SynchedEntityData.m_135353_(EntityNorse.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> FOCUS_Z = SynchedEntityData.m_135353_(EntityNorse.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> ARMED = SynchedEntityData.m_135353_(EntityNorse.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> SHINING = SynchedEntityData.m_135353_(EntityNorse.class, EntityDataSerializers.f_135035_);
    /**
     * ASH only has a getter and setter here; nothing in this class reads it besides those.
     */
    private static final EntityDataAccessor<Float> ASH = SynchedEntityData.m_135353_(EntityNorse.class, EntityDataSerializers.f_135029_);
    /**
     * Rot level, kept within 0..7 by setRot. The client effects branch on it at 3, 4 and 5 and up.
     */
    private static final EntityDataAccessor<Byte> ROT = SynchedEntityData.m_135353_(EntityNorse.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> THRILL = SynchedEntityData.m_135353_(EntityNorse.class, EntityDataSerializers.f_135027_);

    // ---- Server state ----
    public String role = "";
    /**
     * Ticks since the last act() call or since the fall back to rest. TEAR's look switch at 170
     * depends on this count.
     */
    private int poseTicks;
    /**
     * Length of the current timed pose in ticks. Any value of zero or below means hold the pose
     * indefinitely, because the tick only checks holdFor > 0.
     */
    private int holdFor = -1;
    private NorsePose rest = NorsePose.STAND;
    @Nullable
    private Vec3 walkTo;
    private double walkSpeed = 0.5;
    @Nullable
    private Entity following;
    private double followAt = 3.0;
    @Nullable
    private Entity watching;
    /**
     * Heading captured when a lying pose starts or face() is called. While lying, the tick forces
     * the body yaw back to this value.
     */
    private float laidYaw;

    // ---- Client render state ----
    private final NorseBody body = new NorseBody();
    /**
     * Rot level the client last saw; -1 before the first sync, so the first value never counts as
     * a rise.
     */
    private int shownRot = -1;
    // Client: age at which the current rot level began (drives the rising-mist burst)
    private int rotted = -1000;
    /**
     * Client age of the latest thrill reaction; it starts far in the past so nothing reads as
     * freshly thrilled.
     */
    public int thrilledAt = -1000;
    /** Client-only pieces shed from the body */
    public final List<Scrap> scraps = new ArrayList<>();

    public EntityNorse(Level world) {
        this(EternityEntities.NORSE.get(), world);
    }

    public EntityNorse(EntityType<? extends EntityNorse> type, Level world) {
        super(type, world);
        // No experience drop, and never despawns
        this.f_21364_ = 0;
        this.m_21530_();
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(LOOK, (byte) 0);
        f_19804_.m_135372_(POSE, (byte) NorsePose.STAND.ordinal());
        f_19804_.m_135372_(FOCUS_X, 0f);
        f_19804_.m_135372_(FOCUS_Y, -1000f); // Y below the world floor = no focus
        f_19804_.m_135372_(FOCUS_Z, 0f);
        f_19804_.m_135372_(ARMED, false);
        f_19804_.m_135372_(SHINING, false);
        f_19804_.m_135372_(ASH, 0f);
        f_19804_.m_135372_(ROT, (byte) 0);
        f_19804_.m_135372_(THRILL, (byte) 0);
    }

    /**
     * Base mob attributes plus four overridden values. Registration code elsewhere must pass this
     * builder for the type.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22277_, 64.0D);
    }

    /**
     * Factory that sets the look through synced data before the entity is added, so the first sync
     * already carries it and no morph plays on the client.
     */
    public static EntityNorse of(Level world, int look, String role) {
        EntityNorse e = new EntityNorse(world);
        e.f_19804_.m_135381_(LOOK, (byte) look);
        e.role = role;
        return e;
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (POSE.equals(key)) m_6210_(); // force a size refresh when the pose changes
        if (POSE.equals(key) && m_9236_().f_46443_) body.changed(pose());
        if (ROT.equals(key) && m_9236_().f_46443_) {
            int now = rot();
            // Only a rise counts. A drop, as when TEAR clears rot to 0, just updates shownRot
            // without a mist burst.
            if (shownRot >= 0 && now > shownRot && f_19797_ > 2) rotted = f_19797_;
            shownRot = now;
        }
        // THRILL is a counter, so any change means one more thrill. The client never cares about
        // its value.
        if (THRILL.equals(key) && m_9236_().f_46443_ && f_19797_ > 2) thrilled();
        if (LOOK.equals(key) && m_9236_().f_46443_) {
            int now = look();
            // Later changes start a morph (the initial sync doesn't); the TEAR snap never does
            if (shownLook >= 0 && shownLook != now && f_19797_ > 2 && pose() != NorsePose.TEAR) {
                shiftFrom = shownLook;
                shiftAt = f_19797_;
            }
            shownLook = now;
        }
    }

    @Override
    public int look() {
        return f_19804_.m_135370_(LOOK);
    }

    public void setLook(int look) {
        f_19804_.m_135381_(LOOK, (byte) look);
    }

    // Client: last look seen from the server; -1 before the first sync
    private int shownLook = -1;
    // Client: the look the current morph started from; -1 = none
    public int shiftFrom = -1;
    // Client: age at which the current morph started
    public int shiftAt = -1000;

    // Client: 0..90 ticks into the current morph, or -1 when none is playing
    public float morphTicks(float partialTicks) {
        // Example: a morph started at age 100, now age 130 with partialTicks 0.5, gives 30.5. At
        // age 190 t reaches 90 and the result is -1 again, which ends the morph.
        float t = (f_19797_ - shiftAt) + partialTicks;
        return shiftFrom >= 0 && t >= 0 && t < 90 ? t : -1f;
    }

    /**
     * A no-op when the look is already current, so the sound is not replayed. Otherwise the LOOK
     * change makes clients start a morph in m_7350_.
     */
    public void shapeshift(int look) {
        if (look() == look) return;
        setLook(look);
        m_9236_().m_6263_(null, m_20185_(), m_20186_() + 1.0D, m_20189_(),
                SoundEvents.f_12616_, SoundSource.NEUTRAL, 0.9F, 0.5F);
    }

    @Override
    public NorsePose pose() {
        int i = f_19804_.m_135370_(POSE);
        // An index outside the enum, for instance a negative byte, falls back to STAND instead of
        // throwing.
        return i < 0 || i >= NorsePose.values().length ? NorsePose.STAND : NorsePose.values()[i];
    }

    @Override
    public NorseBody body() {
        return body;
    }

    public boolean isArmed() {
        return f_19804_.m_135370_(ARMED);
    }

    public void setArmed(boolean armed) {
        f_19804_.m_135381_(ARMED, armed);
    }

    public boolean isShining() {
        return f_19804_.m_135370_(SHINING);
    }

    public float ash() {
        return f_19804_.m_135370_(ASH);
    }

    public void setAsh(float ash) {
        f_19804_.m_135381_(ASH, ash);
    }

    public int rot() {
        return f_19804_.m_135370_(ROT);
    }

    public void setRot(int rot) {
        // Clamped to 0..7 before the byte cast. Example: setRot(12) stores 7 and setRot(-3) stores
        // 0.
        f_19804_.m_135381_(ROT, (byte) Math.max(0, Math.min(7, rot)));
    }

    /** Bumps the thrill counter; clients play the reaction in thrilled() */
    public void thrill() {
        // Reads and writes back the current value plus one. At 127 the cast wraps to -128, which
        // is still a different value, so the client still sees a change.
        f_19804_.m_135381_(THRILL, (byte) (f_19804_.m_135370_(THRILL) + 1));
    }

    /** Sets the ruined look at full rot and starts the TEAR pose */
    public void tear() {
        // Full sequence: rest is STAND and TEAR lasts 174 ticks. At poseTicks 170 the server
        // switches to look 10 with rot 0, and at 174 the tick falls back to STAND.
        setLook(9);
        setRot(7);
        rest(NorsePose.STAND).act(NorsePose.TEAR, 174);
    }

    public void setShining(boolean shining) {
        f_19804_.m_135381_(SHINING, shining);
    }

    @Nullable
    public Vec3 focus() {
        float y = f_19804_.m_135370_(FOCUS_Y);
        // A fresh Vec3 is built on each call; null means no focus.
        return y < -999f ? null : new Vec3(f_19804_.m_135370_(FOCUS_X), y, f_19804_.m_135370_(FOCUS_Z));
    }

    private void setFocusPoint(@Nullable Vec3 at) {
        // Null writes the sentinel Y and zeroes X and Z, so focus() reports null afterwards.
        f_19804_.m_135381_(FOCUS_X, at == null ? 0f : (float) at.f_82479_);
        f_19804_.m_135381_(FOCUS_Y, at == null ? -1000f : (float) at.f_82480_);
        f_19804_.m_135381_(FOCUS_Z, at == null ? 0f : (float) at.f_82481_);
    }

    // ---- Director API ----

    /** Strikes the pose and holds it until another one is set */
    public EntityNorse act(NorsePose pose) {
        return act(pose, -1);
    }

    public EntityNorse act(NorsePose pose, int ticks) {
        // Resets the pose clock so the new hold length counts from now. Passing 0 takes the pose's
        // own ticks(), and a negative value holds until the next act.
        poseTicks = 0;
        holdFor = ticks == 0 ? pose.ticks() : ticks;
        // The yaw is captured before the pose key changes, so the server tick has a heading to pin
        // while lying.
        if (pose.lying()) laidYaw = m_146908_();
        f_19804_.m_135381_(POSE, (byte) pose.ordinal());
        // Drawing also sets ARMED; no call here clears it again, that is left to setArmed.
        if (pose == NorsePose.DRAW) setArmed(true);
        return this;
    }

    /** What the body settles into once a timed action runs out */
    public EntityNorse rest(NorsePose pose) {
        // Only consulted when a timed pose expires, so call it before act() when chaining.
        rest = pose;
        return this;
    }

    public NorsePose restPose() {
        return rest;
    }

    /** Points the gaze at a fixed spot; null clears it */
    public EntityNorse look(@Nullable Vec3 at) {
        // Drops any watched entity first; otherwise the next server tick would overwrite this
        // point with the entity's eye.
        watching = null;
        setFocusPoint(at);
        return this;
    }

    /** Keep the gaze pinned on an entity through walking and posing alike */
    public EntityNorse watch(@Nullable Entity who) {
        watching = who;
        // Watching null also clears the focus point, so the gaze is released rather than frozen on
        // the last eye position.
        if (who == null) look(null);
        return this;
    }

    /** Walks to a point, retrying the path until she arrives; null stops her */
    public EntityNorse walkTo(@Nullable Vec3 to, double speed) {
        // Cancels any follow so the two movement modes never run together. The path is issued
        // right away and the tick retries it later if it fails.
        following = null;
        walkTo = to;
        walkSpeed = speed;
        if (to == null) {
            m_21573_().m_26573_();
        } else {
            m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_, speed);
        }
        return this;
    }

    /** Walk after an entity, holding her at a range */
    public EntityNorse follow(@Nullable Entity who, double distance) {
        // Cancels any point walk. The path is not started here: the tick starts it once the entity
        // is farther than distance plus 1.5.
        walkTo = null;
        following = who;
        followAt = distance;
        if (who == null) m_21573_().m_26573_();
        return this;
    }

    public boolean arrived() {
        // True with no target, or once the m_20275_ value to the target is under 2.25, which is
        // 1.5 squared.
        return walkTo == null || m_20275_(walkTo.f_82479_, walkTo.f_82480_, walkTo.f_82481_) < 2.25D;
    }

    /** Set the heading on the spot */
    public void face(Vec3 at) {
        double dx = at.f_82479_ - m_20185_();
        double dz = at.f_82481_ - m_20189_();
        // Heading from the horizontal offset. Example: a target straight along +z (dx 0, dz 5)
        // gives 0 degrees, and one along +x (dx 5, dz 0) gives atan2(-5, 0) = -90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // The same yaw goes into every rotation field at once, so she faces the spot at once
        // rather than turning toward it.
        f_20886_ = yaw;
        f_20884_ = yaw;
        f_19859_ = yaw;
        f_20885_ = yaw;
        f_20883_ = yaw;
        m_146922_(yaw);
        laidYaw = yaw;
    }

    /** Make her wince, whatever the body is doing */
    public void flinch() {
        // Sends status byte 2 to clients through the level, independent of the current pose.
        m_9236_().m_7605_(this, (byte) 2);
    }

    // ---- Client-only particle effects ----

    private void morphing() {
        // Morph effects, driven by morphTicks with no partial tick. The sounds and blood fire on
        // fixed tick counts within the 90-tick window.
        float m = morphTicks(0f);
        if (m < 0) return;
        int t = (int) m;
        // Forward unit vector from the body yaw. Example: yaw 0 gives fx 0 and fz 1, so forward is
        // +z.
        double fx = -Mth.m_14031_(f_20883_ * 0.017453292F);
        double fz = Mth.m_14089_(f_20883_ * 0.017453292F);
        if (t == 1) {
            m_9236_().m_7785_(m_20185_(), m_20186_() + 1.6, m_20189_(),
                    SoundEvents.f_12609_, SoundSource.NEUTRAL, 0.9f, 0.5f, false);
            m_9236_().m_7785_(m_20185_(), m_20186_() + 1.6, m_20189_(),
                    SoundEvents.f_12502_, SoundSource.NEUTRAL, 0.5f, 0.4f, false);
        }
        // A stray drop and a wet sound, all over
        if (t % 3 == 0 && t < 80) {
            m_9236_().m_7785_(m_20185_(), m_20186_() + 1.0, m_20189_(),
                    f_19796_.m_188499_() ? SoundEvents.f_12393_ : SoundEvents.f_12470_,
                    SoundSource.NEUTRAL, 0.6f, 0.45f + f_19796_.m_188501_() * 0.4f, false);
            blood(m_20185_() + (f_19796_.m_188500_() - 0.5) * 0.5,
                    m_20186_() + 0.3 + f_19796_.m_188500_() * 1.4,
                    m_20189_() + (f_19796_.m_188500_() - 0.5) * 0.5, 1, 0.02);
        }
        // Cracking sounds along the way
        if (t % 7 == 2 && t > 6 && t < 78) {
            m_9236_().m_7785_(m_20185_(), m_20186_() + 1.2, m_20189_(),
                    SoundEvents.f_12599_, SoundSource.NEUTRAL, 0.3f, 1.8f + f_19796_.m_188501_() * 0.2f, false);
        }
        // Morph.burstingAt maps the tick to a rupture index, or a negative value when none happens
        // on that tick.
        int r = Morph.burstingAt(t);
        if (r >= 0 && m - t < 1f) {
            // The rupture: a burst at the part's position relative to the body
            double lx = fz;
            double lz = -fx;
            double[] f = Morph.FROM[r];
            double x = m_20185_() + lx * f[0] + fx * f[2];
            double y = m_20186_() + f[1];
            double z = m_20189_() + lz * f[0] + fz * f[2];
            m_9236_().m_7785_(x, y, z, SoundEvents.f_12599_, SoundSource.NEUTRAL, 0.7f, 1.6f, false);
            m_9236_().m_7785_(x, y, z, SoundEvents.f_12389_, SoundSource.NEUTRAL, 1.1f, 0.55f, false);
            m_9236_().m_7785_(x, y, z, SoundEvents.f_12388_, SoundSource.NEUTRAL, 1.0f, 0.5f, false);
            if (r == 4) m_9236_().m_7785_(x, y, z, SoundEvents.f_12500_, SoundSource.NEUTRAL, 0.6f, 0.45f, false);
            blood(x, y, z, 14, 0.12);
            // Shed the old look's pieces from the burst point
            for (String part : Morph.SLOUGH[r]) {
                Scrap s = new Scrap(part, x, y, z,
                        lx * f[0] * 0.25 + fx * 0.04 + (f_19796_.m_188500_() - 0.5) * 0.06, 0.06,
                        lz * f[0] * 0.25 + fz * 0.04 + (f_19796_.m_188500_() - 0.5) * 0.06,
                        f_20883_, m_20186_(), f_19796_);
                s.look = shiftFrom;
                s.rot = rot();
                scraps.add(s);
            }
        }
    }

    private void rotting() {
        // Rot effects only play for look 9; other looks ignore the rot level entirely.
        if (look() != 9) return;
        int r = rot();
        // The rising-mist burst right after a new level lands
        if (f_19797_ - rotted < 30) {
            for (int i = 0; i < 3; i++) {
                m_9236_().m_7106_(ParticleTypes.f_123811_,
                        m_20185_() + (f_19796_.m_188500_() - 0.5) * 0.7, m_20186_() + f_19796_.m_188500_() * 1.8,
                        m_20189_() + (f_19796_.m_188500_() - 0.5) * 0.7,
                        0.35, 0.38, 0.3);
            }
            if (f_19797_ - rotted == 1) {
                m_9236_().m_7785_(m_20185_(), m_20186_() + 1.0, m_20189_(),
                        SoundEvents.f_12616_, SoundSource.NEUTRAL, 0.35f, 1.6f, false);
            }
        }
        // From level 3 on, particles drifting off around the body (most often at level 4)
        if (r >= 3 && f_19796_.m_188503_(r == 4 ? 4 : 9) == 0) {
            double a = f_19796_.m_188500_() * Math.PI * 2;
            m_9236_().m_7106_(ParticleTypes.f_123768_,
                    m_20185_() + Math.cos(a) * 0.45, m_20186_() + (f_19796_.m_188499_() ? 1.5 : 0.8) + f_19796_.m_188500_() * 0.3,
                    m_20189_() + Math.sin(a) * 0.45, -Math.sin(a) * 0.05, 0.0, Math.cos(a) * 0.05);
        }
        // At level 4, a slow drip of blood
        if (r == 4 && f_19796_.m_188503_(14) == 0) {
            blood(m_20185_() + (f_19796_.m_188500_() - 0.5) * 0.4,
                    m_20186_() + 0.4 + f_19796_.m_188500_() * 1.1,
                    m_20189_() + (f_19796_.m_188500_() - 0.5) * 0.4, 1, 0.01);
        }
        // A rare, quiet creak
        if (r >= 3 && f_19796_.m_188503_(500) == 0) {
            m_9236_().m_7785_(m_20185_(), m_20186_() + 1.0, m_20189_(),
                    SoundEvents.f_12388_, SoundSource.NEUTRAL, 0.25f, 0.5f, false);
        }
        if (r >= 5) {
            // Falling bits, more often the higher the level
            if (f_19796_.m_188503_(12 - r) == 0) {
                m_9236_().m_7106_(new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(Items.f_42583_)),
                        m_20185_() + (f_19796_.m_188500_() - 0.5) * 0.5, m_20186_() + 0.3 + f_19796_.m_188500_() * 1.3,
                        m_20189_() + (f_19796_.m_188500_() - 0.5) * 0.5, 0.0, -0.05, 0.0);
            }
            // Capped at a bound of 2, but for levels 5..7 the bound is 5, 4 or 3.
            if (f_19796_.m_188503_(Math.max(2, 10 - r)) == 0) {
                m_9236_().m_7106_(ParticleTypes.f_123757_,
                        m_20185_() + (f_19796_.m_188500_() - 0.5) * 0.6, m_20186_() + 0.2 + f_19796_.m_188500_() * 1.6,
                        m_20189_() + (f_19796_.m_188500_() - 0.5) * 0.6, 0.0, 0.0, 0.0);
            }
            // Occasional snapping sounds, except while tearing
            if (Rot.snaps(f_19797_, m_19879_(), r) && pose() != NorsePose.TEAR) {
                m_9236_().m_7785_(m_20185_(), m_20186_() + 1.4, m_20189_(), SoundEvents.f_12599_, SoundSource.NEUTRAL, 0.35f, 1.9f, false);
                m_9236_().m_7785_(m_20185_(), m_20186_() + 1.4, m_20189_(), SoundEvents.f_12393_, SoundSource.NEUTRAL, 0.7f, 0.6f, false);
            }
        }
    }

    private void thrilled() {
        // Runs on the client once per THRILL change; the sound plays for every look.
        thrilledAt = f_19797_;
        m_9236_().m_7785_(m_20185_(), m_20186_() + 1.6, m_20189_(),
                SoundEvents.f_12499_, SoundSource.NEUTRAL, 0.7f, 0.55f, false);
        // The ruined look also loses a loose piece from her hands
        if (look() != 9) return;
        // Higher rot adds the flaps and the left thumb to the pool; lower rot uses a pool of
        // three.
        String[] loose = rot() >= 5
                ? new String[]{"fingersL", "fingersR", "flapL", "flapR", "thumbL"}
                : new String[]{"fingersL", "fingersR", "thumbR"};
        String part = loose[f_19796_.m_188503_(loose.length)];
        double fx = -Mth.m_14031_(f_20883_ * 0.017453292F);
        double fz = Mth.m_14089_(f_20883_ * 0.017453292F);
        // Pieces named ...L start 0.3 to one side and the rest 0.3 to the other, both 0.15
        // forward, at a height of 0.85.
        double side = part.endsWith("L") ? 0.3 : -0.3;
        double x = m_20185_() + fz * side + fx * 0.15;
        double z = m_20189_() - fx * side + fz * 0.15;
        Scrap s = new Scrap(part, x, m_20186_() + 0.85, z,
                fz * side * 0.1 + fx * 0.03, 0.08, -fx * side * 0.1 + fz * 0.03,
                f_20883_, m_20186_(), f_19796_);
        s.rot = rot();
        scraps.add(s);
        blood(x, m_20186_() + 0.85, z, 6, 0.06);
        m_9236_().m_7785_(x, m_20186_() + 0.85, z, SoundEvents.f_12389_, SoundSource.NEUTRAL, 0.6f, 0.9f, false);
    }

    private void raging() {
        if (pose() != NorsePose.FURY) return;
        // Timed from the client body's stateTicks rather than the server pose clock.
        int t = body.stateTicks;
        if (t == 1) {
            m_9236_().m_7785_(m_20185_(), m_20186_() + 1.6, m_20189_(),
                    SoundEvents.f_11922_, SoundSource.HOSTILE, 1.2f, 0.45f, false);
            m_9236_().m_7785_(m_20185_(), m_20186_() + 1.6, m_20189_(),
                    SoundEvents.f_12500_, SoundSource.HOSTILE, 1.0f, 0.5f, false);
        }
        // Ticks 4, 13, 22 and so on through the fury.
        if (t % 9 == 4) {
            m_9236_().m_7785_(m_20185_(), m_20186_() + 1.6, m_20189_(),
                    SoundEvents.f_12599_, SoundSource.HOSTILE, 0.4f, 1.7f, false);
        }
        // Blood spray in front of her every other tick
        if (t % 2 == 0) {
            double fx = -Mth.m_14031_(f_20883_ * 0.017453292F);
            double fz = Mth.m_14089_(f_20883_ * 0.017453292F);
            blood(m_20185_() + fx * 0.3, m_20186_() + 1.45, m_20189_() + fz * 0.3, 2, 0.06);
        }
    }

    /**
     * Spawns n dust particles in a mostly red color near (x, y, z). Each is offset by three times
     * a random velocity scaled by spread. Above spread 0.05, block chips are added on even i and
     * item bits on every third i. Example: n 14 at 0.12 adds 7 chips and 5 item bits.
     */
    private void blood(double x, double y, double z, int n, double spread) {
        for (int i = 0; i < n; i++) {
            double vx = (f_19796_.m_188500_() - 0.5) * spread;
            double vy = f_19796_.m_188500_() * spread;
            double vz = (f_19796_.m_188500_() - 0.5) * spread;
            m_9236_().m_7106_(new DustParticleOptions(new Vector3f(
                            (float) (0.45 + f_19796_.m_188500_() * 0.15), 0.001f, 0.02f), 1.0f),
                    x + vx * 3, y + vy * 3, z + vz * 3, 0.0D, 0.0D, 0.0D);
            // Bigger splashes also throw block chips
            if (spread > 0.05 && i % 2 == 0) {
                m_9236_().m_7106_(new BlockParticleOption(ParticleTypes.f_123794_,
                                (i % 4 == 0 ? Blocks.f_50330_ : Blocks.f_50451_).m_49966_()),
                        x, y, z, vx * 2, vy * 2 + 0.1, vz * 2);
            }
            // ...and item bits
            if (spread > 0.05 && i % 3 == 0) {
                m_9236_().m_7106_(new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(Items.f_42583_)),
                        x, y, z, vx * 2, vy * 2 + 0.12, vz * 2);
            }
        }
    }

    private void tearing() {
        // Needs both the TEAR pose and look 9. Once the server swaps in look 10 late in the tear,
        // the client effects stop.
        if (pose() != NorsePose.TEAR || look() != 9) return;
        int t = body.stateTicks;
        double fx = -Mth.m_14031_(f_20883_ * 0.017453292F);
        double fz = Mth.m_14089_(f_20883_ * 0.017453292F);
        if (t == 2) {
            m_9236_().m_7785_(m_20185_(), m_20186_() + 1.0, m_20189_(),
                    SoundEvents.f_11880_, SoundSource.NEUTRAL, 0.5f, 0.5f, false);
        }
        // Wounds open and weep before anything comes loose
        if (t < 50 && t % 7 == 3) {
            m_9236_().m_7785_(m_20185_(), m_20186_() + 1.0, m_20189_(),
                    SoundEvents.f_12393_, SoundSource.NEUTRAL, 0.8f, 0.5f + f_19796_.m_188501_() * 0.3f, false);
            blood(m_20185_(), m_20186_() + 0.6 + f_19796_.m_188500_() * 1.1, m_20189_(), 2, 0.02);
        }
        // Clawing at the face
        if (t > 24 && t < 54 && t % 5 == 0) {
            m_9236_().m_7785_(m_20185_(), m_20186_() + 1.5, m_20189_(),
                    SoundEvents.f_12391_, SoundSource.NEUTRAL, 0.7f, 1.3f + f_19796_.m_188501_() * 0.3f, false);
            blood(m_20185_() + fx * 0.25, m_20186_() + 1.55, m_20189_() + fz * 0.25, 3, 0.04);
            if (t % 15 == 0) m_9236_().m_7785_(m_20185_(), m_20186_() + 1.5, m_20189_(),
                    SoundEvents.f_12502_, SoundSource.NEUTRAL, 0.45f, 0.55f, false);
        }
        // A second round of clawing, higher up
        if (t > 76 && t < 96 && t % 4 == 0) {
            m_9236_().m_7785_(m_20185_(), m_20186_() + 1.6, m_20189_(),
                    SoundEvents.f_12393_, SoundSource.NEUTRAL, 0.9f, 0.7f, false);
            blood(m_20185_() + fx * 0.2, m_20186_() + 1.75, m_20189_() + fz * 0.2, 2, 0.03);
        }
        // Each torn piece is flung from where it leaves the body
        int piece = SkinTear.pieceAt(t);
        if (piece >= 0) {
            m_9236_().m_7785_(m_20185_(), m_20186_() + 1.0, m_20189_(),
                    SoundEvents.f_12389_, SoundSource.NEUTRAL, 1.2f, 0.6f, false);
            m_9236_().m_7785_(m_20185_(), m_20186_() + 1.0, m_20189_(),
                    SoundEvents.f_12639_, SoundSource.NEUTRAL, 1.0f, 0.5f, false);
            m_9236_().m_7785_(m_20185_(), m_20186_() + 1.0, m_20189_(),
                    SoundEvents.f_12609_, SoundSource.NEUTRAL, 0.8f, 0.6f, false);
            double[][] from = SkinTear.FROM[piece];
            double lx = fz;
            double lz = -fx;
            for (int i = 0; i < from.length; i++) {
                // Each row has six numbers: sideways, height and forward offset, then sideways,
                // vertical and forward velocity. They are mapped through the same sideways and
                // forward vectors as the morph burst.
                double[] f = from[i];
                double x = m_20185_() + lx * f[0] + fx * f[2];
                double z = m_20189_() + lz * f[0] + fz * f[2];
                scraps.add(new Scrap(SkinTear.FLUNG[piece][i], x, m_20186_() + f[1], z,
                        lx * f[3] + fx * f[5], f[4], lz * f[3] + fz * f[5],
                        f_20883_, m_20186_(), f_19796_));
                blood(x, m_20186_() + f[1], z, 10, 0.12);
            }
        }
        // Closing sounds late in the tear
        if (t == 150) {
            m_9236_().m_7785_(m_20185_(), m_20186_() + 1.7, m_20189_(),
                    SoundEvents.f_12499_, SoundSource.NEUTRAL, 0.8f, 0.45f, false);
            m_9236_().m_7785_(m_20185_(), m_20186_() + 1.7, m_20189_(),
                    SoundEvents.f_12052_, SoundSource.NEUTRAL, 0.6f, 0.4f, false);
        }
    }

    /**
     * Advances every shed piece. Removal goes through the iterator because the loop deletes from
     * the list while walking it.
     */
    private void tickScraps() {
        Iterator<Scrap> it = scraps.iterator();
        while (it.hasNext()) {
            Scrap s = it.next();
            // Splash where it lands
            if (s.tick()) {
                blood(s.x, s.y + 0.05, s.z, 6, 0.08);
                m_9236_().m_7785_(s.x, s.y, s.z, SoundEvents.f_12388_, SoundSource.NEUTRAL, 0.7f, 0.6f, false);
            }
            // Between ages 41 and 159, a 1 in 20 chance per tick of a single drip at the piece.
            if (s.age > 40 && s.age < 160 && f_19796_.m_188503_(20) == 0) {
                blood(s.x, s.y + 0.05, s.z, 1, 0.01);
            }
            // A piece lives LIFE + 1 = 301 ticks before removal.
            if (s.age > Scrap.LIFE) it.remove();
        }
    }

    /** Client-only piece shed from the body, falling and settling on the ground */
    public static final class Scrap {
        /**
         * LIFE caps how long a piece exists. Sinking starts at age 240, so a piece sinks 60 ticks
         * at 0.006, that is 0.36 blocks, before removal.
         */
        public static final int LIFE = 300;
        public final String part;
        public double x, y, z, prevX, prevY, prevZ, vx, vy, vz;
        public float yaw, pitch, roll, prevPitch, prevRoll;
        private final float pitchSpin, rollSpin, ground;
        public boolean landed;
        public int age;
        /** Rot level when it came loose */
        public int rot = 7;
        public int look = 9;

        Scrap(String part, double x, double y, double z, double vx, double vy, double vz,
                float yaw, double ground, RandomSource random) {
            this.part = part;
            this.prevX = this.x = x;
            this.prevY = this.y = y;
            this.prevZ = this.z = z;
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
            this.yaw = yaw;
            // Lands 0.08 above the ground height passed in, which callers set to the body's Y when
            // the piece is made.
            this.ground = (float) ground + 0.08f;
            // Fast pieces tumble harder. Example: vx 0.1, vz 0.04, vy 0.06 sums to 0.2 and counts
            // as thrown, for a pitch spin of 18 × ±1 × 0.6..1.2, that is 10.8 to 21.6 degrees per
            // tick.
            boolean thrown = Math.abs(vx) + Math.abs(vz) + vy > 0.15;
            this.pitchSpin = (thrown ? 18f : 6f) * (random.m_188499_() ? 1 : -1) * (0.6f + random.m_188501_() * 0.6f);
            this.rollSpin = (thrown ? 12f : 2f) * (random.m_188501_() - 0.5f);
        }

        /** Returns true on the tick it lands */
        boolean tick() {
            // The previous values are copied before moving, so rendering can blend between ticks.
            age++;
            prevX = x;
            prevY = y;
            prevZ = z;
            prevPitch = pitch;
            prevRoll = roll;
            if (landed) {
                // Settle flat, then slowly sink
                pitch += ((pitch >= 0 ? 90f : -90f) - pitch) * 0.25f;
                roll *= 0.75f;
                if (age > 240) y -= 0.006;
                return false;
            }
            // Constant gravity of 0.045 per tick with no drag; horizontal speed stays fixed until
            // landing.
            vy -= 0.045;
            x += vx;
            y += vy;
            z += vz;
            pitch += pitchSpin;
            roll += rollSpin;
            if (y <= ground) {
                y = ground;
                landed = true;
                // Wrap the tumble into -180..180
                pitch = ((pitch % 360f) + 540f) % 360f - 180f;
                return true;
            }
            return false;
        }
    }

    @Override
    public void m_8107_() {
        // On the client every effect method runs and the server logic is skipped. The order
        // matters: body.tick runs first, so the effects read the updated stateTicks.
        super.m_8107_();
        if (m_9236_().f_46443_) { // client: the body reacts to the server-authored pose and head
            body.tick(this);
            morphing();
            rotting();
            raging();
            tearing();
            tickScraps();
            return;
        }

        poseTicks++;
        // Late in the tear, switch to the bare look with the rot cleared
        if (pose() == NorsePose.TEAR && poseTicks == 170) {
            setLook(10);
            setRot(0);
        }
        // When the hold runs out the key is written directly rather than through act. So a lying
        // rest pose does not capture laidYaw, and a DRAW rest does not arm.
        if (holdFor > 0 && poseTicks >= holdFor && pose() != rest) {
            holdFor = -1;
            poseTicks = 0;
            f_19804_.m_135381_(POSE, (byte) rest.ordinal());
        }

        if (following != null) {
            // Dropped once the target is gone or its level's m_46472_ differs from hers.
            if (!following.m_213877_() && following.m_9236_().m_46472_() == m_9236_().m_46472_()) {
                // A band from followAt to followAt + 1.5 gives hysteresis. With followAt 3 she
                // chases beyond 4.5, stops under 3, and keeps whatever she is doing in between.
                // The speed is 0.75 beyond 10 blocks, else 0.55.
                if (m_20270_(following) > followAt + 1.5) {
                    // Re-issued often enough to track a run, seldom enough to leave the pathfinder alone
                    if (f_19797_ % 10 == 0 || m_21573_().m_26571_()) {
                        m_21573_().m_5624_(following, m_20270_(following) > 10.0 ? 0.75 : 0.55);
                    }
                } else if (m_20270_(following) < followAt) {
                    m_21573_().m_26573_();
                }
            } else {
                following = null;
            }
        } else if (walkTo != null) {
            if (arrived()) {
                m_21573_().m_26573_();
            } else if (m_21573_().m_26571_() && f_19797_ % 20 == 0
                    && !m_21573_().m_26519_(walkTo.f_82479_, walkTo.f_82480_, walkTo.f_82481_, walkSpeed)) {
                m_21566_().m_6849_(walkTo.f_82479_, walkTo.f_82480_, walkTo.f_82481_, walkSpeed);
            }
        }

        if (watching != null) {
            // A watched entity reported by m_213877_ is dropped, but the last focus point stays
            // set.
            if (watching.m_213877_()) watching = null;
            else {
                Vec3 eye = watching.m_20299_(1.0F);
                Vec3 was = focus();
                // Only when the eye has actually moved - focus sync storms otherwise
                if (was == null || was.m_82554_(eye) > 0.2) setFocusPoint(eye);
            }
        }

        Vec3 focus = focus();
        // Lying pins the body to laidYaw whatever the focus is. Otherwise turning only happens
        // while navigation reports m_26571_, so walking keeps its own heading.
        if (pose().lying()) {
            f_20883_ = laidYaw;
            m_146922_(f_20883_);
        } else if (focus != null && m_21573_().m_26571_()) {
            double dx = focus.f_82479_ - m_20185_();
            double dz = focus.f_82481_ - m_20189_();
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            // The head steps up to 12 degrees per tick and the body up to 4, and only while the
            // body is more than 50 degrees off target. Pitch is set at once from the height
            // difference over the horizontal distance.
            f_20885_ = approach(f_20885_, yaw, 12f);
            // The body turns, once her head has come around as far as it goes
            if (Math.abs(Mth.m_14177_(yaw - f_20883_)) > 50f) {
                f_20883_ = approach(f_20883_, yaw, 4f);
                m_146922_(f_20883_);
            }
            double dy = focus.f_82480_ - (m_20186_() + m_20192_());
            m_146926_((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        }
    }

    private static float approach(float from, float to, float max) {
        // Adds the Mth.m_14177_ difference clamped to ±max. Example: from 10 to 40 with max 12
        // gives 22.
        return from + Mth.m_14036_(Mth.m_14177_(to - from), -max, max);
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Only the server and only the main hand reach the director, so a single click is not
        // reported twice.
        if (!m_9236_().f_46443_ && hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp) {
            StoryDirector.INSTANCE.interact(sp, this);
        }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // A hit is reported when its m_7639_ is a server player; the amount is never applied.
        if (!m_9236_().f_46443_ && source.m_7639_() instanceof ServerPlayer sp) {
            StoryDirector.INSTANCE.struck(sp, this);
        }
        return false; // she ignores it; the story gets to see the intent
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Only this one damage type gets through
        return !source.m_276093_(DamageTypes.f_268724_);
    }

    @Override
    public boolean m_6094_() {
        return false; // cannot be pushed
    }

    protected void m_7324_(Entity entity) {
        // pushes nothing
    }

    public boolean m_6785_(double distance) {
        return false;
    }

    protected boolean m_6125_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    public boolean m_6783_(double distance) {
        // Squared distance test: 160 × 160 = 25600, that is 160 blocks.
        return distance < 160.0 * 160.0;
    }

    protected float m_6431_(Pose pose, EntityDimensions size) {
        // Lower eye height for kneeling, crouched and lying poses
        return switch (pose()) {
            case KNEEL, HOLD, CLOSE, TOUCH -> 1.05f;
            case GROUND -> 0.9f;
            case LIE, DEAD, FALLEN -> 0.25f;
            default -> 1.62f;
        };
    }

    public float getRenderSizeModifier() {
        // Look 3 is drawn at full size and every other look at 0.94.
        return look() == 3 ? 1.0f : 0.94f;
    }
}
