// Stand-in for Minecraft 1.20.1 (the host): a level run by the server (ServerLevel): its server, players, saved data, chunk generator and tick, written from the mod's callers.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerLevel extends Level implements WorldGenLevel {
    public static final BlockPos f_8562_ = new BlockPos(100, 50, 0);

    private final MinecraftServer server;
    private final ServerLevelData serverLevelData;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager = new StructureManager(this);
    private int clearWeatherTime, rainTime, thunderTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ResourceKey<DimensionType> dimensionTypeId, DimensionType dimensionType,
            ServerLevelData levelData, @Nullable ChunkGenerator generator) {
        super(dimension, dimensionTypeId, dimensionType, server.m_206579_(), levelData, false);
        this.server = server;
        this.serverLevelData = levelData;
        // The random state always uses seed 0, not the world seed the game's is made from, so
        // noise does not change with the seed.
        this.chunkSource = new ServerChunkCache(this, generator, new RandomState(0L));
    }

    @Override public MinecraftServer m_7654_() { return server; }
    @Override public ServerLevel m_6018_() { return this; }
    @Override public long m_7328_() { return server.m_129910_().m_246337_().m_245499_(); }
    @Override public GameRules m_46469_() { return server.m_129900_(); }
    public DimensionDataStorage m_8895_() { return dataStorage; }
    public ServerChunkCache m_7726_() { return chunkSource; }
    public void m_8615_(long time) { serverLevelData.setDayTime(time); }
    /**
     * The times are only kept in fields and nothing counts them down, where the game's level data
     * holds them and its tick changes the weather when they run out.
     */
    public void m_8606_(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.rainTime = weatherTime;
        this.thunderTime = weatherTime;
        serverLevelData.m_5557_(raining);
        serverLevelData.m_5565_(thundering);
    }

    // A chunk made for the first time is filled by the generator (noise and surface stages only).
    @Override protected void onChunkCreated(LevelChunk chunk) { chunkSource.generate(chunk); }

    // Every player in a level tracks every entity in it: Forge's StartTracking is posted when either comes in.
    @Override public boolean m_7967_(Entity entity) {
        if (!super.m_7967_(entity)) return false;
        for (Entity other : new ArrayList<>(entities)) {
            if (other == entity || !inLevel(other)) continue;
            if (entity instanceof ServerPlayer p) MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(p, other));
            if (other instanceof ServerPlayer p) MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(p, entity));
        }
        return true;
    }

    @Override public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof ServerPlayer p && inLevel(p)) out.add(p);
        return out;
    }
    public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : m_6907_()) if (filter.test(p)) out.add(p);
        return out;
    }
    @Nullable public Entity m_8791_(UUID id) {
        for (Entity e : entities) if (e.m_20148_().equals(id) && e.m_9236_() == this) return e;
        return null;
    }
    public Iterable<Entity> m_8583_() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (e.m_9236_() == this) out.add(e);
        return out;
    }

    // Particles are drawn by clients; the stand-in sends none.
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean always, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) { return false; }

    // One game tick: time, random ticks, block entity tickers, entities; removed entities leave the level.
    public void m_8793_(BooleanSupplier haveTime) {
        // The levels share one level data; only the overworld moves its time on, once a tick.
        if (m_46472_() == Level.f_46428_) {
            serverLevelData.setGameTime(serverLevelData.gameTime() + 1);
            if (m_46469_().m_46207_(GameRules.f_46140_)) serverLevelData.setDayTime(serverLevelData.dayTime() + 1);
        }
        // No scheduled block or fluid ticks, weather, mob spawning or sleep checks run here,
        // unlike the game's tick.
        randomTicks();
        for (BlockEntity be : blockEntities()) tickBlockEntity(be);
        for (Entity e : new ArrayList<>(entities)) if (inLevel(e)) e.m_8119_();
        for (Entity e : new ArrayList<>(entities)) if (!inLevel(e)) removeEntity(e);
    }

    // In each chunk within 128 blocks of a player who isn't spectating, each section with blocks that tick randomly has as
    // many of its blocks picked as the randomTickSpeed rule says; those whose state ticks randomly tick.
    private void randomTicks() {
        int speed = m_46469_().m_46215_(GameRules.f_46143_);
        List<ServerPlayer> players = m_8795_(p -> !p.m_5833_());
        if (speed <= 0 || players.isEmpty()) return;
        for (LevelChunk chunk : chunks()) {
            int x0 = chunk.m_7697_().f_45578_ << 4, z0 = chunk.m_7697_().f_45579_ << 4;
            if (players.stream().noneMatch(p -> p.m_20275_(x0 + 8, p.m_20186_(), z0 + 8) < 128 * 128)) continue;
            for (int i = 0; i < chunk.m_7103_().length; i++) {
                if (!chunk.m_183278_(i).isRandomlyTicking()) continue;
                int y0 = chunk.m_151568_(i) << 4;
                for (int n = 0; n < speed; n++) {
                    BlockPos pos = new BlockPos(x0 + f_46441_.m_188503_(16), y0 + f_46441_.m_188503_(16), z0 + f_46441_.m_188503_(16));
                    BlockState state = chunk.m_8055_(pos);
                    // Only block states tick; the game's also random-ticks fluid states and runs
                    // lightning, snow and ice per chunk, which this skips.
                    if (state.m_60823_()) state.m_222972_(this, pos, f_46441_);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T be) {
        if (be.m_58901_() || !(be.m_58900_().m_60734_() instanceof EntityBlock eb)) return;
        BlockEntityTicker<T> ticker = eb.m_142354_(this, be.m_58900_(), (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.m_58903_());
        if (ticker != null) ticker.m_155252_(this, be.m_58899_(), be.m_58900_(), be);
    }

    public StructureManager structureManager() { return structureManager; }
    @Override public String toString() { return "ServerLevel[" + m_46472_().m_135782_() + "]"; }
}
