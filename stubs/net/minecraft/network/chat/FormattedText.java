// Stand-in for Minecraft 1.20.1 (the host): a piece of text (FormattedText), written from the mod's callers.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
