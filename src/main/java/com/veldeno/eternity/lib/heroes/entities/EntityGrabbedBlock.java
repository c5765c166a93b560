/*
 * Lifts a block out of the world into an entity and later puts it back. The constructor copies the
 * block state and any block-entity data at pos, removes both from the world and places the entity
 * there. Each tick, m_8119_ moves the entity by its motion, damps that motion and, once released
 * is set, calls tryPlace. tryPlace tries a target cell, the cell above it, then the six
 * neighbours, and falls back to Block.m_49950_ if none accepts the block. The full state reaches
 * the other side as NBT in the spawn data.
 */
package com.veldeno.eternity.lib.heroes.entities;

import com.veldeno.eternity.lib.heroes.HeroesRegistries;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

public class EntityGrabbedBlock extends Entity implements IEntityAdditionalSpawnData {

	public BlockState blockState;
	public CompoundTag tileData;
	/**
	 * Also supplies the seed the renderer uses for the model.
	 */
	public BlockPos origin = BlockPos.f_121853_;
	/**
	 * place refuses to put the block down while this is false.
	 */
	public boolean released = false;

	public EntityGrabbedBlock(EntityType<? extends EntityGrabbedBlock> type, Level world) {
		super(type, world);
	}

	public EntityGrabbedBlock(Level world, BlockPos pos) {
		this(HeroesRegistries.GRABBED_BLOCK.get(), world);
		this.origin = pos;
		// When m_46859_ is true for pos, nothing is taken: the entity is removed immediately and
		// blockState stays null.
		if(world.m_46859_(pos)) {
			this.m_146870_();
		} else {
			this.blockState = world.m_8055_(pos);
			BlockEntity tile = world.m_7702_(pos);
			if(tile != null) {
				// The block-entity data is saved before the block is removed, and place reapplies
				// it later.
				this.tileData = tile.m_187482_();
				world.m_46747_(pos); // remove TE
			}
			world.m_7471_(pos, false); // remove block
			this.m_6034_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
		}
		
	}

	@Override
	protected void m_8097_() {

	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		Vec3 motion = this.m_20184_();
		this.m_6034_(this.m_20185_() + motion.f_82479_, this.m_20186_() + motion.f_82480_, this.m_20189_() + motion.f_82481_);
		// Motion is multiplied by 0.8 each tick when m_20069_() is true, otherwise by 0.99.
		// Example: speed 1 drops to 0.99 after one tick.
		float turnSpeed = this.m_20069_() ? 0.8F : 0.99F;
		this.m_20256_(motion.m_82490_((double) turnSpeed));
		if (this.released)

			this.tryPlace();

	}

	public boolean tryPlace() {

		// Only acts when f_46443_ is false, the entity is not removed, and m_46859_ is false for
		// the entity's own block position.
		if (!this.m_9236_().m_46859_(this.m_20183_()) && !this.m_213877_() && !this.m_9236_().f_46443_) {

			// The target is built from f_19854_, f_19855_ and f_19856_, not from the current
			// position.
			BlockPos setPos = BlockPos.m_274561_(this.f_19854_, this.f_19855_, this.f_19856_);

			if (this.place(setPos)) {
				this.m_146870_();
				return true;
			} else if (this.place(setPos.m_7494_())) {
				this.m_146870_();
				return true;
			} else {
				// Neighbours are tried in Direction.values() order. The first success removes the
				// entity and returns true.
				for (Direction facing : Direction.values()) {
					if (this.place(setPos.m_121945_(facing))) {
						this.m_146870_();
						return true;
					}
				}
				// When every candidate fails, the state goes to Block.m_49950_ at setPos and the
				// entity is removed.
				Block.m_49950_(this.blockState, this.m_9236_(), setPos);
				this.m_146870_();
			}
		}

		// Also returned after the fallback path, even though the entity was removed there.
		return false;
	}

	protected boolean place(BlockPos pos) {
		// Sets the state only where m_46859_ holds for pos. If tileData exists and the state has a
		// block entity, every key except x, y and z is copied into the new block entity's tag, so
		// its position stays that of pos, and the result is loaded back in.
		if (this.released && !this.m_213877_() && this.m_9236_().m_46859_(pos)) {
			this.m_9236_().m_46597_(pos, this.blockState);
			if (this.tileData != null && this.blockState.m_155947_()) {
				BlockEntity tileentity1 = this.m_9236_().m_7702_(pos);
				if (tileentity1 != null) {
					CompoundTag nbttagcompound2 = tileentity1.m_187482_();
					for (String s : this.tileData.m_128431_()) {
						if (!"x".equals(s) && !"y".equals(s) && !"z".equals(s)) {
							nbttagcompound2.m_128365_(s, Objects.requireNonNull(this.tileData.m_128423_(s)).m_6426_());
						}
					}

					tileentity1.m_142466_(nbttagcompound2);
					tileentity1.m_6596_();

				}
			}
			return true;
		} else
			return false;
	}

	@Override
	protected void m_7378_(CompoundTag compound) {

		// Also called by readSpawnData, so any key added here must also be written in m_7380_.
		this.blockState = NbtUtils.m_247651_(this.m_9236_().m_246945_(Registries.f_256747_), compound.m_128469_("BlockState"));

		if (compound.m_128441_("TileEntityData")) {
			this.tileData = compound.m_128469_("TileEntityData");
		}

		this.origin = NbtUtils.m_129239_(compound.m_128469_("Origin"));
		this.released = compound.m_128471_("Released");
	}

	@Override
	protected void m_7380_(CompoundTag compound) {

		// A null blockState is saved as the default state of Blocks.f_50016_, so the tag always
		// carries a BlockState entry.
		compound.m_128365_("BlockState", NbtUtils.m_129202_(this.blockState != null ? this.blockState : Blocks.f_50016_.m_49966_()));

		if (this.tileData != null) {
			compound.m_128365_("TileEntityData", this.tileData);
		}

		compound.m_128365_("Origin", NbtUtils.m_129224_(origin));
		compound.m_128379_("Released", this.released);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public void writeSpawnData(FriendlyByteBuf buffer) {
		// The spawn data is exactly what m_7380_ saves, and readSpawnData feeds it to m_7378_, so
		// the save and load formats must change together.
		CompoundTag nbt = new CompoundTag();
		this.m_7380_(nbt);
		buffer.m_130079_(nbt);
	}

	@Override
	public void readSpawnData(FriendlyByteBuf additionalData) {
		this.m_7378_(Objects.requireNonNull(additionalData.m_130260_()));
	}

}
