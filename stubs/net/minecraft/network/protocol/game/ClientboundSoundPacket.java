// Stand-in for Minecraft 1.20.1 (the host): a sound for one client to play (ClientboundSoundPacket); it keeps what it was built with, written from the mod's callers.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.network.protocol.Packet;

public class ClientboundSoundPacket implements Packet<ClientGamePacketListener> {
    private final Holder<SoundEvent> sound;
    private final SoundSource source;
    /**
     * Kept exact here, while Minecraft stores each coordinate times 8 as an int, to an eighth of a
     * block.
     */
    private final double x;
    private final double y;
    private final double z;
    private final float volume;
    private final float pitch;
    private final long seed;

    public ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z, float volume, float pitch, long seed) { this.sound = sound; this.source = source; this.x = x; this.y = y; this.z = z; this.volume = volume; this.pitch = pitch; this.seed = seed; }
}
