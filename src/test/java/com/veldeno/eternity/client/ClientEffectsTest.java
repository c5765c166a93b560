/*
 * Checks that effect messages sent from the server reach this client and take effect there. A
 * single sound listener, registered once for the class, appends the id of every played sound to a
 * shared list, and that list is emptied before each test. Each parameterized case builds its
 * message when the test runs, sends it to the player, ticks once, and looks for the expected sound
 * id in the list. The relic test sends a target and then an empty target, reading the tracker's
 * name after each, so the second send must clear what the first one set.
 */
package com.veldeno.eternity.client;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.Game;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.IMessage;
import com.veldeno.eternity.network.MsgOmen;
import com.veldeno.eternity.network.MsgRelicTarget;
import com.veldeno.eternity.network.MsgRift;
import com.veldeno.eternity.network.MsgTribunal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.host.HostExample;
import net.minecraftforge.registries.RegistryObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** The server's effect messages reach this client's handlers, which play their sounds and keep their state. */
class ClientEffectsTest {

	/** Every sound this client played since the test began (one listener for the class, removed at its end). */
	private static final List<ResourceLocation> played = new ArrayList<>();
	/**
	 * Only the sound's id is kept, so the assertions compare ids rather than event or sound
	 * objects.
	 */
	private static final Consumer<PlaySoundEvent> listener = event -> played.add(event.getSound().m_7904_());

	@BeforeAll
	static void listen() {
		Game.player();
		// NORMAL priority with false for cancelled events, so a sound cancelled by a
		// higher-priority listener is never recorded.
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlaySoundEvent.class, listener);
	}

	@AfterAll
	static void stopListening() {
		MinecraftForge.EVENT_BUS.unregister(listener);
	}

	@BeforeEach
	void nothingPlayedYet() {
		played.clear();
	}

	/**
	 * Each message is wrapped in a Supplier so it is built inside the test, after the game is up,
	 * not when JUnit collects the arguments; the rift case needs the live player's position at
	 * that moment.
	 */
	static Stream<Arguments> effects() {
		Game.player();
		return Stream.of(
				Arguments.of((Supplier<IMessage>) () -> new MsgOmen(3, 0), EternitySounds.FAR_REVERSE),
				Arguments.of((Supplier<IMessage>) () -> new MsgTribunal((byte) 3, 0), EternitySounds.RIFT_OPEN),
				Arguments.of((Supplier<IMessage>) () -> {
					ServerPlayer player = Game.player();
					return MsgRift.open(9001, player.m_20185_() + 20, player.m_20186_(), player.m_20189_(), 30F, 5L, 0);
				}, EternitySounds.RIFT_LOOP));
	}

	@ParameterizedTest
	@MethodSource("effects")
	void theMessagesEffectSoundsOnTheClient(Supplier<IMessage> message, RegistryObject<SoundEvent> sound) {
		EternityNetwork.send(message.get(), Game.player());
		// One tick is the wait given between the send and the check; on failure the message prints
		// the whole list, to show what played instead.
		HostExample.tick(1);
		assertTrue(played.contains(sound.get().m_11660_()), "played " + played);
	}

	@Test
	void theRelicTrackersTargetReachesTheClient() {
		ServerPlayer player = Game.player();
		EternityNetwork.send(new MsgRelicTarget(120, -40, "eternity:casket_of_ancient_winters"), player);
		HostExample.tick(1);
		String name = RelicTrackerAngle.targetName();
		assertTrue(name != null && !name.isEmpty(), "the client names what the tracker found: " + name);
		// The no-argument message means nothing was found, so after it arrives the tracker's name
		// must go back to null rather than keep the earlier target.
		MsgRelicTarget lost = new MsgRelicTarget();
		EternityNetwork.send(lost, player);
		HostExample.tick(1);
		assertNull(RelicTrackerAngle.targetName(), "nothing found, nothing named");
	}
}
