// Stand-in for Palladium: server to client, the powers the server loaded from its data (each as its JSON); the
// client keeps them by id.
package net.threetag.palladium.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.threetag.palladium.power.ClientPowerManager;
import net.threetag.palladium.power.Power;

public class SyncPowerListMessage {
    private final Collection<Power> powers;

    public SyncPowerListMessage(Collection<Power> powers) {
        this.powers = powers;
    }

    SyncPowerListMessage(FriendlyByteBuf buf) {
        this.powers = new ArrayList<>();
        for (int i = buf.m_130242_(); i > 0; i--) this.powers.add(Power.fromBuffer(buf.m_130281_(), buf));
    }

    void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(this.powers.size());
        for (Power power : this.powers) {
            buf.m_130085_(power.getId());
            power.toBuffer(buf);
        }
    }

    void handle() {
        ClientPowerManager.put(this.powers);
    }
}
