// Stand-in for Palladium: client to server, the player pressed or released the key of one of its abilities; the
// server tells the ability's conditions, while the ability is unlocked.
package net.threetag.palladium.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilityUtil;

public class AbilityKeyPressedMessage {
    private final AbilityReference reference;
    private final boolean pressed;

    public AbilityKeyPressedMessage(AbilityReference reference, boolean pressed) {
        this.reference = reference;
        this.pressed = pressed;
    }

    AbilityKeyPressedMessage(FriendlyByteBuf buf) {
        this.reference = new AbilityReference(buf.m_130281_(), buf.m_130277_());
        this.pressed = buf.readBoolean();
    }

    void toBytes(FriendlyByteBuf buf) {
        buf.m_130085_(this.reference.powerId());
        buf.m_130070_(this.reference.abilityKey());
        buf.writeBoolean(this.pressed);
    }

    void handle(ServerPlayer player) {
        AbilityInstance instance = AbilityUtil.getInstance(player, this.reference.powerId(), this.reference.abilityKey());
        if (instance == null || !instance.isUnlocked()) return;
        IPowerHolder holder = instance.getHolder();
        for (Condition condition : instance.getConfiguration().getEnablingConditions()) {
            if (this.pressed) condition.onKeyPressed(player, instance, holder.getPower(), holder);
            else condition.onKeyReleased(player, instance, holder.getPower(), holder);
        }
    }
}
