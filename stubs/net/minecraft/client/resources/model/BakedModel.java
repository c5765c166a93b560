// Stand-in for Minecraft 1.20.1's BakedModel (with Forge's getRenderTypes): a block or item model ready to draw.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public interface BakedModel {
    /** Forge: the chunk render types the model is drawn with (Forge returns a ChunkRenderTypeSet, an Iterable of them). */
    Iterable<RenderType> getRenderTypes(BlockState state, RandomSource random, ModelData data);
}
