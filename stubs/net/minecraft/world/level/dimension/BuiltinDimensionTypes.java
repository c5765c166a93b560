// Stand-in for Minecraft 1.20.1 (the host): the keys of the vanilla dimension types (BuiltinDimensionTypes), written from the mod's callers.
package net.minecraft.world.level.dimension;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BuiltinDimensionTypes {
    private static final ResourceKey<Registry<DimensionType>> DIMENSION_TYPE = ResourceKey.m_135788_(new ResourceLocation("dimension_type"));
    public static final ResourceKey<DimensionType> OVERWORLD = ResourceKey.m_135785_(DIMENSION_TYPE, new ResourceLocation("overworld"));
    /**
     * Only these two keys here; the game's class also has the nether and overworld caves keys.
     */
    public static final ResourceKey<DimensionType> f_223540_ = ResourceKey.m_135785_(DIMENSION_TYPE, new ResourceLocation("the_end"));

    private BuiltinDimensionTypes() {}
}
