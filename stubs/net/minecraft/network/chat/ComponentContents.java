// Stand-in for Minecraft 1.20.1 (the host): what a chat component holds (ComponentContents): literal text or a translation, written from the mod's callers.
package net.minecraft.network.chat;

public interface ComponentContents {
    // The plain text of these contents alone.
    String text();

    record Literal(String text) implements ComponentContents {
        @Override public String toString() { return "literal{" + text + "}"; }
    }
}
