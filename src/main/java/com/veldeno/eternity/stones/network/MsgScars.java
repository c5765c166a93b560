package com.veldeno.eternity.stones.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

/** Scar values for a player's right and left side, plus an optional {@link #flare}:
 *  {@link #NO_FLARE}, {@link #FLARE_RIGHT} or {@link #FLARE_LEFT}. */
public class MsgScars implements StoneMessage {
	public static final int NO_FLARE = 0, FLARE_RIGHT = 1, FLARE_LEFT = 2;

	public UUID player;
	public float right, left;
	public int flare;

	public MsgScars() {
	}

	public MsgScars(UUID player, float right, float left, int flare) {
		this.player = player;
		this.right = right;
		this.left = left;
		this.flare = flare;
	}

	@Override
	public void toBytes(ByteBuf buf) {
		StoneMessage.writeUuid(buf, player);
		buf.writeFloat(right);
		buf.writeFloat(left);
		// Only the low 8 bits are written and readByte sign-extends, so flare survives the trip
		// only within -128..127. The three constants fit.
		buf.writeByte(flare);
	}

	@Override
	public void fromBytes(ByteBuf buf) {
		// Reads must follow the write order in toBytes: uuid, right, left, flare.
		player = StoneMessage.readUuid(buf);
		right = buf.readFloat();
		left = buf.readFloat();
		flare = buf.readByte();
	}
}
