/*
 * Produces each vault chunk. Chunks for which OdinsVault.touches is false come back empty at once.
 * The rest sample OdinsVault for blocks at heights 50 through 100 and then receive OdinsVault's
 * block-light values. Both paths give every column the same biome id, compute the light map and
 * set the chunk's flag to true, so an empty chunk ends in the same state as a filled one without
 * blocks.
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

public class ChunkGeneratorVault implements IChunkGenerator {
	private final World world;

	public ChunkGeneratorVault(World world) {
		this.world = world;
	}

	@Override
	public Chunk func_185932_a(int chunkX, int chunkZ) {
		ChunkPrimer primer = new ChunkPrimer();
		// This check spares the 16 by 16 by 51 block and light lookups for chunks the vault does
		// not touch.
		if (!OdinsVault.touches(chunkX, chunkZ)) {
			Chunk chunk = new Chunk(world, primer, chunkX, chunkZ);
			Arrays.fill(chunk.func_76605_m(), (byte) Biome.func_185362_a(Biomes.field_185440_P));
			chunk.func_76603_b();
			chunk.func_177421_e(true);
			return chunk;
		}
		for (int lx = 0; lx < 16; lx++) {
			for (int lz = 0; lz < 16; lz++) {
				int x = chunkX * 16 + lx;
				int z = chunkZ * 16 + lz;
				// Only heights 50 through 100 are sampled, here and in the light pass, so vault
				// content outside that band is never placed.
				for (int y = 50; y <= 100; y++) {
					IBlockState state = OdinsVault.blockAt(x, y, z);
					if (state != null) primer.func_177855_a(lx, y, lz, state);
				}
			}
		}
		Chunk chunk = new Chunk(world, primer, chunkX, chunkZ);
		Arrays.fill(chunk.func_76605_m(), (byte) Biome.func_185362_a(Biomes.field_185440_P));
		chunk.func_76603_b();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int lx = 0; lx < 16; lx++) {
			for (int lz = 0; lz < 16; lz++) {
				for (int y = 50; y <= 100; y++) {
					// Light comes from OdinsVault.lightAt, not from the placed blocks, and values
					// of zero or below are skipped.
					int light = OdinsVault.lightAt(chunkX * 16 + lx, y, chunkZ * 16 + lz);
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
