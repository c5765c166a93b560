/*
 * Drives the story and Magus-fight commands as a player would, through Game.say and Game.told, and
 * the host's clock through HostExample.tick, then checks the shared StoryDirector.INSTANCE state.
 * Every test shares the one player and the director, so most begin with "/eternity story reset"
 * and undo what they changed in a finally block. letTheFightGo is the cleanup used after the fight
 * tests. The remaining tests cover the thorn hedge, client scene messages, queued answers, the
 * status text and the garden.
 */
package com.veldeno.eternity.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.Game;
import com.veldeno.eternity.block.EternityBlocks;
import com.veldeno.eternity.compat.InfinityStones;
import com.veldeno.eternity.compat.Relics;
import com.veldeno.eternity.entity.EntityMagus;
import com.veldeno.eternity.entity.EntityNorse;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.lib.lucraft.infinity.items.InventoryInfinityGauntlet;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityGauntlet;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgStoryAct;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.host.HostExample;

/** /eternity story and /eternity magusfight, and a player's story actions sent through MsgStoryAct. */
class StoryTest {

	@Test
	void theMagusFightIsSetHuntingAndStopped() {
		// Reset first, so no fight or story state left by another test changes the replies below.
		Game.say("/eternity story reset");
		assertEquals("He will come for you as soon as you are ready.", Game.told("/eternity magusfight ambush"));
		// Only the prefix is checked, because the rest of the status line carries values that
		// change with the fight.
		assertTrue(Game.told("/eternity magusfight status").startsWith("fight HUNTING,"));
		assertEquals("Stopped; your gauntlet is yours again.", Game.told("/eternity magusfight stop"));
		// The same status is reachable as a story subcommand, and after the stop it reports no
		// fight.
		assertTrue(Game.told("/eternity story magusfight status").startsWith("fight NONE,"));
	}

	@Test
	void theWarlockSpeaksAndLeavesAfterTheMagusCrumbles() {
		ServerPlayer player = Game.player();
		// EternityConfig is static and shared, so the old value is saved and put back in the
		// finally block.
		boolean powerUp = EternityConfig.stones.powerUp;
		try {
			// the whole gauntlet's strain would end the player after the win
			EternityConfig.stones.powerUp = false;
			Game.say("/eternity story reset");
			// the fight's own steps, as /eternity magusfight runs them but without the command's ticks after
			MagusFight fight = StoryDirector.INSTANCE.magusFight;
			fight.command(player, new String[]{"start"});
			// Forty-five ticks bring the fight to the point where its status reports the warlock
			// present.
			HostExample.tick(45);
			assertTrue(fight.command(player, new String[]{"status"}).endsWith("warlock true."));
			// Power and Mind go into the empty sockets of the marked gauntlet, which makes it whole
			for (ItemStack stack : player.m_150109_().f_35974_)
				if (ItemInfinityGauntlet.is(stack)) {
					InventoryInfinityGauntlet sockets = new InventoryInfinityGauntlet(stack);
					// Only empty sockets are filled, each with the stone whose ordinal matches
					// that socket in SLOTS, so the stones already held stay in place.
					for (int i = 0; i < sockets.getSizeInventory(); i++)
						if (sockets.getStackInSlot(i).m_41619_())
							sockets.setInventorySlotContents(i, InfinityStones.stack(InventoryInfinityGauntlet.SLOTS[i].ordinal()));
					sockets.markDirty();
				}
			assertEquals("Snapped.", fight.command(player, new String[]{"snap"}));
			// Three hundred twenty ticks give the dust scene time to end, after which the warlock
			// is gone.
			HostExample.tick(320);
			assertTrue(fight.command(player, new String[]{"status"}).endsWith("warlock false."), "the dust scene plays to its end");
		} finally {
			EternityConfig.stones.powerUp = powerUp;
			letTheFightGo(player);
		}
	}

