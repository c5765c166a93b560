/*
 * Packs one cue into a fixed layout of a byte, an int and six doubles, 53 bytes in all, and
 * unpacks it in the same order. The sender sets the public fields through the constructor, and the
 * receiver reads them directly after fromBytes.
 */
package com.veldeno.eternity.network;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server to client: a visual cue of Eternity or a cosmic power, played at x, y, z. The type picks
 * the cue; a, b and c carry its second point or its numbers (for the stare, a is its length in
 * ticks). entityId is the source, or -1 when there is none.
 */
public class MsgCue implements IMessage {

    /**
     * Kept in a byte, so at most 256 distinct cue types fit.
     */
    public byte type;
    public int entityId;
    public double x;
    public double y;
    public double z;
    public double a;
    public double b;
    public double c;

    public MsgCue() {
    }

    public MsgCue(byte type, int entityId, double x, double y, double z, double a, double b, double c) {
        this.type = type;
        this.entityId = entityId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.a = a;
        this.b = b;
        this.c = c;
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        // Reads follow the exact order of toBytes, so moving or adding a field means changing both
        // methods together.
        type = buf.readByte();
        entityId = buf.readInt();
        x = buf.readDouble();
        y = buf.readDouble();
        z = buf.readDouble();
        a = buf.readDouble();
        b = buf.readDouble();
        c = buf.readDouble();
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeByte(type);
        buf.writeInt(entityId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeDouble(a);
        buf.writeDouble(b);
        buf.writeDouble(c);
    }
}
