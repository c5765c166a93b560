// Stand-in for Forge 1.20.1 (FML): a small working replacement written from the mod's callers, not the real one.
package net.minecraftforge.fml;

/** The logical side a piece of work belongs to. */
public enum LogicalSide {
    CLIENT, SERVER;

    /**
     * Forge also has isServer.
     */
    public boolean isClient() {
        return this == CLIENT;
    }
}
