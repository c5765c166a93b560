/*
 * Tests Eternity's director: summoning, hunting, wounds, death, the Unmaking and his saved data,
 * all through /eternity commands and Director.INSTANCE. Before and after every test, the player is
 * sent home, reality is restored, memory is reset and Eternity is parked far away for 220 ticks.
 * That way no rift or hunt from another test reaches the player. EternityData is shared state that
 * the commands change, so tests read its phase, health and clock directly. The config-changing
 * test puts its setting back in finally.
 */
package com.veldeno.eternity.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.Game;
import com.veldeno.eternity.compat.Tickrate;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.host.HostExample;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Eternity roams, hunts, is wounded, slain and the Unmaking, through /eternity. */
class DirectorTest {

	/**
	 * Director.INSTANCE is one shared director, and every test works on its data.
	 */
	private final Director director = Director.INSTANCE;

	/** Ends any ending, forgets everything and puts him far off while a journey under way finishes. */
	@BeforeEach
	@AfterEach
	void farAway() {
		Teleport.player(Game.player(), Level.f_46428_, 0.5, 64.0, 0.5, false);
		Game.say("/eternity restore");
		Game.say("/eternity reset");
		// Parking is repeated after the 220 ticks. Anything those ticks changed in dimension,
		// position or rift timing is overwritten again before the test runs.
		away();
		HostExample.tick(220);
		away();
	}

	private void away() {
		// He is sent to the overworld at 100000, 100000, and his next rift is pushed 100000 ticks
		// past the current clock. So no rift opens during a test unless the test asks for one.
		director.vanish();
		EternityData d = director.data();
		d.dimension = Level.f_46428_;
		d.x = 100000;
		d.z = 100000;
		d.nextRiftAt = d.clock + 100000;
	}

	@Test
	void summonedHeHuntsArrivesIsWoundedAndSlain() {
		ServerPlayer player = Game.player();
		assertEquals("The sky opens.", Game.told("/eternity summon"));
		EternityData d = director.data();
		assertEquals(EternityData.Phase.HUNTING, d.phase);
		assertEquals(player.m_20148_(), d.target);
		// 80 ticks let the hunt cross dimensions and land him within 60 blocks, measured
		// horizontally from the player.
		HostExample.tick(80);
		assertEquals(player.m_9236_().m_46472_(), d.dimension, "he crossed into the player's dimension");
		double dx = d.x - player.m_20185_(), dz = d.z - player.m_20189_();
		assertTrue(Math.sqrt(dx * dx + dz * dz) < 60, "he arrived 40 blocks from the player");
		assertNotNull(director.body(), "his body emerged from the arrival rift");
		assertTrue(Game.told("/eternity status").contains("Hunting " + player.m_7755_().getString()));

		// A wound of everything still leaves the body standing (at 1 health, then he mends a little).
		assertEquals("Eternity bleeds starlight.", Game.told("/eternity wound 100"));
		// A wound of 100 must leave health above 0 but below 5% of maximum.
		assertTrue(director.body().m_21223_() > 0 && director.body().m_21223_() < director.body().m_21233_() * 0.05F,
				"health " + director.body().m_21223_());
		assertEquals(EternityData.Phase.HUNTING, d.phase);

		Game.say("/eternity slay");
		assertEquals(EternityData.Phase.DYING, d.phase, "the killing blow begins the finale");
		// Once DYING, a summon is refused, and the reply names the phase.
		assertTrue(Game.told("/eternity summon").startsWith("Eternity is gone (DYING)."));
		// Running to Finale.SUPERNOVA_AT must return the tick rate to normal.
		HostExample.tick(Finale.SUPERNOVA_AT);
		assertEquals(Tickrate.NORMAL, Tickrate.current(), "the supernova gives the world its pace back");
	}

	@Test
	void woundWithoutBodyLowersTheStoredShareDownToOnePercent() {
		assertNull(director.body());
		Game.say("/eternity wound 60");
		// With no body, the wound reduces the stored share: 1.0 minus 0.6 is 0.4. The next 60
		// would go below zero, but the share is held at 0.01.
		assertEquals(0.4F, director.data().health, 0.0001F);
		Game.say("/eternity wound 60");
		assertEquals(0.01F, director.data().health, 0.0001F);
		assertEquals("Eternity has no body nearby; use /eternity summon first.", Game.told("/eternity slay"));
	}

	@Test
	void releaseEndsOnlyAHunt() {
		Game.say("/eternity hunt");
		assertEquals(EternityData.Phase.HUNTING, director.data().phase);
		assertEquals("Eternity loses interest.", Game.told("/eternity release"));
		assertEquals(EternityData.Phase.ROAMING, director.data().phase);
		assertNull(director.data().target);

		Game.say("/eternity restore");
		// After a restore he is SLAIN. release replies with the same text but leaves the phase
		// alone.
		assertEquals("Eternity loses interest.", Game.told("/eternity release"));
		assertEquals(EternityData.Phase.SLAIN, director.data().phase, "release leaves the dead alone");
	}

