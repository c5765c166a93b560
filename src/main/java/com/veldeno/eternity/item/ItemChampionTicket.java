/*
 * Hands each use of the item to the story director's ticket handler on the server, passing the
 * player as a ServerPlayer. The cooldown and hand swing run on both sides, and the tooltip only
 * describes the call and dismiss behaviour that the director carries out.
 */
package com.veldeno.eternity.item;

import com.veldeno.eternity.story.StoryDirector;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The champion ticket. Using it calls the Champion to your side; using it again sends him off.
 */
public class ItemChampionTicket extends Item {

    public ItemChampionTicket() {
        super(new Item.Properties().m_41487_(1));
    }

    @Override
    public Rarity m_41460_(ItemStack stack) {
        return Rarity.RARE;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("\"Hold it up. I'll come.\"").m_130940_(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.m_237113_("Use: call the Champion to your side").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("Use again: send him off").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // Only the server acts, and only for a ServerPlayer, because ticket takes one; the client
        // goes on to the shared cooldown and swing without calling the director.
        if (!world.f_46443_ && player instanceof ServerPlayer) {
            StoryDirector.INSTANCE.ticket((ServerPlayer) player);
        }

        // The cooldown is set on both sides, so the item stays blocked for 40 ticks (two seconds
        // at 20 ticks a second) and repeated clicks cannot call the director again within that
        // window.
        player.m_36335_().m_41524_(this, 40);
        player.m_6674_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }
}
