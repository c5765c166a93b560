// Stand-in for Palladium: the key conditions palladium:held (met while the ability's key is held down),
// palladium:toggle (each press turns it on or off) and palladium:action (a press meets it for one tick, then its
// cooldown runs, in which presses do nothing). The key's state is kept on the ability instance.
package net.threetag.palladium.condition;

import com.google.gson.JsonObject;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.context.DataContextType;
import net.threetag.palladium.util.property.PalladiumProperty;

public class KeyCondition extends Condition {
    private final AbilityConfiguration.KeyPressType type;
    private final int cooldown;
    private final ConditionSerializer serializer;

    public KeyCondition(AbilityConfiguration.KeyPressType type, int cooldown, ConditionSerializer serializer) {
        this.type = type;
        this.cooldown = cooldown;
        this.serializer = serializer;
    }

    @Override
    public boolean active(DataContext context) {
        AbilityInstance entry = context.get(DataContextType.ABILITY);
        return entry != null && entry.keyEnabled;
    }

    @Override
    public boolean needsKey() {
        return true;
    }

    @Override
    public AbilityConfiguration.KeyPressType getKeyPressType() {
        return this.type;
    }

    @Override
    public void onKeyPressed(LivingEntity entity, AbilityInstance entry, Power power, IPowerHolder holder) {
        if (entry.cooldown > 0) return;
        if (this.type == AbilityConfiguration.KeyPressType.TOGGLE) {
            entry.keyEnabled = !entry.keyEnabled;
        } else {
            entry.keyEnabled = true;
            if (this.type == AbilityConfiguration.KeyPressType.ACTION) entry.maxCooldown = entry.cooldown = this.cooldown;
        }
    }

    @Override
    public void onKeyReleased(LivingEntity entity, AbilityInstance entry, Power power, IPowerHolder holder) {
        if (this.type == AbilityConfiguration.KeyPressType.HOLD) entry.keyEnabled = false;
    }

    @Override
    public ConditionSerializer getSerializer() {
        return this.serializer;
    }

    public static class Serializer extends ConditionSerializer {
        public static final PalladiumProperty<Integer> COOLDOWN = new PalladiumProperty<>("cooldown", json -> json.getAsInt());

        private final AbilityConfiguration.KeyPressType type;

        public Serializer(AbilityConfiguration.KeyPressType type) {
            this.type = type;
            withProperty(COOLDOWN, 0);
        }

        @Override
        public Condition make(JsonObject json) {
            return new KeyCondition(this.type, getProperty(json, COOLDOWN), this);
        }
    }
}
