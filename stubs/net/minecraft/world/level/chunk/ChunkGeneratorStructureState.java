// Stand-in for Minecraft 1.20.1 (the host): the structure sets a generator may place (ChunkGeneratorStructureState), written from the mod's callers.
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class ChunkGeneratorStructureState {
    private final List<Holder<StructureSet>> f_254708_;

    public ChunkGeneratorStructureState(List<Holder<StructureSet>> structureSets) { this.f_254708_ = List.copyOf(structureSets); }

    public List<Holder<StructureSet>> possibleStructureSets() { return f_254708_; }
}
