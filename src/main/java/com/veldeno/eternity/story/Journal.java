/*
 * Builds one player's journal as an NBT tag. of() creates an empty Journal and, when the story is
 * on, has write() pick a single story branch from the stones carried, the player's seen flags and
 * shared world state. It then copies the chapter, the goal, the quiet flag and the collected notes
 * into the tag. write() tries its branches in a fixed priority and returns after the first that
 * applies. Each stage method sets the chapter and goal through at(), adds notes, and usually ends
 * with warlock(), so the Death, Magus and Warlock lines come last. Nothing is cached, so every
 * request rebuilds the journal from StoryData, SovereignData and ChampionData.
 */
package com.veldeno.eternity.story;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.compat.InfinityStones;
import com.veldeno.eternity.item.EternityItems;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.world.ChampionData;
import com.veldeno.eternity.world.ChampionDirector;
import com.veldeno.eternity.world.Nexus;
import com.veldeno.eternity.world.OdinsVault;
import com.veldeno.eternity.world.SovereignData;
import com.veldeno.eternity.world.SovereignStation;
import com.veldeno.eternity.world.Tamarata;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The journal for one player: the current chapter, the goal and the notes, built fresh from
 * the story data each time it is asked for.
 */
final class Journal {

	/**
	 * Kept in insertion order, which is the order they reach the tag. at() never clears this list,
	 * so notes added before a later at() call stay in it.
	 */
	private final List<String> notes = new ArrayList<>();
	/**
	 * Stays empty unless a branch sets it. of() treats an empty chapter as no entry and skips the
	 * fellowship note.
	 */
	private String chapter = "";
	private String goal = "";
	/**
	 * Set only in the six-stone finale; in every other case the tag carries false.
	 */
	private boolean quiet;

	/**
	 * Instances come only from of().
	 */
	private Journal() {}

	/** Gathers what to write in for this player, as an NBT tag. */
	static CompoundTag of(StoryDirector story, ServerPlayer player) {
		// A new Journal for each call, so nothing carries over between players or between
		// requests.
		Journal j = new Journal();
		// When the story is off, the tag still gets every key: empty chapter and goal, quiet false
		// and an empty notes list.
		if (StoryDirector.enabled()) {
			j.write(story, player);
			// Fellowship.others is asked only when player.m_20194_() is non-null. Otherwise the
			// empty string means the companion note is left out.
			String others = player.m_20194_() != null ? Fellowship.others(player.m_20194_(), player) : "";
			// A chapter is also required, so branches that leave it empty, such as a DORMANT oath,
			// list no companions. When the note is added, it comes after everything write() added.
			if (!others.isEmpty() && !j.chapter.isEmpty()) {
				j.note("Questing with " + others + ".");
			}
		}
		CompoundTag tag = new CompoundTag();
		tag.m_128359_("chapter", j.chapter);
		tag.m_128359_("goal", j.goal);
		tag.m_128379_("quiet", j.quiet);
		ListTag list = new ListTag();
		for (String s : j.notes) list.add(StringTag.m_129297_(s));
		tag.m_128365_("notes", list);
		return tag;
	}

	/**
	 * Overwrites only chapter and goal, and returns this so a stage can chain notes onto it.
	 */
	private Journal at(String chapter, String goal) {
		this.chapter = chapter;
		this.goal = goal;
		return this;
	}

	private Journal note(String s) {
		notes.add(s);
		return this;
	}

	/** Is the item in the main inventory or the offhand? */
	private static boolean carries(ServerPlayer player, Item item) {
		// Checks every stack in f_35974_ first, then only the first slot of f_35976_.
		for (ItemStack s : player.m_150109_().f_35974_)
			if (s.m_41720_() == item) return true;
		return player.m_150109_().f_35976_.get(0).m_41720_() == item;
	}

	/** A rough horizontal distance, and the compass point to walk towards when it isn't close by. */
	private static String far(Vec3 from, Vec3 to) {
		// Only the f_82479_ and f_82481_ components enter the sum, so a difference in the third
		// component adds nothing.
		double d = Math.sqrt((to.f_82479_ - from.f_82479_) * (to.f_82479_ - from.f_82479_)
			+ (to.f_82481_ - from.f_82481_) * (to.f_82481_ - from.f_82481_));
		// Under 40 gives "close by". From 40 up to 200 it rounds to the nearest 10: 123.4 becomes
		// round(12.34) = 12, so "about 120 blocks". From 200 up it rounds to the nearest 50: 437
		// becomes round(8.74) = 9, so "about 450 blocks".
		String how = d < 40 ? "close by"
			: d < 200 ? "about " + (int) (Math.round(d / 10) * 10) + " blocks"
			: "about " + (int) (Math.round(d / 50) * 50) + " blocks";
		// The direction from Compass.of is appended only past 40 blocks, giving text such as
		// "about 120 blocks to the " followed by that compass point.
		return d < 40 ? how : how + " to the " + Compass.of(from, to);
	}

