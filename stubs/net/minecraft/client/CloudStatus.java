// Stand-in for Minecraft 1.20.1's CloudStatus option values.
package net.minecraft.client;

public enum CloudStatus {
    OFF, FAST, FANCY
}
