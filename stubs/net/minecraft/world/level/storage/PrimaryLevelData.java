// Stand-in for Minecraft 1.20.1 (the host): the saved settings of the server's levels (PrimaryLevelData), kept as values, written from the mod's callers.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

public class PrimaryLevelData implements ServerLevelData, WorldData {
    private final WorldOptions options;
    private long gameTime, dayTime;
    /**
     * hardcore is never set in this stub, so m_5466_ always gives false, unlike Minecraft, which
     * reads it from the world's settings.
     */
    private boolean hardcore, thundering, raining;

    public PrimaryLevelData(WorldOptions options) { this.options = options; }

    @Override public WorldOptions m_246337_() { return options; }
    @Override public long gameTime() { return gameTime; }
    @Override public long dayTime() { return dayTime; }
    @Override public void setGameTime(long time) { this.gameTime = time; }
    @Override public void setDayTime(long time) { this.dayTime = time; }
    @Override public boolean m_5466_() { return hardcore; }
    @Override public boolean m_6533_() { return thundering; }
    @Override public void m_5565_(boolean thundering) { this.thundering = thundering; }
    @Override public void m_5557_(boolean raining) { this.raining = raining; }
}
