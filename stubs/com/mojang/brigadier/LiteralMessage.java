// Stand-in for Brigadier (com.mojang:brigadier): a small working replacement written from the callers, not the real one.
package com.mojang.brigadier;

/** A plain-string message. */
public class LiteralMessage implements Message {
    private final String string;

    public LiteralMessage(String string) {
        this.string = string;
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }
}
