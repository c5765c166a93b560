// Stand-in for Palladium: one configured ability as a power holder has it (its cooldown and property values).
// It is unlocked while all its unlocking conditions are met, and enabled while unlocked and all its enabling
// conditions are met; a condition whose type isn't registered is never met.
package net.threetag.palladium.power.ability;

import java.util.List;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.property.PalladiumProperty;

public class AbilityInstance {
    private final AbilityConfiguration configuration;
    private final IPowerHolder holder;
    public int maxCooldown;
    public int cooldown;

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
        return !this.configuration.hasUnreadUnlocking() && allMet(this.configuration.getUnlockingConditions());
    }

    public boolean isEnabled() {
        return isUnlocked() && !this.configuration.hasUnreadEnabling() && allMet(this.configuration.getEnablingConditions());
    }

    private boolean allMet(List<Condition> conditions) {
        if (conditions.isEmpty()) return true;
        DataContext context = DataContext.forAbility(this.holder.getEntity(), this);
        for (Condition condition : conditions)
            if (!condition.active(context)) return false;
        return true;
    }

    public <T> T getProperty(PalladiumProperty<T> property) {
        return this.configuration.get(property);
    }

    public AbilityReference getReference() {
        return new AbilityReference(this.holder.getPower().getId(), this.configuration.getId());
    }
}
