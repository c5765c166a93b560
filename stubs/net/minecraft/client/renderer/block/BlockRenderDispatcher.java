// Stand-in for Minecraft 1.20.1's BlockRenderDispatcher: block models and the block model renderer (tesselation does nothing).
package net.minecraft.client.renderer.block;

import java.util.function.Function;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final Function<BlockState, BakedModel> blockModels;
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public BlockRenderDispatcher(Function<BlockState, BakedModel> blockModels) {
        this.blockModels = blockModels;
    }

    /** getBlockModel */
    public BakedModel m_110910_(BlockState state) {
        return blockModels.apply(state);
    }

    /** getModelRenderer */
    public ModelBlockRenderer m_110937_() {
        return modelRenderer;
    }
}
