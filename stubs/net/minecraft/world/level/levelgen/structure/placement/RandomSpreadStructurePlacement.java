// Stand-in for Minecraft 1.20.1 (the host): where a structure set starts: one chunk in each region of spacing x spacing chunks,
// at least separation chunks from the next region's (RandomSpreadStructurePlacement, with a linear spread); read from the data by the host.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.WorldgenRandom;

/**
 * Unlike the game's placement, this has no frequency, exclusion zone or locate offset.
 */
public record RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
    // The start chunk of the region that holds the chunk.
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int regionX = Math.floorDiv(chunkX, spacing), regionZ = Math.floorDiv(chunkZ, spacing);
        WorldgenRandom random = new WorldgenRandom(0L);
        random.setLargeFeatureWithSalt(seed, regionX, regionZ, salt);
        int x = random.m_188503_(spacing - separation), z = random.m_188503_(spacing - separation);
        return new ChunkPos(regionX * spacing + x, regionZ * spacing + z);
    }
}
