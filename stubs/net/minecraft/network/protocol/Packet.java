// Stand-in for Minecraft 1.20.1 (the host): a network packet for a listener type (Packet); in the stand-in packets only keep what they were built with, written from the mod's callers.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
