/*
 * Draws the Magus: its model is scaled and tilted about a pivot by a fold amount, redrawn in
 * several tinted overlay passes, then surrounded by camera-relative light effects. doRender stores
 * the partial tick in a field and draws the body through the inherited path unless the entity is
 * away or fully folded. Then, unless portrait is set or m_20145_ returns true, it draws the
 * afterimages, corona, gauntlet lightning and the fold's light. renderModel, burn and corona read
 * that stored partial tick, so they rely on doRender having set it first in the frame. Passes that
 * change GL state take a GlSnapshot first and restore it afterwards, and fold() feeds the scaling,
 * the shadow check and the overlay brightness alike.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyLayerRenderer;
import com.veldeno.eternity.client.gl.LegacyRenderHelper;
import com.veldeno.eternity.client.gl.LegacyRenderLiving;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.compat.InfinityStones;
import com.veldeno.eternity.entity.EntityMagus;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Pose timing in this renderer is read from clientPoseTicks, compared either with fixed tick marks
 * or with the pose's ticks() length.
 */
@OnlyIn(Dist.CLIENT)
public class RenderMagus extends LegacyRenderLiving<EntityMagus> {

    private static final ResourceLocation SKIN = new ResourceLocation("eternity", "textures/entity/magus.png");
    /**
     * Used instead of SKIN whenever asleep() holds, so a STIR pose switches between the two
     * textures partway through.
     */
    private static final ResourceLocation SLEEPER = new ResourceLocation("eternity", "textures/entity/magus_sleeper.png");
    /**
     * Shared by the power tint, the aura shells and the afterimages; the colour and alpha set
     * before each draw are what tell them apart.
     */
    private static final ResourceLocation POWER = new ResourceLocation("eternity", "textures/entity/magus_power.png");
    /**
     * Drawn additively with depth writes off, at an alpha of 1 when crowned and otherwise rising
     * with power.
     */
    private static final ResourceLocation GLOW = new ResourceLocation("eternity", "textures/entity/magus_glow.png");

    /**
     * RGB triples without alpha, so each use supplies its own alpha; in the layered strips and
     * aura shells WHITE is the innermost layer and DEEP the outermost.
     */
    static final float[] WHITE = {0.96F, 0.92F, 1.0F};
    static final float[] VIOLET = {0.72F, 0.46F, 1.0F};
    static final float[] DEEP = {0.42F, 0.18F, 0.86F};

    /**
     * Body scale in both preRenderCallback and the afterimages, and the factor that turns model
     * heights such as CENTRE into world heights for the effects.
     */
    private static final float SCALE = 1.08F;
    /**
     * Height of the pivot for the fold scaling and for the body's pitch and roll; the effects
     * multiply it by SCALE to find the body centre in world space.
     */
    private static final float CENTRE = 1.1F;
    /**
     * Share of a fold pose at which the body is a line: VANISH and BLINK_OUT reach it at progress
     * 0.62, while APPEAR and BLINK_IN leave it at 1 - 0.62 = 0.38, so both spend a 0.38 share of
     * the pose fully folded.
     */
    private static final float LINE_AT = 0.62F;

    // when set, only the model is drawn, without the world-space effects
    public static boolean portrait;
    /**
     * Partial tick of the current doRender call; renderModel, burn and corona get no partial tick
     * as a parameter, so they read this one.
     */
    private float partial;

    public RenderMagus(EntityRendererProvider.Context manager) {
        // mainModel is cast back to ModelMagus in model(), so the model passed here has to stay a
        // ModelMagus.
        super(manager, new ModelMagus(), 0.45F);
        addLayer(new Hands());
        addLayer(new Held());
    }

    @Override
    protected ResourceLocation getEntityTexture(EntityMagus entity) {
        return asleep(entity) ? SLEEPER : SKIN;
    }

    /**
     * && binds tighter than ||, so the tick window applies to STIR only: SLEEP always counts as
     * asleep, while STIR counts as asleep before tick 12 and after tick 52, e.g. awake at tick 30
     * but asleep at tick 5 or 60.
     */
    private static boolean asleep(EntityMagus entity) {
        int t = entity.clientPoseTicks;
        return entity.pose() == EntityMagus.Pose.SLEEP
            || entity.pose() == EntityMagus.Pose.STIR
                && (t < 12 || t > 52);
    }

    /**
     * The cast is unchecked; it holds because the constructor passes a ModelMagus.
     */
    private ModelMagus model() {
        return (ModelMagus) mainModel;
    }

    /**
     * How far the body has folded away, 0 (whole) to 1 (gone). VANISH and
     * BLINK-OUT fold to the line and stay folded past it; APPEAR and
     * BLINK-IN stay folded at first, then open back out from it.
     */
    private static float fold(EntityMagus entity, float partialTicks) {
        EntityMagus.Pose pose = entity.pose();
        float t = entity.clientPoseTicks + partialTicks;

        switch (pose) {
            case VANISH: case BLINK_OUT: {
                // k is the share of the pose played so far; for a 40-tick pose at t = 20, k = 0.5,
                // which gives smooth(0.5 / 0.62), and from k = 0.62 on the result stays 1.
                float k = t / pose.ticks();
                return k >= LINE_AT ? 1 : smooth(k / LINE_AT);
            }
            case APPEAR: case BLINK_IN: {
                float k = t / pose.ticks();
                // Mirrored timing: fully folded while k <= 0.38, then opening over the remaining
                // 0.62 of the pose; at k = 0.69 the outBack argument is (0.69 - 0.38) / 0.62 =
                // 0.5.
                return k <= 1 - LINE_AT ? 1 : 1 - outBack((k - (1 - LINE_AT)) / LINE_AT);
            }
            // Any other pose counts as whole, so the scaling, the shadow check and the overlays
            // see no fold.
            default: return 0;
        }
    }

    /**
     * Easing curves taken from ModelAdamWarlock, so the fold timing here follows the same curves
     * as that model.
     */
    private static float smooth(float x) { return ModelAdamWarlock.smooth(x); }
    private static float outBack(float x) { return ModelAdamWarlock.outBack(x); }

