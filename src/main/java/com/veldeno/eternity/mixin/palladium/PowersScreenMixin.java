/*
 * Takes over PowersScreen.renderWindow when the selected tab is a RegulatorTab or SynthezoidTab.
 * That tab draws its own window, then the tab strip is drawn here and the original method is
 * cancelled. Any other selected tab falls through to the original rendering.
 */
package com.veldeno.eternity.mixin.palladium;

import com.veldeno.eternity.client.gui.RegulatorTab;
import com.veldeno.eternity.client.gui.SynthezoidTab;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.threetag.palladium.client.screen.power.PowerTab;
import net.threetag.palladium.client.screen.power.PowersScreen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PowersScreen.class, remap = false)
public abstract class PowersScreenMixin {

    @Shadow @Final private List<PowerTab> tabs;
    @Shadow public PowerTab selectedTab;
    
    @Inject(method = "renderWindow", at = @At("HEAD"), cancellable = true)
    private void eternity$renderWindow(GuiGraphics gui, int offsetX, int offsetY, CallbackInfo ci) {

        // Only these two tab types are handled. For anything else the method returns before
        // cancelling, so the original body runs.
        if (this.selectedTab instanceof RegulatorTab tab) tab.drawWindow(gui, offsetX, offsetY);
        else if (this.selectedTab instanceof SynthezoidTab tab) tab.drawWindow(gui, offsetX, offsetY);
        else return;

        // With a single tab, no tab strip is drawn.
        if (this.tabs.size() > 1) {

            // Shader color is reset to opaque white and blending is turned on before the tab
            // backgrounds, so a color left by earlier drawing is not applied to them.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.enableBlend();

            // Backgrounds are drawn in one pass and icons in a second, so every icon lands over
            // every background.
            for (PowerTab tab : this.tabs) tab.drawTab(gui, offsetX, offsetY, tab == this.selectedTab);

            RenderSystem.defaultBlendFunc();

            for (PowerTab tab : this.tabs) tab.drawIcon(gui, offsetX, offsetY);

            // Blending is turned off again to restore the state it had before the tab strip.
            RenderSystem.disableBlend();
        }
        
        // Cancelling here skips the original window drawing for these two tab types.
        ci.cancel();
    }
}
