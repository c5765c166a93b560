/*
 * Builds Synthezoid programs in code, writes them onto a mind chip for the test player, and spawns
 * a Vision synth with that chip two blocks beside the player. It then ticks the server and reads
 * whether the synth is staying or offline, which shows the order in which rules and actions ran.
 * Other tests save a program and load it back, or hand-build the saved rule list, to see which
 * rules and values survive and how they are bounded. Single blocks are also stepped directly to
 * check clamping and wrapping. The synth field holds the one live synth, and it is removed before
 * another is spawned and after each test.
 */
package com.veldeno.eternity.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.veldeno.eternity.Game;
import com.veldeno.eternity.entity.SynthProgram.Block;
import com.veldeno.eternity.entity.SynthProgram.Rule;
import com.veldeno.eternity.entity.SynthProgram.Target;
import com.veldeno.eternity.entity.SynthProgram.Type;
import com.veldeno.eternity.item.ItemMindChip;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.host.HostExample;

/** The rule engine of a Synthezoid's program: its parsing from the chip and the order it runs in. */
class SynthProgramTest {

	/**
	 * The synth spawned by running(), kept so that clear() can remove it even when an assertion
	 * fails.
	 */
	private EntitySynthezoid synth;

	@AfterEach
	void clear() {
		if (synth != null) synth.m_146870_();
	}

	/**
	 * The first type becomes the WHEN trigger; each further type goes to ifs if its category is IF
	 * and to dos otherwise, so rule(ALWAYS, HEALTH_BELOW, STAY) has one condition and one action,
	 * and rule(FLEE) has only a trigger.
	 */
	private static Rule rule(Type when, Type... then) {
		Rule rule = new Rule(new Block(when));
		for (Type type : then) (type.category == SynthProgram.Category.IF ? rule.ifs : rule.dos).add(new Block(type));
		return rule;
	}

