// Stand-in for Minecraft 1.20.1 (the host): a level's game rules (GameRules), kept as values, written from the mod's callers.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> f_46132_ = new Key<>("mobGriefing", () -> new BooleanValue(true));
    public static final Key<BooleanValue> f_46133_ = new Key<>("keepInventory", () -> new BooleanValue(false));
    public static final Key<BooleanValue> f_46134_ = new Key<>("doMobSpawning", () -> new BooleanValue(true));
    public static final Key<BooleanValue> f_46139_ = new Key<>("naturalRegeneration", () -> new BooleanValue(true));
    public static final Key<BooleanValue> f_46140_ = new Key<>("doDaylightCycle", () -> new BooleanValue(true));
    public static final Key<IntegerValue> f_46143_ = new Key<>("randomTickSpeed", () -> new IntegerValue(3));
    public static final Key<BooleanValue> f_46150_ = new Key<>("doWeatherCycle", () -> new BooleanValue(true));

    private final Map<Key<?>, Object> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <T> T m_46170_(Key<T> key) { return (T) rules.computeIfAbsent(key, k -> k.defaultValue.get()); }
    public boolean m_46207_(Key<BooleanValue> key) { return m_46170_(key).m_46223_(); }
    public int m_46215_(Key<IntegerValue> key) { return m_46170_(key).m_46288_(); }

    public static final class Key<T> {
        private final String id;
        private final Supplier<T> defaultValue;

        Key(String id, Supplier<T> defaultValue) { this.id = id; this.defaultValue = defaultValue; }

        @Override public String toString() { return id; }
    }

    public static class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) { this.value = value; }

        public boolean m_46223_() { return value; }
        /**
         * The server is ignored and no change callback runs, unlike Minecraft, whose setter
         * notifies the rule's listener.
         */
        public void m_46246_(boolean value, MinecraftServer server) { this.value = value; }
    }

    public static class IntegerValue {
        private final int value;

        IntegerValue(int value) { this.value = value; }

        public int m_46288_() { return value; }
    }
}
