/*
 * Tells the client whether a presence is near, where it is and two state flags, in 27 bytes: a
 * boolean, three doubles and two more booleans, in constructor order.
 */
package com.veldeno.eternity.network;

import net.minecraft.network.FriendlyByteBuf;

/** Server to client: whether a presence is near, where it is, and its state. */
public class MsgPresence implements IMessage {

    /**
     * The position is always written, even when present is false, so the receiver gets whatever x,
     * y and z held; a default instance sends zeros.
     */
    public boolean present;
    public double x;
    public double y;
    public double z;
    public boolean hunted;
    public boolean space;

    public MsgPresence() {
    }

    public MsgPresence(boolean present, double x, double y, double z, boolean hunted, boolean space) {
        this.present = present;
        this.x = x;
        this.y = y;
        this.z = z;
        this.hunted = hunted;
        this.space = space;
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        present = buf.readBoolean();
        x = buf.readDouble();
        y = buf.readDouble();
        z = buf.readDouble();
        hunted = buf.readBoolean();
        space = buf.readBoolean();
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(present);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeBoolean(hunted);
        buf.writeBoolean(space);
    }
}