	private void write(StoryDirector story, ServerPlayer player) {
		StoryData d = story.data();
		StoryData.Player p = d.player(player.m_20148_());
		// held is a bitmask of stones. The count is derived from it, and single stones are tested
		// by ANDing with InfinityStones.bit.
		int held = InfinityStones.scan(player);
		int count = InfinityStones.count(held);
		boolean soul = (held & InfinityStones.bit(EnumInfinityStone.SOUL)) != 0;
		boolean mind = (held & InfinityStones.bit(EnumInfinityStone.MIND)) != 0;
		Vec3 here = player.m_20182_();

		//---- not yet all the stones ----
		if (count < 6) {
			// The two endings are checked first, so once magus_risen is seen, a TAKEN or LOST
			// fight replaces every other entry whatever the stone count.
			if (p.seen("magus_risen") && SovereignData.get().fight == SovereignData.Fight.TAKEN) {
				at("Odin", "The Allfather took it. All six, and the Magus's life, and he left you yours.")
					.note("He woke from the Odinsleep to an empty vault, and came down the Bifrost for what was taken from it.")
					.note("Gungnir went through the Magus. The gauntlet went up the Bifrost with Odin, held against him.")
					.note("Nothing is coming for you now. Asgard has the stones.");
				return;
			}
			if (p.seen("magus_risen") && SovereignData.get().fight == SovereignData.Fight.LOST) {
				at("The Magus", "He snapped. All six are his, and he is gone.")
					.note("He never said a word. He looked at what it had done to his arm, and then he went up, and away, with it on his hand.")
					.note("Half of everything that lived around you went to dust after him.")
					.note("Nothing is coming for you now. There is nothing left here to come for.");
				return;
			}
			// The number of stones that brings the last Elder: 4 once magus_risen is seen,
			// otherwise 5.
			int need = p.seen("magus_risen") ? 4 : 5;
			// The earlier chapters apply while took_time is unseen and the player is either short
			// of need or carries the Mind Stone. For example, with need 5 and 3 stones without the
			// Mind Stone, the earlier chapters apply; with 5 stones and took_time unseen, the
			// player falls through to Chapter 6. Inside, the first matching stage returns.
			if (!p.seen("took_time") && (count < need || mind)) {
			// The garden is tested before the Sovereign, Nexus, vault, Champion and Oath stages,
			// so it takes precedence whenever Garden.drawn holds.
			if (Garden.drawn(p)) { garden(story, player, p, d, here); return; }
			if (p.seen("warlock_took") && !p.seen("magus_risen")) { sovereign(player, p); return; }
			// champion_debt leads to the Nexus chapter. Its goal is chosen by the Soul Stone
			// first, then by the current dimension together with nexus_reached.
			if (p.seen("champion_debt")) {
				at("Chapter 4: The Nexus", "");
				note(p.seen("dir_glass")
					? "Death: \"Somebody's sitting in a glass jar where all the worlds touch, with one of my stones on his head.\""
					: "The Champion: \"There's a thing in a glass jar, where all the worlds touch. Order and Chaos put it there.\"");
				if (soul) {
					goal = "Death will show you the way on. She comes when something living dies at your hand.";
					if (p.seen("imbalance")) note("The In-Betweener: \"About half. Half of every living thing, on every world, all at once. Your hand. Her idea.\"");
				} else if (player.m_9236_().m_46472_() != Nexus.dimension() && !p.seen("nexus_reached")) {
					// With 1 stone carried, the note reads "You carry 1 of the 2 it takes."
					if (count < 2) {
						goal = "Find where all the worlds touch. Carry 2 stones, in the Overworld, and the air will tear open in front of you onto it.";
						note("You carry " + count + " of the 2 it takes.");
					} else {
						goal = "Stand on open ground in the Overworld. Within a minute the air in front of you tears open onto where all the worlds touch: walk through before it closes.";
						note("It opens again every five minutes or so, if you miss it.");
					}
				} else {
					goal = "Win the Soul Stone from the In-Betweener, in his glass at the heart of the grey disc.";
					note("He has been in that glass ten thousand years, and he is bored. Talk to him. He likes to play.");
				}
				warlock(p);
				return;
			}
			// Inside the OdinsVault dimension before dir_champion is seen, the vault stage wins
			// even over death_revealed.
			if (player.m_9236_().m_46472_() == OdinsVault.dimension() && !p.seen("dir_champion")) {
				vault(d, p, player, true);
				return;
			}
			// champion() fills the stage. The Aether reminder follows only if this player holds
			// the Aether and the flame is unspent, and the warlock lines come after it.
			if (p.seen("death_revealed")) { champion(d, player, p, held, here); if (p.aether && !d.flameSpent) note("The Aether is still in you. The Eternal Flame in the vault can set it into a stone: when the vault flickers in front of you, reach for it."); warlock(p); return; }
			// The oath applies only outside the vault, while vault_by_cube is unseen, the oath is
			// not DONE and the Aether is untaken. Otherwise the vault stage is the fallback.
			if (!p.seen("vault_by_cube") && d.oath != StoryData.Oath.DONE && !d.aetherTaken
				&& player.m_9236_().m_46472_() != OdinsVault.dimension()) {
				oath(d, p, here, player);
				return;
			}
			// Fallback for the earlier chapters. inVault comes from the current dimension.
			vault(d, p, player, player.m_9236_().m_46472_() == OdinsVault.dimension());
			return;
			}
			//---- enough stones for the last Elder, or the Mind Stone in hand ----
			SovereignData sov = SovereignData.get();
			// The Chapter 6 cases run from most to least advanced: a fight with Odin present, a
			// fight without him, HUNTING while the Magus holds the Mind Stone, the Magus merely
			// holding it, and then the waiting state.
			if (p.seen("magus_risen") && sov.fight == SovereignData.Fight.FIGHTING && sov.odinCame) {
				at("The Magus, and Odin", "Odin has come down the Bifrost into it. He means to have the stones, and neither of you alive.")
					.note("Whatever he does, the Magus still wants the gauntlet. Odin wants it too, and you both dead.")
					.note("Fall while the Allfather is in it, and it is his. Only all six, on your hand, will end the Magus.")
					.note("Nobody here can kill Odin. Drive him back, and he comes again.")
					.warlock(p);
				return;
			}
			if (p.seen("magus_risen") && sov.fight == SovereignData.Fight.FIGHTING) {
				// his is the negation of sov.fightGauntlet.m_41619_(), and it picks the goal and
				// the first note together.
				boolean his = !sov.fightGauntlet.m_41619_();
				at("The Magus", his
					? "He has the gauntlet. Get to him before he can put it on, and take it off him."
					: "Keep the gauntlet from him. With all six stones in it, on your hand, snap.")
					.note(his
						? "He means to set his two stones in it, put it on, and let it come up through him. If he gets as far as the snap, it is over."
						: "Close enough to reach it, he will try to take it. Pull (jump), again and again.")
					.note("Only all six will end him. He has two; let him put them in, then take it.")
					.warlock(p);
				return;
			}
			if (p.seen("magus_risen") && sov.magusHasMind && sov.fight == SovereignData.Fight.HUNTING) {
				at("Chapter 6: The Game", "The Magus holds two stones now. He'll come for the rest, once they are in a gauntlet, on you.")
					.note("Set every stone you have in an Infinity Gauntlet and carry it. He will come out of nowhere for it; Warlock will be close behind.")
					.warlock(p);
				return;
			}
			// Any other fight state in which magusHasMind is set lands here.
			if (p.seen("magus_risen") && SovereignData.get().magusHasMind) {
				at("Chapter 6: The Game", "The Magus holds two stones now. He'll come for yours.")
					.note("He took the Mind Stone off the Grandmaster's board, and the Grandmaster by the throat. He didn't even want to play.")
					.warlock(p);
				return;
			}
			// The count may still be under need here, when took_time is seen or the Mind Stone is
			// carried. For example, with magus_risen seen and 3 stones, the goal reads "...When
			// you carry four stones, he comes to you at dawn."
			at("Chapter 6: The Game", count >= need
				? (p.seen("magus_risen") ? "Four" : "Five") + " stones. The last of the Elders will come to you, at dawn."
				: "The last of the Elders is waiting. When you carry "
					+ (p.seen("magus_risen") ? "four" : "five") + " stones, he comes to you at dawn.")
				.note("The Grandmaster keeps the Mind Stone on his board. He wants to play for it.");
			if (p.seen("took_time")) note("You took the Time Stone out of the Gardener. Death knelt by him.");
			warlock(p);
			return;
		}
		//---- all six ----
		at("The Finale", "Six stones. Eternity is coming for you.");
		// Reached only with a count of 6 or more. This is the single place quiet is set.
		quiet = true;
		note("Order and Chaos: \"He won't talk. He can't. You'll just see the sky go.\"")
			.note("Death needs you to live through him without killing him: kill him, and everything goes with him.")
			.warlock(p);
	}

