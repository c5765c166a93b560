// Stand-in for Minecraft 1.20.1 (the host): the vanilla biome tags the mod names (BiomeTags). The stand-in doesn't know every vanilla id, so each is named after its field ("minecraft:f_..."), written from the mod's callers.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    public static final TagKey<Biome> f_207603_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("f_207603_"));
    public static final TagKey<Biome> f_207604_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("f_207604_"));
    public static final TagKey<Biome> f_207605_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("f_207605_"));
    public static final TagKey<Biome> f_207606_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("f_207606_"));
    public static final TagKey<Biome> f_207608_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("f_207608_"));
    public static final TagKey<Biome> f_207609_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("f_207609_"));
    public static final TagKey<Biome> f_207611_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("f_207611_"));
    public static final TagKey<Biome> f_215816_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("f_215816_"));

    private BiomeTags() {}
}
