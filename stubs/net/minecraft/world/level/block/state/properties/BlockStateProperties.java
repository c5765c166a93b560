// Stand-in for Minecraft 1.20.1 (the host): the shared block state properties (BlockStateProperties), written from the mod's callers.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
    public static final EnumProperty<BedPart> f_61391_ = EnumProperty.m_61587_("part", BedPart.class);
}