    @Override
    protected void preRenderCallback(EntityMagus entity, float partialTicks) {
        // the fold: about the centre height, the body narrows toward a line
        // while it stretches taller
        float amount = Mth.m_14036_(fold(entity, partialTicks), -0.2F, 1.0F);
        // amount is held to [-0.2, 1]. Width never drops below 3% of SCALE, and only positive
        // amounts stretch the height. At amount 0.5 the width is 1.08 * 0.5 = 0.54 and the height
        // 1.08 * 1.275 = 1.377; at -0.2 the width grows to 1.296 while the height stays 1.08.
        float across = SCALE * Math.max(0.03F, 1 - amount);
        float tall = SCALE * (1 + 0.55F * Math.max(0, amount));

        // The translate pair around the scale moves the fixed point of the scaling off the origin,
        // so the body narrows and stretches about the pivot height rather than about the model
        // origin.
        LegacyGL.translate(0, -CENTRE, 0);
        LegacyGL.scale(across, tall, across);
        LegacyGL.translate(0, CENTRE, 0);
    }

    /**
     * Yaw as usual, then the body's pitch and roll applied about its centre
     * height rather than about its feet.
     */
    @Override
    protected void applyRotations(EntityMagus entity, float ageInTicks, float rotationYaw, float partialTicks) {
        // Yaw is applied first, about the origin, so the pitch and roll below tilt the body within
        // its own facing direction.
        LegacyGL.rotate(180 - rotationYaw, 0, 1, 0);

        // Pitch and roll are interpolated by partialTicks between the prev and current fields, so
        // the tilt moves smoothly between ticks.
        float pitch = entity.prevBodyPitch + (entity.bodyPitch - entity.prevBodyPitch) * partialTicks;
        float roll = entity.prevBodyRoll + (entity.bodyRoll - entity.prevBodyRoll) * partialTicks;
        // Same translate-rotate-translate pattern as the fold, putting the pivot at CENTRE;
        // without it the body would tip about the model origin.
        LegacyGL.translate(0, CENTRE, 0);
        LegacyGL.rotate(-pitch, 1, 0, 0);
        LegacyGL.rotate(roll, 0, 0, 1);
        LegacyGL.translate(0, -CENTRE, 0);
    }

    @Override
    public void doRender(EntityMagus entity, double x, double y, double z, float entityYaw, float partialTicks) {
        // Has to be set before super.doRender, because the model-pass overrides read it during
        // that call.
        this.partial = partialTicks;

        float folded = fold(entity, partialTicks);
        // while away, the body, afterimages, corona and gauntlet effects are
        // skipped; only the folding effect is still drawn
        boolean away = entity.isAway();
        // The 0.999 threshold skips a model that would be drawn as a zero-width line; the effects
        // below still run.
        if (!away && folded < 0.999F)
            super.doRender(entity, x, y, z, entityYaw, partialTicks);

        // A portrait wants only the model, and when m_20145_ returns true no effects are drawn.
        if (entity.m_20145_() || portrait)
            return;

        // at is the render position passed in; base is the interpolated world position, which
        // afterimages subtract from stored world positions to place each image relative to at.
        Vec3 at = new Vec3(x, y, z);
        Vec3 base = new Vec3(
                entity.f_19790_ + (entity.m_20185_() - entity.f_19790_) * partialTicks,
                entity.f_19791_ + (entity.m_20186_() - entity.f_19791_) * partialTicks,
                entity.f_19792_ + (entity.m_20189_() - entity.f_19792_) * partialTicks);

        // Everything changed from here on is undone by restoring this snapshot after popMatrix.
        GlSnapshot before = GlSnapshot.take();
        LegacyGL.pushMatrix();
        LegacyGL.disableLighting();
        LegacyGL.disableFog();
        LegacyGL.disableCull();
        LegacyGL.shadeModel(GL11.GL_SMOOTH);
        // 240, 240 is the brightest lightmap coordinate, so the effects are drawn full bright
        // whatever the world light.
        LegacyGL.setLightmapTextureCoords(GL13.GL_TEXTURE2,
                240.0F, 240.0F);

        // Afterimages set up their own textured additive state, so they run before
        // WarlockFx.additive() changes the state for the corona, lightning and fold effects.
        if (!away)
            afterimages(entity, at, base);

        WarlockFx.additive();
        if (!away) {
            corona(entity, at);
            if (entity.pose() == EntityMagus.Pose.POWER
                    || entity.pose() == EntityMagus.Pose.SNAP)
                gauntletFx(entity, at, partialTicks);
        }
        // Runs even while away, so the fold light can show with no body drawn.
        folding(entity, at, partialTicks);

        LegacyGL.popMatrix();
        before.restore();
    }

    @Override
    public void doRenderShadowAndFire(Entity entity, double x, double y, double z,
            float yaw, float partialTicks) {
        // Shadow and fire are drawn only while the body is present and less than half folded.
        EntityMagus m = (EntityMagus) entity;
        if (!m.isAway() && fold(m, partialTicks) < 0.5F)
            super.doRenderShadowAndFire(entity, x, y, z, yaw, partialTicks);
    }

    @Override
    protected boolean canRenderName(EntityMagus entity) {
        return false;
    }

