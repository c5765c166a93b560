// Stand-in for Palladium: server to client, whether one ability of an entity is unlocked and enabled now; the
// client's copy of the ability takes that state.
package net.threetag.palladium.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilityUtil;

public class AbilityStateMessage {
    private final int entityId;
    private final AbilityReference reference;
    private final boolean unlocked;
    private final boolean enabled;

    public AbilityStateMessage(int entityId, AbilityReference reference, boolean unlocked, boolean enabled) {
        this.entityId = entityId;
        this.reference = reference;
        this.unlocked = unlocked;
        this.enabled = enabled;
    }

    AbilityStateMessage(FriendlyByteBuf buf) {
        this(buf.m_130242_(), new AbilityReference(buf.m_130281_(), buf.m_130277_()), buf.readBoolean(), buf.readBoolean());
    }

    void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(this.entityId);
        buf.m_130085_(this.reference.powerId());
        buf.m_130070_(this.reference.abilityKey());
        buf.writeBoolean(this.unlocked);
        buf.writeBoolean(this.enabled);
    }

    void handle() {
        Minecraft mc = Minecraft.m_91087_();
        Entity entity = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(this.entityId);
        AbilityInstance instance = entity instanceof LivingEntity living ? AbilityUtil.getInstance(living, this.reference.powerId(), this.reference.abilityKey()) : null;
        if (instance != null) instance.setState(this.unlocked, this.enabled);
    }
}