	/** A synth running the program from its chip, once it has emerged. */
	private EntitySynthezoid running(Rule... rules) {
		ServerPlayer player = Game.player();
		SynthProgram program = new SynthProgram();
		for (Rule rule : rules) program.rules.add(rule);
		// The program is written onto a fresh chip bound to the player, so the spawned synth is
		// the player's own.
		ItemStack chip = ItemMindChip.program(ItemMindChip.of(player), program, player);
		// A test that runs a second program leaves no first synth behind.
		if (synth != null) synth.m_146870_();
		synth = EntitySynthezoid.build(player.m_9236_(), EntitySynthezoid.Variant.VISION, chip, ItemStack.f_41583_);
		synth.m_7678_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_(), 0, 0);
		player.m_9236_().m_7967_(synth);
		// Sixty ticks give the synth time to come out and run its rules a number of times, so a
		// test reads the state that repeated runs leave.
		HostExample.tick(60);
		return synth;
	}

	@Test
	void rulesRunInOrderSoTheLastActionWins() {
		// Both rules fire on every run, so with STAY before FOLLOW the synth ends up following,
		// and with the order swapped it ends up staying: later actions override earlier ones.
		assertFalse(running(rule(Type.ALWAYS, Type.STAY), rule(Type.ALWAYS, Type.FOLLOW)).isStaying());
		synth.m_146870_();
		assertTrue(running(rule(Type.ALWAYS, Type.FOLLOW), rule(Type.ALWAYS, Type.STAY)).isStaying());
	}

	@Test
	void aShutDownStopsTheRulesAfterIt() {
		// SHUT_DOWN stands before STAY in the first rule, so if anything after it still ran, the
		// synth would be staying.
		EntitySynthezoid synth = running(rule(Type.ALWAYS, Type.SHUT_DOWN, Type.STAY), rule(Type.ALWAYS, Type.STAY));
		assertTrue(synth.isOffline());
		assertFalse(synth.isStaying(), "neither the rest of the rule nor the next one ran");
	}

	@Test
	void everyConditionMustHoldAndTriggersReadTheirValue() {
		Rule weak = rule(Type.ALWAYS, Type.HEALTH_BELOW, Type.STAY);
		EntitySynthezoid synth = running(weak);
		assertFalse(synth.isStaying(), "at full health the condition fails");
		// At 30% of max health, HEALTH_BELOW holds, so STAY now runs after ten more ticks.
		synth.m_21153_(synth.m_21233_() * 0.3F);
		HostExample.tick(10);
		assertTrue(synth.isStaying(), "under half health it holds");

		// HEALTH_ABOVE is added to ifs directly, so the rule needs both its trigger and this
		// condition to hold before STAY runs.
		Rule low = rule(Type.HEALTH_LOW, Type.STAY);
		low.ifs.add(new Block(Type.HEALTH_ABOVE));
		synth = running(low);
		synth.m_21153_(synth.m_21233_() * 0.2F);
		HostExample.tick(10);
		assertFalse(synth.isStaying(), "the trigger fires at 20% but the second condition wants over 50%");
	}

	@Test
	void loadingKeepsOnlyWellFormedRulesAndBoundsTheirValues() {
		SynthProgram program = new SynthProgram();
		// Each part of this program breaks one loading bound: the name is too long, the FLEE rule
		// has an action as its trigger, and the mixed rule has an action among its conditions, a
		// negative target value and a long player name.
		program.name = "a name well over twenty-four letters";
		program.rules.add(rule(Type.FLEE));
		Rule mixed = rule(Type.OWNER_FAR, Type.ATTACK, Type.NIGHT);
		mixed.ifs.add(new Block(Type.FLEE));
		// An out-of-range trigger value, an action value below zero and a name of more than
		// sixteen characters, each checked after the round trip.
		mixed.when.value = 1000;
		mixed.dos.get(0).value = -3;
		mixed.dos.get(0).text = "a player name over sixteen";
		program.rules.add(mixed);

		SynthProgram back = SynthProgram.load(program.save());
		assertEquals(24, back.name.length());
		assertEquals(1, back.rules.size(), "a rule without a WHEN trigger is dropped");
		Rule kept = back.rules.get(0);
		assertEquals(1000, kept.when.value, "a trigger's value is kept as saved");
		assertEquals(java.util.List.of(Type.NIGHT), kept.ifs.stream().map(b -> b.type).toList(), "an action among the conditions is skipped");
		assertEquals(Target.SYNTHEZOIDS, kept.dos.get(0).target(), "a target out of range is wrapped back in");
		assertEquals(16, kept.dos.get(0).text.length());
	}

	@Test
	void loadingCountsStoredEntriesAgainstTheLimits() {
		CompoundTag tag = new SynthProgram().save();
		ListTag rules = new ListTag();
		// MAX_RULES + 5 stored rules, of which the first has an action (FLEE) as its trigger;
		// loading counts stored entries, so it reads MAX_RULES of them, drops the first and keeps
		// MAX_RULES - 1.
		for (int i = 0; i < SynthProgram.MAX_RULES + 5; i++) rules.add(ruleTag(i == 0 ? Type.FLEE : Type.ALWAYS));
		tag.m_128365_("Rules", rules);
		assertEquals(SynthProgram.MAX_RULES - 1, SynthProgram.load(tag).rules.size(), "the skipped first rule still uses up a place");
	}

	private static CompoundTag ruleTag(Type when) {
		SynthProgram one = new SynthProgram();
		one.rules.add(rule(when));
		// Saves a one-rule program and takes the single compound (tag type 10) from its Rules
		// list, so each entry is in exactly the form that save writes.
		return one.save().m_128437_("Rules", 10).m_128728_(0);
	}

	@Test
	void stepsClampNumbersAndWrapTargets() {
		Block health = new Block(Type.HEALTH_LOW);
		// Stepping six places down from the block's starting value stops at the type's minimum
		// instead of going below it.
		health.cycle(-6);
		assertEquals(Type.HEALTH_LOW.min, health.value);
		Block target = new Block(Type.ATTACK);
		// One step back from the starting target wraps round to ANYTHING instead of stopping.
		target.cycle(-1);
		assertEquals(Target.ANYTHING, target.target());
		// A NAMED target with no player name set shows a question mark in place of the name.
		target.value = Target.NAMED.ordinal();
		assertEquals("player ?", target.paramText());
	}
}
