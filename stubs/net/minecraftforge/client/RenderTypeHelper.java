// Stand-in for Forge's RenderTypeHelper (1.20.1): the render type a moving block is drawn with.
package net.minecraftforge.client;

import net.minecraft.client.renderer.RenderType;

public final class RenderTypeHelper {
    private RenderTypeHelper() {
    }

    /** The stand-in's block render types are drawn the same whether moving or not. */
    public static RenderType getMovingBlockRenderType(RenderType type) {
        // Forge swaps the translucent type for its moving-block variant; this stub returns every
        // type unchanged.
        return type;
    }
}
