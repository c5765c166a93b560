/*
 * Exercises the Synthezoid from two sides. The first is a spawned synth whose chip is bound to the
 * test player, ordered through the link tablet and network messages. The second is the player with
 * a Synthezoid body, made by setting their soul's body to the synth entity type's registry key.
 * The body tests drive chat commands, a self-act message, a fall, water and client key presses,
 * then read health, air, flight and the soul's look tag. The player and world carry over between
 * tests, so clear() and the finally blocks undo the head slot, the soul's body and look, open
 * screens, placed blocks, position and air.
 */
package com.veldeno.eternity.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.veldeno.eternity.Game;
import com.veldeno.eternity.client.gui.GuiSynthControl;
import com.veldeno.eternity.item.EternityItems;
import com.veldeno.eternity.item.ItemMindChip;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgSynthAct;
import com.veldeno.eternity.network.MsgSynthSelfAct;
import com.veldeno.eternity.soul.Bodies;
import com.veldeno.eternity.soul.SoulData;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.host.HostExample;
import net.minecraftforge.registries.ForgeRegistries;

/** The link tablet and its orders, and a player's own Synthezoid body (beam, projection, density, naming). */
class SynthTest {

	/**
	 * The synth spawned by the current test, if any, so that clear() can remove it.
	 */
	private EntitySynthezoid synth;

	@AfterEach
	void clear() {
		ServerPlayer player = Game.player();
		if (synth != null) synth.m_146870_();
		player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
		// peek may give null, hence the check; the body and look are emptied so that the next test
		// starts in the player's own body.
		SoulData.Soul soul = SoulData.get().peek(player.m_20148_());
		if (soul != null) {
			soul.body = null;
			soul.look = new CompoundTag();
		}
		// Closes any screen that a test opened on the client, such as the tablet.
		if (Minecraft.m_91087_().f_91080_ != null) Minecraft.m_91087_().m_91152_(null);
	}

	@Test
	void theTabletNeedsTheGlasses() {
		// Without the glasses on the head, the command does nothing but send this one reply.
		assertEquals("You need the glasses on.", Game.told("/eternity synths"));
	}

	@Test
	void theTabletListsTheOwnedSynthAndOrdersReachIt() {
		ServerPlayer player = Game.player();
		player.m_8061_(EquipmentSlot.HEAD, new ItemStack(EternityItems.SYNTH_GLASSES.get()));
		// The chip comes from ItemMindChip.of(player), so this synth is the player's own and is
		// listed on the tablet.
		synth = EntitySynthezoid.build(player.m_9236_(), EntitySynthezoid.Variant.VISION, ItemMindChip.of(player), ItemStack.f_41583_);
		synth.m_7678_(player.m_20185_() + 3, player.m_20186_(), player.m_20189_(), 0, 0);
		player.m_9236_().m_7967_(synth);

		// The tablet is checked on the client: the open screen must be the control screen, and its
		// roster must hold the synth's UUID.
		Game.say("/eternity synths 1");
		assertInstanceOf(GuiSynthControl.class, Minecraft.m_91087_().f_91080_, "the tablet opens on the client");
		assertTrue(GuiSynthControl.roster().stream().anyMatch(e -> e.id.equals(synth.m_20148_())), "the synth is on the roster");

		// Orders go from the client as a tablet press would send them; two ticks let the server
		// handle each message before its effect is read.
		EternityNetwork.sendToServer(new MsgSynthAct(SynthLink.STAY, synth.m_20148_()));
		HostExample.tick(2);
		assertTrue(synth.isStaying());
		EternityNetwork.sendToServer(new MsgSynthAct(SynthLink.FOLLOW, synth.m_20148_()));
		HostExample.tick(2);
		assertFalse(synth.isStaying());
	}

	@Test
	void anOwnedSynthComesToItsOwnerFromADozenBlocksAway() {
		ServerPlayer player = Game.player();
		synth = EntitySynthezoid.build(player.m_9236_(), EntitySynthezoid.Variant.VISION, ItemMindChip.of(player), ItemStack.f_41583_);
		// Twelve blocks east of the owner, given 120 ticks to close to under five blocks.
		synth.m_7678_(player.m_20185_() + 12, player.m_20186_(), player.m_20189_(), 0, 0);
		player.m_9236_().m_7967_(synth);
		HostExample.tick(120);
		assertTrue(synth.m_20270_(player) < 5, "it followed its owner: " + synth.m_20182_());
	}

