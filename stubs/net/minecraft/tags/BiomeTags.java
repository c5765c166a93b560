// Stand-in for Minecraft 1.20.1 (the host): the vanilla biome tags the mod names (BiomeTags), each under its vanilla id, written from the mod's callers.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    public static final TagKey<Biome> f_207603_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("is_ocean"));
    public static final TagKey<Biome> f_207604_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("is_beach"));
    public static final TagKey<Biome> f_207605_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("is_river"));
    public static final TagKey<Biome> f_207606_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("is_mountain"));
    public static final TagKey<Biome> f_207608_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("is_hill"));
    public static final TagKey<Biome> f_207609_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("is_taiga"));
    public static final TagKey<Biome> f_207611_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("is_forest"));
    public static final TagKey<Biome> f_215816_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("is_savanna"));

    private BiomeTags() {}
}
