/*
 * Plays the Living Tribunal's judgement through on the running host. A summon command starts it,
 * and ABDUCT_TICKS plus a margin carries the player to the Star Chamber. Each answer is sent as a
 * MsgTribunalAnswer over the mod channel, 55 ticks apart in question order, and then enough ticks
 * pass for the verdict and RETURN_TICKS to bring the player home. All tests share
 * TribunalDirector.INSTANCE and its TribunalData, so nobodyWaits clears the schedule and
 * banishments after each one. Banishment is also checked across logins, and TribunalData is
 * checked across save and the private static load.
 */
package com.veldeno.eternity.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeno.eternity.Game;
import com.veldeno.eternity.item.EternityItems;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunalAnswer;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundDisconnectPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.host.HostExample;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Living Tribunal's judgement in the Star Chamber, through /eternity tribunal. */
class TribunalTest {

	private final TribunalDirector tribunal = TribunalDirector.INSTANCE;

	@AfterEach
	void nobodyWaits() {
		TribunalData d = tribunal.data();
		// Clears a scheduled summons such as the one the status test leaves behind.
		d.summonAt = -1;
		d.banished.clear();
		// The target is kept while a judgement is still running.
		if (!tribunal.isJudging()) d.target = null;
	}

	/** Summons the player and answers every question with the given answers, through the mod's channel. */
	private void judge(int... answers) {
		Game.say("/eternity tribunal summon");
		// ABDUCT_TICKS plus a 110-tick margin before the player is expected in the Star Chamber.
		HostExample.tick(TribunalDirector.ABDUCT_TICKS + 110);
		assertEquals(StarChamber.dimension(), Game.player().m_9236_().m_46472_(), "taken to the Star Chamber");
		for (int id = 0; id < answers.length; id++) {
			// Question ids start at 0 and match the answer's index in the array.
			EternityNetwork.sendToServer(new MsgTribunalAnswer(id, answers[id]));
			HostExample.tick(55);
		}
		// 260 ticks for the verdict, then RETURN_TICKS plus 5 for the trip home.
		HostExample.tick(260 + TribunalDirector.RETURN_TICKS + 5);
	}

	@Test
	void theWorthyAreJudgedInTheStarChamberAndSentHome() {
		ServerPlayer player = Game.player();
		ResourceKey<Level> home = player.m_9236_().m_46472_();
		double x = player.m_20185_(), z = player.m_20189_();
		assertEquals("He comes for " + player.m_7755_().getString() + ".", Game.told("/eternity tribunal summon"));
		assertTrue(tribunal.isJudging());
		// While a judgement runs, a second summon is refused.
		assertEquals("The Living Tribunal is already sitting in judgement.", Game.told("/eternity tribunal summon"));
		assertTrue(Game.told("/eternity tribunal").startsWith("The Living Tribunal is judging " + player.m_7755_().getString()));
		HostExample.tick(TribunalDirector.ABDUCT_TICKS + 110);
		assertEquals(StarChamber.dimension(), player.m_9236_().m_46472_(), "taken to the Star Chamber");

		// The best answer to each question: 6 x 2 reaches the acquittal score.
		int[] best = {1, 2, 1, 2, 3, 3};
		// The regulator is given only after arrival, so finding it at the end shows the acquitted
		// keep their inventory.
		ItemStack kept = new ItemStack(EternityItems.ASTRAL_REGULATOR.get());
		player.m_150109_().m_36054_(kept);
		for (int id = 0; id < best.length; id++) {
			EternityNetwork.sendToServer(new MsgTribunalAnswer(id, best[id]));
			HostExample.tick(55);
		}
		HostExample.tick(260 + TribunalDirector.RETURN_TICKS + 5);
		assertFalse(tribunal.isJudging(), "the judgement is over");
		assertEquals(home, player.m_9236_().m_46472_(), "sent home");
		// The player comes back to the same x and z, within 0.01.
		assertEquals(x, player.m_20185_(), 0.01);
		assertEquals(z, player.m_20189_(), 0.01);
		assertFalse(tribunal.data().judging);
		assertNull(tribunal.data().target);
		assertTrue(player.m_150109_().f_35974_.stream().anyMatch(s -> s.m_41720_() == EternityItems.ASTRAL_REGULATOR.get()),
				"the acquitted keep what they carry");
		assertEquals("The Living Tribunal is watching", Game.say("/eternity tribunal").get(0));
		// Empties the inventory for the tests that follow.
		player.m_150109_().m_6211_();
	}

