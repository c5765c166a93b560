// Stand-in for Minecraft 1.20.1 (the host example's overworld generator): the stand-in's overworld is an empty world of plains, as a flat
// world with no layers makes it; it gives the overworld a generator, as every server level has, and fills nothing.
package net.minecraftforge.host;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

final class EmptyGenerator extends ChunkGenerator {
    private static final int MIN_Y = -64;

    EmptyGenerator() {
        super(new BiomeSource(Biomes.f_48202_.m_135782_()));
    }

    // Reads to this generator and writes nothing, as a codec of a generator without settings does.
    @Override protected Codec<? extends ChunkGenerator> m_6909_() {
        return new Codec<EmptyGenerator>() {
            @Override public <T> DataResult<Pair<EmptyGenerator, T>> decode(DynamicOps<T> ops, T input) { return DataResult.success(Pair.of(EmptyGenerator.this, ops.empty())); }
            @Override public <T> DataResult<T> encode(EmptyGenerator value, DynamicOps<T> ops, T prefix) { return DataResult.success(prefix); }
        };
    }
    @Override public void m_213679_(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes, StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) { }
    @Override public void m_214194_(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) { }
    @Override public void m_6929_(WorldGenRegion region) { }
    @Override public int m_6331_() { return 384; }
    @Override public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) { return CompletableFuture.completedFuture(chunk); }
    @Override public int m_6337_() { return MIN_Y; }
    @Override public int m_142062_() { return MIN_Y; }
    @Override public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) { return level.m_141937_(); }
    @Override public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) { return new NoiseColumn(level.m_141937_(), new BlockState[0]); }
    @Override public void m_213600_(List<String> info, RandomState random, BlockPos pos) { }
}
