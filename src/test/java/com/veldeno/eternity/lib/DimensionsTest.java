/*
 * Checks that two of the mod's dimensions load on the test server, use the expected chunk
 * generator class and have generated terrain near the origin. The dimensions method supplies each
 * dimension key to the parameterized test. The test looks up the level and checks the generator's
 * type. It then samples a grid of columns across 25 chunks and counts the positions that hold
 * blocks.
 */
package com.veldeno.eternity.lib;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeno.eternity.Game;
import com.veldeno.eternity.compat.galacticraft.ChunkGeneratorTamarata;
import com.veldeno.eternity.compat.galacticraft.TamarataPlanet;
import com.veldeno.eternity.world.OdinsVault;
import com.veldeno.eternity.world.gen.LayoutChunkGenerator;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraftforge.host.HostExample;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** Odin's Vault and Tamarata: each is loaded from the mod's data with its own generator, which builds its chunks. */
class DimensionsTest {

	/**
	 * Game.player() is called here, and again in the test body, before the static dimension keys
	 * are read; its result is not used.
	 */
	static Stream<ResourceKey<Level>> dimensions() {
		Game.player();
		// The vault stands for the four layout dimensions, which share one generator type.
		return Stream.of(OdinsVault.DIMENSION, TamarataPlanet.DIMENSION);
	}

	@ParameterizedTest
	@MethodSource("dimensions")
	void theDimensionLoadsAndItsGeneratorBuildsChunks(ResourceKey<Level> dimension) {
		Game.player();
		ServerLevel level = HostExample.server().m_129880_(dimension);
		assertNotNull(level, dimension + " is loaded");
		ChunkGenerator generator = level.m_7726_().m_8481_();
		// Only the Tamarata key is expected to use ChunkGeneratorTamarata; every other key from
		// dimensions must use LayoutChunkGenerator.
		if (dimension == TamarataPlanet.DIMENSION) assertInstanceOf(ChunkGeneratorTamarata.class, generator);
		else assertInstanceOf(LayoutChunkGenerator.class, generator);
		// Samples chunks -2 to 2 on both axes, which is 25 chunks. In each chunk it takes every
		// third column, x and z in 0, 3, 6, 9, 12, 15, so 36 columns. Each column is read from the
		// level's lower height bound up to, but not including, its upper bound.
		int solid = 0;
		for (int cx = -2; cx <= 2; cx++)
			for (int cz = -2; cz <= 2; cz++) {
				level.m_6325_(cx, cz);
				for (int x = 0; x < 16; x += 3)
					for (int z = 0; z < 16; z += 3)
						for (int y = level.m_141937_(); y < level.m_151558_(); y++)
							if (!level.m_8055_(new BlockPos(cx * 16 + x, y, cz * 16 + z)).m_60795_()) solid++;
			}
		// One counted position anywhere in the 900 sampled columns is enough to pass.
		assertTrue(solid > 0, dimension + "'s chunks near the origin hold blocks");
	}
}
