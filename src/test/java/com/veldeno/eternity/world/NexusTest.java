/*
 * Drives the running game host through chat commands, host ticks and messages on the mod's network
 * channel, to check the Nexus, healing and falls there, the In-Betweener's dialogue and the
 * arrival of Order and Chaos. Roaming is turned off for the whole class and put back at the end,
 * and every test starts after an inbetweener reset. speaking() reads the director's private stage
 * and node by reflection. heard() and talkUntil() use it to read on through statements and choose
 * answers, and comeBack() steps out of his reach and back to see how he opens. All tests share one
 * player and one director instance.
 */
package com.veldeno.eternity.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntBiFunction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.Game;
import com.veldeno.eternity.entity.EntityOrderChaos;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgInBetweenerAct;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.host.HostExample;

/** The Nexus, the In-Betweener's talk through the mod's channel, and what Order and Chaos refuse. */
class NexusTest {

	/**
	 * Keeps the configured value so home() can restore it after the class.
	 */
	private static boolean roaming;

	/** Eternity, roaming meanwhile, would find the talking visitor in the end and strike them down. */
	@BeforeAll
	static void eternityStaysAway() {
		roaming = EternityConfig.roaming.enabled;
		EternityConfig.roaming.enabled = false;
	}

	@BeforeEach
	void wholeAgain() {
		// Both talk tests expect exactly one remembered visitor, which holds only if this reset
		// runs before every test.
		Game.told("/eternity inbetweener reset");
	}

	@AfterAll
	static void home() {
		EternityConfig.roaming.enabled = roaming;
		Game.told("/eternity inbetweener reset");
		// Returns the player to the overworld at 0.5 64 0.5 once the class is done.
		Game.told("/tpdimension Dev minecraft:overworld 0.5 64 0.5");
	}

	@Test
	void theNexusCommandDropsThePlayerIntoTheNexus() {
		// Game.say gives back the lines told to the player; the first line is the fall
		// announcement.
		assertEquals("Dev falls into the Nexus of All Realities.", Game.say("/eternity nexus").get(0));
		assertEquals(Nexus.dimension(), Game.player().m_9236_().m_46472_());
		assertTrue(Game.told("/eternity inbetweener status").startsWith("The In-Betweener is in his glass"));
		assertEquals("His glass is whole; Order and Chaos have no reason to come.", Game.told("/eternity inbetweener wrath"));
	}

	@Test
	void aFedPlayerHealsOverTimeButNotInTheEpicentre() {
		ServerPlayer player = Game.player();
		// The first 40 ticks are measured in the overworld, with the player fed and brought to 10
		// health, so they show ordinary healing to compare against.
		Game.told("/tpdimension Dev minecraft:overworld 0.5 64 0.5");
		player.m_36324_().m_38705_(20);
		player.m_36324_().m_38717_(5F);
		player.m_21153_(10F);
		HostExample.tick(40);
		assertTrue(player.m_21223_() > 10F, "healed in the overworld: " + player.m_21223_());
		Game.told("/eternity nexus");
		// The same point at 505, 120, -505 is where talkUntil and comeBack stand; here health must
		// stay at exactly 10 after 40 ticks.
		player.m_6021_(505.0, 120.0, -505.0);
		player.m_21153_(10F);
		HostExample.tick(40);
		assertEquals(10F, player.m_21223_(), "no healing in the epicentre");
		// Puts health back to the maximum for the tests that follow.
		player.m_21153_(player.m_21233_());
	}

