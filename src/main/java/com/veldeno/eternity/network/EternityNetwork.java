/*
 * Builds one Forge SimpleChannel, registers each message type on it, and offers helpers that send
 * to the server, one player, a player and their trackers, a dimension, everyone, or a radius. init
 * assigns packet ids from the shared counter id, so client and server must both run it with the
 * same list in the same order. Decoding creates a fresh instance from the factory and fills it
 * through fromBytes. Client-bound messages then go to Eternity.proxy.receive on the main thread.
 * Server-bound ones go to their own handler, but only when a sending player exists.
 */
package com.veldeno.eternity.network;

import com.veldeno.eternity.Eternity;
import com.veldeno.eternity.stones.network.MsgMindControlAct;
import com.veldeno.eternity.stones.network.MsgMindControlAura;
import com.veldeno.eternity.stones.network.MsgMindControlCast;
import com.veldeno.eternity.stones.network.MsgMindControlEntries;
import com.veldeno.eternity.stones.network.MsgMindControlLock;
import com.veldeno.eternity.stones.network.MsgMindControlMenu;
import com.veldeno.eternity.stones.network.MsgMindControlResistance;
import com.veldeno.eternity.stones.network.MsgMindControlResult;
import com.veldeno.eternity.stones.network.MsgPowerUp;
import com.veldeno.eternity.stones.network.MsgSnapEffect;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The simple channel. All networking goes through here.
 */
public final class EternityNetwork {
	/**
	 * The channel accepts a peer only if it reports exactly this string, so changing it stops
	 * older clients and servers from connecting.
	 */
	private static final String VERSION = "1";

