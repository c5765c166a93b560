// Stand-in for Minecraft 1.20.1 (the host): small shared helpers (Util), written from the mod's callers.
package net.minecraft;

public class Util {
    public static long m_137550_() { return System.nanoTime() / 1000000L; }
}