    @Override
    protected void renderModel(EntityMagus entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, float scaleFactor) {
        // The base model is drawn first; each pass below redraws the same pose over it.
        super.renderModel(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scaleFactor);

        if (entity.m_20145_())
            return;

        // Uses the partial field rather than a parameter, so this interpolates correctly only
        // after doRender has stored it.
        float power = entity.prevPower + (entity.power - entity.prevPower) * partial;
        float folded = fold(entity, partial);
        // white is the larger of a power term, whose easing argument reaches 1 at power 1.15, and
        // a fold term that saturates once the fold reaches 0.4 (0.4 * 2.5 = 1).
        float white = Math.max(smooth((power - 0.55F) / 0.6F) * 0.85F,
                Math.min(1, folded * 2.5F)); // the folding body burns bright

        GlSnapshot before = GlSnapshot.take();
        LegacyGL.enableBlend();
        // LEQUAL lets each redraw of the same geometry pass the depth test at exactly the depth
        // the base model wrote.
        LegacyGL.depthFunc(GL11.GL_LEQUAL);

        // The burn layers go under the power tint and the glow, and burn() also scales their
        // alpha.
        if (entity.burn() > 0)
            burn(entity, ageInTicks, scaleFactor);

        if (white > 0.01F) {
            // The power tint uses normal alpha blending, so it whitens the body instead of adding
            // light.
            bindTexture(POWER);
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            LegacyGL.color(1, 1, 1, white);
            model().renderPose(scaleFactor);
        }

        // the glow layers, self-lit and additive
        LegacyGL.disableLighting();
        // Depth writes stay off for the glow and aura passes so the translucent layers don't hide
        // each other; the snapshot restore at the end of the method deals with the state.
        LegacyGL.depthMask(false);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        LegacyGL.setLightmapTextureCoords(GL13.GL_TEXTURE2,
                240, 240);

        // no glow while asleep; full glow when crowned
        if (!asleep(entity)) {
            bindTexture(GLOW);
            // Alpha is 1 when crowned; otherwise it is 0.55 plus half the power, capped at 1, so
            // power 0.6 gives 0.85 and power 0.9 or more gives 1.
            float gem = entity.isCrowned() ? 1 : 0.55F;
            LegacyGL.color(1, 1, 1, Math.min(1, gem + 0.5F * power));
            model().renderPose(scaleFactor);
        }

        // the aura: the model redrawn as three enlarged, front-culled shells
        float aura = Math.max(smooth((power - 0.3F) / 0.6F) * Math.min(1.25F, power),
                folded);
        // aura is the larger of a power term, capped through min(1.25, power), and the raw fold,
        // so a folding body gets the shells even at zero power.
        if (aura > 0.01F) {
            bindTexture(POWER);
            LegacyGL.enableCull();
            // Culling front faces leaves only the inner back faces of each enlarged shell, so it
            // reads as an outline around the body instead of a cover over it.
            LegacyGL.cullFace(LegacyGL.CullFace.FRONT);
            float[] alphas = {0.6F, 0.32F, 0.15F};
            float[][] colours = {WHITE, VIOLET, DEEP};
            for (int i = 0; i < alphas.length; i++) {
                // Base sizes are 1.05, 1.115 and 1.18, each with a time-varying term scaled by
                // 0.012 * (1 + i), so outer shells wobble more, each on its own phase offset of
                // 2.1 per shell.
                float size = 1.05F + i * 0.065F
                        + 0.012F * Mth.m_14031_(ageInTicks * 0.7F + i * 2.1F) * (1 + i);
                LegacyGL.pushMatrix();
                // Scaling happens about a fixed height of 0.401 rather than the origin, with the
                // same translate pair pattern used for the fold.
                LegacyGL.translate(0, 0.40100002F, 0);
                LegacyGL.scale(size, size, size);
                LegacyGL.translate(0, -0.40100002F, 0);
                LegacyGL.color(colours[i][0], colours[i][1],
                        colours[i][2], alphas[i] * aura);
                model().renderPose(scaleFactor);
                LegacyGL.popMatrix();
            }
        }

        // Returns GL state to the snapshot taken before the overlay passes.
        before.restore();
    }

    // ------------------------------------------------------------------
    //  Burn overlay
    // ------------------------------------------------------------------

    private void burn(EntityMagus entity, float ageInTicks, float scaleFactor) {
        // Three textures are read from MagusBurn.layers(): a base layer at index 0 with normal
        // blending, then an additive glow at 1 and an additive flare at 2.
        ResourceLocation[] layers = MagusBurn.layers();
        // since counts ticks, including the partial tick, from burntAt up to f_19797_; it drives
        // both fades below.
        float since = entity.f_19797_ - entity.burntAt + partial;

        // the flare layer fades out over the first 60 ticks
        float flare = Math.max(0, 1 - since / 60);
        // the glow decays toward a steady level and flickers slowly
        float glow = Mth.m_14036_((0.55F + 0.45F * (float) Math.exp(-since / 280))
                * (0.82F + 0.18F * Mth.m_14031_(ageInTicks * 0.11F)), 0, 1)
                * entity.burn();

        // The base burn layer is alpha-blended over the skin at the full burn() strength.
        bindTexture(layers[0]);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.color(1, 1, 1, entity.burn());
        model().renderPose(scaleFactor);

        LegacyGL.disableLighting();
        LegacyGL.depthMask(false);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        LegacyGL.setLightmapTextureCoords(GL13.GL_TEXTURE2,
                240, 240);

        bindTexture(layers[1]);
        LegacyGL.color(1, 1, 1, glow);
        model().renderPose(scaleFactor);

        // Example: at since = 30 the flare is 0.5 and drawn at 0.25 alpha, gone at 60; the glow's
        // decay factor starts at 1.0 and settles toward 0.55, about 0.55 + 0.45 * 0.37 ≈ 0.72 at
        // 280 ticks.
        if (flare > 0.01F) {
            bindTexture(layers[2]);
            LegacyGL.color(1, 1, 1, flare * flare);
            model().renderPose(scaleFactor);
        }

        // Puts back what the power tint after this expects: depth writes and lighting on, white
        // colour, and the lightmap from contextLight(), split into its low 16 bits and the part
        // above them; e.g. 15728880 gives 240 and 240.
        LegacyGL.depthMask(true);
        LegacyGL.enableLighting();
        int light = LegacyGL.contextLight();
        LegacyGL.setLightmapTextureCoords(GL13.GL_TEXTURE2,
                light % 65536, light / 65536);
        LegacyGL.color(1, 1, 1, 1);
    }

    // ------------------------------------------------------------------
    //  Afterimages
    // ------------------------------------------------------------------

