// Stand-in for Minecraft 1.20.1's SoundEngine: the playing sounds and their channels; ticking sounds are ticked, and none makes a noise.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

public class SoundEngine {
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new HashMap<>();
    private final List<TickableSoundInstance> tickingSounds = new ArrayList<>();

    /** play: Forge may swap or drop the sound first */
    public void m_120312_(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(this, sound);
        MinecraftForge.EVENT_BUS.post(event);
        SoundInstance played = event.getSound();
        if (played == null) return;
        instanceToChannel.put(played, new ChannelAccess.ChannelHandle());
        if (played instanceof TickableSoundInstance tickable) tickingSounds.add(tickable);
    }

    /** stop */
    public void m_120274_(SoundInstance sound) {
        instanceToChannel.remove(sound);
        tickingSounds.remove(sound);
    }

    /** stop(location, source): every playing sound of that location (any, if null) in that source (any, if null) */
    public void m_120299_(ResourceLocation location, SoundSource source) {
        for (SoundInstance sound : new ArrayList<>(instanceToChannel.keySet())) {
            if ((source == null || sound.m_8070_() == source) && (location == null || sound.m_7904_().equals(location))) m_120274_(sound);
        }
    }

    /** isActive */
    public boolean m_120305_(SoundInstance sound) {
        // A sound that does not tick stays active here until it is stopped, while the game's ends
        // when its channel finishes playing.
        return instanceToChannel.containsKey(sound);
    }

    /** tick */
    public void m_120302_(boolean paused) {
        if (paused) return;
        for (TickableSoundInstance sound : new ArrayList<>(tickingSounds)) {
            sound.m_7788_();
            if (sound.m_7801_()) m_120274_(sound);
        }
    }
}
