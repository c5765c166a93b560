/*
 * Drives a single flying object through two phases with one tick method. While ABSORBING is false,
 * the server moves it along an eased, lifted path from its start to the target's chest. At tick 70
 * it flips to absorbing, then holds at the chest and raises PROGRESS to 1 over 360 ticks, feeding
 * the target's containment and notifying Director at the start and end. Only TARGET, PROGRESS and
 * ABSORBING are synched. The client side uses just ABSORBING to choose its particle burst.
 */
package com.veldeno.eternity.entity;

import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.world.Director;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * The Astral Regulator in flight: it arcs from where it was released to the chest of its
 * Eternity target, then holds there, absorbing it, until containment is complete.
 */
public class EntityAstralRegulator extends Entity {

    /** The length of the flight, in ticks. */
    public static final int FLIGHT_TICKS = 70;
    /** The length of the absorption, in ticks. */
    public static final int ABSORB_TICKS = 360;

    /**
     * These values are synched because the client side reads them; spawnInflow chooses its effects
     * from ABSORBING. TARGET holds an entity id, -1 until the three-argument constructor sets it.
     */
    private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.m_135353_(EntityAstralRegulator.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> PROGRESS = SynchedEntityData.m_135353_(EntityAstralRegulator.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> ABSORBING = SynchedEntityData.m_135353_(EntityAstralRegulator.class, EntityDataSerializers.f_135035_);

    /**
     * These fields are neither synched nor saved. start and goal are set only by the
     * three-argument constructor, and age and absorbed count ticks on each side separately.
     */
    private Vec3 start, goal;
    private int age;
    private int absorbed;

    public EntityAstralRegulator(EntityType<? extends EntityAstralRegulator> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
        this.m_20242_(true);
    }

    public EntityAstralRegulator(Level level) {
        this(EternityEntities.ASTRAL_REGULATOR.get(), level);
    }

    public EntityAstralRegulator(Level level, Vec3 from, EntityEternity target) {
        this(level);
        this.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        this.start = from;
        this.goal = target.chest();
        this.f_19804_.m_135381_(TARGET, target.m_19879_());
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(TARGET, -1);
        f_19804_.m_135372_(PROGRESS, 0.0F);
        f_19804_.m_135372_(ABSORBING, false);
    }

    public float getProgress() {
        return f_19804_.m_135370_(PROGRESS);
    }

    public boolean isAbsorbing() {
        return f_19804_.m_135370_(ABSORBING);
    }

    @Nullable
    public EntityEternity getTarget() {
        Entity entity = m_9236_().m_6815_(f_19804_.m_135370_(TARGET));
        return entity instanceof EntityEternity ? (EntityEternity) entity : null;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.f_19854_ = this.m_20185_();
        this.f_19855_ = this.m_20186_();
        this.f_19856_ = this.m_20189_();
        age++;

        // On the side where the level's f_46443_ flag is set, only particles are spawned and all
        // movement logic is skipped.
        if (m_9236_().f_46443_) {
            spawnInflow();
            return;
        }
        // The save methods are empty, so an instance rebuilt without the three-argument
        // constructor has a null start and is removed on its first server tick.
        if (start == null) {
            // the flight path is not saved, so one without it is removed
            this.m_146870_();
            return;
        }

        EntityEternity target = getTarget();
        // The goal tracks the target's chest every tick. If the target is missing or removed, the
        // last known goal is kept.
        if (target != null && !target.m_213877_()) goal = target.chest();

        if (!isAbsorbing()) {
            // smoothstep along the line from start to goal
            float t = Mth.m_14036_(age / (float) FLIGHT_TICKS, 0.0F, 1.0F);
            // Smoothstep starts and ends slowly. At age 35, t is 0.5 and eased is 0.5; at age
            // 17.5, t is 0.25 and eased is 0.15625.
            float eased = t * t * (3.0F - 2.0F * t);
            Vec3 along = start.m_82549_(goal.m_82546_(start).m_82490_(eased));
            // lifted into an arc that peaks halfway
            double lift = Math.sin(t * Math.PI) * 3.0;
            this.m_6034_(along.f_82479_, along.f_82480_ + lift, along.f_82481_);

            // At age 70, t is 1, so the flip to absorbing happens at the goal. This branch is
            // never entered again, so containmentBegan fires only once.
            if (age >= FLIGHT_TICKS) {
                f_19804_.m_135381_(ABSORBING, true);
                m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                        EternitySounds.RIFT_OPEN.get(), SoundSource.MASTER, 10.0F, 1.6F);
                Director.INSTANCE.containmentBegan();
            }
            return;
        }

        absorbed++;
        // absorbed counts only absorbing ticks, so progress is 0.5 after 180 of them and reaches 1
        // at 360.
        float progress = Math.min(1.0F, absorbed / (float) ABSORB_TICKS);
        f_19804_.m_135381_(PROGRESS, progress);
        // held at the target's chest, bobbing slightly
        m_6034_(goal.f_82479_, goal.f_82480_ + Math.sin(age * 0.10) * 0.15, goal.f_82481_);

        if (target != null) target.setContainment(progress);

        // A sound plays every 40 absorbing ticks and rises in pitch: about 0.61 at tick 40 and 1.5
        // at tick 360.
        if (absorbed % 40 == 0)
            m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    EternitySounds.RIFT_IMPACT.get(), SoundSource.MASTER, 6.0F, 0.5F + progress);

        // containmentComplete runs once, at progress 1, before the entity removes itself.
        if (progress >= 1.0F) {
            Director.INSTANCE.containmentComplete(m_20182_());
            this.m_146870_();
        }
    }

    private void spawnInflow() {
        // While absorbing, it spawns 18 particles per tick with velocities up to 18 in each axis.
        // During flight it spawns 3 per tick with velocities up to 2.
        int count = isAbsorbing() ? 18 : 3;
        float reach = isAbsorbing() ? 18.0F : 2.0F;
        for (int i = 0; i < count; i++) {
            double dx = (f_19796_.m_188500_() - 0.5) * 2.0 * reach;
            double dy = (f_19796_.m_188500_() - 0.5) * 2.0 * reach;
            double dz = (f_19796_.m_188500_() - 0.5) * 2.0 * reach;
            // ENCHANT particles fly inward, so they read as suction
            m_9236_().m_7106_(ParticleTypes.f_123760_, m_20185_(), m_20186_(), m_20189_(), dx, dy, dz);
        }
        // During absorption it sometimes adds one more particle at a random offset of up to 15
        // blocks in each axis.
        if (isAbsorbing() && f_19796_.m_188499_())
            m_9236_().m_7106_(ParticleTypes.f_123810_, m_20185_() + (f_19796_.m_188500_() - 0.5) * 30,
                    m_20186_() + (f_19796_.m_188500_() - 0.5) * 30,
                    m_20189_() + (f_19796_.m_188500_() - 0.5) * 30, 0, 0, 0);
    }

    @Override
    public boolean m_6783_(double distance) {
        return true; // rendered at any distance
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    protected void m_7378_(CompoundTag nbt) {}

    @Override
    protected void m_7380_(CompoundTag nbt) {}

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's spawning packet is used so that the client can create this custom entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
