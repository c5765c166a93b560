/*
 * Adds UUID helpers for Stones messages: writeUuid puts the two 64-bit halves in order and
 * readUuid takes them back in that order, so a UUID costs sixteen bytes.
 */
package com.veldeno.eternity.stones.network;

import com.veldeno.eternity.network.IMessage;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

/**
 * A message of the Stones system. Those sent to a client are handed to
 * {@code StonesClient.handle}.
 */
public interface StoneMessage extends IMessage {

    /** Writes the UUID as two longs, most significant first. */
    static void writeUuid(ByteBuf buf, UUID id) {
        buf.writeLong(id.getMostSignificantBits());
        buf.writeLong(id.getLeastSignificantBits());
    }

    static UUID readUuid(ByteBuf buf) {
        return new UUID(buf.readLong(), buf.readLong());
    }
}
