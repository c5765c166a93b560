// Stand-in for Minecraft 1.20.1 (the host): the game's feature flags (FeatureFlags), written from its callers.
package net.minecraft.world.flag;

public final class FeatureFlags {
    public static final FeatureFlagSet f_244332_ = new FeatureFlagSet();

    private FeatureFlags() {}
}
