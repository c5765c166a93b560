package com.veldeno.eternity.lib.lucraft.infinity;

import com.veldeno.eternity.lib.heroes.items.HEItems;

/**
 * Handle on the infinity gauntlet item, looked up through the item registry.
 */
public final class ModuleInfinity {

    /** The infinity gauntlet. */
    public static final HEItems.ModItem INFINITY_GAUNTLET =
            HEItems.lookup("infinity", "infinity_gauntlet");

    private ModuleInfinity() {}

}
