// Stand-in for Minecraft 1.20.1 (the host): a standing banner of one colour (BannerBlock), written from the mod's callers.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;

/**
 * Colours map to banners as they are made; a colour with none gets a new banner from m_49014_.
 */
public class BannerBlock extends Block implements EntityBlock {
    public static final IntegerProperty f_49007_ = IntegerProperty.m_61631_("rotation", 0, 15);
    private static final Map<DyeColor, Block> BY_COLOR = new HashMap<>();

    public BannerBlock(DyeColor color, BlockBehaviour.Properties properties) {
        super(properties);
        BY_COLOR.put(color, this);
    }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new BannerBlockEntity(pos, state); }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_49007_); }

    // The banner of a colour; the stand-in's Blocks names no banners, so one is made the first time a colour is asked for.
    public static synchronized Block m_49014_(DyeColor color) {
        Block b = BY_COLOR.get(color);
        // The banner made here is never put in the block registry, so idString gives its class
        // name, while the game's banners are all registered.
        return b != null ? b : new BannerBlock(color, BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283808_).m_60910_().m_60913_(1.0F, 1.0F));
    }
}
