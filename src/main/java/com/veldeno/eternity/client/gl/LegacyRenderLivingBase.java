/*
 * Renders a living entity through a matrix stack and a LegacyModel. doRender interpolates body and
 * head yaw, translates, rotates and flips into model space, and hands limb swing, age and head
 * angles to the model. It draws the model under an optional colour overlay, runs each layer in
 * insertion order, pops the matrix and calls the superclass. Subclasses adjust it through
 * protected hooks such as preRenderCallback and getColorMultiplier, and name tags are gated by
 * team rules and a squared distance range.
 */
package com.veldeno.eternity.client.gl;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.scores.Team;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.slf4j.Logger;

/**
 * Port of {@code RenderLivingBase}: the abstract mob/player renderer. Drives the model pipeline
 * (living animations, part rotations, layers, name tag gating) and draws via {@link LegacyModel}.
 */
@OnlyIn(Dist.CLIENT)
public abstract class LegacyRenderLivingBase<T extends LivingEntity> extends LegacyRender<T> {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Both ranges are squared before the comparison in renderName, so 64 allows squared distances
     * under 4096 and the sneak range 32 allows squared distances under 1024.
     */
    public static float NAME_TAG_RANGE = 64.0F;
    public static float NAME_TAG_RANGE_SNEAK = 32.0F;
    protected LegacyModel mainModel;
    protected List<LegacyLayerRenderer<T>> layerRenderers = new ArrayList<>();
    protected boolean renderMarker;

    protected LegacyRenderLivingBase(EntityRendererProvider.Context rendererManager, LegacyModel modelBaseIn, float shadowSize) {
        super(rendererManager);
        this.mainModel = modelBaseIn;
        this.shadowSize = shadowSize;
    }

    /**
     * Takes a layer typed for any living entity and stores it as a layer for T without a runtime
     * check; returns the list's add result, which for ArrayList is true.
     */
    public <V extends LivingEntity, U extends LegacyLayerRenderer<V>> boolean addLayer(U layer) {
        return this.layerRenderers.add((LegacyLayerRenderer<T>) layer);
    }

    public LegacyModel getMainModel() {
        return this.mainModel;
    }

    /** Shortest-path interpolation of two rotation degrees (wrap-around safe). */
    protected float interpolateRotation(float prevYawOffset, float yawOffset, float partialTicks) {
        // Folds the difference into [-180, 180) so the lerp takes the short way: from 170 to -170
        // the delta -340 becomes 20, and partialTicks 0.5 gives 180 rather than 0.
        float delta = yawOffset - prevYawOffset;

        while (delta < -180.0F) {
            delta += 360.0F;
        }

        while (delta >= 180.0F) {
            delta -= 360.0F;
        }

        return prevYawOffset + partialTicks * delta;
    }

    /** Hook for the held 3D item transform; does nothing here. */
    public void transformHeldFull3DItemLayer() {
    }

