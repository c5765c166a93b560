/*
 * Carries a finale stage code, a dimension key, a position and a per-stage level from server to
 * client. stage is an int in memory but travels as a single byte.
 */
package com.veldeno.eternity.network;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Server → client. A stage of the finale at a position in a dimension. */
public class MsgFinale implements IMessage {

	public static final int FRACTURE = 0;
	public static final int UNRAVEL = 1;
	public static final int COLLAPSE = 2;
	public static final int SUPERNOVA = 3;
	public static final int SILENCE = 4;
	public static final int AFTERMATH = 5;
	public static final int END = 6;
	public static final int CONTAIN = 7;
	public static final int SAVED = 8;
	public static final int UNMAKING = 9;
	public static final int OBLIVION = 10;
	public static final int VOID = 11;

	public int stage;
	/**
	 * Defaults to Level.f_46428_ so toBytes always has a key to write, even after the no-argument
	 * constructor.
	 */
	public ResourceKey<Level> dimension = Level.f_46428_;
	public double x, y, z;
	/** Per-stage value; 0 unless given. */
	public float level;

	public MsgFinale() {
	}

	public MsgFinale(int stage, ResourceKey<Level> dimension, double x, double y, double z) {
		this(stage, dimension, x, y, z, 0);
	}

	public MsgFinale(int stage, ResourceKey<Level> dimension, double x, double y, double z, float level) {
		this.stage = stage;
		this.dimension = dimension;
		this.x = x;
		this.y = y;
		this.z = z;
		this.level = level;
	}

	@Override public void fromBytes(FriendlyByteBuf buf) {
		// readByte sign-extends, so a stage above 127 would come back negative. All the codes
		// defined here fit in 0..11.
		this.stage = buf.readByte();
		// Reads the dimension key against the registry Registries.f_256858_; toBytes writes it
		// with the matching call.
		this.dimension = buf.m_236801_(Registries.f_256858_);
		this.x = buf.readDouble();
		this.y = buf.readDouble();
		this.z = buf.readDouble();
		this.level = buf.readFloat();
	}

	@Override public void toBytes(FriendlyByteBuf buf) {
		buf.writeByte(this.stage);
		buf.m_236858_(this.dimension);
		buf.writeDouble(this.x);
		buf.writeDouble(this.y);
		buf.writeDouble(this.z);
		buf.writeFloat(this.level);
	}
}
