/*
 * Keeps track of the chunks currently loaded on the server for each level, so other code can get a
 * snapshot of them or of their block entities. Forge events keep the map current: a chunk load
 * adds the chunk to its level's set, a chunk unload removes it, and a level unload drops the
 * level's whole entry. Every read and write locks the shared map. Readers get new lists, so they
 * can iterate without holding the lock.
 */
package com.veldeno.eternity.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "eternity")
public final class LoadedChunks {
    /**
     * WeakHashMap is not thread-safe by itself, so every access below synchronizes on this map.
     */
    private static final Map<LevelAccessor, Set<LevelChunk>> CHUNKS = new WeakHashMap<>();

    private LoadedChunks() {}

    public static List<LevelChunk> of(ServerLevel level) {
        synchronized (CHUNKS) {
            // The copy is taken inside the lock, so later load or unload events do not change the
            // returned list.
            return new ArrayList<>(
                    CHUNKS.getOrDefault(level, Collections.emptySet())
            );
        }
    }

    public static List<BlockEntity> blockEntities(ServerLevel level) {
        List<BlockEntity> all = new ArrayList<>();
        synchronized (CHUNKS) {
            for (LevelChunk chunk : CHUNKS.getOrDefault(level, Collections.emptySet())) {
                // The values of each chunk's map are gathered while the lock is held, so the set
                // cannot change during the loop.
                all.addAll(chunk.m_62954_().values());
            }
        }
        return all;
    }

    @SubscribeEvent
    public static void onLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel && event.getChunk() instanceof LevelChunk chunk) {
            synchronized (CHUNKS) {
                // The set is identity-based, so chunks are matched by reference rather than by
                // equals, both when they are added and when they are removed.
                CHUNKS.computeIfAbsent(
                                event.getLevel(),
                                level -> Collections.newSetFromMap(new IdentityHashMap<>())
                        )
                        .add(chunk);
            }
        }
    }

    @SubscribeEvent
    public static void onUnload(ChunkEvent.Unload event) {
        // There is no ServerLevel check here; for a level with no entry, get returns null and
        // nothing is removed.
        if (event.getChunk() instanceof LevelChunk chunk) {
            synchronized (CHUNKS) {
                Set<LevelChunk> chunks = CHUNKS.get(event.getLevel());
                if (chunks != null) {
                    chunks.remove(chunk);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        synchronized (CHUNKS) {
            // Clears every chunk of the level at once, even if no chunk unload event arrived for
            // them.
            CHUNKS.remove(event.getLevel());
        }
    }
}
