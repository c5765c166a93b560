// Stand-in for Minecraft 1.20.1 (the host): a level (Level): its block states by position, block entities, entities, time, rules and dimension; sounds, particles and light do nothing, written from the mod's callers.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.ChunkEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    private final ResourceKey<DimensionType> dimensionTypeId;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final LevelData levelData;
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private float rainLevel, thunderLevel;
    private BlockPos spawnPos = new BlockPos(0, 64, 0);

    protected Level(ResourceKey<Level> dimension, ResourceKey<DimensionType> dimensionTypeId, DimensionType dimensionType, RegistryAccess registryAccess,
            LevelData levelData, boolean isClientSide) {
        this.dimension = dimension; this.dimensionTypeId = dimensionTypeId; this.dimensionType = dimensionType; this.registryAccess = registryAccess; this.levelData = levelData; this.f_46443_ = isClientSide;
    }

    public ResourceKey<Level> m_46472_() { return dimension; }
    @Override public DimensionType m_6042_() { return dimensionType; }
    public ResourceKey<DimensionType> m_220362_() { return dimensionTypeId; }
    @Override public RegistryAccess m_9598_() { return registryAccess; }
    public <T> Registry<T> m_246945_(ResourceKey<? extends Registry<? extends T>> key) { return registryAccess.m_175515_(key); }
    @Override public boolean m_5776_() { return f_46443_; }
    @Override public int m_141937_() { return dimensionType.minY(); }
    @Override public int m_141928_() { return dimensionType.height(); }
    public LevelData m_6106_() { return levelData; }
    public GameRules m_46469_() { return gameRules; }
    public WorldBorder m_6857_() { return worldBorder; }
    @Override public long m_46467_() { return levelData.gameTime(); }
    public long m_46468_() { return levelData.dayTime(); }
    /**
     * Day here is only the time of day modulo 24000 being under 12300, unlike Minecraft, which
     * checks how dark the sky is, and rain and thunder deepen that.
     */
    public boolean m_46461_() { return !dimensionType.f_63854_().isPresent() && Math.floorMod(m_46468_(), 24000L) < 12300L; }
    public boolean m_46462_() { return !dimensionType.f_63854_().isPresent() && !m_46461_(); }
    /**
     * Always the fixed 0, 64, 0 here, unlike Minecraft, which takes the spawn stored in the level
     * data.
     */
    public BlockPos m_220360_() { return spawnPos; }
    /**
     * Stored unclamped and never read here, unlike Minecraft, which clamps rain and thunder levels
     * to 0 through 1.
     */
    public void m_46734_(float level) { this.rainLevel = level; }
    public void m_46707_(float level) { this.thunderLevel = level; }

    // Blocks.
    @Override public BlockState m_8055_(BlockPos pos) {
        if (m_151570_(pos)) return Blocks.f_50016_.m_49966_();
        return m_46745_(pos).m_8055_(pos);
    }
    /**
     * Only flag 16 is looked at here. The neighbour notifications of flag 1 and the client sync of
     * flag 2 never happen, unlike Minecraft, which does both.
     */
    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos)) return false;
        pos = pos.m_7949_();
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        LevelChunk chunk = m_46745_(pos);
        chunk.m_6978_(pos, state, false);
        old.m_60734_().m_6810_(old, this, pos, state, false);
        if (state.m_60734_() instanceof EntityBlock eb) {
            BlockEntity be = chunk.m_7702_(pos);
            if (be == null || old.m_60734_() != state.m_60734_()) {
                be = eb.m_142194_(pos, state);
                if (be != null) m_151523_(be);
            } else {
                be.m_155250_(state);
            }
        }
        state.m_60734_().m_6807_(state, this, pos, old, false);
        // Unless told the shapes are known (flag 16), the neighbours update their shapes, as the game's setBlock does.
        if ((flags & 16) == 0) state.m_60701_(this, pos, flags & -34);
        return true;
    }
    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }
    /**
     * Always air here, and the moving flag is ignored, unlike Minecraft, which leaves the fluid's
     * own block so water stays, and adds flag 64 when moving.
     */
    @Override public boolean m_7471_(BlockPos pos, boolean moving) { return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3); }
    /**
     * No break level event is sent and the block always becomes air, unlike Minecraft, which shows
     * the break particles and sound and leaves any fluid in place.
     */
    @Override public boolean m_46961_(BlockPos pos, boolean drop) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (drop) Block.dropResources(state, this, pos, m_7702_(pos));
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    public boolean m_7966_(Player player, BlockPos pos) { return true; }
    @Override public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            if (type.m_64299_().test(m_8055_(new BlockPos(pos.m_123341_(), y, pos.m_123343_()))))
                return new BlockPos(pos.m_123341_(), y + 1, pos.m_123343_());
        }
        return new BlockPos(pos.m_123341_(), m_141937_(), pos.m_123343_());
    }
    // Chunks hold the blocks; every chunk is loaded, made (and generated, see ServerLevel) when first asked for.
    public synchronized LevelChunk m_6325_(int x, int z) {
        LevelChunk c = chunks.get(ChunkPos.m_45589_(x, z));
        if (c == null) {
            c = new LevelChunk(this, new ChunkPos(x, z));
            chunks.put(ChunkPos.m_45589_(x, z), c);
            onChunkCreated(c);
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(c, this, true));
        }
        return c;
    }
    protected void onChunkCreated(LevelChunk chunk) {}
    public synchronized List<LevelChunk> chunks() { return new ArrayList<>(chunks.values()); }
    public LevelChunk m_46745_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    public LevelChunk m_46865_(BlockPos pos) { return m_46745_(pos); }

    // Block entities.
    @Override @Nullable public BlockEntity m_7702_(BlockPos pos) { return m_46745_(pos).m_7702_(pos); }
    public void m_151523_(BlockEntity be) {
        be.m_142339_(this);
        be.m_6339_();
        BlockEntity old = m_46745_(be.m_58899_()).m_62954_().put(be.m_58899_(), be);
        if (old != null && old != be) old.m_7651_();
        be.onLoad();
    }
    public void m_46747_(BlockPos pos) {
        BlockEntity be = m_46745_(pos).m_62954_().remove(pos);
        if (be != null) be.m_7651_();
    }
    public List<BlockEntity> blockEntities() {
        List<BlockEntity> out = new ArrayList<>();
        for (LevelChunk c : chunks()) out.addAll(c.m_62954_().values());
        return out;
    }

    // Entities.
    // As in Forge: EntityJoinLevelEvent first (canceled, the entity stays out), then the entity is told it was added.
    @Override public boolean m_7967_(Entity entity) {
        if (entities.contains(entity)) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false))) return false;
        entities.add(entity);
        entity.onAddedToWorld();
        return true;
    }
    // The entity leaves this level (removed, or moved into another one) and is told so.
    public void removeEntity(Entity entity) {
        if (!entities.remove(entity)) return;
        entity.onRemovedFromWorld();
        Entity.RemovalReason reason = entity.m_146911_();
        if (reason != null && reason.m_146965_()) entity.invalidateCaps();
    }
    // Entities that are in this level now (a moved one may wait in the list until the level drops it).
    protected boolean inLevel(Entity entity) { return !entity.m_213877_() && entity.m_9236_() == this; }
    public List<Entity> entities() { return entities; }
    @Nullable public Entity m_6815_(int id) {
        for (Entity e : entities) if (e.m_19879_() == id && e.m_9236_() == this) return e;
        return null;
    }
    public abstract List<? extends Player> m_6907_();
    @Nullable public Player m_46003_(UUID id) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities))
            if (type.isInstance(e) && inLevel(e) && e.m_20191_().m_82381_(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); }
    public List<Entity> m_45933_(@Nullable Entity except, AABB box) { return m_6443_(Entity.class, box, e -> e != except); }
    /**
     * True here lets creative players be picked, unlike Minecraft, where true leaves them out and
     * false keeps them.
     */
    @Nullable public Player m_45924_(double x, double y, double z, double dist, boolean creativeToo) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : m_6907_()) {
            if (p.m_5833_() || !creativeToo && p.m_7500_()) continue;
            double d = p.m_20275_(x, y, z);
            if ((dist < 0 || d < dist * dist) && d < bestSq) { bestSq = d; best = p; }
        }
        return best;
    }
    @Nullable public Player m_45930_(Entity near, double dist) { return m_45924_(near.m_20185_(), near.m_20186_(), near.m_20189_(), dist, true); }
    @Nullable public <T extends LivingEntity> T m_45963_(Class<? extends T> type, TargetingConditions conditions, @Nullable LivingEntity from,
            double x, double y, double z, AABB box) {
        T best = null;
        double bestSq = Double.MAX_VALUE;
        for (T e : m_6443_(type, box, e -> true)) {
            if (!conditions.m_26885_(from, e)) continue;
            double d = e.m_20275_(x, y, z);
            if (d < bestSq) { bestSq = d; best = e; }
        }
        return best;
    }
    @Nullable public Player m_45946_(TargetingConditions conditions, LivingEntity from) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : m_6907_()) {
            if (!conditions.m_26885_(from, p)) continue;
            double d = p.m_20275_(from.m_20185_(), from.m_20186_(), from.m_20189_());
            if (d < bestSq) { bestSq = d; best = p; }
        }
        return best;
    }
    public void m_7605_(Entity entity, byte event) {}

    // Collisions against the blocks' collision shapes.
    public Iterable<VoxelShape> m_186434_(@Nullable Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        for (BlockPos p : BlockPos.m_121976_((int) Math.floor(box.f_82288_), (int) Math.floor(box.f_82289_), (int) Math.floor(box.f_82290_),
                (int) Math.floor(box.f_82291_), (int) Math.floor(box.f_82292_), (int) Math.floor(box.f_82293_))) {
            VoxelShape s = m_8055_(p).m_60812_(this, p).m_83216_(p.m_123341_(), p.m_123342_(), p.m_123343_());
            for (AABB b : s.boxes()) if (b.m_82381_(box)) { out.add(s); break; }
        }
        return out;
    }
    /**
     * Only block shapes count here, unlike Minecraft, whose check also counts colliding entities
     * and the world border.
     */
    public boolean m_45756_(@Nullable Entity entity, AABB box) { return !m_186434_(entity, box).iterator().hasNext(); }
    public boolean m_45786_(Entity entity) { return m_45756_(entity, entity.m_20191_()); }
    public boolean m_46855_(AABB box) {
        for (BlockPos p : BlockPos.m_121976_((int) Math.floor(box.f_82288_), (int) Math.floor(box.f_82289_), (int) Math.floor(box.f_82290_),
                (int) Math.ceil(box.f_82291_) - 1, (int) Math.ceil(box.f_82292_) - 1, (int) Math.ceil(box.f_82293_) - 1))
            if (!m_6425_(p).m_76178_()) return true;
        return false;
    }

    // Explosions only make the Explosion.
    public Explosion m_255391_(@Nullable Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return new Explosion(this, source, x, y, z, radius, fire);
    }
    public Explosion m_254849_(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return m_255391_(source, x, y, z, radius, false, interaction);
    }

    // Sounds, particles and level events do nothing.
    public void m_6263_(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    @Override public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void m_6493_(ParticleOptions particle, boolean always, double x, double y, double z, double dx, double dy, double dz) {}
    public void m_7107_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    @Override public void m_5898_(@Nullable Player player, int event, BlockPos pos, int data) {}

    @Override @Nullable public MinecraftServer m_7654_() { return null; }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, BLOW }
}
