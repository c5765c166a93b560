/*
 * Tests the stone commands and the snap against a real gauntlet. /eternity stones lists what the
 * player holds. A snap without a charged gauntlet does nothing. StoneAbilityJson rewrites the
 * gauntlet's power JSON to add the snap wheel. A full gauntlet goes through its power-up strain
 * before it charges and can snap. The long test saves every config flag it changes and registers a
 * SnapEvent.Post listener filtered to the test player. It restores all of that in finally, along
 * with InfinityPatches, the burn tag and the player's health.
 */
package com.veldeno.eternity.stones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.Game;
import com.veldeno.eternity.api.event.SnapEvent;
import com.veldeno.eternity.lib.infinity.snap.SnapResult;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.host.HostExample;
import net.minecraftforge.registries.ForgeRegistries;
import net.pugmeowla.infinity.gauntlet.Gauntlet;
import net.pugmeowla.infinity.gauntlet.GauntletStone;

/** The stone list and the hand-made snap, as a player reaches them by command. */
class StonesTest {

	@Test
	void stonesListsWhatThePlayerHoldsAndTheStonePowers() {
		ServerPlayer player = Game.player();
		var told = Game.say("/eternity stones");
		// With empty hands the first line ends right after "holds:"; the second line begins the
		// powers list.
		assertEquals(player.m_7755_().getString() + " holds:", told.get(0), "no stones on an empty-handed player");
		assertTrue(told.get(1).startsWith("unlockAll: "), told.toString());
	}

	@Test
	void snapWithoutAFullChargedGauntletDoesNothing() {
		ServerPlayer player = Game.player();
		GameType before = player.f_8941_.m_9290_();
		// With no gauntlet at all the command prints nothing and the game mode stays.
		assertTrue(Game.say("/eternity snap recreate").isEmpty(), "the snap fails silently");
		assertEquals(before, player.f_8941_.m_9290_());
	}

	@Test
	void theSnapWheelIsAddedToTheGauntletsPowerAsItLoads() throws Exception {
		// Power.fromJSON reaches StoneAbilityJson through the PowerMixin, which the host doesn't apply.
		try (var config = StonesTest.class.getResourceAsStream("/eternity.mixins.json")) {
			// The test can only check that the mixin config names it; it then calls
			// StoneAbilityJson.apply directly on a hand-built power.
			assertTrue(new String(config.readAllBytes()).contains("\"palladium.PowerMixin\""), "the mixin is listed");
		}
		// Two existing snap abilities, one with an icon and unlocking conditions, one empty, stand
		// in the power before apply.
		JsonObject power = JsonParser.parseString("{\"abilities\":{\"kill_half\":{\"icon\":\"x\",\"conditions\":{\"unlocking\":[]}},"
				+ "\"destroy_stones\":{}}}").getAsJsonObject();
		StoneAbilityJson.apply(new ResourceLocation("infinity", "infinity_gauntlet"), power);
		JsonObject abilities = power.getAsJsonObject("abilities");
		JsonArray wheel = abilities.getAsJsonObject(StoneAbilityJson.SNAP).getAsJsonArray("abilities");
		// The wheel keeps the snaps already present in their order and appends bring back and
		// recreate after them.
		assertEquals("[\"kill_half\",\"destroy_stones\",\"eternity_bring_back\",\"eternity_recreate\"]", wheel.toString(),
				"the snaps found, then bring back and recreate; creative stays out while forbidden");
		assertTrue(abilities.getAsJsonObject("eternity_recreate").toString().contains("eternity:gauntlet_charged"), "the new snaps wait for a charged gauntlet");
	}

	/** A gauntlet holding all six stones. */
	private static ItemStack fullGauntlet() {
		// The six stones fill slots 0 to 5 in GauntletStone.ALL order; the container is then saved
		// into the gauntlet's stones.
		SimpleContainer sockets = new SimpleContainer(27);
		int i = 0;
		for (GauntletStone stone : GauntletStone.ALL) sockets.m_6836_(i++, new ItemStack(stone.item()));
		ItemStack gauntlet = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("infinity", "infinity_gauntlet")));
		Gauntlet.setStones(gauntlet, Gauntlet.save(sockets));
		return gauntlet;
	}

	@Test
	void aFullGauntletPowersUpWithStrainAndOnceChargedItSnaps() {
		ServerPlayer player = Game.player();
		// Saved so finally can put back the three flags this test changes.
		boolean powerUp = EternityConfig.stones.powerUp, story = EternityConfig.story.enabled, roaming = EternityConfig.roaming.enabled;
		List<SnapResult> posted = new ArrayList<>();
		// Only snaps by this player are recorded, so other snaps posted during the test don't
		// count.
		Consumer<SnapEvent.Post> listener = e -> {
			if (e.getSnapper() == player) posted.add(e.getMode());
		};
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, SnapEvent.Post.class, listener);
		ItemStack gauntlet = fullGauntlet();
		// Past the grace after login, in which a gauntlet turning full counts as brought in, charged.
		while (HostExample.server().m_129921_() < 50) HostExample.tick(1);
		try {
			// The story puts a holder of all six stones to the question and Eternity marks them and comes
			// to strike them down later; neither here.
			EternityConfig.story.enabled = false;
			EternityConfig.roaming.enabled = false;
			player.m_21008_(InteractionHand.MAIN_HAND, gauntlet);
			// The stones are named in this fixed order once the full gauntlet is in hand.
			assertEquals(player.m_7755_().getString() + " holds: space soul reality time power mind", Game.say("/eternity stones").get(0));
			// Five ticks in, the power-up is still running: the gauntlet is not yet charged and
			// the strain has left 2.0 health.
			HostExample.tick(5);
			assertFalse(InfinityPatches.charged(gauntlet), "the power-up runs first");
			assertEquals(2.0F, player.m_21223_(), "the strain left the holder with a heart");
			// A snap asked for during the power-up posts no event.
			Game.say("/eternity snap bringback");
			assertTrue(posted.isEmpty(), "no snap during the power-up");

			// Emptying the hand for a tick, then turning powerUp off and taking the gauntlet back,
			// makes it charge on the next tick.
			player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
			HostExample.tick(1);
			EternityConfig.stones.powerUp = false;
			player.m_21008_(InteractionHand.MAIN_HAND, gauntlet);
			HostExample.tick(1);
			assertTrue(InfinityPatches.charged(gauntlet), "without the power-up it charges at once");
			Game.say("/eternity snap bringback");
			assertEquals(List.of(SnapResult.BRINGBACK), posted);
			// Bring back leaves the snapper tagged "burn", which finally removes.
			assertTrue(player.m_19880_().contains("burn"), "bringing back burns the snapper");
			// The recreate snap is announced with the holder's name in front.
			assertEquals(player.m_7755_().getString() + ": The universe is made anew.", Game.told("/eternity snap recreate"),
					"announced under the holder's name");
		} finally {
			MinecraftForge.EVENT_BUS.unregister(listener);
			EternityConfig.stones.powerUp = powerUp;
			EternityConfig.story.enabled = story;
			EternityConfig.roaming.enabled = roaming;
			player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
			HostExample.tick(1);
			// Reset after the empty-hand tick so no charged state stays behind for later tests.
			InfinityPatches.reset();
			player.m_20137_("burn");
			player.m_21153_(player.m_21233_());
		}
	}
}
