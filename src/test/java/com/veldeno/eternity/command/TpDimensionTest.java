/*
 * Checks /tpdimension: sending a player to a dimension's spawn, centring whole x and z, resolving
 * tildes against the target, and refusing bad input while leaving the player where they were.
 * After each test, home sends the player named Dev back to dimension 0, which the tests treat as
 * the overworld.
 */
package com.veldeno.eternity.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.veldeno.eternity.Game;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** /tpdimension &lt;player&gt; &lt;dim&gt; [x y z]. */
class TpDimensionTest {

	private static final String USAGE = "Usage: /tpdimension <player> <dimension> [x y z]";

	@AfterEach
	void home() {
		Game.say("/tpdimension Dev 0");
	}

	@Test
	void aPlayerIsSentToTheDimensionsSpawn() {
		ServerPlayer player = Game.player();
		String told = Game.told("/tpdimension Dev eternity:nexus_of_all_realities");
		assertEquals("eternity:nexus_of_all_realities", player.m_9236_().m_46472_().m_135782_().toString());
		assertEquals(String.format("Teleported Dev to dimension eternity:nexus_of_all_realities at %.1f, %.1f, %.1f",
				player.m_20185_(), player.m_20186_(), player.m_20189_()), told);
		// The remainder of x by 1 is 0.5 or -0.5 whenever the block's x is whole plus a half, so
		// its absolute value checks the centring.
		assertEquals(0.5, Math.abs(player.m_20185_() % 1), "centred on the spawn block");
	}

	@Test
	void wholeCoordinatesAreCentredAndTildesAreTheTargetsOwn() {
		ServerPlayer player = Game.player();
		Game.say("/tpdimension Dev 0 10 64 -5");
		assertEquals(Level.f_46428_, player.m_9236_().m_46472_());
		// Whole coordinates get 0.5 added on x and z: 10 becomes 10.5, and -5 becomes -4.5.
		assertEquals(10.5, player.m_20185_());
		assertEquals(64.0, player.m_20186_(), "y is never centred");
		assertEquals(-4.5, player.m_20189_());
		// The tildes resolve against where the previous teleport left the player: ~2 from 10.5
		// gives 12.5, ~ keeps 64, and 3.25 has a fraction, so it is used as typed.
		Game.say("/tpdimension @s minecraft:overworld ~2 ~ 3.25");
		assertEquals(12.5, player.m_20185_());
		assertEquals(64.0, player.m_20186_());
		assertEquals(3.25, player.m_20189_(), "a fraction is kept as typed");
	}

	@Test
	void badArgumentsAreRefusedWithoutMovingThePlayer() {
		ServerPlayer player = Game.player();
		Game.say("/tpdimension Dev 0 10 64 -5");
		assertEquals(USAGE, Game.told("/tpdimension Dev"));
		// Two coordinates are refused; x, y and z must all be given or none.
		assertEquals(USAGE, Game.told("/tpdimension Dev 0 1 2"), "coordinates are all or nothing");
		assertEquals("Dimension nowhere does not exist.", Game.told("/tpdimension Dev nowhere"));
		assertEquals("That player cannot be found", Game.told("/tpdimension Ghost 0"));
		assertEquals("'x' is not a valid number", Game.told("/tpdimension Dev 0 x 70 1"));
		// A y of 5000 is over the 4096 limit; the message shows the typed number with two decimals
		// and the bound without.
		assertEquals("The number you have entered (5000.00) is too big, it must be at most 4096", Game.told("/tpdimension Dev 0 1 5000 1"));
		// After every refusal the player is still where the first teleport put them.
		assertEquals(10.5, player.m_20185_());
		assertEquals(-4.5, player.m_20189_());
	}
}
