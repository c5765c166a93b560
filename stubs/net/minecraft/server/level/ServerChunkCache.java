// Stand-in for Minecraft 1.20.1 (the host): a server level's chunks, generator and light (ServerChunkCache), written from the mod's callers.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class ServerChunkCache {
    public final ChunkMap f_8325_;
    private final ServerLevel level;
    @Nullable private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
    @Nullable private ChunkGeneratorStructureState structureState;

    public ServerChunkCache(ServerLevel level, @Nullable ChunkGenerator generator, RandomState randomState) {
        this.level = level; this.generator = generator; this.randomState = randomState; this.f_8325_ = new ChunkMap(level);
    }

    @Nullable public ChunkGenerator m_8481_() { return generator; }
    public RandomState m_214994_() { return randomState; }
    public ThreadedLevelLightEngine m_7827_() { return lightEngine; }
    // Every chunk of a stand-in level is loaded.
    public boolean m_5563_(int x, int z) { return true; }

    // The structure sets loaded from data (the registry the host fills) that have a structure which may start in the
    // generator's biome (the stand-in's sources have one), with the world's seed; made at first use.
    public ChunkGeneratorStructureState getGeneratorState() {
        if (structureState == null) {
            Registry<StructureSet> sets = level.m_9598_().m_175515_(ResourceKey.m_135788_(new ResourceLocation("worldgen/structure_set")));
            Holder<Biome> biome = generator.m_62218_().m_203407_(0, 0, 0, randomState.m_224579_());
            List<Holder<StructureSet>> holders = new ArrayList<>();
            for (StructureSet set : sets)
                if (set.structures().stream().anyMatch(e -> e.structure().m_203334_().allows(level.m_9598_(), biome))) holders.add(sets.m_263177_(set));
            structureState = new ChunkGeneratorStructureState(holders, randomState, level.m_7328_());
        }
        return structureState;
    }

    // Fills a new chunk: its structure starts, the noise stage, then the surface and decoration (structure pieces) stages
    // through a region limited to that chunk.
    void generate(LevelChunk chunk) {
        if (generator == null) return;
        // Only this chunk's own starts are made; the game's structure_references stage, which
        // records starts of nearby chunks, is skipped.
        generator.m_255037_(level.m_9598_(), getGeneratorState(), level.structureManager(), chunk, null);
        // The source names its biomes; the chunk holds them as the level's biome registry has them.
        Registry<Biome> biomes = level.m_9598_().m_175515_(Registries.f_256952_);
        chunk.m_183442_((x, y, z, sampler) -> {
            Holder<Biome> named = generator.m_62218_().m_203407_(x, y, z, sampler);
            return named == null ? null : named.m_203543_().flatMap(biomes::m_203636_).<Holder<Biome>>map(h -> h).orElse(named);
        }, randomState.m_224579_());
        // The noise stage runs on the calling thread and is joined at once, where the game's runs
        // it on its worker executor.
        ChunkAccess filled = generator.m_213974_(Runnable::run, null, randomState, level.structureManager(), chunk).join();
        WorldGenRegion region = new WorldGenRegion(level, filled);
        // No carver stage runs between surface and decoration as in the game, nor lighting or mob
        // spawning afterwards.
        generator.m_214194_(region, level.structureManager(), randomState, filled);
        generator.m_213609_(region, filled, level.structureManager());
    }
}
