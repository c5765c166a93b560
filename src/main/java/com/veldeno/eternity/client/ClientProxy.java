/*
 * Connects the mod's client side to Forge and routes server messages to client handlers. preInit
 * adds mod-bus listeners for entity and block entity renderers, layer definitions, key mappings,
 * extra models and client setup, and it subscribes many singleton handlers to the game event bus.
 * Client setup later installs custom item renderers through reflection and adds item property
 * functions and menu screens. Model baking puts a tesseract model on another mod's item. At run
 * time, receive sends each incoming message to one handler chosen by its type, and three small
 * overrides answer shared-code queries from client-side state.
 */
package com.veldeno.eternity.client;

import com.veldeno.eternity.CommonProxy;
import com.veldeno.eternity.block.EternityBlocks;
import com.veldeno.eternity.block.ItemStrangeBloom;
import com.veldeno.eternity.client.gl.LegacyArmorModel;
import com.veldeno.eternity.client.gl.LegacyModelBiped;
import com.veldeno.eternity.client.gl.LegacyShader;
import com.veldeno.eternity.client.gui.GuiDestroyerArmor;
import com.veldeno.eternity.client.gui.GuiFellowship;
import com.veldeno.eternity.client.gui.GuiRegenerationCradle;
import com.veldeno.eternity.client.gui.GuiSynthControl;
import com.veldeno.eternity.client.gui.GuiSynthTerminal;
import com.veldeno.eternity.client.gui.InfinityStonesTab;
import com.veldeno.eternity.client.gui.NeuralHud;
import com.veldeno.eternity.client.gui.RegulatorTab;
import com.veldeno.eternity.client.gui.SpeakerPanel;
import com.veldeno.eternity.client.gui.StoryJournal;
import com.veldeno.eternity.client.gui.SynthHud;
import com.veldeno.eternity.client.gui.SynthSelf;
import com.veldeno.eternity.client.gui.SynthezoidTab;
import com.veldeno.eternity.client.render.CasketRenderer;
import com.veldeno.eternity.client.render.EinherjarItemRenderer;
import com.veldeno.eternity.client.render.GlassesRender;
import com.veldeno.eternity.client.render.ModelSynthezoid;
import com.veldeno.eternity.client.render.NeuralRender;
import com.veldeno.eternity.client.render.RegulatorItemRenderer;
import com.veldeno.eternity.client.render.RenderAdamWarlock;
import com.veldeno.eternity.client.render.RenderAstralRegulator;
import com.veldeno.eternity.client.render.RenderChampion;
import com.veldeno.eternity.client.render.RenderCosmicComet;
import com.veldeno.eternity.client.render.RenderDestroyer;
import com.veldeno.eternity.client.render.RenderEinherjar;
import com.veldeno.eternity.client.render.RenderEternity;
import com.veldeno.eternity.client.render.RenderGrandmaster;
import com.veldeno.eternity.client.render.RenderInBetweener;
import com.veldeno.eternity.client.render.RenderLivingTribunal;
import com.veldeno.eternity.client.render.RenderMagus;
import com.veldeno.eternity.client.render.RenderNorse;
import com.veldeno.eternity.client.render.RenderOdin;
import com.veldeno.eternity.client.render.RenderOrderChaos;
import com.veldeno.eternity.client.render.RenderRegenerationCradle;
import com.veldeno.eternity.client.render.RenderSynthChamber;
import com.veldeno.eternity.client.render.RenderSynthezoid;
import com.veldeno.eternity.client.render.TesseractRenderer;
import com.veldeno.eternity.entity.EternityEntities;
import com.veldeno.eternity.inventory.EternityGuis;
import com.veldeno.eternity.item.EternityItems;
import com.veldeno.eternity.item.ItemEinherjarArmor;
import com.veldeno.eternity.item.ItemNeuralTransfer;
import com.veldeno.eternity.lib.heroes.items.HEItems;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.IAbilityProvider;
import com.veldeno.eternity.lib.lucraft.superpowers.palladium.LucraftIcon;
import com.veldeno.eternity.network.IMessage;
import com.veldeno.eternity.network.MsgComet;
import com.veldeno.eternity.network.MsgFellowship;
import com.veldeno.eternity.network.MsgGauntletFight;
import com.veldeno.eternity.network.MsgGrandmaster;
import com.veldeno.eternity.network.MsgInBetweener;
import com.veldeno.eternity.network.MsgSoul;
import com.veldeno.eternity.network.MsgStory;
import com.veldeno.eternity.network.MsgSynthMenu;
import com.veldeno.eternity.network.MsgSynthSelf;
import com.veldeno.eternity.network.MsgTribunal;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.soul.client.ClientSouls;
import com.veldeno.eternity.soul.client.GhostClient;
import com.veldeno.eternity.soul.client.SoulRender;
import com.veldeno.eternity.stones.Stones;
import com.veldeno.eternity.stones.client.MindControlBar;
import com.veldeno.eternity.stones.client.StonesClient;
import com.veldeno.eternity.stones.network.StoneMessage;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.RegistryObject;

