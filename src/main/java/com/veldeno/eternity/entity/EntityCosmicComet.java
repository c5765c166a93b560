/*
 * A floating boss-style mob that carries a synced float radius and shows a blue, notched boss bar
 * to the players tracking it, while CometDirector.INSTANCE decides whether it survives and how
 * hits land. Each step it zeroes its motion; on the side where the level's f_46443_ flag is false
 * it keeps stepping only while CometDirector.INSTANCE.claim(this) returns true, otherwise it calls
 * m_146870_. Hits on that same side go to CometDirector.INSTANCE.strike, whose result is returned.
 * Bar progress is changed only from outside, through setIntegrity, and most other overrides return
 * fixed answers.
 */
package com.veldeno.eternity.entity;

import com.veldeno.eternity.world.CometDirector;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.util.ITeleporter;

public class EntityCosmicComet extends Mob {
    /**
     * Registered with 1f as its starting value in m_8097_; getRadius and setRadius read and write
     * it.
     */
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.m_135353_(EntityCosmicComet.class, EntityDataSerializers.f_135029_);
    /**
     * The bar's player set changes only in m_6457_ and m_6452_, and its progress only in
     * setIntegrity.
     */
    private final ServerBossEvent bossInfo = (ServerBossEvent) new ServerBossEvent(
        Component.m_237113_("Cosmic Comet"), BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_10
    ).m_7003_(false);

    public EntityCosmicComet(Level world) { this(EternityEntities.COSMIC_COMET.get(), world); }

    public EntityCosmicComet(EntityType<? extends EntityCosmicComet> type, Level world) {
        super(type, world);
        this.f_19794_ = true;
        this.f_21364_ = 0;
        this.f_19811_ = true;
        this.m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(RADIUS, 1f);
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_();
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (RADIUS.equals(key)) getRadius();
    }

    public float getRadius() { return this.f_19804_.m_135370_(RADIUS); }
    public void setRadius(float r) { this.f_19804_.m_135381_(RADIUS, r); }

    /**
     * Midpoint of the entity's height above its feet: a comet at y 64 with height 2 gives a centre
     * at y 65.
     */
    public Vec3 centre() {
        return new Vec3(this.m_20185_(), this.m_20186_() + this.m_20206_() / 2.0, this.m_20189_());
    }

    /**
     * The value is handed to the boss bar unchanged, with no clamping or scaling done here.
     */
    public void setIntegrity(float perCent) {
        this.bossInfo.m_142711_(perCent);
    }

    @Override
    public void m_8107_() {
        // Motion is cleared before the claim check, so a comet that keeps running never carries
        // velocity into the parent step.
        this.f_19794_ = true;
        this.m_20256_(Vec3.f_82478_);
        // When f_46443_ is set the director is never asked; otherwise a refused claim skips the
        // parent step entirely.
        if (this.m_9236_().f_46443_ || CometDirector.INSTANCE.claim(this)) super.m_8107_();
        else this.m_146870_();
    }

    @Override
    public void m_7023_(Vec3 travelVector) {
        float strafe = (float) travelVector.f_82479_;
        float vertical = (float) travelVector.f_82480_;
        float forward = (float) travelVector.f_82481_;
        // Movement uses only the current motion vector, and travelVector's components never reach
        // it.
        this.m_6478_(MoverType.SELF, this.m_20184_());
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Returns false without consulting the director when f_46443_ is set or m_6673_ accepts
        // the source.
        if (this.m_9236_().f_46443_ || this.m_6673_(source)) return false;
        return CometDirector.INSTANCE.strike(this, source, amount);
    }

    @Override public void m_6074_() {}
    @Override public void m_147240_(double strength, double x, double z) {}
    @Override public boolean m_7301_(MobEffectInstance effect) { return false; }
    @Override protected void m_6138_() {}
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_6087_() { return true; }
    @Override public boolean m_6072_() { return false; }
    @Override public boolean m_6128_() { return true; }
    @Override public boolean m_5830_() { return false; }
    @Override public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) { return false; }
    @Override public boolean m_6051_() { return false; }
    @Override public boolean m_6785_(double distanceSqr) { return false; }
    @Override public boolean m_6063_() { return false; }
    @Override public boolean m_6040_() { return true; }
    @Override public @Nullable Entity changeDimension(ServerLevel server, ITeleporter teleporter) { return null; }
    @Override public boolean m_142391_() { return false; }
    @Override public boolean m_6783_(double distanceSqr) { return true; }
    @Override public SoundSource m_5720_() { return SoundSource.HOSTILE; }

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
        // Grows the box by four widths on every side, so a comet of width 2 gets a box 8 larger in
        // each direction.
        return this.m_20191_().m_82400_(this.m_20205_() * 4.0);
    }
}
