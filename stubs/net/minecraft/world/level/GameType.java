// Stand-in for Minecraft 1.20.1 (the host): a game mode (GameType), written from the mod's callers.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL("survival"), CREATIVE("creative"), ADVENTURE("adventure"), SPECTATOR("spectator");

    private final String name;

    GameType(String name) { this.name = name; }

    public String m_46405_() { return name; }
    public static GameType m_46402_(String name, GameType fallback) {
        for (GameType t : values()) if (t.name.equals(name)) return t;
        return fallback;
    }
}
