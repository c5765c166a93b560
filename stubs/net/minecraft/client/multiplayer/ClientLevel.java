// Stand-in for Minecraft 1.20.1 (the host): the client's copy of a level (ClientLevel), a plain Level whose players are the client players in it.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelData;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, ResourceKey<DimensionType> dimensionTypeId, DimensionType dimensionType, RegistryAccess registryAccess,
            LevelData levelData) {
        super(dimension, dimensionTypeId, dimensionType, registryAccess, levelData, true);
    }

    /** players */
    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof AbstractClientPlayer p && inLevel(p)) out.add(p);
        return out;
    }

    /** entitiesForRendering */
    public Iterable<Entity> m_104735_() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (inLevel(e)) out.add(e);
        return out;
    }

    /** getSkyDarken: vanilla's curve over the time of day (weather is not counted: Level keeps its rain and thunder private). */
    public float m_104805_(float partialTick) {
        float f = m_6042_().timeOfDay(m_46468_());
        float g = 1.0F - (Mth.m_14089_(f * ((float) Math.PI * 2F)) * 2.0F + 0.2F);
        g = Mth.m_14036_(g, 0.0F, 1.0F);
        g = 1.0F - g;
        return g * 0.8F + 0.2F;
    }
}
