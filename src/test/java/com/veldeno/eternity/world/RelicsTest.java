/*
 * Checks the relic ledger behind /eternity relics: where dropped relic items were last seen,
 * claims on carried Infinity stones with the UUID mark stamped on the claimed stack, and the Relic
 * Tracker's tooltip and needle. Items go into fixed inventory slots and the host is ticked so the
 * server side notices them. After every test emptyHanded clears both slots and releases the Power
 * Stone, so no claim carries over. The save test writes a ledger to NBT, appends a stray claim and
 * reads it back through the private static load.
 */
package com.veldeno.eternity.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.veldeno.eternity.Game;
import com.veldeno.eternity.client.RelicTrackerAngle;
import com.veldeno.eternity.compat.Relics;
import com.veldeno.eternity.item.EternityItems;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.host.HostExample;

/** /eternity relics, the relic ledger's claims and sightings, and the Relic Tracker held in the hotbar. */
class RelicsTest {

	/**
	 * Slot 8 is in the hotbar, where the needle is drawn; slot 30 is an ordinary inventory slot.
	 */
	private static final int TRACKER_SLOT = 8, STONE_SLOT = 30;

	@AfterEach
	void emptyHanded() {
		ServerPlayer player = Game.player();
		player.m_150109_().f_35974_.set(TRACKER_SLOT, ItemStack.f_41583_);
		player.m_150109_().f_35974_.set(STONE_SLOT, ItemStack.f_41583_);
		Game.say("/eternity relics release power_stone");
	}

	@Test
	void aHeldTrackerPointsAtADroppedRegulatorTheLedgerHasSeen() {
		ServerPlayer player = Game.player();
		ItemEntity regulator = new ItemEntity(player.m_9236_(), Math.floor(player.m_20185_()) + 6.5, player.m_20186_(),
				Math.floor(player.m_20189_()) - 3.5, new ItemStack(EternityItems.ASTRAL_REGULATOR.get()));
		player.m_9236_().m_7967_(regulator);
		player.m_150109_().f_35974_.set(TRACKER_SLOT, new ItemStack(EternityItems.RELIC_TRACKER.get()));
		// Seventy ticks let the ledger record the sighting and the tracker choose its target.
		HostExample.tick(70);
		try {
			List<String> told = Game.say("/eternity relics");
			// The expected line prints the regulator's coordinates with %.0f, the same rounding
			// the command output must use.
			assertTrue(told.contains(String.format(" - eternity:astral_regulator: last seen in dimension minecraft:overworld at %.0f %.0f %.0f",
					regulator.m_20185_(), regulator.m_20186_(), regulator.m_20189_())), String.join("\n", told));
			assertNotNull(RelicTrackerAngle.targetName(), "the client's tracker has a target");
			List<Component> tooltip = new ArrayList<>();
			EternityItems.RELIC_TRACKER.get().m_7373_(player.m_150109_().f_35974_.get(TRACKER_SLOT), null, tooltip, TooltipFlag.f_256752_);
			assertEquals(2, tooltip.size(), "the tooltip names what the tracker is drawn to");

			// drawn in the hotbar each frame, the needle settles on the regulator's bearing (facing south, a quarter turn on)
			player.m_146922_(0F);
			// Frames are on only for these 60 ticks and turned off again in finally.
			System.setProperty("host.frames", "true");
			HostExample.tick(60);
			LocalPlayer local = Minecraft.m_91087_().f_91074_;
			float needle = ItemProperties.getProperties(EternityItems.RELIC_TRACKER.get()).iterator().next()
					.m_142187_(local.m_150109_().f_35974_.get(TRACKER_SLOT), Minecraft.m_91087_().f_91073_, local, 0);
			// The bearing is atan2(dz, dx) measured in turns, and the needle is expected at 0.75
			// plus it, reduced modulo 1. For example, dx = 6 and dz = -4 give about -0.094, so the
			// needle sits near 0.656, within 0.03.
			double bearing = Math.atan2(regulator.m_20189_() - local.m_20189_(), regulator.m_20185_() - local.m_20185_()) / (2 * Math.PI);
			assertEquals(Mth.m_14109_(0.75 + bearing, 1.0), needle, 0.03);
		} finally {
			System.setProperty("host.frames", "false");
			// Removes the dropped regulator whether or not the assertions passed.
			regulator.m_146870_();
		}
	}