    /**
     * Faint copies of the body re-posed at earlier recorded positions,
     * drawn additively in violet.
     */
    private void afterimages(EntityMagus entity, Vec3 at, Vec3 base) {
        // Fewer than three stored frames is treated as no trail.
        if (entity.trailCount < 3)
            return;

        LegacyGL.enableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        LegacyGL.depthMask(false);
        LegacyGL.enableCull();
        bindTexture(POWER);

        // every other stored frame, up to four of them
        for (int k = 1; k <= 7 && k < entity.trailCount; k += 2) {
            // Each trail entry is read as position (indices 0 to 2), yaw (3), pitch (4), roll (5)
            // and heat (6).
            double[] h = entity.trail[k];
            float heat = (float) h[6];
            if (heat < 0.05F)
                continue; // too faint to draw
            // where is the image centre relative to the camera-relative at, so its length is the
            // image's distance from the camera.
            Vec3 where = new Vec3(at.f_82479_ + h[0] - base.f_82479_,
                    at.f_82480_ + h[1] - base.f_82480_ + CENTRE,
                    at.f_82481_ + h[2] - base.f_82481_);
            // older frames are fainter, and images close to the camera fade out
            float alpha = heat * 0.42F * (1 - (k - 1) / 8F)
                    * (float) Mth.m_14008_((where.m_82553_() - 1) / 3, 0, 1);
            // Example: heat 1 at k = 3 and 2.5 blocks away gives 1 * 0.42 * 0.75 * 0.5 ≈ 0.16;
            // within one block of the camera the alpha is 0 and the image is skipped.
            if (alpha < 0.01F)
                continue;

            LegacyGL.pushMatrix();
            // The transform repeats applyRotations with the stored yaw, pitch and roll;
            // scale(-SCALE, -SCALE, SCALE) mirrors x and y and the 1.501 shift moves the origin
            // before the model is drawn at a scale factor of 0.0625, one sixteenth.
            LegacyGL.translate(at.f_82479_ + h[0] - base.f_82479_,
                    at.f_82480_ + h[1] - base.f_82480_,
                    at.f_82481_ + h[2] - base.f_82481_);
            LegacyGL.rotate(180 - (float) h[3], 0, 1, 0);
            LegacyGL.translate(0, CENTRE, 0);
            LegacyGL.rotate(-(float) h[4], 1, 0, 0);
            LegacyGL.rotate((float) h[5], 0, 0, 1);
            LegacyGL.translate(0, -CENTRE, 0);
            LegacyGL.scale(-SCALE, -SCALE, SCALE);
            LegacyGL.translate(0, -1.501F, 0);
            LegacyGL.color(VIOLET[0], VIOLET[1], VIOLET[2], alpha);
            model().renderPose(0.0625F);
            LegacyGL.popMatrix();
        }

        // Only colour and culling are reset here; blend and depth mask are left to the snapshot in
        // doRender.
        LegacyGL.color(1, 1, 1, 1);
        LegacyGL.disableCull();
    }

    // ------------------------------------------------------------------
    //  The corona
    // ------------------------------------------------------------------

    private void corona(EntityMagus entity, Vec3 at) {
        float power = entity.prevPower + (entity.power - entity.prevPower) * partial;
        // The easing argument reaches 1 at power 1.0, and the min(1.3, power) factor lets strength
        // pass 1 when power is above 1.
        float strength = smooth((power - 0.35F) / 0.65F) * Math.min(1.3F, power);
        if (strength < 0.02F)
            return;

        // Body centre in world units: CENTRE scaled by SCALE, above at.
        Vec3 c = at.m_82520_(0, CENTRE * SCALE, 0);

        // pushed away from the camera so it sits behind him
        Vec3 behind = c.m_82549_(c.m_82541_().m_82490_(0.7));
        WarlockFx.glow(behind, 1.3 + 0.5 * strength,
                VIOLET, 0.16F * strength);
        WarlockFx.glow(behind, 2.3 * strength, DEEP, 0.08F * strength);

        // spiked stars appear only at higher strength
        float time = entity.f_19797_ + partial;
        // f_19797_ / 2 is integer division, so the star seeds change every second tick and the
        // spikes jump rather than slide; m_19879_() is added to the first seed so two entities
        // differ.
        long flicker = entity.f_19797_ / 2;
        // The easing argument for spikes reaches 1 at strength 0.9, so the stars fade in near full
        // strength.
        float spikes = smooth((strength - 0.5F) / 0.4F);
        // The two stars turn in opposite directions, at rates of 0.015 and -0.025 per tick.
        WarlockFx.star(behind, 0.45, 1.1 + 0.5 * strength, 16,
                flicker * 7919L + entity.m_19879_(), time * 0.015F,
                VIOLET, 0.26F * spikes);
        WarlockFx.star(behind, 0.4, 0.8 + 0.3 * strength, 10,
                flicker * 104729L, -time * 0.025F, WHITE, 0.2F * spikes);
    }

    // ------------------------------------------------------------------
    //  The folding
    // ------------------------------------------------------------------

