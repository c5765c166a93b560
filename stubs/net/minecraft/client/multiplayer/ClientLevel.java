// Stand-in for Minecraft 1.20.1's ClientLevel: the client's copy of a level; its players are the client players among its entities.
// With the integrated server it sees the blocks, the entities (players aside: the client has its own) and block entities of the
// server's level of the same dimension, as the packets of a real connection would mirror them.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;

/**
 * Unlike the game's ClientLevel, which knows only what packets from the server have told it, this
 * stub asks the integrated server's level of the same dimension for block states and block
 * entities while one is running, and adds that level's non-player entities to id lookup, box
 * searches and rendering. getSkyDarken also leaves out the rain and thunder dimming that the game
 * applies.
 */
public class ClientLevel extends Level {
    private final DimensionSpecialEffects effects;

    public ClientLevel(ResourceKey<Level> dimension, ResourceKey<DimensionType> dimensionTypeId, DimensionType dimensionType,
            RegistryAccess registryAccess, LevelData levelData) {
        super(dimension, dimensionTypeId, dimensionType, registryAccess, levelData, true);
        this.effects = DimensionSpecialEffects.m_108876_(dimensionType);
    }

    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : entities()) {
            if (entity instanceof AbstractClientPlayer player) players.add(player);
        }
        return players;
    }

    @Nullable
    private Level serverLevel() {
        Minecraft minecraft = Minecraft.m_91087_();
        IntegratedServer server = minecraft == null ? null : minecraft.m_91092_();
        return server == null ? null : server.m_129880_(m_46472_());
    }

    /** The server level's entities that are in it now, players aside. */
    private List<Entity> serverEntities() {
        List<Entity> seen = new ArrayList<>();
        Level level = serverLevel();
        if (level == null) return seen;
        for (Entity entity : new ArrayList<>(level.entities()))
            if (!(entity instanceof Player) && !entity.m_213877_() && entity.m_9236_() == level) seen.add(entity);
        return seen;
    }

    @Override
    @Nullable
    public Entity m_6815_(int id) {
        Entity own = super.m_6815_(id);
        if (own != null) return own;
        for (Entity entity : serverEntities()) if (entity.m_19879_() == id) return entity;
        return null;
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = super.m_6443_(type, box, filter);
        for (Entity entity : serverEntities())
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box) && filter.test(type.cast(entity))) found.add(type.cast(entity));
        return found;
    }

    /** entitiesForRendering */
    public Iterable<Entity> m_104735_() {
        List<Entity> all = new ArrayList<>(entities());
        all.addAll(serverEntities());
        return all;
    }

    /** getBlockState: the server level's */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        Level level = serverLevel();
        return level != null ? level.m_8055_(pos) : super.m_8055_(pos);
    }

    /** getBlockEntity: the server level's */
    @Override
    @Nullable
    public BlockEntity m_7702_(BlockPos pos) {
        Level level = serverLevel();
        return level != null ? level.m_7702_(pos) : super.m_7702_(pos);
    }

    @Override
    public List<BlockEntity> blockEntities() {
        List<BlockEntity> all = super.blockEntities();
        Level level = serverLevel();
        if (level != null) all.addAll(level.blockEntities());
        return all;
    }

    /** effects: the dimension's special effects */
    public DimensionSpecialEffects m_104583_() {
        return effects;
    }

    /** getSkyDarken: daylight from the time of day, as vanilla's curve */
    public float m_104805_(float partialTick) {
        double dayPart = ((m_46468_() % 24000L) + partialTick) / 24000.0 - 0.25;
        if (dayPart < 0) dayPart++;
        double angle = dayPart - (0.5 - Math.cos(dayPart * Math.PI) / 2.0 - dayPart) / 3.0;
        float g = 1.0F - (float) (Math.cos(angle * Math.PI * 2.0) * 2.0 + 0.2);
        g = Math.max(0.0F, Math.min(1.0F, g));
        g = 1.0F - g;
        return g * 0.8F + 0.2F;
    }
}
