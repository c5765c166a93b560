// Stand-in for Minecraft 1.20.1's BlockEntityRenderDispatcher: the dispatcher handed to block-entity renderers (the stand-in draws no block entities).
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
