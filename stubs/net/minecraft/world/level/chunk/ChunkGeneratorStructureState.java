// Stand-in for Minecraft 1.20.1 (the host): the structure sets a generator may place, with the world's seed and the level's noise (ChunkGeneratorStructureState), written from the mod's callers.
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class ChunkGeneratorStructureState {
    private final List<Holder<StructureSet>> f_254708_;
    private final RandomState randomState;
    private final long levelSeed;

    public ChunkGeneratorStructureState(List<Holder<StructureSet>> structureSets, RandomState randomState, long levelSeed) {
        this.f_254708_ = List.copyOf(structureSets);
        this.randomState = randomState;
        this.levelSeed = levelSeed;
    }

    public List<Holder<StructureSet>> possibleStructureSets() { return f_254708_; }
    public RandomState randomState() { return randomState; }
    public long getLevelSeed() { return levelSeed; }
}
