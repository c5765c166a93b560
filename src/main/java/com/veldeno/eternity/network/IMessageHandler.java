package com.veldeno.eternity.network;

/** Handles a received packet. Runs on the game thread. */
public interface IMessageHandler<M extends IMessage> {
	/**
	 * For client-to-server packets this is called only when a sending player exists.
	 */
	void onMessage(M message, MessageContext ctx);
}
