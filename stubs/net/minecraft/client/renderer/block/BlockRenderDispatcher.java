// Stand-in for Minecraft 1.20.1's BlockRenderDispatcher: block models and their renderer; no block model is loaded, drawing does nothing.
package net.minecraft.client.renderer.block;

import java.util.List;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    /** The missing model: nothing is loaded from resources, so it has no layer to be drawn in. */
    private static final BakedModel MISSING = (state, random, data) -> List.of();
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    /** getBlockModel */
    public BakedModel m_110910_(BlockState state) {
        return MISSING;
    }

    /** getModelRenderer */
    public ModelBlockRenderer m_110937_() {
        return modelRenderer;
    }
}
