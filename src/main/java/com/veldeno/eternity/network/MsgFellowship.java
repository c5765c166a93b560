/*
 * Sends a Fellowship compound tag and an open flag to the client, writing the flag first and then
 * the tag.
 */
package com.veldeno.eternity.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/** Server → client. The Fellowship tag and whether to open its window. */
public class MsgFellowship implements IMessage {
	public CompoundTag tag = new CompoundTag();
	public boolean open;

	public MsgFellowship() {
	}

	public MsgFellowship(CompoundTag tag, boolean open) {
		this.tag = tag;
		this.open = open;
	}

	@Override
	public void fromBytes(FriendlyByteBuf buf) {
		this.open = buf.readBoolean();
		// If the read returns null, an empty tag is used, so tag is never null after decoding.
		CompoundTag t = buf.m_130260_();
		this.tag = t != null ? t : new CompoundTag();
	}

	@Override
	public void toBytes(FriendlyByteBuf buf) {
		buf.writeBoolean(this.open);
		buf.m_130079_(this.tag);
	}
}
