/*
 * Drives Palladium powers end to end on a shared test server and client. An item in hand, or a
 * body set through SoulData, gives the player powers, and the client's ability bar shows them. The
 * tests press the bound keys through KeyMapping and check the effect in the world or the screen
 * that opens. zombieAhead places a target straight ahead, keyOf switches the bar's lists to find
 * an ability's slot key, and press holds a key for a number of ticks. putAway runs after every
 * test: it removes the zombie it was given, empties the main hand, closes any screen and ticks
 * once.
 */
package com.veldeno.eternity.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.Game;
import com.veldeno.eternity.ability.AbilityUnmake;
import com.veldeno.eternity.api.event.SnapEvent;
import com.veldeno.eternity.client.GuiRiftGate;
import com.veldeno.eternity.client.gui.SynthezoidTab;
import com.veldeno.eternity.compat.Relics;
import com.veldeno.eternity.entity.EternityEntities;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.veldeno.eternity.lib.infinity.snap.SnapResult;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.mixin.palladium.ClientPowerManagerAccessor;
import com.veldeno.eternity.soul.Bodies;
import com.veldeno.eternity.soul.SoulData;
import com.veldeno.eternity.stones.InfinityPatches;
import com.veldeno.eternity.stones.mind.MindControlManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.host.HostExample;
import net.minecraftforge.registries.ForgeRegistries;
import net.pugmeowla.infinity.gauntlet.Gauntlet;
import net.pugmeowla.infinity.gauntlet.GauntletStone;
import net.threetag.palladium.client.PalladiumKeyMappings;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.client.screen.AbilityWheelScreen;
import net.threetag.palladium.client.screen.power.PowersScreen;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityWheelAbility;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The ability layer published as Palladium powers, and the powers Palladium loads from data as the mod rewrites and
 * uses them: what a held item or a body gives, on the bar, pressed by key.
 */
class PowersTest {

	/**
	 * Set by zombieAhead and left in place after the test so putAway can remove it; it stays null
	 * when a test spawns no zombie.
	 */
	private Zombie zombie;

	@AfterEach
	void putAway() {
		ServerPlayer player = Game.player();
		if (zombie != null) zombie.m_146870_();
		player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		// Passing null closes whatever screen the test left open, such as the wheel, the gate or
		// the powers screen.
		Minecraft.m_91087_().m_91152_(null);
		HostExample.tick(1);
	}

	private static Set<ResourceLocation> powers(ServerPlayer player) {
		// The keys of the power handler's holder map are the player's current power IDs.
		// orElseThrow fails the test if the player has no power handler.
		return PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().keySet();
	}

