package com.veldeno.eternity.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.veldeno.eternity.Game;

import net.minecraftforge.host.HostExample;

/** Odin's Vault: its guards and Destroyer waking for a visitor, wounded, broken and mended. */
class VaultTest {

	@BeforeAll
	static void inside() {
		Game.told("/tpdimension Dev minecraft:overworld 0.5 64 0.5");
		assertEquals("Sent Dev into Odin's Vault.", Game.told("/eternity vault visit"));
	}

	@BeforeEach
	void mended() {
		Game.told("/eternity vault restore");
	}

	@AfterAll
	static void outside() {
		Game.told("/eternity vault restore");
		Game.told("/eternity vault leave");
		Game.told("/tpdimension Dev minecraft:overworld 0.5 64 0.5");
	}

	@Test
	void aVisitorFindsTheDestroyerDormantTheGuardsPostedAndTheCasketInPlace() {
		assertEquals(OdinsVault.dimension(), Game.player().m_9236_().m_46472_());
		String status = Game.told("/eternity vault status");
		assertTrue(status.contains("1 inside"), status);
		assertTrue(status.contains("The Destroyer: dormant, 800/800 health"), status);
		assertTrue(status.contains("Einherjar standing: 2"), status);
		assertTrue(status.contains("The Casket of Ancient Winters is on its pedestal"), status);
	}

	@Test
	void aWoundHurtsTheDestroyerAWholeOneFellsItAndRestoreMendsIt() {
		assertTrue(Game.told("/eternity vault move punch").endsWith("The Destroyer will punch next."));
		assertEquals("The Destroyer is at 400/800.", Game.told("/eternity vault wound 50"));
		assertEquals("The Destroyer is at 1/800.", Game.told("/eternity vault wound 100"));
		HostExample.tick(20);
		String fallen = Game.told("/eternity vault status");
		assertTrue(fallen.contains("The Destroyer: fall, 1/800 health"), "a full wound fells it: " + fallen);
		Game.told("/eternity vault restore");
		assertTrue(Game.told("/eternity vault status").contains("The Destroyer: dormant, 800/800 health"));
	}
}
