/*
 * Swaps a possessed player's draw for the entity ClientSouls gives as their disguise. While
 * regrowth is under way it draws the player's own model on top, each part faded in by its share of
 * the progress. Separately, every humanoid renderer gets a Powers layer: when such a body is worn,
 * the wearer's player model takes the body's pose and the wearer's layers from outside
 * net.minecraft are drawn on it. All of the state lives in ClientSouls, and this class only reads
 * it each frame.
 */
package com.veldeno.eternity.soul.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A possessed player is drawn as the body they wear: the player's own render gives way to the
 * disguise, posed from them each frame, and while the Soul Stone regrows their own body it forms
 * over the worn one part by part, legs first and head last. The powers a player shows go with
 * them onto whatever body they are drawn in.
 */
@OnlyIn(Dist.CLIENT)
public final class SoulRender {

    /**
     * Carries the one non-static handler; everything else here is static.
     */
    public static final SoulRender INSTANCE = new SoulRender();

    private SoulRender() {
    }

    /** After ArmorClient, so a pilot hidden in the suit stays hidden. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onRenderPlayer(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        LivingEntity disguise = ClientSouls.disguise(player);

        // Without a disguise the player is drawn the normal way and nothing here runs.
        if (disguise == null) {
            return;
        }

        // Cancelling stops the player's own render, so the disguise is the only full body drawn,
        // with the regrowth overlay at most.
        event.setCanceled(true);
        // Posed before drawing so the disguise follows this frame's state of the player.
        ClientSouls.pose(disguise, player);
        float pt = event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        int light = event.getPackedLight();
        // Blended between the player's previous and current yaw by the partial tick, so turning
        // between ticks draws smoothly; the disguise is drawn with the player's yaw, not its own.
        float yaw = Mth.m_14179_(pt, player.f_19859_, player.m_146908_());
        // The renderer is picked for the disguise entity, so a worn mob is drawn by that mob's own
        // renderer.
        EntityRenderer<? super LivingEntity> renderer = Minecraft.m_91087_().m_91290_().m_114382_(disguise);
        renderer.m_7392_(disguise, yaw, pt, pose, buffers, light);

        float progress = ClientSouls.progress(player.m_20148_(), pt);

        // Progress of 0 or less means no regrowth, and only client players are overlaid.
        if (progress > 0.0F && player instanceof AbstractClientPlayer own) {
            regrowth(own, event.getRenderer(), progress, pt, pose, buffers, light);
        }
    }

    /**
     * The player's own body forming over the worn one: each part fades in over its window of the
     * regrowth.
     */
    private static void regrowth(AbstractClientPlayer player, PlayerRenderer renderer, float progress, float pt,
                                 PoseStack pose, MultiBufferSource buffers, int light) {
        // The player's own render was cancelled this frame, so the model's state and animation are
        // set from the player below before any part is drawn.
        PlayerModel<AbstractClientPlayer> model = renderer.m_7200_();
        float bodyYaw = Mth.m_14189_(pt, player.f_20884_, player.f_20883_);
        // headYaw minus bodyYaw, passed below, is the head's turn relative to the body.
        float headYaw = Mth.m_14189_(pt, player.f_20886_, player.f_20885_);
        float pitch = Mth.m_14179_(pt, player.f_19860_, player.m_146909_());
        // Capped at 1 so a fast-moving player's limb swing does not overshoot.
        float limbSpeed = Math.min(1.0F, player.f_267362_.m_267711_(pt));
        float limbPos = player.f_267362_.m_267590_(pt);
        float age = player.f_19797_ + pt;

        model.f_102608_ = player.m_21324_(pt);
        model.f_102609_ = player.m_20159_();
        model.f_102610_ = false;
        model.f_102817_ = player.m_6047_();
        model.m_6839_(player, limbPos, limbSpeed, pt);
        model.m_6973_(player, limbPos, limbSpeed, age, headYaw - bodyYaw, pitch);

        // Pushed so the body's turn, flip and scale do not leak into later draws; it is popped
        // after the head.
        pose.m_85836_();
        // As the living renderer places its model: turned to the body, flipped, player-sized.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        pose.m_85841_(0.9375F, 0.9375F, 0.9375F);
        pose.m_252880_(0.0F, -1.501F, 0.0F);
        VertexConsumer skin = buffers.m_6299_(RenderType.m_110473_(player.m_108560_()));
        // Parts grow as legs, body, arms, head, each with its own window from ClientSouls.part;
        // each call passes the base parts with their outer-layer parts so skin and overlay fade in
        // together.
        grow(pose, skin, light, ClientSouls.part(progress, ClientSouls.LEGS),
                model.f_102813_, model.f_102814_, model.f_103377_, model.f_103376_);
        grow(pose, skin, light, ClientSouls.part(progress, ClientSouls.BODY), model.f_102810_, model.f_103378_);
        grow(pose, skin, light, ClientSouls.part(progress, ClientSouls.ARMS),
                model.f_102811_, model.f_102812_, model.f_103375_, model.f_103374_);
        grow(pose, skin, light, ClientSouls.part(progress, ClientSouls.HEAD), model.f_102808_, model.f_102809_);
        pose.m_85849_();
    }

