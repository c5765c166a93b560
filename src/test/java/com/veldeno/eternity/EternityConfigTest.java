/*
 * Checks that posting a config event copies the common or client file into EternityConfig's static
 * fields and hooks. It also checks that each file touches only its own categories, that unloading
 * touches none, that an edited file reaches the comet command, and that a raw list field is
 * refused at registration. Every test first calls Game.player so the host has registered the
 * configs. Any field a test changes is put back in finally, because the fields are shared by all
 * tests in the JVM.
 */
package com.veldeno.eternity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeno.eternity.compat.galacticraft.TamarataPlanet;
import com.veldeno.eternity.lib.config.Config;
import com.veldeno.eternity.lib.heroes.HEConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.host.ConfigFiles;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The common and client files, pushed into EternityConfig's fields on loading, and their rules. */
class EternityConfigTest {

	/** Posts one event per config of that type on the mod bus, as Forge does when its file is read. */
	private static void post(ModConfig.Type type, Function<ModConfig, ModConfigEvent> event) {
		// Every config the mod registered is visited, and only those of the given type get an
		// event, so post(COMMON, Loading::new) loads the common file and nothing else.
		for (ModConfig config : ModLoadingContext.get().getConfigs())
			if (config.getType() == type) FMLJavaModLoadingContext.get().getModEventBus().post(event.apply(config));
	}

	@Test
	void loadingTheCommonFilePushesItsValuesIntoTheFieldsAndTheHooks() {
		Game.player();
		// Each field is set to a value the loaded file does not hold, so the asserts below can
		// pass only if Loading overwrote it.
		EternityConfig.destroyBlocks = false;
		EternityConfig.combat.maxHitFraction = 0.9;
		EternityConfig.roaming.blacklistedDimensions = new ArrayList<>(List.of("minecraft:the_nether"));
		HEConfig.worldGeneration.GENERATE_NORSE_VILLAGES = false;

		post(ModConfig.Type.COMMON, ModConfigEvent.Loading::new);

		assertTrue(EternityConfig.destroyBlocks, "general value");
		assertEquals(0.035, EternityConfig.combat.maxHitFraction, "category value");
		assertEquals(List.of(), EternityConfig.roaming.blacklistedDimensions, "string list");
		assertTrue(HEConfig.worldGeneration.GENERATE_NORSE_VILLAGES, "copied to the heroes library by applyCommon");
		// TamarataPlanet.tier is read after the field changes, so the check proves it reads the
		// field each time rather than a value captured at load.
		int tier = EternityConfig.champion.tierRequired;
		try {
			EternityConfig.champion.tierRequired = tier + 1;
			assertEquals(tier + 1, TamarataPlanet.tier.getAsInt(), "the planet's tier follows the field");
		} finally {
			EternityConfig.champion.tierRequired = tier;
		}
	}

	@Test
	void eachFileLoadsOnlyItsOwnCategoriesAndUnloadingPushesNothing() {
		Game.player();
		// The finally reloads both files so later tests see the file values again.
		try {
			EternityConfig.client.screenShake = false;
			EternityConfig.combat.maxHitFraction = 0.9;
			EternityConfig.destroyBlocks = false;

			post(ModConfig.Type.CLIENT, ModConfigEvent.Loading::new);
			assertTrue(EternityConfig.client.screenShake, "client category from the client file");
			assertEquals(0.9, EternityConfig.combat.maxHitFraction, "combat is not in the client file");
			assertFalse(EternityConfig.destroyBlocks, "general is not in the client file");

			// Cleared again so that any write by the common load would show.
			EternityConfig.client.screenShake = false;
			post(ModConfig.Type.COMMON, ModConfigEvent.Loading::new);
			assertFalse(EternityConfig.client.screenShake, "client is not in the common file");

			// Set away from the file value so that the unload leaving it alone is visible.
			EternityConfig.combat.maxHitFraction = 0.9;
			post(ModConfig.Type.COMMON, ModConfigEvent.Unloading::new);
			assertEquals(0.9, EternityConfig.combat.maxHitFraction, "unloading leaves the fields alone");
		} finally {
			post(ModConfig.Type.COMMON, ModConfigEvent.Loading::new);
			post(ModConfig.Type.CLIENT, ModConfigEvent.Loading::new);
		}
	}

	@Test
	void aValueEditedInTheCommonFileReachesTheComet(@TempDir Path dir) throws IOException {
		Game.player();
		// The file holds only escapeSeconds; the assert then looks for "of 45s" in what the comet
		// status command tells the player.
		Files.writeString(dir.resolve("eternity-common.toml"), "[comet]\nescapeSeconds = 45\n");
		try {
			ConfigFiles.load(FMLJavaModLoadingContext.get().getModEventBus(), ModConfig.Type.COMMON, dir);
			assertTrue(Game.told("/eternity comet status").contains("of 45s"), "the edited value is the comet's");
		} finally {
			// Reloads from the normal config directory so the 45 does not leak into other tests.
			ConfigFiles.load(FMLJavaModLoadingContext.get().getModEventBus(), ModConfig.Type.COMMON, ConfigFiles.CONFIG_DIR);
		}
	}

	/**
	 * A raw List, so registration cannot tell that its elements are strings.
	 */
	public static class RawList {
		@SuppressWarnings("rawtypes")
		public static List names = new ArrayList();
	}

	@Test
	void aListOfAnythingButStringsIsRefused() {
		assertThrows(IllegalStateException.class,
				() -> Config.register(new EventBus(), ModConfig.Type.COMMON, RawList.class, () -> { }, category -> true));
	}
}