	/** A zombie that far in front of the player, who stands on the overworld's open ground and looks straight at it. */
	private Zombie zombieAhead(double distance) {
		ServerPlayer player = Game.player();
		Game.say("/tpdimension " + player.m_36316_().getName() + " minecraft:overworld 0.5 64 0.5");
		player.m_146922_(0F);
		player.m_146926_(0F);
		zombie = EntityType.f_20501_.m_20615_(player.m_9236_());
		// With yaw 0 the player faces +z, so the zombie is placed distance blocks along z and
		// turned to yaw 180, facing back at the player.
		zombie.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_() + distance, 180F, 0F);
		zombie.m_21557_(true);
		((ServerLevel) player.m_9236_()).m_7967_(zombie);
		return zombie;
	}

	/** The key goes down and, that many ticks later, comes up, as the keyboard makes it. */
	private static void press(KeyMapping mapping, int ticks) {
		// The first two calls make the key go down and count one press; the later call with false
		// lets it up. One extra tick after the release lets it be handled before the caller checks
		// anything.
		KeyMapping.m_90837_(mapping.getKey(), true);
		KeyMapping.m_90835_(mapping.getKey());
		HostExample.tick(ticks);
		KeyMapping.m_90837_(mapping.getKey(), false);
		HostExample.tick(1);
	}

	/** Switches the bar to its next list with Palladium's key until the ability shows, and gives the key of its slot. */
	private static KeyMapping keyOf(String ability) {
		// Tries once more than there are lists, so starting from any selected list every list is
		// checked before the test fails. Only slots 0 to 4 are checked, and the index found
		// selects the matching entry of ABILITY_KEYS. A null selected list goes straight to
		// switching.
		for (int tries = 0; tries <= AbilityBarRenderer.ABILITY_LISTS.size(); tries++) {
			AbilityBarRenderer.AbilityList list = AbilityBarRenderer.getSelectedList();
			for (int i = 0; list != null && i < 5; i++) {
				AbilityInstance shown = list.getDisplayedAbilities()[i];
				if (shown != null && shown.getConfiguration().getId().equals(ability)) return PalladiumKeyMappings.ABILITY_KEYS[i];
			}
			press(PalladiumKeyMappings.SWITCH_ABILITY_LIST, 1);
		}
		throw new AssertionError(ability + " is on no list of the bar");
	}

	@Test
	void aHeldRegulatorGivesItsPowerAndTheKeyOfUnmakeUnmakesTheZombieAhead() {
		ServerPlayer player = Game.player();
		Zombie zombie = zombieAhead(5);
		// Two ticks pass so the power is published on the server and reaches the client before its
		// ID prefix is checked on both sides.
		player.m_21008_(InteractionHand.MAIN_HAND, ItemAstralRegulator.charged());
		float health = zombie.m_21223_();
		HostExample.tick(2);
		assertTrue(powers(player).stream().anyMatch(id -> id.toString().startsWith("eternity:lucraft/main_hand/")), powers(player).toString());
		assertTrue(ClientPowerManagerAccessor.eternity$getPowers().keySet().stream().anyMatch(id -> id.toString().startsWith("eternity:lucraft/main_hand/")), "the client got the published power");

		press(keyOf("unmake"), 1);
		// Passes either if the zombie lost health or if it is no longer alive.
		assertTrue(zombie.m_21223_() < health || !zombie.m_6084_(), "the key press unmade the zombie");
		// The cooldown is checked on the first AbilityUnmake in the player's ability list.
		assertTrue(Ability.getAbilitiesFromClass(Ability.getAbilities(player), AbilityUnmake.class).get(0).isCoolingdown(), "and spent the ability");

		player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		HostExample.tick(1);
		assertFalse(powers(player).stream().anyMatch(id -> id.toString().startsWith("eternity:lucraft/main_hand/")), "put away, the power is gone");
	}

	@Test
	void theSameRegulatorMovedToTheOffHandKeepsOneOffHandPowerTickAfterTick() {
		ServerPlayer player = Game.player();
		player.m_21008_(InteractionHand.MAIN_HAND, ItemAstralRegulator.charged());
		HostExample.tick(1);
		// Moves the same stack object from the main hand to the off hand, so the off-hand power is
		// built from an item that already gave a main-hand power.
		player.m_21008_(InteractionHand.OFF_HAND, player.m_21120_(InteractionHand.MAIN_HAND));
		player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		try {
			HostExample.tick(1);
			ResourceLocation id = powers(player).stream().filter(p -> p.toString().startsWith("eternity:lucraft/off_hand/")).findFirst()
					.orElseThrow(() -> new AssertionError("no off hand power in " + powers(player)));
			IPowerHolder holder = PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().get(id);
			// After two more ticks, assertSame requires the handler to keep the same holder
			// instance under that ID rather than replacing it.
			HostExample.tick(2);
			assertSame(holder, PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().get(id), "one holder, kept");
		} finally {
			player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
			HostExample.tick(1);
		}
	}

	@Test
	void theRiftGateIsPressedOnTheRegulatorsSecondList() {
		// keyOf switches lists until rift_gate shows, so it is reached even though it is not on
		// the first list.
		Game.player().m_21008_(InteractionHand.MAIN_HAND, ItemAstralRegulator.charged());
		HostExample.tick(2);
		press(keyOf("rift_gate"), 1);
		assertInstanceOf(GuiRiftGate.class, Minecraft.m_91087_().f_91080_, "the gate's screen opened");
	}

	@Test
	void inASynthezoidBodyTheBeamFiresWhileItsKeyIsHeldAndThePowersScreenShowsTheSynthezoidTab() {
		ServerPlayer player = Game.player();
		Zombie zombie = zombieAhead(4);
		// Sets the soul's body to the synthezoid's entity type ID with an empty look, and
		// Bodies.refresh applies it. The finally block sets body back to null and refreshes again
		// to return the player to a plain body.
		SoulData.Soul soul = SoulData.get().of(player.m_20148_());
		soul.body = ForgeRegistries.ENTITY_TYPES.getKey(EternityEntities.SYNTHEZOID.get());
		soul.look = new CompoundTag();
		Bodies.refresh(player, soul);
		try {
			HostExample.tick(1);
			press(keyOf("synth_beam"), 20);
			// Health is read right after the 20-tick hold ends. It must be below maximum, and
			// after 10 more ticks it must be exactly the same, which shows the beam stopped.
			float burnt = zombie.m_21223_();
			HostExample.tick(10);
			assertTrue(burnt < zombie.m_21233_(), "held, the beam burnt the zombie ahead");
			assertEquals(burnt, zombie.m_21223_(), "let go, the beam stopped");

			press(PalladiumKeyMappings.OPEN_POWERS, 1);
			// The inner assertInstanceOf returns the screen cast to PowersScreen, so its
			// selectedTab can be checked.
			assertInstanceOf(SynthezoidTab.class, assertInstanceOf(PowersScreen.class, Minecraft.m_91087_().f_91080_).selectedTab);
		} finally {
			soul.body = null;
			Bodies.refresh(player, soul);
		}
	}

	@Test
	void theSnapWheelsKeyOpensTheWheelAndPickingBringBackSnapsThemBack() {
		ServerPlayer player = Game.player();
		// Saves the three config flags this test switches off; finally restores them even if an
		// assertion fails.
		boolean powerUp = EternityConfig.stones.powerUp, story = EternityConfig.story.enabled, roaming = EternityConfig.roaming.enabled;
		List<SnapResult> posted = new ArrayList<>();
		// Records only snaps made by this player, so events from others cannot change the expected
		// list. The listener is unregistered in finally.
		Consumer<SnapEvent.Post> listener = e -> {
			if (e.getSnapper() == player) posted.add(e.getMode());
		};
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, SnapEvent.Post.class, listener);
		SimpleContainer sockets = new SimpleContainer(27);
		int i = 0;
		// Fills the 27-slot container with one stone per socket, in the order of
		// GauntletStone.ALL, and saves it onto the gauntlet stack.
		for (GauntletStone stone : GauntletStone.ALL) sockets.m_6836_(i++, new ItemStack(stone.item()));
		ItemStack gauntlet = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("infinity", "infinity_gauntlet")));
		Gauntlet.setStones(gauntlet, Gauntlet.save(sockets));
		// Past the grace after login; no power-up, no story or roaming Eternity to come for a holder of six stones.
		while (HostExample.server().m_129921_() < 50) HostExample.tick(1);
		try {
			EternityConfig.stones.powerUp = false;
			EternityConfig.story.enabled = false;
			EternityConfig.roaming.enabled = false;
			player.m_21008_(InteractionHand.MAIN_HAND, gauntlet);
			HostExample.tick(2);
			press(keyOf("eternity_snap"), 1);
			AbilityWheelScreen wheel = assertInstanceOf(AbilityWheelScreen.class, Minecraft.m_91087_().f_91080_);
			AbilityInstance snap = Arrays.stream(AbilityBarRenderer.getSelectedList().getDisplayedAbilities())
					.filter(a -> a != null && a.getConfiguration().getId().equals("eternity_snap")).findFirst().orElseThrow();
			List<String> picks = AbilityWheelAbility.getWheel(snap).stream().map(a -> a.getConfiguration().getId()).toList();
			assertTrue(picks.containsAll(List.of("eternity_bring_back", "eternity_recreate")), picks.toString());

			// a click halfway out in bring back's slice of the wheel, the first slice at the top and the rest clockwise
			double angle = 2 * Math.PI * picks.indexOf("eternity_bring_back") / picks.size();
			// For n picks, slice k has the angle 2πk/n measured from the top. The click lands 40
			// pixels from the screen centre at that angle: x uses sin, and y uses minus cos
			// because screen y grows downward. For example, with 4 picks and bring back at index
			// 1, the angle is π/2 and the click is 40 pixels right of centre.
			wheel.m_6375_(wheel.f_96543_ / 2.0 + 40 * Math.sin(angle), wheel.f_96544_ / 2.0 - 40 * Math.cos(angle), 0);
			HostExample.tick(2);
			// Exactly one snap must be posted, and it must be BRINGBACK; a second snap or a
			// different mode fails.
			assertEquals(List.of(SnapResult.BRINGBACK), posted, "/eternity snap bringback ran");
		} finally {
			MinecraftForge.EVENT_BUS.unregister(listener);
			EternityConfig.stones.powerUp = powerUp;
			EternityConfig.story.enabled = story;
			EternityConfig.roaming.enabled = roaming;
			player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
			HostExample.tick(1);
			// These resets run even when an assertion failed, so the next test starts from a reset
			// InfinityPatches and a player at full health.
			InfinityPatches.reset();
			player.m_20137_("burn");
			player.m_21153_(player.m_21233_());
		}
	}

	@Test
	void theMindStonesKeyTakesTheMobAhead() {
		ServerPlayer player = Game.player();
		zombieAhead(3);
		// Mind control state is reset before the test, so a companion left by an earlier test
		// cannot satisfy the assertion, and again in finally.
		MindControlManager.reset();
		ItemStack stone = new ItemStack(GauntletStone.MIND.item());
		player.m_21008_(InteractionHand.MAIN_HAND, stone);
		try {
			HostExample.tick(1);
			press(keyOf("eternity_mind_control"), 1);
			assertNotNull(MindControlManager.companions(player), "the zombie is held");
		} finally {
			MindControlManager.reset();
			Relics.release(Relics.kind(stone)); // held, the stone was claimed as the one true Mind Stone
		}
	}
}
