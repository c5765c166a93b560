// Stand-in for Forge 1.20.1: the last known name of each player UUID (kept in memory; the player list records each player that joins).
package net.minecraftforge.common;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;

public final class UsernameCache {
    private static final Map<UUID, String> MAP = new ConcurrentHashMap<>();

    private UsernameCache() {
    }

    public static void setUsername(UUID uuid, String username) {
        MAP.put(uuid, username);
    }

    @Nullable
    public static String getLastKnownUsername(UUID uuid) {
        return MAP.get(uuid);
    }
}
