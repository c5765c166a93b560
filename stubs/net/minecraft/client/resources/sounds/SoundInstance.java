// Stand-in for Minecraft 1.20.1 (the host): a sound to be played (SoundInstance), written from the mod's callers.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    /** getLocation */
    ResourceLocation m_7904_();
    /** getSource */
    SoundSource m_8070_();
    /** isLooping */
    boolean m_7775_();
    /** getVolume */
    float m_7769_();

    /** createUnseededRandom */
    static RandomSource m_235150_() { return RandomSource.m_216327_(); }

    enum Attenuation { NONE, LINEAR }
}
