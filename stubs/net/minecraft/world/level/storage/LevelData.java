// Stand-in for Minecraft 1.20.1 (the host): a level's saved settings: times and weather (LevelData), written from the mod's callers.
package net.minecraft.world.level.storage;

public interface LevelData {
    long gameTime();
    long dayTime();
    boolean m_5466_();
    boolean m_6533_();
}
