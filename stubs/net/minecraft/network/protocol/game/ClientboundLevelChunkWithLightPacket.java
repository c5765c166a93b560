// Stand-in for Minecraft 1.20.1 (the host): a whole chunk for clients (ClientboundLevelChunkWithLightPacket); it keeps what it was built with, written from the mod's callers.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.network.protocol.Packet;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    /**
     * Keeps the live chunk and light engine, while Minecraft copies their data when the packet is
     * built.
     */
    private final LevelChunk chunk;
    private final ThreadedLevelLightEngine light;
    private final BitSet skyChanged;
    private final BitSet blockChanged;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, ThreadedLevelLightEngine light, BitSet skyChanged, BitSet blockChanged) { this.chunk = chunk; this.light = light; this.skyChanged = skyChanged; this.blockChanged = blockChanged; }
}
