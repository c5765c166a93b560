// Stand-in for Forge 1.20.1 (networking): a small working replacement written from the mod's callers, not the real one.
package net.minecraftforge.network;

import net.minecraftforge.fml.LogicalSide;

/** Which way a message travels. */
public enum NetworkDirection {
    /**
     * Forge also has the two login directions.
     */
    PLAY_TO_SERVER(LogicalSide.SERVER),
    PLAY_TO_CLIENT(LogicalSide.CLIENT);

    private final LogicalSide receptionSide;

    NetworkDirection(LogicalSide receptionSide) {
        this.receptionSide = receptionSide;
    }

    public LogicalSide getReceptionSide() {
        return receptionSide;
    }
}
