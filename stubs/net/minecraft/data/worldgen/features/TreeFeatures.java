// Stand-in for Minecraft 1.20.1 (the host): the keys of the vanilla tree features the mod names (TreeFeatures), each under its vanilla id, written from the mod's callers.
package net.minecraft.data.worldgen.features;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/**
 * Holds only these three keys; Minecraft declares one for every vanilla tree feature.
 */
public final class TreeFeatures {
    public static final ResourceKey<ConfiguredFeature<?, ?>> f_195129_ = ResourceKey.m_135785_(Registries.f_256911_, new ResourceLocation("dark_oak"));
    public static final ResourceKey<ConfiguredFeature<?, ?>> f_195130_ = ResourceKey.m_135785_(Registries.f_256911_, new ResourceLocation("birch"));
    public static final ResourceKey<ConfiguredFeature<?, ?>> f_195135_ = ResourceKey.m_135785_(Registries.f_256911_, new ResourceLocation("fancy_oak"));

    private TreeFeatures() {}
}
