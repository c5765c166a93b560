/*
 * Defines a mob that takes no damage and reports player hits and main-hand touches to
 * InBetweenerDirector, which drives its synced state and its bubble, crack and drain values
 * through the setters here. On each server step the director must claim the instance, or it is
 * discarded. On the client the same step counts ticks since the last state change and eases
 * shownBubble and shownCrack toward the synced values. A state change arriving on the client
 * resets that counter through the data-change callback.
 */
package com.veldeno.eternity.entity;

import com.veldeno.eternity.world.InBetweenerDirector;
import com.veldeno.eternity.world.LoadedEntities;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.util.ITeleporter;

/** The In-Betweener. It cannot be hurt or moved; hits and touches are reported to the
 *  InBetweenerDirector, which runs its states. */
public class EntityInBetweener extends Mob {

    /**
     * STATE stores the ordinal as a byte, so reordering or inserting values changes which state
     * every stored and synced byte maps to. FALLEN and ADRIFT are the two states isEmpty treats as
     * empty.
     */
    public enum State { HOVER, SPEAK, PRESS, FREE, STEP, FALLEN, WARP, RISE, ASCEND, TAP,
            BECKON,
            OFFER, LAUGH,
            ABSORBING,
            ADRIFT }

    private static final EntityDataAccessor<Byte> STATE =
            SynchedEntityData.m_135353_(EntityInBetweener.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Boolean> GEM =
            SynchedEntityData.m_135353_(EntityInBetweener.class, EntityDataSerializers.f_135035_);
    /** The spawning bubble's current radius. */
    private static final EntityDataAccessor<Float> BUBBLE =
            SynchedEntityData.m_135353_(EntityInBetweener.class, EntityDataSerializers.f_135029_);
    /** 0–1: how far the crack has opened. */
    private static final EntityDataAccessor<Float> CRACK =
            SynchedEntityData.m_135353_(EntityInBetweener.class, EntityDataSerializers.f_135029_);
    /** 0–1: how far the drain has run. */
    private static final EntityDataAccessor<Float> DRAIN =
            SynchedEntityData.m_135353_(EntityInBetweener.class, EntityDataSerializers.f_135029_);

    /** Client: ticks since the state last changed. */
    public int clientStateTicks;
    /** Client: the bubble radius eased for the eyes, so the sphere grows rather than pops. */
    public float shownBubble = 6.0f;
    /** Client: the crack, eased the same way. */
    public float shownCrack;

    public EntityInBetweener(Level level) { this(EternityEntities.INBETWEENER.get(), level); }

    public EntityInBetweener(EntityType<? extends EntityInBetweener> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_21364_ = 0;
        this.m_20242_(true);
        this.m_20331_(true);
    }

    /**
     * BUBBLE starts at 6.0, the same value as shownBubble, so the client's eased radius begins
     * matched instead of growing from zero.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(STATE, (byte) State.HOVER.ordinal());
        f_19804_.m_135372_(GEM, true);
        f_19804_.m_135372_(BUBBLE, 6.0f);
        f_19804_.m_135372_(CRACK, 0.0f);
        f_19804_.m_135372_(DRAIN, 0.0f);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 100.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    /**
     * Only on the client, and only for STATE, the counter restarts. m_8107_ then adds one per
     * call.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (STATE.equals(key) && m_9236_().f_46443_) clientStateTicks = 0;
    }

    /**
     * A stored byte of 5 gives FALLEN, while 20 or a negative byte falls back to HOVER.
     */
    public State getState() {
        int v = f_19804_.m_135370_(STATE);
        return v >= 0 && v < State.values().length ? State.values()[v] : State.HOVER;
    }

    /**
     * Writes only when the state differs, so setting the current state again does not restart
     * clientStateTicks.
     */
    public void setState(State state) {
        if (getState() != state) f_19804_.m_135381_(STATE, (byte) state.ordinal());
    }

    public boolean hasGem() { return f_19804_.m_135370_(GEM); }
    public void setGem(boolean gem) { f_19804_.m_135381_(GEM, gem); }
    public float getBubble() { return f_19804_.m_135370_(BUBBLE); }
    public void setBubble(float radius) { f_19804_.m_135381_(BUBBLE, radius); }
    public float getCrack() { return f_19804_.m_135370_(CRACK); }
    /**
     * Clamped to 0–1, so 1.3 is stored as 1.0 and -0.2 as 0.0. setDrain clamps the same way, but
     * setBubble does not clamp.
     */
    public void setCrack(float crack) {
        f_19804_.m_135381_(CRACK, Mth.m_14036_(crack, 0f, 1f));
    }

    public float getDrain() { return f_19804_.m_135370_(DRAIN); }
    public void setDrain(float drain) {
        f_19804_.m_135381_(DRAIN, Mth.m_14036_(drain, 0f, 1f));
    }

    /** The bubble's centre — a fixed point in the world. */
    public static Vec3 bubbleCentre() {
        // Builds a new Vec3 on each call. m_6921_ centres the culling box here, wherever the
        // entity itself stands.
        return new Vec3(512.5D, 127.0D, -511.5D);
    }

    /**
     * The claim check runs before super.m_8107_, so an unclaimed instance is discarded and returns
     * without doing the rest of its step.
     */
    @Override
    public void m_8107_() {
        this.f_19794_ = true;
        this.m_20256_(Vec3.f_82478_);
        if (!m_9236_().f_46443_) {
            // Only instances the director claims may live; the rest are discarded.
            if (!InBetweenerDirector.INSTANCE.claim(this)) {
                this.m_146870_();
                return;
            }
        } else {
            clientStateTicks++;
            // Closes 12% of the remaining gap per call: from 6.0 toward a synced 10.0 it goes to
            // 6.48, then about 6.90.
            shownBubble += (getBubble() - shownBubble) * 0.12f;
            // The crack eases faster, a quarter of the gap per call: from 0 toward 1 it reads
            // 0.25, then 0.4375.
            shownCrack += (getCrack() - shownCrack) * 0.25f;
        }
        super.m_8107_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The body always follows the yaw.
        this.f_20883_ = this.m_146908_();
        this.f_20884_ = this.f_19859_;
    }

    public void m_7023_(Vec3 pos) {
        float sx = (float) pos.f_82479_;
        float sy = (float) pos.f_82480_;
        float sz = (float) pos.f_82481_;
        this.m_6478_(MoverType.SELF, this.m_20184_());
    }

    /** Ease yaw and pitch toward an entity's eyes, by the given fraction. */
    public void face(Entity entity, float rate) {
        double dx = entity.m_20185_() - m_20185_();
        double dz = entity.m_20189_() - m_20189_();
        double dy = (entity.m_20186_() + entity.m_20192_())
                - (m_20186_() + m_20192_());
        // A target 5 blocks along +z (dx 0, dz 5) gives atan2 = 90 degrees, so yRot = 0.
        float yRot = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f;
        // A target 3 up and 4 across gives atan2(3, 4) ≈ 36.9 degrees, so xRot ≈ -36.9.
        float xRot = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        // Only the fraction rate of the gap is closed per call: with rate 0.5 and a 40-degree gap,
        // the yaw turns 20 degrees. Pitch on the next lines eases by the raw difference, without
        // Mth.m_14177_.
        m_146922_(m_146908_() + Mth.m_14177_(yRot - m_146908_()) * rate);
        this.f_20885_ = m_146908_();
        m_146926_(m_146909_() + (xRot - m_146909_()) * rate);
    }

    /** Is a fallen one within 12 blocks of the player? Loaded entities only. */
    public static boolean fallenNear(Player player) {
        // Stops at the first in-betweener in FALLEN or ADRIFT strictly under 12 blocks away.
        for (Entity e : LoadedEntities.of(player.m_9236_())) {
            if (e instanceof EntityInBetweener b && b.isEmpty()
                    && e.m_20270_(player) < 12.0f) return true;
        }
        return false;
    }

    /** Ease the yaw away from an entity, by the given fraction. */
    public void faceAway(Entity entity, float rate) {
        // The offset runs from the entity toward this one, the reverse of face, so the yaw points
        // away. Pitch is left unchanged.
        double dx = m_20185_() - entity.m_20185_();
        double dz = m_20189_() - entity.m_20189_();
        float yRot = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f;
        m_146922_(m_146908_() + Mth.m_14177_(yRot - m_146908_()) * rate);
        this.f_20885_ = m_146908_();
    }

    /** Close a fraction of the distance to a point. */
    public void glide(Vec3 target, double rate) {
        // From x 0 toward 8 with rate 0.25 lands on x 2. A rate of 1 jumps onto the target, and 0
        // stays put.
        m_6034_(m_20185_() + (target.f_82479_ - m_20185_()) * rate,
               m_20186_() + (target.f_82480_ - m_20186_()) * rate,
               m_20189_() + (target.f_82481_ - m_20189_()) * rate);
    }

    /**
     * Always returns false. The only effect is that, on the server, a source whose m_7639_ entity
     * is a ServerPlayer is passed to InBetweenerDirector.struck.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (!m_9236_().f_46443_ && source.m_7639_() instanceof ServerPlayer player) {
            InBetweenerDirector.INSTANCE.struck(player);
        }
        return false;
    }

    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (!m_9236_().f_46443_ && hand == InteractionHand.MAIN_HAND
                && player instanceof ServerPlayer sp) {
            return InBetweenerDirector.INSTANCE.touched(sp) ? InteractionResult.SUCCESS
                    : InteractionResult.PASS;
        }
        // Client-side and off-hand clicks reach here. An empty in-betweener answers with m_19078_
        // for the client flag, and any other passes.
        return isEmpty() ? InteractionResult.m_19078_(m_9236_().f_46443_)
                : InteractionResult.PASS;
    }

    public boolean isEmpty() {
        return getState() == State.FALLEN || getState() == State.ADRIFT;
    }

    @Override
    public boolean m_6673_(DamageSource source) { return true; }
    @Override
    public void m_6074_() { this.m_146870_(); }
    @Override
    public void m_147240_(double strength, double x, double z) { }
    public boolean m_7301_(MobEffectInstance effect) { return false; }
    protected void m_6138_() { }
    public boolean m_6094_() { return false; }
    @Override
    public boolean m_6072_() { return false; }
    public boolean m_6128_() { return true; }
    public boolean m_5830_() { return false; }
    public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) {
        return false;
    }
    public boolean m_6785_(double distance) { return false; }
    @Nullable
    public Entity changeDimension(ServerLevel destination, ITeleporter teleporter) { return null; }
    @Override
    public boolean m_142391_() { return false; }
    /**
     * The argument is compared against 256 * 256 = 65536: 65025 passes and 66049 fails.
     */
    public boolean m_6783_(double distance) { return distance < 256.0D * 256.0D; }
    public SoundSource m_5720_() { return SoundSource.HOSTILE; }

    /**
     * The result follows state alone: 0.3 while isEmpty holds, 1.62 otherwise, whatever pose or
     * size is passed.
     */
    protected float m_6431_(Pose pose, EntityDimensions size) {
        return isEmpty() ? 0.3f : 1.62f;
    }

    /**
     * The small box is used only when the synced bubble is 0 or below and the eased one is also
     * under 0.05, so the large box stays while the bubble is still shrinking on screen.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public AABB m_6921_() {
        // The culling box covers the whole bubble, not just the body.
        if (getBubble() <= 0 && shownBubble < 0.05f) return m_20191_().m_82400_(1.5D);
        // The radius never drops under 4: shownBubble 6 gives r = 8, and 0.5 gives max(0.5, 2) + 2
        // = 4.
        double r = Math.max(shownBubble, 2.0f) + 2.0D;
        Vec3 c = bubbleCentre();
        // The cube of half-width r around bubbleCentre is combined with the entity's own box
        // through m_82367_.
        return new AABB(c.f_82479_ - r, c.f_82480_ - r, c.f_82481_ - r, c.f_82479_ + r, c.f_82480_ + r, c.f_82481_ + r)
                .m_82367_(m_20191_());
    }
}