	//---- stages ----

	private void champion(StoryData d, ServerPlayer player, StoryData.Player p, int held, Vec3 here) {
		// The chapter is set with an empty goal, which the branches below fill. Except after the
		// early return, the trailing notes are added whichever goal was chosen.
		at("Chapter 3: The Champion", "");
		ChampionData c = ChampionDirector.INSTANCE.data();
		boolean power = (held & InfinityStones.bit(EnumInfinityStone.POWER)) != 0;
		boolean onTamarata = player.m_9236_().m_46472_() == Tamarata.dimension();

		//Death hasn't shown the way yet
		if (!p.seen("dir_champion") && !onTamarata && !p.seen("arena_called") && !power) {
			goal = "Death will show you the way on. She comes when something living dies at your hand, under an open sky.";
			return;
		}

		// True when the Champion's stone holder is Adam Warlock or when warlock_disarmed is seen.
		// It changes only the STRANDED quote.
		boolean robbed = "Adam Warlock".equals(c.stoneHolder) || d.seen("warlock_disarmed");
		// The first match picks the goal. An unpaid Presence, while Betrayal is not absent,
		// outranks holding the Power Stone. That outranks Warlock having it, then come the
		// Champion's phases, then where the player stands.
		if (Presence.unpaid(held) && !Betrayal.absent()) {
			goal = "The Champion won't be telling you where to go next. Death will: she comes when something living dies at your hand.";
		} else if (power) {
			goal = "The Power Stone is yours. The Champion owes you a word before he goes: hear it.";
		} else if (d.seen("warlock_empowered")) {
			goal = "Warlock tore the Power Stone out of the Champion's brow and set it in his own. Beat him, and it comes out of him.";
			note("With the stone in him only your hardest blows get through, and his land like the Champion's. Fall, and he takes it home.");
		} else if (c.phase == ChampionData.Phase.BREAKING) {
			goal = "Tamarata is coming apart under you. Hold on to something.";
		} else if (c.phase == ChampionData.Phase.STRANDED) {
			goal = "He's adrift in what's left of Tamarata, and can't go anywhere. He wants a rocket: right-click him with one.";
			note(robbed
				? "The Champion: \"The boy took it out of my head. Bring me a rocket anyway.\""
				: "The Champion: \"Bring me a rocket and the stone in my brow is yours.\"");
		} else if (c.phase == ChampionData.Phase.DEPARTED) {
			goal = "The Champion has left the wreck in someone's rocket, with the stone gone from his brow.";
		} else if (onTamarata && p.seen("arena_called")) {
			goal = "He can't be knocked down. Make him angry enough, and he'll do something he regrets.";
			note("Every blow you land, and every one of his you make miss, makes him angrier. The bar over him is his temper, not his health.");
		} else if (onTamarata) {
			goal = "Find the Champion in his Colosseum.";
			// Distance and direction from the player's position to a fixed point, worked out by
			// far().
			note("The Colosseum is " + far(here, new Vec3(168.5, 70.0, 16.5)) + ".");
		} else {
			goal = "Go past the last blue world: Tamarata, beyond Neptune. A tier-" + EternityConfig.champion.tierRequired + " rocket reaches it.";
			note("She turned her face to the sky, past the last blue world, and raised a fist as if holding up a belt.");
		}

		// This line is shown until the planet is destroyed or the Champion has departed.
		if (!c.planetDestroyed && c.phase != ChampionData.Phase.DEPARTED)
			note("The Champion of the Universe keeps the Power Stone in his brow. He gives it to whoever earns it.");

		// Added only when the arena has been called and Warlock is a rival or betrayed. The text
		// depends on whether warlock_lost_champion is seen.
		if (p.seen("arena_called") && (p.warlock == StoryData.Stance.RIVAL || p.warlock == StoryData.Stance.BETRAYED))
			note(p.seen("warlock_lost_champion")
				? "When you fell, Warlock fought on against the Champion alone, and lost. He's gone."
				: "Warlock came down onto the sand. The Champion fights you both, and you both fight him.");

		if (p.seen("first_loss")) note("The Champion, to Death, in the wreck: \"You waited long enough.\"");
	}

