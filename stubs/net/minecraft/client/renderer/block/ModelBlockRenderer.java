// Stand-in for Minecraft 1.20.1's ModelBlockRenderer: tesselating a block model does nothing.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/**
 * No quads reach the consumer; Minecraft's renderer writes the model's lit quads to it.
 */
public class ModelBlockRenderer {
    /** Forge's tesselateBlock */
    public void tesselateBlock(BlockGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack pose,
            VertexConsumer consumer, boolean checkSides, RandomSource random, long seed, int overlay, ModelData data, RenderType type) {
    }
}
