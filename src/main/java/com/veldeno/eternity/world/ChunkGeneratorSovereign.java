/*
 * Fills each chunk by sampling SovereignStation at every column and every height from its minY to
 * its maxY, then writes SovereignStation's block-light values into the finished chunk. Cells
 * outside that band, or with a null state, stay unset. The chunk gets one biome id throughout and
 * its light map is computed before the block light goes in. At the end it is flagged with true,
 * and no population, spawns or structures are added.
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
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.World;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.ChunkPrimer;
import net.minecraft.world.gen.IChunkGenerator;

public class ChunkGeneratorSovereign implements IChunkGenerator {
	/**
	 * Both bounds are read once when the class loads, so they stay fixed for the life of the
	 * process.
	 */
	private static final int MIN_Y = SovereignStation.minY();
	private static final int MAX_Y = SovereignStation.maxY();

	private final World world;

	public ChunkGeneratorSovereign(World world) {
		this.world = world;
	}

	@Override
	public Chunk func_185932_a(int chunkX, int chunkZ) {
		ChunkPrimer primer = new ChunkPrimer();
		for (int lx = 0; lx < 16; lx++) {
			for (int lz = 0; lz < 16; lz++) {
				int x = chunkX * 16 + lx;
				int z = chunkZ * 16 + lz;
				for (int y = MIN_Y; y <= MAX_Y; y++) {
					IBlockState state = SovereignStation.blockAt(x, y, z);
					if (state != null) primer.func_177855_a(lx, y, lz, state);
				}
			}
		}
		Chunk chunk = new Chunk(world, primer, chunkX, chunkZ);
		Arrays.fill(chunk.func_76605_m(), (byte) Biome.func_185362_a(Biomes.field_185440_P));
		chunk.func_76603_b();
		// One mutable position is reused for every light value set below.
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int lx = 0; lx < 16; lx++) {
			for (int lz = 0; lz < 16; lz++) {
				for (int y = MIN_Y; y <= MAX_Y; y++) {
					// The light pass runs on the built chunk because the primer holds only block
					// states. Only values above zero are written, so every other cell keeps the
					// chunk's default.
					int light = SovereignStation.lightAt(chunkX * 16 + lx, y, chunkZ * 16 + lz);
					// Positions are given in world coordinates, chunk origin plus local offset,
					// and match the ones sampled for blocks.
					if (light > 0) chunk.func_177431_a(EnumSkyBlock.BLOCK, pos.func_181079_c(chunkX * 16 + lx, y, chunkZ * 16 + lz), light);
				}
			}
		}
		chunk.func_177421_e(true);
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
