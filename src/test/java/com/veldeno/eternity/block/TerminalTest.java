/*
 * Drives the Synth Terminal and Synth Chamber through placement, use, the MsgSynthProgram packet
 * and the client screen. place() sets a block at an x offset from the player, runs its placement
 * hook and records the position. clear() sets every recorded position back and discards any synth
 * the test spawned. The tests expect a program to be written only at the exact position sent, and
 * only to a terminal close to the sender. The chamber answers each use with a chat line, which
 * told() returns.
 */
package com.veldeno.eternity.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.veldeno.eternity.Game;
import com.veldeno.eternity.client.gui.GuiSynthTerminal;
import com.veldeno.eternity.entity.EntitySynthezoid;
import com.veldeno.eternity.entity.SynthProgram;
import com.veldeno.eternity.inventory.ContainerSynthTerminal;
import com.veldeno.eternity.item.ItemMindChip;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgSynthProgram;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.host.HostExample;

/** The Synth Terminal writes a program onto a mind chip; the Synth Chamber calls a Synthezoid to dock. */
class TerminalTest {

	/**
	 * Every block a test sets is recorded here so clear() can remove it. This includes the floor
	 * block and the chamber's 27 cells.
	 */
	private final List<BlockPos> placed = new ArrayList<>();
	private EntitySynthezoid synth;

	@AfterEach
	void clear() {
		ServerPlayer player = Game.player();
		player.m_6915_();
		for (BlockPos at : placed) player.m_9236_().m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
		if (synth != null) synth.m_146870_();
	}

	private BlockPos place(Block block, int dx) {
		ServerPlayer player = Game.player();
		Level level = player.m_9236_();
		BlockPos at = player.m_20183_().m_7918_(dx, 0, 0);
		BlockState state = block.m_49966_();
		level.m_7731_(at, state, 3);
		// The block's own placement hook runs after its state is set, as it would for a real
		// placement.
		block.m_6402_(level, at, state, player, ItemStack.f_41583_);
		placed.add(at);
		return at;
	}

