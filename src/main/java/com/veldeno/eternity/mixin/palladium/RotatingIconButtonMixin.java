/*
 * Brackets RotatingIconButton.getIcon. At its head, the widget's f_93624_ flag is saved into a
 * per-button field. At return, if the icon is an ItemIcon of Items.f_42127_ and the regulator
 * stack passes the m_41619_ check, the flag is written back and an ItemIcon of that stack is
 * returned instead. The head hook must therefore run before the return hook on each call.
 */
package com.veldeno.eternity.mixin.palladium;

import com.veldeno.eternity.client.gui.RegulatorTab;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.threetag.palladium.util.icon.IIcon;
import net.threetag.palladium.util.icon.ItemIcon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Swaps the button's item icon for the player's regulator.
@Mixin(targets = "net.threetag.palladium.client.screen.power.PowersScreen$RotatingIconButton", remap = false)
public abstract class RotatingIconButtonMixin {

    /**
     * Holds f_93624_ from the start of the current getIcon call, and is only meaningful between
     * the two hooks.
     */
    @Unique
    private boolean eternity$visible;

    @Inject(method = "getIcon", at = @At("HEAD"))
    private void eternity$beforeIcon(CallbackInfoReturnable<IIcon> cir) {

        this.eternity$visible = ((AbstractWidget) (Object) this).f_93624_;
    }

    @Inject(method = "getIcon", at = @At("RETURN"), cancellable = true)
    private void eternity$icon(CallbackInfoReturnable<IIcon> cir) {

        // Any other icon, or an item icon whose stack fails m_150930_ against Items.f_42127_, is
        // returned unchanged.
        if (!(cir.getReturnValue() instanceof ItemIcon icon) || !icon.stack().m_150930_(Items.f_42127_)) return;

        // The regulator is looked up from the client player again on every call.
        ItemStack regulator = RegulatorTab.regulator(Minecraft.m_91087_().f_91074_);

        // When m_41619_ is true for that stack, the original icon is kept and the saved flag is
        // not written back.
        if (regulator.m_41619_()) return;

        // Restore the visibility the button had before getIcon ran.
        ((AbstractWidget) (Object) this).f_93624_ = this.eternity$visible;
        // A new ItemIcon is built on every call that reaches this line.
        cir.setReturnValue(new ItemIcon(regulator));
    }
}
