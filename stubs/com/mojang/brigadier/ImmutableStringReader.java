// Stand-in for Brigadier (com.mojang:brigadier): a small working replacement written from the callers, not the real one.
package com.mojang.brigadier;

/** Read access to a string and a cursor in it. */
public interface ImmutableStringReader {
    String getString();

    int getCursor();

    String getRemaining();

    boolean canRead(int length);

    boolean canRead();

    /**
     * Brigadier's interface also declares peek(int offset) and getters for the lengths and the
     * text already read.
     */
    char peek();
}
