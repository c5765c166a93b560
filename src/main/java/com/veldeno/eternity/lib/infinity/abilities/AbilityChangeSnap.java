/*
 * An action ability that moves the entity's stored snap result on to the next value and returns
 * success. For a player it also sends a message showing the newly stored choice. The value is read
 * and written through GauntletUserInformation, and the ability's icon is the mind stone item.
 */
package com.veldeno.eternity.lib.infinity.abilities;

import com.veldeno.eternity.lib.infinity.capabilities.GauntletUserInformation;
import com.veldeno.eternity.lib.infinity.capabilities.ICapabilityPlayerData;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityAction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class AbilityChangeSnap extends AbilityAction
{

    public AbilityChangeSnap(LivingEntity entity)
    {
        super(entity);
    }

    @Override
    public boolean action()
    {
        ICapabilityPlayerData capability = GauntletUserInformation.getDataByEntity(entity);
        // Only players get player data, so for any other entity the action fails and nothing
        // changes.
        if(capability == null) return false;
        // If nothing has been stored yet, getSnapResult gives KILLHALF, so the first use stores
        // whatever next() returns after KILLHALF.
        capability.setSnapResult(capability.getSnapResult().next());
        // The message is built after the write, so it shows the value that was just stored.
        if(entity instanceof Player player ) player.m_5661_(Component.m_237113_("Selected ability is: " +capability.getSnapResult()), true);
        return true;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void drawIcon(Minecraft mc, GuiGraphics gui, int x, int y)
    {
        gui.m_280480_(new ItemStack(EnumInfinityStone.MIND.getItem()), x, y);
    }

}
