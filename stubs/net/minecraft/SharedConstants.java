// Stand-in for Minecraft 1.20.1 (the host): shared game constants and the chat text filter (SharedConstants), written from the mod's callers.
package net.minecraft;

public class SharedConstants {
    // Keeps only the characters allowed in chat: no section sign, no control characters, no DEL.
    public static String m_136190_(String text) {
        StringBuilder b = new StringBuilder();
        for (char c : text.toCharArray()) if (c != '\u00a7' && c >= ' ' && c != 127) b.append(c);
        return b.toString();
    }
}