    @Override
    public void doRender(T entity, double x, double y, double z, float entityYaw, float partialTicks) {
        // The push here is matched by the pop after the try/catch, so an Exception thrown while
        // rendering still leaves the matrix stack balanced.
        LegacyGL.pushMatrix();
        LegacyGL.disableCull();
        this.mainModel.swingProgress = this.getSwingProgress(entity, partialTicks);
        boolean sit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        this.mainModel.isRiding = sit;
        this.mainModel.isChild = entity.m_6162_();

        try {
            float bodyYaw = this.interpolateRotation(entity.f_20884_, entity.f_20883_, partialTicks);
            float headYaw = this.interpolateRotation(entity.f_20886_, entity.f_20885_, partialTicks);
            float netHeadYaw = headYaw - bodyYaw;

            // On a living mount the body follows the mount's yaw, the head offset is clamped to
            // [-85, 85], and offsets past 50 degrees pull the body a fifth further: a wrapped 100
            // clamps to 85, 85 * 85 > 2500 adds 17 to bodyYaw, leaving netHeadYaw at 68.
            if (sit && entity.m_20202_() instanceof LivingEntity riding) {
                bodyYaw = this.interpolateRotation(riding.f_20884_, riding.f_20883_, partialTicks);
                netHeadYaw = headYaw - bodyYaw;
                float wrapped = Mth.m_14177_(netHeadYaw);

                if (wrapped < -85.0F) {
                    wrapped = -85.0F;
                }

                if (wrapped >= 85.0F) {
                    wrapped = 85.0F;
                }

                bodyYaw = headYaw - wrapped;

                if (wrapped * wrapped > 2500.0F) {
                    bodyYaw += wrapped * 0.2F;
                }

                netHeadYaw = headYaw - bodyYaw;
            }

            float headPitch = entity.f_19860_ + (entity.m_146909_() - entity.f_19860_) * partialTicks;
            // Order matters because each call multiplies the current matrix: the translation to
            // the entity comes first, so the yaw and death rotations turn the model about its own
            // position before prepareScale flips into model space.
            this.renderLivingAt(entity, x, y, z);
            float ageInTicks = this.handleRotationFloat(entity, partialTicks);
            this.applyRotations(entity, ageInTicks, bodyYaw, partialTicks);
            float scale = this.prepareScale(entity, partialTicks);
            float limbSwingAmount = 0.0F;
            float limbSwing = 0.0F;

            // While m_20159_ holds, the limb values stay 0, so the model gets no walk cycle;
            // children swing three times faster and the swing amount is capped at 1.
            if (!entity.m_20159_()) {
                limbSwingAmount = entity.f_267362_.m_267711_(partialTicks);
                limbSwing = entity.f_267362_.m_267590_(partialTicks);

                if (entity.m_6162_()) {
                    limbSwing *= 3.0F;
                }

                if (limbSwingAmount > 1.0F) {
                    limbSwingAmount = 1.0F;
                }

                netHeadYaw = headYaw - bodyYaw;
            }

            LegacyGL.enableAlpha();
            this.mainModel.setLivingAnimations(entity, limbSwing, limbSwingAmount, partialTicks);

            this.mainModel.setRotationAngles(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale, entity);
            boolean tinted = this.setDoRenderBrightness(entity, partialTicks);

            this.renderModel(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale);

            if (tinted) {
                this.unsetBrightness();
            }

            LegacyGL.depthMask(true);

            if (!(entity instanceof Player player) || !player.m_5833_()) {
                this.renderLayers(entity, limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch, scale);
            }

            LegacyGL.disableRescaleNormal();
        } catch (Exception exception) {
            LOGGER.error("Couldn't render entity", exception);
        }

        LegacyGL.enableTexture2D();
        LegacyGL.enableCull();
        LegacyGL.popMatrix();

        super.doRender(entity, x, y, z, entityYaw, partialTicks);
    }

    /**
     * preRenderCallback runs between the flip and the translate, so any scale it adds also shrinks
     * the offset: at 0.5 the 1.501 shift becomes 0.7505. 0.0625 is 1/16.
     */
    public float prepareScale(T entity, float partialTicks) {
        LegacyGL.enableRescaleNormal();
        LegacyGL.scale(-1.0F, -1.0F, 1.0F);
        this.preRenderCallback(entity, partialTicks);
        float scale = 0.0625F;
        LegacyGL.translate(0.0F, -1.501F, 0.0F);
        return scale;
    }

