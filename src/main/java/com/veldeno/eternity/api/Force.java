package com.veldeno.eternity.api;

import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.util.abilitybar.EnumAbilityBarColor;

/**
 * The Forces, each with its ability bar colour. Tinting goes through
 * {@link EternityAPI#tint} like any other ability.
 */
public enum Force {

    /**
     * Each Force carries one bar colour. Stones reach theirs through of().
     */
    ETERNITY(EnumAbilityBarColor.MAGENTA),
    LIVING_TRIBUNAL(EnumAbilityBarColor.BROWN),
    MASTER_ORDER(EnumAbilityBarColor.WHITE),
    LORD_CHAOS(EnumAbilityBarColor.CYAN),

    IN_BETWEENER(EnumAbilityBarColor.GRAY),
    DEATH(EnumAbilityBarColor.BLACK),

    SPACE_STONE(EnumAbilityBarColor.LIGHT_BLUE),
    MIND_STONE(EnumAbilityBarColor.YELLOW),
    REALITY_STONE(EnumAbilityBarColor.RED),
    POWER_STONE(EnumAbilityBarColor.PURPLE),
    TIME_STONE(EnumAbilityBarColor.GREEN),
    SOUL_STONE(EnumAbilityBarColor.ORANGE);

    /** The bar colour of this Force's abilities. */
    public final EnumAbilityBarColor color;

    Force(final EnumAbilityBarColor color) {
        this.color = color;
    }

    /** Tints an ability's bar to this force's colour and hands it back. */
    public <T extends Ability> T tint(final T ability) {
        // Goes through EternityAPI.tint, so it recolours the ability in place and returns the same
        // instance.
        return EternityAPI.tint(ability, color);
    }

    /** The Force a Stone is. */
    public static Force of(final EnumInfinityStone stone) {
        // A null stone throws NullPointerException at this switch. SOUL and any stone not named
        // below both map to SOUL_STONE.
        switch (stone) {
            case SPACE:
                return SPACE_STONE;
            case MIND:
                return MIND_STONE;
            case REALITY:
                return REALITY_STONE;
            case POWER:
                return POWER_STONE;
            case TIME:
                return TIME_STONE;
            default:
                return SOUL_STONE;
        }
    }
}
