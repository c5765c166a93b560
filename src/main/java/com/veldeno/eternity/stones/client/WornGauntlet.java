/*
 * Gives the infinity gauntlet a weathered look for each wear stage that GauntletWear reports. Four
 * extra sprites join the atlas at stitch time, and a retextured copy of the gauntlet model is
 * baked for each stage. The original baked model is then wrapped so its override list picks the
 * copy for the stack's stage. The gauntlet's stack renderer is wrapped too: for any stage above
 * zero, the worn skin stands in for ItemRendererInfinityGauntlet.TEXTURE during one draw. Arrays
 * are indexed by stage, and slot 0 stays null because stage 0 keeps the pristine look.
 */
package com.veldeno.eternity.stones.client;

import com.google.common.collect.ImmutableMap;
import com.veldeno.eternity.Eternity;
import com.veldeno.eternity.stones.GauntletWear;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.vecmath.Matrix4f;

import lucraft.mods.lucraftcore.infinity.ModuleInfinity;
import lucraft.mods.lucraftcore.infinity.render.ItemModelInfinityGauntlet;
import lucraft.mods.lucraftcore.infinity.render.ItemRendererInfinityGauntlet;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.texture.ITextureObject;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.tileentity.TileEntityItemStackRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.World;
import net.minecraftforge.client.event.ModelBakeEvent;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.client.model.ForgeBlockStateV1;
import net.minecraftforge.client.model.ModelLoader;
import net.minecraftforge.common.model.IModelState;
import net.minecraftforge.common.model.TRSRTransformation;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The gauntlet as the snap wears it down.
 *
 * Each weathered stage gets its own retextured item model and its own hand skin
 * ({@code textures/models/gauntlet_worn_N.png}), swapped in for the stack's {@link GauntletWear wear stage},
 * and the tooltip names the stage.
 */
public final class WornGauntlet {

    public static final WornGauntlet INSTANCE = new WornGauntlet();

    private WornGauntlet() {
    }

    /** The item sprite per weathered stage (1..4); 0 is the pristine gauntlet, baked as usual. */
    private static final ResourceLocation[] ICONS = new ResourceLocation[5];

    /** The worn hand skin, per weathered stage (1..4). */
    private static final ResourceLocation[] SKINS = new ResourceLocation[5];

    /** Tooltip colour per stage. */
    private static final TextFormatting[] COLORS = {
            TextFormatting.GRAY,    // pristine
            TextFormatting.GOLD,
            TextFormatting.RED,
            TextFormatting.DARK_RED,
            TextFormatting.DARK_GRAY
    };

    static {
        // Only slots 1 to 4 are filled; slot 0 is never read, since each reader either starts at 1
        // or returns early for stage 0.
        for (int i = 1; i <= 4; i++) {
            // Sprite names are atlas paths without an extension, while skins are full .png paths,
            // because a skin is loaded as a standalone texture rather than through the atlas.
            ICONS[i] = new ResourceLocation("eternity", "items/gauntlet_worn_" + i);
            SKINS[i] = new ResourceLocation("eternity", "textures/models/gauntlet_worn_" + i + ".png");
        }
    }

    @SubscribeEvent
    public void onStitch(TextureStitchEvent.Pre event) {
        // Adding the sprites during the Pre stitch puts them in the atlas before models bake, so
        // the retextured "base" in onModelBake can resolve.
        for (int i = 1; i <= 4; i++)
            event.getMap().func_174942_a(ICONS[i]);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST) // after the other handlers
    public void onModelRegistry(ModelRegistryEvent event) {
        TileEntityItemStackRenderer current = ModuleInfinity.INFINITY_GAUNTLET.getTileEntityItemStackRenderer();

        // The instanceof check stops a repeated registry event from stacking a second wrapper
        // around this one.
        if (!(current instanceof Renderer)) {
            ModuleInfinity.INFINITY_GAUNTLET.setTileEntityItemStackRenderer(new Renderer(current));
        }
    }

    /** Wraps the gauntlet's item model so worn stacks pick the retextured model of their stage. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onModelBake(ModelBakeEvent event) {
        // A missing model leaves nothing to wrap, and an existing Icon means this bake has already
        // run, so wrapping it again would nest wrappers.
        IBakedModel original = (IBakedModel) event.getModelRegistry().func_82594_a(ItemModelInfinityGauntlet.LOCATION);

        if (original == null || original instanceof Icon) return;

        IModelState state = ForgeBlockStateV1.Transforms.get("forge:default-item").orElse(TRSRTransformation.identity());
        IBakedModel[] worn = new IBakedModel[5];

        // Index i from 0 to 3 fills worn[1] to worn[4]; worn[0] stays null so stage 0 falls
        // through to the original.
        for (int i = 0; i < 4; i++) {
            try {
                worn[i + 1] = ItemModelInfinityGauntlet.MODEL
                        .retexture(ImmutableMap.of("base", ICONS[i + 1].toString()))
                        .bake(state, DefaultVertexFormats.field_176599_b, ModelLoader.defaultTextureGetter());
            } catch (Exception e) {
                // A stage that fails to bake stays null and shows the pristine model, and the
                // other stages still bake.
                Eternity.LOG.warn("Could not bake the worn gauntlet, stage {}", i + 1, e);
            }
        }

        event.getModelRegistry().func_82595_a(ItemModelInfinityGauntlet.LOCATION, new Icon(original, worn));
    }

    /* ─────────────────────────────── tooltip ─────────────────────────────── */

