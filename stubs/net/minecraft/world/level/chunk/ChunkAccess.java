// Stand-in for Minecraft 1.20.1 (the host): a chunk: its sections, block entities and heightmaps (ChunkAccess), written from the mod's callers.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos f_187604_;
    protected final LevelHeightAccessor f_187611_;
    protected final LevelChunkSection[] f_187612_;
    protected final Map<BlockPos, BlockEntity> f_187610_ = new HashMap<>();
    protected final Map<Heightmap.Types, Heightmap> f_187608_ = new EnumMap<>(Heightmap.Types.class);
    protected volatile boolean f_187603_;
    private volatile boolean lightCorrect;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor height) {
        this.f_187604_ = pos;
        this.f_187611_ = height;
        this.f_187612_ = new LevelChunkSection[height.m_141928_() >> 4];
        for (int i = 0; i < f_187612_.length; i++) f_187612_[i] = new LevelChunkSection();
    }

    public ChunkPos m_7697_() { return f_187604_; }
    public LevelChunkSection[] m_7103_() { return f_187612_; }
    public LevelChunkSection m_183278_(int index) { return f_187612_[index]; }
    @Override public int m_141937_() { return f_187611_.m_141937_(); }
    @Override public int m_141928_() { return f_187611_.m_141928_(); }
    public int m_151568_(int index) { return (m_141937_() >> 4) + index; }
    public boolean m_151562_(int y) { return y < m_141937_() || y >= m_151558_(); }

    @Override public BlockState m_8055_(BlockPos pos) {
        int y = pos.m_123342_();
        if (m_151562_(y)) return Blocks.f_50016_.m_49966_();
        return f_187612_[m_151564_(y)].m_62982_(pos.m_123341_() & 15, y & 15, pos.m_123343_() & 15);
    }
    // Sets a state and gives back the old one (null when outside the height range).
    @Nullable public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
        int y = pos.m_123342_();
        if (m_151562_(y)) return null;
        // Block entities and hooks are untouched; the game's LevelChunk also adds or removes the
        // block entity and runs the blocks' place and remove hooks.
        BlockState old = f_187612_[m_151564_(y)].m_62991_(pos.m_123341_() & 15, y & 15, pos.m_123343_() & 15, state, false);
        for (Heightmap h : f_187608_.values()) h.m_64249_(pos.m_123341_() & 15, y, pos.m_123343_() & 15, state);
        f_187603_ = true;
        return old;
    }
    @Override @Nullable public BlockEntity m_7702_(BlockPos pos) { return f_187610_.get(pos); }

    // Biomes by absolute quart (4-block) coordinates.
    public Holder<Biome> m_203495_(int qx, int qy, int qz) {
        int y = Math.max(m_141937_() >> 2, Math.min(qy, (m_151558_() >> 2) - 1));
        return f_187612_[m_151564_(y << 2)].m_187996_().m_63087_(qx & 3, y & 3, qz & 3);
    }
    public void m_183442_(BiomeResolver resolver, Climate.Sampler sampler) {
        int qx0 = f_187604_.f_45578_ << 2, qz0 = f_187604_.f_45579_ << 2;
        for (int i = 0; i < f_187612_.length; i++) {
            int qy0 = m_151568_(i) << 2;
            for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) for (int z = 0; z < 4; z++)
                f_187612_[i].m_187996_().m_63091_(x, y, z, resolver.m_203407_(qx0 + x, qy0 + y, qz0 + z, sampler));
        }
    }
    /**
     * The game primes a missing heightmap from the chunk's blocks before reading it; here one made
     * by m_6005_ is read as it is.
     */
    public int m_5885_(Heightmap.Types type, int x, int z) { return m_6005_(type).m_64242_(x & 15, z & 15) - 1; }

    public Heightmap m_6005_(Heightmap.Types type) { return f_187608_.computeIfAbsent(type, t -> new Heightmap(this, t)); }
    public void m_8092_(boolean unsaved) { this.f_187603_ = unsaved; }
    /**
     * The game's setter also marks the chunk unsaved; this one doesn't.
     */
    public void m_8094_(boolean lightCorrect) { this.lightCorrect = lightCorrect; }
    @Nullable public LevelAccessor getWorldForge() { return f_187611_ instanceof LevelAccessor l ? l : null; }
}
