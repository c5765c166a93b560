/*
 * Sends gauntlet fight boss-bar updates to the client as a type byte, the rival's entity id and an
 * int value, nine bytes in all.
 */
package com.veldeno.eternity.network;

import net.minecraft.network.FriendlyByteBuf;

/** Server → client: the gauntlet fight's boss bar. */
public class MsgGauntletFight implements IMessage {
	/**
	 * Values for type.
	 */
	public static final byte START = 0;
	public static final byte BAR = 1;
	public static final byte END = 2;
	public static final byte WHITE = 3;

	public byte type;
	/** Rival entity id. */
	public int id;
	/**
	 * What it means depends on type.
	 */
	public int value;

	public MsgGauntletFight() {
	}

	public MsgGauntletFight(byte type, int id, int value) {
		this.type = type;
		this.id = id;
		this.value = value;
	}

	@Override
	public void fromBytes(FriendlyByteBuf buf) {
		this.type = buf.readByte();
		this.id = buf.readInt();
		this.value = buf.readInt();
	}

	@Override
	public void toBytes(FriendlyByteBuf buf) {
		buf.writeByte(this.type);
		buf.writeInt(this.id);
		buf.writeInt(this.value);
	}
}
