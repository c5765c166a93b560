// Stand-in for Minecraft 1.20.1 (the host): the vanilla block tags the mod names (BlockTags). The stand-in doesn't know every vanilla id, so each is named after its field ("minecraft:f_..."), written from the mod's callers.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> f_13029_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("f_13029_"));
    public static final TagKey<Block> f_13035_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("f_13035_"));
    public static final TagKey<Block> f_13047_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("f_13047_"));
    public static final TagKey<Block> f_13076_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("f_13076_"));
    public static final TagKey<Block> f_13089_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("f_13089_"));
    public static final TagKey<Block> f_13090_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("f_13090_"));
    public static final TagKey<Block> f_13106_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("f_13106_"));
    public static final TagKey<Block> f_144274_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("f_144274_"));
    public static final TagKey<Block> f_144282_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("f_144282_"));
    public static final TagKey<Block> f_215838_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("f_215838_"));

    private BlockTags() {}
}
