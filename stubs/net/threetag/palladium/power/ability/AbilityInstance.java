// Stand-in for Palladium: one configured ability as a power holder has it (unlocked/enabled state,
// cooldown, per-instance property values).
package net.threetag.palladium.power.ability;

import java.util.HashMap;
import java.util.Map;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.util.property.PalladiumProperty;

public class AbilityInstance {
    private final AbilityConfiguration configuration;
    private final IPowerHolder holder;
    private final Map<PalladiumProperty<?>, Object> values = new HashMap<>();
    private boolean unlocked;
    private boolean enabled;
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
        return this.unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(PalladiumProperty<T> property) {
        return this.values.containsKey(property) ? (T) this.values.get(property) : this.configuration.get(property);
    }

    public <T> void setUniqueProperty(PalladiumProperty<T> property, T value) {
        this.values.put(property, value);
    }

    public AbilityReference getReference() {
        return new AbilityReference(this.holder.getPower().getId(), this.configuration.getId());
    }
}
