package com.veldeno.eternity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void statusReportsEternityAfterTheModStarts() {
		String told = Game.told("/eternity status");
		assertTrue(told.startsWith("Phase "), told);
	}
}