	private void sovereign(ServerPlayer player, StoryData.Player p) {
		// Each goal below is chosen by the player's flags. The notes after it are added in every
		// case, including before Death has shown the way.
		at("Chapter 3: The Sovereign", "");
		SovereignData s = SovereignData.get();
		ChampionData c = ChampionDirector.INSTANCE.data();
		boolean aboard = player.m_9236_().m_46472_() == SovereignStation.dimension();

		if (!p.seen("dir_station") && !p.seen("sov_arrived")) {
			goal = "Warlock has gone home with the Power Stone. Death will show you where: she comes when you wake.";
		} else if (p.seen("sov_arrived") && (aboard || s.station == SovereignData.Station.CONFRONTED)) {
			if (s.station == SovereignData.Station.CONFRONTED) {
				goal = "Stand with Warlock against the Magus. You can't beat him. You can last.";
			} else if (!p.seen("sov_welcome")) {
				goal = "Nobody came to meet you. Find out what happened here: start at the console by her statue, under the first dome.";
			} else if (!p.seen("sov_his_cocoon")) {
				goal = "Go down the Hall of Cocoons, to the great one at the end of it.";
			} else if (!p.seen("sov_spawn_cleared")) {
				goal = p.seen("sov_vats") ? "Put down what came out of the broken vats." : "Go on, into the room of vats.";
			} else if (Sovereign.archiveRead(p) < 3) {
				goal = "Read her records in the archive (" + Sovereign.archiveRead(p) + " of 3 at least).";
			} else if (Sovereign.podsSeen(p) < 2) {
				goal = "Look into the capsules in the Gallery of the Ascended.";
			} else {
				goal = "Two voices, under the Sanctum's dome, at the end of the station. One of them is his. Go in.";
			}
		} else {
			goal = "Warlock took the stone home: the Sovereign, a gold station in orbit beside your own world. A tier-" + EternityConfig.sovereign.tierRequired + " rocket reaches it.";
			note("She looked back at your own world, and just beside it, where something gold catches the sun. Then her hands closed on nothing.");
		}

		//the records found so far, quoted back
		recordNotes(p);

		// The text depends on whether takenFrom is "the Champion" or anything else.
		note("the Champion".equals(s.takenFrom)
			? "You fell in the wreck, and Warlock tore the Power Stone out of the Champion's brow while he hung there, unable to stop him."
			: "You fell in the wreck, and Warlock took the Power Stone off you.");
		// champion_helped takes precedence. Otherwise the rocket hint appears only while the
		// Champion is STRANDED and Adam Warlock holds his stone.
		if (p.seen("champion_helped")) note("The Champion: \"Wherever she is, that's where he ran. Hit him low. He never guards low.\"");
		else if (c.phase == ChampionData.Phase.STRANDED && "Adam Warlock".equals(c.stoneHolder))
			note("The Champion is still adrift in the wreck of Tamarata, without his stone. He'd still take a rocket, if you brought one.");
		note("Warlock: \"Mother's growing another one. Another me.\"");
		warlock(p);
	}