	@Test
	void doomBackdatesTheUnmakingAndRefusesHimUntilRestoredAndReset() {
		EternityData d = director.data();
		// A fraction of 2 is rejected, and the phase stays ROAMING.
		assertTrue(Game.told("/eternity doom 2").contains("too big"));
		assertEquals(EternityData.Phase.ROAMING, d.phase);

		long before = d.clock;
		Game.say("/eternity doom 0.5");
		assertEquals(EternityData.Phase.UNMAKING, d.phase);
		// doom 0.5 sets doomAt to the clock minus half of Unmaking.duration(). With a duration of
		// 1000, for example, doomAt is the clock minus 500, and a tolerance of 2 ticks is allowed.
		assertEquals(before - Unmaking.duration() / 2, d.doomAt, 2, "half the unmaking counts as run");
		assertEquals("Eternity is gone (UNMAKING). Use /eternity restore, then /eternity reset, to bring him back.",
				Game.told("/eternity hunt"));
		assertTrue(Game.told("/eternity travel 0").startsWith("Eternity is gone"));

		assertEquals("Reality holds.", Game.told("/eternity restore"));
		// Restore ends the Unmaking as SLAIN with doomAt cleared to -1. Only a reset after that
		// brings him back ROAMING at full health.
		assertEquals(EternityData.Phase.SLAIN, d.phase);
		assertEquals(-1, d.doomAt);
		assertTrue(Game.told("/eternity summon").startsWith("Eternity is gone (SLAIN)."));
		Game.say("/eternity reset");
		assertEquals(EternityData.Phase.ROAMING, d.phase);
		assertEquals(1F, d.health);
	}

	@Test
	void resetAndRecoverEndTheUnmakingFirst() {
		EternityData d = director.data();
		Game.say("/eternity doom");
		assertEquals(EternityData.Phase.UNMAKING, d.phase);
		// Reset during the Unmaking must clear doomAt itself, not just set the phase.
		Game.say("/eternity reset");
		assertEquals(EternityData.Phase.ROAMING, d.phase);
		assertEquals(-1, d.doomAt, "reset restored reality before forgetting");

		Game.say("/eternity doom");
		// recover, like restore, leaves him SLAIN with no doom pending.
		String told = Game.told("/eternity recover");
		assertTrue(told.startsWith("Reality holds"), told);
		assertEquals(EternityData.Phase.SLAIN, d.phase);
		assertEquals(-1, d.doomAt);
	}

	@Test
	void restoringRealityReturnsTheEntombedToTheWorldSpawn() {
		ServerPlayer player = Game.player();
		Teleport.player(player, Level.f_46428_, 40.5, 64.0, 40.5, false);
		director.data().phase = EternityData.Phase.VOID;
		// With the phase forced to VOID and the player entombed, the restore must send the player
		// to the centre of the world spawn block (x and z plus 0.5).
		Unmaking.entombInVoid(player);
		Game.say("/eternity restore");
		BlockPos spawn = player.m_284548_().m_220360_();
		assertEquals(spawn.m_123341_() + 0.5, player.m_20185_(), 0.01);
		assertEquals(spawn.m_123343_() + 0.5, player.m_20189_(), 0.01);
	}

	@Test
	void theSlainAreRebornOnlyWhenTheConfigAllows() {
		int minutes = EternityConfig.roaming.rebirthMinutes;
		try {
			EternityData d = director.data();
			UUID someone = UUID.randomUUID();
			// A mark with lastEncounter 5 lets the rebirth be seen clearing it to -1.
			d.mark(someone).lastEncounter = 5;
			Game.say("/eternity restore");
			d.health = 0.3F;
			// rebirthMinutes is a shared static config. -1 keeps him SLAIN through 5 ticks, and 0
			// brings him back within one tick at full health.
			EternityConfig.roaming.rebirthMinutes = -1;
			HostExample.tick(5);
			assertEquals(EternityData.Phase.SLAIN, d.phase, "-1 minutes: never reborn");
			EternityConfig.roaming.rebirthMinutes = 0;
			HostExample.tick(1);
			assertEquals(EternityData.Phase.ROAMING, d.phase);
			assertEquals(1F, d.health);
			assertEquals(-1, d.mark(someone).lastEncounter);
		} finally {
			// Putting the original minutes back keeps the change from reaching later tests.
			EternityConfig.roaming.rebirthMinutes = minutes;
		}
	}

	@Test
	void savedStateComesBackAndNeverResumesMidDeath() throws Exception {
		EternityData d = new EternityData();
		d.phase = EternityData.Phase.DYING;
		d.dimension = StarChamber.dimension();
		d.x = 12.5;
		d.health = 0.25F;
		d.clock = 500;
		d.target = UUID.randomUUID();
		d.mark(d.target).everMask = 0b101;
		// A DYING save loads as UNMAKING, with doomAt set to the saved clock of 500, so the doom
		// falls due at once. Position, health, target and marks come back as written.
		EternityData back = load(d.m_7176_(new CompoundTag()));
		assertEquals(EternityData.Phase.UNMAKING, back.phase);
		assertEquals(500, back.doomAt, "the doom is due at once");
		assertEquals(StarChamber.dimension(), back.dimension);
		assertEquals(12.5, back.x);
		assertEquals(0.25F, back.health);
		assertEquals(d.target, back.target);
		assertEquals(0b101, back.marks.get(d.target).everMask);

		CompoundTag bare = new CompoundTag();
		// An unknown phase number with nothing else saved loads as ROAMING, full health, in the
		// overworld, with no target and doomAt -1.
		bare.m_128405_("phase", 99);
		EternityData empty = load(bare);
		assertEquals(EternityData.Phase.ROAMING, empty.phase);
		assertEquals(1F, empty.health, "no health saved reads as full");
		assertEquals(Level.f_46428_, empty.dimension);
		assertNull(empty.target);
		assertEquals(-1, empty.doomAt);
	}

	private static EternityData load(CompoundTag tag) throws Exception {
		// load is private and static, so reflection is used and invoke gets null as its target.
		Method load = EternityData.class.getDeclaredMethod("load", CompoundTag.class);
		load.setAccessible(true);
		return (EternityData) load.invoke(null, tag);
	}
}
