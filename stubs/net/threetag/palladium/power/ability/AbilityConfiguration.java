// Stand-in for Palladium: one ability of a power as its JSON configures it (type, property values,
// unlocking and enabling conditions, dependencies).
package net.threetag.palladium.power.ability;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.condition.ConditionSerializer;
import net.threetag.palladium.util.icon.IIcon;
import net.threetag.palladium.util.property.PalladiumProperty;

public class AbilityConfiguration {
    private final String id;
    private final Ability ability;
    private final Map<PalladiumProperty<?>, Object> values = new LinkedHashMap<>();
    private final List<Condition> unlockingConditions = new ArrayList<>();
    private final List<Condition> enablingConditions = new ArrayList<>();
    private final List<String> dependencies = new ArrayList<>();
    /** Conditions whose type isn't registered: they are never met. */
    private int unreadUnlocking;
    private int unreadEnabling;

    public AbilityConfiguration(String id, Ability ability) {
        this.id = id;
        this.ability = ability;
        this.values.putAll(ability.getProperties());
    }

    public String getId() {
        return this.id;
    }

    public Ability getAbility() {
        return this.ability;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(PalladiumProperty<T> property) {
        return (T) this.values.get(property);
    }

    public Component getDisplayName() {
        Component title = get(Ability.TITLE);
        return title != null ? title : Component.m_237113_(this.id);
    }

    public List<Condition> getUnlockingConditions() {
        return Collections.unmodifiableList(this.unlockingConditions);
    }

    public List<Condition> getEnablingConditions() {
        return Collections.unmodifiableList(this.enablingConditions);
    }

    public List<String> getDependencies() {
        return Collections.unmodifiableList(this.dependencies);
    }

    public boolean isBuyable() {
        return findBuyCondition() != null;
    }

    public BuyableCondition findBuyCondition() {
        for (Condition condition : this.unlockingConditions)
            if (condition instanceof BuyableCondition buyable) return buyable;
        return null;
    }

    /** Reads an ability entry of a power's "abilities" object; null when its type isn't registered. */
    public static AbilityConfiguration fromJSON(String id, JsonObject json) {
        if (!json.has("type")) return null;
        Ability ability = Ability.REGISTRY.get(new ResourceLocation(json.get("type").getAsString()));
        if (ability == null) return null;
        AbilityConfiguration configuration = new AbilityConfiguration(id, ability);
        for (PalladiumProperty<?> property : ability.getProperties().keySet()) {
            JsonElement value = json.get(property.getKey());
            if (value != null) configuration.values.put(property, property.fromJSON(value));
        }
        if (json.has("conditions")) {
            JsonObject conditions = json.getAsJsonObject("conditions");
            configuration.unreadUnlocking = readConditions(conditions.get("unlocking"), configuration.unlockingConditions);
            configuration.unreadEnabling = readConditions(conditions.get("enabling"), configuration.enablingConditions);
        }
        if (json.has("dependencies")) {
            for (JsonElement dependency : json.getAsJsonArray("dependencies"))
                configuration.dependencies.add(dependency.getAsString());
        }
        return configuration;
    }

    /** Reads the conditions into the list and gives the number that couldn't be read. */
    private static int readConditions(JsonElement json, List<Condition> into) {
        if (json == null) return 0;
        int unread = 0;
        JsonArray array = json.isJsonArray() ? json.getAsJsonArray() : new JsonArray();
        if (json.isJsonObject()) array.add(json);
        for (JsonElement element : array) {
            Condition condition = ConditionSerializer.fromJSON(element.getAsJsonObject());
            if (condition != null) into.add(condition);
            else unread++;
        }
        return unread;
    }

    boolean hasUnreadUnlocking() {
        return this.unreadUnlocking > 0;
    }

    boolean hasUnreadEnabling() {
        return this.unreadEnabling > 0;
    }

    public enum KeyPressType {
        ACTION, TOGGLE, HOLD
    }

    /** What unlocking a bought ability costs, as shown to the player. */
    public static class UnlockData {
        public final IIcon icon;
        public final int amount;
        public final Component description;

        public UnlockData(IIcon icon, int amount, Component description) {
            this.icon = icon;
            this.amount = amount;
            this.description = description;
        }
    }
}
