/*
 * Draws the Norse mob family with one ModelNorse per look index, and picks the skin, scale and an
 * additive glow pass for each look. doRender selects the model for the entity's look and saves the
 * partial ticks. renderModel then takes one of three paths: the tear sequence (look 9 in the TEAR
 * pose), a cross-fade from the previous look to the current one, or a normal render followed by an
 * ash overlay and a glow. Loose scraps are drawn afterwards as separate parts in world space. The
 * static portrait flag turns off morph, tear, scraps and rot skins, and is copied into
 * ModelNorse.portraitPose only while a render runs.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyRenderLiving;
import com.veldeno.eternity.entity.EntityDraugr;
import com.veldeno.eternity.entity.EntityNorse;
import com.veldeno.eternity.entity.Morph;
import com.veldeno.eternity.entity.NorseBody;
import com.veldeno.eternity.entity.NorsePose;
import com.veldeno.eternity.entity.SkinTear;
import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class RenderNorse extends LegacyRenderLiving<PathfinderMob> {

    /**
     * When set, morphing, tearing and scraps are skipped and getEntityTexture returns the plain
     * skin instead of a rot stage.
     */
    public static boolean portrait;

    /**
     * The index into NAMES is the look value, so its length bounds every look-indexed array here.
     */
    private static final String[] NAMES = {"stranger", "death", "ragna", "hrafn", "draugr", "gardener", "ayesha", "magus", "spawn", "temptress", "unveiled"};
    private static final ResourceLocation[] SKINS = new ResourceLocation[NAMES.length];

    private static final ResourceLocation DRAUGR_GLOW = new ResourceLocation("eternity", "textures/entity/norse_draugr_glow.png");
    private static final ResourceLocation GARDENER_GLOW = new ResourceLocation("eternity", "textures/entity/norse_gardener_glow.png");
    private static final ResourceLocation MAGUS_GLOW = new ResourceLocation("eternity", "textures/entity/norse_magus_glow.png");
    private static final ResourceLocation SPAWN_GLOW = new ResourceLocation("eternity", "textures/entity/norse_spawn_glow.png");
    private static final ResourceLocation UNVEILED_GLOW = new ResourceLocation("eternity", "textures/entity/norse_unveiled_glow.png");
    private static final ResourceLocation UNVEILED_BARE = new ResourceLocation("eternity", "textures/entity/norse_unveiled_bare.png");
    /**
     * Eight rot stages of the temptress; stage 0 is the plain temptress skin and stages 1 to 7
     * load their own files.
     */
    private static final ResourceLocation[] ROTS = new ResourceLocation[8];
    private static final ResourceLocation SPLITS = new ResourceLocation("eternity", "textures/entity/norse_temptress_splits.png");

    static {
        // Builds each skin path as textures/entity/norse_<name>.png in the eternity namespace.
        for (int i = 0; i < NAMES.length; i++)
            SKINS[i] = new ResourceLocation("eternity", "textures/entity/norse_" + NAMES[i] + ".png");
        ROTS[0] = SKINS[9];
        for (int i = 1; i < ROTS.length; i++)
            ROTS[i] = new ResourceLocation("eternity", "textures/entity/norse_temptress_rot" + i + ".png");
    }

    /**
     * One model per look, shared by every entity that renders with that look.
     */
    private final ModelNorse[] models = new ModelNorse[NAMES.length];
    /**
     * Partial ticks saved by doRender, because renderModel does not receive them but morph and
     * tear need them.
     */
    private float partial;

    public RenderNorse(EntityRendererProvider.Context manager) {
        // Model 0 is only an initial value; doRender replaces mainModel on every frame.
        super(manager, new ModelNorse(0), 0.4F);
        for (int i = 0; i < models.length; i++) models[i] = new ModelNorse(i);
    }

    /**
     * Entities that are not Figures, and out-of-range looks, both map to 0, so look-indexed arrays
     * are always read in bounds.
     */
    private static int look(PathfinderMob e) {
        int look = e instanceof NorseBody.Figure ? ((NorseBody.Figure) e).look() : 0;
        return look >= 0 && look < NAMES.length ? look : 0;
    }

    /**
     * Checks run in order, so a draugr whose look is 5 to 10 gets that look's size before the
     * draugr case. For look 8 with m_19879_() of 3: 3*7=21, 21%5=1, giving 0.9+0.08=0.98.
     */
    private static float size(int look, PathfinderMob entity) {
        return look == 5 || look == 6 ? 1.08F
            : look == 7 ? 1.12F
            : look == 10 ? 0.93F
            : look == 9 ? 0.88F
            : look == 8 ? 0.9F + (entity.m_19879_() * 7 % 5) * 0.08F
            : look == 3 || entity instanceof EntityDraugr ? 0.97F : 0.92F;
    }

    /**
     * The rot stage is clamped to 0..7 only for look 9; every other look uses its single skin.
     */
    private static ResourceLocation skin(int look, int rot) {
        return look == 9 ? ROTS[Math.max(0, Math.min(7, rot))] : SKINS[look];
    }

    /**
     * Needs a valid shiftFrom that differs from the current look, non-negative morph ticks, and a
     * pose other than TEAR.
     */
    private static boolean morphing(PathfinderMob e) {
        if (portrait || !(e instanceof EntityNorse)) return false;
        EntityNorse n = (EntityNorse) e;
        return n.shiftFrom >= 0 && n.shiftFrom < NAMES.length && n.shiftFrom != look(e) && n.morphTicks(0F) >= 0F && n.pose() != NorsePose.TEAR;
    }

    /**
     * Each part's progress u comes from its region. Old parts vanish once u reaches 0.5 and new
     * parts appear from 0.5. Old flesh swells and fades toward (0.65,0.35,0.55) as a=(u/0.5)^2
     * rises; for example, u=0.25 gives a=0.25. New flesh starts red, at (0.95,0.2,0.25) when x=0,
     * and whitens as it grows.
     */
    private void morph(EntityNorse e, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, float scale) {
        float t = e.morphTicks(partial);
        int from = e.shiftFrom, to = look(e);
        ModelNorse old = models[from], now = models[to];
        int seed = e.m_19879_();
        old.each(p -> {
            float u = Morph.u(Morph.region(p.boxName), t);
            p.peeled = u >= 0.5F;
            if (SkinTear.cloth(p.boxName)) {
                // Cloth on the old model shrinks and darkens linearly, reaching zero at u=0.5.
                p.grow = 1F - Math.min(1F, u / 0.5F);
                p.r = p.g = p.b = 0.15F + 0.85F * p.grow;
                return;
            }
            // Parts that have not started, or are already gone, keep their default scale and tint.
            if (u <= 0F || p.peeled) return;
            float a = u / 0.5F;
            a = a * a;
            // The phase comes from the part name and the entity id, so parts wobble out of step
            // with each other and with other entities.
            float h = (p.boxName.hashCode() + seed) * 0.37F;
            p.sx = 1F + a * (0.45F + 0.30F * Mth.m_14031_(ageInTicks * 1.9F + h));
            p.sy = 1F + a * (0.28F + 0.15F * Mth.m_14031_(ageInTicks * 1.3F + h * 2F));
            p.sz = 1F + a * (0.45F + 0.30F * Mth.m_14031_(ageInTicks * 2.3F + h * 3F));
            p.r = 1F - 0.35F * a;
            p.g = 1F - 0.65F * a;
            p.b = 1F - 0.45F * a;
        });
        now.each(p -> {
            float u = Morph.u(Morph.region(p.boxName), t);
            p.peeled = u < 0.5F;
            if (SkinTear.cloth(p.boxName)) {
                // Smoothstep over the second half; for example, u=0.875 gives x=0.75 and
                // grow=0.84375.
                float x = Math.max(0F, (u - 0.5F) / 0.5F);
                p.grow = x * x * (3F - 2F * x);
                p.r = p.g = p.b = 0.15F + 0.85F * p.grow;
                return;
            }
            // Fully grown parts keep their defaults.
            if (p.peeled || u >= 1F) return;
            float x = (u - 0.5F) / 0.5F;
            float h = (p.boxName.hashCode() + seed) * 0.53F;
            // The growth input saturates at x=2/3 (u about 0.83), while the lump term only reaches
            // zero at x=1.
            float grow = 0.45F + 0.55F * ModelAdamWarlock.outBack(Math.min(1F, x * 1.5F));
            float lump = 0.20F * (1F - x);
            p.sx = grow + lump * Mth.m_14031_(ageInTicks * 1.7F + h);
            p.sy = grow + lump * Mth.m_14031_(ageInTicks * 1.1F + h * 2F);
            p.sz = grow + lump * Mth.m_14031_(ageInTicks * 2.1F + h * 3F);
            float raw = (float) Math.pow(1F - x, 0.6F);
            p.r = 1F - 0.05F * raw;
            p.g = 1F - 0.80F * raw;
            p.b = 1F - 0.75F * raw;
        });
        // The old model is not the mainModel chosen in doRender, because shiftFrom must differ
        // from look, so its animations are set here.
        old.setLivingAnimations(e, limbSwing, limbSwingAmount, partial);
        // preRenderCallback has already scaled by the new look's size, so this ratio restores the
        // old size. From look 9 to look 6: 0.88/1.08 is about 0.815, applied about the pivot at
        // height 1.501.
        float k = size(from, e) / size(to, e);

        this.bindTexture(skin(from, e.rot()));
        LegacyGL.pushMatrix();
        LegacyGL.translate(0F, 1.501F, 0F);
        LegacyGL.scale(k, k, k);
        LegacyGL.translate(0F, -1.501F, 0F);
        old.render(e, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale);
        LegacyGL.popMatrix();

        // For the unveiled target, the bare texture is used until region 4 reaches u=0.75; the
        // glow starts earlier, at u=0.5.
        float hood = Math.max(0F, (Morph.u(4, t) - 0.5F) / 0.5F);
        this.bindTexture(to == 10 && hood < 0.5F ? UNVEILED_BARE : skin(to, e.rot()));
        now.render(e, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale);
        if (to == 10 && Morph.u(4, t) >= 0.5F) {
            // The tint is reset to white so the glow texture is not coloured by the morph tint.
            now.each(p -> p.r = p.g = p.b = 1F);
            glow(now, e, UNVEILED_GLOW, 0.7F, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale);
        }

        // Both models are shared, so the per-part changes are cleared before returning.
        old.plain();
        now.plain();
    }

    @Override
    public void doRender(PathfinderMob entity, double x, double y, double z, float entityYaw, float partialTicks) {
        // The model must be chosen before super.doRender, which renders mainModel.
        this.mainModel = models[look(entity)];
        this.partial = partialTicks;
        ModelNorse.portraitPose = portrait;
        // The finally block resets portraitPose to false even if rendering throws.
        try {
            super.doRender(entity, x, y, z, entityYaw, partialTicks);
        } finally {
            ModelNorse.portraitPose = false;
        }
        // Scraps are drawn after the body, outside its transforms, in camera-relative coordinates.
        if (entity instanceof EntityNorse && !portrait && !((EntityNorse) entity).scraps.isEmpty())
            scraps((EntityNorse) entity, x, y, z, partialTicks);
    }

    private static boolean tearing(PathfinderMob e) {
        return !portrait && e instanceof EntityNorse
            && ((EntityNorse) e).pose() == NorsePose.TEAR && look(e) == 9;
    }

    /**
     * t counts from the start of the tear state. The unveiled model is divided by 0.88 because
     * preRenderCallback has already applied the size of look 9.
     */
    private void tear(EntityNorse e, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, float scale) {
        float t = e.body().stateTicks + partial;
        ModelNorse suit = models[9], inner = models[10];
        float k = SkinTear.inner(t) / 0.88F;
        boolean headOut = SkinTear.gone("head", t);

        // An inner part is shown only where the suit part covering it has been torn away.
        inner.peel(p -> !SkinTear.gone(SkinTear.under(p), t));
        float dressed = SkinTear.dressed(t);
        inner.each(p -> {
            if (SkinTear.cloth(p.boxName)) {
                p.peeled = dressed <= 0F;
                p.grow = dressed;
                p.r = p.g = p.b = 0.15F + 0.85F * dressed;
            }
        });
        inner.setLivingAnimations(e, limbSwing, limbSwingAmount, partial);
        this.bindTexture(dressed < 0.5F ? UNVEILED_BARE : SKINS[10]);
        LegacyGL.pushMatrix();
        LegacyGL.translate(0F, 1.501F, 0F);
        LegacyGL.scale(k, k, k);
        LegacyGL.translate(0F, -1.501F, 0F);
        inner.render(e, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale);
        // The glow ramps from 0.4 to full over 30 ticks after the time in SkinTear.AT[2].
        if (headOut) glow(inner, e, UNVEILED_GLOW, 0.4F + 0.6F * Math.min(1F, (t - SkinTear.AT[2]) / 30F),
            limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale);
        LegacyGL.popMatrix();
        inner.plain();

        // Torn suit parts are hidden. The fully rotted skin is drawn first, then the splits
        // texture on top.
        suit.peel(p -> SkinTear.gone(p, t));
        this.bindTexture(ROTS[7]);
        suit.render(e, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale);
        this.bindTexture(SPLITS);
        // 516 = GL_GREATER
        LegacyGL.alphaFunc(516, Math.max(0.02F, 1F - SkinTear.split(t)));
        suit.render(e, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale);
        LegacyGL.alphaFunc(516, 0.1F);
        suit.unpeel();
    }

    /**
     * x, y and z place the entity relative to the camera, so adding the scrap's offset from the
     * interpolated entity position places the scrap the same way. Culling is off so both faces of
     * each part show.
     */
    private void scraps(EntityNorse e, double x, double y, double z, float partialTicks) {
        double ex = e.f_19854_ + (e.m_20185_() - e.f_19854_) * partialTicks;
        double ey = e.f_19855_ + (e.m_20186_() - e.f_19855_) * partialTicks;
        double ez = e.f_19856_ + (e.m_20189_() - e.f_19856_) * partialTicks;
        LegacyGL.enableRescaleNormal();
        LegacyGL.disableCull();
        for (EntityNorse.Scrap s : e.scraps) {
            // A scrap with an invalid look falls back to look 9, and unknown part names are
            // skipped.
            int look = s.look >= 0 && s.look < NAMES.length ? s.look : 9;
            Peel part = models[look].named(s.part);
            if (part == null) continue;
            double sx = s.prevX + (s.x - s.prevX) * partialTicks;
            double sy = s.prevY + (s.y - s.prevY) * partialTicks;
            double sz = s.prevZ + (s.z - s.prevZ) * partialTicks;
            this.bindTexture(skin(look, s.rot));
            LegacyGL.pushMatrix();
            LegacyGL.translate(x + sx - ex, y + sy - ey, z + sz - ez);
            // Yaw is used as stored, while pitch and roll are interpolated.
            LegacyGL.rotate(180F - s.yaw, 0F, 1F, 0F);
            LegacyGL.rotate(s.prevPitch + (s.pitch - s.prevPitch) * partialTicks, 1F, 0F, 0F);
            LegacyGL.rotate(s.prevRoll + (s.roll - s.prevRoll) * partialTicks, 0F, 0F, 1F);
            float size = size(look, e);
            // Negative X and Y flip the part into the model's orientation; 0.0625 is 1/16 of a
            // block per model unit.
            LegacyGL.scale(-size, -size, size);
            part.renderOwn(0.0625F);
            LegacyGL.popMatrix();
        }
        LegacyGL.enableCull();
        LegacyGL.disableRescaleNormal();
    }

    /**
     * Draws the model a second time with additive blending, full-bright lightmap coordinates and
     * no depth writes. The previous brightness is saved and every state is restored afterwards.
     */
    private void glow(ModelNorse model, PathfinderMob entity, ResourceLocation glow, float lit,
        float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, float scale) {
        LegacyGL.enableBlend();
        LegacyGL.disableLighting();
        LegacyGL.depthMask(false);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        float lx = LegacyGL.lastBrightnessX, ly = LegacyGL.lastBrightnessY;
        LegacyGL.setLightmapTextureCoords(33986, 240F, 240F);
        this.bindTexture(glow);
        LegacyGL.color(1F, 1F, 1F, lit);
        model.render(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale);
        LegacyGL.color(1F, 1F, 1F, 1F);
        LegacyGL.setLightmapTextureCoords(33986, lx, ly);
        LegacyGL.depthMask(true);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.disableBlend();
        LegacyGL.enableLighting();
    }

    @Override
    protected ResourceLocation getEntityTexture(PathfinderMob entity) {
        int look = look(entity);
        // Rot stages apply only to look 9 Norse entities outside portrait mode.
        return look == 9 && entity instanceof EntityNorse && !portrait
            ? ROTS[((EntityNorse) entity).rot()] : SKINS[look];
    }

    @Override
    protected void preRenderCallback(PathfinderMob entity, float partialTickTime) {
        float s = size(look(entity), entity);
        LegacyGL.scale(s, s, s);
    }

    @Override
    protected void applyRotations(PathfinderMob entity, float ageInTicks, float rotationYaw, float partialTicks) {
        // Only yaw is applied; no other base rotation is added here.
        LegacyGL.rotate(180F - rotationYaw, 0F, 1F, 0F);
    }

    @Override
    protected int getColorMultiplier(PathfinderMob entity, float lightBrightness, float partialTickTime) {
        return 0;
    }

    @Override
    protected float shadowScale(PathfinderMob entity) {
        return entity instanceof EntityNorse ? ((EntityNorse) entity).getRenderSizeModifier() : 1.0F;
    }

    @Override
    protected boolean canRenderName(PathfinderMob entity) {
        return false;
    }

    @Override
    protected void renderModel(PathfinderMob entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, float scaleFactor) {
        // Tear is checked before morph. When m_20145_() is true, both branches draw nothing and
        // still return.
        if (tearing(entity)) {
            if (!entity.m_20145_())
                tear((EntityNorse) entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scaleFactor);
            return;
        }
        if (morphing(entity)) {
            if (!entity.m_20145_())
                morph((EntityNorse) entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scaleFactor);
            return;
        }
        super.renderModel(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scaleFactor);
        if (entity.m_20145_()) return;

        float ash = entity instanceof EntityNorse ? ((EntityNorse) entity).ash() : 0F;
        // An untextured grey layer drawn at the same depth, which GL_LEQUAL lets pass; ash 0.5
        // gives alpha 0.36.
        if (ash > 0.01F) {
            LegacyGL.disableTexture2D();
            LegacyGL.enableBlend();
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            // 515 = GL_LEQUAL
            LegacyGL.depthFunc(515);
            LegacyGL.disableLighting();
            LegacyGL.color(0.6F, 0.58F, 0.6F, 0.72F * ash);
            this.mainModel.render(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scaleFactor);
            LegacyGL.color(1F, 1F, 1F, 1F);
            LegacyGL.disableBlend();
            LegacyGL.enableLighting();
            LegacyGL.enableTexture2D();
        }

        float lit;
        ResourceLocation glow;
        if (entity instanceof EntityDraugr) {
            EntityDraugr d = (EntityDraugr) entity;
            // The flicker factor stays between 0.6 and 1.0 because the product of two sines lies
            // in -1..1.
            lit = d.isLaidDown() ? 0.25F : 0.95F;
            lit *= 0.8F + 0.2F * Mth.m_14031_(ageInTicks * 0.9F + entity.m_19879_()) * Mth.m_14031_(ageInTicks * 0.13F);
            glow = d.look() == 8 ? SPAWN_GLOW : DRAUGR_GLOW;
        } else if (look(entity) == 10) {
            lit = 0.7F + 0.3F * Mth.m_14031_(ageInTicks * 0.07F);
            glow = UNVEILED_GLOW;
        } else if (look(entity) == 7) {
            lit = 0.85F + 0.15F * Mth.m_14031_(ageInTicks * 0.05F);
            glow = MAGUS_GLOW;
        } else if (entity instanceof EntityNorse && look(entity) == 5 && ((EntityNorse) entity).isShining()) {
            // A pulse every 30 ticks that starts at 1.0 and decays; halfway through, exp(-3) gives
            // about 0.572.
            float beat = (ageInTicks % 30F) / 30F;
            lit = 0.55F + 0.45F * (float) Math.exp(-beat * 6F);
            glow = GARDENER_GLOW;
        } else return;

        glow((ModelNorse) this.mainModel, entity, glow, lit, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scaleFactor);
    }
}
