/*
 * Drives the soul system through a running host. Each test spawns a zombie beside the player, then
 * acts on the player in one of four ways: posting a death event, pressing a key, clicking a screen
 * or sending a MsgPossess packet. It then ticks the host so the server handles that action, and
 * reads SoulData, Souls and the player's chat for the outcome. Setup records the player's game
 * mode. Teardown clears the ghost flag and worn body, resets Souls, resyncs the client and
 * restores mode and health, so every test starts from a living player in its own body.
 */
package com.veldeno.eternity.soul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.Game;
import com.veldeno.eternity.entity.EternityEntities;
import com.veldeno.eternity.item.EternityItems;
import com.veldeno.eternity.item.ItemMindChip;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgPossess;
import com.veldeno.eternity.story.StoryData;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.host.HostExample;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A player who dies walks as a ghost and rises in an undead body it reaches into (MsgPossess); a mind uploaded onto a chip. */
class SoulsTest {

	private ServerPlayer player;
	/**
	 * The game mode found at setup, put back in teardown because the ghost tests leave the player
	 * in spectator.
	 */
	private GameType mode;
	/**
	 * The possession target, spawned fresh each test and discarded in teardown.
	 */
	private Zombie zombie;

	@BeforeEach
	void standInTheOverworld() {
		player = Game.player();
		// A fixed spot in the overworld keeps the player's surroundings and the zombie's offset
		// the same on every run.
		Game.say("/tpdimension " + player.m_36316_().getName() + " minecraft:overworld 0.5 64 0.5");
		mode = player.f_8941_.m_9290_();
		zombie = EntityType.f_20501_.m_20615_(player.m_9236_());
		// The zombie stands two blocks along +X from the player at the same height, which is why
		// the possession test turns the player to yaw -90 before pressing the key.
		zombie.m_6027_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
		((ServerLevel) player.m_9236_()).m_7967_(zombie);
	}

	@AfterEach
	void ownBodyBack() {
		// The forsaken tests leave this beat on the player; removing it lets the next test's death
		// be favoured again.
		StoryData.get().player(player.m_20148_()).beats.remove(DeathsFavor.FORSAKEN);
		StoryData.get().m_77762_();
		zombie.m_146870_();
		// The soul is put back by hand: ghost off and no worn body first, then Bodies.refresh and
		// Souls.sync, so what is refreshed and sent is the restored state.
		SoulData.Soul soul = SoulData.get().of(player.m_20148_());
		soul.ghost = false;
		soul.body = null;
		SoulData.get().m_77762_();
		Souls.reset();
		Bodies.refresh(player, soul);
		Souls.sync(player, Souls.FX_NONE);
		player.m_143403_(mode);
		player.m_21153_(player.m_21233_());
		// One tick lets the restored state go out before the next test begins.
		HostExample.tick(1);
	}

	/**
	 * Requests possession of the zombie as the client would, waits two ticks for the server to
	 * handle it, and returns each chat line the player got meanwhile on its own line. Clearing
	 * first keeps earlier messages out, so an empty string means the server said nothing.
	 */
	private String possess() {
		player.messages().clear();
		EternityNetwork.sendToServer(new MsgPossess(zombie.m_19879_()));
		HostExample.tick(2);
		StringBuilder told = new StringBuilder();
		for (Component line : player.messages()) told.append(line.getString()).append('\n');
		return told.toString();
	}

