// Stand-in for Minecraft 1.20.1 (the host): the sounds playing with their channels, ticking the tickable ones (SoundEngine); playback does nothing.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

public class SoundEngine {
    private final ChannelAccess f_120224_ = new ChannelAccess();
    /** instanceToChannel */
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> f_120226_ = new LinkedHashMap<>();
    private final List<TickableSoundInstance> f_120227_ = new ArrayList<>();

    /** play: Forge's PlaySoundEvent may swap or drop the sound first. */
    public void m_120312_(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(sound);
        MinecraftForge.EVENT_BUS.post(event);
        sound = event.getSound();
        if (sound == null || f_120226_.containsKey(sound)) return;
        f_120226_.put(sound, f_120224_.m_120128_());
        if (sound instanceof TickableSoundInstance tickable) f_120227_.add(tickable);
    }

    /** isActive */
    public boolean m_120305_(SoundInstance sound) { return f_120226_.containsKey(sound); }

    /** stop */
    public void m_120275_(SoundInstance sound) {
        f_120226_.remove(sound);
        if (sound instanceof TickableSoundInstance tickable) f_120227_.remove(tickable);
    }

    /** stop(location, source): a null location or source matches any. */
    public void m_120299_(ResourceLocation location, SoundSource source) {
        for (SoundInstance sound : new ArrayList<>(f_120226_.keySet())) {
            if ((location == null || location.equals(sound.m_7904_())) && (source == null || source == sound.m_8070_())) m_120275_(sound);
        }
    }

    /**
     * tick: the tickable sounds tick unless paused and leave once stopped; a sound that does not loop has
     * nothing to play here, so it ends on the tick after it started.
     */
    public void m_120302_(boolean paused) {
        for (SoundInstance sound : new ArrayList<>(f_120226_.keySet())) {
            if (sound instanceof TickableSoundInstance tickable) {
                if (!paused) tickable.m_7788_();
                if (tickable.m_7801_()) m_120275_(sound);
            } else if (!paused && !sound.m_7775_()) {
                m_120275_(sound);
            }
        }
    }
}
