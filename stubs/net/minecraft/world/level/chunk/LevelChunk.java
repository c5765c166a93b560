// Stand-in for Minecraft 1.20.1 (the host): a chunk of a running level (LevelChunk), written from the mod's callers.
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) { super(pos, level); this.level = level; }

    public Map<BlockPos, BlockEntity> m_62954_() { return f_187610_; }
}
