/*
 * Thirteen fixed bar colours. Their constant names are the values other code relies on, so
 * renaming a constant changes what is written.
 */
package com.veldeno.eternity.lib.lucraft.util.abilitybar;

/**
 * The colour of an ability's slot on the bar. Lower-cased, each name is one of Palladium's bar
 * colours, which the bridge writes as the ability's {@code bar_color}.
 */
public enum EnumAbilityBarColor
{
	WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, GRAY, LIGHT_GRAY, CYAN, PURPLE, BROWN, GREEN, RED, BLACK
}
