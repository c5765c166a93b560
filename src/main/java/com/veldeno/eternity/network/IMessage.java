package com.veldeno.eternity.network;

import net.minecraft.network.FriendlyByteBuf;

/** A small packet with a payload, sent over the network. */
public interface IMessage {
	/**
	 * Must read the same fields, in the same order and with the same types, that toBytes writes.
	 * Any mismatch shifts every later field.
	 */
	void fromBytes(FriendlyByteBuf buf);

	void toBytes(FriendlyByteBuf buf);
}
