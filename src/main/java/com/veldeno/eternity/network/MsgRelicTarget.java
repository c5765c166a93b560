/*
 * Sends the tracked relic's horizontal position and item name to the client. The three-argument
 * constructor always sets found, while the default one sends found as false with zero coordinates.
 */
package com.veldeno.eternity.network;

import net.minecraft.network.FriendlyByteBuf;

/** Server to client: where the tracked relic lies, if one was found. */
public class MsgRelicTarget implements IMessage {

    public boolean found;
    public double x;
    public double z;
    public String item = "";

    public MsgRelicTarget() {
    }

    public MsgRelicTarget(double x, double z, String item) {
        this.found = true;
        this.x = x;
        this.z = z;
        this.item = item;
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        found = buf.readBoolean();
        x = buf.readDouble();
        z = buf.readDouble();
        // The item is sent as a string, so it must be non-null when written. Only x and z travel,
        // with no height.
        item = buf.m_130277_();
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(found);
        buf.writeDouble(x);
        buf.writeDouble(z);
        buf.m_130070_(item);
    }
}
