// Stand-in for Minecraft 1.20.1 (the host): the saved data of a whole world (WorldData), written from the mod's callers.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

public interface WorldData {
    WorldOptions m_246337_();
}
