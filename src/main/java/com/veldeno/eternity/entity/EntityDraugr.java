/*
 * A grave-bound undead that lies in a DEAD pose at a fixed home spot until woken, then rises,
 * chases one target, claws it, and drops to FALLEN instead of dying unless it is mortal. The pose
 * is a synced byte that drives a server-side state machine in m_8107_: wake moves DEAD or FALLEN
 * to RISE, RISE turns into HUNT after its ticks, HUNT turns into CLAW when close and off cooldown,
 * CLAW returns to HUNT, and lethal damage sets FALLEN. A FALLEN warden goes back home to DEAD, and
 * any other draugr rises again. Where f_46443_ is set, only the NorseBody is ticked and told of
 * pose changes. Hits on an EntityNorse are reported to StoryDirector instead of dealing damage.
 */
package com.veldeno.eternity.entity;

import com.veldeno.eternity.story.StoryDirector;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class EntityDraugr extends PathfinderMob implements Enemy, NorseBody.Figure {

    /**
     * Holds a NorsePose ordinal; pose() turns any index outside the enum into DEAD.
     */
    private static final EntityDataAccessor<Byte> POSE = SynchedEntityData.m_135353_(EntityDraugr.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Boolean> ARMED = SynchedEntityData.m_135353_(EntityDraugr.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> HELMED = SynchedEntityData.m_135353_(EntityDraugr.class, EntityDataSerializers.f_135035_);
    /**
     * Starts at 4, is raised to 8 by grown, and is read back through look().
     */
    private static final EntityDataAccessor<Byte> LOOK = SynchedEntityData.m_135353_(EntityDraugr.class, EntityDataSerializers.f_135027_);
    /**
     * Not synced and set only by grown; a mortal draugr takes damage and dies through the parent
     * logic.
     */
    private boolean mortal;

    /**
     * Minimum ticks spent FALLEN before getting up; a random 0 to 2 is added on each check.
     */
    private static final int FALLEN_TICKS = 90;
    /**
     * The tick within a CLAW pose on which the hit is tried.
     */
    private static final int CLAW_HIT = 9;
    /**
     * Base delay before the next claw; a random 0 to 9 ticks is added when a claw finishes.
     */
    private static final int CLAW_COOLDOWN = 14;

    /**
     * Both are stored by laid (-1 when unset) and are not read anywhere in this class.
     */
    public int grave = -1;
    public int keeper = -1;

    /**
     * Stays null until laid runs; DEAD pins the draugr here, and goHome teleports it here.
     */
    @Nullable
    private Vec3 home;
    private float homeYaw;
    @Nullable
    private LivingEntity hunting;

    private int poseTicks;
    private int cooldown;
    private boolean stayDown;
    /**
     * A warden returns to its home and lies DEAD rather than rising again or hunting forever.
     */
    private boolean warden;
    /**
     * Counts pursue calls since the last wake; a warden goes home once it passes 800.
     */
    private int huntedFor;

    private final NorseBody body = new NorseBody();

    public EntityDraugr(Level world) { this(EternityEntities.DRAUGR.get(), world); }

    public EntityDraugr(EntityType<? extends EntityDraugr> type, Level world) {
        super(type, world);
        this.f_21364_ = 0;
        this.m_21530_();
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(POSE, (byte) NorsePose.DEAD.ordinal());
        this.f_19804_.m_135372_(ARMED, false);
        this.f_19804_.m_135372_(HELMED, false);
        this.f_19804_.m_135372_(LOOK, (byte) 4);
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
            .m_22268_(Attributes.f_22276_, 30.0)
            .m_22268_(Attributes.f_22279_, 0.27)
            .m_22268_(Attributes.f_22277_, 48.0)
            .m_22268_(Attributes.f_22278_, 0.6)
            .m_22268_(Attributes.f_22284_, 6.0);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Dimensions are refreshed on every pose change, because m_6431_ depends on whether the
        // pose lies down.
        if (POSE.equals(key)) this.m_6210_();
        if (POSE.equals(key) && this.m_9236_().f_46443_) this.body.changed(this.pose());
    }

    @Override
    public int look() { return this.f_19804_.m_135370_(LOOK); }

    /**
     * Makes a mortal draugr with LOOK 8 and no grave, keeper, weapon or helmet; it still lies DEAD
     * until woken.
     */
    public EntityDraugr grown(Vec3 at, float yaw) {
        this.f_19804_.m_135381_(LOOK, (byte) 8);
        this.mortal = true;
        return laid(at, yaw, -1, -1, false, false);
    }

    public boolean isMortal() { return mortal; }

    @Override
    public NorsePose pose() {
        int index = this.f_19804_.m_135370_(POSE);
        return index >= 0 && index < NorsePose.values().length ? NorsePose.values()[index] : NorsePose.DEAD;
    }

    @Override public NorseBody body() { return body; }

    public boolean isArmed() { return this.f_19804_.m_135370_(ARMED); }
    public boolean isHelmed() { return this.f_19804_.m_135370_(HELMED); }

    /**
     * Fixes position, body and head yaw to the given values, then setPose(DEAD) also resets
     * poseTicks.
     */
    public EntityDraugr laid(Vec3 at, float yaw, int grave, int keeper, boolean armed, boolean helmed) {
        this.home = at;
        this.homeYaw = yaw;
        this.grave = grave;
        this.keeper = keeper;
        this.f_19804_.m_135381_(ARMED, armed);
        this.f_19804_.m_135381_(HELMED, helmed);
        this.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0f);
        this.f_20883_ = yaw;
        this.f_20885_ = yaw;
        this.setPose(NorsePose.DEAD);
        return this;
    }

    /**
     * FALLEN counts as awake only while stayDown is false, that is, while the fall timer can still
     * raise it; m_6094_ depends on this.
     */
    public boolean isAwake() {
        NorsePose p = pose();
        return p == NorsePose.RISE || p == NorsePose.HUNT || p == NorsePose.CLAW
            || (p == NorsePose.FALLEN && !stayDown);
    }

    public boolean isLaidDown() { return pose() == NorsePose.DEAD; }

    @Nullable
    public LivingEntity hunting() { return hunting; }

    /**
     * Only a DEAD or FALLEN draugr rises, healing fully and playing two sounds; in any other pose
     * this only retargets. m_6710_ is given the target only when it is a Player, so other targets
     * are tracked through hunting alone.
     */
    public void wake(LivingEntity target, boolean warden) {
        this.hunting = target;
        this.warden = warden;
        this.stayDown = false;
        this.huntedFor = 0;
        this.m_6710_(target instanceof Player ? target : null);
        if (pose() == NorsePose.DEAD || pose() == NorsePose.FALLEN) {
            setPose(NorsePose.RISE);
            this.m_21153_(this.m_21233_());
            sound(SoundEvents.f_12616_, 0.9f, 0.5f);
            sound(SoundEvents.f_11993_, 1.0f, 0.6f);
        }
    }

    /**
     * Changes the target without touching pose, warden or the hunt counter.
     */
    public void hunt(LivingEntity target) {
        this.hunting = target;
        this.m_6710_(target instanceof Player ? target : null);
    }

    /**
     * Sets stayDown, so the FALLEN timer never raises it; only wake clears that flag.
     */
    public void lieStill() {
        this.hunting = null;
        this.stayDown = true;
        this.m_21573_().m_26573_();
        setPose(NorsePose.FALLEN);
    }

    /**
     * Resetting poseTicks here is what lets every pose time itself from zero.
     */
    private void setPose(NorsePose pose) {
        this.poseTicks = 0;
        this.f_19804_.m_135381_(POSE, (byte) pose.ordinal());
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Pose ticks and cooldown advance only on the other side, so they never run where f_46443_
        // is set.
        if (this.m_9236_().f_46443_) { body.tick(this); return; }
        poseTicks++;
        if (cooldown > 0) cooldown--;
        NorsePose pose = pose();
        switch (pose) {
            case DEAD -> {
                this.m_21573_().m_26573_();
                // 0.25 is the squared distance, so it snaps back once it drifts more than 0.5
                // blocks from home.
                if (home != null && this.m_20275_(home.f_82479_, home.f_82480_, home.f_82481_) > 0.25) {
                    this.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
                }
                this.f_20885_ = this.f_20883_ = homeYaw;
                this.m_146922_(homeYaw);
            }
            case RISE -> {
                this.m_21573_().m_26573_();
                if (poseTicks >= NorsePose.RISE.ticks()) setPose(NorsePose.HUNT);
            }
            case HUNT -> pursue();
            case CLAW -> {
                this.m_21573_().m_26573_();
                if (hunting != null) faceTowards(hunting);
                if (poseTicks == CLAW_HIT && hunting != null && this.m_20270_(hunting) < 2.7) {
                    strike(hunting);
                }
                if (poseTicks >= NorsePose.CLAW.ticks()) {
                    cooldown = CLAW_COOLDOWN + f_19796_.m_188503_(10);
                    setPose(NorsePose.HUNT);
                }
            }
            case FALLEN -> {
                this.m_21573_().m_26573_();
                // The random bonus is drawn again each tick, so the rise happens somewhere between
                // 90 and 92 ticks into FALLEN.
                if (!stayDown && poseTicks >= FALLEN_TICKS + f_19796_.m_188503_(3)) {
                    if (warden && home != null) {
                        goHome();
                    } else {
                        this.m_21153_(this.m_21233_());
                        setPose(NorsePose.RISE);
                    }
                }
            }
        }
    }

    private void pursue() {
        huntedFor++;
        // Checked before the target, so a warden quits after 800 pursue calls even when the target
        // is still valid.
        if (warden && huntedFor > 800) { goHome(); return; }
        // The target is dropped when it is removed or in another dimension, or when it is a player
        // who is a spectator or has no health; the health check applies to players only.
        if (hunting == null || hunting.m_213877_()
            || hunting.m_9236_().m_46472_() != this.m_9236_().m_46472_()
            || (hunting instanceof Player p && (p.m_5833_() || hunting.m_21223_() <= 0.0f))) {
            if (warden && home != null) goHome();
            return;
        }
        faceTowards(hunting);
        double d = this.m_20270_(hunting);
        // The claw starts under 2.1 blocks, but the hit at CLAW_HIT needs the target still within
        // 2.7, so a target that backs away misses it.
        if (d < 2.1 && cooldown <= 0) {
            setPose(NorsePose.CLAW);
            sound(SoundEvents.f_12598_, 0.8f, 0.55f);
        } else if (d >= 1.6 && (f_19797_ % 8 == 0 || this.m_21573_().m_26571_())) {
            this.m_21573_().m_5624_(hunting, 1.0);
        }
        // Roughly a one-in-three chance of a growl on every 70th tick.
        if (f_19797_ % 70 == 0 && f_19796_.m_188503_(3) == 0) {
            sound(SoundEvents.f_12598_, 0.7f, 0.45f + f_19796_.m_188501_() * 0.1f);
        }
    }

    /**
     * Fully heals and lies DEAD; without a home it lies down wherever it stands.
     */
    private void goHome() {
        this.hunting = null;
        this.m_6710_(null);
        if (home != null) this.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
        this.f_20885_ = this.f_20883_ = homeYaw;
        this.m_146922_(homeYaw);
        this.m_21153_(this.m_21233_());
        setPose(NorsePose.DEAD);
    }

    private void faceTowards(Entity e) {
        double dx = e.m_20185_() - m_20185_();
        double dz = e.m_20189_() - m_20189_();
        // Heading from the draugr to the target along x and z, computed as atan2(-dx, dz) in
        // degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Keeps 60% of the wrapped difference, so each call turns 40% of the way: facing 90 with a
        // target at 0 gives 54.
        float f = yaw + Mth.m_14177_(this.m_146908_() - yaw) * 0.6f;
        this.f_20885_ = this.f_20883_ = f;
        this.m_146922_(f);
    }

    private void strike(LivingEntity target) {
        sound(isArmed() ? SoundEvents.f_12316_ : SoundEvents.f_12599_, 0.9f, 0.7f);
        if (target instanceof EntityNorse norse) {
            norse.flinch();
            StoryDirector.INSTANCE.draugrStruck(this, norse);
            return;
        }
        // 6 when armed, otherwise 5 for a mortal draugr and 4.5 for any other.
        float damage = isArmed() ? 6f : (mortal ? 5f : 4.5f);
        target.m_6469_(this.m_269291_().m_269333_(this), damage);
        Vec3 away = new Vec3(target.m_20185_() - m_20185_(), 0, target.m_20189_() - m_20189_());
        // Knockback is skipped when the two are almost on top of each other, since a near-zero
        // vector cannot be normalised.
        if (away.m_82556_() > 1.0E-4) {
            away = away.m_82541_();
            target.m_147240_(0.5, -away.f_82479_, -away.f_82481_);
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Where f_46443_ is set, only damage of type DamageTypes.f_268724_ is passed on to the
        // parent.
        if (this.m_9236_().f_46443_) return source.m_276093_(DamageTypes.f_268724_) && super.m_6469_(source, amount);
        if (source.m_276093_(DamageTypes.f_268724_)) return super.m_6469_(source, amount);
        NorsePose pose = pose();
        // It cannot be hurt while lying down or getting up.
        if (pose == NorsePose.DEAD || pose == NorsePose.FALLEN || pose == NorsePose.RISE) return false;
        if (this.mortal) return super.m_6469_(source, amount);
        // A player hitting a non-warden draugr that is hunting an EntityNorse deals half damage,
        // so 8 becomes 4.
        if (source.m_7639_() instanceof ServerPlayer && hunting instanceof EntityNorse && !warden) amount *= 0.5f;
        // A lethal hit leaves 1 health, sets f_19802_ to 20, broadcasts event byte 2 and falls
        // instead of dying.
        if (amount >= this.m_21223_()) {
            this.m_21153_(1f);
            this.f_19802_ = 20;
            this.m_9236_().m_7605_(this, (byte) 2);
            sound(SoundEvents.f_12424_, 1.0f, 0.6f);
            sound(SoundEvents.f_11993_, 1.0f, 0.5f);
            this.m_21573_().m_26573_();
            setPose(NorsePose.FALLEN);
            // Pushes the counter past 800 so that the next pursue call sends the warden home.
            if (warden && source.m_7639_() instanceof Player) huntedFor = 1073741823;
            return true;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_6667_(DamageSource cause) {
        // Any other cause on a non-mortal draugr leaves it at 1 health and FALLEN instead of
        // dying.
        if (cause.m_276093_(DamageTypes.f_268724_) || this.mortal) {
            super.m_6667_(cause);
            return;
        }
        this.m_21153_(1f);
        setPose(NorsePose.FALLEN);
    }

    private void sound(SoundEvent sound, float volume, float pitch) {
        m_9236_().m_6263_(null, m_20185_(), m_20186_() + 1.0, m_20189_(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12381_; }
    @Override protected @Nullable SoundEvent m_7515_() { return null; }
    @Override public float m_6100_() { return 0.6f; }
    @Override public boolean m_6094_() { return isAwake(); }
    @Override public boolean m_6785_(double distanceSqr) { return false; }
    @Override protected boolean m_6125_() { return false; }
    @Override public boolean m_142391_() { return false; }
    /**
     * Returns 0.25 while the current pose lies down and 1.6 otherwise.
     */
    @Override protected float m_6431_(Pose pose, net.minecraft.world.entity.EntityDimensions size) { return pose().lying() ? 0.25f : 1.6f; }
}
