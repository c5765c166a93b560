// Stand-in for Minecraft 1.20.1 (the host): the playing channels (ChannelAccess) and a handle running work on one channel (ChannelHandle).
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import java.util.function.Consumer;

public class ChannelAccess {
    /** createHandle */
    public ChannelHandle m_120128_() { return new ChannelHandle(new Channel()); }

    public static class ChannelHandle {
        private final Channel channel;

        ChannelHandle(Channel channel) { this.channel = channel; }

        /** execute */
        public void m_120154_(Consumer<Channel> task) { task.accept(channel); }
    }
}
