// Stand-in for Minecraft 1.20.1 (the host): a level as world generation sees it (WorldGenLevel), written from the mod's callers.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.entity.Entity;

public interface WorldGenLevel extends LevelAccessor {
    ServerLevel m_6018_();
    long m_7328_();
    default DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(); }
    /**
     * Only the entity itself is added here, unlike Minecraft, which adds its passengers too.
     */
    default void m_47205_(Entity entity) { m_7967_(entity); }
    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6018_().m_45976_(type, box); }
}
