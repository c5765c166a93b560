/*
 * Tells clients that the rift with a given id opens or closes. Both sides branch on the action
 * byte: OPEN adds position, height, seed and flags after the id and action, while CLOSE sends only
 * those two, so both methods must test the same condition at the same point.
 */
package com.veldeno.eternity.network;

import net.minecraft.network.FriendlyByteBuf;

/** Server to client: a rift opens or closes. */
public class MsgRift implements IMessage {

    public static final byte OPEN = 0;
    public static final byte CLOSE = 1;

    /**
     * These bit flags combine, so setting both gives 3. They are written as a single byte, so only
     * the low eight bits reach the client.
     */
    public static final int FLAG_FINALE = 1;
    public static final int FLAG_SKY_FRACTURE = 2;

    public int id;
    public byte action;
    public double x;
    public double y;
    public double z;
    public float height;
    public long seed;
    public int flags;

    /**
     * An OPEN message is 42 bytes on the wire: 4 for id, 1 for action, 24 for the position, 4 for
     * height, 8 for seed and 1 for flags.
     */
    public static MsgRift open(int id, double x, double y, double z, float height, long seed, int flags) {
        MsgRift msg = new MsgRift();
        msg.id = id;
        msg.action = OPEN;
        msg.x = x;
        msg.y = y;
        msg.z = z;
        msg.height = height;
        msg.seed = seed;
        msg.flags = flags;
        return msg;
    }

    /**
     * The position fields stay at zero and are not sent, so a CLOSE message is five bytes.
     */
    public static MsgRift close(int id) {
        MsgRift msg = new MsgRift();
        msg.id = id;
        msg.action = CLOSE;
        return msg;
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        id = buf.readInt();
        action = buf.readByte();
        if (action == OPEN) {
            x = buf.readDouble();
            y = buf.readDouble();
            z = buf.readDouble();
            height = buf.readFloat();
            seed = buf.readLong();
            flags = buf.readByte();
        }
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(id);
        buf.writeByte(action);
        if (action == OPEN) {
            buf.writeDouble(x);
            buf.writeDouble(y);
            buf.writeDouble(z);
            buf.writeFloat(height);
            buf.writeLong(seed);
            buf.writeByte(flags);
        }
    }
}