	/** Her records, quoted into the journal once they are read, and a note on the gallery's
	 *  capsules once any has been looked into. */
	private void recordNotes(StoryData.Player p) {
		// Pairs of a seen flag and its text. The array order, not the order the records were
		// found, sets where each note appears.
		String[][] kept = {
			{"sov_his_cocoon", "Her record, at his cocoon: \"He left before he was finished. When he comes home, he will be put back in it.\""},
			{"sov_vats", "Her record, among the vats: \"What fails as a man becomes something useful.\""},
			{"sov_subjects", "Her record: \"We do not need them to want anything. We need them to want what we want.\""},
			{"sov_rejected", "Her record: \"Rejected: those who asked why.\""},
			{"sov_recycled", "Her record: \"A thing with a name is a thing someone will mourn.\""},
			{"sov_the_one_who_left", "Her record: \"A son who serves for love serves longer than one who serves for fear.\""},
			{"sov_him", "Her record: \"Robed in white. A gold sun at his brow. Worlds kneeling to him.\""},
			{"sov_church", "Her record: \"One faith. One truth. One face on every altar.\""}
		};
		for (String[] k : kept)
			if (p.seen(k[0])) note(k[1]);
		// A single capsule note once at least one capsule has been seen, whatever the number.
		if (Sovereign.podsSeen(p) > 0)
			note("In the gallery's capsules, asleep behind frost: men with Warlock's face, older, violet, robed in white. Something in it is wrong.");
	}

