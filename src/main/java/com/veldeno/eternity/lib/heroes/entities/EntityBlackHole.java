/*
 * A shrinking black hole that moves by its own motion each tick. It pulls nearby entities toward
 * itself, damages those that get very close, and breaks blocks around it when f_46443_ is false.
 * Size is synced data clamped to 0 through MAX_SIZE. A size change refreshes the entity's
 * dimensions, and the renderer interpolates between prevSize and getSize. Size drops by one each
 * tick, and the entity is removed once size is 0, f_19797_ is over 20 and f_46443_ is false. shoot
 * sets the initial motion, and the creator is sent with the spawn data and excluded from the pull.
 */
package com.veldeno.eternity.lib.heroes.entities;

import com.veldeno.eternity.lib.heroes.HeroesRegistries;
import com.veldeno.eternity.lib.lucraft.util.helper.LCEntityHelper;
import com.veldeno.eternity.lib.lucraft.util.particles.ParticleColoredCloud;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

public class EntityBlackHole extends Entity implements IEntityAdditionalSpawnData {

	/**
	 * Synced, so every side reads the same size for dimensions and rendering. Each change reaches
	 * m_7350_.
	 */
	private static final EntityDataAccessor<Integer> SIZE = SynchedEntityData.m_135353_(EntityBlackHole.class, EntityDataSerializers.f_135028_);

