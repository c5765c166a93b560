// Stand-in for Minecraft 1.20.1 (the host): the volume category of a sound (SoundSource), written from the mod's callers.
package net.minecraft.sounds;

public enum SoundSource { MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE }
