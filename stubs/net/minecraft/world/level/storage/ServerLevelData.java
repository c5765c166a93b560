// Stand-in for Minecraft 1.20.1 (the host): a server level's saved settings, writable (ServerLevelData), written from the mod's callers.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends LevelData {
    void setGameTime(long time);
    void setDayTime(long time);
    void m_5565_(boolean thundering);
    void m_5557_(boolean raining);
}
