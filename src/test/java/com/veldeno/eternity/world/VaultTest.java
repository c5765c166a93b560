/*
 * Exercises Odin's Vault through chat commands sent by Game.told, which returns the command's
 * reply, and checks those replies (above all the /eternity vault status text) against the player
 * and the world. Dev is sent into the vault once for the whole class. Every test starts from
 * /eternity vault restore, so the Destroyer, the guards and the casket are reset whatever ran
 * before. Tests that change the game mode, held stack, view pitch or blocks put them back in
 * finally blocks, since all tests share one world.
 */
package com.veldeno.eternity.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.Game;
import com.veldeno.eternity.block.EternityBlocks;
import com.veldeno.eternity.entity.EntityDestroyer;
import com.veldeno.eternity.item.EternityItems;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.host.HostExample;

/** Odin's Vault: its guards and Destroyer waking for a visitor, wounded, broken and mended. */
class VaultTest {

	@BeforeAll
	static void inside() {
		// A known overworld spot before the visit gives leave a fixed place to send Dev back to.
		Game.told("/tpdimension Dev minecraft:overworld 0.5 64 0.5");
		// A failure here fails every test in the class, since each one assumes Dev is already
		// inside.
		assertEquals("Sent Dev into Odin's Vault.", Game.told("/eternity vault visit"));
	}

	@BeforeEach
	void mended() {
		// Test order is not fixed, so each test needs the Destroyer dormant at full health and the
		// casket on its pedestal, as the first test checks.
		Game.told("/eternity vault restore");
	}

	@AfterAll
	static void outside() {
		// Restoring before leaving hands the vault back as the tests found it. The teleport then
		// fixes Dev's position, whatever place leave chose.
		Game.told("/eternity vault restore");
		Game.told("/eternity vault leave");
		Game.told("/tpdimension Dev minecraft:overworld 0.5 64 0.5");
	}

	@Test
	void aVisitorFindsTheDestroyerDormantTheGuardsPostedAndTheCasketInPlace() {
		assertEquals(OdinsVault.dimension(), Game.player().m_9236_().m_46472_());
		String status = Game.told("/eternity vault status");
		// Each check passes the whole status as its message, so a failure shows the full text.
		assertTrue(status.contains("1 inside"), status);
		assertTrue(status.contains("The Destroyer: dormant, 800/800 health"), status);
		assertTrue(status.contains("Einherjar standing: 2"), status);
		assertTrue(status.contains("The Casket of Ancient Winters is on its pedestal"), status);
	}