	/** The Infinity mod's Power Stone. */
	private static Item powerStone() {
		return EnumInfinityStone.POWER.getItem();
	}

	@Test
	void aCarriedRelicIsClaimedOnceAndOnlyItsMarkedStackIsTheTrueOne() {
		ServerPlayer player = Game.player();
		Item stone = powerStone();
		Game.say("/eternity relics release power_stone");
		player.m_150109_().f_35974_.set(STONE_SLOT, new ItemStack(stone));
		// Ten ticks with the stone in slot 30 are enough for the claim to be made.
		HostExample.tick(10);

		assertTrue(Game.say("/eternity relics").contains("the Power Stone: claimed by Dev, 0 days ago"));
		ItemStack carried = player.m_150109_().f_35974_.get(STONE_SLOT);
		UUID mark = Relics.mark(carried);
		assertNotNull(mark, "the claimed stack is stamped");
		assertTrue(Relics.isTrue(carried));
		ItemStack copy = new ItemStack(stone);
		// With false, the server-side check refuses an unmarked copy; with true, the client-side
		// check accepts it.
		assertFalse(Relics.recognized(copy, false), "an unmarked copy of a claimed relic is not recognized");
		assertTrue(Relics.recognized(copy, true), "the client never refuses one");
		assertFalse(Relics.claim(copy, player), "the first claim wins");

		// Released while still carried: the next claim stamps a fresh mark, and the old one stops counting.
		ItemStack before = carried.m_41777_();
		assertEquals("Nobody holds the Power Stone any more. The next copy someone takes becomes the true one.",
				Game.told("/eternity relics release power_stone"));
		UUID again = Relics.mark(player.m_150109_().f_35974_.get(STONE_SLOT));
		assertNotEquals(mark, again);
		assertFalse(Relics.isTrue(before));
	}

	@Test
	void releasingNeedsAKnownRelic() {
		String usage = "Usage: /eternity relics release <tesseract|soul_stone|power_stone|mind_stone|reality_stone|time_stone>";
		assertEquals(usage, Game.told("/eternity relics release"));
		assertEquals(usage, Game.told("/eternity relics release gauntlet"));
	}

	@Test
	void claimsAndSightingsSurviveASave() throws Exception {
		Game.player();
		RelicLedger ledger = new RelicLedger();
		// A claim with random mark and claimant UUIDs, a name and time 48000, marked opened so
		// that flag is checked on reload too.
		RelicLedger.Claim claim = new RelicLedger.Claim(UUID.randomUUID(), UUID.randomUUID(), "Ally", 48000L);
		claim.opened = true;
		ledger.claims.put(Relics.Kind.TESSERACT, claim);
		ledger.lastSeen.put("infinity:time_stone", new RelicLedger.Sighting(Nexus.dimension(), 1.5, 64, -2.25, ""));
		CompoundTag saved = ledger.m_7176_(new CompoundTag());
		CompoundTag stray = new CompoundTag();
		stray.m_128359_("kind", "gauntlet");
		stray.m_128362_("mark", UUID.randomUUID());
		// Type 10 is the NBT compound tag; the stray claim names "gauntlet", which is not a
		// Relics.Kind, so load must drop it.
		saved.m_128437_("claims", 10).add(stray);

		// load is private and static, so it is reached by reflection and invoked with a null
		// receiver.
		Method load = RelicLedger.class.getDeclaredMethod("load", CompoundTag.class);
		load.setAccessible(true);
		RelicLedger back = (RelicLedger) load.invoke(null, saved);
		RelicLedger.Claim read = back.claim(Relics.Kind.TESSERACT);
		assertEquals(claim.mark, read.mark);
		assertEquals("Ally", read.claimantName);
		assertEquals(48000L, read.at);
		assertTrue(read.opened);
		assertEquals(1, back.claims.size(), "a claim on an unknown relic is dropped");
		RelicLedger.Sighting seen = back.lastSeen.get("infinity:time_stone");
		assertEquals(Nexus.dimension(), seen.dimension);
		assertEquals(-2.25, seen.z);
	}
}
