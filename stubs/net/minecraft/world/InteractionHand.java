// Stand-in for Minecraft 1.20.1 (the host): a plain type written from the mod's callers, not the real one.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
