/*
 * Renders a synthezoid mob in several blended looks that are driven by per-key transition values
 * and layered on the ordinary mob model pass. `shift()` and `projection()` keep small maps keyed
 * by the wearer's UUID, or by the entity's own UUID when nobody wears it, so each frame advances
 * the dense, phase, nova and projection blends. `m_7392_` decides between the normal body, with
 * its cape, brow tracking and afterimages, and a translucent shell. While a projection is in
 * progress, `human()` draws a player model whose layers are run by hand. The layer classes read
 * the same `Shift` values and use `slab()` to clip the model into horizontal bands so that
 * transitions sweep along the body.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.entity.EntitySynthezoid;
import com.veldeno.eternity.item.ItemSolarGem;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityStone;
import com.veldeno.eternity.soul.client.ClientSouls;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-only renderer; the model it builds on is a `ModelSynthezoid`, and the projected human
 * form uses the separate wide and slim player models held below.
 */
@OnlyIn(Dist.CLIENT)
public class RenderSynthezoid extends MobRenderer<EntitySynthezoid, ModelSynthezoid> {

    /**
     * Indexed by `Variant` ordinal, so each enum constant has exactly one skin path and the array
     * length always matches the enum.
     */
    private static final ResourceLocation[] SKINS = new ResourceLocation[EntitySynthezoid.Variant.values().length];
    /**
     * Parallel to `SKINS` and filled in the same loop, holding the emissive texture for each
     * variant.
     */
    private static final ResourceLocation[] GLOWS = new ResourceLocation[EntitySynthezoid.Variant.values().length];

    /**
     * Height in model units used as the pivot for the body flip and for `grow` scaling; `-(CENTRE
     * + 0.501F)` gives the -1.501 offset that every hand-built transform in this class applies
     * after the (-1, -1, 1) scale.
     */
    private static final float CENTRE = 1.0F;

    /**
     * The wide and slim player models are chosen per frame by `ProjectionSkins.Skin.slim()` when
     * the human form is drawn.
     */
    private final PlayerModel<EntitySynthezoid> wide;
    private final PlayerModel<EntitySynthezoid> slim;
    /**
     * The model currently exposed through `humanParent`; `human()` assigns it before invoking the
     * projection layers, so those layers always see the arm width that matches the skin being
     * drawn.
     */
    private PlayerModel<EntitySynthezoid> human;
    /**
     * Armour and held-item layers for the projected human; they are never registered with the
     * renderer and run only from the callback in `human()`.
     */
    private final HumanoidArmorLayer<EntitySynthezoid, PlayerModel<EntitySynthezoid>, HumanoidModel<EntitySynthezoid>> projectionArmor;
    private final ItemInHandLayer<EntitySynthezoid, PlayerModel<EntitySynthezoid>> projectionItems;

    /**
     * Skin used once the nova transition finishes (`drawnNew`), overriding the per-variant skin.
     */
    static final ResourceLocation NEW_VISION_SKIN =
            new ResourceLocation("eternity", "textures/entity/synthezoid_new_vision.png");

    static final ResourceLocation NEW_VISION_GLOW =
            new ResourceLocation("eternity", "textures/entity/synthezoid_new_vision_glow.png");

    static {
        // For example, a variant named VISION maps to `textures/entity/synthezoid_vision.png` and
        // `textures/entity/synthezoid_vision_glow.png`; `Locale.ROOT` keeps the lowercasing
        // independent of the user's locale.
        for (EntitySynthezoid.Variant v : EntitySynthezoid.Variant.values()) {
            String name = v.name().toLowerCase(java.util.Locale.ROOT);
            SKINS[v.ordinal()] = new ResourceLocation("eternity",
                    "textures/entity/synthezoid_" + name + ".png");
            GLOWS[v.ordinal()] = new ResourceLocation("eternity",
                    "textures/entity/synthezoid_" + name + "_glow.png");
        }
    }

