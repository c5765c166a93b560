// Stand-in for Minecraft 1.20.1 (the host): a 16-block-high slice of a chunk (LevelChunkSection), its block states and biomes, written from the mod's callers.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final PalettedContainer<Holder<Biome>> biomes;
    private int nonEmpty, randomlyTicking;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainer<Holder<Biome>> biomes) {
        this.states = states; this.biomes = biomes;
        for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            BlockState state = states.m_63087_(x, y, z);
            if (!state.m_60795_()) nonEmpty++;
            // Only blocks are counted here; the game's section also counts randomly ticking
            // fluids, so isRandomlyTicking can read false there.
            if (state.m_60823_()) randomlyTicking++;
        }
    }
    LevelChunkSection() {
        this(new PalettedContainer<>(Block.f_49791_, Blocks.f_50016_.m_49966_(), PalettedContainer.Strategy.f_188137_),
                new PalettedContainer<>(null, null, PalettedContainer.Strategy.f_188138_));
    }

    public BlockState m_62982_(int x, int y, int z) { return states.m_63087_(x, y, z); }
    /**
     * The lock flag is ignored; the game's section locks its container around the write when the
     * flag is set.
     */
    public BlockState m_62991_(int x, int y, int z, BlockState state, boolean lock) {
        BlockState old = states.m_63091_(x, y, z, state);
        if (!old.m_60795_()) nonEmpty--;
        if (!state.m_60795_()) nonEmpty++;
        if (old.m_60823_()) randomlyTicking--;
        if (state.m_60823_()) randomlyTicking++;
        return old;
    }
    public boolean m_188008_() { return nonEmpty == 0; }
    // Whether any of its blocks ticks randomly (the level's random ticks skip the others).
    public boolean isRandomlyTicking() { return randomlyTicking > 0; }
    public PalettedContainer<Holder<Biome>> m_187996_() { return biomes; }
}
