// Stand-in for Minecraft 1.20.1 (the host): the light engine of a server level (ThreadedLevelLightEngine); the stand-in computes no light, written from the mod's callers.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ThreadedLevelLightEngine {
    /**
     * No light is computed; the game lights the chunk first.
     */
    public CompletableFuture<ChunkAccess> m_284138_(ChunkAccess chunk, boolean lit) { return CompletableFuture.completedFuture(chunk); }
    public CompletableFuture<ChunkAccess> m_9353_(ChunkAccess chunk, boolean lit) { return CompletableFuture.completedFuture(chunk); }
}
