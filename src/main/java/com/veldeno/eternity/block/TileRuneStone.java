/*
 * Keeps one integer, stone, for a block, writes it to the saved data under the key Stone and reads
 * it back, and sends the same data to clients through the update tag and packet.
 */
package com.veldeno.eternity.block;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TileRuneStone extends BlockEntity {

	public int stone = 8;

	public TileRuneStone(BlockPos pos, BlockState state) {
		super(EternityBlocks.TILE_RUNE_STONE.get(), pos, state);
	}

	@Override
	public void m_142466_(CompoundTag nbt) {
		super.m_142466_(nbt);
		// A tag without the Stone key gives 8, matching the field's default, instead of the 0 a
		// plain int read would return.
		stone = nbt.m_128441_("Stone") ? nbt.m_128451_("Stone") : 8;
	}

	@Override
	protected void m_183515_(CompoundTag nbt) {
		super.m_183515_(nbt);
		nbt.m_128405_("Stone", stone);
	}

	@Override
	public CompoundTag m_5995_() {
		// The update tag reuses the saved data, so clients receive the same Stone value the server
		// writes.
		return m_187482_();
	}

	@Override
	public Packet<ClientGamePacketListener> m_58483_() {
		return ClientboundBlockEntityDataPacket.m_195640_(this);
	}

}
