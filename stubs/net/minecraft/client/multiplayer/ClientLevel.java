// Stand-in for Minecraft 1.20.1's ClientLevel: the client's copy of a level; its players are the client players among its entities.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelData;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, ResourceKey<DimensionType> dimensionTypeId, DimensionType dimensionType,
            RegistryAccess registryAccess, LevelData levelData) {
        super(dimension, dimensionTypeId, dimensionType, registryAccess, levelData, true);
    }

    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : entities()) {
            if (entity instanceof AbstractClientPlayer player) players.add(player);
        }
        return players;
    }

    /** entitiesForRendering */
    public Iterable<Entity> m_104735_() {
        return new ArrayList<>(entities());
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