/**
 * Overrides the common proxy hooks, so calls from shared code reach client-only singletons and
 * client-only registrations.
 */
public class ClientProxy extends CommonProxy {

    /**
     * Mod-bus listeners added here run later, when Forge fires each lifecycle event. The game-bus
     * registrations take effect at once and stay for the whole session.
     */
    @Override
    public void preInit(IEventBus modBus) {
        // Each lambda forwards to a private static method. addListener takes the event type from
        // the lambda's declared parameter, so each listener only receives its own event class.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> registerRenderers(event));
        modBus.addListener((EntityRenderersEvent.RegisterLayerDefinitions event) -> registerLayers(event));
        modBus.addListener((FMLClientSetupEvent event) -> setup(event));
        modBus.addListener((ModelEvent.RegisterAdditional event) -> registerModels(event));
        // At LOWEST priority this listener runs after listeners at higher priorities. The
        // tesseract entry it puts into the baked model map therefore overrides any entry placed
        // earlier for the same key.
        modBus.addListener(EventPriority.LOWEST, (ModelEvent.ModifyBakingResult event) -> replaceTesseract(event));
        // Every LegacyGL draw needs this core shader; without it the legacy geometry is dropped.
        modBus.addListener(LegacyShader::register);
        
        // Registering an instance subscribes its non-static annotated methods, so each singleton
        // below stays live for every matching game event from here on.
        MinecraftForge.EVENT_BUS.register(EternityClient.INSTANCE);
        MinecraftForge.EVENT_BUS.register(RegulatorTooltip.INSTANCE);
        MinecraftForge.EVENT_BUS.register(RegulatorTab.EVENTS);
        MinecraftForge.EVENT_BUS.register(InfinityStonesTab.EVENTS);
        MinecraftForge.EVENT_BUS.register(SynthezoidTab.EVENTS);
        InfinityStonesTab.StonesTabEvents.registerWindow();
        // The combined hook asks RegulatorTab first. Because || short-circuits, InfinityStonesTab
        // is only asked when that returns false, so a name both could handle gets only the
        // regulator's emblem.
        LucraftIcon.emblem = (name, poseStack, x, y, mouseX, mouseY) -> RegulatorTab.emblem(name, poseStack, x, y, mouseX, mouseY) || InfinityStonesTab.emblem(name, poseStack, x, y, mouseX, mouseY);
        
        MinecraftForge.EVENT_BUS.register(CometClient.INSTANCE);
        
        MinecraftForge.EVENT_BUS.register(TribunalClient.INSTANCE);
        MinecraftForge.EVENT_BUS.register(NexusClient.INSTANCE);
        MinecraftForge.EVENT_BUS.register(InBetweenerClient.INSTANCE);
        MinecraftForge.EVENT_BUS.register(DialogueCamera.INSTANCE);
        MinecraftForge.EVENT_BUS.register(FightMusic.INSTANCE);
        MinecraftForge.EVENT_BUS.register(TesseractClient.INSTANCE);
        MinecraftForge.EVENT_BUS.register(WarlockClient.INSTANCE);
        MinecraftForge.EVENT_BUS.register(SynthClient.INSTANCE);
        MinecraftForge.EVENT_BUS.register(OdinClient.INSTANCE);
        MinecraftForge.EVENT_BUS.register(GauntletFightClient.INSTANCE);
        MinecraftForge.EVENT_BUS.register(ChampionClient.INSTANCE);
        MinecraftForge.EVENT_BUS.register(VaultClient.INSTANCE);
        MinecraftForge.EVENT_BUS.register(CasketClient.INSTANCE);
        MinecraftForge.EVENT_BUS.register(ArmorClient.INSTANCE);
        MinecraftForge.EVENT_BUS.register(GrandmasterClient.INSTANCE);
        MinecraftForge.EVENT_BUS.register(Cutscene.INSTANCE);
        MinecraftForge.EVENT_BUS.register(SpeakerPanel.INSTANCE);
        MinecraftForge.EVENT_BUS.register(TitleCard.INSTANCE);
        MinecraftForge.EVENT_BUS.register(HealthHud.INSTANCE);
        MinecraftForge.EVENT_BUS.register(SynthHud.INSTANCE);
        MinecraftForge.EVENT_BUS.register(NeuralHud.INSTANCE);
        // Promo.active() is checked once, at preInit. If it turns true later, Promo is still never
        // subscribed during this session.
        if (Promo.active())
            MinecraftForge.EVENT_BUS.register(Promo.INSTANCE);
        MinecraftForge.EVENT_BUS.register(StoryClient.INSTANCE);
        MinecraftForge.EVENT_BUS.register(StoryJournal.INSTANCE);
        // Key mappings must be added through their own mod-bus event, so registration goes through
        // registerKeys rather than a direct call.
        modBus.addListener((RegisterKeyMappingsEvent event) -> registerKeys(event));
        
        // As with Promo, the stones client is hooked up only if Stones.active() holds at this
        // moment.
        if (Stones.active())
            StonesClient.INSTANCE.register();
        
        MinecraftForge.EVENT_BUS.register(GhostClient.INSTANCE);
        MinecraftForge.EVENT_BUS.register(SoulRender.INSTANCE);
        // These method references are typed by their own parameter, so each addLayers method gets
        // the event it declares.
        modBus.addListener(SoulRender::addLayers);
        modBus.addListener(GlassesRender::addLayers);
        modBus.addListener(NeuralRender::addLayers);
    }
    
