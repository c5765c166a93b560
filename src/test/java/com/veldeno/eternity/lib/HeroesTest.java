package com.veldeno.eternity.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeno.eternity.Game;
import com.veldeno.eternity.lib.heroes.HeroesRegistries;
import com.veldeno.eternity.lib.heroes.abilities.AbilityBlackHole;
import com.veldeno.eternity.lib.heroes.entities.EntityBlackHole;
import com.veldeno.eternity.lib.heroes.worldgen.norsevillage.NorseVillagePieceTypes;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The heroes library the mod carries: its entities, the black hole power and the Norse village. */
class HeroesTest {

	@Test
	void aHeldBlackHoleGrowsWithThePlayerAndIsThrownOnRelease() {
		ServerPlayer player = Game.player();
		AbilityBlackHole ability = new AbilityBlackHole(player);
		ability.setUnlocked(true);
		ability.onKeyPressed();
		EntityBlackHole hole = ability.entityBlackHole;
		assertNotNull(hole, "a singularity was made");
		assertTrue(player.m_9236_().m_6815_(hole.m_19879_()) == hole, "and placed in the player's level");
		int size = hole.getSize();
		ability.onUpdate();
		ability.onUpdate();
		assertEquals(size + 4, hole.getSize(), "it grows by two a tick while held");
		ability.onKeyReleased();
		assertNull(ability.entityBlackHole, "released, it is let go");
		assertTrue(hole.m_20184_().m_82553_() > 0, "and thrown");
		hole.m_146870_();
	}

	@Test
	void theHeroesEntitiesAndTheNorseVillageAreRegistered() {
		Game.player();
		assertNotNull(HeroesRegistries.BLACK_HOLE.get());
		assertNotNull(HeroesRegistries.GRABBED_BLOCK.get());
		assertNotNull(HeroesRegistries.TESSERACT.get());
		assertNotNull(HeroesRegistries.THOR_WEAPON.get());
		assertNotNull(NorseVillagePieceTypes.NORSE_VILLAGE.get());
		assertNotNull(NorseVillagePieceTypes.START.get());
	}
}
