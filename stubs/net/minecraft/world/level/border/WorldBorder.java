// Stand-in for Minecraft 1.20.1 (the host): a level's world border (WorldBorder), a square around a centre, written from the mod's callers.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    /**
     * Nothing here moves or resizes the border, unlike the game's.
     */
    private double centerX, centerZ;
    private double size = 5.9999968E7;

    public boolean m_61937_(BlockPos pos) {
        double half = size / 2;
        return pos.m_123341_() + 1 > centerX - half && pos.m_123341_() < centerX + half
                && pos.m_123343_() + 1 > centerZ - half && pos.m_123343_() < centerZ + half;
    }
}