    @SubscribeEvent
    public void onTooltip(ItemTooltipEvent event) {
        int stage = GauntletWear.stage(event.getItemStack());

        // The line goes at index 1, right under the item name. For example, stage 4 gives a dark
        // gray name plus ": melted by the snap", and stage 2 gives a red name plus " by the snap".
        if (stage <= 0 || event.getItemStack().func_77973_b() != ModuleInfinity.INFINITY_GAUNTLET) return;

        event.getToolTip().add(1, COLORS[stage] + GauntletWear.name(stage)
                + (stage == 4 ? ": melted by the snap" : " by the snap"));
    }

    /* ─────────────────────────────── icon ─────────────────────────────── */

    /**
     * Wraps the original model: everything is the original's except the overrides, which pick the
     * worn model for the stack's stage.
     */
    private static final class Icon implements IBakedModel {

        private final IBakedModel original;
        private final IBakedModel[] worn;
        private final ItemOverrideList overrides;

        Icon(IBakedModel original, IBakedModel[] worn) {
            this.original = original;
            this.worn = worn;
            this.overrides = new ItemOverrideList(Collections.emptyList()) {
                @Override
                public IBakedModel handleItemState(IBakedModel model, ItemStack stack, @Nullable World world,
                        @Nullable EntityLivingBase entity) {
                    // For example, stage 3 picks worn[3]. Stage 0, or a stage whose bake failed,
                    // finds null and uses the original.
                    IBakedModel base = Icon.this.worn[GauntletWear.stage(stack)];

                    if (base == null) base = Icon.this.original;

                    // Handing off to the chosen model's own override list keeps any overrides that
                    // model carries.
                    return base.func_188617_f().handleItemState(base, stack, world, entity);
                }
            };
        }

        @Override
        public List<BakedQuad> func_188616_a(@Nullable IBlockState state, @Nullable EnumFacing side, long rand) {
            // Every member except the override list passes straight to the original, so the
            // wrapper itself draws as the pristine gauntlet.
            return original.func_188616_a(state, side, rand);
        }

        @Override
        public boolean func_177555_b() {
            return original.func_177555_b();
        }

        @Override
        public boolean func_177556_c() {
            return original.func_177556_c();
        }

        @Override
        public boolean func_188618_c() {
            return original.func_188618_c();
        }

        @Override
        public TextureAtlasSprite func_177554_e() {
            return original.func_177554_e();
        }

        @Override
        public ItemCameraTransforms func_177552_f() {
            return original.func_177552_f();
        }

        @Override
        public Pair<? extends IBakedModel, Matrix4f> handlePerspective(ItemCameraTransforms.TransformType type) {
            return original.handlePerspective(type);
        }

        @Override
        public ItemOverrideList func_188617_f() {
            // This is the only point where the stage changes what is drawn: the returned list
            // swaps in the worn model per stack.
            return overrides;
        }
    }

    /* ─────────────────────────────── hand ─────────────────────────────── */

    /**
     * Draws the pristine gauntlet untouched; for a worn one, the worn skin is put into the texture
     * slot of {@link ItemRendererInfinityGauntlet#TEXTURE} for the duration of the draw.
     */
    private static final class Renderer extends TileEntityItemStackRenderer {

        private final TileEntityItemStackRenderer delegate;
        /**
         * This is TextureManager's internal map from location to loaded texture. It is fetched
         * lazily on the first worn draw and then reused.
         */
        private Map<ResourceLocation, ITextureObject> loaded;

        Renderer(TileEntityItemStackRenderer delegate) {
            this.delegate = delegate;
        }

        @Override
        public void func_192838_a(ItemStack stack, float partialTicks) {
            int stage = GauntletWear.stage(stack);

            // A pristine stack draws through the delegate with no map edits at all.
            if (stage == 0) {
                delegate.func_192838_a(stack, partialTicks);
                return;
            }

            TextureManager textures = Minecraft.func_71410_x().func_110434_K();

            if (loaded == null) {
                loaded = ObfuscationReflectionHelper.getPrivateValue(TextureManager.class, textures,
                        "mapTextureObjects", "field_110585_a");
            }

            // The first worn draw of a stage creates the skin texture and registers it, which
            // loads it; later draws find it already in the manager.
            ITextureObject worn = textures.func_110581_b(SKINS[stage]);

            if (worn == null) {
                worn = new SimpleTexture(SKINS[stage]);
                textures.func_110579_a(SKINS[stage], worn);
            }

            // put returns the texture previously mapped, which may be null. Until it is restored,
            // any bind of the gauntlet's TEXTURE inside the delegate gets the worn skin.
            ITextureObject own = loaded.put(ItemRendererInfinityGauntlet.TEXTURE, worn);

            try {
                delegate.func_192838_a(stack, partialTicks);
            } finally {
                // Restoring in finally keeps the swap from outliving a failed draw. If nothing was
                // mapped before, removing the entry lets the next bind load the texture the usual
                // way.
                if (own != null) loaded.put(ItemRendererInfinityGauntlet.TEXTURE, own);
                else loaded.remove(ItemRendererInfinityGauntlet.TEXTURE);
            }
        }
    }
}
