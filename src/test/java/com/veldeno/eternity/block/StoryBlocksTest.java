/*
 * Calls the story blocks' own hooks in a live level, as the game would: placement, use,
 * destruction and random ticks. It reads the results from block states, the story command's text,
 * StoryDirector and SovereignData. Before every test, quiet() resets the story with /eternity
 * story reset and sets base away from the player's position. Each test sets its blocks back to
 * Blocks.f_50016_ before it ends. use() and put() are small helpers that all tests share: use()
 * simulates using a block, and put() sets a state and returns the position for chaining.
 */
package com.veldeno.eternity.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.veldeno.eternity.Game;
import com.veldeno.eternity.story.StoryDirector;
import com.veldeno.eternity.world.SovereignData;
import com.veldeno.eternity.world.SovereignStation;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.host.HostExample;

/** The story's blocks, used through their own methods as the game calls them. */
class StoryBlocksTest {

	private ServerPlayer player;
	private ServerLevel level;
	private BlockPos base;

	@BeforeEach
	void quiet() {
		player = Game.player();
		level = player.m_284548_();
		base = player.m_20183_().m_7918_(20, 5, 20);
		Game.say("/eternity story reset");
	}

	private InteractionResult use(BlockPos pos) {
		BlockState state = level.m_8055_(pos);
		return state.m_60734_().m_6227_(state, level, pos, player, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
	}

	private BlockPos put(BlockPos pos, BlockState state) {
		level.m_7731_(pos, state, 3);
		return pos;
	}

	@Test
	void readingAKeepersRuneStoneCountsItsLineAsFound() {
		BlockPos pos = put(base, EternityBlocks.RUNE_STONE.get().m_49966_());
		// The placement hook, given BlockRuneStone.stack(2), carves stone 2 into the placed block.
		// The pick below must return that same 2.
		EternityBlocks.RUNE_STONE.get().m_6402_(level, pos, level.m_8055_(pos), player, BlockRuneStone.stack(2));
		assertEquals(InteractionResult.CONSUME, use(pos));
		// Reading one rune stone must raise the story's count to one line of five.
		assertTrue(Game.told("/eternity story").contains("Lines read 1/5"));
		ItemStack picked = EternityBlocks.RUNE_STONE.get().getCloneItemStack(level.m_8055_(pos), null, level, pos, player);
		assertEquals(2, BlockRuneStone.stoneOf(picked), "the stone keeps its carving when picked");
		put(pos, Blocks.f_50016_.m_49966_());
	}

	@Test
	void aSealWorksOutItsPlaceInTheWallFromItsNeighbours() {
		Block seal = EternityBlocks.BARROW_SEAL.get();
		// Builds a 3 by 3 wall of seals at base. Each seal works out its COL and ROW from the
		// seals around it.
		for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) put(base.m_7918_(x, y, 0), seal.m_49966_());
		BlockState bottomLeft = ((BlockBarrowSeal) seal).getActualState(seal.m_49966_(), level, base);
		assertEquals(0, bottomLeft.m_61143_(BlockBarrowSeal.COL));
		// ROW counts down from the top: the seal at base is row 2, and the seal two above it is
		// row 0. COL counts along, so the seal one over is column 1.
		assertEquals(2, bottomLeft.m_61143_(BlockBarrowSeal.ROW));
		BlockState topMiddle = ((BlockBarrowSeal) seal).getActualState(seal.m_49966_(), level, base.m_7918_(1, 2, 0));
		assertEquals(1, topMiddle.m_61143_(BlockBarrowSeal.COL));
		assertEquals(0, topMiddle.m_61143_(BlockBarrowSeal.ROW));
		// With no barrow built, touching a seal tells the story nothing and changes nothing.
		assertEquals(InteractionResult.CONSUME, use(base));
		// The use still returns CONSUME, but StoryDirector must not start talking.
		assertFalse(StoryDirector.INSTANCE.talking(player));
		for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) put(base.m_7918_(x, y, 0), Blocks.f_50016_.m_49966_());
	}

	@Test
	void theHedgeHurtsWhatIsInItAndAShatteredHuskTakesItsNeighbours() {
		float was = player.m_21223_();
		Vec3 from = player.m_20182_();
		put(base, EternityBlocks.GARDEN_THORN.get().m_49966_());
		// The player is placed half a block short of base and moved 0.5 toward it, ending inside
		// the thorn block.
		player.m_6021_(base.m_123341_() - 0.5, base.m_123342_(), base.m_123343_() + 0.5);
		player.m_6478_(MoverType.PLAYER, new Vec3(0.5, 0, 0)); // walks into it
		// The player is returned to the starting spot before the health check, so later steps
		// begin where the test began.
		player.m_6021_(from.f_82479_, from.f_82480_, from.f_82481_);
		// The hedge deals exactly 2 damage, and the player's health is then restored before the
		// husk part.
		assertEquals(was - 2, player.m_21223_(), 0.001, "two points of thorn damage");
		player.m_21153_(player.m_21233_());

		BlockState husk = EternityBlocks.THORN_HUSK.get().m_49966_();
		BlockPos middle = base.m_7918_(1, 0, 0);
		put(base, husk);
		put(middle, husk);
		// middle is at (1,0,0). The husk at base shares a face with it, (2,1,0) differs in two
		// coordinates and so meets it along an edge, and (2,1,1) differs in all three and touches
		// only a corner.
		put(base.m_7918_(2, 1, 0), husk);
		put(base.m_7918_(2, 1, 1), husk);
		assertTrue(husk.m_60734_().onDestroyedByPlayer(husk, level, middle, player, true, Fluids.f_76191_.m_76145_()));
		assertTrue(level.m_8055_(middle).m_60795_());
		assertTrue(level.m_8055_(base).m_60795_(), "a husk beside it shatters");
		assertTrue(level.m_8055_(base.m_7918_(2, 1, 0)).m_60795_(), "and one across an edge");
		// Only the corner husk survives, so the test clears it by hand.
		assertEquals(husk, level.m_8055_(base.m_7918_(2, 1, 1)), "a husk only touching a corner stays");
		put(base.m_7918_(2, 1, 1), Blocks.f_50016_.m_49966_());
	}

	@Test
	void deadHusksStandingOnHusksCrumbleAwayAndTheBottomOnesStay() {
		BlockState dead = EternityBlocks.THORN_HUSK.get().m_49966_().m_61124_(BlockThornHusk.DEAD, true);
		// Clearing the low four bits of each coordinate gives the corner of the 16-block section
		// that holds base. For example, 37 becomes 32, so the cube below fills exactly one
		// section.
		BlockPos corner = new BlockPos(base.m_123341_() & ~15, base.m_123342_() & ~15, base.m_123343_() & ~15);
		Iterable<BlockPos> section = BlockPos.m_121940_(corner, corner.m_7918_(15, 15, 15));
		for (BlockPos p : section) put(p, dead);
		// Which husks crumble depends on random ticks, so the test only asks that some crumbled,
		// never how many.
		HostExample.tick(20);
		int gone = 0;
		for (BlockPos p : section) {
			// The bottom layer stands on no husk, so every block in it must remain.
			if (p.m_123342_() == corner.m_123342_()) assertEquals(dead, level.m_8055_(p), "a husk on no husk stays");
			else if (level.m_8055_(p).m_60795_()) gone++;
			// Every position is reset as it is checked, whether or not it crumbled.
			put(p, Blocks.f_50016_.m_49966_());
		}
		assertTrue(gone > 0, "the random ticks crumbled some of the husks on husks");
	}

	@Test
	void aBloomBrokenByASurvivalPlayerDropsItsOwnKind() {
		// The fixed spot and view angles are what let the key press below reach the bloom at 0,
		// 64, 2.
		Game.say("/tpdimension Dev minecraft:overworld 0.5 64 0.5");
		player.m_146922_(0F);
		player.m_146926_(30F);
		ServerLevel overworld = player.m_284548_();
		BlockPos at = new BlockPos(0, 64, 2);
		overworld.m_7731_(at, EternityBlocks.STRANGE_BLOOM.get().m_49966_().m_61124_(BlockStrangeBloom.KIND, 2), 3);
		try {
			HostExample.tick(1);
			// The press goes through the client's key mapping, so the break follows the path a
			// player's blow takes rather than a direct call to the block.
			KeyMapping.m_90835_(Minecraft.m_91087_().f_91066_.f_92096_.getKey());
			HostExample.tick(1);
			assertTrue(overworld.m_8055_(at).m_60795_(), "a blow breaks it");
			List<ItemEntity> drops = overworld.m_45976_(ItemEntity.class, new AABB(at).m_82400_(1));
			assertEquals(1, drops.size());
			ItemStack drop = drops.get(0).m_32055_();
			// The drop keeps KIND 2 from the placed state, and its description id must end in
			// .lantern_head.
			assertEquals(2, ItemStrangeBloom.kind(drop));
			assertTrue(drop.m_41720_().m_5671_(drop).endsWith(".lantern_head"), drop.m_41720_().m_5671_(drop));
			drops.get(0).m_146870_();
		} finally {
			// The bloom is cleared and the view reset even when an assertion fails.
			overworld.m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
			player.m_146926_(0F);
		}
	}

	@Test
	void aReadyDoorOpensWholeAndOneNobodyIsReadyForStaysShut() {
		Map<String, SovereignStation.Door> doors = SovereignStation.doors();
		SovereignStation.Door atrium = doors.get("atrium"), sanctum = doors.get("sanctum");
		// The atrium door is built with of(true) and the sanctum door with of(false). Only the
		// first should open.
		for (BlockPos p : atrium.blocks) put(p, EternityBlocks.SOVEREIGN_DOOR.get().of(true));
		for (BlockPos p : sanctum.blocks) put(p, EternityBlocks.SOVEREIGN_DOOR.get().of(false));
		try {
			// Using a single block must remove the whole atrium door and record atrium in
			// SovereignData.
			use(atrium.blocks.get(0));
			for (BlockPos p : atrium.blocks) assertTrue(level.m_8055_(p).m_60795_(), "every block of the atrium door goes");
			assertTrue(SovereignData.get().opened.contains("atrium"));
			use(sanctum.blocks.get(0));
			for (BlockPos p : sanctum.blocks) assertFalse(level.m_8055_(p).m_60795_());
			assertFalse(SovereignData.get().opened.contains("sanctum"));
		} finally {
			// The atrium's blocks are already gone. Removing its record restores the data for
			// later tests, and the shut sanctum is cleared by hand.
			SovereignData.get().opened.remove("atrium");
			for (BlockPos p : sanctum.blocks) put(p, Blocks.f_50016_.m_49966_());
		}
	}

	@Test
	void aConsoleAndACapsuleEachStartTheirTelling() {
		// consoleAt maps this exact position to the vats telling. The pod's position comes from
		// the first key of SovereignStation.pods().
		BlockPos console = new BlockPos(SovereignStation.VATS_X, SovereignStation.FLOOR + 2, 0);
		assertEquals("vats", SovereignStation.consoleAt(console));
		for (BlockPos at : new BlockPos[]{console, SovereignStation.pods().keySet().iterator().next()}) {
			Block block = at == console ? EternityBlocks.CONSOLE.get() : EternityBlocks.POD.get();
			put(at, block.m_49966_());
			use(at);
			assertTrue(StoryDirector.INSTANCE.talking(player), block + " starts a telling");
			// Hushing between the two blocks keeps the second check from passing on the first
			// telling.
			Game.say("/eternity story hush");
			assertFalse(StoryDirector.INSTANCE.talking(player));
			put(at, Blocks.f_50016_.m_49966_());
		}
		// A console block anywhere else in the world has nothing recorded in it.
		BlockPos stray = put(base, EternityBlocks.CONSOLE.get().m_49966_());
		// Away from the station's console positions, using a console starts nothing.
		use(stray);
		assertFalse(StoryDirector.INSTANCE.talking(player));
		put(stray, Blocks.f_50016_.m_49966_());
	}
}
