package com.veldeno.eternity.lib.lucraft.superpowers.network;

import com.veldeno.eternity.mixin.palladium.ClientPowerManagerAccessor;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.power.Power;

/**
 * Server to client: hands the client one dynamically built palladium power, put into the
 * client power manager by {@link #handleClient}. See {@link LucraftNetwork} for the channel.
 */
public class MessageAddPower {

    /**
     * The power shipped.
     */
    public Power power;

    /**
     * For {@link LucraftNetwork}'s decoder to instantiate.
     */
    public MessageAddPower() {}

    /**
     * @param power The palladium power for the client to pick up.
     */
    public MessageAddPower(Power power) {
        this.power = power;
    }

    /**
     * Writes the power's id and the power into the buffer.
     * @param buf The buffer the power is written to by net code.
     */
    public void toBytes(FriendlyByteBuf buf) {
        // The id goes before the power body because fromBytes needs it first to rebuild the power.
        // Both methods must keep this order.
        buf.m_130085_(power.getId());
        this.power.toBuffer(buf);
    }

    /**
     * Parses the power from the bytes sent by net code.
     * @param buf The buffer containing the power.
     */
    public void fromBytes(FriendlyByteBuf buf) {
        ResourceLocation id = buf.m_130281_();
        this.power = Power.fromBuffer(id, buf);
    }

    /**
     * Stores {@link #power} into the client power manager's power map.
     * Only called when the net code decides to run this on the client side.
     */
    public void handleClient() {
        // A power already stored under the same id is replaced, so resending a rebuilt power
        // updates the client's copy.
        ClientPowerManagerAccessor.eternity$getPowers().put(power.getId(), power);
    }

}
