package com.veldeno.eternity.world.gen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraftforge.server.ServerLifecycleHooks;

/** A chunk generator driven by registered layouts.
 * <p>Each generator names a {@link Layout} registered under that name; a generator whose
 * layout is not registered generates nothing. */
public class LayoutChunkGenerator extends ChunkGenerator {

    /** The layout is resolved by name rather than carried in the codec. */
    public static final Codec<LayoutChunkGenerator> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BiomeSource.f_47888_.fieldOf("biome_source").forGetter(g -> g.f_62137_),
            Codec.STRING.fieldOf("layout").forGetter(g -> g.layout)
    ).apply(instance, LayoutChunkGenerator::new));

    /** The chunk being filled. */
    public interface Target {
        /**
         * Chunk coordinates, not block coordinates.
         */
        int x();

        int z();

        /**
         * Both bounds are inclusive.
         */
        int minY();

        int maxY();

        /**
         * Takes world block coordinates, the same ones fill() passes to set().
         */
        BlockState get(int x, int y, int z);

        /** Writes a non-air block inside the chunk's height range and marks it in the heightmaps. */
        void set(int x, int y, int z, BlockState state);
    }

    /** Decides the block at a coordinate.  A null block leaves the position alone. */
    public interface Layout {
        /** @return whether the chunk at this {@code (x, z)} should be filled at all. */
        boolean touches(int x, int z);

        @Nullable
        BlockState blockAt(int x, int y, int z);

        /** The span outside of which {@link #blockAt} is not consulted. */
        int minY();

        int maxY();

        /** Fills a chunk from the layout, column by column within both height spans. */
        default void fill(Target chunk, long seed) {
            // Only the overlap of the layout's span and the chunk's span is filled. If the two
            // spans do not overlap, minY exceeds maxY and the y loop never runs.
            int minY = Math.max(minY(), chunk.minY());
            int maxY = Math.min(maxY(), chunk.maxY());
            for (int x = 0; x < 16; ++x) {
                for (int z = 0; z < 16; ++z) {
                    // Chunk -1 with column 3 gives world x = -16 + 3 = -13.
                    int wx = chunk.x() * 16 + x;
                    int wz = chunk.z() * 16 + z;
                    for (int y = minY; y <= maxY; ++y) {
                        BlockState state = blockAt(wx, y, wz);
                        if (state != null) {
                            chunk.set(wx, y, wz, state);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by every generator instance and read on each generation call. A concurrent map lets
     * registration and lookups happen without locking; null names or layouts are rejected by the
     * map.
     */
    private static final Map<String, Layout> LAYOUTS = new ConcurrentHashMap<>();

    private final String layout;

    public LayoutChunkGenerator(BiomeSource biomeSource, String layout) {
        super(biomeSource);
        this.layout = layout;
    }

    /** Registers a layout under a name, replacing any earlier one. */
    public static void register(String name, Layout layout) {
        LAYOUTS.put(name, layout);
    }

    @Nullable
    private Layout plan() {
        // The lookup happens on every call, so registering or replacing a layout affects chunks
        // generated afterwards, not ones already filled.
        return LAYOUTS.get(layout);
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return CODEC;
    }

    /** Writes the layout's blocks straight into the chunk and marks each one in the
     * worldgen heightmaps by hand. */
    public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState random,
            StructureManager structures, ChunkAccess chunk) {
        Layout plan = plan();
        int chunkX = chunk.m_7697_().f_45578_;
        int chunkZ = chunk.m_7697_().f_45579_;
        // With no registered layout, or a chunk the layout does not touch, the chunk is returned
        // with nothing written to it.
        if (plan == null || !plan.touches(chunkX, chunkZ)) {
            return CompletableFuture.completedFuture(chunk);
        }
        Heightmap oceanFloor = chunk.m_6005_(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap surface = chunk.m_6005_(Heightmap.Types.WORLD_SURFACE_WG);
        // get() and set() both reuse this one position, so the target belongs to this single fill.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Target target = new Target() {
            @Override
            public int x() {
                return chunkX;
            }

            @Override
            public int z() {
                return chunkZ;
            }

            @Override
            public int minY() {
                return chunk.m_141937_();
            }

            @Override
            public int maxY() {
                // Turns the chunk's exclusive top into the inclusive bound that Target and fill()
                // use.
                return chunk.m_151558_() - 1;
            }

            @Override
            public BlockState get(int x, int y, int z) {
                return chunk.m_8055_(pos.m_122178_(x, y, z));
            }

            @Override
            public void set(int x, int y, int z, BlockState state) {
                // Air and out-of-range heights are dropped silently, so a layout may return blocks
                // beyond the chunk's height.
                if (state.m_60795_() || y < minY() || y > maxY()) {
                    return;
                }
                chunk.m_6978_(pos.m_122178_(x, y, z), state, false);
                // Masking turns the world coordinate back into a column within the chunk, e.g. -13
                // & 15 = 3.
                oceanFloor.m_64249_(x & 15, y, z & 15, state);
                surface.m_64249_(x & 15, y, z & 15, state);
            }
        };
        // The seed comes from the running server rather than from the RandomState given to this
        // call.
        plan.fill(target, seed());
        return CompletableFuture.completedFuture(chunk);
    }

    /** The world seed of the running server, or 0 when no server is running. */
    public static long seed() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Without a server, every layout is filled with seed 0.
        return server == null ? 0L : server.m_129910_().m_246337_().m_245499_();
    }

    // The remaining generation stages do nothing for a layout generator.

    @Override
    public void m_213679_(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes,
            StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {
    }

    @Override
    public void m_214194_(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) {
    }

    @Override
    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
    }

    @Override
    public void m_255037_(RegistryAccess registries, ChunkGeneratorStructureState state, StructureManager structures,
            ChunkAccess chunk, StructureTemplateManager templates) {
    }

    @Override
    public void m_6929_(WorldGenRegion region) {
    }

    /**
     * These fixed values do not depend on the layout or on the dimension's height.
     */
    @Override
    public int m_6331_() {
        return 256;
    }

    @Override
    public int m_6337_() {
        return -63;
    }

    @Override
    public int m_142062_() {
        return 0;
    }

    /** Answered from the layout itself rather than the chunk. */
    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        Layout plan = plan();
        if (plan == null) {
            return level.m_141937_();
        }
        // The first block from the top that the heightmap type counts.
        for (int y = plan.maxY(); y >= plan.minY(); --y) {
            BlockState state = plan.blockAt(x, y, z);
            if (state != null && type.m_64299_().test(state)) {
                // Reports the position above the highest counted block, e.g. a top block at y 64
                // gives 65. A layout without such a block falls back to the level's minimum
                // height.
                return y + 1;
            }
        }
        return level.m_141937_();
    }

    /** The layout's column, with air wherever the layout gives no block. */
    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) {
        // Entry i holds height level minimum + i, e.g. with a minimum of -64, entry 0 is y -64.
        BlockState[] column = new BlockState[level.m_141928_()];
        Layout plan = plan();
        for (int i = 0; i < column.length; ++i) {
            int y = level.m_141937_() + i;
            // Outside the layout's span blockAt is never asked, matching what fill() writes.
            BlockState state = plan == null || y < plan.minY() || y > plan.maxY() ? null : plan.blockAt(x, y, z);
            column[i] = state == null ? Blocks.f_50016_.m_49966_() : state;
        }
        return new NoiseColumn(level.m_141937_(), column);
    }

    @Override
    public void m_213600_(List<String> info, RandomState random, BlockPos pos) {
        info.add("Eternity layout: " + layout);
    }
}
