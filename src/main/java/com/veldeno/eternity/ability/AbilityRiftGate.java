package com.veldeno.eternity.ability;

import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgOpenRiftGate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** The Rift Gate: asks the player's client to open the gate; the cooldown is set through {@link #spend()}. */
public class AbilityRiftGate extends AbilityCosmic {

    public AbilityRiftGate(LivingEntity entity) {
        super(entity, "rift_gate");
    }

    @Override
    protected boolean use() {
        // A player that is not a ServerPlayer gets no message.
        if (entity instanceof ServerPlayer)
            EternityNetwork.send(new MsgOpenRiftGate(), (ServerPlayer) entity);
        // This returns false whether or not the message was sent. The cooldown starts only through
        // spend().
        return false;
    }

    /** Starts the full cooldown. */
    public void spend() { setCooldown(getMaxCooldown()); }
}
