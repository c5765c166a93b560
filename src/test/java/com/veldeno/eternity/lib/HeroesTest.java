/*
 * Exercises the heroes library on a running test server: the black hole's growth, throw and
 * swallowing of a block, the tesseract becoming the Space Stone, the grab ability, a thrown
 * grabbed block, and the chest kept shut under a Thor weapon. Each test takes the shared player
 * from Game.player(), most move it to the overworld at 0.5 64 0.5 with a set facing, and spawn
 * what they need. They then advance the server with HostExample.tick and check the world. Cleanup
 * in finally blocks removes spawned entities and restores blocks, pitch and game mode, because
 * later tests reuse the same player and world.
 */
package com.veldeno.eternity.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeno.eternity.Game;
import com.veldeno.eternity.block.BlockStrangeBloom;
import com.veldeno.eternity.block.EternityBlocks;
import com.veldeno.eternity.block.ItemStrangeBloom;
import com.veldeno.eternity.lib.heroes.HeroesRegistries;
import com.veldeno.eternity.lib.heroes.abilities.AbilityBlackHole;
import com.veldeno.eternity.lib.heroes.abilities.AbilityGrabEntity;
import com.veldeno.eternity.lib.heroes.entities.EntityBlackHole;
import com.veldeno.eternity.lib.heroes.entities.EntityGrabbedBlock;
import com.veldeno.eternity.lib.heroes.entities.EntityTesseract;
import com.veldeno.eternity.lib.heroes.entities.EntityThorWeapon;
import com.veldeno.eternity.lib.heroes.items.HEItems;
import com.veldeno.eternity.lib.lucraft.infinity.EntityItemIndestructible;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.host.HostExample;

import org.junit.jupiter.api.Test;

/** The heroes library the mod carries: its entities, the black hole and grab powers and the Norse village. */
class HeroesTest {

	@Test
	void aHeldBlackHoleGrowsWithThePlayerAndIsThrownOnRelease() {
		ServerPlayer player = Game.player();
		AbilityBlackHole ability = new AbilityBlackHole(player);
		// Pressing makes the singularity and keeps it in entityBlackHole, which the later onUpdate
		// and onKeyReleased calls act on.
		ability.onKeyPressed();
		EntityBlackHole hole = ability.entityBlackHole;
		assertNotNull(hole, "a singularity was made");
		assertTrue(player.m_9236_().m_6815_(hole.m_19879_()) == hole, "and placed in the player's level");
		int size = hole.getSize();
		ability.onUpdate();
		ability.onUpdate();
		// Two onUpdate calls while the key is held must add 4 to the size, so each call adds 2. A
		// size of s becomes s + 4.
		assertEquals(size + 4, hole.getSize(), "it grows by two a tick while held");
		ability.onKeyReleased();
		// Release clears the ability's field, and the hole must then have a velocity of nonzero
		// length.
		assertNull(ability.entityBlackHole, "released, it is let go");
		assertTrue(hole.m_20184_().m_82553_() > 0, "and thrown");
		// The ability no longer tracks the hole after release, so the test removes it itself.
		hole.m_146870_();
	}

	@Test
	void aBloomSwallowedByABlackHoleDropsItsOwnKind() {
		ServerPlayer player = Game.player();
		// Yaw 0 and pitch 40 aim the player, standing at 0.5 64 0.5, down toward the bloom placed
		// at 0, 64, 1.
		Game.say("/tpdimension " + player.m_36316_().getName() + " minecraft:overworld 0.5 64 0.5");
		player.m_146922_(0F);
		player.m_146926_(40F);
		BlockPos at = new BlockPos(0, 64, 1);
		// The bloom is set to KIND 3, so the assertion on the drop can tell its own kind apart
		// from a default one.
		player.m_9236_().m_46597_(at, EternityBlocks.STRANGE_BLOOM.get().m_49966_().m_61124_(BlockStrangeBloom.KIND, 3));
		AbilityBlackHole ability = new AbilityBlackHole(player);
		ability.onKeyPressed();
		try {
			HostExample.tick(1);
			assertTrue(player.m_9236_().m_8055_(at).m_60795_(), "the singularity swallows the bloom");
			// Item entities are searched in the bloom's block box grown by 1 on every side, and
			// exactly one must be found.
			List<ItemEntity> drops = player.m_9236_().m_45976_(ItemEntity.class, new AABB(at).m_82400_(1));
			assertEquals(1, drops.size(), "and it drops");
			assertEquals(3, ItemStrangeBloom.kind(drops.get(0).m_32055_()), "as its own kind");
			drops.get(0).m_146870_();
		} finally {
			// The key is never released in this test, so ability.entityBlackHole still holds the
			// hole here.
			ability.entityBlackHole.m_146870_();
			player.m_9236_().m_46597_(at, Blocks.f_50016_.m_49966_());
			player.m_146926_(0F);
		}
	}

