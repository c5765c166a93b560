/*
 * Carries one tickrate over the network as a single four-byte float. The no-argument constructors
 * let the receiving side build an empty message and fill it through fromBytes.
 */
package com.veldeno.eternity.lib.tickrate;

import com.veldeno.eternity.network.IMessage;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A tickrate in ticks per second. From the server it sets the client's rate; its
 * {@link Request} form goes from a client's keys to the server, asking for a new rate.
 */
public class TickrateMessage implements IMessage {

    /**
     * Stays 0 until it is set by the constructor or by fromBytes.
     */
    private float tickrate;

    public TickrateMessage() {
    }

    public TickrateMessage(float tickrate) {
        this.tickrate = tickrate;
    }

    public float getTickrate() {
        return tickrate;
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        this.tickrate = buf.readFloat();
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeFloat(this.tickrate);
    }

    /** Client to server: a rate picked with the tickrate keys. */
    public static class Request extends TickrateMessage {

        /**
         * Request adds no fields, so its bytes are the same as its parent's and only its class
         * tells the two apart.
         */
        public Request() {
        }

        public Request(float tickrate) {
            super(tickrate);
        }
    }
}