	public static final ResourceKey<DamageType> BLACK_HOLE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("eternity", "black_hole"));
	public static final int MAX_SIZE = 120;
	/**
	 * Set by the constructor or by readSpawnData, and may be null. It is passed to canDestroyBlock
	 * and is never pulled or damaged.
	 */
	public LivingEntity creator;
	/**
	 * Recorded at the start of each tick, before the decrement, so the renderer can interpolate.
	 */
	public int prevSize;

	public EntityBlackHole(EntityType<? extends EntityBlackHole> type, Level world) {
		super(type, world);
	}

	public EntityBlackHole(Level world) {
		this(HeroesRegistries.BLACK_HOLE.get(), world);
	}

	public EntityBlackHole(Level world, double x, double y, double z, LivingEntity creator) {
		this(world);
		this.m_6034_(x, y, z);
		this.creator = creator;
	}

	@Override
	protected void m_8097_() {
		this.f_19804_.m_135372_(SIZE, 0);
	}

	@Override
	public void m_7350_(EntityDataAccessor<?> key) {
		super.m_7350_(key);

		// Only SIZE changes call m_6210_; changes to any other key just go to super.
		if (SIZE.equals(key)) {
			this.m_6210_();
		}
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// Both dimensions are size / 100, so size 120 gives 1.2 by 1.2, the same scale the
		// renderer uses.
		return EntityDimensions.m_20395_(this.getSize() / 100F, this.getSize() / 100F);
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		this.prevSize = this.getSize();

		Vec3 motion = this.m_20184_();
		this.m_6034_(this.m_20185_() + motion.f_82479_, this.m_20186_() + motion.f_82480_, this.m_20189_() + motion.f_82481_);

		Random rand = new Random();

		float w = this.m_20205_();
		float h = this.m_20206_();

		// Runs on even f_19797_ values. It places one particle at random in a cube of side 2 *
		// radius around the centre, with a velocity of one twentieth of the offset back toward the
		// entity.
		if (this.f_19797_ % 2 == 0 && this.m_9236_().f_46443_) {
			// Example: size 100 gives a radius of 5, so the offsets range from -5 to 5.
			double radius = getSize() / 20D;
			double x = this.m_20185_() + rand.nextFloat() * radius * 2 - radius;
			double y = this.m_20186_() + h / 2 + rand.nextFloat() * radius * 2 - radius;
			double z = this.m_20189_() + rand.nextFloat() * radius * 2 - radius;
			double random = rand.nextFloat();
			// All three values come from one random number, so they rise together within 0–175,
			// 134–229 and 198–254.
			this.m_9236_().m_7106_(new ParticleColoredCloud.Options((int) (random * 176), 134 + (int) (random * (230 - 134)), 198 + (int) (random * (255 - 198))), x, y, z, (this.m_20185_() - x) / 20D, (this.m_20186_() + w / 2D - y) / 20D, (this.m_20189_() - z) / 20D);
		}

		// getSize() / 20 is integer division, so size 39 inflates the box by 1 and any size under
		// 20 inflates it by 0.
		AABB box = this.m_20191_().m_82400_(getSize() / 20);
		DamageSource damage = new DamageSource(this.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(BLACK_HOLE));
		for (Entity e : this.m_9236_().m_6443_(Entity.class, box, ent -> ent != this
				&& ent != this.creator)) {

			// Each entity in the box has one tenth of its offset to the black hole added to its
			// motion every tick, so the pull is stronger farther out. Example: 5 blocks away adds
			// 0.5.
			e.m_20256_(e.m_20184_().m_82520_((this.m_20185_() - e.m_20185_()) / 10D, (this.m_20186_() - e.m_20186_()) / 10D, (this.m_20189_() - e.m_20189_()) / 10D));

			// Any entity nearer than 0.5 takes Integer.MAX_VALUE damage of the black_hole type
			// looked up above.
			if (e.m_20270_(this) < 0.5F) {
				e.m_6469_(damage, Integer.MAX_VALUE);
			}
		}

		if (!this.m_9236_().f_46443_) {
			Vec3 pos = this.m_20182_().m_82520_(0, h / 2d, 0);
			// Walks the box in steps of 1 from its minimum corner. Only points within w * 2 of the
			// centre that canDestroyBlock allows are broken.
			for (double x = box.f_82288_; x < box.f_82291_; x = x + 1) {
				for (double y = box.f_82289_; y < box.f_82292_; y = y + 1) {
					for (double z = box.f_82290_; z < box.f_82293_; z = z + 1) {
						BlockPos pos2 = BlockPos.m_274561_(x, y, z);
						if (new Vec3(x, y, z).m_82554_(pos) <= w * 2 && LCEntityHelper.canDestroyBlock(this.m_9236_(), pos2, this.creator)) {
							this.m_9236_().m_46961_(pos2, true);
						}
					}
				}
			}
		}

		// setSize clamps, so once size reaches 0 it stays there.
		this.setSize(this.getSize() - 1);
		// Because of the f_19797_ > 20 condition, a size of 0 alone does not remove the entity.
		if (this.getSize() <= 0 && f_19797_ > 20 && !this.m_9236_().f_46443_) {
			this.m_146870_();
		}
	}

	@Override
	protected void m_7378_(CompoundTag compound) {
		// Going through setSize clamps any stored value into 0 through 120.
		this.setSize(compound.m_128451_("Size"));
	}

	@Override
	protected void m_7380_(CompoundTag compound) {
		compound.m_128405_("Size", this.getSize());
	}

	public int getSize() {
		return this.f_19804_.m_135370_(SIZE);
	}

	public void setSize(int size) {
		this.f_19804_.m_135381_(SIZE, Mth.m_14045_(size, 0, MAX_SIZE));
	}

	public void shoot(Entity shooter, float rotationPitchIn, float rotationYawIn, float pitchOffset, float velocity, float inaccuracy) {
		// Builds a direction vector from yaw and pitch given in degrees; pitchOffset tilts only
		// the y part. The vector is normalised, offset per axis by f_19796_.m_188583_() * 0.0075 *
		// inaccuracy, then multiplied by velocity.
		double x = -Mth.m_14031_(rotationYawIn * ((float) Math.PI / 180F)) * Mth.m_14089_(rotationPitchIn * ((float) Math.PI / 180F));
		double y = -Mth.m_14031_((rotationPitchIn + pitchOffset) * ((float) Math.PI / 180F));
		double z = Mth.m_14089_(rotationYawIn * ((float) Math.PI / 180F)) * Mth.m_14089_(rotationPitchIn * ((float) Math.PI / 180F));
		double length = Math.sqrt(x * x + y * y + z * z);
		x = x / length;
		y = y / length;
		z = z / length;
		x = x + this.f_19796_.m_188583_() * 0.0075F * inaccuracy;
		y = y + this.f_19796_.m_188583_() * 0.0075F * inaccuracy;
		z = z + this.f_19796_.m_188583_() * 0.0075F * inaccuracy;
		x = x * velocity;
		y = y * velocity;
		z = z * velocity;
		double horizontal = Math.sqrt(x * x + z * z);
		// Yaw and pitch are recomputed from the final vector and copied to f_19859_ and f_19860_.
		this.m_146922_((float) (Mth.m_14136_(x, z) * (180D / Math.PI)));
		this.m_146926_((float) (Mth.m_14136_(y, horizontal) * (180D / Math.PI)));
		this.f_19859_ = this.m_146908_();
		this.f_19860_ = this.m_146909_();
		Vec3 shooterMotion = shooter.m_20184_();
		// Adds the shooter's motion. The vertical part is added only when shooter.m_20096_() is
		// false.
		this.m_20334_(x + shooterMotion.f_82479_, shooter.m_20096_() ? y : y + shooterMotion.f_82480_, z + shooterMotion.f_82481_);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public void writeSpawnData(FriendlyByteBuf buffer) {
		// The flag tells readSpawnData whether an id follows. The receiver keeps the looked-up
		// entity only if it is a LivingEntity; otherwise creator stays null.
		buffer.writeBoolean(this.creator != null);
		if (this.creator != null) {
			buffer.writeInt(this.creator.m_19879_());
		}
	}

	@Override
	public void readSpawnData(FriendlyByteBuf additionalData) {
		boolean creator = additionalData.readBoolean();
		if (creator) {
			Entity e = this.m_9236_().m_6815_(additionalData.readInt());
			if (e instanceof LivingEntity) {
				this.creator = (LivingEntity) e;
			}
		}
	}

}
