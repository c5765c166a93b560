/*
 * Copies a level's entities into a new list, reading from the server or client source depending on
 * the level's runtime type; any other Level gives an empty list.
 */
package com.veldeno.eternity.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class LoadedEntities {
    private LoadedEntities() {}

    public static List<Entity> of(Level level) {
        List<Entity> all = new ArrayList<>();

        Iterable<Entity> entities;
        if (level instanceof ServerLevel server) {
            entities = server.m_8583_();
        } else if (level instanceof ClientLevel client) {
            entities = client.m_104735_();
        } else {
            entities = List.of();
        }
        // The copy detaches callers from the level's own iterable.
        entities.forEach(all::add);
        return all;
    }
}
