// Stand-in for Brigadier (com.mojang:brigadier): a small working replacement written from the callers, not the real one.
package com.mojang.brigadier;

/** Text of a command message (chat components are messages too). */
public interface Message {
    String getString();
}
