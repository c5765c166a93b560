// Stand-in for Minecraft 1.20.1 (the host): plays and stops sounds through its SoundEngine (SoundManager).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    private final SoundEngine f_120349_ = new SoundEngine();

    /** play */
    public void m_120367_(SoundInstance sound) { f_120349_.m_120312_(sound); }
    public void play(SoundInstance sound) { m_120367_(sound); }
    /** isActive */
    public boolean m_120403_(SoundInstance sound) { return f_120349_.m_120305_(sound); }
    /** stop(SoundInstance) */
    public void m_120399_(SoundInstance sound) { f_120349_.m_120275_(sound); }
    /** stop(location, source) */
    public void m_120386_(ResourceLocation location, SoundSource source) { f_120349_.m_120299_(location, source); }
    /** tick */
    public void m_120389_(boolean paused) { f_120349_.m_120302_(paused); }
}
