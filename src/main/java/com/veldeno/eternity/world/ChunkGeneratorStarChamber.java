/*
 * Generates each chunk by asking StarChamber for a block at every column and every height from 40
 * through 200, writing non-null states into a fresh primer. Nothing is placed below 40 or above
 * 200, whatever StarChamber returns elsewhere. The chunk is then built, given a single biome id in
 * every column, and has its light map computed. The other overrides add no population, spawns or
 * structures.
 */
package com.veldeno.eternity.world;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EnumCreatureType;
import net.minecraft.init.Biomes;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.ChunkPrimer;
import net.minecraft.world.gen.IChunkGenerator;

public class ChunkGeneratorStarChamber implements IChunkGenerator {
	private final World world;

	public ChunkGeneratorStarChamber(World world) {
		this.world = world;
	}

	@Override
	public Chunk func_185932_a(int chunkX, int chunkZ) {
		ChunkPrimer primer = new ChunkPrimer();
		for (int lx = 0; lx < 16; lx++) {
			for (int lz = 0; lz < 16; lz++) {
				int x = chunkX * 16 + lx;
				int z = chunkZ * 16 + lz;
				// Both ends are inclusive, so each column samples 161 heights. For example, chunkX
				// 1 with lx 3 samples world x 19.
				for (int y = 40; y <= 200; y++) {
					IBlockState state = StarChamber.blockAt(x, y, z);
					if (state != null) primer.func_177855_a(lx, y, lz, state);
				}
			}
		}
		Chunk chunk = new Chunk(world, primer, chunkX, chunkZ);
		// The one biome's id is cast to a byte and written into every entry of the chunk's biome
		// array.
		Arrays.fill(chunk.func_76605_m(), (byte) Biome.func_185362_a(Biomes.field_185440_P));
		chunk.func_76603_b();
		return chunk;
	}

	@Override
	public void func_185931_b(int x, int z) {}

	@Override
	public boolean func_185933_a(Chunk chunk, int x, int z) {
		return false;
	}

	@Override
	public List<Biome.SpawnListEntry> func_177458_a(EnumCreatureType creatureType, BlockPos pos) {
		return Collections.emptyList();
	}

	@Nullable
	@Override
	public BlockPos func_180513_a(World world, String structureName, BlockPos position, boolean findUnexplored) {
		return null;
	}

	@Override
	public void func_180514_a(Chunk chunk, int x, int z) {}

	@Override
	public boolean func_193414_a(World world, String structureName, BlockPos pos) {
		return false;
	}
}