    /** Renders the model; entities invisible but visible to the player are drawn translucent. */
    protected void renderModel(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                               float netHeadYaw, float headPitch, float scaleFactor) {
        // An entity that fails isVisible is still drawn as a ghost when a local player exists and
        // m_20177_ is false for that player.
        boolean visible = this.isVisible(entity);
        LocalPlayer self = Minecraft.m_91087_().f_91074_;
        boolean ghost = !visible && self != null && !entity.m_20177_(self);

        if (visible || ghost) {
            if (!this.bindEntityTexture(entity)) {
                return;
            }

            if (ghost) {
                // Ghost pass at 15% alpha with depth writes off and an alpha threshold of 1/255 so
                // faint pixels pass; the block after the render restores each of these.
                LegacyGL.color(1.0F, 1.0F, 1.0F, 0.15F);
                LegacyGL.depthMask(false);
                LegacyGL.enableBlend();
                LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                LegacyGL.alphaFunc(516, 0.003921569F);
            }

            this.mainModel.render(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scaleFactor);

            if (ghost) {
                LegacyGL.disableBlend();
                LegacyGL.alphaFunc(516, 0.1F);
                LegacyGL.depthMask(true);
                LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
            }
        }
    }

    protected boolean isVisible(T entity) {
        return !entity.m_20145_() || this.renderOutlines;
    }

    protected boolean setDoRenderBrightness(T entity, float partialTicks) {
        return this.setBrightness(entity, partialTicks, true);
    }

    /**
     * The hurt tint wins over the multiplier colour but needs combineTextures, while a multiplier
     * with a nonzero alpha byte applies either way, inverted: 0x80FF0000 gives alpha 128/255 and a
     * red overlay at about 0.498.
     */
    protected boolean setBrightness(T entity, float partialTicks, boolean combineTextures) {
        float brightness = entity.m_213856_();
        int multiplier = this.getColorMultiplier(entity, brightness, partialTicks);
        boolean colored = (multiplier >> 24 & 255) > 0;
        boolean hurt = entity.f_20916_ > 0 || entity.f_20919_ > 0;

        if (!colored && !hurt) {
            return false;
        } else if (!colored && !combineTextures) {
            return false;
        } else {
            if (hurt) {
                LegacyGL.setOverlay(1.0F, 0.0F, 0.0F, 0.3F);
            } else {
                float alpha = (float) (multiplier >> 24 & 255) / 255.0F;
                float red = (float) (multiplier >> 16 & 255) / 255.0F;
                float green = (float) (multiplier >> 8 & 255) / 255.0F;
                float blue = (float) (multiplier & 255) / 255.0F;
                LegacyGL.setOverlay(red, green, blue, 1.0F - alpha);
            }

            return true;
        }
    }

    protected void unsetBrightness() {
        LegacyGL.setOverlay(0.0F, 0.0F, 0.0F, 0.0F);
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
    }

    protected void renderLivingAt(T entityLivingBaseIn, double x, double y, double z) {
        LegacyGL.translate((float) x, (float) y, (float) z);
    }

    protected void applyRotations(T entityLiving, float ageInTicks, float rotationYaw, float partialTicks) {
        LegacyGL.rotate(180.0F - rotationYaw, 0.0F, 1.0F, 0.0F);

        // While f_20919_ is positive the model tips about z: a counter of 10 at partialTicks 0
        // gives 9 / 20 * 1.6 = 0.72, which passes through m_14116_, is capped at 1 and scales
        // getDeathMaxRotation (90 by default).
        if (entityLiving.f_20919_ > 0) {
            float deathProgress = ((float) entityLiving.f_20919_ + partialTicks - 1.0F) / 20.0F * 1.6F;
            deathProgress = Mth.m_14116_(deathProgress);

            if (deathProgress > 1.0F) {
                deathProgress = 1.0F;
            }

            LegacyGL.rotate(deathProgress * this.getDeathMaxRotation(entityLiving), 0.0F, 0.0F, 1.0F);
        } else {
            String name = ChatFormatting.m_126649_(entityLiving.m_7755_().getString());

            // Names are compared after ChatFormatting.m_126649_; a match lifts the model by
            // m_20206_ + 0.1 and then rotates it 180 degrees about z, and players also need
            // m_36170_ for the cape part.
            if (("Dinnerbone".equals(name) || "Grumm".equals(name)) && (!(entityLiving instanceof Player) || ((Player) entityLiving).m_36170_(PlayerModelPart.CAPE))) {
                LegacyGL.translate(0.0F, entityLiving.m_20206_() + 0.1F, 0.0F);
                LegacyGL.rotate(180.0F, 0.0F, 0.0F, 1.0F);
            }
        }
    }

