// Stand-in for Brigadier (com.mojang:brigadier): a small working replacement written from the callers, not the real one.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** A node the parser went through and the input span it took. */
public class ParsedCommandNode<S> {
    private final CommandNode<S> node;
    private final StringRange range;

    /**
     * Unlike Brigadier's ParsedCommandNode, this stub has no equals, hashCode or toString.
     */
    public ParsedCommandNode(CommandNode<S> node, StringRange range) {
        this.node = node;
        this.range = range;
    }

    public CommandNode<S> getNode() {
        return node;
    }

    public StringRange getRange() {
        return range;
    }
}
