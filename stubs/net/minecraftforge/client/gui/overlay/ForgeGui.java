// Stand-in for Forge's ForgeGui (1.20.1): the in-game Gui with the heights the left and right HUD bars have stacked to; render
// posts the HUD's events around each vanilla overlay (which draws nothing but the hotbar).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

public class ForgeGui extends Gui {
    public int leftHeight = 39;
    public int rightHeight = 39;
    private final Minecraft minecraft;

    public ForgeGui(Minecraft minecraft) {
        super(minecraft);
        this.minecraft = minecraft;
    }

    /** render: RenderGuiEvent.Pre (canceled: no HUD), each overlay between its Pre (canceled: skipped) and Post, RenderGuiEvent.Post */
    public void m_280421_(GuiGraphics graphics, float partialTick) {
        leftHeight = 39;
        rightHeight = 39;
        if (MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(minecraft.m_91268_(), graphics, partialTick))) return;
        for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(minecraft.m_91268_(), graphics, partialTick, overlay.type()))) continue;
            if (overlay == VanillaGuiOverlay.HOTBAR) renderHotbar(partialTick, graphics);
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(minecraft.m_91268_(), graphics, partialTick, overlay.type()));
        }
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(minecraft.m_91268_(), graphics, partialTick));
    }
}
