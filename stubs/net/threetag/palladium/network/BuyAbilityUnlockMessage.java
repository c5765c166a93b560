// Stand-in for Palladium: the client's request to buy an ability's unlock. The stand-in has no Palladium
// network, so send() reaches no server.
package net.threetag.palladium.network;

import net.threetag.palladium.power.ability.AbilityReference;

public class BuyAbilityUnlockMessage {
    private final AbilityReference reference;

    public BuyAbilityUnlockMessage(AbilityReference reference) {
        this.reference = reference;
    }

    public void send() {
    }
}
