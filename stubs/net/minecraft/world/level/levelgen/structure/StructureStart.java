// Stand-in for Minecraft 1.20.1 (the host): a structure started in one chunk, with its pieces (StructureStart); made and placed by the host's generation.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.BlockPos;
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

    // Places the pieces that the chunk's box meets, each cut to that box.
    public void placeInChunk(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunk) {
        BoundingBox first = pieces.get(0).m_73547_();
        BlockPos pivot = new BlockPos((first.m_162395_() + first.m_162399_()) / 2, first.m_162396_(), (first.m_162398_() + first.m_162401_()) / 2);
        for (StructurePiece piece : pieces)
            if (piece.m_73547_().m_71049_(box)) piece.m_213694_(level, structures, generator, random, box, chunk, pivot);
    }
}
