// Stand-in for Palladium: server to client, the ids of the powers an entity has now; the client's copy of the
// entity keeps those (made from the powers the client knows) and drops the rest.
package net.threetag.palladium.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.power.DefaultPowerHolder;
import net.threetag.palladium.power.IPowerValidator;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerManager;

public class SyncPowersMessage {
    private final int entityId;
    private final List<ResourceLocation> powers;

    public SyncPowersMessage(int entityId, List<ResourceLocation> powers) {
        this.entityId = entityId;
        this.powers = powers;
    }

    SyncPowersMessage(FriendlyByteBuf buf) {
        this.entityId = buf.m_130242_();
        this.powers = new ArrayList<>();
        for (int i = buf.m_130242_(); i > 0; i--) this.powers.add(buf.m_130281_());
    }

    void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(this.entityId);
        buf.m_130130_(this.powers.size());
        for (ResourceLocation id : this.powers) buf.m_130085_(id);
    }

    void handle() {
        Minecraft mc = Minecraft.m_91087_();
        Entity entity = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(this.entityId);
        if (!(entity instanceof LivingEntity living)) return;
        PowerManager.getPowerHandler(living).ifPresent(handler -> {
            handler.getPowerHolders().keySet().retainAll(this.powers);
            for (ResourceLocation id : this.powers) {
                Power power = PowerManager.getInstance(true).getPower(id);
                if (power != null && !handler.getPowerHolders().containsKey(id))
                    handler.getPowerHolders().put(id, new DefaultPowerHolder(living, power, IPowerValidator.ALWAYS_ACTIVE));
            }
        });
        if (living == mc.f_91074_) AbilityBarRenderer.updateCurrentList();
    }
}
