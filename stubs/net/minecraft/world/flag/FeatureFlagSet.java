// Stand-in for Minecraft 1.20.1 (the host): a set of enabled game features (FeatureFlagSet); the stand-in has only the vanilla set, written from its callers.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    /**
     * Holds no flags, unlike the game's set with its bit mask.
     */
    FeatureFlagSet() {}
}
