/*
 * Renders Destroyer entities with a ModelDestroyer in layered passes. doRender can skip the
 * piloting player's own armour and records the partial tick. The base class then scales by SCALE
 * times the armour's size, turns by yaw only, and draws the painted body. renderModel follows with
 * overlays on that body: scars by condition, the skin's glow scaled by furnace heat, and pulsing
 * cracks at the worse stages. The static showAlways and preview fields change what every Destroyer
 * draws for as long as they are set.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyRenderLivingBase;
import com.veldeno.eternity.entity.ArmorSkin;
import com.veldeno.eternity.entity.DestroyerBody;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Draws the Destroyer and the Destroyer armour with {@link ModelDestroyer}: the armour in its
 * paint, its scars as it is worn down, and the glowing skins lit by its furnace. The pilot's own
 * armour is not drawn in first person, where ArmorView draws its arms instead.
 */
@OnlyIn(Dist.CLIENT)
public class RenderDestroyer extends LegacyRenderLivingBase<LivingEntity> {

    /** Model pixels to blocks beyond the usual 1/16, so the face sits at the 3.85 eye height. */
    private static final float SCALE = 1.6F;

    /**
     * Each skin's location is built on its first request and reused afterwards.
     */
    private static final Map<ArmorSkin, ResourceLocation> SKINS = new EnumMap<>(ArmorSkin.class);
    /**
     * The same cache for the glow textures, whose paths end in _glow.
     */
    private static final Map<ArmorSkin, ResourceLocation> GLOWS = new EnumMap<>(ArmorSkin.class);

    /** Set by the console pages while they draw the armour, so it shows even to its pilot. */
    public static boolean showAlways;
    /** Set by the paint page: the skin drawn in place of the armour's own. */
    @Nullable
    public static ArmorSkin preview;

    /**
     * doRender stores the partial tick here because renderModel receives none, yet body heat is
     * read with one.
     */
    private float partial;

    public RenderDestroyer(EntityRendererProvider.Context manager) {
        super(manager, new ModelDestroyer(), 1.5F);
    }

    public static ResourceLocation skinTexture(ArmorSkin skin) {
        // The path is textures/entity/destroyer_ plus the skin's key, in the eternity namespace.
        return SKINS.computeIfAbsent(skin, s -> new ResourceLocation("eternity", "textures/entity/destroyer_" + s.key + ".png"));
    }

    private static ResourceLocation glowTexture(ArmorSkin skin) {
        return GLOWS.computeIfAbsent(skin, s -> new ResourceLocation("eternity", "textures/entity/destroyer_" + s.key + "_glow.png"));
    }

    /** How badly the armour is scarred: 0 unmarked, up to 3 at its worst. */
    public static int scarred(EntityDestroyerArmor armor) {
        // The stage is the condition constant's declaration index, so reordering those constants
        // changes which scar texture shows.
        return armor.condition().ordinal();
    }

    /** The scars of a stage, or their glowing cracks. */
    public static ResourceLocation scarTexture(int stage, boolean glow) {
        // Nothing is cached: a new location is made on every call. Stage 2 with glow names
        // destroyer_scars_2_glow.png, and renderModel never asks for stage 0.
        return new ResourceLocation("eternity", "textures/entity/destroyer_scars_" + stage + (glow ? "_glow" : "") + ".png");
    }

    private static ArmorSkin skin(LivingEntity entity) {
        // While a preview is set it replaces the skin of every Destroyer drawn, not only the one
        // on the paint page.
        if (preview != null) {
            return preview;
        }

        // Entities that are not EntityDestroyerArmor fall back to GUNMETAL.
        return entity instanceof EntityDestroyerArmor armor ? armor.skin() : ArmorSkin.GUNMETAL;
    }

    @Override
    protected ResourceLocation getEntityTexture(LivingEntity entity) {
        return skinTexture(skin(entity));
    }

