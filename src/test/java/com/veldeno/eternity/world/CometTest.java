/*
 * Tests the Cosmic Comet through /eternity comet and CometData's save and load.
 * CometDirector.INSTANCE holds one CometData. The commands change it, and the tests read its
 * phase, damage and relic straight from that object. The comet is restored before and after every
 * test, so each one starts dormant, whole and with no relic. The saving test builds its own
 * CometData and reads it back through the private static load by reflection.
 */
package com.veldeno.eternity.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeno.eternity.Game;
import com.veldeno.eternity.item.EternityItems;
import com.veldeno.eternity.lib.lucraft.infinity.EntityItemIndestructible;

import java.lang.reflect.Method;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.host.HostExample;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Cosmic Comet, through /eternity comet. */
class CometTest {

	private final CometDirector comet = CometDirector.INSTANCE;

	@BeforeEach
	@AfterEach
	void dormant() {
		// Running on both sides of each test keeps a cracked, shattered or departing comet from
		// carrying into the next.
		Game.say("/eternity comet restore");
	}

	@Test
	void summonedItPassesIsBrokenOpenAndLeavesTheRegulator() {
		ServerPlayer player = Game.player();
		assertEquals("A light tears across the sky.", Game.told("/eternity comet summon"));
		CometData d = comet.data();
		assertEquals(CometData.Phase.PASSING, d.phase);
		assertEquals(player.m_9236_().m_46472_(), d.dimension);
		assertTrue(Game.told("/eternity comet").startsWith("Comet PASSING in dimension " + d.dimension.m_135782_()));

		// 40 damage from whole leaves 60.0%. The comet is still PASSING, and the player who dealt
		// the damage is recorded as the breaker by display name.
		assertEquals("The comet's integrity is 60.0%.", Game.told("/eternity comet wound 40"));
		assertEquals(CometData.Phase.PASSING, d.phase, "60% left: still passing");
		assertEquals(player.m_7755_().getString(), d.breaker);
		// 40 plus 60 reaches 100, so integrity hits 0 and the phase turns to CRACKING.
		Game.say("/eternity comet wound 60");
		assertEquals(CometData.Phase.CRACKING, d.phase, "no integrity left: it cracks");
		assertEquals("The comet is already breaking open.", Game.told("/eternity comet summon"));

		// After 100 ticks the comet has shattered, and d.relic holds the UUID of the dropped
		// entity. It is looked up in the level named by relicDim.
		HostExample.tick(100);
		assertEquals(CometData.Phase.SHATTERED, d.phase);
		assertNotNull(d.relic);
		Entity relic = HostExample.server().m_129880_(d.relicDim).m_8791_(d.relic);
		assertTrue(relic instanceof EntityItemIndestructible item && item.getItem().m_41720_() == EternityItems.ASTRAL_REGULATOR.get(),
				"the Astral Regulator drops where it broke: " + relic);
		assertEquals("The comet was broken open; it will never return. Use /eternity comet restore first.",
				Game.told("/eternity comet summon"));

		assertEquals("The comet is whole again, somewhere out in the dark.", Game.told("/eternity comet restore"));
		assertEquals(CometData.Phase.DORMANT, d.phase);
		assertNull(d.relic);
		// Restore clears the damage as well as the phase, so integrity reads 1 again.
		assertEquals(1F, comet.integrity(d));
	}

	@Test
	void onlyAPassingCometCracksOrDeparts() {
		CometData d = comet.data();
		// Damage is still applied while dormant, bringing integrity to 0. Only a PASSING comet
		// changes phase from it.
		Game.say("/eternity comet wound 100");
		assertEquals(CometData.Phase.DORMANT, d.phase, "a dormant comet takes the damage but does not crack");
		assertEquals(0F, comet.integrity(d));
		Game.say("/eternity comet depart");
		assertEquals(CometData.Phase.DORMANT, d.phase, "nothing to send away");

		// The restore clears that damage before the summon, so the comet passes whole.
		Game.say("/eternity comet restore");
		Game.say("/eternity comet summon");
		assertEquals("The comet slips away.", Game.told("/eternity comet depart"));
		assertEquals(CometData.Phase.DEPARTING, d.phase);
		Game.say("/eternity comet wound 100");
		assertEquals(CometData.Phase.DEPARTING, d.phase, "a departing comet does not crack");
		// 120 ticks are enough for a departing comet to fall back to DORMANT.
		HostExample.tick(120);
		assertEquals(CometData.Phase.DORMANT, d.phase, "gone out of sight");
	}

	@Test
	void savedStateComesBackAndADepartureEndsDormant() throws Exception {
		CometData d = new CometData();
		d.phase = CometData.Phase.CRACKING;
		d.damage = 12.5F;
		d.breaker = "Dev";
		d.dimension = StarChamber.dimension();
		CometData back = load(d.m_7176_(new CompoundTag()));
		assertEquals(CometData.Phase.CRACKING, back.phase);
		assertEquals(12.5F, back.damage);
		assertEquals("Dev", back.breaker);
		assertEquals(StarChamber.dimension(), back.dimension);

		d.phase = CometData.Phase.DEPARTING;
		// A comet saved while DEPARTING loads as DORMANT. An unknown phase number such as 42 also
		// reads as DORMANT.
		assertEquals(CometData.Phase.DORMANT, load(d.m_7176_(new CompoundTag())).phase);
		CompoundTag bad = new CompoundTag();
		bad.m_128405_("phase", 42);
		assertEquals(CometData.Phase.DORMANT, load(bad).phase);
	}

	private static CometData load(CompoundTag tag) throws Exception {
		// load is private and static, so reflection is used and invoke gets null as its target.
		Method load = CometData.class.getDeclaredMethod("load", CompoundTag.class);
		load.setAccessible(true);
		return (CometData) load.invoke(null, tag);
	}
}
