// Stand-in for the Infinity mod: an ability that switches one of the player's settings on and off.
package net.pugmeowla.infinity.power;

import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.util.property.PalladiumProperty;
import net.threetag.palladium.util.property.StringProperty;

public class ToggleAbility extends Ability {
    public static final PalladiumProperty<String> SETTING = new StringProperty("setting").configurable("The setting the ability switches");

    public ToggleAbility() {
        withProperty(SETTING, "");
    }
}