	/** The player's hand on the casket's altar, as the host posts it. */
	private static void useAltar() {
		BlockPos altar = new BlockPos(0, 65, -39);
		// The event is posted straight onto Forge's bus rather than coming from a real click, so
		// only its handlers react.
		MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(Game.player(), InteractionHand.MAIN_HAND, altar,
				new BlockHitResult(Vec3.m_82512_(altar), Direction.UP, altar, false)));
	}

	@Test
	void takingTheCasketWakesTheDestroyerAndItGoesBackFromTheHand() {
		useAltar();
		ItemStack held = Game.player().m_21205_();
		assertEquals(EternityItems.CASKET.get(), held.m_41720_(), "the casket is in hand");
		String status = Game.told("/eternity vault status");
		assertTrue(status.contains("The Casket of Ancient Winters was taken by Dev"), status);
		assertFalse(status.contains("The Destroyer: dormant"), "taking it wakes him: " + status);
		useAltar();
		assertTrue(Game.player().m_21205_().m_41619_(), "put back from the hand");
		assertTrue(Game.told("/eternity vault status").contains("The Casket of Ancient Winters is on its pedestal"));
	}

	@Test
	void aBlockPlacedInTheVaultIsTakenBackUnlessItsPlacerIsInCreative() {
		ServerPlayer player = Game.player();
		// A floor spot near the player. The furnace is used on its top face, so the checks and the
		// cleanup look at the position over it.
		BlockPos floor = player.m_20183_().m_7918_(0, -1, 2);
		ItemStack furnaces = new ItemStack(Items.f_42351_, 2);
		player.m_21008_(InteractionHand.MAIN_HAND, furnaces);
		try {
			UseOnContext use = new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(floor), Direction.UP, floor, false));
			// The player is not in creative here, so the vault takes the block back. The stack
			// still holding 2 shows none was spent.
			furnaces.m_41720_().m_6225_(use);
			assertTrue(player.m_9236_().m_8055_(floor.m_7494_()).m_60795_(), "taken back");
			assertEquals(2, furnaces.m_41613_(), "and kept");
			player.m_143403_(GameType.CREATIVE);
			furnaces.m_41720_().m_6225_(use);
			assertFalse(player.m_9236_().m_8055_(floor.m_7494_()).m_60795_(), "a creative player builds");
		} finally {
			// Survival, an empty hand and air where the furnace went leave nothing for later
			// tests. The mode is reset even when an assertion fails.
			player.m_143403_(GameType.SURVIVAL);
			player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
			player.m_9236_().m_7731_(floor.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
		}
	}

	@Test
	void theDestroyerWakesWhenTheAlarmRunsOutAfterSomeoneComesIn() {
		Game.told("/eternity vault leave");
		// Leaving, two ticks and a fresh visit make the alarm count from a new entry.
		HostExample.tick(2);
		Game.told("/eternity vault visit");
		// One tick before the alarm runs out (a command line runs its own ticks after it).
		HostExample.tick(EternityConfig.vault.destroyerDelay * 20 - 1 - VaultDirector.INSTANCE.alarm());
		String status = Game.told("/eternity vault status");
		assertTrue(status.contains("The Destroyer: dormant"), "not yet: " + status);
		assertTrue(Game.told("/eternity vault status").contains("The Destroyer: wake"), "the alarm wakes him");
	}

	@Test
	void aWoundedDestroyerFallsAndIsMendedForAWhileUnlessRestored() {
		assertTrue(Game.told("/eternity vault move punch").endsWith("The Destroyer will punch next."));
		// Wound 50 takes 800 to 400. Wound 100, more than is left, stops at 1, so a wound alone
		// never kills.
		assertEquals("The Destroyer is at 400/800.", Game.told("/eternity vault wound 50"));
		assertEquals("The Destroyer is at 1/800.", Game.told("/eternity vault wound 100"), "it never dies outright");
		ServerPlayer player = Game.player();
		String status = "";
		StringBuilder told = new StringBuilder();
		// Up to 40 status commands, each running its own ticks, until the Destroyer is a wreck or
		// under repair. Every reply is kept because the fall message may come in any of them, and
		// the bound stops the test from hanging.
		for (int i = 0; i < 40 && !status.contains("The Destroyer: wreck") && !status.contains("being mended"); i++) {
			status = Game.told("/eternity vault status");
			told.append(status);
		}
		assertTrue(told.toString().contains("The Destroyer has fallen."), "everyone inside is told: " + status);
		// Whatever becomes of the wreck, no new Destroyer stands until the repair time is up.
		EntityDestroyer wreck = VaultDirector.destroyer(player.m_9236_());
		if (wreck != null) wreck.m_146870_();
		HostExample.tick(2);
		status = Game.told("/eternity vault status");
		Matcher mended = Pattern.compile("The Destroyer is being mended \\((\\d+)s\\)").matcher(status);
		assertTrue(mended.find(), status);
		int repair = EternityConfig.vault.destroyerRepairMinutes * 60;
		// The reported seconds must fall in the last minute of the repair: with
		// destroyerRepairMinutes 5, repair is 300, and 241 to 300 pass.
		assertTrue(Integer.parseInt(mended.group(1)) > repair - 60 && Integer.parseInt(mended.group(1)) <= repair, status);
		Game.told("/eternity vault restore");
		assertTrue(Game.told("/eternity vault status").contains("The Destroyer: dormant, 800/800 health"));
	}

	@Test
	void aSurvivalPlayersBlowBreaksNothingInTheVaultAndACreativePlayersDoes() {
		ServerPlayer player = Game.player();
		Level vault = player.m_9236_();
		BlockPos feet = player.m_20183_();
		// The bloom at Dev's feet is the block the blow is aimed at once the pitch is set to 90.
		vault.m_46597_(feet, EternityBlocks.STRANGE_BLOOM.get().m_49966_());
		player.m_146926_(90F);
		try {
			HostExample.tick(1);
			// The key click is queued through KeyMapping, and the tick after it lets the client
			// act on it.
			KeyMapping.m_90835_(Minecraft.m_91087_().f_91066_.f_92096_.getKey());
			HostExample.tick(1);
			assertEquals(EternityBlocks.STRANGE_BLOOM.get(), vault.m_8055_(feet).m_60734_(), "a survival player's blow breaks nothing");
			player.m_143403_(GameType.CREATIVE);
			KeyMapping.m_90835_(Minecraft.m_91087_().f_91066_.f_92096_.getKey());
			HostExample.tick(1);
			assertTrue(vault.m_8055_(feet).m_60795_(), "a creative player's does");
		} finally {
			player.m_143403_(GameType.SURVIVAL);
			vault.m_46597_(feet, Blocks.f_50016_.m_49966_());
			player.m_146926_(0F);
		}
	}

	@Test
	void leavingGoesBackToWhereTheVisitorCameFrom() {
		Game.told("/eternity vault leave");
		Game.told("/tpdimension Dev minecraft:overworld 7.5 64 -3.5");
		Game.told("/eternity vault visit");
		Game.told("/eternity vault visit");
		Game.told("/eternity vault leave");
		ServerPlayer player = Game.player();
		assertEquals(Level.f_46428_, player.m_9236_().m_46472_());
		assertEquals(new Vec3(7.5, 64, -3.5), player.m_20182_(), "a second visit from inside keeps the first way back");
		// Visiting again leaves Dev inside, as the other tests expect.
		Game.told("/eternity vault visit");
	}
}
