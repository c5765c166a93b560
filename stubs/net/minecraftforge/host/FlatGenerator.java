// Stand-in for Minecraft 1.20.1 (the host example's overworld generator): the stand-in's overworld is a flat world of plains,
// made from layers as the game makes one: bedrock at the bottom of the world, then dirt up to grass at the sea level (63),
// so the ground lies where the game's overworld has it and the spawn (0, 64, 0) stands on it. The structures of the
// loaded structure sets stand on it too (the base generator's stages).
package net.minecraftforge.host;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

final class FlatGenerator extends ChunkGenerator {
    private static final int MIN_Y = -64;
    private static final int SEA_LEVEL = 63;
    // Bottom up: bedrock, dirt, grass at the sea level.
    private static final BlockState[] LAYERS = new BlockState[SEA_LEVEL - MIN_Y + 1];
    static {
        Arrays.fill(LAYERS, Blocks.f_50493_.m_49966_());
        LAYERS[0] = Blocks.f_50752_.m_49966_();
        LAYERS[LAYERS.length - 1] = Blocks.f_50440_.m_49966_();
    }

    FlatGenerator() {
        super(new BiomeSource(Biomes.f_48202_.m_135782_()));
    }

    // Reads to this generator and writes nothing, as a codec of a generator without settings does.
    @Override protected Codec<? extends ChunkGenerator> m_6909_() {
        return new Codec<FlatGenerator>() {
            @Override public <T> DataResult<Pair<FlatGenerator, T>> decode(DynamicOps<T> ops, T input) { return DataResult.success(Pair.of(FlatGenerator.this, ops.empty())); }
            @Override public <T> DataResult<T> encode(FlatGenerator value, DynamicOps<T> ops, T prefix) { return DataResult.success(prefix); }
        };
    }
    @Override public void m_213679_(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes, StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) { }
    @Override public void m_214194_(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) { }
    @Override public void m_6929_(WorldGenRegion region) { }
    @Override public int m_6331_() { return 384; }
    // The layers, bottom up, straight into the chunk's sections; then every heightmap of the chunk stands on the top one.
    @Override public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        for (int i = 0; i < LAYERS.length; i++) {
            int y = chunk.m_141937_() + i;
            LevelChunkSection section = chunk.m_183278_(chunk.m_151564_(y));
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++) section.m_62991_(x, y & 15, z, LAYERS[i], false);
        }
        for (Heightmap.Types type : Heightmap.Types.values())
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++) chunk.m_6005_(type).m_64249_(x, chunk.m_141937_() + LAYERS.length - 1, z, LAYERS[LAYERS.length - 1]);
        return CompletableFuture.completedFuture(chunk);
    }
    @Override public int m_6337_() { return SEA_LEVEL; }
    @Override public int m_142062_() { return MIN_Y; }
    @Override public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        for (int y = LAYERS.length - 1; y >= 0; y--) if (type.m_64299_().test(LAYERS[y])) return level.m_141937_() + y + 1;
        return level.m_141937_();
    }
    @Override public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) { return new NoiseColumn(level.m_141937_(), LAYERS.clone()); }
    @Override public void m_213600_(List<String> info, RandomState random, BlockPos pos) { }
}
