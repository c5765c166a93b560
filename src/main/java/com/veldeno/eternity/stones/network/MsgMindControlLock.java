/*
 * Reports whether mind control is locked and how many ticks remain, written and read as a boolean
 * followed by an int.
 */
package com.veldeno.eternity.stones.network;

import net.minecraft.network.FriendlyByteBuf;

/** Lock state with its remaining ticks. */
public class MsgMindControlLock implements StoneMessage {

    public boolean locked;
    public int remainingTicks;

    public MsgMindControlLock() {
    }

    public MsgMindControlLock(boolean locked, int remainingTicks) {
        this.locked = locked;
        this.remainingTicks = remainingTicks;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(locked);
        buf.writeInt(remainingTicks);
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        locked = buf.readBoolean();
        remainingTicks = buf.readInt();
    }
}
