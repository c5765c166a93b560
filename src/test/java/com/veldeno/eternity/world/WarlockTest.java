/*
 * Runs the /eternity warlock commands in order for Dev in the overworld and checks each reply
 * exactly, so the test pins the wording as well as the behaviour. One test covers summon, status,
 * move (including a bad move name, which gives the usage line), calm, wound and dismiss. The class
 * teardown dismisses and teleports again, in case the test stopped partway with Adam Warlock still
 * present.
 */
package com.veldeno.eternity.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.veldeno.eternity.Game;

/** Adam Warlock summoned, ordered, wounded and sent away by command. */
class WarlockTest {

	@AfterAll
	static void away() {
		Game.told("/eternity warlock dismiss");
		Game.told("/tpdimension Dev minecraft:overworld 0.5 64 0.5");
	}

	@Test
	void summonedHeComesAtFullHealthTakesOrdersAndNoWoundKillsHim() {
		Game.told("/tpdimension Dev minecraft:overworld 0.5 64 0.5");
		assertEquals("Adam Warlock comes for Dev.", Game.told("/eternity warlock summon"));
		String status = Game.told("/eternity warlock status");
		assertTrue(status.startsWith("Adam Warlock is arrive in dimension minecraft:overworld") && status.contains("600 of 600 health"), status);
		assertEquals("He will beam next.", Game.told("/eternity warlock move beam"));
		assertEquals("Usage: /eternity warlock move <taunt|flyby|combo|volley|beam|dive|cocoon>", Game.told("/eternity warlock move nope"));
		assertEquals("He pulls his punches.", Game.told("/eternity warlock calm"));
		assertTrue(Game.told("/eternity warlock status").endsWith(", pulling his punches"));
		// Wound 100 leaves 2 of 600 rather than 0, so this wound never kills him.
		assertEquals("Adam Warlock has 2 health left.", Game.told("/eternity warlock wound 100"));
		assertEquals("He leaves.", Game.told("/eternity warlock dismiss"));
	}
}
