// Stand-in for Minecraft 1.20.1 (the host): a scoreboard team (Team), written from the mod's callers.
package net.minecraft.world.scores;

public abstract class Team {
    public abstract Visibility m_7470_();
    public abstract boolean m_6259_();
    public boolean m_83536_(Team other) { return other == this; }

    public enum Visibility { ALWAYS, NEVER, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM }
}
