/*
 * Sends one player's soul state, keyed by UUID, from server to clients. Optional parts sit behind
 * boolean flags: the body id and its look tag travel together only when a body is set, and the
 * death position only when one is known. grown and total are variable-length ints, and fromBytes
 * must read in exactly the order toBytes writes.
 */
package com.veldeno.eternity.network;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/** Server to client: one player's soul state. */
public class MsgSoul implements IMessage {

    public UUID player;
    public boolean forsaken;
    public boolean ghost;
    @Nullable
    public ResourceLocation body;
    /**
     * Starts as an empty tag so that a received message without a body still has a non-null look.
     */
    public CompoundTag look = new CompoundTag();

    public int grown;
    public int total;
    public boolean growing;

    @Nullable
    public BlockPos deathPos;

    public byte fx;

    public MsgSoul() {
    }

    public MsgSoul(UUID player, boolean forsaken, boolean ghost, @Nullable ResourceLocation body, CompoundTag look,
                   int grown, int total, boolean growing, @Nullable BlockPos deathPos, byte fx) {
        this.player = player;
        this.forsaken = forsaken;
        this.ghost = ghost;
        this.body = body;
        this.look = look;
        this.grown = grown;
        this.total = total;
        this.growing = growing;
        this.deathPos = deathPos;
        this.fx = fx;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(player);
        buf.writeBoolean(forsaken);
        buf.writeBoolean(ghost);
        buf.writeBoolean(body != null);
        if (body != null) {
            buf.m_130085_(body);
            // look is sent only together with a body, so a look set without a body never reaches
            // the client.
            buf.m_130079_(look);
        }
        buf.m_130130_(grown);
        buf.m_130130_(total);
        buf.writeBoolean(growing);
        buf.writeBoolean(deathPos != null);
        if (deathPos != null) {
            buf.m_130064_(deathPos);
        }
        buf.writeByte(fx);
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        player = buf.m_130259_();
        forsaken = buf.readBoolean();
        ghost = buf.readBoolean();
        if (buf.readBoolean()) {
            body = buf.m_130281_();
            CompoundTag tag = buf.m_130260_();
            // Reading the tag can yield null, so an empty tag takes its place and look stays
            // non-null.
            look = tag == null ? new CompoundTag() : tag;
        }
        grown = buf.m_130242_();
        total = buf.m_130242_();
        growing = buf.readBoolean();
        if (buf.readBoolean()) {
            deathPos = buf.m_130135_();
        }
        fx = buf.readByte();
    }
}