    protected float getSwingProgress(T livingBase, float partialTickTime) {
        return livingBase.m_21324_(partialTickTime);
    }

    protected float handleRotationFloat(T livingBase, float partialTicks) {
        return (float) livingBase.f_19797_ + partialTicks;
    }

    protected void renderLayers(T entityLivingBaseIn, float limbSwing, float limbSwingAmount, float partialTicks,
                                float ageInTicks, float netHeadYaw, float headPitch, float scaleIn) {
        // Each layer gets its own overlay decision from shouldCombineTextures, and the overlay is
        // cleared after it, so no tint carries into the next layer.
        for (LegacyLayerRenderer<T> renderLayer : this.layerRenderers) {
            boolean tinted = this.setBrightness(entityLivingBaseIn, partialTicks, renderLayer.shouldCombineTextures());
            renderLayer.doRenderLayer(entityLivingBaseIn, limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch, scaleIn);

            if (tinted) {
                this.unsetBrightness();
            }
        }
    }

    protected float getDeathMaxRotation(T entityLivingBaseIn) {
        return 90.0F;
    }

    /**
     * The default 0 has a zero alpha byte, so no colour overlay applies unless a subclass
     * overrides this.
     */
    protected int getColorMultiplier(T entitylivingbaseIn, float lightBrightness, float partialTickTime) {
        return 0;
    }

    protected void preRenderCallback(T entitylivingbaseIn, float partialTickTime) {
    }

    @Override
    protected void renderName(T entity, double x, double y, double z) {
        if (this.canRenderName(entity)) {
            // With no view entity the squared distance is 0, so the range check passes; the
            // comparison is strict, so a squared distance of exactly 4096 gets no tag.
            double distanceSq = this.renderManager.renderViewEntity == null ? 0 : entity.m_20280_(this.renderManager.renderViewEntity);
            float range = entity.m_6047_() ? NAME_TAG_RANGE_SNEAK : NAME_TAG_RANGE;

            if (distanceSq < (range * range)) {
                String name = entity.m_5446_().getString();
                LegacyGL.alphaFunc(516, 0.1F);
                this.renderEntityName(entity, x, y, z, name, distanceSq);
            }
        }
    }

    @Override
    protected boolean canRenderName(T entity) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        boolean visible = player == null || !entity.m_20177_(player);

        if (player != null && entity != player) {
            Team team = entity.m_5647_();
            Team playerTeam = player.m_5647_();

            // A teamed entity returns here and skips the final check, so ALWAYS shows its tag even
            // on the view entity. Without a player team both HIDE cases fall back to visible;
            // otherwise HIDE_FOR_OTHER_TEAMS needs m_83536_ and then m_6259_ or visible, and
            // HIDE_FOR_OWN_TEAM needs m_83536_ false and visible.
            if (team != null) {
                Team.Visibility visibility = team.m_7470_();

                switch (visibility) {
                    case ALWAYS:
                        return visible;
                    case NEVER:
                        return false;
                    case HIDE_FOR_OTHER_TEAMS:
                        return playerTeam == null ? visible : team.m_83536_(playerTeam) && (team.m_6259_() || visible);
                    case HIDE_FOR_OWN_TEAM:
                        return playerTeam == null ? visible : !team.m_83536_(playerTeam) && visible;
                    default:
                        return true;
                }
            }
        }

        return Minecraft.m_91404_() && entity != this.renderManager.renderViewEntity && visible && !entity.m_20160_();
    }
}