	@Test
	void aFightStoppedMidClashLeavesNoClashToTheNext() {
		ServerPlayer player = Game.player();
		try {
			Game.say("/eternity story reset");
			MagusFight fight = StoryDirector.INSTANCE.magusFight;
			fight.command(player, new String[]{"start"});
			// he takes the gauntlet in the hold the player doesn't fight, and the warlock goes for him
			for (int i = 0; i < 600 && !fight.command(player, new String[]{"status"}).contains("act CLASH"); i++) {
				// kept standing: a fallen player pauses the fight
				player.m_21153_(player.m_21233_());
				HostExample.tick(1);
			}
			String status = fight.command(player, new String[]{"status"});
			assertTrue(status.contains("act CLASH"), status);
			// Stop and start at once, with no ticks between, so any clash state left by the stop
			// would carry into the new fight.
			fight.command(player, new String[]{"stop"});
			fight.command(player, new String[]{"start"});
			HostExample.tick(2);
			// get(0) throws if the restart produced no Magus near the player, which fails the test
			// right here.
			EntityMagus magus = player.m_9236_().m_6443_(EntityMagus.class, player.m_20191_().m_82400_(30), m -> !m.m_213877_()).get(0);
			assertTrue(magus.isFighting(), "the new Magus hunts at once");
		} finally {
			letTheFightGo(player);
		}
	}

	/**
	 * Runs in every fight test's finally block, so it must work whether or not a fight is still
	 * going.
	 */
	private static void letTheFightGo(ServerPlayer player) {
		// a whole gauntlet left after the fight would put its holder to the question
		player.m_150109_().m_6211_();
		// The inventory is cleared both before and after the stop, because a stop hands the
		// gauntlet back to the player.
		Game.say("/eternity magusfight stop");
		player.m_150109_().m_6211_();
		Game.say("/eternity story reset");
		// Every relic kind is released, so no stone claimed during the fight carries over to later
		// tests.
		for (Relics.Kind kind : Relics.Kind.values()) Relics.release(kind);
		player.m_20137_("burn");
		// Health is set back the same way the clash loop keeps the player standing.
		player.m_21153_(player.m_21233_());
	}

