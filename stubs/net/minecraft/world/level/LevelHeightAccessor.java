// Stand-in for Minecraft 1.20.1 (the host): the height range of a level or chunk (LevelHeightAccessor), written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    /**
     * These are fixed defaults here, unlike Minecraft, which leaves height and minimum to each
     * implementer.
     */
    default int m_141928_() { return 384; }
    default int m_141937_() { return -64; }
    default int m_151558_() { return m_141937_() + m_141928_(); }
    default boolean m_151570_(BlockPos pos) { return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_(); }
    default int m_151564_(int y) { return (y >> 4) - (m_141937_() >> 4); }
}
