// Stand-in for Minecraft 1.20.1 (the host): the highest block of each column of a chunk by a rule (Heightmap), written from the mod's callers.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    /**
     * Heights are absolute ints here; the game's heightmap packs them, relative to the minimum
     * build height, into bit storage, giving the same readings.
     */
    private final int[] heights = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk; this.type = type;
        Arrays.fill(heights, chunk.m_141937_());
    }

    // Raises or lowers one column for a state set at y; true when the height changed.
    public boolean m_64249_(int x, int y, int z, BlockState state) {
        int i = x + z * 16, top = heights[i];
        if (y <= top - 2) return false;
        if (type.m_64299_().test(state)) {
            if (y >= top) { heights[i] = y + 1; return true; }
        } else if (top - 1 == y) {
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            for (int yy = y - 1; yy >= chunk.m_141937_(); yy--) {
                if (type.m_64299_().test(chunk.m_8055_(p.m_122178_(x, yy, z)))) { heights[i] = yy + 1; return true; }
            }
            heights[i] = chunk.m_141937_();
            return true;
        }
        return false;
    }
    public int m_64242_(int x, int z) { return heights[x + z * 16]; }

    public static void m_64256_(ChunkAccess chunk, Set<Types> types) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (Types t : types) {
            Heightmap h = chunk.m_6005_(t);
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++) {
                    int top = chunk.m_141937_();
                    for (int y = chunk.m_151558_() - 1; y >= chunk.m_141937_(); y--)
                        if (t.m_64299_().test(chunk.m_8055_(p.m_122178_(chunk.m_7697_().f_45578_ * 16 + x, y, chunk.m_7697_().f_45579_ * 16 + z)))) { top = y + 1; break; }
                    h.heights[x + z * 16] = top;
                }
        }
    }

    public enum Types {
        WORLD_SURFACE_WG(s -> !s.m_60795_()), WORLD_SURFACE(s -> !s.m_60795_()),
        OCEAN_FLOOR_WG(BlockState::m_280555_), OCEAN_FLOOR(BlockState::m_280555_),
        MOTION_BLOCKING(s -> s.m_280555_() || !s.m_60819_().m_76178_()),
        MOTION_BLOCKING_NO_LEAVES(s -> (s.m_280555_() || !s.m_60819_().m_76178_()) && !(s.m_60734_() instanceof LeavesBlock));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) { this.opaque = opaque; }

        public Predicate<BlockState> m_64299_() { return opaque; }
    }
}
