// Stand-in for Minecraft 1.20.1 (the host): the keys of the vanilla biomes the mod names (Biomes). The stand-in doesn't know every vanilla id, so each is named after its field ("minecraft:f_..."), written from the mod's callers.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    public static final ResourceKey<Biome> f_48148_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("f_48148_"));
    public static final ResourceKey<Biome> f_48152_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("f_48152_"));
    public static final ResourceKey<Biome> f_48203_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("f_48203_"));
    public static final ResourceKey<Biome> f_48211_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("f_48211_"));
    public static final ResourceKey<Biome> f_48212_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("f_48212_"));
    public static final ResourceKey<Biome> f_186756_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("f_186756_"));
    public static final ResourceKey<Biome> f_186761_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("f_186761_"));

    private Biomes() {}
}
