/*
 * Drives the Regeneration Cradle the way the game does. place() sets the block and runs its
 * placement hook, and use() opens its menu. The tests then press menu buttons, or click the client
 * screen, and read the tile's slots and the spawned Synthezoid. Several tests change
 * EternityConfig.synthezoids, so the cost and seconds fields capture the values when the test
 * instance is made, and clear() writes them back. clear() also removes both cradle blocks and
 * every Synthezoid near the player, so no build outlives its test. A variant's ordinal is sent as
 * a button id to choose that variant.
 */
package com.veldeno.eternity.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.Game;
import com.veldeno.eternity.client.gui.GuiRegenerationCradle;
import com.veldeno.eternity.entity.EntitySynthezoid;
import com.veldeno.eternity.inventory.ContainerRegenerationCradle;
import com.veldeno.eternity.item.ItemMindChip;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.host.HostExample;
import net.minecraftforge.registries.ForgeRegistries;

/** The Regeneration Cradle used as a block and driven by its menu's buttons, building a Synthezoid. */
class CradleTest {

	private BlockPos foot;
	/**
	 * Each test gets a new instance, so this is read before any test lowers it. clear() can then
	 * restore it, and the message check can quote it.
	 */
	private final int cost = EternityConfig.synthezoids.vibraniumCost;
	private final int seconds = EternityConfig.synthezoids.buildSeconds;

	/** A cradle set down beside the player, facing east, its head placed by the block itself. */
	private TileRegenerationCradle place() {
		ServerPlayer player = Game.player();
		Level level = player.m_9236_();
		// The foot is three blocks from the player. Its neighbour at foot.m_122029_() is the
		// second half that clear() also empties.
		foot = player.m_20183_().m_7918_(3, 0, 0);
		BlockRegenerationCradle block = EternityBlocks.REGENERATION_CRADLE.get();
		BlockState state = block.m_49966_().m_61124_(BlockRegenerationCradle.f_54117_, Direction.EAST);
		level.m_7731_(foot, state, 3);
		// The test only sets the foot's state. The block's own placement hook adds the head, so
		// the test exercises real placement.
		block.m_6402_(level, foot, state, player, ItemStack.f_41583_);
		return (TileRegenerationCradle) level.m_7702_(foot);
	}

	@AfterEach
	void clear() {
		EternityConfig.synthezoids.vibraniumCost = cost;
		EternityConfig.synthezoids.buildSeconds = seconds;
		ServerPlayer player = Game.player();
		player.m_6915_();
		if (foot != null) {
			player.m_9236_().m_7731_(foot.m_122029_(), Blocks.f_50016_.m_49966_(), 3);
			player.m_9236_().m_7731_(foot, Blocks.f_50016_.m_49966_(), 3);
		}
		// Discards every Synthezoid in the box around the player, so a finished build cannot show
		// up in another test's count.
		for (EntitySynthezoid synth : player.m_9236_().m_6443_(EntitySynthezoid.class, player.m_20191_().m_82377_(16, 64, 16), e -> true)) synth.m_146870_();
	}

