package com.veldeno.eternity.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.veldeno.eternity.Game;

/** The oath's chapter, started by /eternity story begin. */
class OathTest {

	@Test
	void aForcedStartLooksForTheNorseVillageAndWaitsWhenNoneIsNear() {
		Game.say("/eternity story reset");
		// The stand-in places no structures, so the mod's search through its Norse village structure finds none.
		assertEquals("No Norse village anywhere near.", Game.told("/eternity story begin"));
		StoryData d = StoryDirector.INSTANCE.data();
		assertEquals(StoryData.Oath.DORMANT, d.oath, "the chapter stays dormant, to try again on its next check");
		assertNull(d.village);
	}
}
