// Stand-in for Minecraft 1.20.1 (the host): which players watch which chunks (ChunkMap); in the stand-in every player of the level watches every chunk, written from the mod's callers.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkMap {
    private final ServerLevel level;

    ChunkMap(ServerLevel level) { this.level = level; }

    /**
     * Ignores edgeOnly, which in the game keeps only edge watchers.
     */
    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean edgeOnly) { return level.m_6907_(); }
    // Biome changes reach clients with the next chunk send; the stand-in has none.
    public void m_274524_(List<ChunkAccess> chunks) {}
}