	@Test
	void deathsFavourSendsTheUnforsakenBackWithoutAGhost() {
		// Without the FORSAKEN beat Death favours the player, so the same death event must not
		// make a ghost.
		StoryData.get().player(player.m_20148_()).beats.remove(DeathsFavor.FORSAKEN);
		MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(player, player.m_269291_().m_269425_()));
		// peek can give null when the player has no soul record; both null and a non-ghost soul
		// pass.
		SoulData.Soul soul = SoulData.get().peek(player.m_20148_());
		assertTrue(soul == null || !soul.ghost, "no ghost while Death favours the player");
	}

	@Test
	void aForsakenPlayersGhostRisesInTheZombieItAttacks() {
		DeathsFavor.forsake(player);
		MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(player, player.m_269291_().m_269425_()));
		SoulData.Soul soul = SoulData.get().peek(player.m_20148_());
		assertTrue(soul.ghost, "dead, the player is a ghost");
		// The ghost's death position is the exact spot the player stood when the event was posted.
		assertEquals(player.m_20182_(), soul.deathPos);

		player.messages().clear();
		player.m_146922_(-90F); // facing the zombie, two blocks east
		player.m_146926_(0F);
		// With the player looking straight at the zombie, this key press starts the reach; two
		// ticks let client and server act on it.
		KeyMapping.m_90835_(Minecraft.m_91087_().f_91066_.f_92096_.getKey());
		HostExample.tick(2);
		String told = String.join("\n", player.messages().stream().map(Component::getString).toList());
		assertTrue(told.contains("You rise in the body of a"), told);
		// The soul read before the press is the same object the server changed, so its flag shows
		// the possession ended the ghost state.
		assertFalse(soul.ghost);
		assertEquals(EntityType.f_20501_, Souls.body(player).type(), "the player wears the zombie");
		assertTrue(zombie.m_213877_(), "the zombie's own body is gone");
		// Souls.CLIENT is keyed by the player's UUID; finding the zombie type there shows the sync
		// reached the client.
		assertEquals(EntityType.f_20501_, Souls.CLIENT.get(player.m_20148_()).type(), "the client was told of the body");
	}

	@Test
	void aForsakenPlayerWhoDiesAndRespawnsWalksAsAGhostWhereItFell() {
		DeathsFavor.forsake(player);
		// Damage of 1000 kills the player for real, unlike the earlier tests that only post the
		// event, so the client reaches the death screen.
		player.m_6469_(player.m_269291_().m_269425_(), 1000);
		HostExample.tick(1);
		DeathScreen screen = assertInstanceOf(DeathScreen.class, Minecraft.m_91087_().f_91080_, "dead, the client shows the death screen");
		player.messages().clear();
		// Clicks at half the screen's width and a quarter of its height plus 80, where the respawn
		// button sits, with mouse button 0.
		screen.m_6375_(screen.f_96543_ / 2, screen.f_96544_ / 4 + 80, 0);
		HostExample.tick(2);
		assertEquals(GameType.SPECTATOR, player.f_8941_.m_9290_(), "a ghost");
		assertEquals(SoulData.get().peek(player.m_20148_()).deathPos, player.m_20182_(), "back where it fell");
		// The first message after respawn is the ghost's greeting.
		assertTrue(player.messages().get(0).getString().startsWith("Your soul wanders where you fell."));
	}

	@Test
	void aMindChipUsedUnderAWornTransferDeviceTakesThePlayersMind() {
		int seconds = EternityConfig.synthezoids.uploadSeconds;
		// One second of upload fits well inside the 60 ticks waited below; finally restores the
		// setting and empties both slots whatever fails.
		EternityConfig.synthezoids.uploadSeconds = 1;
		player.m_8061_(EquipmentSlot.HEAD, new ItemStack(EternityItems.NEURAL_TRANSFER.get()));
		player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(EternityItems.MIND_CHIP.get()));
		try {
			KeyMapping.m_90835_(Minecraft.m_91087_().f_91066_.f_92095_.getKey());
			HostExample.tick(1);
			// One tick later the hand is empty, because the chip moved into the worn device.
			assertTrue(player.m_21205_().m_41619_(), "the chip went into the device");
			// 60 ticks are three seconds at twenty ticks a second, past the one-second upload;
			// ItemMindChip.owner then reads the player's UUID from the stack now held.
			HostExample.tick(60);
			assertEquals(player.m_20148_(), ItemMindChip.owner(player.m_21205_()), "the upload done, the chip holds the mind");
		} finally {
			EternityConfig.synthezoids.uploadSeconds = seconds;
			player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
			player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		}
	}

	@Test
	void theLivingCannotPossess() {
		// The ghost flag is cleared explicitly so the request comes from a living player.
		SoulData.get().of(player.m_20148_()).ghost = false;
		String told = possess();
		// A living player's request is refused without any chat line, worn body or harm to the
		// zombie.
		assertEquals("", told);
		assertNull(Souls.body(player));
		assertFalse(zombie.m_213877_(), "the zombie is untouched");
	}

	@Test
	void aWornBodysHealthIsClampedAndItsArmourCappedButNotItsStrength() {
		// The synthezoid is never added to the world; captureStats only reads its attributes.
		LivingEntity body = EternityEntities.SYNTHEZOID.get().m_20615_(player.m_9236_());
		// Three attributes are set to 80, 20 and 15. The asserts show 80 clamped to 60 and 20
		// capped at 12, while 15 passes through unchanged.
		body.m_21051_(Attributes.f_22276_).m_22100_(80);
		body.m_21051_(Attributes.f_22284_).m_22100_(20);
		body.m_21051_(Attributes.f_22281_).m_22100_(15);
		// The array is read by position (0 max health, 1 armour, 3 attack damage); index 2 is not
		// checked.
		double[] stats = Bodies.captureStats(body);
		assertEquals(60, stats[0], "max health");
		assertEquals(12, stats[1], "armour");
		assertEquals(15, stats[3], "attack damage");
	}
}
