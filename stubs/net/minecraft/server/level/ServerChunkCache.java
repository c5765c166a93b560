// Stand-in for Minecraft 1.20.1 (the host): a server level's chunks, generator and light (ServerChunkCache), written from the mod's callers.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    public final ChunkMap f_8325_;
    private final ServerLevel level;
    @Nullable private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();

    public ServerChunkCache(ServerLevel level, @Nullable ChunkGenerator generator, RandomState randomState) {
        this.level = level; this.generator = generator; this.randomState = randomState; this.f_8325_ = new ChunkMap(level);
    }

    @Nullable public ChunkGenerator m_8481_() { return generator; }
    public RandomState m_214994_() { return randomState; }
    public ThreadedLevelLightEngine m_7827_() { return lightEngine; }
    // Every chunk of a stand-in level is loaded.
    public boolean m_5563_(int x, int z) { return true; }

    // Fills a new chunk: the noise stage, then the surface and decoration stages through a region limited to that chunk.
    void generate(LevelChunk chunk) {
        if (generator == null) return;
        // The source names its biomes; the chunk holds them as the level's biome registry has them.
        Registry<Biome> biomes = level.m_9598_().m_175515_(Registries.f_256952_);
        chunk.m_183442_((x, y, z, sampler) -> {
            Holder<Biome> named = generator.m_62218_().m_203407_(x, y, z, sampler);
            return named == null ? null : named.m_203543_().flatMap(biomes::m_203636_).<Holder<Biome>>map(h -> h).orElse(named);
        }, randomState.m_224579_());
        ChunkAccess filled = generator.m_213974_(Runnable::run, null, randomState, level.structureManager(), chunk).join();
        WorldGenRegion region = new WorldGenRegion(level, filled);
        generator.m_214194_(region, level.structureManager(), randomState, filled);
        generator.m_213609_(region, filled, level.structureManager());
    }
}