	@Test
	void theMeekButUnworthyAreStrippedOfEverything() {
		ServerPlayer player = Game.player();
		player.m_150109_().m_36054_(new ItemStack(EternityItems.ASTRAL_REGULATOR.get()));
		// Answers scoring 0 or 1, none of them defiant: below acquittal, too few defiant ones to banish.
		judge(3, 3, 2, 3, 1, 0);
		assertFalse(tribunal.isJudging());
		assertFalse(StarChamber.dimension() == player.m_9236_().m_46472_(), "sent home");
		// Every inventory slot must be empty.
		assertTrue(player.m_150109_().f_35974_.stream().allMatch(ItemStack::m_41619_), "stripped of everything");
	}

	@Test
	void statusShowsAScheduledSummonsAndPardonLiftsABanishment() {
		ServerPlayer player = Game.player();
		TribunalData d = tribunal.data();
		// Schedules a summons for the player's UUID; status reports the time left in seconds.
		tribunal.schedule(player.m_20148_());
		String status = Game.say("/eternity tribunal status").get(0);
		assertTrue(status.startsWith("The Living Tribunal is coming for " + player.m_7755_().getString() + " in "), status);
		// Stripping every non-digit leaves only the seconds, so the status line must hold no other
		// digits; the 2-second slack allows for ticks already passed.
		long seconds = Long.parseLong(status.replaceAll("\\D+", ""));
		assertTrue(seconds >= 8 * 60 - 2 && seconds <= 15 * 60, "within the configured 8 to 15 minutes: " + seconds);

		// Pardon matches the name regardless of case and echoes the name as typed.
		d.banished.put(UUID.randomUUID(), "Loki");
		assertTrue(Game.told("/eternity tribunal").endsWith("Cast out: Loki"));
		assertEquals("LOKI may return.", Game.told("/eternity tribunal pardon LOKI"));
		assertTrue(d.banished.isEmpty());
		// A second pardon finds nobody under that name.
		assertEquals("Loki was never cast out.", Game.told("/eternity tribunal pardon Loki"));
	}

	@Test
	void theCastOutAreSentAwayAtEachLoginUntilPardoned() {
		ServerPlayer loki = Game.logIn("Loki");
		tribunal.data().banished.put(loki.m_20148_(), "Loki");
		// Logging out after the banishment makes the next login the one that is checked.
		Game.logOut(loki);
		loki = Game.logIn("Loki");
		HostExample.tick(1);
		// One tick after login the player list no longer holds that UUID.
		assertNull(HostExample.server().m_6846_().m_11259_(loki.m_20148_()), "cast out again at login");
		assertTrue(loki.f_8906_.sent().stream().anyMatch(p -> p instanceof ClientboundDisconnectPacket out && out.reason().getString()
				.equals("The Living Tribunal has cast you out of this world. You may never return.")), "its client is told why");
		assertEquals("Loki may return.", Game.told("/eternity tribunal pardon Loki"));
		loki = Game.logIn("Loki");
		HostExample.tick(1);
		// The player list must hold the very same player object.
		assertSame(loki, HostExample.server().m_6846_().m_11259_(loki.m_20148_()), "the pardoned stay");
		Game.logOut(loki);
	}

	@Test
	void savedStateComesBack() throws Exception {
		// Every field gets a value other than its default, so the round trip proves each one is
		// written and read.
		TribunalData d = new TribunalData();
		UUID loki = UUID.randomUUID();
		d.banished.put(loki, "Loki");
		d.judging = true;
		d.target = loki;
		d.absorbed = 2;
		d.returnDim = StarChamber.dimension();
		TribunalData back = load(d.m_7176_(new CompoundTag()));
		assertEquals("Loki", back.banished.get(loki));
		assertTrue(back.judging);
		assertEquals(loki, back.target);
		assertEquals(2, back.absorbed);
		assertEquals(StarChamber.dimension(), back.returnDim);

		CompoundTag old = new CompoundTag();
		// A save that has only a boolean "absorbed" flag loads as an absorbed count of 1, with no
		// target.
		old.m_128379_("absorbed", true);
		assertEquals(1, load(old).absorbed, "an absorbed flag from an older save counts one");
		assertNull(load(old).target);
	}

	private static TribunalData load(CompoundTag tag) throws Exception {
		// Reaches the private static load by reflection, invoked with a null receiver.
		Method load = TribunalData.class.getDeclaredMethod("load", CompoundTag.class);
		load.setAccessible(true);
		return (TribunalData) load.invoke(null, tag);
	}
}
