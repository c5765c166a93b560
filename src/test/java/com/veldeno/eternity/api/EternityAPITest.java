/*
 * Exercises EternityAPI from an add-on's side: registering a being, absorbing it into a regulator,
 * and receiving RegulatorAbsorbEvent and StoryBeatEvent on the Forge event bus. registerAddOn
 * installs the being and two listeners only once, guarded by the being lookup. The listeners
 * append to the static ABSORBED and BEATS lists, which persist across tests, so each test clears
 * the list it reads before acting. The watcherNear flag gates the being's absorb callback, so only
 * the absorb test ever triggers it.
 */
package com.veldeno.eternity.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeno.eternity.Game;
import com.veldeno.eternity.api.event.RegulatorAbsorbEvent;
import com.veldeno.eternity.api.event.StoryBeatEvent;
import com.veldeno.eternity.item.ItemAstralRegulator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/** An add-on registers a being, the regulator absorbs it, and the mod's events reach the add-on. */
class EternityAPITest {

	private static final String WATCHER = "eternitytest:watcher";
	/** The add-on's being absorbs only while a test asks it to, so other tests' regulators are left alone. */
	private static boolean watcherNear;
	private static final List<String> ABSORBED = new ArrayList<>();
	private static final List<String> BEATS = new ArrayList<>();

	private static synchronized void registerAddOn() {
		// This must run once. A second registerBeing with the same id throws, and a second pair of
		// listeners would record every event twice.
		if (EternityAPI.being(WATCHER) != null) return;
		EternityAPI.registerBeing(RegulatorBeing.builder(WATCHER).energy(5_000)
				.absorbedBy((player, regulator, hand, held) -> {
					// Refusing when the regulator already holds the watcher keeps the second use
					// from absorbing it again.
					if (!watcherNear || held.contains(WATCHER)) return false;
					EternityAPI.absorb(regulator, WATCHER);
					return true;
				}).build());
		MinecraftForge.EVENT_BUS.addListener((RegulatorAbsorbEvent event) -> ABSORBED.add(event.getBeing()));
		MinecraftForge.EVENT_BUS.addListener((StoryBeatEvent event) -> BEATS.add(event.getBeat()));
	}

	@Test
	void anAddOnsBeingIsAbsorbedByTheRegulatorAndItsEventPostedOnce() {
		ServerPlayer player = Game.player();
		registerAddOn();
		ItemStack regulator = EternityAPI.newRegulator();
		player.m_21008_(InteractionHand.MAIN_HAND, regulator);
		ABSORBED.clear();
		try {
			watcherNear = true;
			// The item is used twice. The first use absorbs the watcher, and the second must be
			// refused by the held.contains check, which ABSORBED confirms.
			regulator.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
			regulator.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
		} finally {
			// The flag and the hand are reset even if a use throws, so no other test's regulator
			// absorbs the watcher.
			watcherNear = false;
			player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		}
		assertEquals(List.of(WATCHER), EternityAPI.absorbed(regulator));
		assertEquals(List.of(WATCHER), ABSORBED, "posted for the new being only");
		assertTrue(ItemAstralRegulator.isCharged(regulator), "absorbing charges the regulator");
		// The assertion message gives 10_000 as the base rate. Adding the watcher's energy(5_000)
		// gives 15_000.
		assertEquals(10_000 + 5_000, EternityAPI.energyPerTick(regulator), "the base rate plus the being's share");
	}

	@Test
	void anAddOnCannotTakeABuiltInBeingsId() {
		registerAddOn();
		// The first being from beings() serves as a built-in one. Its id is reused to trigger the
		// duplicate check.
		RegulatorBeing builtIn = EternityAPI.beings().iterator().next();
		assertThrows(IllegalArgumentException.class, () -> EternityAPI.registerBeing(RegulatorBeing.builder(builtIn.id).build()));
		assertSame(builtIn, EternityAPI.being(builtIn.id), "the first registration stays");
	}

	@Test
	void storyBeatsAreRecordedOnceAndAnnouncedToAddOns() {
		ServerPlayer player = Game.player();
		registerAddOn();
		// A random suffix keeps the beat unseen, even if the world still holds beats from earlier
		// runs.
		String beat = "eternitytest_" + UUID.randomUUID();
		BEATS.clear();
		assertTrue(EternityAPI.see(player.m_20148_(), beat), "a new beat");
		assertFalse(EternityAPI.see(player.m_20148_(), beat), "seen already");
		assertTrue(EternityAPI.hasSeen(player.m_20148_(), beat));
		assertTrue(EternityAPI.worldSee(beat + "_world"));
		// Each first sighting posts one event. The repeated see() posts nothing, and worldSee
		// posts its own beat after it.
		assertEquals(List.of(beat, beat + "_world"), BEATS);
	}
}