	@Test
	void aBlowOnTheTesseractTurnsItIntoTheSpaceStone() {
		ServerPlayer player = Game.player();
		Game.say("/tpdimension " + player.m_36316_().getName() + " minecraft:overworld 0.5 64 0.5");
		player.m_146922_(0F);
		// Pitch 37 aims at the tesseract, which is spawned two blocks ahead at 0.5, 64, 2.5.
		player.m_146926_(37F);
		EntityTesseract tesseract = new EntityTesseract(player.m_9236_(), 0.5, 64, 2.5, HEItems.TESSERACT.stack());
		player.m_9236_().m_7967_(tesseract);
		try {
			HostExample.tick(1);
			// Records one click of the client key from option f_92096_. After 101 more ticks the
			// tesseract must be gone and exactly one EntityItemIndestructible must lie in its box
			// grown by 1.
			KeyMapping.m_90835_(Minecraft.m_91087_().f_91066_.f_92096_.getKey());
			HostExample.tick(101);
			assertTrue(tesseract.m_213877_(), "the tesseract broke");
			List<EntityItemIndestructible> left = player.m_9236_().m_45976_(EntityItemIndestructible.class, tesseract.m_20191_().m_82400_(1));
			assertEquals(1, left.size());
			assertTrue(HEItems.SPACE_STONE.is(left.get(0).getItem().m_41720_()), "into the Space Stone: " + left.get(0).getItem());
			left.get(0).m_146870_();
		} finally {
			// On success the tesseract is already removed; this removal covers the case where an
			// assertion failed earlier.
			tesseract.m_146870_();
			player.m_146926_(0F);
		}
	}

	@Test
	void aHeldGrabTakesTheMobAheadAndHoldsItBeforeThePlayer() {
		ServerPlayer player = Game.player();
		Game.say("/tpdimension " + player.m_36316_().getName() + " minecraft:overworld 0.5 64 0.5");
		player.m_146922_(0F);
		player.m_146926_(0F);
		Zombie zombie = EntityType.f_20501_.m_20615_(player.m_9236_());
		// The zombie starts 2 blocks ahead along +z, the direction a yaw of 0 faces.
		zombie.m_6027_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 2);
		player.m_9236_().m_7967_(zombie);
		try {
			AbilityGrabEntity grab = new AbilityGrabEntity(player);
			grab.onKeyPressed();
			grab.onUpdate();
			assertSame(zombie, grab.grabbed, "the zombie ahead is grabbed");
			// The expected z is the player's z plus 4.5 × 1.2 = 5.4. The grab therefore moves the
			// zombie from 2 to 5.4 blocks ahead, within 1e-6.
			assertEquals(player.m_20189_() + 4.5 * 1.2, zombie.m_20189_(), 1.0E-6, "and held at 1.2 times the player's reach");
		} finally {
			zombie.m_146870_();
		}
	}

	@Test
	void aThrownBlockWithNowhereToLandDropsOnceAndIsGone() {
		ServerPlayer player = Game.player();
		Game.say("/tpdimension " + player.m_36316_().getName() + " minecraft:overworld 0.5 64 0.5");
		// The block starts at 4, 55, 4, nine blocks below the player's spot, inside the ground, so
		// it has nowhere to land.
		BlockPos deep = new BlockPos(4, 55, 4);
		EntityGrabbedBlock thrown = new EntityGrabbedBlock(HeroesRegistries.GRABBED_BLOCK.get(), player.m_9236_());
		thrown.blockState = EternityBlocks.STRANGE_BLOOM.get().m_49966_();
		// Setting released makes the entity act as already thrown rather than held.
		thrown.released = true;
		thrown.m_6034_(deep.m_123341_() + 0.5, deep.m_123342_() + 0.5, deep.m_123343_() + 0.5);
		player.m_9236_().m_7967_(thrown);
		// Three ticks must give exactly one drop; the drops are removed before the assertions, so
		// a failure leaves no items behind.
		HostExample.tick(3);
		List<ItemEntity> drops = player.m_9236_().m_45976_(ItemEntity.class, new AABB(deep).m_82400_(1));
		drops.forEach(ItemEntity::m_146870_);
		assertEquals(1, drops.size(), "buried in the dirt, it drops as an item once");
		assertTrue(thrown.m_213877_(), "and is gone");
	}

	@Test
	void onlyTheWorthyOpenAChestAThorWeaponLiesOn() {
		ServerPlayer player = Game.player();
		Game.say("/tpdimension " + player.m_36316_().getName() + " minecraft:overworld 0.5 64 0.5");
		// The current game mode is saved here and put back in finally, since the test switches it
		// twice.
		GameType mode = player.f_8941_.m_9290_();
		// The chest is placed two blocks along x from the player, and the hammer rests one block
		// above its centre.
		BlockPos chest = player.m_20183_().m_7918_(2, 0, 0);
		player.m_9236_().m_46597_(chest, Blocks.f_50087_.m_49966_());
		EntityThorWeapon hammer = new EntityThorWeapon(player.m_9236_(), chest.m_123341_() + 0.5, chest.m_123342_() + 1,
				chest.m_123343_() + 0.5, new ItemStack(HEItems.MJOLNIR.get()));
		player.m_9236_().m_7967_(hammer);
		try {
			// In survival the posted right-click must be cancelled; in creative it must not be.
			player.m_143403_(GameType.SURVIVAL);
			assertTrue(rightClick(player, chest).isCanceled(), "the unworthy are kept out");
			player.m_143403_(GameType.CREATIVE);
			assertFalse(rightClick(player, chest).isCanceled(), "a creative player counts as worthy");
		} finally {
			hammer.m_146870_();
			player.m_9236_().m_46961_(chest, false);
			player.m_143403_(mode);
		}
	}

	/**
	 * Posts a right-click on the block straight to the Forge bus, with no real click. It returns
	 * the event so the caller can read whether a listener cancelled it. The hit uses
	 * Vec3.m_82512_(pos) and the UP face.
	 */
	private static PlayerInteractEvent.RightClickBlock rightClick(ServerPlayer player, BlockPos pos) {
		PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos,
				new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
		MinecraftForge.EVENT_BUS.post(event);
		return event;
	}
}