	private void warlock(StoryData.Player p) {
		// The Death and Magus lines come before the stance line. A stance not in the switch adds
		// nothing.
		if (p.seen("death_revealed")) note("Death wants all six stones on one hand, yours, and then the snap: half of everything that breathes, gone at once. \"I'm only asking for sooner.\"");
		if (p.seen("magus_risen")) note("The Magus has the Power Stone in the gem at his brow. He will want the rest, and what you carry.");
		switch (p.warlock) {
			case TRUCE: note("Adam Warlock: a truce. You told him you'd stop taking stones."); break;
			case RIVAL: note("Adam Warlock: your rival. He means to take the stones from you."); break;
			case BETRAYED: note("Adam Warlock: you gave him your word and broke it. He'll come for you."); break;
			case ALLY: note(p.seen("magus_risen")
				? "Adam Warlock: he went up out of the Sovereign over his mother's body without a word, and took most of it with him. He has not said he is with you. He will be there when you need him."
				: "Adam Warlock: your ally. He has seen what his Mother was making of him, and he is not going to be it."); break;
			default: break;
		}
	}

	private void oath(StoryData d, StoryData.Player p, Vec3 here, ServerPlayer player) {
		// DORMANT returns with chapter and goal empty, so the player gets no entry and no
		// fellowship note.
		switch (d.oath) {
			case DORMANT:
				return;

			case LEAKING:
				// With no leaks yet, LEAKING also leaves the chapter empty.
				if (d.leaks > 0) {
					at("Chapter 1: The Oath", "Pieces of somewhere frozen are falling across the world.");
					note("Snow and turf and stone that don't belong here. Something in the north is coming loose.");
				}
				return;

			case RAGNA:
				at("Chapter 1: The Oath", "Something came down with the last piece of the north. Go to it.");
				// The landing note needs a recorded point and the player's dimension equal to
				// Level.f_46428_. far() then measures from the player to that point.
				if (d.ragna != null && player.m_9236_().m_46472_() == Level.f_46428_)
					note("It fell " + far(here, Vec3.m_82528_(d.ragna)) + ".");
				return;

			case SEEKING:
				at("Chapter 1: The Oath", "Find Ragna's village, and tell Hrafn she is dead.");
				note("Ragna: \"Tell Hrafn. Tell him it's worse.\"");
				// Both points are required. The note names the compass point from where Ragna fell
				// to the village, then prints the fall's m_123341_ and m_123343_ values.
				if (d.ragna != null && d.village != null)
					note("The stranger said the village lies " + Compass.of(
						Vec3.m_82528_(d.ragna),
						Vec3.m_82528_(d.village))
						+ " of where Ragna fell (" + d.ragna.m_123341_() + ", " + d.ragna.m_123343_() + ").");
				note("They keep something for Odin there, and it has started throwing people across the world.");
				return;

			case VILLAGE:
				at("Chapter 1: The Oath", "");
				// The village goals advance through meeting Hrafn, opening the outer door
				// (outerOpen or barrow_opened), then the inner door, and finally taking the cube.
				if (!d.seen("hrafn_met")) {
					goal = "Find Hrafn in the village.";
					note("He keeps the oath. His sister Ragna was the ninth the cube took.");
				} else if (!d.outerOpen && !d.seen("barrow_opened")) {
					goal = "Go with Hrafn to the barrow under the mound, and lay your hand on its door.";
					note("Only the keeper's blood opens the outer door.");
				} else if (!d.innerOpen) {
					goal = "Read the keepers' stones in the barrow, then give Hrafn the oath at the inner door, oldest first.";
					oathNotes(d);
				} else {
					goal = "Take the cube out of its ward, over the altar.";
					note("Hrafn: \"Don't let me touch it.\"");
				}
				return;

			// All remaining oath states share this header. Only BROKEN, SEALED and MOURNED get a
			// goal; any other state, DONE included, leaves it empty.
			default:
				at("Chapter 1: The Oath", "");
				switch (d.oath) {
					case BROKEN:
						goal = "The dead are up. Get the cube out of the barrow."; note("The oath: \"Whoever of us breaks it, our dead will take.\""); break;
					case SEALED:
						goal = "The barrow has shut. It opens again at dawn."; note("Hrafn stayed below, with the cube's old place and the dead."); break;
					case MOURNED:
						// Until mourned is seen, MOURNED gives a goal with no notes.
						if (!d.seen("mourned")) { goal = "Go back down into the barrow's hall."; break; }
						goal = "Hold the cube. When it shows you where it was kept, use it.";
						note("The stranger: \"The cube was kept in Odin's treasure room. There's another one in there.\"");
						note("Every half a minute or so the cube flickers. Right-click it while the vision shows.");
						break;
					default:
						break;
				}
				return;
		}
	}

