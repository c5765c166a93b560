// Stand-in for the Infinity mod: a plain type written from the mod's callers, not the real one.
package net.pugmeowla.infinity.power;

public class ToggleAbility {
}
