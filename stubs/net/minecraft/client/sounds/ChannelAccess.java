// Stand-in for Minecraft 1.20.1 (the host): a plain type written from the mod's callers, not the real one.
package net.minecraft.client.sounds;

public class ChannelAccess {
    public static class ChannelHandle {
    }
}
