/*
 * Drives the client's registration handlers by posting the events the game would post, then reads
 * back what they registered. postOnModBus makes sure the game is up, posts on the mod bus and
 * hands the event back so its collected maps can be inspected. Item renderers are read by
 * reflection from each item's private client extension field. The powers-screen test puts a
 * regulator in the main hand and reopens the screen, and a finally block restores the empty hand
 * and closed screen so later tests start clean. The promo test ticks just past the threshold named
 * in its message.
 */
package com.veldeno.eternity.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeno.eternity.Game;
import com.veldeno.eternity.block.EternityBlocks;
import com.veldeno.eternity.client.gui.RegulatorTab;
import com.veldeno.eternity.client.render.CasketRenderer;
import com.veldeno.eternity.client.render.EinherjarItemRenderer;
import com.veldeno.eternity.client.render.ModelSynthezoid;
import com.veldeno.eternity.client.render.RegulatorItemRenderer;
import com.veldeno.eternity.client.render.RenderRegenerationCradle;
import com.veldeno.eternity.entity.EternityEntities;
import com.veldeno.eternity.item.EternityItems;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.veldeno.eternity.mixin.palladium.PowersScreenAccessor;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.host.HostExample;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.threetag.palladium.client.screen.power.PowerTab;
import net.threetag.palladium.client.screen.power.PowersScreen;

import org.junit.jupiter.api.Test;

/** The client's joins, posted on the mod and game buses as the game window posts them. */
class ClientJoinsTest {

	/**
	 * Returns the very event it posted, with its own type, so a caller can post it and read the
	 * registered entries in one expression.
	 */
	private static <E extends Event> E postOnModBus(E event) {
		Game.player();
		FMLJavaModLoadingContext.get().getModEventBus().post(event);
		return event;
	}

	@Test
	void everyEntityAndBlockEntityHasARendererAndTheDimensionsTheirSkies() {
		EntityRenderersEvent.RegisterRenderers renderers = postOnModBus(new EntityRenderersEvent.RegisterRenderers());
		// The renderer keys are entity types, and mapping them back to registry ids lets them be
		// compared with the ids iterated below.
		Set<ResourceLocation> drawn = renderers.getEntityRenderers().keySet().stream()
				.map(ForgeRegistries.ENTITY_TYPES::getKey).collect(Collectors.toSet());
		for (var type : ForgeRegistries.ENTITY_TYPES.getValues()) {
			ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
			// Only ids in the eternity namespace must have a renderer; vanilla types and other
			// mods' types are skipped.
			if (id.m_135827_().equals("eternity")) assertTrue(drawn.contains(id), "no renderer for " + id);
		}
		assertTrue(renderers.getEntityRenderers().containsKey(EternityEntities.DESTROYER_ARMOR.get()));
		// assertEquals on the whole key set means these two block entities must have renderers and
		// no other block entity may appear.
		assertEquals(Set.of(EternityBlocks.TILE_REGENERATION_CRADLE.get(), EternityBlocks.TILE_SYNTH_CHAMBER.get()),
				renderers.getBlockEntityRenderers().keySet());

		var layers = postOnModBus(new EntityRenderersEvent.RegisterLayerDefinitions()).getLayers();
		assertTrue(layers.containsKey(ModelSynthezoid.LAYER) && layers.containsKey(RenderRegenerationCradle.LAYER));

		var skies = postOnModBus(new RegisterDimensionSpecialEffectsEvent()).getEffects().keySet();
		// Each sky is looked up under the eternity namespace, so a dimension effect registered
		// under another namespace fails here.
		for (String sky : List.of("odins_vault", "star_chamber", "nexus_of_all_realities", "tamarata"))
			assertTrue(skies.contains(new ResourceLocation("eternity", sky)), sky);
	}

	private static BlockEntityWithoutLevelRenderer itemRenderer(Item item) throws ReflectiveOperationException {
		// renderProperties is private on Item, hence setAccessible; if the field is missing, the
		// lookup throws the declared ReflectiveOperationException.
		Field field = Item.class.getDeclaredField("renderProperties");
		field.setAccessible(true);
		return ((IClientItemExtensions) field.get(item)).getCustomRenderer();
	}

	@Test
	void clientSetupGivesTheRegulatorCasketAndEinherjarGearTheirItemRenderers() throws ReflectiveOperationException {
		Game.player();
		assertInstanceOf(RegulatorItemRenderer.class, itemRenderer(EternityItems.ASTRAL_REGULATOR.get()));
		assertInstanceOf(CasketRenderer.class, itemRenderer(EternityItems.CASKET.get()));
		// shared holds the previous gear item's renderer, so each pass compares with the one
		// before, and the chain of checks forces a single instance across the whole list.
		BlockEntityWithoutLevelRenderer shared = null;
		for (RegistryObject<? extends Item> gear : EternityItems.EINHERJAR_GEAR) {
			BlockEntityWithoutLevelRenderer renderer = itemRenderer(gear.get());
			assertInstanceOf(EinherjarItemRenderer.class, renderer);
			// Identity, not equals: every piece of gear must share one renderer object.
			if (shared != null) assertTrue(shared == renderer, "one renderer for all the gear");
			shared = renderer;
		}
	}

	@Test
	void aChargedRegulatorRaisedAddsItsTabToThePowersScreen() {
		Game.player();
		Minecraft mc = Minecraft.m_91087_();
		// A new screen is built for each check because the tab list read through the accessor
		// belongs to one screen instance.
		PowersScreen screen = new PowersScreen();
		mc.m_91152_(screen);
		List<PowerTab> tabs = ((PowersScreenAccessor) screen).eternity$getTabs();
		assertTrue(tabs.isEmpty(), "no regulator raised, no stones: no tab");

		// From here the main hand holds what fullest() returns, and the finally block below must
		// undo that.
		mc.f_91074_.m_21008_(InteractionHand.MAIN_HAND, ItemAstralRegulator.fullest());
		try {
			screen = new PowersScreen();
			mc.m_91152_(screen);
			assertInstanceOf(RegulatorTab.class, screen.selectedTab, "a charged regulator raised adds its tab");
			// The tab list must hold exactly the selected tab: the regulator adds one tab and
			// nothing else.
			assertEquals(List.of(screen.selectedTab), ((PowersScreenAccessor) screen).eternity$getTabs());
		} finally {
			// Closing the screen and emptying the hand run even when an assertion fails, so the
			// next test inherits neither.
			mc.m_91152_(null);
			mc.f_91074_.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		}
	}

	@Test
	void promoCaptureStaysOffWithoutItsProperty() {
		Game.player();
		// 101 ticks is one past the 100 named in the message, so a capture that had not stayed off
		// would already have started.
		HostExample.tick(101);
		assertNull(Promo.camera(), "the capture would take the camera after 100 client ticks");
		assertNull(Promo.skin());
	}
}