	@Test
	void aPlayerInASynthBodyShiftsDensityProjectsAndNamesItself() {
		ServerPlayer player = Game.player();
		// Without a synth body, the command sends no reply at all.
		assertTrue(Game.say("/eternity synthdensity dense").isEmpty(), "nothing happens outside a synth body");
		SoulData.Soul soul = SoulData.get().of(player.m_20148_());
		// Setting the soul's body to the Synthezoid type's key is all it takes for the commands
		// below to treat the player as a synth body; the empty look tag clears earlier state.
		soul.body = ForgeRegistries.ENTITY_TYPES.getKey(EternityEntities.SYNTHEZOID.get());
		soul.look = new CompoundTag();

		// Dense is a toggle: the first call gives DENSE, and a second call of the same form goes
		// back to SOLID.
		Game.say("/eternity synthdensity dense");
		assertEquals(SynthDensity.Mode.DENSE, SynthDensity.mode(player));
		// Projection is refused while dense and toggles on and off while solid, as read from the
		// look tag's Projecting flag.
		Game.say("/eternity synthprojection");
		assertFalse(soul.look.m_128471_("Projecting"), "a dense body may not project");
		Game.say("/eternity synthdensity dense");
		assertEquals(SynthDensity.Mode.SOLID, SynthDensity.mode(player), "the same form again returns to solid");
		Game.say("/eternity synthprojection");
		assertTrue(soul.look.m_128471_("Projecting"));
		Game.say("/eternity synthprojection");
		assertFalse(soul.look.m_128471_("Projecting"));

		// The name is sent padded with spaces and stored trimmed under SynthPlayer.NAME.
		EternityNetwork.sendToServer(new MsgSynthSelfAct(0, "  Jarvis  "));
		HostExample.tick(2);
		assertEquals("Jarvis", soul.look.m_128461_(SynthPlayer.NAME));
	}

	@Test
	void aDenseSynthBodyLandsUnhurtAndSlamsWhatStandsBeside() {
		ServerPlayer player = Game.player();
		// The start of a teleport command that keeps the current dimension and x; each use appends
		// a y and z.
		String home = String.format("/tpdimension Dev %s %s ", player.m_9236_().m_46472_().m_135782_(), player.m_20185_());
		double y = player.m_20186_(), z = player.m_20189_();
		Zombie zombie = EntityType.f_20501_.m_20615_(player.m_9236_());
		// The zombie stands two blocks beside where the player will land.
		zombie.m_7678_(player.m_20185_() + 2, y, z, 0, 0);
		zombie.m_21557_(true);
		player.m_9236_().m_7967_(zombie);
		try {
			SoulData.Soul soul = SoulData.get().of(player.m_20148_());
			soul.body = ForgeRegistries.ENTITY_TYPES.getKey(EternityEntities.SYNTHEZOID.get());
			soul.look = new CompoundTag();
			Game.say("/eternity synthdensity dense");
			float health = player.m_21223_();
			// The player is sent twelve blocks up to fall while dense.
			Game.say(home + (y + 12) + " " + z);
			// Ticks one at a time until the player is on the ground within a block of the start
			// height, for at most 60 ticks.
			for (int i = 0; i < 60 && !(player.m_20096_() && player.m_20186_() < y + 1); i++) HostExample.tick(1);
			assertTrue(player.m_21223_() >= health, "a dense body takes no fall damage: " + player.m_21223_());
			assertTrue(zombie.m_21223_() < zombie.m_21233_(), "the landing slammed the zombie beside it");
		} finally {
			zombie.m_146870_();
			// Runs even when an assertion fails, so the zombie is removed and the player is put
			// back at the start height.
			Game.say(home + y + " " + z);
		}
	}

	@Test
	void aSynthBodyNeverRunsOutOfAirUnderWater() {
		ServerPlayer player = Game.player();
		BlockPos feet = player.m_20183_(), head = feet.m_7494_();
		// The feet and head blocks are recorded so that the finally block can put them back.
		BlockState[] was = {player.m_9236_().m_8055_(feet), player.m_9236_().m_8055_(head)};
		player.m_9236_().m_46597_(feet, Blocks.f_49990_.m_49966_());
		player.m_9236_().m_46597_(head, Blocks.f_49990_.m_49966_());
		try {
			HostExample.tick(20);
			// After 20 ticks in the player's own body, the air has started to drop below its
			// maximum.
			assertTrue(player.m_20146_() < player.m_6062_(), "in its own body it holds its breath: " + player.m_20146_());
			SoulData.Soul soul = SoulData.get().of(player.m_20148_());
			soul.body = ForgeRegistries.ENTITY_TYPES.getKey(EternityEntities.SYNTHEZOID.get());
			soul.look = new CompoundTag();
			// Once the soul has the synth body, 40 ticks in the same water must bring the air back
			// to full and keep it there.
			HostExample.tick(40);
			assertEquals(player.m_6062_(), player.m_20146_(), "a synthezoid never needs to breathe");
		} finally {
			player.m_9236_().m_46597_(feet, was[0]);
			player.m_9236_().m_46597_(head, was[1]);
			// Air is refilled so that a later test does not start short of breath.
			player.m_20301_(player.m_6062_());
		}
	}

