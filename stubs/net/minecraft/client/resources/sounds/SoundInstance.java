// Stand-in for Minecraft 1.20.1's SoundInstance: what a playing sound tells the sound engine.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Unlike the game's, this constructor takes no client, thread or world storage.
 */
public interface SoundInstance {
    /** getLocation */
    ResourceLocation m_7904_();

    /** getSource */
    SoundSource m_8070_();

    /** getVolume */
    float m_7769_();

    /** getPitch */
    float m_7783_();

    /** createUnseededRandom */
    static RandomSource m_235150_() {
        return RandomSource.m_216327_();
    }

    enum Attenuation {
        NONE, LINEAR
    }
}
