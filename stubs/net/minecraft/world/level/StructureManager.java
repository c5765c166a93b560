// Stand-in for Minecraft 1.20.1 (the host): a level's structures as generation sees them (StructureManager): the structure starts made so far, written from the mod's callers.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final LevelAccessor level;
    // By start chunk and structure set: the start made there (null where it made none).
    private final Map<ChunkPos, Map<StructureSet, StructureStart>> starts = new HashMap<>();

    public StructureManager(LevelAccessor level) { this.level = level; }

    // A set's start in a chunk, made the first time it is asked for.
    @Nullable public StructureStart start(ChunkPos chunk, StructureSet set, Supplier<StructureStart> make) {
        Map<StructureSet, StructureStart> at = starts.computeIfAbsent(chunk, c -> new IdentityHashMap<>());
        if (!at.containsKey(set)) at.put(set, make.get());
        return at.get(set);
    }
}