    /**
     * Draws each part tinted white, with amount as the fourth colour value, so 0.5 draws the skin
     * half faded in.
     */
    private static void grow(PoseStack pose, VertexConsumer skin, int light, float amount, ModelPart... parts) {
        // At 0.01 or less a part would be all but invisible, so it is skipped; this also covers
        // parts whose window has not opened yet.
        if (amount <= 0.01F) {
            return;
        }

        for (ModelPart part : parts) {
            part.m_104306_(pose, skin, light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, amount);
        }
    }

    /**
     * The wearer's power layers, drawn on another body's model: the wearer's own player model
     * takes that model's pose, and every layer of the wearer's renderer that Minecraft did not add
     * itself (armour, held items, cape and the like belong to the body drawn) is drawn for the
     * wearer with it.
     */
    public static void powerLayers(Player wearer, PoseStack pose, MultiBufferSource buffers, int light,
                                   HumanoidModel<?> model, float limbPos, float limbSpeed, float partialTicks,
                                   float ageInTicks, float netHeadYaw, float headPitch) {
        // Only a client player drawn by a player renderer has layers to borrow; for anything else
        // the worn body is drawn bare.
        if (!(wearer instanceof AbstractClientPlayer player)
                || !((Object) Minecraft.m_91087_().m_91290_().m_114382_(player) instanceof PlayerRenderer renderer)) {
            return;
        }

        PlayerModel<AbstractClientPlayer> own = renderer.m_7200_();
        // The wearer's model takes the worn body's pose first, so layers that draw from their
        // parent model line up with the worn body.
        copyPose(model, own);
        // The layer list is private, so it is read by reflection under its field name; a null
        // result is treated as no layers.
        List<RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> layers =
                ObfuscationReflectionHelper.getPrivateValue(LivingEntityRenderer.class, renderer, "f_115291_");

        if (layers == null) {
            return;
        }

        for (RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> layer : layers) {
            // Layers whose class sits under net.minecraft are skipped; every other layer is drawn
            // for the wearer.
            if (!layer.getClass().getName().startsWith("net.minecraft.")) {
                layer.m_6494_(pose, buffers, light, player, limbPos, limbSpeed, partialTicks, ageInTicks, netHeadYaw,
                        headPitch);
            }
        }
    }

    /** The pose and state of one humanoid model onto a player model, its outer layer included. */
    private static void copyPose(HumanoidModel<?> from, PlayerModel<AbstractClientPlayer> to) {
        to.f_102608_ = from.f_102608_;
        to.f_102609_ = from.f_102609_;
        to.f_102610_ = from.f_102610_;
        to.f_102817_ = from.f_102817_;
        to.f_102815_ = from.f_102815_;
        to.f_102816_ = from.f_102816_;
        // The outer-layer parts copy the source's base parts, since a plain humanoid has no
        // sleeves, jacket or trouser overlay: the hat copies the head, the jacket the body, and
        // each sleeve and trouser leg its limb.
        to.f_102808_.m_104315_(from.f_102808_);
        to.f_102809_.m_104315_(from.f_102808_);
        to.f_102810_.m_104315_(from.f_102810_);
        to.f_102811_.m_104315_(from.f_102811_);
        to.f_102812_.m_104315_(from.f_102812_);
        to.f_102813_.m_104315_(from.f_102813_);
        to.f_102814_.m_104315_(from.f_102814_);
        to.f_103378_.m_104315_(from.f_102810_);
        to.f_103375_.m_104315_(from.f_102811_);
        to.f_103374_.m_104315_(from.f_102812_);
        to.f_103377_.m_104315_(from.f_102813_);
        to.f_103376_.m_104315_(from.f_102814_);
    }

    /**
     * Adds the wearer's powers to every living body that can be worn and is drawn as a humanoid.
     */
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Every registered entity type is tried; types without a living renderer drop out in add.
        for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES.getValues()) {
            add(event, type);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void add(EntityRenderersEvent.AddLayers event, EntityType<?> type) {
        LivingEntityRenderer renderer;

        try {
            // The raw cast lets one call serve every type; a renderer that is not a living
            // renderer throws ClassCastException, and that type is skipped.
            renderer = event.getRenderer((EntityType) type);
        } catch (ClassCastException e) {
            return;
        }

        // Only renderers with a humanoid model get the layer, because powerLayers copies its pose
        // from a HumanoidModel.
        if (renderer != null && renderer.m_7200_() instanceof HumanoidModel) {
            renderer.m_115326_(new Powers(renderer));
        }
    }

    /** On a worn body: the wearer's power layers, posed as the body is. */
    private static final class Powers<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

        Powers(LivingEntityRenderer<T, M> renderer) {
            super(renderer);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
                            float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw,
                            float headPitch) {
            // Only a body someone wears draws anything; on every other entity the layer does
            // nothing.
            Player wearer = ClientSouls.wearer(entity);

            if (wearer != null) {
                // This layer's parent model, the worn body's own, is the pose source.
                powerLayers(wearer, pose, buffers, light, this.m_117386_(), limbSwing, limbSwingAmount, partialTicks,
                        ageInTicks, netHeadYaw, headPitch);
            }
        }
    }
}
