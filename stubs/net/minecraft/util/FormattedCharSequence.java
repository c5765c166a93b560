// Stand-in for Minecraft 1.20.1 (the host): text laid out for drawing (FormattedCharSequence), keeps its plain text, written from the mod's callers.
package net.minecraft.util;

public interface FormattedCharSequence {
    /**
     * The game's interface has no text(); it yields characters through accept.
     */
    String text();
}