    /**
     * Builds the main model with a 0.45 shadow radius, then registers layers in the order they
     * draw after the body: armour, held item, Nova, Dense, Glow, Phase, Stone, Projection. The
     * projection-only layers and the two player models are also created here.
     */
    public RenderSynthezoid(EntityRendererProvider.Context context) {
        super(context, new ModelSynthezoid(context.m_174023_(ModelSynthezoid.LAYER)), 0.45F);
        this.m_7200_().cloth = true;
        // Anonymous armour layer that draws only while `armorShown(entity, "HideArmor")` holds,
        // which means nobody wears the entity or the wearer's soul look does not set `HideArmor`.
        this.m_115326_(new HumanoidArmorLayer<EntitySynthezoid, ModelSynthezoid, HumanoidModel<EntitySynthezoid>>(this,
                new HumanoidModel<>(context.m_174023_(net.minecraft.client.model.geom.ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(net.minecraft.client.model.geom.ModelLayers.f_171165_)),
                context.m_266367_()) {
            @Override
            public void m_6494_(PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers, int light,
                                EntitySynthezoid entity, float limbSwing, float limbSwingAmount, float partialTicks,
                                float ageInTicks, float netHeadYaw, float headPitch) {
                if (armorShown(entity, "HideArmor")) {
                    super.m_6494_(pose, buffers, light, entity, limbSwing, limbSwingAmount,
                            partialTicks, ageInTicks, netHeadYaw, headPitch);
                }
            }
        });
        // A second layer parent whose model is whatever `human` currently points to and whose
        // texture is the variant skin. It lets the stock armour and item layers render on the
        // projected player model rather than the synthezoid model.
        net.minecraft.client.renderer.entity.RenderLayerParent<EntitySynthezoid, PlayerModel<EntitySynthezoid>> humanParent =
                new net.minecraft.client.renderer.entity.RenderLayerParent<EntitySynthezoid, PlayerModel<EntitySynthezoid>>() {
                    @Override
                    public PlayerModel<EntitySynthezoid> m_7200_() {
                        return RenderSynthezoid.this.human;
                    }

                    @Override
                    public ResourceLocation m_5478_(EntitySynthezoid entity) {
                        return skin(entity.getVariant());
                    }
                };
        // `projectionItems` and `projectionArmor` share `humanParent`, so calling them before
        // `human` has been assigned would hand them a null model; `human()` always assigns the
        // field first.
        this.projectionItems = new ItemInHandLayer<>(humanParent, context.m_234598_());
        this.projectionArmor = new HumanoidArmorLayer<>(humanParent,
                new HumanoidModel<>(context.m_174023_(net.minecraft.client.model.geom.ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(net.minecraft.client.model.geom.ModelLayers.f_171165_)),
                context.m_266367_());
        // Layers run in the order they are added here, so Glow draws over Dense and Nova, and
        // Stone draws over all three.
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        this.m_115326_(new Nova(this));
        this.m_115326_(new Dense(this));
        this.m_115326_(new Glow(this));
        this.m_115326_(new Phase(this));
        this.m_115326_(new Stone(this));
        this.m_115326_(new Projection(this));
        // Wide and slim player models for the projection; they are created after the layers, but
        // nothing reads them until a frame is rendered.
        this.wide = new PlayerModel<>(context.m_174023_(net.minecraft.client.model.geom.ModelLayers.f_171162_), false);
        this.slim = new PlayerModel<>(context.m_174023_(net.minecraft.client.model.geom.ModelLayers.f_171166_), true);
    }

    /**
     * Direct lookup by ordinal with no nova override; Nova uses this form to draw the old body
     * while the new one spreads in.
     */
    public static ResourceLocation skin(EntitySynthezoid.Variant variant) {
        return SKINS[variant.ordinal()];
    }

    public static ResourceLocation glow(EntitySynthezoid.Variant variant) {
        return GLOWS[variant.ordinal()];
    }

    /**
     * True when the entity reports `solar()` and the wearer has not set `ClassicLook`; this is the
     * target that `shift()` moves `nova` toward.
     */
    public static boolean newVision(EntitySynthezoid entity) {
        return entity.solar() && armorShown(entity, "ClassicLook");
    }

    /**
     * Requires the nova blend to be essentially complete (at least 0.999), not just the target to
     * be set, so the skin and shape swap only after the animation finishes.
     */
    static boolean drawnNew(EntitySynthezoid entity) {
        return shift(entity).nova >= 0.999F;
    }

    /**
     * Once the nova is drawn, every variant renders as VISION; Dense uses this to pick its metal
     * texture.
     */
    public static EntitySynthezoid.Variant shape(EntitySynthezoid entity) {
        return drawnNew(entity) ? EntitySynthezoid.Variant.VISION : entity.getVariant();
    }

    public static ResourceLocation skin(EntitySynthezoid entity) {
        return drawnNew(entity) ? NEW_VISION_SKIN : skin(entity.getVariant());
    }

    public static ResourceLocation glow(EntitySynthezoid entity) {
        return drawnNew(entity) ? NEW_VISION_GLOW : glow(entity.getVariant());
    }

    /**
     * Base skin for the superclass body pass; it follows the nova override through `skin(entity)`.
     */
    @Override
    public ResourceLocation m_5478_(EntitySynthezoid entity) {
        return skin(entity);
    }

    /**
     * Part-way through a nova (0.001 < n < 0.999) this returns null, so the superclass skips the
     * plain body draw while layers still run, and Nova draws the split old and new body instead.
     */
    @Override
    @Nullable
    protected RenderType m_7225_(EntitySynthezoid entity, boolean bodyVisible,
                                 boolean translucent, boolean glowing) {
        float n = shift(entity).nova;
        if (bodyVisible && n > 0.001F && n < 0.999F) {
            return null;
        }
        return super.m_7225_(entity, bodyVisible, translucent, glowing);
    }

    /**
     * Ties the base check to the phase blend: once `phase` reaches 0.5 this returns false.
     */
    @Override
    protected boolean m_5933_(EntitySynthezoid entity) {
        return shift(entity).phase < 0.5F && super.m_5933_(entity);
    }

    /**
     * Adds interpolated body pitch and roll on top of the standard rotations, pivoting one unit up
     * so the body tilts about its middle rather than its feet.
     */
    @Override
    protected void m_7523_(EntitySynthezoid entity, PoseStack pose, float ageInTicks,
                           float rotationYaw, float partialTicks) {
        super.m_7523_(entity, pose, ageInTicks, rotationYaw, partialTicks);
        float pitch = Mth.m_14179_(partialTicks, entity.prevBodyPitch, entity.bodyPitch);
        float roll = Mth.m_14179_(partialTicks, entity.prevBodyRoll, entity.bodyRoll);
        // Below 0.01 degrees on both axes the four pose operations are skipped.
        if (Math.abs(pitch) > 0.01F || Math.abs(roll) > 0.01F) {
            pose.m_252880_(0, 1, 0);
            pose.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(-pitch));
            pose.m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(roll));
            pose.m_252880_(0, -1, 0);
        }
        // When a client player wears the entity, that player's Palladium body animation is applied
        // to this pose; any runtime failure from that library is swallowed so one bad animation
        // cannot abort the frame.
        if (ClientSouls.wearer(entity) instanceof net.minecraft.client.player.AbstractClientPlayer ap) {
            try {
                net.threetag.palladium.client.model.animation.PalladiumAnimationRegistry
                        .getBodyAnimation(ap, this.m_7200_(), partialTicks).apply(pose);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Main draw. Below half projection the normal body, cape and afterimages render. At half or
     * above only a glowing shell and name tag remain. The human form is blended in whenever
     * projection is above zero.
     */
    @Override
    public void m_7392_(EntitySynthezoid entity, float yaw, float partialTicks,
                        PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers, int light) {
        // Computed once per frame and passed down, so the body, shell and human form all agree on
        // the same blend value.
        float projected = projection(entity, partialTicks);
        pose.m_85836_();
        entity.getState();
        // The hover bob offset applies to everything drawn inside this push, including the human
        // form.
        pose.m_85837_(0.0D, bob(entity, partialTicks), 0.0D);
        if (projected < 0.5F) {
            super.m_7392_(entity, yaw, partialTicks, pose, buffers, light);
            // Rebuilds the body transform from identity to find where the brow sits relative to
            // the entity's position. The result is stored with the bob added back as a world
            // position, plus the fractional tick it was sampled at.
            PoseStack posed = posed(entity, partialTicks);
            Vector3f at = browMatrix(posed).transformPosition(new Vector3f());
            entity.browDrawn = entity.m_20318_(partialTicks)
                    .m_82520_(at.x(), at.y() + bob(entity, partialTicks), at.z());
            entity.browDrawnAt = entity.f_19797_ + partialTicks;
            // The cape draws for caped shapes and also from the first moment of a nova, so a
            // non-caped variant gains its cape as the transition starts.
            if ((shape(entity).caped || shift(entity).nova > 0.001F) && !entity.m_20145_()) {
                Player wearer = ClientSouls.wearer(entity);
                // Cape opacity falls linearly to zero at half projection; for example, projected
                // 0.25 gives a fade of 0.5.
                float fade = 1.0F - projected * 2.0F;
                // The cape is keyed by the wearer's UUID when worn, so its state follows the
                // player rather than the mob.
                SynthCape.render(wearer != null ? wearer.m_20148_() : entity.m_20148_(),
                        entity, bodyMatrix(posed),
                        entity.m_20318_(partialTicks).m_82520_(0.0D, bob(entity, partialTicks), 0.0D),
                        pose, buffers, light, fade);
            }
        } else {
            // Shell alpha falls from 0.55 at projected 0.5 to zero at 1.0, plus up to 0.35 from a
            // glitch pulse; for example, projected 0.75 with no glitch gives 0.275.
            float shell = (1.0F - projected) * 2.0F * 0.55F
                    + glitch(entity, partialTicks) * 0.35F;
            if (shell > 0.01F) {
                float[] col = SynthFx.palette(entity.palette())[1];
                drawModel(entity, this.m_7200_(), RenderType.m_234338_(skin(entity)),
                        pose, buffers, 0xF000F0, partialTicks, col[0], col[1], col[2], shell, 0.0F);
            }
            // The superclass is not called on this branch, so the name tag is drawn here under the
            // same condition it would use.
            if (this.m_6512_(entity)) {
                this.m_7649_(entity, entity.m_5446_(), pose, buffers, light);
            }
        }
        // Runs on both branches, so the human form overlaps the synthezoid body through the whole
        // 0 to 1 range.
        if (projected > 0.0F) {
            human(entity, projected, partialTicks, pose, buffers, light);
        }
        pose.m_85849_();
        // Afterimages draw after the pop because each ghost places itself from the trail positions
        // relative to the current position, without the bob offset.
        if (!entity.m_20145_() && projected < 0.5F) {
            afterimages(entity, partialTicks, pose, buffers);
        }
    }

    /**
     * Hover bob in blocks: a sine with 0.06 amplitude advancing 0.08 radians per tick, so one full
     * cycle takes about 78.5 ticks.
     */
    private static double bob(EntitySynthezoid entity, float partialTicks) {
        EntitySynthezoid.State state = entity.getState();
        boolean worn = ClientSouls.wearer(entity) != null;
        // No bob when worn, when `m_20096_` is true, or in any state other than HOVER, IDLE or
        // STUDY.
        if (worn || entity.m_20096_() || (state != EntitySynthezoid.State.HOVER
                && state != EntitySynthezoid.State.IDLE && state != EntitySynthezoid.State.STUDY)) {
            return 0.0D;
        }
        return Mth.m_14031_((entity.f_19797_ + partialTicks) * 0.08F) * 0.06D;
    }

    /**
     * Repeats the rotation, flip and offset sequence of the model pass on a fresh stack with no
     * world translation or bob, so transforms taken from it are in entity-local space.
     */
    private PoseStack posed(EntitySynthezoid entity, float partialTicks) {
        PoseStack m = new PoseStack();
        float bodyYaw = Mth.m_14189_(partialTicks, entity.f_20884_, entity.f_20883_);
        this.m_7523_(entity, m, entity.f_19797_ + partialTicks, bodyYaw, partialTicks);
        // Must stay identical to the scale and offset in `drawModel` and `afterimages`; otherwise
        // the brow, cape and sparks drift away from the drawn body.
        m.m_85841_(-1.0F, -1.0F, 1.0F);
        m.m_252880_(0.0F, -(CENTRE + 0.501F), 0.0F);
        return m;
    }

    /**
     * Pushes before the body-part transform and pops after it, so the same `posed` stack can be
     * reused by `browMatrix` in the same frame.
     */
    private Matrix4f bodyMatrix(PoseStack posed) {
        posed.m_85836_();
        this.m_7200_().f_102810_.m_104299_(posed);
        // A new `Matrix4f` is built from the stack entry before the pop, so the returned matrix is
        // not tied to that entry.
        Matrix4f m = new Matrix4f(posed.m_85850_().m_252922_());
        posed.m_85849_();
        return m;
    }

    /**
     * Same push, copy and pop pattern as `bodyMatrix`, but applying the model's `toBrow`
     * transform; `m_7392_` turns the result into the brow position.
     */
    private Matrix4f browMatrix(PoseStack posed) {
        posed.m_85836_();
        this.m_7200_().toBrow(posed);
        Matrix4f m = new Matrix4f(posed.m_85850_().m_252922_());
        posed.m_85849_();
        return m;
    }

    /**
     * The key names a hide flag in the wearer's soul look, so this returns true when that flag is
     * unset, when no soul record exists, or when nobody wears the entity.
     */
    static boolean armorShown(EntitySynthezoid entity, String key) {
        Player wearer = ClientSouls.wearer(entity);
        if (wearer == null) {
            return true;
        }
        ClientSouls.Soul soul = ClientSouls.get(wearer.m_20148_());
        return soul == null || !soul.look.m_128471_(key);
    }

    /**
     * Projection transition length in game ticks.
     */
    private static final float SHIFT = 20.0F;
    /**
     * Per UUID: slot 0 holds the last seen projecting flag as 1 or 0, and slot 1 holds the game
     * time when that flag last changed. Entries are never removed.
     */
    private static final Map<UUID, long[]> SHIFTS = new HashMap<>();

    /**
     * Returns the smoothed projection blend from 0 (off) to 1 (fully projecting), measured in game
     * time plus the partial tick.
     */
    static float projection(EntitySynthezoid entity, float partialTicks) {
        long now = entity.m_9236_().m_46467_();
        boolean on = entity.isProjecting();
        Player wearer = ClientSouls.wearer(entity);
        // A new entry is dated 1000 ticks back, so the first frame an entity is seen shows its
        // current state fully instead of animating into it.
        long[] s = SHIFTS.computeIfAbsent(wearer != null ? wearer.m_20148_() : entity.m_20148_(),
                k -> new long[]{on ? 1L : 0L, now - 1000L});
        // A flip of `isProjecting()` restarts the clock; a flip before the 20 ticks are up starts
        // the new direction from the current time.
        if ((s[0] == 1L) != on) {
            s[0] = on ? 1L : 0L;
            s[1] = now;
        }
        // Linear progress clamped to 0..1 over `SHIFT` ticks; for example, 5 ticks after a change
        // it is 0.25.
        float t = Mth.m_14036_((now - s[1] + partialTicks) / SHIFT, 0.0F, 1.0F);
        // Smoothstep easing: 0.25 becomes 0.0625 × 2.5 = 0.15625, and 0.5 stays 0.5.
        t = t * t * (3 - 2 * t);
        // Turning off plays the same curve in reverse, starting from 1.
        return on ? t : 1 - t;
    }

    /**
     * Short flicker pulse used only while projecting, adding to the shell and hologram brightness.
     */
    private static float glitch(EntitySynthezoid entity, float partialTicks) {
        if (!entity.isProjecting()) {
            return 0.0F;
        }
        // Adding 37 ticks per entity id staggers the pulses so different entities do not flicker
        // together.
        float t = entity.f_19797_ + partialTicks + entity.m_19879_() * 37;
        // The cycle is 140 ticks long; only its first 5 ticks pulse.
        float cycle = t % 140.0F;
        // A half sine over those 5 ticks, peaking at 1 at 2.5 ticks into the cycle and 0 for the
        // remaining 135.
        return cycle < 5.0F ? Mth.m_14031_(cycle / 5.0F * 3.1415927F) : 0.0F;
    }

    /**
     * Draws the projected player form in two parts. A solid skinned body fades in over the second
     * half of the transition. A hologram shell and wire overlay peak mid-transition and vanish at
     * both ends.
     */
    private void human(EntitySynthezoid entity, float projected, float partialTicks,
                       PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers, int light) {
        Player wearer = ClientSouls.wearer(entity);
        ProjectionSkins.Skin skin = skinOf(entity, wearer);
        // Slim-armed skins use the slim model so the texture maps onto matching arm geometry.
        PlayerModel<EntitySynthezoid> model = skin.slim() ? this.slim : this.wide;
        float[] col = SynthFx.palette(entity.palette())[1];
        float age = entity.f_19797_ + partialTicks;
        // The solid body starts at projected 0.4 and is complete at 0.85; for example, projected
        // 0.625 gives 0.5.
        float solid = Mth.m_14036_((projected - 0.4F) / 0.45F, 0.0F, 1.0F);
        if (solid > 0.01F) {
            // Assigned before `drawModel` runs its callback, because the projection layers read
            // their model through `humanParent`.
            this.human = model;
            // Armour appears only when the body is nearly solid (0.95 or more) and the wearer has
            // not set `HideProjectionArmor`.
            boolean armour = solid >= 0.95F && armorShown(entity, "HideProjectionArmor");
            // Below 0.6 solid no callback is passed, so armour, held items and power layers are
            // all skipped.
            boolean items = solid >= 0.6F;
            // Switches render type at full solidity; below that the partly transparent alpha goes
            // through the other type.
            drawModel(entity, model, solid >= 0.999F
                            ? RenderType.m_110458_(skin.texture())
                            : RenderType.m_110473_(skin.texture()),
                    pose, buffers, light, partialTicks, 1.0F, 1.0F, 1.0F, solid, 0.0F,
                    items ? (p, limbPos, limbSpeed, ageInTicks, netHeadYaw, headPitch) -> {
                        if (armour) {
                            this.projectionArmor.m_6494_(p, buffers, light, entity, limbPos,
                                    limbSpeed, partialTicks, ageInTicks, netHeadYaw, headPitch);
                        }
                        this.projectionItems.m_6494_(p, buffers, light, entity, limbPos,
                                limbSpeed, partialTicks, ageInTicks, netHeadYaw, headPitch);
                        // The wearer's soul power layers draw on the same posed model, and only
                        // when a player actually wears the entity.
                        if (wearer != null) {
                            com.veldeno.eternity.soul.client.SoulRender.powerLayers(wearer, p, buffers, light,
                                    model, limbPos, limbSpeed, partialTicks,
                                    ageInTicks, netHeadYaw, headPitch);
                        }
                    } : null);
        }
        // `sin(projected × π) × 0.75` peaks at 0.75 at projected 0.5 and is 0 at 0 and 1, with up
        // to 0.4 extra from a glitch pulse.
        float holo = Mth.m_14031_(projected * 3.1415927F) * 0.75F
                + glitch(entity, partialTicks) * 0.4F;
        if (holo > 0.01F) {
            pose.m_85836_();
            // Jitter amplitude shrinks with solidity: 0.04 blocks when hollow, 0 when fully solid.
            float j = 0.04F * (1.0F - solid);
            pose.m_252880_(Mth.m_14031_(age * 3.7F) * j, 0.0F, Mth.m_14089_(age * 2.9F) * j);
            drawModel(entity, model, RenderType.m_234338_(skin.texture()), pose, buffers,
                    0xF000F0, partialTicks, col[0], col[1], col[2], holo * 0.7F, 0.04F * (1.0F - solid));
            float u = age * 0.02F;
            drawModel(entity, model, RenderType.m_110436_(RenderRegenerationCradle.WIRE, u, u * 0.6F),
                    pose, buffers, 0xF000F0, partialTicks,
                    col[0] * holo, col[1] * holo, col[2] * holo, 1.0F, 0.06F);
            pose.m_85849_();
        }
    }

    /**
     * Picks the skin for the projected form from the wearer's UUID, or from `mindSeen()` when
     * unworn, with the entity UUID as the second key. A non-empty `ProjectAs` in the wearer's soul
     * look replaces it by name, with the owned skin as the fallback.
     */
    public static ProjectionSkins.Skin skinOf(EntitySynthezoid entity,
                                              @Nullable Player wearer) {
        ProjectionSkins.Skin own = ProjectionSkins.of(
                wearer != null ? wearer.m_20148_() : entity.mindSeen(), entity.m_20148_());
        if (wearer != null) {
            ClientSouls.Soul soul = ClientSouls.get(wearer.m_20148_());
            // A missing soul record is treated like an empty `ProjectAs`, so `own` is returned.
            String as = soul == null ? "" : soul.look.m_128461_("ProjectAs");
            if (!as.isEmpty()) {
                return ProjectionSkins.byName(as, own);
            }
        }
        return own;
    }

    /**
     * Convenience overload with no layer callback.
     */
    private <M extends EntityModel<EntitySynthezoid>> void drawModel(EntitySynthezoid entity, M model,
                                                                     RenderType type, PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers,
                                                                     int light, float partialTicks, float r, float g, float b, float a, float grow) {
        drawModel(entity, model, type, pose, buffers, light, partialTicks, r, g, b, a, grow, null);
    }

    /**
     * Poses and draws any entity model outside the superclass pass, using the same rotations, flip
     * and offset. `grow` inflates the model around a point three quarters of `CENTRE` down from
     * the origin. The optional callback runs inside the same push, so extra layers share the
     * transform.
     */
    private <M extends EntityModel<EntitySynthezoid>> void drawModel(EntitySynthezoid entity, M model,
                                                                     RenderType type, PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers,
                                                                     int light, float partialTicks, float r, float g, float b, float a, float grow,
                                                                     @Nullable RenderSynthezoid.OnModel then) {
        pose.m_85836_();
        float bodyYaw = Mth.m_14189_(partialTicks, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTicks, entity.f_20886_, entity.f_20885_);
        float age = entity.f_19797_ + partialTicks;
        // Applies this renderer's rotations, including body pitch, roll and the wearer's body
        // animation, to the passed-in pose.
        this.m_7523_(entity, pose, age, bodyYaw, partialTicks);
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        pose.m_252880_(0.0F, -(CENTRE + 0.501F), 0.0F);
        // Translate, scale, translate back keeps the pivot fixed. Height grows at half rate, so
        // `grow` 0.04 scales x and z by 1.04 and y by 1.02.
        if (grow > 0.0F) {
            pose.m_252880_(0.0F, CENTRE * 0.75F, 0.0F);
            pose.m_85841_(1.0F + grow, 1.0F + grow * 0.5F, 1.0F + grow);
            pose.m_252880_(0.0F, -(CENTRE * 0.75F), 0.0F);
        }
        // Limb speed is capped at 1 so fast movement does not over-swing the limbs.
        float limbSpeed = Math.min(1.0F, entity.f_267362_.m_267711_(partialTicks));
        float limbPos = entity.f_267362_.m_267590_(partialTicks);
        model.f_102610_ = false;
        model.f_102609_ = false;
        model.f_102608_ = entity.m_21324_(partialTicks);
        if (model instanceof HumanoidModel<?> humanoid) {
            humanoid.f_102817_ = entity.m_6047_();
        }
        model.m_6839_(entity, limbPos, limbSpeed, partialTicks);
        float pitch = Mth.m_14179_(partialTicks, entity.f_19860_, entity.m_146909_());
        model.m_6973_(entity, limbPos, limbSpeed, age, headYaw - bodyYaw, pitch);
        // Extra Palladium animations apply only to models other than the main synthezoid model;
        // the main model already received the body animation in the rotation step. Failures are
        // swallowed.
        if (model != this.m_7200_() && model instanceof HumanoidModel<?> humanoid
                && ClientSouls.wearer(entity) instanceof net.minecraft.client.player.AbstractClientPlayer ap) {
            try {
                net.threetag.palladium.client.model.animation.PalladiumAnimationRegistry.applyAnimations(
                        humanoid, ap, limbPos, limbSpeed, age, headYaw - bodyYaw, pitch, partialTicks);
            } catch (RuntimeException ignored) {
            }
        }
        // Colour and alpha are passed straight to the model, which is how callers tint the
        // hologram, wire and solid passes.
        model.m_7695_(pose, buffers.m_6299_(type), light, OverlayTexture.f_118083_, r, g, b, a);
        // Called after the body draw and before the pop, so layers drawn in the callback use the
        // same posed transform.
        if (then != null) {
            then.draw(pose, limbPos, limbSpeed, age, headYaw - bodyYaw, pitch);
        }
        pose.m_85849_();
    }

    /**
     * Callback carrying the animation values that `drawModel` computed, so layers invoked from it
     * match the body's limb pose exactly.
     */
    @FunctionalInterface
    private interface OnModel {
        void draw(PoseStack p, float limbPos, float limbSpeed, float ageInTicks,
                  float netHeadYaw, float headPitch);
    }

    /**
     * Wire-textured overlay on the synthezoid body while a projection is active, tinted with the
     * entity's palette.
     */
    static class Projection extends RenderLayer<EntitySynthezoid, ModelSynthezoid> {

        Projection(RenderLayerParent<EntitySynthezoid, ModelSynthezoid> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers, int light,
                            EntitySynthezoid entity, float limbSwing, float limbSwingAmount,
                            float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            // It does not return at half projection, so above 0.5 it also draws over the shell
            // that `m_7392_` renders.
            float p = projection(entity, partialTicks);
            if (p <= 0.0F || entity.m_20145_()) {
                return;
            }
            // Strength reaches full at projection 0.4; for example, 0.2 gives 0.5.
            float strength = Math.min(1.0F, p * 2.5F);
            float[] col = SynthFx.palette(entity.palette())[1];
            float u = ageInTicks * 0.02F;
            VertexConsumer swirl = buffers.m_6299_(
                    RenderType.m_110436_(RenderRegenerationCradle.WIRE, u, u * 0.6F));
            this.m_117386_().m_7695_(pose, swirl, 0xF000F0, OverlayTexture.f_118083_,
                    col[0] * strength, col[1] * strength, col[2] * strength, 1.0F);
        }
    }

    /**
     * Draws up to four ghost copies from the entity's trail history. Each entry is read as x, y,
     * z, yaw, pitch and heat.
     */
    private void afterimages(EntitySynthezoid entity, float partialTicks,
                             PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers) {
        // Fewer than 3 entries draws nothing; index 1 alone is not enough.
        if (entity.trailCount < 3) {
            return;
        }
        Vec3 base = entity.m_20318_(partialTicks);
        float[][] col = SynthFx.palette(entity.palette());
        // Ice tint while phasing, the third palette colour while dense, otherwise the second
        // palette colour.
        float[] tint = entity.isPhasing() ? SynthFx.ICE
                : entity.isDense() ? col[2] : col[1];
        VertexConsumer vc = buffers.m_6299_(RenderType.m_234338_(skin(entity)));
        // Odd indices 1, 3, 5 and 7 are used only while they are below `trailCount`, so every
        // other sample is skipped.
        for (int k = 1; k <= 7 && k < entity.trailCount; k += 2) {
            double[] h = entity.trail[k];
            float heat = (float) h[5];
            if (heat < 0.05F) {
                continue;
            }
            // Older ghosts fade: at full heat k=1 gives 0.32, k=3 gives 0.24, k=5 gives 0.16 and
            // k=7 gives 0.08.
            float alpha = heat * 0.32F * (1.0F - (k - 1) / 8.0F);
            pose.m_85836_();
            // The pose is already at the current interpolated position, so each ghost is offset by
            // its difference from that position. Its own yaw and pitch then apply, with pitch
            // pivoting one unit up as in `m_7523_`.
            pose.m_85837_(h[0] - base.f_82479_, h[1] - base.f_82480_, h[2] - base.f_82481_);
            pose.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(180.0F - (float) h[3]));
            pose.m_252880_(0.0F, 1.0F, 0.0F);
            pose.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(-(float) h[4]));
            pose.m_252880_(0.0F, -1.0F, 0.0F);
            pose.m_85841_(-1.0F, -1.0F, 1.0F);
            pose.m_252880_(0.0F, -(CENTRE + 0.501F), 0.0F);
            this.m_7200_().m_7695_(pose, vc, 0xF000F0, OverlayTexture.f_118083_,
                    tint[0], tint[1], tint[2], alpha);
            pose.m_85849_();
        }
    }

    /**
     * Emissive overlay whose brightness follows the entity's power state. It flickers during boot,
     * pulses red during a countdown, shifts toward the dense palette colour while dense, and is
     * split around the gem while a nova spreads.
     */
    static class Glow extends RenderLayer<EntitySynthezoid, ModelSynthezoid> {

        private final CradlePrint.Clip above = new CradlePrint.Clip();
        private final CradlePrint.Clip below = new CradlePrint.Clip();

        Glow(RenderLayerParent<EntitySynthezoid, ModelSynthezoid> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers, int light,
                            EntitySynthezoid entity, float limbSwing, float limbSwingAmount,
                            float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            if (entity.m_20145_()) {
                return;
            }
            if (!entity.isOffline()) {
                if (entity.getState() == EntitySynthezoid.State.BOOT) {
                    // The flicker uses a per-tick hash, not randomness. Before 14 ticks the glow
                    // shows only when the hash is divisible by 3, roughly one tick in three. From
                    // 14 to 23 it drops one tick in four. From 24 on it always shows.
                    if (entity.stateAge < 14
                            ? Math.floorMod(entity.stateAge * 7919 + entity.m_19879_() * 31, 3) != 0
                            : entity.stateAge < 24 && Math.floorMod(entity.stateAge * 7919 + entity.m_19879_(), 4) == 0) {
                        return;
                    }
                }
                float power = Mth.m_14179_(partialTicks, entity.prevPower, entity.power);
                // Base brightness 0.55 plus 0.45 × power with a small 0.08 wobble, clamped to 1;
                // for example, power 1 gives 1.0 whatever the wobble.
                float b = Mth.m_14036_(0.55F + 0.45F * power + 0.08F * Mth.m_14031_(ageInTicks * 0.12F), 0.0F, 1.0F);
                // Dormant replaces the power-based value with a dim 0.04 to 0.20 slow pulse.
                if (entity.getState() == EntitySynthezoid.State.DORMANT) {
                    b = 0.12F + 0.08F * Mth.m_14031_(ageInTicks * 0.05F);
                }
                float r = b;
                float g = b;
                float bl = b;
                // A countdown overrides every other colour with red. The pulse speeds up as the
                // countdown falls, from 0.5 at 60 to 3.0 at 0; for example, 30 gives 1.75.
                if (entity.countdown() > 0) {
                    float beat = 0.5F + 0.5F * Mth.m_14031_(ageInTicks
                            * (0.5F + 2.5F * (1.0F - entity.countdown() / 60.0F)));
                    r = 1.0F;
                    g = 0.1F + 0.2F * beat;
                    bl = 0.08F;
                } else {
                    // Blends each channel toward the third palette colour by the dense fraction;
                    // at 1 the glow takes that colour entirely.
                    float dense = RenderSynthezoid.shift(entity).dense;
                    if (dense > 0.0F) {
                        float[] deep = SynthFx.palette(entity.palette())[2];
                        r = Mth.m_14179_(dense, r, deep[0]);
                        g = Mth.m_14179_(dense, g, deep[1]);
                        bl = Mth.m_14179_(dense, bl, deep[2]);
                    }
                }
                ResourceLocation texture = glow(entity);
                VertexConsumer vc = buffers.m_6299_(EternityRenderTypes.glow(texture));
                // `hideDark` is paired with `restore` in the finally block, so the mask is reset
                // even if drawing throws.
                this.m_117386_().glowMask.hideDark(texture);
                try {
                    float n = RenderSynthezoid.shift(entity).nova;
                    // During a nova the glow is drawn in two clipped pieces above and below the
                    // band around the gem height (-0.33 ± reach), so the opening band is left
                    // unlit. The outer bounds -2.62 and 3.56 lie past the limits where `slab`
                    // clips, so those ends stay open.
                    if (n > 0.001F && n < 0.999F) {
                        float reach = Nova.reach(n);
                        this.m_117386_().m_7695_(pose,
                                slab(pose, vc, this.above, this.below, -2.62F,
                                        -0.33F - reach),
                                0xF000F0, OverlayTexture.f_118083_, r, g, bl, 1.0F);
                        this.m_117386_().m_7695_(pose,
                                slab(pose, vc, this.above, this.below, -0.33F + reach,
                                        3.56F),
                                0xF000F0, OverlayTexture.f_118083_, r, g, bl, 1.0F);
                    } else {
                        this.m_117386_().m_7695_(pose, vc, 0xF000F0,
                                OverlayTexture.f_118083_, r, g, bl, 1.0F);
                    }
                } finally {
                    this.m_117386_().glowMask.restore();
                }
            }
        }
    }

    /**
     * Per-key blend state from 0 to 1 for dense, phase and nova, stored in `DENSITIES` and
     * advanced in real time by `shift()`.
     */
    public static final class Shift {
        public float dense;
        public float phase;
        public float nova;
        /**
         * Whether the nova is currently moving toward 1; Nova uses it to dim the flare on the way
         * back.
         */
        boolean rising;

        /**
         * `System.nanoTime()` of the previous update for this key, used for the time step and for
         * pruning.
         */
        long last;
    }

    /**
     * Returns the key's shared state, advancing each blend by the real time since the last call
     * for that key from any caller. Because the renderer and its layers call this several times
     * per frame, only the first call in a frame sees most of the elapsed time.
     */
    public static Shift shift(EntitySynthezoid entity) {
        Player wearer = ClientSouls.wearer(entity);
        java.util.UUID key = wearer != null ? wearer.m_20148_() : entity.m_20148_();
        long now = System.nanoTime();
        Shift s = DENSITIES.get(key);
        if (s == null) {
            // Pruning runs only when a new key arrives and the map holds more than 256 entries; it
            // removes entries untouched for more than 10 seconds.
            if (DENSITIES.size() > 256) {
                DENSITIES.values().removeIf(old -> now - old.last > 10_000_000_000L);
            }
            // A new entry starts at its current targets, so an entity first seen while dense or
            // solar shows that look at once without animating.
            s = new Shift();
            s.dense = entity.isDense() ? 1.0F : 0.0F;
            s.phase = entity.isPhasing() ? 1.0F : 0.0F;
            s.last = now;
            s.nova = newVision(entity) ? 1.0F : 0.0F;
            DENSITIES.put(key, s);
            return s;
        }
        // The step is capped at 0.1 s, so a long pause advances a blend by at most 0.1 s worth of
        // change.
        float dt = Math.min(0.1F, (now - s.last) / 1_000_000_000.0F);
        s.last = now;
        // Worn entities animate more slowly. Unworn: dense in over 0.3 s and out over 0.25 s,
        // phase over 0.2 s each way. Worn: 0.9 s, 0.55 s and 0.4 s.
        boolean slow = wearer != null;
        float in = slow ? 1.0F / 0.9F : 1.0F / 0.3F;
        float out = slow ? 1.0F / 0.55F : 1.0F / 0.25F;
        float phase = slow ? 1.0F / 0.4F : 1.0F / 0.2F;
        // For example, unworn with dt 0.05 s, dense rises by 0.05/0.3 ≈ 0.167.
        s.dense = entity.isDense() ? Math.min(1.0F, s.dense + dt * in)
                : Math.max(0.0F, s.dense - dt * out);
        s.phase = entity.isPhasing() ? Math.min(1.0F, s.phase + dt * phase)
                : Math.max(0.0F, s.phase - dt * phase);
        s.rising = newVision(entity);
        // Nova fills over 1.6 s and empties over 1.2 s when unworn, or 2.6 s and 1.8 s when worn.
        s.nova = s.rising ? Math.min(1.0F, s.nova + dt / (slow ? 2.6F : 1.6F))
                : Math.max(0.0F, s.nova - dt / (slow ? 1.8F : 1.2F));
        return s;
    }

    /**
     * Model-space heights of the head top and feet (y grows downward after the flip); dense and
     * phase sweeps travel between them.
     */
    private static final float CROWN = -0.62F;
    private static final float SOLES = 1.56F;

    /**
     * Ease-in-out quadratic from the crown to the soles. For example, 0.25 eases to 0.125, giving
     * -0.62 + 0.125 × 2.18 ≈ -0.35. Dense uses this to move its metal edge down the body.
     */
    private static float front(float amount) {
        float e = amount < 0.5F ? 2.0F * amount * amount
                : 1.0F - (float) Math.pow(-2.0F * amount + 2.0F, 2.0) / 2.0F;
        return Mth.m_14179_(e, CROWN, SOLES);
    }

    /**
     * Keyed like `SHIFTS`, by wearer UUID or else entity UUID, and accessed only through
     * `shift()`.
     */
    private static final Map<UUID, Shift> DENSITIES = new HashMap<>();

    // Wraps the consumer so only the part of the model between the heights from and to is drawn.
    private static VertexConsumer slab(PoseStack pose, VertexConsumer out, CradlePrint.Clip above, CradlePrint.Clip below,
                                       float from, float to) {
        // Both cut points are taken through the current pose matrix, so the band follows the
        // body's rotation. "down" is the model's +y axis after the pose transform.
        Matrix4f m = pose.m_85850_().m_252922_();
        Vector3f down = m.transformDirection(new Vector3f(0.0F, 1.0F, 0.0F)).normalize();
        Vector3f up = new Vector3f(down).negate();
        VertexConsumer vc = out;
        // A bound at or beyond 2.56 (lower) or -1.62 (upper) is treated as open and adds no clip,
        // so callers pass 3.56 or -2.62 for an unbounded side.
        if (to < 2.56F) {
            vc = below.wrap(vc, m.transformPosition(new Vector3f(0.0F, to, 0.0F)), down);
        }
        if (from > -1.62F) {
            vc = above.wrap(vc, m.transformPosition(new Vector3f(0.0F, from, 0.0F)), up);
        }
        return vc;
    }

    /**
     * Draws the nova swap while it runs. The old skin covers the body above and below a band
     * centred on the gem, the new VISION body fills the band, and gold seams, a wire rim and
     * sparks mark its edges.
     */
    static class Nova extends RenderLayer<EntitySynthezoid, ModelSynthezoid> {

        /**
         * Model-space height the band grows out from.
         */
        static final float GEM_Y = -0.33F;

        /**
         * Half-height of the band at full nova, so the band spans -2.38 to 1.72 at the end.
         */
        static final float REACH = 2.05F;

        /**
         * The first 12% of the nova is a charge phase in which the band does not open yet.
         */
        private static final float CHARGE = 0.12F;

        private final RenderSynthezoid renderer;
        private final CradlePrint.Clip above = new CradlePrint.Clip();
        private final CradlePrint.Clip below = new CradlePrint.Clip();
        private final Random rand = new Random();

        Nova(RenderSynthezoid renderer) {
            super(renderer);
            this.renderer = renderer;
        }

        /**
         * Maps nova progress past `CHARGE` onto 0..1, eases it like the outer `front`, and scales
         * by `REACH`. For example, n 0.56 gives 0.5, which eases to 0.5, so the reach is 1.025.
         */
        static float reach(float n) {
            float e = Mth.m_14036_((n - CHARGE) / (1.0F - CHARGE), 0.0F, 1.0F);
            e = e < 0.5F ? 2.0F * e * e : 1.0F - (float) Math.pow(-2.0F * e + 2.0F, 2.0) / 2.0F;
            return REACH * e;
        }

        static float front(float n) {
            return GEM_Y + reach(n);
        }

        /**
         * Brightness cue for the solar core: it rises linearly through the charge phase, then
         * fades over the next 0.3. For example, n 0.06 gives 0.5, n 0.27 gives 0.5, and n 0.42 or
         * more gives 0.
         */
        static float flare(EntitySynthezoid entity) {
            Shift s = RenderSynthezoid.shift(entity);
            float n = s.nova;
            if (n <= 0.001F || n >= 0.999F) {
                return 0.0F;
            }
            float f = n < CHARGE ? n / CHARGE : Math.max(0.0F, 1.0F - (n - CHARGE) / 0.3F);
            // When the nova is receding, the flare is scaled to 60%.
            return s.rising ? f : 0.6F * f;
        }

        @Override
        public void m_6494_(PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers, int light,
                            EntitySynthezoid entity, float limbSwing, float limbSwingAmount,
                            float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            Shift s = shift(entity);
            float n = s.nova;
            // Drawn only mid-transition; invisible entities and those half or more phased skip it,
            // because the phase shell takes over.
            if (n <= 0.001F || n >= 0.999F || entity.m_20145_() || s.phase > 0.5F) {
                return;
            }
            ModelSynthezoid model = this.m_117386_();
            float r = reach(n);
            // Smaller y is higher, so `top` is the upper edge of the band and `bottom` the lower
            // edge.
            float top = GEM_Y - r;
            float bottom = GEM_Y + r;
            int overlay = LivingEntityRenderer.m_115338_(entity, 0.0F);
            // Uses the variant skin directly; `skin(entity)` would give the same result here,
            // because `drawnNew` is false below 0.999.
            VertexConsumer own = buffers.m_6299_(RenderType.m_110458_(skin(entity.getVariant())));
            model.m_7695_(pose, slab(pose, own, this.above, this.below, -2.62F, top),
                    light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
            model.m_7695_(pose, slab(pose, own, this.above, this.below, bottom, 3.56F),
                    light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
            if (r > 0.001F) {
                // Inside `asBody` the model is treated as the VISION variant, so the band shows
                // the new body's geometry and skin.
                model.asBody(EntitySynthezoid.Variant.VISION, true, () -> {
                    VertexConsumer skin = buffers.m_6299_(
                            RenderType.m_110458_(NEW_VISION_SKIN));
                    model.m_7695_(pose, slab(pose, skin, this.above, this.below, top, bottom),
                            light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
                });
            }
            float[][] gold = SynthFx.palette(EntitySynthezoid.SOLAR_PALETTE);
            // Seam heat ramps in as the band opens to 0.2 and fades out as n goes from 0.9 to
            // 0.99. For example, n 0.95 gives reach ≈ 2.04, so 1 × (1 − 0.556) ≈ 0.44.
            float heat = Mth.m_14036_(r / 0.2F, 0.0F, 1.0F) * (1.0F - Mth.m_14036_((n - 0.9F) / 0.09F, 0.0F, 1.0F));
            if (heat <= 0.01F) {
                return;
            }
            // Once `top` is at or above -0.92 (the band's upper half wider than 0.59), the upper
            // seam, rim and sparks are skipped.
            boolean upper = top > -0.92F;
            VertexConsumer seam = buffers.m_6299_(net.minecraft.client.renderer.RenderType.m_110502_());
            band(pose, seam, bottom - 0.05F, bottom, gold[0], 0.95F * heat);
            band(pose, seam, bottom - 0.32F, bottom - 0.05F, gold[1], 0.35F * heat);
            if (upper) {
                band(pose, seam, top, top + 0.05F, gold[0], 0.95F * heat);
                band(pose, seam, top + 0.05F, top + 0.32F, gold[1], 0.35F * heat);
            }
            float w = ageInTicks * 0.05F;
            VertexConsumer wire = buffers.m_6299_(
                    RenderType.m_110436_(RenderRegenerationCradle.WIRE, w, w * 0.6F));
            band(pose, wire, bottom, bottom + 0.18F, scale(gold[1], heat), 1.0F);
            band(pose, wire, bottom + 0.18F, bottom + 0.42F, scale(gold[2], 0.5F * heat), 1.0F);
            if (upper) {
                band(pose, wire, top - 0.18F, top, scale(gold[1], heat), 1.0F);
            }

            // Passing NaN for `top` makes `sparks` skip the upper edge.
            sparks(entity, partialTicks, bottom, upper ? top : Float.NaN, heat);
        }

        private void band(PoseStack pose, VertexConsumer vc, float from, float to,
                          float[] col, float alpha) {
            this.m_117386_().m_7695_(pose, slab(pose, vc, this.above, this.below, from, to),
                    0xF000F0, OverlayTexture.f_118083_, col[0], col[1], col[2], alpha);
        }

        private static float[] scale(float[] col, float by) {
            return new float[]{col[0] * by, col[1] * by, col[2] * by};
        }

        /**
         * Spawns at most one particle per edge per call in world space. Each edge fires with
         * chance 0.55 × heat, at a random point within ±0.3 in x and ±0.175 in z on that edge.
         */
        private void sparks(EntitySynthezoid entity, float partialTicks,
                            float bottom, float top, float heat) {
            boolean worn = ClientSouls.wearer(entity) != null;
            // Parsed as (not worn and not added to the world) or `m_91104_()`, so a worn entity
            // still sparks before it is added to the world.
            if (!worn && !entity.isAddedToWorld() || Minecraft.m_91087_().m_91104_()) {
                return;
            }
            PoseStack posed = this.renderer.posed(entity, partialTicks);
            Vec3 base = entity.m_20318_(partialTicks).m_82520_(0.0D,
                    RenderSynthezoid.bob(entity, partialTicks), 0.0D);
            for (float edge : new float[]{bottom, top}) {
                // Edges below the soles are skipped, so the lower band stops sparking once it
                // passes the feet.
                if (Float.isNaN(edge) || edge > SOLES || this.rand.nextFloat() > 0.55F * heat) {
                    continue;
                }
                Vector3f at = posed.m_85850_().m_252922_().transformPosition(
                        (this.rand.nextFloat() - 0.5F) * 0.6F, edge,
                        (this.rand.nextFloat() - 0.5F) * 0.35F, new Vector3f());
                double out = 0.04D;
                entity.m_9236_().m_7106_(net.minecraft.core.particles.ParticleTypes.f_175828_,
                        base.f_82479_ + at.x(), base.f_82480_ + at.y(), base.f_82481_ + at.z(),
                        (this.rand.nextDouble() - 0.5D) * out,
                        (this.rand.nextDouble() - 0.5D) * out,
                        (this.rand.nextDouble() - 0.5D) * out);
            }
        }
    }

    /**
     * Spreads a metal skin down from the crown as the dense blend rises, with a moving sheen, a
     * bright seam and a wire edge at the front during the transition.
     */
    static class Dense extends RenderLayer<EntitySynthezoid, ModelSynthezoid> {

        /**
         * Metal textures per variant, indexed by `shape()`, so a fully drawn nova uses the VISION
         * metal.
         */
        private static final ResourceLocation[] METAL =
                new ResourceLocation[EntitySynthezoid.Variant.values().length];
        private static final ResourceLocation SHEEN =
                new ResourceLocation("eternity", "textures/entity/synthezoid_sheen.png");

        static {
            for (EntitySynthezoid.Variant v : EntitySynthezoid.Variant.values()) {
                METAL[v.ordinal()] = new ResourceLocation("eternity",
                        "textures/entity/synthezoid_" + v.name().toLowerCase(java.util.Locale.ROOT) + "_dense.png");
            }
        }

        private final CradlePrint.Clip above = new CradlePrint.Clip();
        private final CradlePrint.Clip below = new CradlePrint.Clip();

        Dense(RenderLayerParent<EntitySynthezoid, ModelSynthezoid> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers, int light,
                            EntitySynthezoid entity, float limbSwing, float limbSwingAmount,
                            float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            // Skipped when not dense, when invisible, or when half or more phased.
            Shift s = shift(entity);
            float d = s.dense;
            if (d <= 0.001F || entity.m_20145_() || s.phase > 0.5F) {
                return;
            }
            ModelSynthezoid model = this.m_117386_();
            // At 0.999 or more the whole model is drawn unclipped and the seam passes are skipped.
            boolean whole = d >= 0.999F;
            // The lower edge of the metal region; for example, d 0.5 puts it halfway, at 0.47.
            float edge = whole ? 3.56F : front(d);
            int overlay = LivingEntityRenderer.m_115338_(entity, 0.0F);
            VertexConsumer metal = buffers.m_6299_(
                    RenderType.m_110458_(METAL[shape(entity).ordinal()]));
            model.m_7695_(pose, whole ? metal
                            : slab(pose, metal, this.above, this.below, -2.62F, edge),
                    light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);

            float u = ageInTicks * 0.004F;
            // Sheen brightness breathes between 0.26 and 0.38.
            float glint = 0.32F + 0.06F * Mth.m_14031_(ageInTicks * 0.05F);
            VertexConsumer sheen = buffers.m_6299_(
                    RenderType.m_110436_(SHEEN, u, u * 0.5F));
            float[] cool = {0.78F, 0.84F, 0.95F};
            model.m_7695_(pose, whole ? sheen
                            : slab(pose, sheen, this.above, this.below, -2.62F, edge),
                    0xF000F0, OverlayTexture.f_118083_,
                    cool[0] * glint, cool[1] * glint, cool[2] * glint, 1.0F);
            if (whole) {
                return;
            }
            float[] col = SynthFx.palette(entity.palette())[1];
            // `sin(d × π)` peaks at 1 at d 0.5 and falls to 0 at both ends, so the seam is
            // brightest mid-transition.
            float flare = Mth.m_14031_(d * 3.1415927F);
            VertexConsumer seam = buffers.m_6299_(RenderType.m_110502_());
            // The bright 0.05-unit seam is the palette colour taken halfway to white; its alpha
            // never drops below 0.1.
            model.m_7695_(pose, slab(pose, seam, this.above, this.below, edge - 0.05F, edge),
                    0xF000F0, OverlayTexture.f_118083_,
                    Mth.m_14179_(0.5F, col[0], 1.0F),
                    Mth.m_14179_(0.5F, col[1], 1.0F),
                    Mth.m_14179_(0.5F, col[2], 1.0F), 0.9F * flare + 0.1F);
            model.m_7695_(pose, slab(pose, seam, this.above, this.below, edge - 0.28F, edge - 0.05F),
                    0xF000F0, OverlayTexture.f_118083_, col[0], col[1], col[2], 0.3F * flare);
            float w = ageInTicks * 0.03F;
            VertexConsumer wire = buffers.m_6299_(
                    RenderType.m_110436_(RenderRegenerationCradle.WIRE, w, w * 0.6F));
            model.m_7695_(pose, slab(pose, wire, this.above, this.below, edge - 0.4F, edge),
                    0xF000F0, OverlayTexture.f_118083_,
                    col[0] * flare, col[1] * flare, col[2] * flare, 1.0F);
        }
    }

    /**
     * Phasing look: two ice-tinted shells, one jittered and slightly inflated, a palette wire
     * swirl, and, during the transition, an ice band rising from feet to crown.
     */
    static class Phase extends RenderLayer<EntitySynthezoid, ModelSynthezoid> {

        private final CradlePrint.Clip above = new CradlePrint.Clip();
        private final CradlePrint.Clip below = new CradlePrint.Clip();

        Phase(RenderLayerParent<EntitySynthezoid, ModelSynthezoid> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers, int light,
                            EntitySynthezoid entity, float limbSwing, float limbSwingAmount,
                            float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            // It does not check phase against 0.5, so it draws even while Nova and Dense are
            // hidden by it.
            float p = shift(entity).phase;
            if (p <= 0.001F || entity.m_20145_()) {
                return;
            }
            float[] ice = SynthFx.ICE;
            ResourceLocation skin = skin(entity);

            // The same consumer is used for both shell passes, so they share one render type and
            // texture.
            VertexConsumer shell = buffers.m_6299_(RenderType.m_234338_(skin));
            this.m_117386_().m_7695_(pose, shell, 0xF000F0, OverlayTexture.f_118083_,
                    ice[0], ice[1], ice[2], 0.38F * p);

            // Jitter up to 0.035 × p blocks, with y at half amplitude. The second shell is also 3%
            // wider and 1% taller.
            pose.m_85836_();
            float j = 0.035F * p;
            pose.m_252880_(Mth.m_14031_(ageInTicks * 3.1F) * j,
                    Mth.m_14089_(ageInTicks * 2.3F) * j * 0.5F,
                    Mth.m_14089_(ageInTicks * 2.7F) * j);
            pose.m_85841_(1.0F + 0.03F * p, 1.0F + 0.01F * p, 1.0F + 0.03F * p);
            this.m_117386_().m_7695_(pose, shell, 0xF000F0, OverlayTexture.f_118083_,
                    ice[0], ice[1], ice[2], 0.16F * p);
            pose.m_85849_();

            float[] col = SynthFx.palette(entity.palette())[1];
            float u = ageInTicks * 0.012F;
            VertexConsumer swirl = buffers.m_6299_(
                    RenderType.m_110436_(RenderRegenerationCradle.WIRE, u, u * 0.6F));
            this.m_117386_().m_7695_(pose, swirl, 0xF000F0, OverlayTexture.f_118083_,
                    col[0] * 0.6F * p, col[1] * 0.6F * p, col[2] * 0.6F * p, 1.0F);

            // The band is hidden once phase is complete.
            if (p < 0.999F) {
                // The edge moves from the soles at p 0 to the crown at p 1; for example, p 0.5
                // gives 0.47.
                float edge = Mth.m_14179_(p, SOLES, CROWN);
                float flare = Mth.m_14031_(p * 3.1415927F);
                VertexConsumer band = buffers.m_6299_(RenderType.m_110502_());
                this.m_117386_().m_7695_(pose,
                        slab(pose, band, this.above, this.below, edge, edge + 0.06F),
                        0xF000F0, OverlayTexture.f_118083_, ice[0], ice[1], ice[2], 0.85F * flare);
                this.m_117386_().m_7695_(pose,
                        slab(pose, band, this.above, this.below, edge + 0.06F, edge + 0.4F),
                        0xF000F0, OverlayTexture.f_118083_, ice[0], ice[1], ice[2], 0.25F * flare);
            }
        }
    }

    /**
     * Draws the chip at the nape while offline and the gem at the brow: a solar gem, an infinity
     * stone, or the default core when the model reports `cored()`.
     */
    static class Stone extends RenderLayer<EntitySynthezoid, ModelSynthezoid> {

        Stone(RenderLayerParent<EntitySynthezoid, ModelSynthezoid> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers, int light,
                            EntitySynthezoid entity, float limbSwing, float limbSwingAmount,
                            float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            if (entity.m_20145_()) {
                return;
            }
            // The chip is drawn before the projection check, so it still shows while projected.
            if (entity.isOffline() && entity.hasChip()) {
                pose.m_85836_();
                this.m_117386_().toNape(pose);
                // Shrinks the item to 0.22 and flips y and z to undo the model's orientation.
                pose.m_85841_(0.22F, -0.22F, -0.22F);
                net.minecraft.client.Minecraft.m_91087_().m_91291_().m_269128_(
                        new net.minecraft.world.item.ItemStack(com.veldeno.eternity.item.EternityItems.MIND_CHIP.get()),
                        net.minecraft.world.item.ItemDisplayContext.FIXED, 0xF000F0, OverlayTexture.f_118083_,
                        pose, buffers, entity.m_9236_(), entity.m_19879_());
                pose.m_85849_();
            }
            net.minecraft.world.item.ItemStack stone = entity.getStone();
            // From half projection on, no gem or core is drawn, matching the point where the body
            // gives way to the shell.
            if (projection(entity, partialTicks) >= 0.5F) {
                return;
            }
            // Checked in order, so a solar gem wins over an infinity stone, and the default core
            // shows only when neither is held.
            if (ItemSolarGem.is(stone)) {
                SolarCore.render(this.m_117386_(), pose, buffers, light, ageInTicks,
                        corePower(entity, partialTicks, ageInTicks), Nova.flare(entity));
            } else if (ItemInfinityStone.is(stone)) {
                renderStone(this.m_117386_(), stone, pose, buffers, entity.m_9236_(), entity.m_19879_());
            } else if (this.m_117386_().cored()) {
                SynthCore.render(this.m_117386_(), entity.getVariant(), pose, buffers, light,
                        ageInTicks, corePower(entity, partialTicks, ageInTicks), 0.0F);
            }
        }
    }

    /**
     * Core brightness for both core renderers: 0.05 offline, a 0.08 to 0.28 pulse when dormant, a
     * flicker during early boot, otherwise 0.85 to 1.15 as power goes from 0 to 1.
     */
    static float corePower(EntitySynthezoid entity, float partialTicks, float ageInTicks) {
        if (entity.isOffline()) {
            return 0.05F;
        }
        EntitySynthezoid.State state = entity.getState();
        if (state == EntitySynthezoid.State.DORMANT) {
            return 0.18F + 0.1F * Mth.m_14031_(ageInTicks * 0.05F);
        }
        if (state == EntitySynthezoid.State.BOOT && entity.stateAge < 24) {
            // Uses the same hash test as the glow's early boot. Failing ticks give 0.08; passing
            // ticks climb with age, so stateAge 15 gives 1.0.
            return Math.floorMod(entity.stateAge * 7919 + entity.m_19879_() * 31, 3) != 0
                    ? 0.08F : 0.5F + entity.stateAge / 30.0F;
        }
        float power = Mth.m_14179_(partialTicks, entity.prevPower, entity.power);
        return 0.85F + 0.3F * power;
    }

    /**
     * Draws a stone item at the brow, turned 180 degrees about y and 45 about z, and scaled to
     * 0.13 with y and z flipped. Push and pop leave the caller's pose unchanged.
     */
    public static void renderStone(ModelSynthezoid model, net.minecraft.world.item.ItemStack stone, PoseStack pose,
                                   net.minecraft.client.renderer.MultiBufferSource buffers, net.minecraft.world.level.Level level, int seed) {
        pose.m_85836_();
        model.toBrow(pose);
        pose.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(180.0F));
        pose.m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(45.0F));
        pose.m_85841_(0.13F, -0.13F, -0.13F);
        net.minecraft.client.Minecraft.m_91087_().m_91291_().m_269128_(stone,
                net.minecraft.world.item.ItemDisplayContext.FIXED, 0xF000F0, OverlayTexture.f_118083_, pose, buffers,
                level, seed);
        pose.m_85849_();
    }

}
