// Stand-in for Forge 1.20.1 (client GUI): an overlay's name, written from the mod's callers, not the real one.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/** A HUD overlay as RenderGuiOverlayEvent names it. */
public record NamedGuiOverlay(ResourceLocation id) {
}
