// Stand-in for Minecraft 1.20.1's BakedModel (with Forge's render types): a baked block or item model.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public interface BakedModel {
    /** Forge: the render types the model draws a state with. */
    List<RenderType> getRenderTypes(BlockState state, RandomSource random, ModelData data);
}
