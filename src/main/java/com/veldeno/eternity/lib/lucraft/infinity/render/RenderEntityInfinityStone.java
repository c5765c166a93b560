/*
 * Client-only renderer that draws an EntityItemIndestructible's item in the ground display
 * context, lifted slightly and turned by the negated m_146908_ value, then lets the base renderer
 * run.
 */
package com.veldeno.eternity.lib.lucraft.infinity.render;

import com.veldeno.eternity.lib.lucraft.infinity.EntityItemIndestructible;

@net.minecraftforge.api.distmarker.OnlyIn(net.minecraftforge.api.distmarker.Dist.CLIENT)
public class RenderEntityInfinityStone<T extends EntityItemIndestructible> extends net.minecraft.client.renderer.entity.EntityRenderer<T>
{
  private final net.minecraft.client.renderer.entity.ItemRenderer itemRenderer;

  public RenderEntityInfinityStone(net.minecraft.client.renderer.entity.EntityRendererProvider.Context context)
  {
    super(context);
    this.itemRenderer = context.m_174025_();
  }

  @Override
  public void m_7392_(T entity, float yaw, float partialTicks, com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers, int light)
  {
    // Stacks whose m_41619_ check is true draw nothing, including the base renderer's part.
    if (entity.getItem().m_41619_())
      return;

    // The push and pop pair keeps the lift and rotation out of the base call below and out of
    // other entities' drawing.
    pose.m_85836_();
    pose.m_252880_(0F, 0.17F, 0F);
    pose.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(-entity.m_146908_()));
    itemRenderer.m_269128_(entity.getItem(), net.minecraft.world.item.ItemDisplayContext.GROUND, light, net.minecraft.client.renderer.texture.OverlayTexture.f_118083_, pose, buffers, entity.m_9236_(), entity.m_19879_());
    pose.m_85849_();
    super.m_7392_(entity, yaw, partialTicks, pose, buffers, light);
  }

  @Override
  public net.minecraft.resources.ResourceLocation m_5478_(T entity)
  {
    // The same atlas location is returned for every entity.
    return net.minecraft.world.inventory.InventoryMenu.f_39692_;
  }
}
