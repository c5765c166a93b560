/*
 * Packs every comet update into one fixed-layout message. type marks a full state sync, a hide or
 * a one-off event, and the factories sync, hide and event fill only the fields that case needs.
 * Unset fields keep 0 or false but are still written. Each message is therefore 47 bytes: three
 * single bytes, three doubles and five floats.
 */
package com.veldeno.eternity.network;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server → client. The comet's state, or a one-off comet event, in a single message.
 */
public class MsgComet implements IMessage {

	/** Per-tick state sync. */
	public static final byte SYNC = 0;
	/** Hides the comet. */
	public static final byte HIDE = 1;
	/**
	 * Event codes for type, passed to event().
	 */
	public static final byte APPEAR = 2;
	public static final byte HIT = 3;
	public static final byte REPELLED = 4;
	public static final byte FLARE = 5;
	public static final byte CRACK = 6;
	public static final byte SHATTER = 7;
	public static final byte DEPART = 8;
	public static final byte RELIC = 9;
	public static final byte RELIC_GONE = 10;

	/** Values of {@link #stage}. */
	public static final byte PASSING = 0;
	public static final byte CRACKING = 1;
	public static final byte DEPARTING = 2;

	/**
	 * SYNC, HIDE or an event code; it decides which of the other fields carry meaning.
	 */
	public byte type;
	/** The comet's stage (`PASSING`..`DEPARTING`). */
	public byte stage;
	/** Whether the comet is in space. */
	public boolean space;
	public double x, y, z;
	/** Velocity. */
	public float vx, vy, vz;
	public float radius;
	public float integrity;

	public MsgComet() {
	}

	private MsgComet(byte type, double x, double y, double z, float radius) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.z = z;
		this.radius = radius;
	}

	/** A state update. */
	public static MsgComet sync(byte stage, boolean space, double x, double y, double z, double vx, double vy, double vz, float radius, float integrity) {
		MsgComet m = new MsgComet(SYNC, x, y, z, radius);
		m.stage = stage;
		m.space = space;
		// Velocity is narrowed from double to float here, so it loses precision that the double
		// position keeps.
		m.vx = (float) vx;
		m.vy = (float) vy;
		m.vz = (float) vz;
		m.integrity = integrity;
		return m;
	}

	/** Hides the comet. */
	public static MsgComet hide() {
		// All numeric fields stay zero; only type matters.
		return new MsgComet(HIDE, 0, 0, 0, 0);
	}

	/** A one-off event at a position. */
	public static MsgComet event(byte type, boolean space, double x, double y, double z, float radius) {
		// stage, velocity and integrity stay zero for events.
		MsgComet m = new MsgComet(type, x, y, z, radius);
		m.space = space;
		return m;
	}

	@Override
	public void fromBytes(FriendlyByteBuf buf) {
		// Reads fields in exactly the order toBytes writes them, so any change must be made to
		// both methods.
		this.type = buf.readByte();
		this.stage = buf.readByte();
		this.space = buf.readBoolean();
		this.x = buf.readDouble();
		this.y = buf.readDouble();
		this.z = buf.readDouble();
		this.vx = buf.readFloat();
		this.vy = buf.readFloat();
		this.vz = buf.readFloat();
		this.radius = buf.readFloat();
		this.integrity = buf.readFloat();
	}

	@Override
	public void toBytes(FriendlyByteBuf buf) {
		buf.writeByte(this.type);
		buf.writeByte(this.stage);
		buf.writeBoolean(this.space);
		buf.writeDouble(this.x);
		buf.writeDouble(this.y);
		buf.writeDouble(this.z);
		buf.writeFloat(this.vx);
		buf.writeFloat(this.vy);
		buf.writeFloat(this.vz);
		buf.writeFloat(this.radius);
		buf.writeFloat(this.integrity);
	}
}
