/*
 * Runs the eternity status command through Game.told and checks that the reply begins with a phase
 * label.
 */
package com.veldeno.eternity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The host constructs the mod, and its command answers. */
class StartTest {

	@Test
	void statusReportsEternityAfterTheModStarts() {
		String told = Game.told("/eternity status");
		assertTrue(told.startsWith("Phase "), told);
	}
}
