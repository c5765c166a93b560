package com.veldeno.eternity.block;

import com.veldeno.eternity.EternityTab;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The bloom's kinds as one item: the kind lives in the block's BlockStateTag
 * and picks the description id. Every kind goes on the tab.
 */
public class ItemStrangeBloom extends BlockItem implements EternityTab.Filler {

    public ItemStrangeBloom(Block block) {
        super(block, new Item.Properties());
    }

    /** The kind a bloom stack carries (0 when it never picked one). */
    public static int kind(ItemStack stack) {
        CompoundTag tag = stack.m_41737_("BlockStateTag");
        if (tag == null) return 0;
        try {
            // The kind is stored as a string, the form BlockStateTag values take. The mask keeps
            // it in 0..3, so "6" reads as 2, and a value that is not a number falls back to 0.
            return Integer.parseInt(tag.m_128461_("kind")) & 3;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A stack of one kind. */
    public static ItemStack stack(int kind) {
        ItemStack stack = new ItemStack(EternityBlocks.STRANGE_BLOOM_ITEM.get());
        stack.m_41698_("BlockStateTag")
                .m_128359_("kind", String.valueOf(kind & 3));
        return stack;
    }

    @Override
    public void fillTab(CreativeModeTab.Output out) {
        // Indexes past 3 would wrap onto kinds already added, because stack() masks with 3.
        for (int kind = 0; kind < BlockStrangeBloom.KINDS.length; kind++) out.m_246342_(stack(kind));
    }

    @Override
    public String m_5671_(ItemStack stack) {
        // Kind 2 gives the base id, a dot and KINDS[2]. kind(stack) can return up to 3, so KINDS
        // needs at least four entries.
        return super.m_5524_() + "." + BlockStrangeBloom.KINDS[kind(stack)];
    }

    /** A flavour line under the name. */
    @OnlyIn(Dist.CLIENT)
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Every kind shows the same line.
        tooltip.add(Component.m_237113_("Not from here.")
                .m_130944_(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC));
    }
}
