/*
 * A plain pair of the map key and the ability that AbilityAdderHandler puts under that key after
 * setting its group.
 */
package com.veldeno.eternity.lib.infinity.api;

import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;

/** One ability an {@link IAbilityAdder} gives a stone, with the key it takes in the container. */
public class StoneAbility {

    public final String key;
    public final Ability ability;

    public StoneAbility(String key, Ability ability) {
        this.key = key;
        this.ability = ability;
    }
}
