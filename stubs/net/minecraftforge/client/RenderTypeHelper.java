// Stand-in for Forge 1.20.1 (client API): render type helpers, written from the mod's callers, not the real one.
package net.minecraftforge.client;

import net.minecraft.client.renderer.RenderType;

public final class RenderTypeHelper {
    private RenderTypeHelper() {
    }

    /** The render type a block's layer is drawn with while it moves; the stand-in draws nothing, so it keeps the block's own. */
    public static RenderType getMovingBlockRenderType(RenderType renderType) {
        return renderType;
    }
}
