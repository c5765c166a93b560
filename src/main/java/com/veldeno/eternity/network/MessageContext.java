package com.veldeno.eternity.network;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Context of a received packet. Packets to the server without a sending player are skipped,
 * so handlers there always see a player.
 */
public final class MessageContext {
	private final NetworkEvent.Context context;

	public MessageContext(NetworkEvent.Context context) {
		this.context = context;
	}

	/** The sending player. Non-null on the server. */
	@Nullable
	public ServerPlayer getServerPlayer() {
		// On the server this is always the sender. Packets received without one never reach a
		// handler.
		return this.context.getSender();
	}

	/** @see #getServerPlayer() */
	@Nullable
	public ServerPlayer getSender() {
		// Same value as getServerPlayer.
		return this.context.getSender();
	}

	/** Whether this packet is being received on the client. */
	public boolean isClientSide() {
		// Decided from the packet's direction, not from the current thread.
		return this.context.getDirection().getReceptionSide().isClient();
	}

	/** The raw context. */
	public NetworkEvent.Context raw() {
		return this.context;
	}
}
