// Stand-in for Minecraft 1.20.1's ChannelAccess: a handle to the channel a sound plays on.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

public class ChannelAccess {
    public static class ChannelHandle {
        private final Channel channel = new Channel();

        /** execute: runs the task on the channel */
        public void m_120154_(java.util.function.Consumer<Channel> task) {
            // Runs the task at once on the calling thread; the game's handle passes it to the
            // sound thread and skips a released channel.
            task.accept(channel);
        }
    }
}
