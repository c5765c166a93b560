/*
 * Serializes a float charge then a boolean flag; fromBytes reads them back in that same order, so
 * both methods must change together.
 */
package com.veldeno.eternity.stones.network;

import io.netty.buffer.ByteBuf;

/** Carries the time stone charge and whether it is {@link #depleted}. */
public class MsgTimeStoneCharge implements StoneMessage {
	public float charge;
	public boolean depleted;

	/**
	 * Leaves both fields at defaults until fromBytes fills them.
	 */
	public MsgTimeStoneCharge() {
	}

	public MsgTimeStoneCharge(float charge, boolean depleted) {
		this.charge = charge;
		this.depleted = depleted;
	}

	@Override
	public void toBytes(ByteBuf buf) {
		buf.writeFloat(charge);
		buf.writeBoolean(depleted);
	}

	@Override
	public void fromBytes(ByteBuf buf) {
		charge = buf.readFloat();
		depleted = buf.readBoolean();
	}
}
