// Stand-in for Forge 1.20.1 (event bus): a small working replacement written from the mod's callers, not the real one.
package net.minecraftforge.eventbus.api;

/** Listener order: HIGHEST runs first. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