	private void oathNotes(StoryData d) {
		// linesFound holds one bit per keeper. Three set bits give "Lines read: 3 of 5. Each
		// keeper lies...", and all five drop the hint and end with a plain period.
		int found = Integer.bitCount(d.linesFound);
		note("Lines read: " + found + " of 5" + (found < 5 ? ". Each keeper lies under a standing stone in the hall; right-click one to read it." : "."));
		for (int i = 0; i < 5; i++) {
			//keepers in the order their lines are listed
			int k = (new int[]{3, 0, 4, 1, 2})[i];
			if (d.found(k)) note("  " + Stones.fullName(k) + ": \"" + Stones.OATH[k] + "\"");
		}
		note("Hrafn: \"Oldest first. Every keeper after Ulf was the child of the one before. It's in their names.\"");
		// Both counters add a note only once they are above zero.
		if (d.spoken > 0) note("Spoken at the door so far: " + d.spoken + " of 5.");
		if (d.misses > 0) note("Each wrong line wakes one of the dead.");
	}

	private void vault(StoryData d, StoryData.Player p, ServerPlayer player, boolean inVault) {
		//another member of the fellowship carrying the Aether
		String carrier = null;
		// Every fellow other than the player who holds the Aether is checked, and if several hold
		// it, the last one iterated is named. A null from player.m_20194_() leaves carrier null.
		for (UUID id : d.fellows(player.m_20148_()))
			if (!id.equals(player.m_20148_()) && d.player(id).aether && player.m_20194_() != null)
				carrier = Fellowship.name(player.m_20194_(), id);
		// The carrier branch needs four things: the Aether taken, this player not holding it, the
		// flame unspent, and a carrier found.
		if (d.aetherTaken && !p.aether && !d.flameSpent && carrier != null) {
			at("Chapter 2: The Vault", d.seen("vault_warlock")
				? "The Aether is in " + carrier + ". Go with them to the Eternal Flame, in the deepest bay on the right."
				: "The Aether is in " + carrier + ", and it has woken something in the vault.");
			warlock(p);
			return;
			}
			at("Chapter 2: The Vault", "");
			// The remaining cases are the Aether not yet taken, held outside the vault, held
			// inside it, or anything else, which says to leave.
			if (!d.aetherTaken) {
				goal = "In Odin's Vault: find the cube's old stand.";
				note("The stranger said there was another one in there.");
				note("Something dark sits on the stand now, in a bay on the right: a lantern of old bronze and black stone, with a seam of red light moving round its middle.");
			} else if (p.aether && !d.flameSpent && !inVault) {
				goal = "The Aether in you wants to go back to the vault. When the vault flickers in front of you, reach for it: right-click with the cube, or with an empty hand.";
				note("It happens every half a minute or so, wherever you are.");
			} else if (p.aether && !d.flameSpent) {
				goal = d.seen("vault_warlock")
			? "Bring the Aether in you to the Eternal Flame, in the deepest bay on the right."
			: "The Aether is in you, and it has woken something in the vault.";
				note("The red at the edges of your sight is the Aether, moving in you.");
			} else {
				goal = "Leave the vault.";
			}
			warlock(p);
	}

