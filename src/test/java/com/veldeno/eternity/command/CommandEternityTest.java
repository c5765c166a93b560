/*
 * Exercises the /eternity command's argument handling, both through the game's chat and through a
 * private dispatcher. It covers usage lines for missing or unknown words, range and number errors,
 * player and dimension lookup, and tab completion. forget runs before and after every test: it
 * resets the command's state, moves the Director's data far away, then lets 220 ticks pass.
 * Game.told returns the text the command answers with, and the tests compare it exactly.
 */
package com.veldeno.eternity.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;
import com.veldeno.eternity.Game;
import com.veldeno.eternity.world.Director;
import com.veldeno.eternity.world.EternityData;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.host.HostExample;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /eternity's argument checks for Eternity, the comet and the Tribunal: usage lines, refusals, completion. */
class CommandEternityTest {

	@BeforeEach
	@AfterEach
	void forget() {
		Game.say("/eternity reset");
		// Far off while a journey under way finishes, so no body of his stands near the player.
		Director.INSTANCE.vanish();
		Director.INSTANCE.data().x = 100000;
		// 220 ticks is the wait given for a journey under way to end before the next test body
		// starts.
		HostExample.tick(220);
	}

	@Test
	void missingArgumentsAndUnknownWordsGetTheirUsageLine() {
		String full = Game.told("/eternity");
		assertTrue(full.startsWith("Usage: /eternity <status|summon|travel <dim>|"), full);
		// An unknown word gets the same full usage line as no word at all.
		assertEquals(full, Game.told("/eternity bogus"));
		assertEquals("Usage: /eternity travel <dimension>", Game.told("/eternity travel"));
		assertEquals("Usage: /eternity omen <1-6> [player]", Game.told("/eternity omen"));
		assertEquals("Usage: /eternity wound <percent>", Game.told("/eternity wound"));
		assertEquals("Usage: /eternity comet wound <percent>", Game.told("/eternity comet wound"));
		assertEquals("Usage: /eternity comet <status|summon|wound <percent>|depart|restore>", Game.told("/eternity comet bogus"));
		assertEquals("Usage: /eternity tribunal pardon <player>", Game.told("/eternity tribunal pardon"));
		assertEquals("Usage: /eternity tribunal <status|summon [player]|pardon <player>>", Game.told("/eternity tribunal bogus"));
	}

	@Test
	void numbersOutsideTheirRangeOrNotNumbersAreRefused() {
		// The omen level is bounded 1 to 6 inclusive, so 0 and 7 are the first values outside on
		// each side.
		assertEquals("The number you have entered (0) is too small, it must be at least 1", Game.told("/eternity omen 0"));
		assertEquals("The number you have entered (7) is too big, it must be at most 6", Game.told("/eternity omen 7"));
		assertEquals("'x' is not a valid number", Game.told("/eternity omen x"));
		// NaN gets the not-a-number message, not a range message.
		assertEquals("'NaN' is not a valid number", Game.told("/eternity wound NaN"));
		// Decimal arguments are echoed with two decimals in the refusal; wound is bounded 0 to 100
		// and doom 0 to 1.
		assertEquals("The number you have entered (-1.00) is too small, it must be at least 0.00", Game.told("/eternity wound -1"));
		assertEquals("The number you have entered (150.00) is too big, it must be at most 100.00", Game.told("/eternity comet wound 150"));
		assertEquals("The number you have entered (1.50) is too big, it must be at most 1.00", Game.told("/eternity doom 1.5"));
		// Health still reads 1 after every refusal, so none of the wound commands above changed
		// it.
		assertEquals(1F, Director.INSTANCE.data().health, "nothing refused was carried out");
	}

	@Test
	void playersAndDimensionsAreLookedUp() {
		ServerPlayer player = Game.player();
		String name = player.m_7755_().getString();
		assertEquals("That player cannot be found", Game.told("/eternity hunt Nobody"));
		// @a is refused, so the tribunal's player argument takes only a single target.
		assertEquals("That player cannot be found", Game.told("/eternity tribunal summon @a"));
		// The player's UUID and the @p selector resolve to the same player and give the same
		// answer.
		assertEquals("Eternity turns toward " + name + ".", Game.told("/eternity hunt " + player.m_20148_()));
		assertEquals("Eternity turns toward " + name + ".", Game.told("/eternity hunt @p"));
		assertEquals(EternityData.Phase.HUNTING, Director.INSTANCE.data().phase);

		assertEquals("Dimension nowhere does not exist.", Game.told("/eternity travel nowhere"));
		// A bare 0 is accepted and answered as minecraft:overworld.
		assertEquals("Eternity tears toward dimension minecraft:overworld.", Game.told("/eternity travel 0"));
		assertTrue(Director.INSTANCE.isTravelling());
	}

	@Test
	void theCommandSucceedsOnlyWithoutErrorAndCompletesItsWords() throws Exception {
		ServerPlayer player = Game.player();
		CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
		// A fresh dispatcher holding only this command, so completions list its words and no
		// others.
		new CommandEternity().register(dispatcher);
		// Permission level 4, built from the player, so no branch is closed to the source.
		CommandSourceStack source = new CommandSourceStack(player, player.m_20182_(), player.m_284548_(), 4,
				player.m_7755_().getString(), HostExample.server());
		// The dispatcher returns the command's result: 1 for a handled subcommand, 0 when it only
		// answered with usage.
		assertEquals(1, dispatcher.execute("eternity comet status", source));
		assertEquals(0, dispatcher.execute("eternity comet bogus", source));

		assertEquals(List.of("tribunal"), suggest(dispatcher, source, "eternity tri"));
		assertEquals(List.of("depart", "restore", "status", "summon", "wound"), suggest(dispatcher, source, "eternity comet "));
		assertEquals(List.of("summon"), suggest(dispatcher, source, "eternity tribunal su"));
		// After summon and a space, the only suggestion is the one online player's name.
		assertEquals(List.of(player.m_7755_().getString()), suggest(dispatcher, source, "eternity tribunal summon "));
	}

	/**
	 * Suggestions are sorted by text, so the assertions do not depend on the order they are
	 * produced in.
	 */
	private static List<String> suggest(CommandDispatcher<CommandSourceStack> dispatcher, CommandSourceStack source, String line) {
		return dispatcher.getCompletionSuggestions(dispatcher.parse(line, source)).join().getList().stream()
				.map(Suggestion::getText).sorted().toList();
	}
}
