// Stand-in for Minecraft 1.20.1 (the host): an audio channel keeping its volume (Channel); playback does nothing.
package com.mojang.blaze3d.audio;

public class Channel {
    private float volume = 1.0F;

    /** setVolume */
    public void m_83666_(float volume) { this.volume = volume; }
}
