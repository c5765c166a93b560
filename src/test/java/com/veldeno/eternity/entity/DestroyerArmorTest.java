/*
 * Checks the Destroyer Armor from the moment the vault command sets it down to being piloted.
 * setDown places one, requires it to be the only armour in reach and ticks until it is on the
 * ground. It keeps the armour and the player's start position in fields, so clear can undo
 * everything after each test. Boarding goes through the armour's interaction and waits until it is
 * manned. Commands and console buttons travel as client-to-server messages followed by two ticks,
 * and key and scroll input goes through the client's own handlers.
 */
package com.veldeno.eternity.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.veldeno.eternity.Game;
import com.veldeno.eternity.client.gui.GuiDestroyerArmor;
import com.veldeno.eternity.inventory.ContainerDestroyerArmor;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.IMessage;
import com.veldeno.eternity.network.MsgArmorButton;
import com.veldeno.eternity.network.MsgArmorCommand;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.host.HostExample;
import net.threetag.palladium.client.screen.AbilityBarRenderer;

/** The Destroyer Armor set down by command, piloted through its commands and controls, and its console's buttons. */
class DestroyerArmorTest {

	private EntityDestroyerArmor armor;
	private Vec3 start;

	private EntityDestroyerArmor setDown() {
		ServerPlayer player = Game.player();
		start = player.m_20182_();
		assertEquals("The Destroyer Armor stands in front of you, empty, its back open.", Game.told("/eternity vault armor"));
		// The search box grows the player's bounds by 6 across and 64 up and down, so an armour
		// that fell well below is still found.
		List<EntityDestroyerArmor> near = player.m_9236_().m_6443_(EntityDestroyerArmor.class, player.m_20191_().m_82377_(6, 64, 6), e -> true);
		// Exactly one must be in reach; an armour left over by another test would fail this.
		assertEquals(1, near.size());
		armor = near.get(0);
		// It is set down at the player's height and may have a fall to make first.
		for (int i = 0; i < 200 && !armor.m_20096_(); i++) HostExample.tick(1);
		return armor;
	}

	@AfterEach
	void clear() {
		ServerPlayer player = Game.player();
		// Undoes the test in order: the player is dismounted, returned to start if setDown ran,
		// and has the abilities flag the all-parts test sets put back to false; the armour is
		// removed if one was placed.
		player.m_8127_();
		if (start != null) player.m_6021_(start.f_82479_, start.f_82480_, start.f_82481_);
		player.m_150110_().f_35937_ = false;
		player.m_6915_();
		if (armor != null) armor.m_146870_();
	}

	/** The player climbs into the suit and waits until it has closed around them. */
	private static void board(ServerPlayer player, EntityDestroyerArmor armor) {
		// Waits up to 100 ticks for the suit to report manned; callers go on even if it never
		// does.
		armor.m_6096_(player, InteractionHand.MAIN_HAND);
		for (int i = 0; i < 100 && !armor.isManned(); i++) HostExample.tick(1);
	}

	private static void send(IMessage message) {
		// Two ticks are allowed after each message before the caller checks its effect.
		EternityNetwork.sendToServer(message);
		HostExample.tick(2);
	}

	@Test
	void thePilotClimbsInAndTheExitCommandLetsThemOut() {
		ServerPlayer player = Game.player();
		EntityDestroyerArmor armor = setDown();
		assertEquals(EntityDestroyerArmor.State.EMPTY, armor.getState());
		armor.m_6096_(player, InteractionHand.MAIN_HAND);
		assertSame(armor, player.m_20202_(), "the player climbs in");
		// An exit sent right after climbing in, while the suit is still in ENTER, must be ignored.
		send(new MsgArmorCommand(EntityDestroyerArmor.Command.EXIT, true));
		assertEquals(EntityDestroyerArmor.State.ENTER, armor.getState(), "no exit before the plates close");
		for (int i = 0; i < 100 && !armor.isManned(); i++) HostExample.tick(1);
		assertTrue(armor.isManned());
		send(new MsgArmorCommand(EntityDestroyerArmor.Command.EXIT, true));
		assertEquals(EntityDestroyerArmor.State.EXIT, armor.getState());
		// Waits up to 100 ticks for the pilot to leave the seat.
		for (int i = 0; i < 100 && player.m_20202_() != null; i++) HostExample.tick(1);
		assertNull(player.m_20202_(), "the pilot stepped out");
	}

