// Stand-in for Minecraft 1.20.1 (the host): a structure started in one chunk, with its pieces (StructureStart); made and placed by the host's generation.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class StructureStart {
    private final Structure structure;
    private final List<StructurePiece> pieces;

    public StructureStart(Structure structure, List<StructurePiece> pieces) {
        this.structure = structure; this.pieces = List.copyOf(pieces);
    }

    public Structure getStructure() { return structure; }

    // Places the pieces that the chunk's box meets, each cut to that box (with no pivot: no piece reads it).
    public void placeInChunk(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunk) {
        // Unlike the game's start, the structure's after-place step never runs once the pieces are
        // placed.
        for (StructurePiece piece : pieces)
            if (piece.m_73547_().m_71049_(box)) piece.m_213694_(level, structures, generator, random, box, chunk, null);
    }
}
