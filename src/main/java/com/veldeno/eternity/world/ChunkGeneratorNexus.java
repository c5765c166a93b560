/*
 * Builds each chunk by asking Nexus for the features near it and writing their blocks into a fresh
 * primer. The blocks are clipped to the chunk's columns and to heights 6 through 254, and every
 * state passes through Nexus.drain before it is stored. The finished chunk gets one biome id in
 * every column and has its light map computed. The other overrides add no population, spawns or
 * structures.
 */
package com.veldeno.eternity.world;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EnumCreatureType;
import net.minecraft.init.Biomes;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.ChunkPrimer;
import net.minecraft.world.gen.IChunkGenerator;

public class ChunkGeneratorNexus implements IChunkGenerator {
	private final World world;

	public ChunkGeneratorNexus(World world) {
		this.world = world;
	}

	@Override
	public Chunk func_185932_a(int chunkX, int chunkZ) {
		ChunkPrimer primer = new ChunkPrimer();
		int baseX = chunkX * 16;
		int baseZ = chunkZ * 16;
		// Nexus.featuresNear picks the features that may reach this chunk, and the order of that
		// list matters because of the skip below.
		for (Nexus.Feature feature : Nexus.featuresNear(chunkX, chunkZ, world.func_72905_C())) {
			// Intersects the feature's box with this chunk's columns. For chunkX -2, baseX is -32
			// and the chunk covers -32 to -17, so a feature spanning x -40 to -20 is clipped to
			// -32 to -20, local 0 to 12. A box that misses the chunk leaves min above max, and the
			// loops then do nothing.
			int minX = Math.max(feature.minX, baseX);
			int maxX = Math.min(feature.maxX, baseX + 15);
			int minZ = Math.max(feature.minZ, baseZ);
			int maxZ = Math.min(feature.maxZ, baseZ + 15);
			// The lower bound is 6 and the upper bound is 254, whatever range the feature itself
			// claims.
			int minY = Math.max(feature.minY, MathHelper.func_76143_f(6.0D));
			int maxY = Math.min(feature.maxY, 254);
			for (int x = minX; x <= maxX; x++) {
				for (int z = minZ; z <= maxZ; z++) {
					for (int y = minY; y <= maxY; y++) {
						// A cell is filled only while its material is still field_151579_a. Once
						// one feature has written a block of another material there, later
						// features in the list leave it alone.
						if (primer.func_177856_a(x - baseX, y, z - baseZ).func_185904_a() != Material.field_151579_a) continue;
						IBlockState state = feature.block(x, y, z);
						// A null state from the feature leaves the cell as it was.
						if (state != null) primer.func_177855_a(x - baseX, y, z - baseZ, Nexus.drain(state, x, y, z));
					}
				}
			}
		}
		Chunk chunk = new Chunk(world, primer, chunkX, chunkZ);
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
		// The list is empty for every creature type and position, so this generator supplies no
		// spawn entries.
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
