// Stand-in for Minecraft 1.20.1's LevelRenderer: light packing for a position; re-rendering does nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;
import org.joml.Matrix4f;

public class LevelRenderer {
    /** getLightColor: sky light in the high half, block light in the low half */
    public static int m_109541_(LevelReader level, BlockPos pos) {
        return LightTexture.m_109885_(level.m_45517_(LightLayer.BLOCK, pos), level.m_45517_(LightLayer.SKY, pos));
    }

    /** renderChunkLayer: draws nothing */
    public void m_172993_(RenderType type, PoseStack pose, double camX, double camY, double camZ, Matrix4f projection) {
    }

    /** setBlocksDirty */
    public void m_109494_(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }
}
