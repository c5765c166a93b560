/*
 * Message holding a start flag and the holder's UUID, written flag first and then the UUID.
 */
package com.veldeno.eternity.stones.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public class MsgPowerUp implements StoneMessage {

    /**
     * Not serialized; both sides read this constant from the class itself.
     */
    public static final int DURATION = 400;

    public boolean start;
    public UUID holder;

    public MsgPowerUp() {}

    public MsgPowerUp(boolean start, UUID holder) {
        this.start = start;
        this.holder = holder;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(start);
        StoneMessage.writeUuid(buf, holder);
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        // Must read in toBytes order, boolean before UUID, or the UUID bytes would be misread.
        start = buf.readBoolean();
        holder = StoneMessage.readUuid(buf);
    }
}
