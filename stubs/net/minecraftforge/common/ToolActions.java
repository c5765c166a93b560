// Stand-in for Forge 1.20.1 (tool actions): the shield's actions, written from the mod's callers.
package net.minecraftforge.common;

import java.util.Set;

/**
 * Forge defines many more actions than these.
 */
public class ToolActions {
    /** Blocking with a shield. */
    public static final ToolAction SHIELD_BLOCK = ToolAction.get("shield_block");

    public static final Set<ToolAction> DEFAULT_SHIELD_ACTIONS = Set.of(SHIELD_BLOCK);
}
