/*
 * Opens each of the mod's screens in the three ways the client can: a server message, a key press,
 * or a block that opens a menu. It then checks which screen is current, and closeTheScreen leaves
 * none open after every test. Two helpers carry the flow. drawn swaps the client's font for a
 * recording one while a screen is opened and rendered once, returning every string drawn. opens
 * ticks until the screen for a server menu shows, then closes it. Block and armour tests first
 * teleport the player to a fixed overworld spot and remove what they placed afterwards.
 */
package com.veldeno.eternity.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeno.eternity.Game;
import com.veldeno.eternity.block.EternityBlocks;
import com.veldeno.eternity.client.gui.GuiDestroyerArmor;
import com.veldeno.eternity.client.gui.GuiFellowship;
import com.veldeno.eternity.client.gui.GuiRegenerationCradle;
import com.veldeno.eternity.client.gui.GuiStoryChoice;
import com.veldeno.eternity.client.gui.GuiStoryJournal;
import com.veldeno.eternity.client.gui.GuiSynthControl;
import com.veldeno.eternity.client.gui.GuiSynthTerminal;
import com.veldeno.eternity.client.gui.StoryJournal;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.inventory.ContainerDestroyerArmor;
import com.veldeno.eternity.inventory.ContainerRegenerationCradle;
import com.veldeno.eternity.inventory.ContainerSynthTerminal;
import com.veldeno.eternity.item.EternityItems;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.IMessage;
import com.veldeno.eternity.network.MsgFellowship;
import com.veldeno.eternity.network.MsgOpenRiftGate;
import com.veldeno.eternity.network.MsgStory;
import com.veldeno.eternity.network.MsgSynthMenu;
import com.veldeno.eternity.stones.client.GuiMindControl;
import com.veldeno.eternity.stones.network.MsgMindControlMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.host.HostExample;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** The mod's screens, opened on this client by the server's messages, by their keys, or by a block's menu. */
class ScreensTest {

	private static Minecraft mc() {
		return Minecraft.m_91087_();
	}

	@AfterEach
	void closeTheScreen() {
		// Runs after every test, passed or failed, so a screen left open cannot satisfy the next
		// test's instance check.
		mc().m_91152_(null);
	}

	/**
	 * Suppliers defer building each message until the test runs; the mind-control message is
	 * filled in field by field after construction.
	 */
	static Stream<Arguments> opened() {
		return Stream.of(
				Arguments.of((Supplier<IMessage>) MsgOpenRiftGate::new, GuiRiftGate.class),
				Arguments.of((Supplier<IMessage>) () -> new MsgFellowship(new CompoundTag(), true), GuiFellowship.class),
				Arguments.of((Supplier<IMessage>) () -> MsgStory.ask(3, (byte) 1, -1, new String[] {"Yes", "No"}, 1), GuiStoryChoice.class),
				Arguments.of((Supplier<IMessage>) () -> new MsgSynthMenu(true, List.of(synth())), GuiSynthControl.class),
				Arguments.of((Supplier<IMessage>) () -> {
					MsgMindControlMenu menu = new MsgMindControlMenu();
					menu.target = new UUID(5, 6);
					menu.name = "Thrall";
					return menu;
				}, GuiMindControl.class));
	}

	/**
	 * A synth entry with only an id and a name set, the whole list the synth menu case sends.
	 */
	private static MsgSynthMenu.Entry synth() {
		MsgSynthMenu.Entry entry = new MsgSynthMenu.Entry();
		entry.id = new UUID(1, 2);
		entry.name = "Vision";
		return entry;
	}

	@ParameterizedTest
	@MethodSource("opened")
	void theServersMessageOpensItsScreen(Supplier<IMessage> message, Class<?> screen) {
		EternityNetwork.send(message.get(), Game.player());
		// A single tick is allowed between the send and the check, so the handler must open the
		// screen within it.
		HostExample.tick(1);
		assertInstanceOf(screen, mc().f_91080_);
	}