    /**
     * The fold drawn as light. VANISH and BLINK-OUT narrow to a vertical
     * line and flash out of it; APPEAR and BLINK-IN flash in and widen back
     * out. Rings spread after the flash, and streaks rush along the fold.
     */
    private void folding(EntityMagus entity, Vec3 at, float partialTicks) {
        EntityMagus.Pose pose = entity.pose();
        boolean out = pose == EntityMagus.Pose.VANISH
                || pose == EntityMagus.Pose.BLINK_OUT;
        boolean in = pose == EntityMagus.Pose.APPEAR
                || pose == EntityMagus.Pose.BLINK_IN;
        if (!out && !in)
            return;

        // progress is played ticks over the pose length, and drawing continues up to 1.6, so the
        // rings can finish after progress passes 1.
        float length = pose.ticks();
        float progress = (entity.clientPoseTicks + partialTicks) / length;
        if (progress > 1.6F)
            return;

        // a blink is smaller than a full vanishing
        boolean big = pose == EntityMagus.Pose.VANISH || pose == EntityMagus.Pose.APPEAR;
        // Big folds are 3.6 * 1.08 ≈ 3.89 tall and blinks 3.0 * 1.08 = 3.24; the line runs from
        // foot, 0.4 below at, up by that height.
        double tall = (big ? 3.6 : 3.0) * SCALE;
        Vec3 foot = at.m_82520_(0, -0.4, 0);
        Vec3 head = foot.m_82520_(0, tall, 0);
        Vec3 mid = at.m_82520_(0, CENTRE * SCALE, 0);

        // brightness and width of the vertical line
        float line;
        double width;
        // Out: brightness rises over progress 0 to 0.62 and falls over 0.62 to 1.15, while width
        // narrows linearly from 0.5 to 0.2 by 0.62, then eases toward 0 by 1.0; at progress 0.31
        // the width is 0.5 - 0.3 * 0.5 = 0.35.
        if (out) {
            line = progress < LINE_AT
                    ? smooth(progress / LINE_AT)
                    : 1 - smooth((progress - LINE_AT) / (1.15F - LINE_AT));
            width = progress < LINE_AT
                    ? 0.5 - 0.3 * progress / LINE_AT
                    : 0.2 * (1 - smooth((progress - LINE_AT) / (1 - LINE_AT)));
        } else {
            // In: the mirror image. Brightness rises until 0.38 and falls by 1.0; width eases from
            // 0 up to 0.2 by 0.38, then widens linearly to 0.5 at 1.0. At progress 0.69 it is 0.2
            // + 0.3 * 0.31 / 0.62 = 0.35.
            line = progress < 1 - LINE_AT
                    ? smooth(progress / (1 - LINE_AT))
                    : 1 - smooth((progress - (1 - LINE_AT)) / (1 - (1 - LINE_AT)));
            width = progress < 1 - LINE_AT
                    ? 0.2 * smooth(progress / (1 - LINE_AT))
                    : 0.2 + 0.3 * (progress - (1 - LINE_AT)) / (1 - (1 - LINE_AT));
        }

        // The thresholds skip the strips once the line is dim or thinner than 0.005.
        if (line > 0.01F && width > 0.005) {
            // three layered strips, widest and darkest outside
            WarlockFx.strip(foot, head, width * 3, DEEP, 0.35F * line);
            WarlockFx.strip(foot, head, width * 1.6, VIOLET, 0.6F * line);
            WarlockFx.strip(foot, head, width * 0.5, WHITE, 0.95F * line);
        }

        // the flash, brightest at the pivot moment
        float since = progress - (out ? LINE_AT : 1 - LINE_AT);
        // since is measured from the pivot, 0.62 for out and 0.38 for in; the flash is 1 at the
        // pivot and 0 at 0.2 either side, so since = -0.05 gives 0.75.
        if (since > -0.1F) {
            float flash = Math.max(0, 1 - Math.abs(since) * 5);
            WarlockFx.glow(mid, (big ? 3.2 : 2.0) * flash + 0.3,
                    WHITE, 0.9F * flash);
            WarlockFx.glow(mid, (big ? 6.0 : 3.5) * flash, VIOLET, 0.35F * flash);

            // after the pivot, expanding rings that fade out by the end
            if (since > 0) {
                // ratio runs from 0 at the pivot to 1 at progress 1.6, and grow = 1 - (1 -
                // ratio)^3 starts fast and slows; at ratio 0.5, grow is 0.875 and fade 0.5, so a
                // big white ring has radius 7 * 0.875 + 0.3 ≈ 6.43 and alpha 0.7 * 0.25 = 0.175.
                float ratio = since / (1.6F - (out ? LINE_AT : 1 - LINE_AT));
                double grow = 1 - Math.pow(1 - Math.min(1, ratio), 3);
                float fade = 1 - Math.min(1, ratio);
                WarlockFx.ring(mid, new Vec3(0, 1, 0),
                        (big ? 7.0 : 3.5) * grow + 0.3, 0.4 + 0.6 * grow,
                        WHITE, 0.7F * fade * fade);
                WarlockFx.ring(mid.m_82520_(0, 0.4, 0), new Vec3(0, 1, 0),
                        (big ? 5.0 : 2.5) * grow + 0.2, 0.5, VIOLET, 0.5F * fade);
                // Only big folds add this third ring, whose horizontal axis is turned by the
                // negated m_146908_ angle through m_82524_, so its plane is vertical.
                if (big)
                    WarlockFx.ring(mid, new Vec3(1, 0, 0).m_82524_(
                            (float) Math.toRadians(-entity.m_146908_())),
                            4.0 * grow + 0.2, 0.3, VIOLET, 0.35F * fade);
            }
        }

        // streaks rushing in toward the centre (out) or away from it (in);
        // the seed changes every 40 ticks
        if (progress < (out ? LINE_AT : 1 - LINE_AT) + 0.15F) {
            // The seed depends on the entity and on f_19797_ / 40, so each frame redraws the same
            // streak layout until the 40-tick window rolls over, instead of flickering.
            Random rand = new Random(
                    entity.m_19879_() * 31L + entity.f_19797_ / 40);
            int count = big ? 22 : 10;
            // travel goes from 0 to 1 for out, so streaks close in on mid, and from 1 to 0 for in,
            // so they move outward.
            float travel = out
                    ? smooth(progress / LINE_AT)
                    : 1 - smooth(progress / (1 - LINE_AT));
            for (int i = 0; i < count; i++) {
                double angle = rand.nextDouble() * Math.PI * 2;
                double lift = (rand.nextDouble() - 0.3) * tall * 0.8;
                double far = (big ? 3.5 : 2.0) + rand.nextDouble() * 2;
                // Example for a big fold with far = 4.5 and travel 0.5: the streak runs from 2.25
                // to 0.85 from the centre; its inner end never comes closer than 0.05.
                double r0 = far * (1 - travel);
                double r1 = Math.max(0.05, r0 - (big ? 1.4 : 0.9));
                Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                Vec3 s0 = mid.m_82549_(dir.m_82490_(r0))
                        .m_82520_(0, lift * (1 - travel * 0.6), 0);
                Vec3 s1 = mid.m_82549_(dir.m_82490_(r1))
                        .m_82520_(0, lift * (1 - travel * 0.6), 0);
                // Alpha peaks at 0.8 when travel is 0.5 and drops to 0.16 at either end.
                float alpha = (1 - Math.abs(travel - 0.5F) * 1.6F) * 0.8F;
                WarlockFx.strip(s0, s1, 0.05, 0.03, VIOLET, WHITE, 0, alpha);
            }
        }
    }

    // ------------------------------------------------------------------
    //  Gauntlet lightning
    // ------------------------------------------------------------------

    /** Blue, orange, red, green, purple, yellow. */
    static final float[][] STONE_COLOURS = {
            {0.30F, 0.55F, 1.00F}, {1.00F, 0.55F, 0.10F}, {1.00F, 0.15F, 0.15F},
            {0.20F, 1.00F, 0.35F}, {0.75F, 0.25F, 1.00F}, {1.00F, 0.85F, 0.20F}
    };

    /**
     * Where his fist is, this frame, relative to the camera.
     */
    private static Vec3 fist(EntityMagus entity, Vec3 at, float partialTicks) {
        // Yaw is interpolated from f_19859_ toward m_146908_, with the difference passed through
        // Mth.m_14177_; forward below is built from Mth.m_14031_ and Mth.m_14089_ of it.
        float yaw = (float) Math.toRadians(entity.f_19859_
                + Mth.m_14177_(entity.m_146908_() - entity.f_19859_) * partialTicks);
        // right is (-z, x) of forward
        Vec3 forward = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);

