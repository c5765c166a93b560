package com.veldeno.eternity.world;

import com.veldeno.eternity.EternityConfig;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

// Tools for unmaking land. Everything here erases only blocks in loaded chunks and never loads one.
public final class Terrain {

	private static int[] sphere;
	public static final int MAX_RADIUS = 64;

	private Terrain() {
	}

	// True only when the config has left terrain destruction switched on at all.
	public static boolean enabled() {
		return EternityConfig.destroyBlocks && EternityConfig.combat.destroyTerrain;
	}

	// Erases one loaded block unless it is air or unbreakable; returns the state that was there,
	// or null when nothing was erased.
	public static BlockState erase(Level world, BlockPos pos) {
		if (!world.m_46749_(pos))
			return null;
		BlockState state = world.m_8055_(pos);
		// Negative hardness marks an unbreakable block, which is left alone.
		if (state.m_60795_() || state.m_60800_(world, pos) < 0)
			return null;
		// Flag 2 sends the change to clients without updating neighbouring blocks.
		world.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
		return state;
	}

	// Erases any loaded non-air block, unbreakable ones included.
	public static boolean eraseAbsolutely(Level world, BlockPos pos) {
		if (!world.m_46749_(pos) || world.m_46859_(pos))
			return false;
		world.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
		return true;
	}

	// Eats a narrow ray of the world between two points (the lance) up to a block budget.
	public static void carveLine(Level world, Vec3 from, Vec3 to, double radius, int budget) {
		if (!enabled())
			return;
		Vec3 dir = to.m_82546_(from);
		double length = dir.m_82553_();
		if (length < 0.001)
			return;
		dir = dir.m_82490_(1 / length);
		int r = (int) Math.ceil(radius);
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// Steps of 0.8 are shorter than a block, so no cell along the line is missed. The budget
		// is checked only between steps, so the last step may erase a few more blocks.
		for (double t = 0; t <= length && budget > 0; t += 0.8) {
			Vec3 p = from.m_82549_(dir.m_82490_(t));
			for (int dx = -r; dx <= r; dx++)
				for (int dy = -r; dy <= r; dy++)
					for (int dz = -r; dz <= r; dz++) {
						if (dx * dx + dy * dy + dz * dz > radius * radius)
							continue;
						pos.m_122169_(p.f_82479_ + dx, p.f_82480_ + dy, p.f_82481_ + dz);
						if (erase(world, pos) != null)
							budget--;
					}
		}
	}

	// Every packed relative offset inside the blast sphere, centre first, built once. Centre-out
	// order is what keeps the visible damage frontier expanding from the impact.
	public static int[] sphere() {
		if (sphere == null) {
			int r = MAX_RADIUS;
			// The bound comes from 4/3·π ≈ 4.19. For r = 64 that is 1,101,005 slots.
			long[] keyed = new long[(int) (4.2 * r * r * r) + 1];
			int n = 0;
			for (int x = -r; x <= r; x++)
				for (int y = -r; y <= r; y++)
					for (int z = -r; z <= r; z++) {
						int d2 = x * x + y * y + z * z;
						// The squared distance (at most 4096) sits above the 24 packed bits, so
						// sorting puts the nearest offsets first.
						if (d2 <= r * r)
							keyed[n++] = ((long) d2 << 24) | pack(x, y, z);
					}
			Arrays.sort(keyed, 0, n);
			int[] packed = new int[n];
			for (int i = 0; i < n; i++)
				packed[i] = (int) (keyed[i] & 0xFFFFFFL);
			sphere = packed;
		}
		return sphere;
	}

	// Three bytes, each offset by 64: enough for a relative offset within MAX_RADIUS on every axis.
	public static int pack(int x, int y, int z) {
		// Each axis stores offset + 64, in 0..128, which fits one byte. (0, 0, 0) packs to
		// 0x404040.
		return ((x + 64) << 16) | ((y + 64) << 8) | (z + 64);
	}

	public static int unpackX(int p) {
		return ((p >> 16) & 255) - 64;
	}

	public static int unpackY(int p) {
		return ((p >> 8) & 255) - 64;
	}

	public static int unpackZ(int p) {
		return (p & 255) - 64;
	}

	// Finds the nearest height in the column, searching up and down from y, where a player can
	// stand; falls back to y.
	public static double safeY(Level world, double x, double y, double z) {
		int bottom = world.m_141937_() + 1;
		// Stay below the roof in dimensions with a ceiling, and under the build limit otherwise.
		int top = world.m_6042_().f_63856_() ? world.m_141937_() + world.m_6042_().f_63865_() - 8
				: world.m_151558_() - 6;
		// The start is clamped into [bottom + 1, top] so the search begins inside the usable
		// height.
		int start = (int) Math.min(Math.max(y, bottom + 1), top);
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// The search alternates down then up, one more block each way, up to 95. At equal distance
		// the lower spot wins.
		for (int dy = 0; dy < 96; dy++)
			for (int cy : new int[] { start - dy, start + dy }) {
				if (cy < bottom || cy > top)
					continue;
				pos.m_122169_(x, cy, z);
				if (standable(world, pos))
					return cy;
			}
		// Nothing standable nearby: keep the requested height.
		return y;
	}

	/**
	 * The block below must pass the check that both body blocks must fail, and the feet block must
	 * have no fluid.
	 */
	private static boolean standable(Level world, BlockPos.MutableBlockPos pos) {
		BlockPos below = pos.m_7495_();
		return world.m_8055_(below).m_280555_()
				&& !world.m_8055_(pos).m_280555_()
				&& !world.m_8055_(pos.m_7494_()).m_280555_()
				&& world.m_8055_(pos).m_60819_().m_76178_();
	}
}
