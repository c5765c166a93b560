// Stand-in for Minecraft 1.20.1 (the host): the keys of the vanilla biomes the mod and its dimensions name (Biomes), each under its vanilla id, written from the mod's callers.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only nine biome keys, each built from registry and id as the game does; the game's Biomes
 * has a key for every vanilla biome.
 */
public final class Biomes {
    public static final ResourceKey<Biome> f_48148_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("snowy_beach"));
    public static final ResourceKey<Biome> f_48152_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("snowy_taiga"));
    public static final ResourceKey<Biome> f_48173_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("the_void"));
    public static final ResourceKey<Biome> f_48202_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("plains"));
    public static final ResourceKey<Biome> f_48203_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("desert"));
    public static final ResourceKey<Biome> f_48211_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("frozen_ocean"));
    public static final ResourceKey<Biome> f_48212_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("frozen_river"));
    public static final ResourceKey<Biome> f_186756_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("snowy_slopes"));
    public static final ResourceKey<Biome> f_186761_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("snowy_plains"));

    private Biomes() {}
}
