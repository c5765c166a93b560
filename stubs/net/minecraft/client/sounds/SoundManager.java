// Stand-in for Minecraft 1.20.1's SoundManager: plays, stops and ticks sounds through its engine.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();

    /** play */
    public void m_120367_(SoundInstance sound) {
        soundEngine.m_120312_(sound);
    }

    public void play(SoundInstance sound) {
        m_120367_(sound);
    }

    /** stop */
    public void m_120399_(SoundInstance sound) {
        soundEngine.m_120274_(sound);
    }

    /** stop(location, source) */
    public void m_120386_(ResourceLocation location, SoundSource source) {
        soundEngine.m_120299_(location, source);
    }

    /** isActive */
    public boolean m_120403_(SoundInstance sound) {
        return soundEngine.m_120305_(sound);
    }

    /** tick */
    public void m_120389_(boolean paused) {
        soundEngine.m_120302_(paused);
    }
}
