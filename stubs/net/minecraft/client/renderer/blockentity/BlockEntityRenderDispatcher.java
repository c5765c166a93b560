// Stand-in for Minecraft 1.20.1's BlockEntityRenderDispatcher: the block-entity renderers by type, and render calls handed to them.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    /** Host: the renderers made from the registered providers. */
    public void setRenderers(Map<BlockEntityType<?>, BlockEntityRenderer<?>> byType) {
        renderers.clear();
        renderers.putAll(byType);
    }

    /** getRenderer */
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> m_112265_(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.m_58903_());
    }

    /** render: the block entity's renderer at its offset from the camera, lit by the light at its position */
    public <E extends BlockEntity> void m_112267_(E blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers, Vec3 camera) {
        BlockEntityRenderer<E> renderer = m_112265_(blockEntity);
        // No validity or view-distance test is made, unlike Minecraft, which skips block entities
        // that their renderer says are beyond its view distance.
        if (renderer == null || blockEntity.m_58904_() == null) return;
        pose.m_85836_();
        pose.m_85837_(blockEntity.m_58899_().m_123341_() - camera.f_82479_, blockEntity.m_58899_().m_123342_() - camera.f_82480_,
                blockEntity.m_58899_().m_123343_() - camera.f_82481_);
        renderer.m_6922_(blockEntity, partialTick, pose, buffers, LevelRenderer.m_109541_(blockEntity.m_58904_(), blockEntity.m_58899_()),
                OverlayTexture.f_118083_);
        pose.m_85849_();
    }
}