	@Test
	void theBrowBeamBurnsWhatTheSynthBodyLooksAt() {
		ServerPlayer player = Game.player();
		// Yaw 0 and pitch 0 face level along +z, where the zombie stands four blocks off.
		player.m_146922_(0);
		player.m_146926_(0);
		Zombie zombie = EntityType.f_20501_.m_20615_(player.m_9236_());
		zombie.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 4, 180, 0);
		zombie.m_21557_(true);
		player.m_9236_().m_7967_(zombie);
		try {
			Game.say("/eternity synthbeam");
			assertEquals(zombie.m_21233_(), zombie.m_21223_(), "no beam outside a synth body");
			SoulData.Soul soul = SoulData.get().of(player.m_20148_());
			soul.body = ForgeRegistries.ENTITY_TYPES.getKey(EternityEntities.SYNTHEZOID.get());
			soul.look = new CompoundTag();
			// The beam is started and stopped with no tick in between, and the zombie's health
			// still shows it was hit.
			Game.say("/eternity synthbeam");
			Game.say("/eternity synthbeam stop");
			assertTrue(zombie.m_21223_() < zombie.m_21233_(), "the beam burnt the zombie in front");
		} finally {
			zombie.m_146870_();
		}
	}

	@Test
	void aPlayerWakingInTheirSynthFliesByItsFlightKeyRisingWithJumpAndSinkingWithSneak() {
		ServerPlayer player = Game.player();
		synth = EntitySynthezoid.build(player.m_9236_(), EntitySynthezoid.Variant.VISION, ItemMindChip.of(player), ItemStack.f_41583_);
		synth.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), 0, 0);
		player.m_9236_().m_7967_(synth);
		HostExample.tick(2);
		// A thousand damage kills the player, who then wakes in the synth they own; twenty ticks
		// let that take place.
		player.m_6469_(player.m_269291_().m_269425_(), 1000);
		HostExample.tick(20);
		Minecraft mc = Minecraft.m_91087_();
		// Comma is used as the flight key: it is pressed to start flying, then space to rise,
		// shift to sink, and comma again to stop.
		int[] keys = {GLFW.GLFW_KEY_COMMA, GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_COMMA};
		double[] heights = new double[keys.length];
		try {
			for (int i = 0; i < keys.length; i++) {
				// Each key goes through the client keyboard handler as a real press and release
				// would; the flight key is held one tick, and rise or sink is held eight.
				mc.f_91068_.m_90893_(mc.m_91268_().m_85439_(), keys[i], 0, GLFW.GLFW_PRESS, 0);
				HostExample.tick(i == 0 || i == 3 ? 1 : 8);
				mc.f_91068_.m_90893_(mc.m_91268_().m_85439_(), keys[i], 0, GLFW.GLFW_RELEASE, 0);
				HostExample.tick(2);
				heights[i] = player.m_20186_();
				// After the first press, both the server player and the client player must report
				// flying.
				if (i == 0) assertTrue(player.m_150110_().f_35935_ && mc.f_91074_.m_150110_().f_35935_, "it flies on both sides");
			}
			// Rising must gain more than a block over the start, and sinking must lose more than a
			// block from the peak.
			assertTrue(heights[1] > heights[0] + 1 && heights[2] < heights[1] - 1, "it rose and sank: " + Arrays.toString(heights));
			assertFalse(player.m_150110_().f_35935_ || mc.f_91074_.m_150110_().f_35935_, "its flight ended on both sides");
		} finally {
			// The soul's body is cleared and the body refreshed, with twenty ticks, so that the
			// player is back in their own body for later tests.
			SoulData.Soul soul = SoulData.get().of(player.m_20148_());
			soul.body = null;
			Bodies.refresh(player, soul);
			HostExample.tick(20);
		}
	}
}