	@Test
	void theForwardKeyWalksTheSuitWhereThePilotLooks() {
		ServerPlayer player = Game.player();
		EntityDestroyerArmor armor = setDown();
		board(player, armor);
		// look is the unit direction for pitch 0 and the player's yaw, so the dot product below
		// measures progress straight ahead.
		Vec3 from = armor.m_20182_(), look = Vec3.m_82498_(0, player.m_146908_());
		Minecraft mc = Minecraft.m_91087_();
		mc.f_91068_.m_90893_(mc.m_91268_().m_85439_(), GLFW.GLFW_KEY_W, 0, GLFW.GLFW_PRESS, 0);
		HostExample.tick(20);
		mc.f_91068_.m_90893_(mc.m_91268_().m_85439_(), GLFW.GLFW_KEY_W, 0, GLFW.GLFW_RELEASE, 0);
		// The displacement along the look direction must be more than one block after W was held
		// for 20 ticks.
		assertTrue(armor.m_20182_().m_82546_(from).m_82526_(look) > 1, "it walked ahead: " + from + " to " + armor.m_20182_());
	}

	@Test
	void theSlamKeyPressedBeforeBoardingDoesNotSlamOnBoarding() {
		ServerPlayer player = Game.player();
		EntityDestroyerArmor armor = setDown();
		Minecraft mc = Minecraft.m_91087_();
		// R is pressed and released before boarding; five ticks after boarding the suit must still
		// be READY, so the earlier press did not carry over into the suit.
		mc.f_91068_.m_90893_(mc.m_91268_().m_85439_(), GLFW.GLFW_KEY_R, 0, GLFW.GLFW_PRESS, 0);
		mc.f_91068_.m_90893_(mc.m_91268_().m_85439_(), GLFW.GLFW_KEY_R, 0, GLFW.GLFW_RELEASE, 0);
		HostExample.tick(1);
		board(player, armor);
		HostExample.tick(5);
		assertEquals(EntityDestroyerArmor.State.READY, armor.getState());
	}

