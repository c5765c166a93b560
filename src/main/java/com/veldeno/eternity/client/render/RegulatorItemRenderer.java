/*
 * Draws the Astral Regulator item as an orb that turns steadily over wall-clock time, brightened
 * when the stack is charged and flagged when it has absorbed the living tribunal.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyItemRenderer;
import com.veldeno.eternity.item.ItemAstralRegulator;

import net.minecraft.Util;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Item rendering for the Astral Regulator: a spinning orb. */
@OnlyIn(Dist.CLIENT)
public class RegulatorItemRenderer extends LegacyItemRenderer {

    @Override
    public void renderByItem(ItemStack stack, float partialTicks) {
        // Taking the remainder before dividing keeps time below 72,000, so float precision holds
        // however large the clock value grows.
        float time = (Util.m_137550_() % 3600000L) / 50.0F;

        LegacyGL.pushMatrix();
        // Moves to the middle of the unit item space so the spins pivot on the orb's center.
        LegacyGL.translate(0.5F, 0.5F, 0.5F);
        // A steady, gentle spin, slightly tilted
        LegacyGL.rotate(time * 1.2F, 0.0F, 1.0F, 0.0F);
        LegacyGL.rotate(12.0F, 1.0F, 0.0F, 0.0F);
        boolean tribunal = ItemAstralRegulator.absorbed(stack).contains("eternity:living_tribunal");
        // Charge is passed as all or nothing, 1 or 0.
        OrbRenderer.draw(0.42F, time, ItemAstralRegulator.isCharged(stack) ? 1.0F : 0.0F, true, tribunal);
        LegacyGL.popMatrix();
    }

}