	@Test
	void theHedgeGivesOnlyToAFistHoldingThePowerStone() {
		ServerPlayer player = Game.player();
		Game.say("/tpdimension " + player.m_36316_().getName() + " minecraft:overworld 0.5 64 0.5");
		// The thorn goes 2 blocks along +Z and 1 up from the player, who is then faced along +Z
		// with zero yaw and pitch, so the attack key aims at it.
		BlockPos thorn = player.m_20183_().m_7918_(0, 1, 2);
		player.m_9236_().m_46597_(thorn, EternityBlocks.GARDEN_THORN.get().m_49966_());
		player.m_146922_(0);
		player.m_146926_(0);
		KeyMapping attack = Minecraft.m_91087_().f_91066_.f_92096_;
		try {
			HostExample.tick(1);
			// One press of the attack binding's key, then a tick, so the click is handled before
			// the block is checked.
			KeyMapping.m_90835_(attack.getKey());
			HostExample.tick(1);
			assertEquals(EternityBlocks.GARDEN_THORN.get(), player.m_9236_().m_8055_(thorn).m_60734_(), "it doesn't give to a bare fist");
			player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(EnumInfinityStone.POWER.getItem()));
			KeyMapping.m_90835_(attack.getKey());
			HostExample.tick(1);
			assertTrue(player.m_9236_().m_8055_(thorn).m_60795_(), "the Power Stone tears it out");
		} finally {
			// The hand is emptied and the thorn's spot is cleared even if an assert failed.
			player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
			player.m_9236_().m_46597_(thorn, Blocks.f_50016_.m_49966_());
			// held, the stone may have been claimed as the true one: released, later tests' stones aren't copies
			Game.say("/eternity relics release power_stone");
		}
	}

	@Test
	void aFinishedSceneSentByTheClientCountsAsDone() {
		ServerPlayer player = Game.player();
		// Scene 6 must not already be done, so that the message sent below is the only thing that
		// can mark it.
		assertFalse(StoryDirector.INSTANCE.sceneDone(player, 6));
		EternityNetwork.sendToServer(new MsgStoryAct(MsgStoryAct.SCENE_DONE, 6, 0));
		// One tick lets the client-to-server message arrive and be handled.
		HostExample.tick(1);
		assertTrue(StoryDirector.INSTANCE.sceneDone(player, 6), "the client's SCENE_DONE reaches the story director");
	}

	@Test
	void anAnswerGivenOutsideAConversationWaitsForTheNextQuestion() {
		ServerPlayer player = Game.player();
		// Hush leaves no conversation running, so the answer has nothing to go to and is queued.
		Game.say("/eternity story hush");
		assertEquals("Answer 2 will be given when next asked.", Game.told("/eternity story answer 2"));
		// "answer 2" is stored as 1, and takePreset empties the queue, so a second take returns
		// null.
		assertEquals(1, StoryDirector.INSTANCE.takePreset(player), "answers are queued 0-based");
		assertNull(StoryDirector.INSTANCE.takePreset(player));
	}

	@Test
	void unknownActionsAndWordsForNumbersAreReported() {
		assertEquals("Unknown: bogus", Game.told("/eternity story bogus"));
		// The reply carries the parse error's own text for the word that is not a number.
		assertEquals("Not a number: For input string: \"many\"", Game.told("/eternity story phantoms many"));
	}

	@Test
	void theStatusAndResetReadTheSavedStory() {
		Game.say("/eternity story reset");
		// 0b10110 has bits 1, 2 and 4 set, so three of the five lines count as read.
		StoryDirector.INSTANCE.data().linesFound = 0b10110;
		String status = Game.told("/eternity story");
		assertTrue(status.startsWith("Story on. The oath: DORMANT, 0 leaks"), status);
		assertTrue(status.contains("Lines read 3/5"), status);
		// After the reset, linesFound reads zero again, which shows it was part of the saved
		// story.
		assertEquals("The story has forgotten everything. Nothing it built has been taken down.", Game.told("/eternity story reset"));
		assertTrue(Game.told("/eternity story status").contains("Lines read 0/5"));
	}

	@Test
	void aGardenPlacedHereGrowsItsTreesOnTheGround() {
		Game.say("/eternity story reset");
		Game.say("/tpdimension Dev minecraft:overworld 2000.5 64 0.5");
		Game.player().m_146922_(0);
		Game.player().m_146926_(0);
		try {
			// The facing was fixed just above, so the 25 blocks in front fall at a place the plot
			// can be read back from.
			assertEquals("The garden will grow 25 blocks in front of you.", Game.told("/eternity story garden"));
			GardenPlot plot = StoryDirector.INSTANCE.garden.plot();
			// plot.at takes an offset within the plot, so the check does not depend on where the
			// plot landed in the world.
			assertEquals(Blocks.f_50001_, Game.player().m_9236_().m_8055_(plot.at(-13, 1, -11)).m_60734_(), "the first tree of the plan, a birch, has grown");
		} finally {
			Game.say("/eternity story reset");
		}
	}

	@Test
	void fiveStonesWithTheMindAreNotTheFinaleInTheJournal() {
		Game.say("/eternity story reset");
		ServerPlayer player = Game.player();
		try {
			// Five stones including the Mind, but not the Time stone: the journal must not call
			// this the finale.
			for (EnumInfinityStone s : new EnumInfinityStone[]{EnumInfinityStone.SPACE, EnumInfinityStone.SOUL,
					EnumInfinityStone.REALITY, EnumInfinityStone.POWER, EnumInfinityStone.MIND})
				player.m_150109_().m_36054_(new ItemStack(s.getItem()));
			assertNotEquals("The Finale", Journal.of(StoryDirector.INSTANCE, player).m_128461_("chapter"));
		} finally {
			player.m_150109_().m_6211_();
		}
	}

	@Test
	void aGardenerLeftBoundOffersHisStoneAgainWhenSpokenTo() {
		Game.say("/eternity story reset");
		Game.say("/tpdimension Dev minecraft:overworld 2000.5 64 0.5");
		ServerPlayer player = Game.player();
		player.m_146922_(0);
		player.m_146926_(0);
		try {
			Game.say("/eternity story garden");
			// as a price scene walked away from before the choice leaves him
			assertEquals("The garden: BOUND.", Game.told("/eternity story garden bound"));
			Game.say("/eternity story garden near");
			// The gardener is found by his role among the nearby EntityNorse, and get(0) fails the
			// test if there is none.
			EntityNorse g = player.m_9236_().m_6443_(EntityNorse.class, new AABB(player.m_20183_()).m_82400_(16),
					e -> "gardener".equals(e.role)).get(0);
			// The answer is queued before the interaction so that the conversation picks it up,
			// and being 0-based it chooses the second option.
			Game.say("/eternity story answer 1");
			StoryDirector.INSTANCE.interact(player, g);
			// Six hundred ticks let the conversation play out before the garden state is read.
			HostExample.tick(600);
			assertEquals(StoryData.Garden.TAKEN, StoryDirector.INSTANCE.data().garden, "the stone can still be taken");
		} finally {
			player.m_150109_().m_6211_();
			// The Time stone is released, so later tests do not see it claimed.
			Game.say("/eternity relics release time_stone");
			Game.say("/eternity story reset");
		}
	}
}
