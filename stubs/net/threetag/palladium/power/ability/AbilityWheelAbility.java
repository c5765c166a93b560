// Stand-in for Palladium: the ability type palladium:ability_wheel. Its key opens a wheel of its "abilities" (keys
// of abilities of the same power) on the client, which the player picks one of.
package net.threetag.palladium.power.ability;

import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.List;
import net.threetag.palladium.util.property.PalladiumProperty;

public class AbilityWheelAbility extends Ability {
    public static final PalladiumProperty<List<String>> ABILITIES = new PalladiumProperty<>("abilities", json -> {
        List<String> keys = new ArrayList<>();
        for (JsonElement key : json.getAsJsonArray()) keys.add(key.getAsString());
        return keys;
    });

    public AbilityWheelAbility() {
        withProperty(ABILITIES, List.of());
    }

    /** The instances of the wheel's abilities in its power holder, in the wheel's order. */
    public static List<AbilityInstance> getWheel(AbilityInstance wheel) {
        List<AbilityInstance> abilities = new ArrayList<>();
        for (String key : wheel.getProperty(ABILITIES)) {
            AbilityInstance ability = wheel.getHolder().getAbilities().get(key);
            if (ability != null) abilities.add(ability);
        }
        return abilities;
    }
}
