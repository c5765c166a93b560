// Stand-in for Minecraft 1.20.1 (the host): the part of a level one chunk's generation may touch (WorldGenRegion); in the stand-in only that chunk: reads outside it see air and writes outside it are dropped, written from the mod's callers.
package net.minecraft.server.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess chunk;

    public WorldGenRegion(ServerLevel level, ChunkAccess chunk) { this.level = level; this.chunk = chunk; }

    private boolean inside(BlockPos pos) {
        // The game's region spans neighbouring chunks too and throws on a read beyond them; this
        // one spans a single chunk, where outside reads give air and outside heightmap queries
        // return pos unchanged.
        return pos.m_123341_() >> 4 == chunk.m_7697_().f_45578_ && pos.m_123343_() >> 4 == chunk.m_7697_().f_45579_;
    }

    @Override public ServerLevel m_6018_() { return level; }
    @Override public long m_7328_() { return level.m_7328_(); }
    @Override public BlockState m_8055_(BlockPos pos) { return inside(pos) ? chunk.m_8055_(pos) : Blocks.f_50016_.m_49966_(); }
    @Override @Nullable public BlockEntity m_7702_(BlockPos pos) { return inside(pos) ? level.m_7702_(pos) : null; }
    // As generation sets blocks: the neighbours' shapes are left as they are (flag 16).
    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) { return inside(pos) && level.m_7731_(pos, state, flags | 16); }
    @Override public boolean m_7471_(BlockPos pos, boolean moving) { return inside(pos) && level.m_7471_(pos, moving); }
    @Override public boolean m_46961_(BlockPos pos, boolean drop) { return inside(pos) && level.m_46961_(pos, drop); }
    @Override public boolean m_7967_(Entity entity) { return level.m_7967_(entity); }
    @Override public MinecraftServer m_7654_() { return level.m_7654_(); }
    @Override public long m_46467_() { return level.m_46467_(); }
    @Override public DimensionType m_6042_() { return level.m_6042_(); }
    @Override public RegistryAccess m_9598_() { return level.m_9598_(); }
    @Override public boolean m_5776_() { return false; }
    @Override public int m_141937_() { return level.m_141937_(); }
    @Override public int m_141928_() { return level.m_141928_(); }
    @Override public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return inside(pos) ? new BlockPos(pos.m_123341_(), chunk.m_6005_(type).m_64242_(pos.m_123341_() & 15, pos.m_123343_() & 15), pos.m_123343_()) : pos;
    }
    @Override public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    @Override public void m_5898_(@Nullable Player player, int event, BlockPos pos, int data) {}
}
