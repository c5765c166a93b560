package com.veldeno.eternity.stones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.veldeno.eternity.Game;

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
}
