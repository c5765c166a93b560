// Stand-in for Minecraft 1.20.1 (the host): a chunk being generated (ProtoChunk), written from the mod's callers.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;

public class ProtoChunk extends ChunkAccess {
    public ProtoChunk(ChunkPos pos, LevelHeightAccessor height) { super(pos, height); }

    public LevelHeightAccessor m_183618_() { return f_187611_; }
}