	/** The node he is speaking (the director's own state), -1 when he is not. */
	private static int speaking() {
		try {
			// Fields are looked up by name, and stage is compared through its string form, so the
			// enum type itself need not be visible here; a missing field fails the test as an
			// AssertionError.
			Field stage = InBetweenerDirector.class.getDeclaredField("stage"), node = InBetweenerDirector.class.getDeclaredField("node");
			stage.setAccessible(true);
			node.setAccessible(true);
			return "SPEAKING".equals(String.valueOf(stage.get(InBetweenerDirector.INSTANCE))) ? node.getInt(InBetweenerDirector.INSTANCE) : -1;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Ticks until he asks a question and gives back its node, -1 if he never does; statements are read on. */
	private static int heard(List<Integer> log) {
		// At most 200 polls of 5 ticks each, 1000 ticks in all, before it gives up with -1.
		for (int i = 0; i < 200; i++) {
			HostExample.tick(5);
			int id = speaking();
			// A node is logged only when it differs from the last entry, so a statement seen over
			// several polls appears once.
			if (id >= 0 && (log.isEmpty() || log.get(log.size() - 1) != id)) log.add(id);
			if (id >= 0 && InBetweenerDialogue.isQuestion(id)) return id;
			// Statements are acknowledged with CONTINUE so the director moves on to the node that
			// follows.
			if (id >= 0) EternityNetwork.sendToServer(new MsgInBetweenerAct(MsgInBetweenerAct.CONTINUE, id, 0));
		}
		return -1;
	}

	/** Answers each of his questions with the best-scored answer that lets him move on, until he says {@code end}. */
	private static List<Integer> talkUntil(int end, ToIntBiFunction<InBetweenerDialogue.Answer, Integer> score) {
		Game.told("/eternity inbetweener visit");
		// Visits first, then stands at the point inside his reach.
		Game.player().m_6021_(505.0, 120.0, -505.0);
		List<Integer> log = new ArrayList<>();
		int facts = 0;
		// Stops after 14 questions, or as soon as the end node has been logged, whether it was
		// heard as a question or spoken right after an answer.
		for (int turn = 0; turn < 14 && !log.contains(end); turn++) {
			int id = heard(log);
			if (id < 0) break;
			InBetweenerDialogue.Answer[] answers = InBetweenerDialogue.node(id).answers;
			int pick = -1;
			for (int i = 0; i < answers.length; i++) {
				// Only answers with req 0 and next 1005 are candidates; a later answer replaces
				// pick only with a strictly higher score, so ties keep the earliest.
				if (answers[i].req == 0 && answers[i].next == 1005
						&& (pick < 0 || score.applyAsInt(answers[i], facts) > score.applyAsInt(answers[pick], facts))) pick = i;
			}
			// facts collects every bit the chosen answers have set, so the scorer can weigh later
			// answers against what was already said.
			facts |= answers[pick].sets;
			EternityNetwork.sendToServer(new MsgInBetweenerAct(MsgInBetweenerAct.ANSWER, id, pick));
			HostExample.tick(2);
			// The node he moves to is logged right after the answer, so an end node that is a
			// statement is not missed.
			if (speaking() >= 0) log.add(speaking());
		}
		return log;
	}

	/** Reads on to the end of the talk, steps out of his reach and comes back; gives back his opening. */
	private static int comeBack() {
		// Up to 40 CONTINUEs, 5 ticks apart, to let him finish speaking.
		for (int i = 0; i < 40 && speaking() >= 0; i++) {
			EternityNetwork.sendToServer(new MsgInBetweenerAct(MsgInBetweenerAct.CONTINUE, speaking(), 0));
			HostExample.tick(5);
		}
		assertEquals(-1, speaking(), "the talk ends");
		// Standing at 530, 120, -530 for five ticks and then coming back makes him open a fresh
		// talk, whose first node heard returns.
		Game.player().m_6021_(530.0, 120.0, -530.0);
		HostExample.tick(5);
		Game.player().m_6021_(505.0, 120.0, -505.0);
		return heard(new ArrayList<>());
	}

	@Test
	void answersThatCostHimHisPrideEndWithHimDoubtingAndHeRemembersIt() {
		// Scoring by -ego always picks the answer that leaves him the least pride.
		List<Integer> log = talkUntil(73, (answer, facts) -> -answer.ego);
		assertTrue(log.contains(73), "he never conceded: " + log);
		String status = Game.told("/eternity inbetweener status");
		assertTrue(status.contains("He remembers 1 visitors and refuses 0"), status);
		assertEquals(6, comeBack(), "he should open with his doubt");
	}

	@Test
	void answersThatContradictWhatTheVisitorLetSlipGetThemCastOut() {
		// Letting facts slip, then going back on them; never drawn closer to him.
		List<Integer> log = talkUntil(72, (answer, facts) -> ((answer.contradicts & facts) != 0 ? 100 : 0)
				+ ((answer.sets & ~facts) != 0 ? 10 : 0) + answer.suspicion * 5 - answer.pull * 50 + answer.ego);
		assertTrue(log.contains(72), "he never called the lie: " + log);
		assertEquals(80, comeBack(), "a cast-out visitor is asked why they are back");
		String status = Game.told("/eternity inbetweener status");
		assertTrue(status.contains("He remembers 1 visitors and refuses 1"), status);
	}

	@Test
	void theTalkOnlyGoesWhereItsNodesLead() {
		// Every answer and every statement leads to a node or to one of the director's actions.
		for (int id = 0; id < 120; id++) {
			InBetweenerDialogue.Node node = InBetweenerDialogue.node(id);
			for (InBetweenerDialogue.Answer answer : node.answers) {
				// next values from 1000 to 1010 are the director's actions; any other must name a
				// node whose speech is longer than six characters.
				assertTrue(answer.next >= 1000 && answer.next <= 1010 || InBetweenerDialogue.node(answer.next).speech.length() > 6,
						"node " + id + " answer '" + answer.text + "' leads nowhere");
			}
			if (!node.isQuestion()) assertTrue(node.then >= 1000 || InBetweenerDialogue.node(node.then).speech.length() > 6, "node " + id);
		}
		assertFalse(InBetweenerDialogue.isQuestion(999), "an unknown node is silence");
		assertEquals(1000, InBetweenerDialogue.node(999).then, "and silence ends the talk");
		// warned maps 100 to 110 and 113 to 112, and leaves other nodes such as 1 unchanged.
		assertEquals(110, InBetweenerDialogue.warned(100));
		assertEquals(112, InBetweenerDialogue.warned(113));
		assertEquals(1, InBetweenerDialogue.warned(1), "only the masters' openings are warned");
	}

	/** The damage of a 20-block fall onto a block of the level, measured as the player lands. */
	private static float fallDamage(ResourceKey<Level> dimension) {
		ServerPlayer player = Game.player();
		ServerLevel level = HostExample.server().m_129880_(dimension);
		// Prepares a column at x 300, z 300 with the landing block at y = 182 and the other block
		// from 183 to 205, so dropping from y 203 is a 20-block fall.
		for (int y = 182; y <= 205; y++) level.m_46597_(new BlockPos(300, y, 300), (y == 182 ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_());
		player.m_21153_(player.m_21233_());
		player.f_19802_ = 0;
		player.m_8999_(level, 300.5, 203.0, 300.5, 0.0F, 0.0F);
		// Ticks at least three times so the player has left the ground, then until landing, capped
		// at 100 ticks.
		for (int i = 0; i < 100 && (i < 3 || !player.m_20096_()); i++) HostExample.tick(1);
		// The damage is the maximum health minus the health left after landing.
		return player.m_21233_() - player.m_21223_();
	}

	@Test
	void aFallInTheNexusHurtsLessThanTheSameFallInTheOverworld() {
		float overworld = fallDamage(Level.f_46428_), nexus = fallDamage(Nexus.dimension());
		// Restores full health once both falls are measured.
		Game.player().m_21153_(Game.player().m_21233_());
		assertTrue(nexus > 0 && nexus < overworld, "the Nexus softened the fall: " + nexus + " against " + overworld);
	}

	@Test
	void orderAndChaosComeOnlyToTheNexusAndAnInsolentAnswerSetsThemFighting() {
		Game.told("/tpdimension Dev minecraft:overworld 0.5 64 0.5");
		// Outside the Nexus the masters command refuses and tells the player to visit first.
		assertEquals("They only come to the Nexus. Use /eternity inbetweener visit first.", Game.told("/eternity inbetweener masters"));
		Game.told("/eternity inbetweener visit");
		assertEquals("Master Order and Lord Chaos turn their attention to Dev.", Game.say("/eternity inbetweener masters").get(0));
		assertTrue(OrderAndChaos.INSTANCE.active());
		List<Integer> log = new ArrayList<>();
		// The visitor carries no Soul Stone, so the first question must be node 101.
		assertEquals(101, heard(log), "no Soul Stone on the visitor, so they speak of the glass: " + log);
		// Answer 0 to node 101 is the insolent one that should set them fighting.
		EternityNetwork.sendToServer(new MsgInBetweenerAct(MsgInBetweenerAct.ANSWER, 101, 0));
		for (int i = 0; i < 40 && speaking() >= 0; i++) {
			EternityNetwork.sendToServer(new MsgInBetweenerAct(MsgInBetweenerAct.CONTINUE, speaking(), 0));
			HostExample.tick(5);
		}
		EntityOrderChaos order = OrderAndChaos.INSTANCE.order();
		assertTrue(order != null && OrderAndChaos.INSTANCE.chaos() != null, "both heads came");
		EntityOrderChaos.State state = order.getState();
		// Any state other than ARRIVE or TALK counts as fighting.
		assertTrue(state != EntityOrderChaos.State.ARRIVE && state != EntityOrderChaos.State.TALK, "they fight: " + state);
	}
}
