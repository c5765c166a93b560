// Stand-in for Brigadier (com.mojang:brigadier): a small working replacement written from the callers, not the real one.
package com.mojang.brigadier.context;

/** An argument's parsed value and where it stood in the input. */
public class ParsedArgument<S, T> {
    private final StringRange range;
    private final T result;

    /**
     * Unlike Brigadier's ParsedArgument, this stub has no equals or hashCode.
     */
    public ParsedArgument(int start, int end, T result) {
        this.range = StringRange.between(start, end);
        this.result = result;
    }

    public StringRange getRange() {
        return range;
    }

    public T getResult() {
        return result;
    }
}