    /**
     * Lets the journal and the armor client add their key mappings in the same event pass.
     */
    private static void registerKeys(RegisterKeyMappingsEvent event) {
        StoryJournal.INSTANCE.registerKeys(event);
        ArmorClient.INSTANCE.registerKeys(event);
    }
    
    /**
     * Connects each mod entity type and block entity type to its renderer. Constructor references
     * serve as factories, and Forge calls them when it builds the renderers.
     */
    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(EternityEntities.ETERNITY.get(), RenderEternity::new);
        event.registerEntityRenderer(EternityEntities.ASTRAL_REGULATOR.get(), RenderAstralRegulator::new);
        event.registerEntityRenderer(EternityEntities.COSMIC_COMET.get(), RenderCosmicComet::new);
        event.registerEntityRenderer(EternityEntities.LIVING_TRIBUNAL.get(), RenderLivingTribunal::new);
        event.registerEntityRenderer(EternityEntities.INBETWEENER.get(), RenderInBetweener::new);
        event.registerEntityRenderer(EternityEntities.ORDER_AND_CHAOS.get(), RenderOrderChaos::new);
        event.registerEntityRenderer(EternityEntities.ADAM_WARLOCK.get(), RenderAdamWarlock::new);
        event.registerEntityRenderer(EternityEntities.CHAMPION.get(), RenderChampion::new);
        event.registerEntityRenderer(EternityEntities.EINHERJAR.get(), RenderEinherjar::new);
        event.registerEntityRenderer(EternityEntities.DESTROYER.get(), RenderDestroyer::new);
        // The armor entity type uses the same renderer class as the plain destroyer, so both draw
        // through RenderDestroyer.
        event.registerEntityRenderer(EternityEntities.DESTROYER_ARMOR.get(), RenderDestroyer::new);
        event.registerEntityRenderer(EternityEntities.GRANDMASTER.get(), RenderGrandmaster::new);
        event.registerEntityRenderer(EternityEntities.NORSE.get(), RenderNorse::new);
        // Draugr uses RenderNorse just like the plain Norse type.
        event.registerEntityRenderer(EternityEntities.DRAUGR.get(), RenderNorse::new);
        event.registerEntityRenderer(EternityEntities.MAGUS.get(), RenderMagus::new);
        event.registerEntityRenderer(EternityEntities.ODIN.get(), RenderOdin::new);
        event.registerEntityRenderer(EternityEntities.SYNTHEZOID.get(), RenderSynthezoid::new);
        // Block entity renderers go through the same event as entity renderers, but through the
        // block-entity method.
        event.registerBlockEntityRenderer(EternityBlocks.TILE_REGENERATION_CRADLE.get(), RenderRegenerationCradle::new);
        event.registerBlockEntityRenderer(EternityBlocks.TILE_SYNTH_CHAMBER.get(), RenderSynthChamber::new);
    }
    
    /**
     * Pairs each layer location with the static method that builds its definition, so a model for
     * that location can be baked.
     */
    private static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(ModelSynthezoid.LAYER, ModelSynthezoid::createLayer);
        event.registerLayerDefinition(RenderRegenerationCradle.LAYER, RenderRegenerationCradle::createLayer);
    }
    
    /**
     * Runs once on the client after the registries are populated. That is why the .get() calls on
     * registry objects below can resolve.
     */
    private static void setup(FMLClientSetupEvent event) {
        
        // enqueueWork moves the block onto the main thread. The writes into shared client maps and
        // into item fields then do not run in parallel with other mods' setup.
        event.enqueueWork(() -> {
            
            setItemRenderer(EternityItems.ASTRAL_REGULATOR.get(), new RegulatorItemRenderer());
            setItemRenderer(EternityItems.CASKET.get(), CasketRenderer.INSTANCE);
            // A single EinherjarItemRenderer instance is shared by every gear item in the list, so
            // any state it keeps is shared across them all.
            EinherjarItemRenderer gear = new EinherjarItemRenderer();
            for (RegistryObject<? extends Item> item : EternityItems.EINHERJAR_GEAR)
                setItemRenderer(item.get(), gear);
            
            // Registers the tracker's angle under the plain "angle" key, so the item's model
            // overrides can select by it.
            ItemProperties.register(EternityItems.RELIC_TRACKER.get(), new ResourceLocation("angle"), new RelicTrackerAngle());
            // Yields 1 only when a holder exists and both checks on it pass, and 0 otherwise. A
            // stack drawn with no entity therefore always reads 0.
            ItemProperties.register(EternityItems.EINHERJAR_SHIELD.get(), new ResourceLocation("blocking"), (stack, level, entity, seed) -> entity != null && entity.m_6117_() && entity.m_21211_() == stack ? 1 : 0);
            // Uses the "eternity" namespace, so it cannot clash with a vanilla property of the
            // same path. The value is 1 when ItemNeuralTransfer.loaded is true and 0 otherwise.
            ItemProperties.register(EternityItems.NEURAL_TRANSFER.get(), new ResourceLocation("eternity", "loaded"), (stack, level, entity, seed) -> ItemNeuralTransfer.loaded(stack) ? 1 : 0);
            // The number from ItemStrangeBloom.kind is passed through unchanged as the property
            // value. Model overrides can then choose a variant for each kind.
            ItemProperties.register(EternityBlocks.STRANGE_BLOOM_ITEM.get(), new ResourceLocation("eternity", "kind"), (stack, level, entity, seed) -> ItemStrangeBloom.kind(stack));
            
            // Each call pairs a menu type from EternityGuis with a lambda that builds the matching
            // Gui screen from the container, the inventory and the title.
            MenuScreens.m_96206_(EternityGuis.ARMOR_MENU.get(), (container, inventory, name) -> new GuiDestroyerArmor(container, inventory, name));
            MenuScreens.m_96206_(EternityGuis.CRADLE_MENU.get(), (container, inventory, name) -> new GuiRegenerationCradle(container, inventory, name));
            MenuScreens.m_96206_(EternityGuis.TERMINAL_MENU.get(), (container, inventory, name) -> new GuiSynthTerminal(container, inventory, name));
            
            // The tesseract belongs to HEItems and may be absent. The exists() check keeps .get()
            // from running when it is missing.
            if (HEItems.TESSERACT.exists())
                setItemRenderer(HEItems.TESSERACT.get(), new TesseractRenderer());
        });
        
    }
    
    /**
     * Not referenced by any item of this mod. It is loaded only through registerModels and used
     * only by replaceTesseract.
     */
    private static final ResourceLocation TESSERACT_MODEL = new ResourceLocation("eternity", "item/tesseract");
    
    /**
     * Registering the location makes Forge load and bake this model even though no block state or
     * item model refers to it.
     */
    private static void registerModels(ModelEvent.RegisterAdditional event) {
        event.register(TESSERACT_MODEL);
    }
    
    /**
     * Replaces the inventory model of the HEItems tesseract with the model baked from
     * TESSERACT_MODEL. If that model did not bake (null) or the item does not exist, the map is
     * left as it is.
     */
    private static void replaceTesseract(ModelEvent.ModifyBakingResult event) {
        BakedModel tesseract = event.getModels().get(TESSERACT_MODEL);
        
        if (tesseract != null && HEItems.TESSERACT.exists())
            event.getModels().put(new ModelResourceLocation(HEItems.TESSERACT.getRegistryName(), "inventory"), tesseract);
    }
    
    /**
     * Replaces whatever sits in Item's private renderProperties field with a new extension that
     * captures this item and renderer. Each call creates its own anonymous object. A missing field
     * or denied access becomes an IllegalStateException, which aborts the setup work.
     */
    private static void setItemRenderer(Item item, BlockEntityWithoutLevelRenderer renderer) {
        try {
            Field field = Item.class.getDeclaredField("renderProperties");
            // getDeclaredField can return a non-public field, but set would throw
            // IllegalAccessException unless access is opened first.
            field.setAccessible(true);
            field.set(item, new IClientItemExtensions() {
                
                @Override
                public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                    // Returns the same renderer object for every stack of the item. It is the
                    // object passed to setItemRenderer.
                    return renderer;
                }
                
                // wraps the legacy biped armor model of Einherjar armor into a model the renderer accepts
                @Override
                public Model getGenericArmorModel(LivingEntity living, ItemStack itemstack, EquipmentSlot armorSlot, HumanoidModel<?> original) {
                    
                    // Only ItemEinherjarArmor items get a substitute. The regulator, casket, gear
                    // that is not armor, and the tesseract fall through and keep the original
                    // model.
                    if (item instanceof ItemEinherjarArmor armor) {
                        // Passes null as the last argument to the legacy model lookup. A null
                        // result means the armor has no custom model for this slot.
                        LegacyModelBiped biped = armor.getArmorModel(living, itemstack, armorSlot, null);
                        
                        // The wrapped model receives the original humanoid model and a texture
                        // location built from the armor's texture string for the same stack,
                        // entity and slot.
                        if (biped != null)
                            return LegacyArmorModel.of(biped, living, original, new ResourceLocation(armor.getArmorTexture(itemstack, living, armorSlot, null)));
                    }
                    
                    return original;
                }
                
            });
        } catch (ReflectiveOperationException e) {
            // Includes the item in the message, so a setup failure shows which registration broke.
            throw new IllegalStateException("Couldn't set the renderer of " + item,  e);
        }
    }
    
    /**
     * The if-chain is checked in order and only the first match runs, so no message reaches two
     * handlers. Any type that matches no branch goes to EternityClient.handle.
     */
    @Override
    public void receive(IMessage msg) {
        
        // MsgTribunalFx is split by its type field, tested from the highest threshold down. 96 and
        // above go to SynthClient, 81–95 to OdinClient, 70–80 to WarlockClient.magus, 55–69 to
        // VaultClient, 42–54 to ChampionClient, 30–41 to WarlockClient.effect, and anything below
        // 30 to TribunalClient.effect. For example, type 85 fails the first test and passes the
        // second, so OdinClient handles it.
        if (msg instanceof StoneMessage)
            StonesClient.INSTANCE.handle((StoneMessage) msg);
        
        else if (msg instanceof MsgSynthSelf self)
            SynthSelf.receive(self);
        
        else if (msg instanceof MsgSynthMenu menu)
            GuiSynthControl.receive(menu);
        
        else if (msg instanceof MsgSoul)
            ClientSouls.receive((MsgSoul) msg);
        
        else if (msg instanceof MsgGauntletFight)
            GauntletFightClient.INSTANCE.receive((MsgGauntletFight) msg);
        
        else if (msg instanceof MsgFellowship)
            GuiFellowship.receive((MsgFellowship) msg);
        
        else if (msg instanceof MsgStory)
            StoryClient.INSTANCE.handle((MsgStory) msg);
        
        else if (msg instanceof MsgGrandmaster)
            GrandmasterClient.INSTANCE.handle((MsgGrandmaster) msg);
        
        else if (msg instanceof MsgTribunal)
            TribunalClient.INSTANCE.handle((MsgTribunal) msg);
        
        else if (msg instanceof MsgTribunalFx && ((MsgTribunalFx) msg).type >= 96)
            SynthClient.INSTANCE.effect((MsgTribunalFx) msg);
        else if (msg instanceof MsgTribunalFx && ((MsgTribunalFx) msg).type >= 81)
            OdinClient.INSTANCE.effect((MsgTribunalFx) msg);
        else if (msg instanceof MsgTribunalFx && ((MsgTribunalFx) msg).type >= 70)
            WarlockClient.INSTANCE.magus((MsgTribunalFx) msg);
        else if (msg instanceof MsgTribunalFx && ((MsgTribunalFx) msg).type >= 55)
            VaultClient.INSTANCE.effect((MsgTribunalFx) msg);
        else if (msg instanceof MsgTribunalFx && ((MsgTribunalFx) msg).type >= 42)
            ChampionClient.INSTANCE.effect((MsgTribunalFx) msg);
        else if (msg instanceof MsgTribunalFx && ((MsgTribunalFx) msg).type >= 30)
            WarlockClient.INSTANCE.effect((MsgTribunalFx) msg);
        else if (msg instanceof MsgTribunalFx)
            TribunalClient.INSTANCE.effect((MsgTribunalFx) msg);
        
        else if (msg instanceof MsgInBetweener)
            InBetweenerClient.INSTANCE.handle((MsgInBetweener) msg);
        else if (msg instanceof MsgComet)
            CometClient.INSTANCE.handle((MsgComet) msg);
        
        else
            EternityClient.INSTANCE.handle(msg);
    }
    
    /**
     * Answers the shared query from ChampionClient's local state.
     */
    @Override
    public boolean tamarataBroken() {
        return ChampionClient.INSTANCE.broken();
    }
    
    /**
     * Delegates to StoryClient, which decides from its client-side data whether the entity counts
     * as near the hedge.
     */
    @Override
    public boolean nearHedge(Entity entity) {
        return StoryClient.INSTANCE.nearHedge(entity);
    }
    
    @Override
    public IAbilityProvider mindCompanions(Entity entity) {
        // Compares by reference with the player field of the Minecraft instance. Only that exact
        // object gets the mind-control companions; every other entity, null included, gets null.
        return entity == Minecraft.m_91087_().f_91074_ ? MindControlBar.companions() : null;
    }
    
}
