package com.veldeno.eternity.stones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.veldeno.eternity.Game;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/** Job 13: the stone list and the hand-made snap, as a player reaches them by command. */
class StonesTest {

	@Test
	void stonesListsWhatThePlayerHoldsAndTheStonePowers() {
		ServerPlayer player = Game.player();
		var told = Game.say("/eternity stones");
		assertEquals(player.m_7755_().getString() + " holds:", told.get(0), "no stones on an empty-handed player");
		assertTrue(told.get(1).startsWith("unlockAll: "), told.toString());
	}

	@Test
	void snapWithoutAFullChargedGauntletDoesNothing() {
		ServerPlayer player = Game.player();
		GameType before = player.f_8941_.m_9290_();
		assertTrue(Game.say("/eternity snap recreate").isEmpty(), "the snap fails silently");
		assertEquals(before, player.f_8941_.m_9290_());
	}

	@Test
	void theSnapWheelIsAddedToTheGauntletsPowerAsItLoads() throws Exception {
		// Power.fromJSON reaches StoneAbilityJson through the PowerMixin, which the host doesn't apply.
		try (var config = StonesTest.class.getResourceAsStream("/eternity.mixins.json")) {
			assertTrue(new String(config.readAllBytes()).contains("\"palladium.PowerMixin\""), "the mixin is listed");
		}
		JsonObject power = JsonParser.parseString("{\"abilities\":{\"kill_half\":{\"icon\":\"x\",\"conditions\":{\"unlocking\":[]}},"
				+ "\"destroy_stones\":{}}}").getAsJsonObject();
		StoneAbilityJson.apply(new ResourceLocation("infinity", "infinity_gauntlet"), power);
		JsonObject abilities = power.getAsJsonObject("abilities");
		JsonArray wheel = abilities.getAsJsonObject(StoneAbilityJson.SNAP).getAsJsonArray("abilities");
		assertEquals("[\"kill_half\",\"destroy_stones\",\"eternity_bring_back\",\"eternity_recreate\"]", wheel.toString(),
				"the snaps found, then bring back and recreate; creative stays out while forbidden");
		assertTrue(abilities.getAsJsonObject("eternity_recreate").toString().contains("eternity:gauntlet_charged"), "the new snaps wait for a charged gauntlet");
	}
}