	@Test
	void theJournalAndFellowshipKeysOpenTheirScreens() throws ReflectiveOperationException {
		Game.player();
		// The key press runs inside drawn, so the journal's footer is captured while the journal
		// is drawn.
		List<String> drawn = drawn(() -> press(StoryJournal.OPEN));
		assertInstanceOf(GuiStoryJournal.class, mc().f_91080_);
		// The footer must arrive as one whole drawn string; splitting it across draw calls would
		// fail this match.
		assertTrue(drawn.contains("J or Esc to close"), "the footer names the key as the game shows it: " + drawn);
		// The journal is closed by hand before the second key, so the fellowship key is not
		// pressed with the journal still open.
		mc().m_91152_(null);
		press(StoryJournal.FELLOWSHIP);
		assertInstanceOf(GuiFellowship.class, mc().f_91080_);
	}

	private static void press(KeyMapping key) {
		// Hands the mapping's bound key to KeyMapping, then ticks once so the client acts on it.
		KeyMapping.m_90835_(key.getKey());
		HostExample.tick(1);
	}

	/**
	 * Each row pairs a block with the container the server must open for it and the screen the
	 * client must then show.
	 */
	static Stream<Arguments> menus() {
		return Stream.of(
				Arguments.of((Supplier<Block>) () -> EternityBlocks.SYNTH_TERMINAL.get(), ContainerSynthTerminal.class, GuiSynthTerminal.class),
				Arguments.of((Supplier<Block>) () -> EternityBlocks.REGENERATION_CRADLE.get(), ContainerRegenerationCradle.class, GuiRegenerationCradle.class));
	}

