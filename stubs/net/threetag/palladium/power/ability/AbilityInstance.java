// Stand-in for Palladium: one configured ability as a power holder has it (its cooldown and property values).
// On the server it is unlocked while all its unlocking conditions are met, and enabled while unlocked and all its
// enabling conditions are met; a condition whose type isn't registered is never met. The client's copy holds what
// the server last sent of both, which the server sends its clients when it changes. Each tick, on either side, its type
// is told when it turns on or off, then ticks.
package net.threetag.palladium.power.ability;

import java.util.List;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.PacketDistributor;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.network.AbilityStateMessage;
import net.threetag.palladium.network.PalladiumNetwork;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.property.PalladiumProperty;

public class AbilityInstance {
    private final AbilityConfiguration configuration;
    private final IPowerHolder holder;
    public int maxCooldown;
    public int cooldown;
    /** Set by its key conditions: the key is held, toggled on, or was pressed (for one tick). */
    public boolean keyEnabled;
    private boolean unlocked;
    private boolean enabled;
    /** On the client: the enabled state its server last sent, which its next tick takes. */
    private boolean sentEnabled;

    public AbilityInstance(AbilityConfiguration configuration, IPowerHolder holder) {
        this.configuration = configuration;
        this.holder = holder;
    }

    public AbilityConfiguration getConfiguration() {
        return this.configuration;
    }

    public IPowerHolder getHolder() {
        return this.holder;
    }

    public boolean isUnlocked() {
        if (clientSide()) return this.unlocked;
        return !this.configuration.hasUnreadUnlocking() && allMet(this.configuration.getUnlockingConditions());
    }

    public boolean isEnabled() {
        if (clientSide()) return this.sentEnabled;
        return isUnlocked() && !this.configuration.hasUnreadEnabling() && allMet(this.configuration.getEnablingConditions());
    }

    private boolean clientSide() {
        return this.holder.getEntity() != null && this.holder.getEntity().m_9236_().f_46443_;
    }

    private boolean allMet(List<Condition> conditions) {
        if (conditions.isEmpty()) return true;
        DataContext context = DataContext.forAbility(this.holder.getEntity(), this);
        for (Condition condition : conditions)
            if (!condition.active(context)) return false;
        return true;
    }

    public void tick(LivingEntity entity) {
        if (this.cooldown > 0) this.cooldown--;
        boolean unlocked = isUnlocked(), enabled = isEnabled();
        if (!clientSide() && (unlocked != this.unlocked || enabled != this.enabled))
            PalladiumNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                    new AbilityStateMessage(entity.m_19879_(), getReference(), unlocked, enabled));
        this.unlocked = unlocked;
        Ability ability = this.configuration.getAbility();
        if (enabled != this.enabled) {
            this.enabled = enabled;
            if (enabled) ability.firstTick(entity, this, this.holder, true);
            else ability.lastTick(entity, this, this.holder, false);
        }
        ability.tick(entity, this, this.holder, enabled);
        for (Condition condition : this.configuration.getEnablingConditions())
            if (condition.needsKey() && condition.getKeyPressType() == AbilityConfiguration.KeyPressType.ACTION) this.keyEnabled = false;
    }

    /** The client's copy takes the state its server sent. */
    public void setState(boolean unlocked, boolean enabled) {
        this.unlocked = unlocked;
        this.sentEnabled = enabled;
    }

    public <T> T getProperty(PalladiumProperty<T> property) {
        return this.configuration.get(property);
    }

    public AbilityReference getReference() {
        return new AbilityReference(this.holder.getPower().getId(), this.configuration.getId());
    }
}
