// Stand-in for Minecraft 1.20.1 (the host): a banner's block entity keeping its pattern layers (BannerBlockEntity), written from the mod's callers.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;

public class BannerBlockEntity extends BlockEntity {
    public static final BlockEntityType<BannerBlockEntity> TYPE = new BlockEntityType<>(BannerBlockEntity::new, Set.of());
    private ListTag patterns = new ListTag();

    public BannerBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state); }

    /**
     * Keeps only the pattern list; Minecraft's banner also keeps its custom name and base color.
     */
    @Override public void m_142466_(CompoundTag tag) { patterns = tag.m_128437_("Patterns", Tag.TAG_COMPOUND); }
    @Override protected void m_183515_(CompoundTag tag) { if (!patterns.isEmpty()) tag.m_128365_("Patterns", patterns); }
}