    @Override
    public void doRender(LivingEntity entity, double x, double y, double z, float entityYaw, float partialTicks) {
        // From inside, the pilot sees the arms ArmorView draws, not the whole body around them.
        Minecraft mc = Minecraft.m_91087_();

        // Only the armour whose pilot is this client's player is skipped, and only when the
        // options check at the end holds; showAlways overrides the skip.
        if (!showAlways && entity instanceof EntityDestroyerArmor armor && armor.pilot() != null
                && armor.pilot() == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) {
            return;
        }

        // This is stored only when drawing goes ahead, so renderModel reads this frame's partial
        // tick.
        this.partial = partialTicks;
        super.doRender(entity, x, y, z, entityYaw, partialTicks);
    }

    @Override
    protected void preRenderCallback(LivingEntity entity, float partialTickTime) {
        // Armour of scale 1.25 is drawn at 1.6 × 1.25 = 2.0 times the model, while other entities
        // get 1.6.
        float s = SCALE * (entity instanceof EntityDestroyerArmor armor ? armor.scale() : 1.0F);
        LegacyGL.scale(s, s, s);
    }

    /** Only the yaw: falling and kneeling are the model's own poses. */
    @Override
    protected void applyRotations(LivingEntity entity, float ageInTicks, float rotationYaw, float partialTicks) {
        // This replaces the base class's turns entirely, so yaw about +Y is the only rotation
        // applied.
        LegacyGL.rotate(180.0F - rotationYaw, 0.0F, 1.0F, 0.0F);
    }

    @Override
    protected boolean canRenderName(LivingEntity entity) {
        return false;
    }

    @Override
    protected void renderModel(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                               float netHeadYaw, float headPitch, float scaleFactor) {
        // The overlays come after the base pass so they lie on the depth it has just written.
        super.renderModel(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scaleFactor);

        if (entity.m_20145_()) {
            return;
        }

        ModelDestroyer model = (ModelDestroyer) this.mainModel;
        ArmorSkin skin = skin(entity);
        // Scars are left off while a preview is set, so a previewed skin shows unmarked.
        int stage = entity instanceof EntityDestroyerArmor armor && preview == null ? scarred(armor) : 0;
        // Heat is read with the partial tick stored by doRender; entities that aren't a
        // DestroyerBody get 0.
        float heat = entity instanceof DestroyerBody body ? body.heat(partial) : 0.0F;

        // With no scars and no glowing skin, the method returns before any GL state is touched.
        if (stage <= 0 && !skin.glows) {
            return;
        }

        // The snapshot is taken before any state below changes, and it is restored last.
        GlSnapshot before = GlSnapshot.take();
        LegacyGL.enableBlend();
        // The passes lie on the body just drawn: equal depth passes and nothing is written.
        LegacyGL.depthFunc(GL11.GL_LEQUAL);
        LegacyGL.depthMask(false);

        if (stage > 0) {
            // Scars are alpha blended and drawn first, so the additive glow passes that follow add
            // on top of them.
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            this.bindTexture(scarTexture(stage, false));
            model.renderPose(scaleFactor);
        }

        LegacyGL.disableLighting();
        // From here blending is additive and the lightmap sits at 240 on both axes, so glow and
        // cracks show at full brightness whatever the surrounding light.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.setLightmapTextureCoords(GL13.GL_TEXTURE2, 240.0F, 240.0F);

        if (skin.glows) {
            // The furnace feeds the glow of the burning and starlit skins.
            LegacyGL.color(1.0F, 1.0F, 1.0F, 0.45F + 0.55F * heat);
            this.bindTexture(glowTexture(skin));
            model.renderPose(scaleFactor);
        }

        if (stage > 1) {
            // The deep cracks pulse, as on the arms in first person.
            LegacyGL.color(1.0F, 1.0F, 1.0F, 0.65F + 0.35F * Mth.m_14031_(entity.f_19797_ * 0.3F));
            this.bindTexture(scarTexture(stage, true));
            model.renderPose(scaleFactor);
        }

        // Colour and depth writes are set back explicitly before the snapshot is restored.
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
        LegacyGL.depthMask(true);
        before.restore();
    }
}
