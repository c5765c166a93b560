// Stand-in for Minecraft 1.20.1 (the host): what makes a dimension's chunks (ChunkGenerator), with the stages the mod's generators override;
// its own structure stages start the loaded structure sets and place their pieces, and its search finds their starts, written from the mod's callers.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class ChunkGenerator {
    protected final BiomeSource f_62137_;

    public ChunkGenerator(BiomeSource biomeSource) { this.f_62137_ = biomeSource; }

    public BiomeSource m_62218_() { return f_62137_; }

    protected abstract Codec<? extends ChunkGenerator> m_6909_();
    public abstract void m_213679_(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes, StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step);
    public abstract void m_214194_(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk);
    public abstract void m_6929_(WorldGenRegion region);
    public abstract int m_6331_();
    public abstract CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk);
    public abstract int m_6337_();
    public abstract int m_142062_();
    public abstract int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);
    public abstract NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random);
    public abstract void m_213600_(List<String> info, RandomState random, BlockPos pos);

    // Places the pieces of the structure starts within 8 chunks (as far as the game's references reach) that meet this
    // chunk, each cut to the chunk's column.
    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        // Only structure pieces are placed: the game's decoration step also places each biome's
        // features, and reseeds the random per structure and step instead of once per chunk.
        ChunkPos pos = chunk.m_7697_();
        ChunkGeneratorStructureState state = level.m_6018_().m_7726_().getGeneratorState();
        BoundingBox box = new BoundingBox(pos.f_45578_ << 4, level.m_141937_(), pos.f_45579_ << 4, (pos.f_45578_ << 4) + 15, level.m_151558_() - 1, (pos.f_45579_ << 4) + 15);
        WorldgenRandom random = new WorldgenRandom(0L);
        random.setLargeFeatureSeed(state.getLevelSeed(), pos.f_45578_, pos.f_45579_);
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            int spacing = set.m_203334_().placement().spacing();
            for (int x = Math.floorDiv(pos.f_45578_ - 8, spacing); x <= Math.floorDiv(pos.f_45578_ + 8, spacing); x++)
                for (int z = Math.floorDiv(pos.f_45579_ - 8, spacing); z <= Math.floorDiv(pos.f_45579_ + 8, spacing); z++) {
                    ChunkPos at = set.m_203334_().placement().getPotentialStructureChunk(state.getLevelSeed(), x * spacing, z * spacing);
                    if (Math.abs(at.f_45578_ - pos.f_45578_) > 8 || Math.abs(at.f_45579_ - pos.f_45579_) > 8) continue;
                    StructureStart start = start(level.m_9598_(), state, structures, set.m_203334_(), at);
                    if (start != null) start.placeInChunk(level, structures, this, random, box, pos);
                }
        }
    }

    // Makes the starts of the structure sets whose placement falls in this chunk.
    public void m_255037_(RegistryAccess registries, ChunkGeneratorStructureState state, StructureManager structures, ChunkAccess chunk, StructureTemplateManager templates) {
        for (Holder<StructureSet> set : state.possibleStructureSets()) start(registries, state, structures, set.m_203334_(), chunk.m_7697_());
    }

    // A set's start in a chunk, made once: none unless the chunk is its placement's start chunk there; else the first of its
    // structures, drawn by weight, that starts there.
    @Nullable private StructureStart start(RegistryAccess registries, ChunkGeneratorStructureState state, StructureManager structures, StructureSet set, ChunkPos chunk) {
        long seed = state.getLevelSeed();
        if (!set.placement().getPotentialStructureChunk(seed, chunk.f_45578_, chunk.f_45579_).equals(chunk)) return null;
        return structures.start(chunk, set, () -> {
            List<StructureSet.StructureSelectionEntry> left = new ArrayList<>(set.structures());
            WorldgenRandom random = new WorldgenRandom(0L);
            random.setLargeFeatureSeed(seed, chunk.f_45578_, chunk.f_45579_);
            int total = left.stream().mapToInt(StructureSet.StructureSelectionEntry::weight).sum();
            while (!left.isEmpty()) {
                StructureSet.StructureSelectionEntry entry = left.get(0);
                if (left.size() > 1) for (int i = 0, roll = random.m_188503_(total); i < left.size(); i++)
                    if ((roll -= left.get(i).weight()) < 0) { entry = left.get(i); break; }
                StructureStart start = entry.structure().m_203334_().generate(registries, this, state.randomState(), seed, chunk);
                if (start != null) return start;
                left.remove(entry);
                total -= entry.weight();
            }
            return null;
        });
    }

    // The nearest start of the structures: each of their sets' regions is searched ring by ring out to the radius (in
    // regions) until a ring holds one, as the game's locate does.
    @Nullable public Pair<BlockPos, Holder<Structure>> m_223037_(ServerLevel level, HolderSet<Structure> structures, BlockPos from, int radius, boolean unexplored) {
        // The unexplored flag is ignored here, unlike in the game's search.
        ChunkGeneratorStructureState state = level.m_7726_().getGeneratorState();
        Pair<BlockPos, Holder<Structure>> nearest = null;
        double nearestSq = Double.MAX_VALUE;
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            int spacing = set.m_203334_().placement().spacing();
            boolean found = false;
            for (int ring = 0; ring <= radius && !found; ring++)
                for (int x = -ring; x <= ring; x++)
                    for (int z = -ring; z <= ring; z++) {
                        if (Math.abs(x) != ring && Math.abs(z) != ring) continue;
                        ChunkPos at = set.m_203334_().placement().getPotentialStructureChunk(state.getLevelSeed(), (from.m_123341_() >> 4) + x * spacing, (from.m_123343_() >> 4) + z * spacing);
                        StructureStart start = start(level.m_9598_(), state, level.structureManager(), set.m_203334_(), at);
                        BlockPos pos = new BlockPos(at.f_45578_ << 4, 0, at.f_45579_ << 4);
                        for (Holder<Structure> structure : structures) {
                            if (start == null || structure.m_203334_() != start.getStructure()) continue;
                            found = true;
                            double sq = pos.m_123331_(new BlockPos(from.m_123341_(), 0, from.m_123343_()));
                            if (sq < nearestSq) { nearest = Pair.of(pos, structure); nearestSq = sq; }
                        }
                    }
        }
        return nearest;
    }
}
