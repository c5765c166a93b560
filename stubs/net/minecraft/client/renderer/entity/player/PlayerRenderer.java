// Stand-in for Minecraft 1.20.1's PlayerRenderer: the living renderer of client players with a wide or slim player model,
// drawing a player after Forge's RenderPlayerEvent.Pre unless it is canceled.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        // No layers are added, unlike vanilla, which adds armour, held items, cape, elytra and
        // more, so the layer pass does nothing for players.
        super(context, new PlayerModel<>(context.m_174023_(slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_), slim), 0.5F);
    }

    /** render: after Forge's RenderPlayerEvent.Pre, unless it is canceled */
    @Override
    public void m_7392_(AbstractClientPlayer player, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, this, partialTick, pose, buffers, light))) return;
        // Vanilla also sets which model parts show and then posts RenderPlayerEvent.Post, but
        // neither happens here.
        super.m_7392_(player, entityYaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(AbstractClientPlayer player) {
        return player.m_108560_();
    }

    /** renderRightHand */
    public void m_117770_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        renderHand(pose, buffers, light, player, f_115290_.f_102811_, f_115290_.f_103375_);
    }

    /** renderLeftHand */
    public void m_117813_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        renderHand(pose, buffers, light, player, f_115290_.f_102812_, f_115290_.f_103374_);
    }

    private void renderHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            net.minecraft.client.model.geom.ModelPart arm, net.minecraft.client.model.geom.ModelPart sleeve) {
        f_115290_.f_102608_ = 0.0F;
        f_115290_.f_102817_ = false;
        arm.f_104203_ = 0.0F;
        sleeve.m_104315_(arm);
        var buffer = buffers.m_6299_(net.minecraft.client.renderer.RenderType.m_110458_(m_5478_(player)));
        arm.m_104301_(pose, buffer, light, net.minecraft.client.renderer.texture.OverlayTexture.f_118083_);
        sleeve.m_104301_(pose, buffer, light, net.minecraft.client.renderer.texture.OverlayTexture.f_118083_);
    }
}