	@ParameterizedTest
	@MethodSource("menus")
	void aBlocksMenuOpensItsScreen(Supplier<Block> block, Class<?> container, Class<?> screen) {
		ServerPlayer player = Game.player();
		// A fixed overworld spot, so the placed block lands in a known dimension whatever an
		// earlier test left behind.
		Game.say("/tpdimension " + player.m_36316_().getName() + " minecraft:overworld 0.5 64 0.5");
		BlockPos pos = player.m_20183_().m_7918_(2, 0, 0);
		player.m_9236_().m_46597_(pos, block.get().m_49966_());
		// The block's use handler is called directly, with a hit on its centre from above, as if
		// the player had used it.
		block.get().m_6227_(player.m_9236_().m_8055_(pos), player.m_9236_(), pos, player, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
		assertInstanceOf(container, player.f_36096_, "the block opened its menu");
		opens(screen);
		player.m_9236_().m_46961_(pos, false);
	}

	@Test
	void aChargedRegulatorHoveredInAScreenDrawsItsOwnTooltipInsteadOfTheStockOne() {
		ServerPlayer player = Game.player();
		Game.say("/tpdimension " + player.m_36316_().getName() + " minecraft:overworld 0.5 64 0.5");
		List<Boolean> replaced = new ArrayList<>();
		// Records whether each tooltip event arrived cancelled; running at LOWEST priority and
		// receiving cancelled events, it sees the final state after every other listener.
		Consumer<RenderTooltipEvent.Pre> listener = e -> replaced.add(e.isCanceled());
		MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderTooltipEvent.Pre.class, listener);
		// The expected order, true then false, relies on the menu listing the slot holding the
		// charged regulator before the one holding the plain one.
		player.m_150109_().m_6836_(5, ItemAstralRegulator.charged());
		player.m_150109_().m_6836_(6, new ItemStack(EternityItems.ASTRAL_REGULATOR.get()));
		BlockPos pos = player.m_20183_().m_7918_(2, 0, 0);
		Block cradle = EternityBlocks.REGENERATION_CRADLE.get();
		player.m_9236_().m_46597_(pos, cradle.m_49966_());
		try {
			cradle.m_6227_(player.m_9236_().m_8055_(pos), player.m_9236_(), pos, player, InteractionHand.MAIN_HAND,
					new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
			HostExample.tick(1);
			AbstractContainerScreen<?> shown = (AbstractContainerScreen<?>) mc().f_91080_;
			// The panel's top-left corner is the screen size minus the panel size, halved: a width
			// of 400 and a panel 176 wide put left at 112.
			int left = (shown.f_96543_ - shown.getXSize()) / 2, top = (shown.f_96544_ - shown.getYSize()) / 2;
			for (Slot slot : shown.m_6262_().f_38839_)
				if (slot.m_7993_().m_41720_() == EternityItems.ASTRAL_REGULATOR.get())
					shown.m_88315_(new GuiGraphics(mc(), mc().m_91269_().m_110104_()), left + slot.f_40220_ + 8, top + slot.f_40221_ + 8, 0F);
			assertEquals(List.of(true, false), replaced, "the charged one's panel replaces the stock tooltip, the empty one's stays");
		} finally {
			// Every change is undone even on failure: the listener, both inventory slots and the
			// placed cradle.
			MinecraftForge.EVENT_BUS.unregister(listener);
			player.m_150109_().m_6836_(5, ItemStack.f_41583_);
			player.m_150109_().m_6836_(6, ItemStack.f_41583_);
			player.m_9236_().m_46961_(pos, false);
		}
	}

	@Test
	void theArmourConsoleOpensOverTheDestroyerArmoursMenu() throws ReflectiveOperationException {
		ServerPlayer player = Game.player();
		Game.say("/tpdimension " + player.m_36316_().getName() + " minecraft:overworld 0.5 64 0.5");
		Game.say("/eternity vault armor");
		EntityDestroyerArmor armor = null;
		// Keeps the last destroyer armor found among the level's entities; the vault command above
		// must have placed one, or armor stays null.
		for (Entity entity : ((ServerLevel) player.m_9236_()).m_8583_())
			if (entity instanceof EntityDestroyerArmor found) armor = found;
		// it has settled on the ground below: the player steps up to it
		player.m_6021_(armor.m_20185_(), armor.m_20186_(), armor.m_20189_() - 2);
		// The menu is opened on the armour directly, without boarding it.
		armor.openMenu(player);
		assertInstanceOf(ContainerDestroyerArmor.class, player.f_36096_, "the armour opened its menu");
		// The console's page is a static field shared by every screen, so it is saved and restored
		// around the draw to leave other tests on their own page.
		int tab = GuiDestroyerArmor.tab;
		GuiDestroyerArmor.tab = 4; // the Overcharge page
		List<String> drawn;
		try {
			// One tick lets the client show the console before drawn renders it once.
			drawn = drawn(() -> HostExample.tick(1));
		} finally {
			GuiDestroyerArmor.tab = tab;
		}
		assertTrue(drawn.contains("or Backspace inside"), "the page names its keys as the game shows them: " + drawn);
		// The strings are joined with spaces because this line may be drawn in several pieces.
		assertTrue(String.join(" ", drawn).contains("Inside: Left Arrow/Right Arrow pick, Up Arrow/Down Arrow turn"), drawn.toString());
		opens(GuiDestroyerArmor.class);
		// Removing the armour matters because DestroyerArmorTest requires exactly one armour
		// within reach.
		armor.m_146870_();
	}

	/** What the screen that opens is drawn with: the game's font is swapped for one that keeps it, as the screen is made. */
	private static List<String> drawn(Runnable opening) throws ReflectiveOperationException {
		List<String> drawn = new ArrayList<>();
		// getField finds only public fields; the font field on the Minecraft instance is
		// overwritten for the length of the run.
		Field font = Minecraft.class.getField("f_91062_");
		font.setAccessible(true);
		Font game = mc().f_91062_;
		// An anonymous Font subclass records each string and then draws it as usual, so rendering
		// is unchanged while the text is kept.
		font.set(mc(), new Font() {
			@Override
			public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix, MultiBufferSource buffers,
					DisplayMode mode, int background, int light) {
				drawn.add(text);
				return super.m_271703_(text, x, y, color, shadow, matrix, buffers, mode, background, light);
			}
		});
		try {
			opening.run();
			// The screen is rendered once at mouse 0,0 on the client's buffer source; that render,
			// not only the opening, is what fills the list.
			mc().f_91080_.m_88315_(new GuiGraphics(mc(), mc().m_91269_().m_110104_()), 0, 0, 0F);
		} finally {
			// The game's own font goes back even if opening or rendering throws.
			font.set(mc(), game);
		}
		return drawn;
	}

	/** The client shows the mod's screen for the menu; closing it puts the screen away. */
	private static void opens(Class<?> screen) {
		// The first tick lets the client show the screen for the menu the server opened; after the
		// check, the screen is closed through its own close method, and the second tick lets that
		// close be handled.
		HostExample.tick(1);
		((AbstractContainerScreen<?>) assertInstanceOf(screen, mc().f_91080_)).m_7379_();
		HostExample.tick(1);
	}
}