	@Test
	void theConsolePaintsOnlyWhatThePlayerAffords() {
		ServerPlayer player = Game.player();
		EntityDestroyerArmor armor = setDown();
		board(player, armor);
		send(new MsgArmorCommand(EntityDestroyerArmor.Command.MENU, true));
		ContainerDestroyerArmor console = assertInstanceOf(ContainerDestroyerArmor.class, player.f_36096_, "the pilot opens the console");
		ArmorSkin before = armor.skin();
		// The next skin in declaration order, wrapping from the last back to the first.
		ArmorSkin other = ArmorSkin.values()[(before.ordinal() + 1) % ArmorSkin.values().length];
		// The button id is PAINT plus the skin's ordinal, sent with the console's container id.
		send(new MsgArmorButton(console.f_38840_, ContainerDestroyerArmor.PAINT + other.ordinal()));
		assertEquals(before, armor.skin(), "no materials, no paint");
		// Gold's bill in Forge's tags, carried: 2 gold blocks and 8 yellow dyes.
		assertEquals(ArmorSkin.GOLD, other);
		player.m_150109_().m_36054_(new ItemStack(Blocks.f_50074_, 2));
		player.m_150109_().m_36054_(new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("yellow_dye")), 8));
		// The container id plus one names another window, so this press must be dropped even
		// though the materials are now carried.
		send(new MsgArmorButton(console.f_38840_ + 1, ContainerDestroyerArmor.PAINT + other.ordinal()));
		assertEquals(before, armor.skin(), "a press for another window is ignored");
		send(new MsgArmorButton(console.f_38840_, ContainerDestroyerArmor.PAINT + other.ordinal()));
		assertEquals(other, armor.skin());
		// After painting, the player can no longer afford the same cost, so the materials were
		// taken.
		assertFalse(ArmorUpgrade.affordable(player, other.costs), "paid for");
		assertTrue(armor.ownsSkin(other));
		// The skin two ahead in the order was never painted, so the armour must not own it.
		assertFalse(armor.ownsSkin(ArmorSkin.values()[(before.ordinal() + 2) % ArmorSkin.values().length]));
	}

	@Test
	void aLavaBucketUsedOnTheSuitFillsItsFurnace() {
		ServerPlayer player = Game.player();
		EntityDestroyerArmor armor = setDown();
		// Starting from 1000, one lava bucket must add 1000 more.
		armor.setLava(1000F);
		player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42448_));
		armor.m_6096_(player, InteractionHand.MAIN_HAND);
		assertEquals(2000F, armor.getLava());
		List<ItemStack> carried = player.m_150109_().f_35974_;
		// The empty bucket left behind is cleared out so later tests start without it.
		for (int i = 0; i < carried.size(); i++) if (carried.get(i).m_41720_() == Items.f_42446_) carried.set(i, ItemStack.f_41583_);
	}

	@Test
	void theAllPartsRowTellsThePilotWhatItTurned() {
		ServerPlayer player = Game.player();
		EntityDestroyerArmor armor = setDown();
		board(player, armor);
		send(new MsgArmorCommand(EntityDestroyerArmor.Command.MENU, true));
		ContainerDestroyerArmor console = assertInstanceOf(ContainerDestroyerArmor.class, player.f_36096_);
		// The abilities flag is set true before the purchases below; clear sets it back.
		player.m_150110_().f_35937_ = true;
		send(new MsgArmorButton(console.f_38840_, ArmorUpgrade.DYNAMO.ordinal()));
		send(new MsgArmorButton(console.f_38840_, ArmorUpgrade.OVERCHARGE.ordinal()));
		// With the row at -1, this press turns every part up, and the total and the chat line
		// below report the result.
		send(new MsgArmorButton(console.f_38840_, ContainerDestroyerArmor.surgeButton(-1, 3)));
		assertEquals(40, armor.surgeTotal());
		// The last chat message to the player is the one this press produced.
		String told = player.messages().get(player.messages().size() - 1).getString();
		assertTrue(told.startsWith("§cEVERY PART +10§7: 40 levels in all  -  drawing 1k of "), told);
		// The same row with 6 cuts the overcharge and reports every part back as built.
		send(new MsgArmorButton(console.f_38840_, ContainerDestroyerArmor.surgeButton(-1, 6)));
		assertEquals("§7Overcharge cut: every part as built.", player.messages().get(player.messages().size() - 1).getString());
	}

	@Test
	void insideTheSuitTheWheelPagesThePowersAndTheInventoryKeyOpensTheConsole() {
		ServerPlayer player = Game.player();
		// The charged regulator is held before boarding so the ability bar has powers to page
		// through.
		player.m_21008_(InteractionHand.MAIN_HAND, ItemAstralRegulator.charged());
		EntityDestroyerArmor armor = setDown();
		board(player, armor);
		Minecraft mc = Minecraft.m_91087_();
		AbilityBarRenderer.AbilityList list = AbilityBarRenderer.getSelectedList();
		int slot = player.m_150109_().f_35977_;
		// One scroll notch while inside: the selected ability list must change and the hotbar slot
		// must stay.
		mc.f_91067_.onScroll(mc.m_91268_().m_85439_(), 0, 1);
		HostExample.tick(2);
		assertNotSame(list, AbilityBarRenderer.getSelectedList(), "the wheel pages the powers");
		assertEquals(slot, player.m_150109_().f_35977_, "not the hotbar");
		// The inventory key is clicked through KeyMapping, the same way a pressed key reaches the
		// client.
		KeyMapping.m_90835_(mc.f_91066_.f_92092_.getKey());
		HostExample.tick(2);
		assertInstanceOf(GuiDestroyerArmor.class, mc.f_91080_, "the inventory key opens the console, not the inventory");
		assertInstanceOf(ContainerDestroyerArmor.class, player.f_36096_);
		// Only the hand is emptied here; the mount and the armour are left to clear.
		player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
	}
}