	/** The garden, by its stage. */
	private void garden(StoryDirector story, ServerPlayer player, StoryData.Player p, StoryData d, Vec3 here) {
		// The bloom note comes first, whether or not Death has shown the way.
		at("Chapter 5: The Garden", "");
		if (p.seen("bloom_seen"))
			note("Plants that don't exist are coming up in bare rock and sand. Someone is seeding the inner worlds.");
		// Without dir_garden, the stage ends here with the warlock lines.
		if (!p.seen("dir_garden")) {
			goal = "Death will show you the way on. She comes when something living dies at your hand.";
			note("She showed you the Comet, and something to hold what it carries.");
			warlock(p);
			return;
		}
		note("Death laid her palm on the ground, and nothing grew there. Then she pointed at the red planet.");
		// mars is true when Garden.marsDimension() differs from Level.f_46428_. It switches goals
		// between the Mars directions and the generic search.
		boolean mars = Garden.marsDimension() != Level.f_46428_;
		switch (d.garden) {
			case UNSEEN:
				goal = mars ? "Go to the red planet: Galacticraft's Mars. A tier-2 rocket will take you."
					: "Find the green that shouldn't be there.";
				break;
			case GROWING:
				// Exact directions need the garden's position and the player in gardenDim. Before
				// gardener_met the goal gives the distance from far() and the coordinates.
				if (d.gardenAt != null && player.m_9236_().m_46472_() == d.gardenDim) {
					if (!p.seen("gardener_met")) {
						goal = "Go to the green on the red plain: it is " + far(here, Vec3.m_82528_(d.gardenAt))
							+ " (x " + d.gardenAt.m_123341_() + ", z " + d.gardenAt.m_123343_() + "). A thread of green light stands over it.";
						note("The stones you carry tick here, softly, like a clock, and faster the closer you are.");
					} else goal = "Get out of the ground.";
				} else {
					goal = mars
				? (d.gardenAt == null ? "Go to Mars, and land. There is green on the red plain: it shows once you are down."
					: "Go to Mars. There is green on the red plain, at x " + d.gardenAt.m_123341_() + ", z " + d.gardenAt.m_123343_() + ".")
				: "Find the green that shouldn't be there.";
				}
				break;
			case HEDGED:
				// A non-empty gardenBreach means the hedge is open. Otherwise the ways through are
				// listed according to what the player has.
				if (!d.gardenBreach.isEmpty())
					goal = "His hedge is open. Go in to him: he's on his knees in the middle of what's left of his garden.";
				else {
					goal = "His hedge is up, and nothing you can cut or burn gets through it. Find something stronger than him.";
					note("His roots throw back anyone who comes into the garden while his hedge stands whole.");
					note("The Power Stone breaks it: hold it in your hand and strike the hedge.");
					if (p.seen("champion_ticket"))
						note(p.seen("champion_called")
							? "The Champion is at your side. Walk him up to the hedge."
							: "The Champion owes you. Hold up his ticket, and walk him up to the hedge.");
					//other ways through the hedge: the Casket, or the Reality or Soul Stone
					if (carries(player, EternityItems.CASKET.get()))
						note("The Casket of Ancient Winters: frozen through, his hedge isn't alive. It's only wood.");
					// Scans again, apart from write()'s held value. Either the Reality or the Soul
					// bit adds the note.
					int stones = InfinityStones.scan(player);
					if ((stones & (InfinityStones.bit(EnumInfinityStone.REALITY)
						| InfinityStones.bit(EnumInfinityStone.SOUL))) != 0)
						note("Hold the Reality or the Soul Stone in your hand near his hedge, and see what it lets you do.");
				}
				// Shown in both the open and the closed hedge case.
				if (p.seen("gardener_killed")) note("He tried to kill you. Death sent you back. Your things are on the plain outside his hedge.");
				if (d.gardenAt != null && player.m_9236_().m_46472_() == d.gardenDim)
					note("The garden is " + far(here, Vec3.m_82528_(d.gardenAt)) + ".");
				break;
			case BOUND:
				goal = "He has bound the Time Stone into himself. Take it out of him, or leave.";
				note("The Gardener: \"Someone should know what these cost.\"");
				break;
			case SPARED:
				goal = "You left the Time Stone in him. Nothing moves on until you go back.";
				note("Death waits at every death you cause now. She doesn't point anywhere.");
				if (d.gardenAt != null && player.m_9236_().m_46472_() == d.gardenDim)
					note("The garden is " + far(here, Vec3.m_82528_(d.gardenAt)) + ".");
				break;
			// Any other garden state only says to leave.
			default:
				goal = "Leave the garden.";
				break;
		}
		// Every garden case except the early return reaches this, so the warlock lines end the
		// entry.
		warlock(p);
	}
}
