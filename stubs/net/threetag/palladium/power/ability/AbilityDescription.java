// Stand-in for Palladium: an ability's description, one text while locked and one once unlocked.
package net.threetag.palladium.power.ability;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.network.chat.Component;
import net.threetag.palladium.power.Power;

public class AbilityDescription {
    private final Component locked;
    private final Component unlocked;

    public AbilityDescription(Component locked, Component unlocked) {
        this.locked = locked;
        this.unlocked = unlocked;
    }

    public Component get(boolean unlocked) {
        return unlocked ? this.unlocked : this.locked;
    }

    public static AbilityDescription fromJSON(JsonElement json) {
        if (json.isJsonObject() && (json.getAsJsonObject().has("locked") || json.getAsJsonObject().has("unlocked"))) {
            JsonObject object = json.getAsJsonObject();
            Component locked = object.has("locked") ? Power.textFromJSON(object.get("locked")) : null;
            Component unlocked = object.has("unlocked") ? Power.textFromJSON(object.get("unlocked")) : locked;
            return new AbilityDescription(locked == null ? unlocked : locked, unlocked);
        }
        Component text = Power.textFromJSON(json);
        return new AbilityDescription(text, text);
    }
}
