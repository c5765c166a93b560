// Stand-in for Minecraft 1.20.1's BlockEntityRenderDispatcher: the client's block entity rendering, handed to item renderers (nothing read from it).
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