	public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
		new ResourceLocation("eternity", "main"),
		() -> VERSION,
		serverVersion -> VERSION.equals(serverVersion),
		clientVersion -> VERSION.equals(clientVersion));

	/**
	 * Next packet discriminator. Each registration takes the current value and advances it by one.
	 */
	private static int id = 0;

	private EternityNetwork() {
	}

	/** Registers all packets. Order matters: it defines the packet ids on both ends. */
	public static void init() {
		// Reset so that calling init again starts at 0 instead of continuing past the last id:
		// MsgPresence gets 0, MsgRift gets 1, and so on.
		id = 0;
		client(MsgPresence.class, MsgPresence::new);
		client(MsgRift.class, MsgRift::new);
		client(MsgOmen.class, MsgOmen::new);
		client(MsgCue.class, MsgCue::new);
		client(MsgFinale.class, MsgFinale::new);
		client(MsgRelicTarget.class, MsgRelicTarget::new);
		client(MsgOpenRiftGate.class, MsgOpenRiftGate::new);
		server(MsgTearRift.class, MsgTearRift::new, new MsgTearRift.Handler());
		client(MsgComet.class, MsgComet::new);
		server(MsgStrikeComet.class, MsgStrikeComet::new, new MsgStrikeComet.Handler());
		client(MsgTribunal.class, MsgTribunal::new);
		server(MsgTribunalAnswer.class, MsgTribunalAnswer::new, new MsgTribunalAnswer.Handler());
		client(MsgTribunalFx.class, MsgTribunalFx::new);
		server(MsgStrikeTribunal.class, MsgStrikeTribunal::new, new MsgStrikeTribunal.Handler());
		client(MsgInBetweener.class, MsgInBetweener::new);
		server(MsgInBetweenerAct.class, MsgInBetweenerAct::new, new MsgInBetweenerAct.Handler());
		server(MsgArmorCommand.class, MsgArmorCommand::new, new MsgArmorCommand.Handler());
		server(MsgSpearStrike.class, MsgSpearStrike::new, new MsgSpearStrike.Handler());
		server(MsgArmorButton.class, MsgArmorButton::new, new MsgArmorButton.Handler());
		client(MsgGrandmaster.class, MsgGrandmaster::new);
		server(MsgGrandmasterAct.class, MsgGrandmasterAct::new, new MsgGrandmasterAct.Handler());
		client(MsgStory.class, MsgStory::new);
		server(MsgStoryAct.class, MsgStoryAct::new, new MsgStoryAct.Handler());
		client(MsgPowerUp.class, MsgPowerUp::new);
		client(MsgSnapEffect.class, MsgSnapEffect::new);
		client(MsgMindControlEntries.class, MsgMindControlEntries::new);
		client(MsgMindControlAura.class, MsgMindControlAura::new);
		client(MsgMindControlLock.class, MsgMindControlLock::new);
		client(MsgMindControlMenu.class, MsgMindControlMenu::new);
		client(MsgMindControlResistance.class, MsgMindControlResistance::new);
		client(MsgMindControlResult.class, MsgMindControlResult::new);
		client(MsgMindControlCast.class, MsgMindControlCast::new);
		server(MsgMindControlAct.class, MsgMindControlAct::new, new MsgMindControlAct.Handler());
		client(MsgGauntletFight.class, MsgGauntletFight::new);
		client(MsgFellowship.class, MsgFellowship::new);
		server(MsgFellowshipAct.class, MsgFellowshipAct::new, new MsgFellowshipAct.Handler());
		client(MsgSoul.class, MsgSoul::new);
		server(MsgPossess.class, MsgPossess::new, new MsgPossess.Handler());
		client(MsgSynthMenu.class, MsgSynthMenu::new);
		server(MsgSynthAct.class, MsgSynthAct::new, new MsgSynthAct.Handler());
		server(MsgSynthProgram.class, MsgSynthProgram::new, new MsgSynthProgram.Handler());
		client(MsgSynthSelf.class, MsgSynthSelf::new);
		// Appending new types after this line keeps every earlier id unchanged. Inserting one
		// above it shifts every later id.
		server(MsgSynthSelfAct.class, MsgSynthSelfAct::new, new MsgSynthSelfAct.Handler());
	}

	/**
	 * Registers a server-to-client message. The consumer ignores the Forge context and passes only
	 * the decoded message to the proxy.
	 */
	private static <M extends IMessage> void client(Class<M> type, Supplier<M> factory) {
		CHANNEL.messageBuilder(type, id++, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(IMessage::toBytes)
			.decoder(buf -> read(factory, buf))
			// hand off to the proxy
			.consumerMainThread((msg, ctx) -> Eternity.proxy.receive(msg))
			.add();
	}

	/**
	 * Registers a client-to-server message with its own handler, which receives a MessageContext
	 * wrapping Forge's context.
	 */
	private static <M extends IMessage> void server(Class<M> type, Supplier<M> factory, IMessageHandler<M> handler) {
		CHANNEL.messageBuilder(type, id++, NetworkDirection.PLAY_TO_SERVER)
			.encoder(IMessage::toBytes)
			.decoder(buf -> read(factory, buf))
			.consumerMainThread((msg, ctx) -> {
				// skip packets without a sending player
				if (ctx.get().getSender() != null) {
					// Because of the null check above, handlers can call getServerPlayer without
					// testing it for null.
					handler.onMessage(msg, new MessageContext(ctx.get()));
				}
			})
			.add();
	}

	/**
	 * The factory must return a new empty instance on each call. fromBytes fills that instance, so
	 * a factory returning one shared object would mix packets together.
	 */
	private static <M extends IMessage> M read(Supplier<M> factory, FriendlyByteBuf buf) {
		M msg = factory.get();
		msg.fromBytes(buf);
		return msg;
	}

	/** Sends a message to the server. */
	public static void sendToServer(IMessage message) {
		CHANNEL.sendToServer(message);
	}

	/** Sends a message to one player. */
	public static void send(IMessage message, ServerPlayer player) {
		CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
	}

	/** Sends a message to the player and everyone tracking them. */
	public static void sendTrackingAndSelf(IMessage message, ServerPlayer player) {
		CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), message);
	}

	/** Sends a message to everyone in a dimension. */
	public static void sendToDimension(IMessage message, ResourceKey<Level> dimension) {
		CHANNEL.send(PacketDistributor.DIMENSION.with(() -> dimension), message);
	}

	/** Sends a message to all players. */
	public static void sendToAll(IMessage message) {
		CHANNEL.send(PacketDistributor.ALL.noArg(), message);
	}

	/** Sends a message to all players within a distance of a point. */
	public static void sendAround(IMessage message, ResourceKey<Level> dimension, double x, double y, double z, double range) {
		// range is the distance from (x, y, z) within the given dimension.
		CHANNEL.send(PacketDistributor.NEAR.with(PacketDistributor.TargetPoint.p(x, y, z, range, dimension)), message);
	}
}