        // Example: at tick 7 of SNAP, up = 0.5, so the fist sits (1.5 + 0.625) * 1.08 ≈ 2.30 up,
        // 0.395 forward and 0.36 right.
        if (entity.pose() == EntityMagus.Pose.SNAP) {
            // the fist rises over the first 14 ticks of the snap
            float up = Math.min(1, (entity.clientPoseTicks + partialTicks) / 14F);
            return at.m_82520_(0, (1.5 + 1.25 * up) * SCALE, 0)
                    .m_82549_(forward.m_82490_(0.55 * (1 - up) + 0.12))
                    .m_82549_(right.m_82490_(0.36));
        }

        // otherwise held out in front at chest height
        return at.m_82520_(0, 1.48F * SCALE, 0)
                .m_82549_(forward.m_82490_(0.62F * SCALE))
                .m_82549_(right.m_82490_(0.04));
    }

    /**
     * Draws the fist's light, an arc crawling up the arm, random jumps, a head surge and, in SNAP,
     * a flash; the arc and the jumps share one seeded Random, so the order of draws decides each
     * bolt's shape.
     */
    private void gauntletFx(EntityMagus entity, Vec3 at, float partialTicks) {
        float t = entity.clientPoseTicks + partialTicks;
        boolean snap = entity.pose() == EntityMagus.Pose.SNAP;
        // Outside SNAP, k rises linearly from 0 to 1 over 400 ticks, so tick 200 gives 0.5; SNAP
        // uses 1 throughout.
        float k = snap ? 1 : Mth.m_14036_(t / 400F, 0, 1); // the power climbs
        Vec3 hand = fist(entity, at, partialTicks);
        float time = entity.f_19797_ + partialTicks;
        // The pulse rate grows from 0.3 to 0.8 as k rises.
        float beat = 0.5F + 0.5F * Mth.m_14031_(time * (0.3F + 0.5F * k));

        // light at the fist, faded when it is close to the camera
        float near = (float) Mth.m_14008_((hand.m_82553_() - 0.8) / 2, 0, 1);
        WarlockFx.glow(hand, 0.2 + 0.2 * k + 0.08 * beat,
                WarlockFx.WHITE, (0.55F + 0.35F * k) * near);
        WarlockFx.glow(hand, 0.5 + 0.8 * k, WarlockFx.GOLD, (0.2F + 0.25F * k) * near);

        // one star per stone colour, alternating spin direction
        for (int i = 0; i < STONE_COLOURS.length; i++) {
            float[] colour = STONE_COLOURS[i];
            WarlockFx.star(hand, 0.05, 0.4 + 1.4 * k * (0.7 + 0.3 * Mth.m_14031_(time * 0.2F + i)),
                    5, entity.f_19797_ / 3 * 977L + i * 31L,
                    time * 0.02F * (i % 2 == 0 ? 1 : -1) + i,
                    colour, (0.12F + 0.3F * k) * near);
        }

        // Unlike in fist, this yaw is read from m_146908_ without interpolation.
        float yaw = (float) Math.toRadians(entity.m_146908_());
        Vec3 forward = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);

        // the surge rises around tick 105 and falls away after tick 330,
        // pulling the lightning up to the head
        float surge = snap ? 0 : smooth((t - 105) / 22)
                * (1 - smooth((t - 330) / 36));
        // Joints for the lightning path: the elbow is the midpoint of hand and shoulder, pushed
        // 0.18 right and 0.22 down, while neck and head lean back as surge grows.
        Vec3 shoulder = at.m_82520_(0, 1.72F * SCALE, 0)
                .m_82549_(right.m_82490_(0.4F * SCALE));
        Vec3 elbow = hand.m_82549_(shoulder).m_82490_(0.5)
                .m_82549_(right.m_82490_(0.18)).m_82520_(0, -0.22, 0);
        Vec3 neck = at.m_82520_(0, 1.9F * SCALE, 0)
                .m_82549_(forward.m_82490_(-0.05 - 0.12 * surge));
        Vec3 head = at.m_82520_(0, 2.18F * SCALE, 0)
                .m_82549_(forward.m_82490_(0.05 - 0.3 * surge));
        // SNAP uses three points (two segments); otherwise there are five points (four segments).
        Vec3[] path = snap
                ? new Vec3[]{hand, elbow, shoulder}
                : new Vec3[]{hand, elbow, shoulder, neck, head};
        // how many segments of the path the lightning has crawled along
        float crawl = snap ? 1
                : Mth.m_14036_((t - 18) / 92, 0, 1) * (path.length - 1);
        // Seeded from f_19797_ / 2 and m_19879_(), so the bolts reshape every second tick.
        Random rand = new Random(entity.f_19797_ / 2 * 7919L
                + entity.m_19879_());

        // Whole segments are drawn up to floor(crawl), and a partial one stops at the fractional
        // share: with crawl 2.5, segments 0 and 1 are full, segment 2 reaches halfway and gets the
        // tip glow.
        for (int i = 0; i < path.length - 1 && i < crawl; i++) {
            float part = Math.min(1, crawl - i);
            Vec3 from = path[i];
            Vec3 to = from.m_82549_(path[i + 1].m_82546_(from).m_82490_(part));
            // Segment colours rotate through the six stones every fourth tick.
            float[] colour = STONE_COLOURS[(i + entity.f_19797_ / 4) % STONE_COLOURS.length];
            float arcAlpha = (0.55F + 0.45F * beat) * near;

            WarlockFx.strip(from, to, 0.16, colour, 0.35F * arcAlpha);
            WarlockFx.strip(from, to, 0.05, WarlockFx.WHITE, 0.8F * arcAlpha);

            MagusFx.arc(from, to, rand, 0.035, 0.9F * near);
            MagusFx.arc(from, to, rand, 0.02, 0.6F * near); // a second, narrower bolt

            // the crawling tip
            if (part < 1) {
                WarlockFx.glow(to, 0.35 + 0.1 * beat, WarlockFx.WHITE, 0.9F * near);
                WarlockFx.glow(to, 0.8, colour, 0.4F * near);
            }
        }

        // ... plus a few random jumps
        int arcs = 1 + (int) (k * 3) + (int) (surge * 6);
        // arc origins; only the fist until the surge takes hold
        Vec3[] from = {
            hand, shoulder, neck, head,
                at.m_82520_(0, 1.2F * SCALE, 0)
        };
        // The count is 1 + floor(3k) + floor(6 * surge), e.g. 1 + 1 + 6 = 8 at k 0.5 with full
        // surge; origins other than the fist, and an upward bias of 0.4, apply once surge passes
        // 0.2.
        for (int i = 0; i < arcs; i++) {
            Vec3 origin = surge > 0.2F ? from[rand.nextInt(from.length)] : hand;
            // Jump length is 0.6 plus a random share of 0.8 + 1.8k + 1.5 * surge, along a
            // normalised gaussian direction.
            Vec3 to = origin.m_82549_(new Vec3(rand.nextGaussian(),
                    rand.nextGaussian() * 0.7 + (surge > 0.2F ? 0.4 : 0),
                    rand.nextGaussian()).m_82541_()
                    .m_82490_(0.6 + rand.nextDouble()
                            * (0.8 + 1.8 * k + 1.5 * surge)));
            float[] colour = STONE_COLOURS[rand.nextInt(STONE_COLOURS.length)];
            MagusFx.arc(origin, to, rand, 0.03 + 0.03 * k, (0.5F + 0.5F * k) * near);
            WarlockFx.glow(to, 0.15, colour, 0.4F * near);
        }

        // The column's top rises 6 * surge above the head, set 0.6 behind it, as a wide gold strip
        // under a narrow white one.
        if (surge > 0.05F) {
            // the head flares with the surge
            WarlockFx.glow(head, 0.5 + 0.4 * beat, WarlockFx.WHITE, 0.7F * surge * near);

            // a column rising from the head
            WarlockFx.strip(head, head.m_82549_(forward.m_82490_(-0.6))
                .m_82520_(0, 6 * surge, 0),
                0.25, WarlockFx.GOLD, 0.35F * surge * near);
            WarlockFx.strip(head, head.m_82549_(forward.m_82490_(-0.6))
                .m_82520_(0, 6 * surge, 0),
                0.08, WarlockFx.WHITE, 0.7F * surge * near);
        }

        // the snap: a white flash and a spreading ring from tick 26
        if (snap) {
            // The flash starts at tick 26 and decays as e^(-0.25 * since): 4 ticks later it is
            // about 0.37 while the ring has spread to radius 1 + 4 * 1.5 = 7, and the window
            // closes 20 ticks after the start.
            float since = t - 26;
            if (since > -1 && since < 20) {
                float flash = since < 0 ? 0 : (float) Math.exp(-since * 0.25F);
                WarlockFx.glow(hand, 1.0 + 8.0 * flash, WarlockFx.WHITE, 0.95F * flash);
                WarlockFx.ring(hand, new Vec3(0, 1, 0),
                        1.0 + since * 1.5, 0.6, WarlockFx.GOLD, 0.7F * flash);
            }
        }
    }

    // ------------------------------------------------------------------
    //  Held items
    // ------------------------------------------------------------------

    static float WORN_ALONG = 7F;  // px along the forearm
    static float WORN_SIZE = 1.3F; // item scale
    static float HELD_PAST = 5F;   // extra px along when carried rather than worn

    static float WORN_X = 1F;       // px offset
    static float WORN_Y = 2F;       // px offset
    /**
     * Angles in degrees, applied after toElbow in this order: x rotation, y rotation, the offset
     * translate, then the roll about z.
     */
    static float WORN_ROT = -90F;
    static float WORN_YAW = 180F;
    static float WORN_ROLL = 0F;

    /**
     * Draws the gauntlet, worn, on the chest or carried, and a stone held
     * in the left hand while it is being slotted.
     */
    private class Held implements LegacyLayerRenderer<EntityMagus> {
        @Override
        public void doRenderLayer(EntityMagus entity, float limbSwing, float limbSwingAmount,
                                  float partialTicks, float ageInTicks, float netHeadYaw,
                                  float headPitch, float scale) {
            ItemStack gauntlet = entity.gauntlet();
            if (gauntlet.m_41619_() || entity.isAway())
                return;

            Minecraft.m_91087_();
            int how = entity.hold();
            // Returning here also skips the slotted stone drawn below.
            if (entity.pose() == EntityMagus.Pose.STRUGGLE)
                return;

            // worn when hold() is 3, or from tick 18 of DON onwards
            boolean worn = how == 3
                || (entity.pose() == EntityMagus.Pose.DON
                && entity.clientPoseTicks >= 18);

            LegacyGL.pushMatrix();
            // Rescale-normal is switched on only after the early returns, and switched off again
            // at the end of the method.
            LegacyGL.enableRescaleNormal();

            // The worn and carried branches share the same transform except for HELD_PAST, so a
            // carried gauntlet sits 7 + 5 = 12 px along the forearm instead of 7.
            if (worn) {
                model().toElbow(true, scale);
                LegacyGL.rotate(WORN_ROT, 1, 0, 0);
                LegacyGL.rotate(WORN_YAW, 0, 1, 0);
                LegacyGL.translate(
                        WORN_X / 16, WORN_Y / 16,
                        -WORN_ALONG / 16);
                LegacyGL.rotate(WORN_ROLL, 0, 0, 1);
                LegacyGL.scale(WORN_SIZE, WORN_SIZE, WORN_SIZE);
                LegacyRenderHelper.renderItem(gauntlet, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND);
            } else if (how == 1) {
                // on the chest, upright
                model().toChest(scale);
                // Offsets are multiples of scale, so they follow the model's scale factor.
                LegacyGL.translate(0, -3.6F * scale, -6.4F * scale);
                LegacyGL.rotate(180, 0, 0, 1);
                LegacyGL.rotate(-90, 0, 1, 0);
                LegacyGL.scale(0.8F, 0.8F, 0.8F);
                LegacyRenderHelper.renderItem(gauntlet, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND);
            } else {
                // otherwise carried along the right forearm, past the wrist
                model().toElbow(true, scale);
                LegacyGL.rotate(WORN_ROT, 1, 0, 0);
                LegacyGL.rotate(WORN_YAW, 0, 1, 0);
                LegacyGL.translate(
                        WORN_X / 16, WORN_Y / 16,
                        -(WORN_ALONG + HELD_PAST) / 16);
                LegacyGL.rotate(WORN_ROLL, 0, 0, 1);
                LegacyGL.scale(WORN_SIZE, WORN_SIZE, WORN_SIZE);
                LegacyRenderHelper.renderItem(gauntlet, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND);
            }

            LegacyGL.popMatrix();

            // the stone being slotted, in the left hand for the first 16
            // ticks of SLOT
            int stone = entity.slotting();
            // A negative slotting() value means no stone, and an empty stack from
            // InfinityStones.stack is skipped.
            if (stone >= 0 && entity.pose() == EntityMagus.Pose.SLOT
                    && entity.clientPoseTicks < 16) {
                ItemStack held = InfinityStones.stack(stone);
                if (!held.m_41619_()) {
                    LegacyGL.pushMatrix();
                    model().toHand(false, scale);
                    // Placed 0.6 and -0.4 model units from the left hand, scaled to 0.4 and drawn
                    // in the FIXED display context.
                    LegacyGL.translate(0, 0.6F * scale, -0.4F * scale);
                    LegacyGL.scale(0.4F, 0.4F, 0.4F);
                    LegacyRenderHelper.renderItem(held, ItemDisplayContext.FIXED);
                    LegacyGL.popMatrix();
                }
            }

            LegacyGL.disableRescaleNormal();
        }

        @Override
        public boolean shouldCombineTextures() {
            return false;
        }
    }

    // ------------------------------------------------------------------
    //  Hand glow
    // ------------------------------------------------------------------

    /**
     * Glowing stars at either hand during certain poses.
     */
    private class Hands implements LegacyLayerRenderer<EntityMagus> {
        @Override
        public void doRenderLayer(EntityMagus entity, float limbSwing, float limbSwingAmount,
                                  float partialTicks, float ageInTicks, float netHeadYaw,
                                  float headPitch, float scale) {
            // t includes the partial tick, so pose timing stays smooth between ticks.
            float t = entity.clientPoseTicks + partialTicks;

            // glow strength for each hand, per pose
            float right = 0, left = 0;
            // Strengths above 1 are allowed: CRUSH fades from a base of 1.4 after tick 56, and
            // TAKE's left hand flares to 1.2; HAMMER and BLAST ramp linearly, giving 0.5 at tick 5
            // and 1 from tick 10.
            switch (entity.pose()) {
                case POINT: right = 0.6F; break;
                case CRUSH: // builds up to tick 56, then fades out
                    right = t < 56
                            ? smooth(t / 12) * (0.6F + 0.4F * t / 56)
                            : 1.4F * (1 - smooth((t - 56) / 12));
                    break;
                case BLOCK: right = 1; break;
                case CATCH: right = 0.5F; break;
                case GUARD: left = 0.25F; break;
                case PALM: // the left hand flares before tick 9
                    left = t < 9 ? 1 : 0.3F;
                    right = 0.3F;
                    break;
                case BACKHAND: // the right hand flares before tick 11
                    right = t < 11 ? 1 : 0.3F;
                    break;
                case KNEE:
                    left = 0.4F; right = 0.4F;
                    break;
                case HAMMER: case BLAST:
                    right = left = Math.min(1, t / 10);
                    break;
                case GRIP: right = 0.35F; break;
                case TAKE:
                    right = 0.35F;
                    // the left hand flares between ticks 10 and 30
                    left = t < 10 ? 0.4F : (t < 30 ? 1.2F : 0.6F);
                    break;
                default: break;
            }
            // Checked after the switch, so an away entity draws neither hand, and nothing is set
            // up when both strengths are 0.02 or below.
            if (entity.isAway() || (right <= 0.02F && left <= 0.02F)) return;

            // The hand glow turns off textures and lighting and writes no depth; restoring the
            // snapshot undoes this.
            GlSnapshot before = GlSnapshot.take();
            LegacyGL.disableTexture2D();
            LegacyGL.disableLighting();
            LegacyGL.enableBlend();
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE);
            LegacyGL.depthMask(false);
            LegacyGL.disableCull();
            LegacyGL.shadeModel(GL11.GL_SMOOTH);
            LegacyGL.setLightmapTextureCoords(GL13.GL_TEXTURE2,
                    240.0F, 240.0F);

            // Both hands share one flicker factor, driven by ageInTicks.
            float flicker = 0.85F + 0.15F * Mth.m_14031_(ageInTicks * 1.7F);

            // side 0 is the right hand and side 1 the left, matching the boolean passed to toHand.
            for (int side = 0; side < 2; side++) {
                float strength = side == 0 ? right : left;
                if (strength <= 0.02F)
                    continue;

                LegacyGL.pushMatrix();
                model().toHand(side == 0, scale);
                // a white core inside a larger violet halo
                star(0.12F + 0.14F * strength * flicker, WHITE,
                        Math.min(1, 0.85F * strength));
                star(0.30F + 0.28F * strength * flicker, VIOLET,
                        Math.min(1, 0.40F * strength));
                LegacyGL.popMatrix();
            }

            before.restore();
        }

        /** Three perpendicular discs, opaque at the centre and fading to the rim. */
        private void star(float radius, float[] col, float alpha) {
            LegacyTessellator tessellator = LegacyTessellator.getInstance();
            LegacyBuffer buffer = tessellator.getBuffer();

            // The fans lie in the xy, xz and yz planes so the star looks round from any side; only
            // the centre vertex carries alpha and the rim has alpha 0, so each disc fades outward.
            for (int axis = 0; axis < 3; axis++) {
                buffer.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
                buffer.pos(0, 0, 0).color(col[0], col[1], col[2], alpha).endVertex();
                // 17 rim vertices, i = 0 to 16, so the last repeats the first and closes the fan.
                for (int i = 0; i <= 16; i++) {
                    double a = Math.PI * 2 * i / 16;
                    double u = Math.cos(a) * radius;
                    double v = Math.sin(a) * radius;
                    if (axis == 0)
                        buffer.pos(u, v, 0).color(col[0], col[1], col[2], 0).endVertex();
                    else if (axis == 1)
                        buffer.pos(u, 0, v).color(col[0], col[1], col[2], 0).endVertex();
                    else
                        buffer.pos(0, u, v).color(col[0], col[1], col[2], 0).endVertex();
                }
                tessellator.draw();
            }
        }

        @Override
        public boolean shouldCombineTextures() {
            return false;
        }
    }
}
