// Stand-in for Blaze3D's audio Channel (Minecraft 1.20.1): keeps the pitch and volume set on it; no audio plays.
package com.mojang.blaze3d.audio;

public class Channel {
    private float pitch = 1.0F;
    private float volume = 1.0F;

    /** setPitch */
    public void m_83650_(float pitch) {
        this.pitch = pitch;
    }

    /** setVolume */
    public void m_83666_(float volume) {
        this.volume = volume;
    }
}
