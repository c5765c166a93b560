package com.veldeno.eternity.world;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Refits vault chunks saved with an older layout version when they load, and stamps the current
 * layout version on vault chunks when they save.
 */
@Mod.EventBusSubscriber(modid = "eternity")
public final class VaultRefit
{
    /**
     * Chunk data key for the layout version; 3 is the current version.
     */
    private static final String KEY = "EternityVaultLayout";

    private VaultRefit() {}

    @SubscribeEvent
    public static void onLoad(ChunkDataEvent.Load event)
    {
        ChunkAccess chunk = event.getChunk();
        if (!inVault(chunk))
            return;
        // Chunks stamped 3 or more are skipped. This 3 must match the stamp written in onSave.
        if (event.getData().m_128451_(KEY) >= 3)
            return;
        OdinsVault.refit(chunk);
    }

    @SubscribeEvent
    public static void onSave(ChunkDataEvent.Save event)
    {
        if (inVault(event.getChunk()))
            event.getData().m_128405_(KEY, 3);
    }

    private static boolean inVault(ChunkAccess chunk)
    {
        // A ProtoChunk is asked for its level through its own accessor.
        Object maybe = chunk instanceof ProtoChunk proto ? proto.m_183618_() : chunk.getWorldForge();
        return maybe instanceof Level world && world.m_46472_() == OdinsVault.dimension();
    }
}