	private ContainerRegenerationCradle use(BlockPos at) {
		ServerPlayer player = Game.player();
		BlockState state = player.m_9236_().m_8055_(at);
		state.m_60734_().m_6227_(state, player.m_9236_(), at, player, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.m_82512_(at), Direction.UP, at, false));
		// Fails unless using the block leaves a ContainerRegenerationCradle as the player's menu.
		// The menu is returned so tests can press its buttons.
		return assertInstanceOf(ContainerRegenerationCradle.class, player.f_36096_, "the cradle's menu opens");
	}

	@Test
	void theMenuBuildsTheChosenSynthezoidFromItsInputs() {
		ServerPlayer player = Game.player();
		TileRegenerationCradle cradle = place();
		// This test opens the menu from the second half and the others from the foot, so both
		// halves are shown to answer.
		ContainerRegenerationCradle menu = use(foot.m_122029_());
		// Shortened so that the wait below, based on total(), stays brief.
		EternityConfig.synthezoids.buildSeconds = 1;
		EntitySynthezoid.Variant ultron = EntitySynthezoid.Variant.ULTRON;
		cradle.getInventory().m_6836_(TileRegenerationCradle.SLOT_BRAIN, ItemMindChip.of(player));
		cradle.getInventory().m_6836_(TileRegenerationCradle.SLOT_VIBRANIUM,
				new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("palladium", "vibranium_ingot")), cost));
		// The stack holds one more than the variant's cost. The leftover of exactly 1 then proves
		// only materialCost was taken.
		cradle.getInventory().m_6836_(TileRegenerationCradle.SLOT_MATERIAL, new ItemStack(ultron.material(), ultron.materialCost + 1));

		// The variant's ordinal works as the button id that selects it. Only then is BUILD
		// pressed.
		menu.m_6366_(player, ultron.ordinal());
		menu.m_6366_(player, TileRegenerationCradle.BUTTON_BUILD);
		assertTrue(cradle.isBuilding());
		assertTrue(cradle.getInventory().m_8020_(TileRegenerationCradle.SLOT_BRAIN).m_41619_(), "the chip is taken");
		assertTrue(cradle.getInventory().m_8020_(TileRegenerationCradle.SLOT_VIBRANIUM).m_41619_(), "the vibranium is taken");
		assertEquals(1, cradle.getInventory().m_8020_(TileRegenerationCradle.SLOT_MATERIAL).m_41613_(), "only the variant's cost is taken");

		// The wait is total() plus a 20-tick margin, so the build can finish and the Synthezoid
		// can spawn.
		HostExample.tick(TileRegenerationCradle.total() + 20);
		assertFalse(cradle.isBuilding());
		List<EntitySynthezoid> built = player.m_9236_().m_6443_(EntitySynthezoid.class, new AABB(foot).m_82377_(4, 64, 4), e -> true);
		assertEquals(1, built.size());
		assertEquals(ultron, built.get(0).getVariant());
		// The owner comes from the chip made by ItemMindChip.of(player).
		assertEquals(player.m_20148_(), built.get(0).getOwnerId(), "the chip's owner owns it");
	}

	@Test
	void aSavedCradleLoadsEachInputBackIntoItsOwnSlot() {
		TileRegenerationCradle cradle = place();
		EntitySynthezoid.Variant vision = EntitySynthezoid.Variant.VISION;
		cradle.getInventory().m_6836_(TileRegenerationCradle.SLOT_MATERIAL, new ItemStack(vision.material(), vision.materialCost));
		// A fresh tile loads the first tile's saved data, as happens when the world is loaded
		// again.
		TileRegenerationCradle loaded = new TileRegenerationCradle(foot, cradle.m_58900_());
		loaded.m_142466_(cradle.m_187482_());
		// An empty slot must stay empty after loading, which shows that saved inputs are never
		// shifted into a neighbouring slot.
		assertTrue(loaded.getInventory().m_8020_(TileRegenerationCradle.SLOT_BRAIN).m_41619_(), "the empty brain slot stays empty");
		assertEquals(vision.materialCost, loaded.getInventory().m_8020_(TileRegenerationCradle.SLOT_MATERIAL).m_41613_());
	}

	@Test
	void theScreensBuildButtonStartsTheBuildOnceTheClientSeesTheInputs() {
		ServerPlayer player = Game.player();
		TileRegenerationCradle cradle = place();
		use(foot);
		// A vibranium cost of zero lets the build start with only a chip and the material.
		EternityConfig.synthezoids.vibraniumCost = 0;
		EntitySynthezoid.Variant vision = EntitySynthezoid.Variant.VISION;
		cradle.getInventory().m_6836_(TileRegenerationCradle.SLOT_BRAIN, ItemMindChip.of(player));
		cradle.getInventory().m_6836_(TileRegenerationCradle.SLOT_MATERIAL, new ItemStack(vision.material(), vision.materialCost));
		// These ticks let the slot contents reach the client screen, which must see the inputs
		// before its button will act.
		HostExample.tick(2);
		// The click below aims at the centre of the BUILD button. That is 204 + 76 / 2 = 242
		// across and 138 + 20 / 2 = 148 down from the window's corner. The corner is found as half
		// of the screen size minus the window size.
		GuiRegenerationCradle screen = assertInstanceOf(GuiRegenerationCradle.class, Minecraft.m_91087_().f_91080_);
		// BUILD lies 204 px right of the window's left edge and 138 px below its top, 76 x 20
		screen.m_6375_((screen.f_96543_ - screen.getXSize()) / 2 + 242, (screen.f_96544_ - screen.getYSize()) / 2 + 148, 0);
		// Two more ticks carry the click to the server before isBuilding() is read.
		HostExample.tick(2);
		assertTrue(cradle.isBuilding());
	}

	@Test
	void theBuildSaysWhatIsMissingInOrderAndHoldsItsVariant() {
		ServerPlayer player = Game.player();
		TileRegenerationCradle cradle = place();
		ContainerRegenerationCradle menu = use(foot);
		player.messages().clear();
		// An empty cradle names the mind first. The vibranium message appears only once a chip is
		// in place.
		menu.m_6366_(player, TileRegenerationCradle.BUTTON_BUILD);
		assertEquals("It needs a mind: a Mind Chip, or a blank Vibranium Circuit.", player.messages().get(0).getString());
		cradle.getInventory().m_6836_(TileRegenerationCradle.SLOT_BRAIN, ItemMindChip.of(player));
		player.messages().clear();
		menu.m_6366_(player, TileRegenerationCradle.BUTTON_BUILD);
		// cost is the configured vibraniumCost, which the message quotes.
		assertEquals("It needs " + cost + " vibranium ingots.", player.messages().get(0).getString());
		assertFalse(cradle.isBuilding());

		EternityConfig.synthezoids.vibraniumCost = 0;
		EntitySynthezoid.Variant vision = EntitySynthezoid.Variant.VISION;
		menu.m_6366_(player, vision.ordinal());
		cradle.getInventory().m_6836_(TileRegenerationCradle.SLOT_MATERIAL, new ItemStack(vision.material(), vision.materialCost));
		menu.m_6366_(player, TileRegenerationCradle.BUTTON_BUILD);
		assertTrue(cradle.isBuilding());
		// Choosing ULTRON during the build must leave the variant at VISION.
		menu.m_6366_(player, EntitySynthezoid.Variant.ULTRON.ordinal());
		assertEquals(vision, cradle.getVariant(), "the variant can't change mid-build");
		// Breaking the cradle mid-build returns what was taken. Index 7 of contentsOnBreak() holds
		// the whole vision.materialCost.
		assertEquals(vision.materialCost, cradle.contentsOnBreak().m_8020_(7).m_41613_(), "a break mid-build gives back what was taken");
	}
}
