/*
 * An action ability that hands its whole activation to SnapHelper.snap for the owning entity and
 * uses that result as its success flag. Its icon is the infinity gauntlet stack.
 */
package com.veldeno.eternity.lib.infinity.abilities;

import com.veldeno.eternity.lib.infinity.snap.SnapHelper;
import com.veldeno.eternity.lib.lucraft.infinity.ModuleInfinity;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityAction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class AbilitySnap extends AbilityAction
{

    public AbilitySnap(LivingEntity entity)
    {
        super(entity);
    }

    @Override
    public boolean action()
    {
        // Success or failure comes only from SnapHelper; this method checks neither the entity
        // type nor the held item.
        return SnapHelper.snap(entity);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void drawIcon(Minecraft mc, GuiGraphics gui, int x, int y)
    {
        gui.m_280480_(ModuleInfinity.INFINITY_GAUNTLET.stack(), x, y);
    }

}