	private static void use(BlockPos at) {
		ServerPlayer player = Game.player();
		BlockState state = player.m_9236_().m_8055_(at);
		state.m_60734_().m_6227_(state, player.m_9236_(), at, player, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.m_82512_(at), Direction.UP, at, false));
	}

	@Test
	void theTerminalWritesTheSentProgramOntoTheChipInItsSlot() {
		ServerPlayer player = Game.player();
		BlockPos at = place(EternityBlocks.SYNTH_TERMINAL.get(), 2);
		use(at);
		ContainerSynthTerminal menu = assertInstanceOf(ContainerSynthTerminal.class, player.f_36096_, "the terminal's menu opens");
		TileSynthTerminal terminal = (TileSynthTerminal) player.m_9236_().m_7702_(at);
		terminal.getInventory().m_6836_(0, ItemMindChip.of(player));

		// The program reaches the terminal only as a packet, which is the same path the screen
		// uses.
		EternityNetwork.sendToServer(new MsgSynthProgram(at, SynthProgram.example()));
		HostExample.tick(2);
		ItemStack chip = terminal.getInventory().m_8020_(0);
		assertEquals("Bodyguard", ItemMindChip.programOf(chip).name);
		assertEquals(3, ItemMindChip.programOf(chip).rules.size());
		// Writing a program also makes the sender the chip's operator.
		assertEquals(player.m_20148_(), ItemMindChip.operator(chip), "the writer operates it");
		assertTrue(menu.m_6875_(player));
		Vec3 was = player.m_20182_();
		// The player spends one tick 10 blocks away and is then moved back. By then the player's
		// menu must no longer be this one.
		player.m_6021_(was.f_82479_ + 10, was.f_82480_, was.f_82481_);
		HostExample.tick(1);
		player.m_6021_(was.f_82479_, was.f_82480_, was.f_82481_);
		assertNotSame(menu, player.f_36096_, "out of its reach, the menu closes");
	}

	@Test
	void aChipErasedOnTheScreenIsNotWrittenBackByTheNextWrite() {
		ServerPlayer player = Game.player();
		BlockPos at = place(EternityBlocks.SYNTH_TERMINAL.get(), 2);
		TileSynthTerminal terminal = (TileSynthTerminal) player.m_9236_().m_7702_(at);
		// The chip starts programmed, so ERASE has something to clear.
		terminal.getInventory().m_6836_(0, ItemMindChip.program(ItemMindChip.of(player), SynthProgram.example(), player));
		use(at);
		HostExample.tick(2);
		Minecraft mc = Minecraft.m_91087_();
		AbstractContainerScreen<?> screen = assertInstanceOf(GuiSynthTerminal.class, mc.f_91080_);
		// left and top give the corner of the window, which is centred on the screen. The clicks
		// below are measured from that corner.
		int left = (screen.f_96543_ - screen.getXSize()) / 2, top = (screen.f_96544_ - screen.getYSize()) / 2;
		try {
			screen.m_6375_(left + 12, top + 104, 0); // ERASE
			HostExample.tick(3);
			screen.m_6375_(left + 12, top + 84, 0); // WRITE
			HostExample.tick(3);
			// If the screen had kept the old program after ERASE, WRITE would send it back and the
			// chip would be programmed again.
			assertFalse(ItemMindChip.isProgrammed(terminal.getInventory().m_8020_(0)), "the screen kept the erased program");
		} finally {
			// The screen is closed even if the check fails, so later tests do not find it open.
			mc.m_91152_(null);
		}
	}

	@Test
	void aTerminalPlacedFromItsItemFacesThePlayer() {
		ServerPlayer player = Game.player();
		BlockPos floor = player.m_20183_().m_7918_(-3, -1, 0);
		player.m_9236_().m_7731_(floor, Blocks.f_50069_.m_49966_(), 3);
		placed.add(floor);
		// The angle is set only for the placement and is reset straight after it. The terminal
		// must face the opposite way, east.
		player.m_146922_(90F);
		ItemStack stack = new ItemStack(EternityBlocks.SYNTH_TERMINAL_ITEM.get());
		player.m_21008_(InteractionHand.MAIN_HAND, stack);
		stack.m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(floor), Direction.UP, floor, false)));
		player.m_146922_(0F);
		// The terminal is added at the front, so clear() removes it before the floor beneath it.
		placed.add(0, floor.m_7494_());
		assertEquals(Direction.EAST, player.m_9236_().m_8055_(floor.m_7494_()).m_61143_(HorizontalDirectionalBlock.f_54117_), "looking west, it faces back east");
	}

	@Test
	void aProgramSentFromAfarOrForAnotherBlockIsDropped() {
		ServerPlayer player = Game.player();
		BlockPos at = place(EternityBlocks.SYNTH_TERMINAL.get(), 2);
		TileSynthTerminal terminal = (TileSynthTerminal) player.m_9236_().m_7702_(at);
		terminal.getInventory().m_6836_(0, ItemMindChip.of(player));
		BlockPos far = place(EternityBlocks.SYNTH_TERMINAL.get(), 12);
		TileSynthTerminal distant = (TileSynthTerminal) player.m_9236_().m_7702_(far);
		distant.getInventory().m_6836_(0, ItemMindChip.of(player));

		// One packet names the block above the terminal, and the other names a terminal 12 blocks
		// away. Both must be dropped.
		EternityNetwork.sendToServer(new MsgSynthProgram(at.m_7494_(), SynthProgram.example()));
		EternityNetwork.sendToServer(new MsgSynthProgram(far, SynthProgram.example()));
		HostExample.tick(2);
		assertTrue(ItemMindChip.programOf(terminal.getInventory().m_8020_(0)).isEmpty());
		assertTrue(ItemMindChip.programOf(distant.getInventory().m_8020_(0)).isEmpty());
		// The distant chip gains no operator either, so the dropped write leaves no trace at all.
		assertNull(ItemMindChip.operator(distant.getInventory().m_8020_(0)));
	}

	@Test
	void theChamberSendsTheNearestReadySynthezoidOfItsUser() {
		ServerPlayer player = Game.player();
		BlockPos at = place(EternityBlocks.SYNTH_CHAMBER.get(), 4);
		// Records the 3 by 3 by 3 cells around the chamber's position so that clear() removes them
		// all.
		for (int x = -1; x <= 1; x++) for (int y = 0; y <= 2; y++) for (int z = -1; z <= 1; z++) placed.add(at.m_7918_(x, y, z));
		// With no synthezoid spawned yet, the chamber reports that none is near.
		assertEquals("None of your synthezoids is near enough to send.", told(at));

		synth = EntitySynthezoid.build(player.m_9236_(), EntitySynthezoid.Variant.VISION, ItemMindChip.of(player), ItemStack.f_41583_);
		// The synthezoid is placed three blocks from the player, within the chamber's reach.
		synth.m_7678_(player.m_20185_() - 3, player.m_20186_(), player.m_20189_(), 0, 0);
		player.m_9236_().m_7967_(synth);
		assertEquals("It can't go now.", told(at.m_7494_()), "still emerging; any cell of the chamber answers");
		// Sixty ticks let the synthezoid finish emerging before the chamber is used again.
		HostExample.tick(60);
		assertTrue(told(at).endsWith(" is going to its chamber."));
	}

	/**
	 * Clears the player's messages, uses the block and returns the first reply. It throws if the
	 * block sent no message.
	 */
	private static String told(BlockPos at) {
		ServerPlayer player = Game.player();
		player.messages().clear();
		use(at);
		return player.messages().get(0).getString();
	}
}
