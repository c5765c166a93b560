// Stand-in for Minecraft 1.20.1 (the host): the server (MinecraftServer): its levels by key, players, rules, world data, advancements and tick count, written from the mod's callers.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import javax.annotation.Nullable;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer implements Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final RegistryAccess registryAccess;
    private final WorldData worldData;
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    /**
     * Tasks always wait for the next tick here, even when given on the server thread, where the
     * game's event loop runs them at once.
     */
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final boolean dedicated;
    private int tickCount;

    public MinecraftServer(RegistryAccess registryAccess, WorldData worldData, boolean dedicated) {
        this.registryAccess = registryAccess; this.worldData = worldData; this.dedicated = dedicated;
    }

    // The host adds each level it makes.
    public void addLevel(ServerLevel level) { levels.put(level.m_46472_(), level); }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    @Nullable public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }
    public Set<ResourceKey<Level>> m_129784_() { return levels.keySet(); }
    public Iterable<ServerLevel> m_129785_() { return levels.values(); }
    public RegistryAccess m_206579_() { return registryAccess; }
    public WorldData m_129910_() { return worldData; }
    public PlayerList m_6846_() { return playerList; }
    public GameRules m_129900_() { return gameRules; }
    public ServerAdvancementManager m_129889_() { return advancements; }
    /**
     * Always survival; the game's reads the default mode from its world data.
     */
    public GameType m_130008_() { return GameType.SURVIVAL; }
    public boolean m_6982_() { return dedicated; }
    public String[] m_7641_() { return playerList.names(); }
    public int m_129921_() { return tickCount; }

    // One server tick: queued work, then each level.
    public void m_5705_(java.util.function.BooleanSupplier haveTime) {
        tickCount++;
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
        for (ServerLevel level : levels.values()) level.m_8793_(haveTime);
    }

    // Work handed to the server thread runs at the next tick.
    @Override public void execute(Runnable task) { tasks.add(task); }
}
