/*
 * Describes the star chamber dimension block by block for the layout generator: register hands it
 * a Layout whose blockAt defers to the static blockAt. Inside the vault footprint, blockAt picks a
 * barrier shell, a patterned two-layer floor, a gold disc and crystal pillars, and returns null
 * everywhere else. Outside the footprint, debris scatters hashed obsidian within a fixed box, and
 * touches, minY and maxY describe that same box.
 */
package com.veldeno.eternity.world;

import com.veldeno.eternity.world.gen.LayoutChunkGenerator;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

// A bounded vault dimension: a lit floor, crystal colonnades and a barrier shell, with scattered obsidian outside.
public final class StarChamber {

	public static final ResourceKey<Level> DIMENSION = ResourceKey
			.m_135785_(Registries.f_256858_, new ResourceLocation("eternity", "star_chamber"));

	public static final int FLOOR_Y = 64;
	public static final double DAIS_X = 0.5, DAIS_Y = 66, DAIS_Z = 30.5;
	public static final double THRONE_X = 0.5, THRONE_Y = 65, THRONE_Z = -45.5;

	private static final int MIN_X = -30, MAX_X = 30, MIN_Z = -80, MAX_Z = 44, TOP_Y = 140;

	private static final BlockState OBSIDIAN = Blocks.f_50080_.m_49966_();
	private static final BlockState BLACK_GLASS = Blocks.f_50215_.m_49966_();
	private static final BlockState PURPLE_GLASS = Blocks.f_50210_.m_49966_();
	private static final BlockState LANTERN = Blocks.f_50386_.m_49966_();
	private static final BlockState GLOW = Blocks.f_50141_.m_49966_();
	private static final BlockState GOLD = Blocks.f_50074_.m_49966_();
	private static final BlockState QUARTZ = Blocks.f_50333_.m_49966_();
	private static final BlockState BARRIER = Blocks.f_50375_.m_49966_();

	private StarChamber() {
	}

	public static void register() {
		LayoutChunkGenerator.register("star_chamber", new LayoutChunkGenerator.Layout() {
			@Override
			public boolean touches(int chunkX, int chunkZ) {
				// Each chunk's last block is tested against the box's low edge and its first block
				// against the high edge, so a chunk passes if it overlaps x -160..160 and z
				// -220..160 at all: chunkX -10 (last x -145) passes, -11 (last x -161) does not.
				int minX = chunkX * 16 + 15, maxX = chunkX * 16;
				int minZ = chunkZ * 16 + 15, maxZ = chunkZ * 16;
				return minX >= MIN_X - 130 && maxX <= MAX_X + 130 && minZ >= MIN_Z - 140 && maxZ <= MAX_Z + 116;
			}

			@Override
			public BlockState blockAt(int x, int y, int z) {
				return StarChamber.blockAt(x, y, z);
			}

			@Override
			public int minY() {
				return FLOOR_Y - 24;
			}

			@Override
			public int maxY() {
				return TOP_Y + 60;
			}
		});
	}

	public static ResourceKey<Level> dimension() {
		return DIMENSION;
	}

	// Inside the vault walls: above the floor and short of the roof slab.
	public static boolean inside(double x, double y, double z) {
		return x > MIN_X + 1 && x < MAX_X && z > MIN_Z + 1 && z < MAX_Z
				&& y > FLOOR_Y && y < TOP_Y;
	}

	@Nullable
	public static BlockState blockAt(int x, int y, int z) {
		boolean onX = x >= MIN_X && x <= MAX_X;
		boolean onZ = z >= MIN_Z && z <= MAX_Z;
		// Walls lie on the four footprint edges and the roof at TOP_Y, from one block above the
		// floor upward.
		if (onX && onZ && y >= FLOOR_Y + 1 && y <= TOP_Y
				&& (x == MIN_X || x == MAX_X || z == MIN_Z || z == MAX_Z || y == TOP_Y))
			return BARRIER;
		if (!onX || !onZ)
			return debris(x, y, z);
		// The aisle is three blocks wide down the centre from z -37 on, and it beats the veins,
		// which fall on every eighth x or z line, in both floor layers.
		boolean aisle = Math.abs(x) <= 2 && z > MIN_Z + 42;
		boolean vein = Math.floorMod(x, 8) == 0 || Math.floorMod(z, 8) == 0;
		if (y == FLOOR_Y)
			return aisle ? BLACK_GLASS : vein ? PURPLE_GLASS : OBSIDIAN;
		if (y == FLOOR_Y - 1)
			return aisle ? LANTERN : vein ? GLOW : OBSIDIAN;
		if (y == FLOOR_Y + 1) {
			// gold disc under the dais
			double dx = x - 0.0, dz = z - 30.0;
			if (dx * dx + dz * dz <= 10.0)
				return GOLD;
		}
		if (y > FLOOR_Y && (x == MIN_X + 8 || x == MIN_X + 9 || x == MAX_X - 9 || x == MAX_X - 8)) {
			// a little pine forest of crystals along each colonnade
			int row = Math.floorMod(z - MIN_Z, 16);
			if (z >= MIN_Z + 16 && z <= MAX_Z - 4 && (row == 0 || row == 1)) {
				// Rows start at z -64 and repeat every 16 blocks, and the row index times 7 mod 13
				// varies the height: index 0 gives 18 (quartz up to y 81, glow at 82), and index 2
				// gives 19.
				int height = 18 + Math.floorMod((z - MIN_Z - 16) / 16 * 7, 13);
				if (y < FLOOR_Y + height)
					return QUARTZ;
				if (y == FLOOR_Y + height)
					return GLOW;
			}
		}
		return null;
	}

	// Scattered obsidian around the vault, out to the generator's bounds.
	@Nullable
	private static BlockState debris(int x, int y, int z) {
		if (y < FLOOR_Y - 24 || y > TOP_Y + 60 || Math.abs(x) > MAX_X + 130
				|| z < MIN_Z - 140 || z > MAX_Z + 116)
			return null;
		// The hash depends only on position, so each block gets the same answer every time, and
		// about one position in 1024 becomes obsidian.
		long h = (x * 73856093L) ^ (y * 19349663L) ^ (z * 83492791L);
		h ^= h >>> 13;
		h *= 0x5bd1e995L;
		h ^= h >>> 15;
		return (h & 1023) == 0 ? OBSIDIAN : null;
	}
}
