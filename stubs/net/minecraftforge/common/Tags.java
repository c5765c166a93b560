// Stand-in for Forge 1.20.1: a plain type written from the mod's callers, not the real one.
package net.minecraftforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;

/** Forge's common tags (namespace "forge"). */
public class Tags {
    /**
     * Holds only IS_SNOWY; Forge's biome tags are many more.
     */
    public static class Biomes {
        public static final TagKey<Biome> IS_SNOWY = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("forge", "is_snowy"));
    }

    public static class EntityTypes {
        public static final TagKey<EntityType<?>> BOSSES = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "bosses"));
    }
}
