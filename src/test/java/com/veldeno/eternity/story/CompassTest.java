/*
 * Pins Compass.of, which turns the horizontal offset between two points into one of eight bearing
 * words, and Compass.capital. from0 measures from a fixed origin to a point offset by x and z, and
 * always puts that point at a different height, so every case also shows that height is ignored.
 */
package com.veldeno.eternity.story;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.minecraft.world.phys.Vec3;

/** Compass bearings as the journal and the oath give them: north is -Z, east is +X. */
class CompassTest {

	private static String from0(double x, double z) {
		// The target sits at y 10 against the origin's 64.
		return Compass.of(new Vec3(100, 64, -50), new Vec3(100 + x, 10, -50 + z));
	}

	@Test
	void bearingsFollowMinecraftsAxesAndIgnoreHeight() {
		assertEquals("north", from0(0, -10));
		assertEquals("east", from0(10, 0));
		assertEquals("south", from0(0, 10));
		assertEquals("west", from0(-10, 0));
		assertEquals("north-east", from0(10, -10));
		assertEquals("south-west", from0(-10, 10));
		assertEquals("north-west", from0(-10, -10));
		// A zero offset has no direction and reads as north.
		assertEquals("north", from0(0, 0), "no offset at all reads north");
	}

	@Test
	void aBearingTurnsAtTheHalfwayBetweenPoints() {
		// 22.5 degrees east of north is the edge between north and north-east.
		assertEquals("north", from0(Math.tan(Math.toRadians(22)) * 100, -100));
		assertEquals("north-east", from0(Math.tan(Math.toRadians(23)) * 100, -100));
		// Just west of north wraps round to north, not to a ninth point.
		assertEquals("north", from0(-1, -100));
	}

	@Test
	void capitalUpperCasesOnlyTheFirstLetter() {
		assertEquals("North-east", Compass.capital("north-east"));
		// An empty string comes back empty.
		assertEquals("", Compass.capital(""));
	}
}
